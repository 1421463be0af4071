/*
 * Shows the user's remaining balance and a two-row choice of payment way, then passes the chosen
 * way on to the amount screen. onCreate wires the buttons, shows a waiting dialog and starts a
 * worker thread that posts the user's uid to the remain-amount protocol URL. The thread stores
 * ratio, balance and award values from the reply in fields and posts a Message to mHandler. On
 * success the handler, on the main thread, builds the rows with initView and fills the balance and
 * award text; on failure it shows a toast chosen by the code in arg1 and finishes. The OK button
 * sends the selected row's tag as the pay way, along with the fetched values, to
 * IvpChooseAmountActivity.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class IvpChoosePayWayActivity extends Activity implements OnClickListener {
	private View rootView;
	private Button btn;
	private LinearLayout layout;
	/**
	 * Pay-way values stored as row tags; IvpChooseAmountActivity maps them to its payment screens,
	 * and choices_notice supplies the label for each by the same index.
	 */
	private int[] choices = { 0, 1 };
	private String[] choices_notice;
	private View selectedView;
	private Button mBackButton;
	private int mRatio;
	/**
	 * Written by the worker thread before it sends its message, then read by the handler and the
	 * OK button.
	 */
	private long mRemainAmout;
	private int mAward;
	private int mAwardLimit;
	/**
	 * Message.what values; arg1 carries the server code, or 0 when the reply cannot be parsed.
	 */
	private static final int MESSAGE_REQUST_SUCCESS = 0;
	private static final int MESSAGE_REQUST_FAIL = 1;
	private static final int DIALOG_WAITING = 0;

	private TextView mRemainText;
	private TextView mAwardText;

	private static final int REQUEST_CODE = 100;
	private static final int SEESION_TIME_OUT = 101;
	private static final String TAG = "IvpChoosePayWayActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(this).inflate(
				R.layout.activity_ivp_choose_pay_way, null);
		setContentView(rootView);


		mBackButton = (Button) rootView.findViewWithTag("backButton");
		mBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		layout = (LinearLayout) rootView.findViewWithTag("listlayout");
		btn = (Button) rootView.findViewWithTag("btn_ok");

		mRemainText = (TextView) rootView.findViewWithTag("remain_gold_text");
		mAwardText = (TextView) rootView.findViewWithTag("charge_charge_aword");

		// Taken from the intent first and replaced by the server's ratio when the request
		// succeeds.
		mRatio = getIntent().getIntExtra("ratio", 0);

		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(IvpChoosePayWayActivity.this,
						"ivp_charge1_cli_next", MobclickAgentEvent.getParam(IvpChoosePayWayActivity.this));
				int payway = (Integer) selectedView.getTag();
				Intent intent = new Intent();
				intent.putExtra("payway", payway);
				intent.putExtra("ratio", mRatio);
				intent.putExtra("award", mAward);
				intent.putExtra("mAwardLimit", mAwardLimit);
				intent.setClass(IvpChoosePayWayActivity.this,
						IvpChooseAmountActivity.class);
				startActivityForResult(intent, REQUEST_CODE);
			}
		});

		// Row labels, indexed in parallel with choices in initView.
		choices_notice = getResources().getStringArray(
				SystemUtils.getStringResourceId(R.string.app_name));

		// The request runs off the main thread, and its outcome comes back through mHandler
		// because views may only be updated on the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject json = ProtocolUtils
						.getRemainAmountJsonObeject(CommonData
								.getUserInfo(IvpChoosePayWayActivity.this).uid);
				String url = ProtocolUtils
						.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_PAY_REMAIN_AMOUNT);
				String result = HttpTools.post(IvpChoosePayWayActivity.this,
						url, json.toString(), CommonData.getUserInfo(
								IvpChoosePayWayActivity.this).sessionId);
				Log.d(TAG, result);
				Message message = new Message();

				try {
					// A 200 reply copies four fields; 401 and 10032 fail with no text and later
					// get the user-offline toast; any other code carries the server's "message"; a
					// parse error or missing field sets arg1 to 0, which gives the offline toast.
					JSONObject jsonObj = new JSONObject(result);
					int code = jsonObj.getInt("code");
					message.arg1 = code;
					switch (code) {
					case 200:
						message.what = MESSAGE_REQUST_SUCCESS;
						mRatio = jsonObj.getInt("amountRatio");
						mRemainAmout = jsonObj.getLong("jdnumber");
						mAward = jsonObj.getInt("amountAdditional");
						mAwardLimit = jsonObj.getInt("amountAdditionalLimit");
						break;
					case 401:
					case 10032:
						message.what = MESSAGE_REQUST_FAIL;
						break;
					default:
						message.what = MESSAGE_REQUST_FAIL;
						message.obj = jsonObj.getString("message");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.arg1 = 0;
					message.what = MESSAGE_REQUST_FAIL;
				}
				mHandler.sendMessage(message);
			}
		}).start();
		// The first showDialog call builds the dialog through onCreateDialog.
		this.showDialog(DIALOG_WAITING);
	}

	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		float density = dm.density;

		LayoutInflater inflater = LayoutInflater
				.from(IvpChoosePayWayActivity.this);
		// One row per pay way: the first starts selected and each later row is preceded by a
		// one-pixel separator.
		for (int i = 0; i < choices.length; i++) {
			View item = inflater.inflate(R.layout.a_list_item, null);
			item.setTag(choices[i]);
			TextView tv = (TextView) item.findViewWithTag("moneylable");
			tv.setText(choices_notice[i]);
			ImageView imgV = (ImageView) item.findViewWithTag("radioBtn");
			if (i == 0) {
				imgV.setImageResource(R.drawable.a_radiobutton_selected);
				selectedView = item;
			} else {
				ImageView lineView = new ImageView(this);
				lineView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 1));
				lineView.setBackgroundResource(R.drawable.a_item_line_background);
				layout.addView(lineView);
			}
			item.setOnClickListener(this);
			// Rows are 41 dp tall, e.g. density 2.0 gives 82 pixels.
			item.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, Math.round(41 * density)));
			layout.addView(item);
		}
	}

	@Override
	public void onClick(View item) {
		// Only the radio images are swapped here, since this list has no notice view to toggle.
		if (selectedView.getTag().equals(item.getTag()))
			return;
		else {
			ImageView imgV = (ImageView) item.findViewWithTag("radioBtn");
			imgV.setImageResource(R.drawable.a_radiobutton_selected);

			imgV = (ImageView) selectedView.findViewWithTag("radioBtn");
			imgV.setImageResource(R.drawable.a_radiobutton_unselected);
			selectedView = item;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Relays success or session timeout from the amount screen, which relays them from the
		// payment screen, so the whole chain closes together.
		switch (resultCode) {
		case Activity.RESULT_OK:
			setResult(RESULT_OK);
			finish();
			break;
		case SEESION_TIME_OUT:
			setResult(SEESION_TIME_OUT);
			finish();
			break;
		}
	}

	/**
	 * Runs on the main thread, where the activity and this field are created, so it may touch
	 * views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_REQUST_SUCCESS:
				// initView has to run first because it assigns selectedView.
				initView();
				selectedView.requestFocus();
				mRemainText.setText(SystemUtils
						.fomartMoney(mRemainAmout));

				if (mAward > 0) {
					mAwardText.setVisibility(View.VISIBLE);
					if(mAwardLimit>0)
		            	mAwardText.setText(getString(SystemUtils.getStringResourceId(R.string.a_ivp_amount_limit), mAward,mAwardLimit));
		            else
		            	mAwardText.setText(getString(SystemUtils.getStringResourceId(R.string.a_ivp_amount), mAward));
				}

				removeDialog(DIALOG_WAITING);
				break;
			case MESSAGE_REQUST_FAIL:
				switch (msg.arg1) {
				case 0:
					Toast.makeText(IvpChoosePayWayActivity.this,
							SystemUtils.getStringResourceId(R.string.a_ivp_offline),
							Toast.LENGTH_SHORT).show();
					break;
				case 401:
				case 10032:
					Toast.makeText(IvpChoosePayWayActivity.this,
							SystemUtils.getStringResourceId(R.string.a_ivp_user_offline),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(IvpChoosePayWayActivity.this,
							(String) msg.obj, Toast.LENGTH_SHORT).show();
					break;
				}
				// Every failure closes the screen once the toast is shown.
				finish();
				break;
			}
		};
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_WAITING:
			WaitingDialog waitingDialog = new WaitingDialog(this);
			waitingDialog.show();
			// Cancelling the waiting dialog finishes the activity, so leaving during the request
			// closes the screen.
			waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			waitingDialog.setDialogWindowStyle();
			dialog = waitingDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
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
