/*
 * Collects free-text feedback from the signed-in user, posts it to the server, and closes the
 * screen once the server answers with code 200. commit reads the stored user, runs the post on a
 * worker thread and passes the reply to handler. handler then dispatches it on the main thread to
 * notifyUserActivity. Every toast goes through a single reused Toast bound to mActivity.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.InputEditCheck;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IvpFeedbackActivity extends Activity {
	private static final String TAG = "DevIvpNatives";
	private Activity mActivity;
	private EditText tvInput;
	private TextView tvNumLeft;
	private LinearLayout btn_ok;
	private Button btnBack;
	private View rootView = null;

	/**
	 * what 0 means the post returned null or an empty string; what 1 carries the body in obj for
	 * notifyUserActivity. Other values are ignored.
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
				notifyUserActivity(result);
				break;
			default:
				break;
            }
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        rootView = LayoutInflater.from(this)
                .inflate(R.layout.activity_ivp_feedback, null);
        setContentView(rootView);
		// Must be set before any listener or toast can run, since the back button, commit and
		// showToast all use it as their context.
		mActivity = this;
		setLeftAndRightClickEvent();
		initView();
	}

	private void setLeftAndRightClickEvent() {
		btnBack = (Button) rootView.findViewWithTag("btnBack");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
	}

	private void initView() {
		tvInput = (EditText) rootView.findViewWithTag("tvInput");
		tvNumLeft = (TextView) rootView.findViewWithTag("tvNumLeft");
		btn_ok = (LinearLayout) rootView.findViewWithTag("btn_ok");
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});

		// No clear button is passed. The checker limits the text to 140 under its own rule and is
		// given tvNumLeft for its count.
		InputEditCheck inputEditCheck = new InputEditCheck(tvInput, null);
		inputEditCheck.setMaxLengthAndForbidenCheckUnicode(140);
		inputEditCheck.setLeftCountTextView(tvNumLeft);
		tvInput.addTextChangedListener(inputEditCheck);
	}

	private void commit() {
		if (HttpTools.getNetworkStatus(mActivity) == 0) {
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
		} else {
			final CommonData.UserInfo userInfo = CommonData.getUserInfo(mActivity);
			// Without a stored uid above 0 the tap does nothing: no request, dialog or message.
			if (userInfo.uid > 0) {
				final WaitingDialog dlg = new WaitingDialog(mActivity);
				dlg.show();
				dlg.setDialogWindowStyle();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The text is read when the worker runs, not at tap time, and is sent as
						// typed, without trimming.
						JSONObject regJson = ProtocolUtils.getFeedbackJsonObject(userInfo.uid, tvInput.getText().toString());
	
						String result = HttpTools.post(
								mActivity, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_FEEDBACK),
								regJson.toString(), userInfo.sessionId);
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
	}

	/**
	 * Shows the outcome of the feedback request.
	 * @param data the server response
	 */
	private void notifyUserActivity(String data) {
		// Bare results "1", "2" or "3" get the same message as an empty reply instead of being
		// parsed.
		if (data.equals("1") || data.equals("2") || data.equals("3")) {
			Log.d(TAG, "[notifyUserActivity] error! = " + data);
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
		} else {
			try {
				JSONObject json = new JSONObject(data);
				String retCode = json.getString("code");

				// Only 200 finishes the screen, right after the fixed success text is shown.
				if (retCode.equals("200")) {
					showToast("发送成功");
					finish();
				} else if (retCode.equals("501") || retCode.equals("701")) {
					showToast(getString(SystemUtils.getStringResourceId(2131165367)));
				} else {
					// Other codes show the server's "message". Unparseable JSON only prints the
					// stack trace.
					showToast(json.getString("message"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private Toast toast = null;

	// 显示提示的Toast 
	private void showToast(String text) {
		// The first call creates the Toast; later calls reuse it so a new text replaces the one
		// shown.
		if (toast == null) {
			// 若还没创建Toast的话，进行Toast的创建
			toast = Toast.makeText(mActivity, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}

		toast.show(); // 将Toast显示出来
	}
}
