/*
 * Lets the signed-in user edit a nickname supplied by the caller, and returns the saved value as
 * the activity result. onCreate fills the field, onClick checks the trimmed text, and
 * requestModifyForNick posts it on a worker thread. The worker hands the server reply to handler
 * on the main thread as a Message. mRequestNick carries the submitted nickname from the tap to the
 * reply, where a 200 code puts it in the result Intent.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.InputEditCheck;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class IvpEditNickActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "IvpModifyProfileActivity";
	private EditText mEditNickText;
	private TextView mLenText;
	private Button mNickClear;
	private String mRequestNick;

	private View rootView;
	private Toast toast = null;

	/**
	 * Built when the activity is created, so the worker thread can post replies back to it. what 0
	 * means the post returned null or an empty string; what 1 carries the non-empty response body
	 * in obj.
	 */
	private Handler handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
				showToast(getString(SystemUtils.getStringResourceId(2131165366)));
            	break;
            case 1:
            	String result = (String) msg.obj;
            	Log.d(TAG, "result = " + result);
                // Bare results "1", "2" or "3" are not parsed as JSON and get the same message as
                // an empty reply.
                if (result.equals("1") || result.equals("2") || result.equals("3")) {
    				showToast(getString(SystemUtils.getStringResourceId(2131165366)));
                } else {
                	try {
                		JSONObject json = new JSONObject(result);
                		String retCode = json.getString("code");

                		// Only code 200 closes the screen with a result. mRequestNick still holds
                		// the trimmed text that was sent, so the caller receives exactly that
                		// value under "nickname".
                		if (retCode.equals("200")) {
                			Intent it = new Intent();
                			it.putExtra("nickname", mRequestNick);
                			setResult(RESULT_OK, it);
                			finish();
                		} else if (retCode.equals("501") || retCode.equals("701")) {
							showToast(getString(SystemUtils.getStringResourceId(2131165367)));
                		} else if (retCode.equals("401") || retCode.equals("10032")) {
							showToast(getString(SystemUtils.getStringResourceId(2131165368)));
                			// Jump to login activity
                			Intent it = new Intent(IvpEditNickActivity.this, IvpUserLoginActivity.class);
                			startActivity(it);
                		} else {
                			showToast(json.getString("message"));
                		}
                	} catch (JSONException e) {
                		e.printStackTrace();
                	}
                }
                break;
            }
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		String nickname = intent.getStringExtra("nickname");

		rootView = LayoutInflater.from(this)
				.inflate(R.layout.activity_ivp_edit_nick, null);
		setContentView(rootView);

		// tags
		Button btnBack = (Button) rootView.findViewWithTag("btn_back");
		btnBack.setOnClickListener(this);

		Button btnSave = (Button) rootView.findViewWithTag("btn_save");
		btnSave.setOnClickListener(this);

		mNickClear = (Button) rootView.findViewWithTag("btn_nick_clear");
		mNickClear.setOnClickListener(this);

		mEditNickText = (EditText) rootView.findViewWithTag("edittext_nick");
		mEditNickText.setLongClickable(false);
		mLenText = (TextView) rootView.findViewWithTag("tv_len");

		// The checker watches every edit, limits the text to 20, and is given the clear button and
		// the length label.
		InputEditCheck inputEditCheck = new InputEditCheck(mEditNickText, mNickClear);
		inputEditCheck.setMaxLength(20);
		inputEditCheck.setLeftCountTextView(mLenText);
		mEditNickText.addTextChangedListener(inputEditCheck);

		// The caller must supply the "nickname" extra. Selecting its whole length lets the first
		// keystroke replace the old name.
		mEditNickText.setText(nickname);
		mEditNickText.setSelection(0, nickname.length());
	}

	@Override
	public void onResume(){
		super.onResume();

		MobclickAgent.onResume(this);

		// Checked on every resume, so the screen closes whenever no stored user has a positive
		// uid, including on return from the login screen.
		if (CommonData.getUserInfo(IvpEditNickActivity.this).uid <= 0) {
			finish();
		}
	}

	/**
	 * Handles the back, save and clear buttons.
	 */
	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag();

		if ("btn_back".equals(tag)) {
			finish();
		} else if("btn_save".equals(tag)){
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditNickText.getWindowToken(), 0);

			mRequestNick = mEditNickText.getText().toString().trim();
			// The minimum is counted in bytes of the platform charset (UTF-8 on Android), not in
			// characters. For example, "abc" is 3 bytes and is rejected, "abcd" passes, and two
			// CJK characters encode to 6 bytes and pass.
			if (mRequestNick.getBytes().length < 4) {
				showToast(getString(SystemUtils.getStringResourceId(2131165381)));
			} else {
				requestModifyForNick();
			}
		} else if ("btn_nick_clear".equals(tag)) {
			mEditNickText.setText("");
			mNickClear.setVisibility(View.GONE);
		}
	}

	private void requestModifyForNick() {
		if (HttpTools.getNetworkStatus(IvpEditNickActivity.this) == 0) {
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
		} else {
			final WaitingDialog dlg = new WaitingDialog(IvpEditNickActivity.this);
			dlg.show();
			dlg.setDialogWindowStyle();
			// The blocking post runs off the main thread and returns its result through handler.
			// The dialog is dismissed after the message is queued, whatever the outcome.
			new Thread(new Runnable() {
				@Override
				public void run() {
					JSONObject actJson = ProtocolUtils.getModifyProfileJsonObject(
							CommonData.getUserInfo(IvpEditNickActivity.this).uid, mRequestNick, 0);
					Log.d(TAG, "actJson = " + actJson);

					String result = HttpTools.post(
							IvpEditNickActivity.this, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_EDIT_USER_INFO),
							actJson.toString(), CommonData.getUserInfo(IvpEditNickActivity.this).sessionId);
					if (result != null && !result.equals("")) {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(0);
					}
					dlg.dismiss();
				}
			}).start();
		}
	}

	// 显示提示的Toast 
	private void showToast(String text) {
		// One Toast is reused, so a new message replaces the text on screen instead of queuing
		// behind it.
		if (toast == null) {
			// 若还没创建Toast的话，进行Toast的创建
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}

		toast.show(); // 将Toast显示出来
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
