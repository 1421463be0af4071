/*
 * Submits a prepaid card recharge: the user picks a card type in a spinner and types the card
 * number and password. commit posts them with the amount to the server on a background thread. The
 * raw response returns to the main thread through mHandler as a MESSAGE_REQUST message, where it
 * is parsed into a toast and a result code for the caller. money and mRatio come from the
 * launching intent, and money times mRatio is shown as the gold product. The waiting dialog
 * created in commit stays up until mHandler handles the result.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 神州付充值卡充值：选卡类型，填卡号、密码，卡面额即充值金额。
 * 成功返回 RESULT_OK，session 失效返回 101，与支付宝充值一致。
 */
public class IvpPayShenzhoufuActivity extends Activity {

	private final static String TAG = "IvpPayShenzhoufuActivity";
	/**
	 * The what value that marks the post result; mHandler ignores messages with any other what.
	 */
	private static final int MESSAGE_REQUST = 2;
	/**
	 * Result code returned to the caller when the server answers 401 or 10032, after the login
	 * screen has been started.
	 */
	private static final int SEESION_TIME_OUT = 101; // sessionid 失效处理

	private int money;
	private int mRatio;
	private View rootView;
	private Spinner mCardType;
	private EditText mCardInput;
	private EditText mPasswordInput;
	private WaitingDialog mWaitingDialog;

	/**
	 * Created by the no-argument constructor while the activity is constructed on the main thread,
	 * so handleMessage runs on the main looper and may touch the dialog, toasts and the activity
	 * result.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what != MESSAGE_REQUST) {
				return;
			}
			// Dismissed before any outcome is examined, so every handled result, including a parse
			// error, removes the dialog shown in commit.
			mWaitingDialog.dismiss();
			String result = (String) msg.obj;
			// A null or empty body, or one of the bare strings "1", "2" or "3", skips JSON parsing
			// entirely and counts as a failed request with a generic toast; the page stays open.
			if (result == null || result.equals("") || result.equals("1") || result.equals("2") || result.equals("3")) {
				Toast.makeText(IvpPayShenzhoufuActivity.this,
						SystemUtils.getStringResourceId(2131165366), Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject obj = new JSONObject(result);
				// Only code 200 closes the page with RESULT_OK. Codes 401 and 10032 both mean the
				// session is gone. Any other code shows the pay-fail text and leaves the form
				// filled for another try.
				switch (obj.getInt("code")) {
				case 200:
					// 卡已提交，到账要等卡密验证：显示服务器的说明
					Toast.makeText(IvpPayShenzhoufuActivity.this, obj.getString("message"), Toast.LENGTH_SHORT).show();
					setResult(Activity.RESULT_OK);
					finish();
					break;
				case 401:
				case 10032:
					Toast.makeText(IvpPayShenzhoufuActivity.this,
							SystemUtils.getStringResourceId(R.string.ivp_session_out), Toast.LENGTH_SHORT).show();
					// The login screen is started before finish so the user lands on it, and the
					// caller also receives SEESION_TIME_OUT so it can react.
					startActivity(new Intent(IvpPayShenzhoufuActivity.this, IvpUserLoginActivity.class));
					setResult(SEESION_TIME_OUT);
					finish();
					break;
				default:
					Toast.makeText(IvpPayShenzhoufuActivity.this,
							SystemUtils.getStringResourceId(R.string.ivp_pay_fail), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(IvpPayShenzhoufuActivity.this,
						SystemUtils.getStringResourceId(R.string.ivp_data_error), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_pay_shenzhoufu, null);
		setContentView(rootView);
		// Both default to 0 when the extra is missing. With money 50 and ratio 100, the product
		// line gets fomartMoney(5000).
		money = getIntent().getIntExtra("money", 0);
		mRatio = getIntent().getIntExtra("ratio", 0);

		Button backButton = (Button) rootView.findViewWithTag("backButton");
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView product = (TextView) rootView.findViewWithTag("gold_product");
		product.setText(SystemUtils.fomartMoney(money * mRatio));
		TextView amount = (TextView) rootView.findViewWithTag("amount");
		// The pattern ",###.00" groups thousands and always prints two decimals, so a money value
		// of 1500 shows as 1,500.00.
		amount.setText(new DecimalFormat(",###.00").format(money));

		mCardType = (Spinner) rootView.findViewWithTag("cardType");
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.charge_szf_card_choice_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCardType.setAdapter(adapter);
		mCardInput = (EditText) rootView.findViewWithTag("cardInput");
		mPasswordInput = (EditText) rootView.findViewWithTag("passwordInput");

		Button btn = (Button) rootView.findViewWithTag("btn_ok");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});
	}

	private void commit() {
		// Both inputs are trimmed, so a field holding only spaces counts as empty and is rejected
		// before any request or analytics event.
		final String cardSN = mCardInput.getText().toString().trim();
		final String password = mPasswordInput.getText().toString().trim();
		if (cardSN.equals("")) {
			Toast.makeText(this, R.string.toast_charge_szf_none_card, Toast.LENGTH_SHORT).show();
			return;
		}
		if (password.equals("")) {
			Toast.makeText(this, R.string.toast_charge_szf_none_password, Toast.LENGTH_SHORT).show();
			return;
		}
		MobclickAgent.onEvent(this, MobclickAgentEvent.IVP_SZF_CLI_CONFIRM, MobclickAgentEvent.getParam(this));
		// The spinner position itself is sent as the card type, so the entry order in
		// charge_szf_card_choice_array fixes the value posted for each card.
		final int cardType = mCardType.getSelectedItemPosition();
		final CommonData.UserInfo user = CommonData.getUserInfo(this);
		mWaitingDialog = new WaitingDialog(this);
		// Not cancelable, so the user cannot back out while the post runs; mHandler is the only
		// place that dismisses it.
		mWaitingDialog.setCancelable(false);
		mWaitingDialog.show();
		mWaitingDialog.setDialogWindowStyle();
		// Network work runs off the main thread; this thread touches no views and only hands the
		// result string to mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 卡面额就是充值金额
				JSONObject content = ProtocolUtils.getSZFPayparamJsonObeject(user.uid, cardType,
						money, cardSN, password, money);
				String result = HttpTools.post(IvpPayShenzhoufuActivity.this,
						ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_PAY_SZF), content.toString(), user.sessionId);
				Log.d(TAG, result);
				Message msg = new Message();
				msg.what = MESSAGE_REQUST;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
