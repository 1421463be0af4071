/*
 * Shows a pay amount and a derived product quantity, then on confirm fetches signed order data
 * from the server on a worker thread and passes it to the Alipay secure payer. mHandler is the
 * single return path: the worker posts MESSAGE_REQUST with the server reply, and the payer posts
 * what=1 with its result string. An expired session opens login and finishes with
 * SEESION_TIME_OUT; payment status 9000 finishes with RESULT_OK.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.MobileSecurePayHelper;
import com.alipay.android.MobileSecurePayer;
import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值购买
 */
public class IvpPayZhifubaoActivity extends Activity {

	private final static String TAG = "IvpPayZhifubaoActivity";
	private TextView mProductTextView;
	private TextView mAmountTextView;
	
	private static final int DIALOG_WAITING = 0;
	private static final int MESSAGE_REQUST = 2;
	private static final int SEESION_TIME_OUT = 101; // sessionid 失效处理
	
	private int money;
	private int mRatio;
	private View rootView;
	private Button btn;
	private Button mBackButton;
	DecimalFormat priceFormat;
	DecimalFormat amountFormat;

	// handler
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(this).inflate(
				R.layout.activity_ivp_pay_zhifubao, null);
		setContentView(rootView);
		mBackButton = (Button) rootView.findViewWithTag("backButton");
		// Missing extras default to 0, which shows a zero product and amount.
		money = this.getIntent().getIntExtra("money", 0);
		mRatio = getIntent().getIntExtra("ratio", 0);

		// Used for the price sent to the server, e.g. 5 becomes "5.00".
		priceFormat = new DecimalFormat("0.00");
		// Grouped display format, e.g. 1234 becomes "1,234.00"; since "#" drops a zero integer
		// part, 0 shows as ".00".
		amountFormat = new DecimalFormat(",###.00");

		btn = (Button) rootView.findViewWithTag("btn_ok");
		mProductTextView = (TextView) rootView.findViewWithTag("gold_product");
		// The product shown is money times ratio, e.g. money 10 and ratio 100 give 1000 before
		// formatting.
		mProductTextView.setText(SystemUtils.fomartMoney(money
				* mRatio));
		mAmountTextView = (TextView) rootView.findViewWithTag("amount");
		mAmountTextView.setText(amountFormat.format(money));

		
		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// Created on the main thread, so replies posted from the worker thread are handled on the
		// UI thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				String strRet = (String) msg.obj;
				switch (msg.what) {
				case MESSAGE_REQUST: {

					// Closes the non-cancelable waiting dialog opened by the confirm click.
					removeDialog(DIALOG_WAITING);
					try {
						JSONObject obj = new JSONObject(strRet);
						switch (obj.getInt("code")) {
						case 200: {
							JSONObject jsonObject = new JSONObject(
									obj.getString("data"));
							String orderInfo = URLDecoder.decode(jsonObject.getString("orderInfo"));
							String sign = jsonObject.getString("sign");
							String signType = jsonObject.getString("signType");
							// Builds the payer string by appending the quoted signature and sign
							// type to the decoded order info, e.g.
							// orderInfo&sign="s"&sign_type="t".
							String param_zhifubao = orderInfo + "&sign=" + "\"" + sign + "\"" + "&sign_type=" + "\"" + signType + "\"";					
							
							
							MobileSecurePayer msp = new MobileSecurePayer();
							MobileSecurePayHelper mspHelper=new MobileSecurePayHelper(IvpPayZhifubaoActivity.this);
							// Payment starts only if the helper reports the secure-pay component
							// present; otherwise the reply is silently dropped.
							boolean isMobile_spExist = mspHelper.detectMobile_sp();
							if(isMobile_spExist) {	
								// Passing mHandler with what=1 routes the payer result back into
								// case 1 below.
								msp.pay(param_zhifubao,IvpPayZhifubaoActivity.this.mHandler, 1, IvpPayZhifubaoActivity.this);
							}
							break;
						}
						// Codes 401 and 10032 are both treated as an expired session.
						case 401:
						case 10032: {
							
							Toast.makeText(IvpPayZhifubaoActivity.this,
									SystemUtils
											.getStringResourceId(R.string.ivp_session_out),
									Toast.LENGTH_SHORT).show();
							Intent it = new Intent(
									IvpPayZhifubaoActivity.this,
									IvpUserLoginActivity.class);
							startActivity(it);
							setResult(SEESION_TIME_OUT);
							finish();
							break;
						}
						default:
							Toast.makeText(
									IvpPayZhifubaoActivity.this,
									SystemUtils
											.getStringResourceId(R.string.ivp_server_error),
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(
								IvpPayZhifubaoActivity.this,
								SystemUtils
										.getStringResourceId(R.string.ivp_data_error),
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
				case 1:
				{		
					Log.e("IvpPayZhifubaoActivity", strRet);
							try {
								// Extracts the text between "resultStatus={" and "};memo=", e.g.
								// "resultStatus={9000};memo={}" yields "9000".
								String statusPrefix = "resultStatus={";
								int codeStart = strRet.indexOf("resultStatus=");
								codeStart += statusPrefix.length();
								
								String memoMarker = "};memo=";
								int codeEnd = strRet.indexOf(memoMarker);
								
								// If either marker is absent, the indexes go out of range,
								// substring throws, and the catch below only logs.
								String code = strRet.substring(codeStart, codeEnd);

								if(code.equals("9000"))
								{
									Toast.makeText(IvpPayZhifubaoActivity.this,
											SystemUtils.getStringResourceId(R.string.ivp_pay_success),
											Toast.LENGTH_SHORT).show();
									setResult(Activity.RESULT_OK);
									finish();
								}
								else
								{
									Toast.makeText(IvpPayZhifubaoActivity.this,
											SystemUtils.getStringResourceId(R.string.ivp_pay_fail),
											Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e1) {
								e1.printStackTrace();
								Log.e("IvpPayZhifubaoActivity", strRet);
							}
				}
				}
			}
		};
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MobclickAgent.onEvent(IvpPayZhifubaoActivity.this,
						"ivp_zfb_cli_confirm", MobclickAgentEvent.getParam(IvpPayZhifubaoActivity.this));
				new Thread(new Runnable() {

					@Override
					public void run() {

						// The subject embeds the same money times ratio quantity shown on screen.
						String subject = getResources().getString(SystemUtils.getStringResourceId(R.string.ivp_pay_subject), money*mRatio);
						Log.d(TAG, subject);
						String protocol = ProtocolUtils
								.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_PAY_ZFB);

						// Sends the user's uid, the subject and the price formatted with two
						// decimals.
						JSONObject content = ProtocolUtils
								.getZFBPayparamJsonObeject(CommonData
										.getUserInfo(IvpPayZhifubaoActivity.this).uid, subject,
										priceFormat.format(money));
						// The session id from CommonData authenticates the request; its reply
						// travels unchanged to the handler.
						String result = HttpTools.post(
								IvpPayZhifubaoActivity.this, protocol,
								content.toString(), CommonData
										.getUserInfo(IvpPayZhifubaoActivity.this).sessionId);
						Log.d(TAG, result);
						Message mes = new Message();
						mes.what = MESSAGE_REQUST;
						mes.obj = result;
						mHandler.sendMessage(mes);
					}
				}).start();
				// The dialog is built through onCreateDialog; it stays until the MESSAGE_REQUST
				// reply removes it.
				showDialog(DIALOG_WAITING);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_WAITING:
			dialog = new WaitingDialog(this);
			dialog.show();
			// Not cancelable, so the user cannot dismiss the wait before the server answers.
			dialog.setCancelable(false);
			((WaitingDialog) dialog).setDialogWindowStyle();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume so analytics can track the time spent on this screen.
		MobclickAgent.onPause(this);
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
