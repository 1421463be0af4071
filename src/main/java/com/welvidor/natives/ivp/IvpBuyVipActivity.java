/*
 * Lets a user pick a VIP plan and buy it. onCreate wires the buttons and starts a worker thread
 * that fetches prices into vipList. The result comes back to mHandler, which builds up to four
 * selectable rows on success, or shows a toast and closes the screen on failure. Tapping a row
 * moves the selection and logs an analytics event. The OK button posts the selected row's plan id
 * on another thread, and mHandler reports the purchase outcome.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.entity.VipInfo;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IvpBuyVipActivity extends Activity implements View.OnClickListener {

	private static String Tag = "IvpBuyVipActivity";
	/**
	 * Values of Message.what passed from worker threads to mHandler; arg1 carries the server code
	 * where the handler needs it.
	 */
	private static final int MESSAGE_GET_PRICE_SUCCESS = 0;
	private static final int MESSAGE_GET_PRICE_FAIL = 1;
	private static final int MESSAGE_BUY_VIP_SUCCESS = 2;
	private static final int MESSAGE_BUY_VIP_FAIL = 3;

	/**
	 * Filled by the price thread and read by initView only after the success message arrives.
	 */
	private List<VipInfo> vipList = new ArrayList<VipInfo>();
	private LinearLayout layout;
	/**
	 * The currently chosen row; its tag is the plan id sent by buyVip. Null until initView adds
	 * the first row.
	 */
	private View selectedView;
	private Button mOkbtn;
	private View rootView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_buy_vip, null);
		setContentView(rootView);
		layout = (LinearLayout) rootView.findViewWithTag("vip_buy_tag");

		mOkbtn = (Button) rootView.findViewWithTag("btn_ok");

		mOkbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buyVip();
			}
		});

		Button btnBack = (Button) rootView.findViewWithTag("btn_back");
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		requestPrice();
	}

	/**
	 * Only rows built by initView use this listener, and initView has already set selectedView, so
	 * the old row can always be cleared before the tapped one is marked.
	 */
	public void onClick(View v) {
		((ImageView) selectedView.findViewWithTag("radioBtn")).setImageResource(R.drawable.a_radiobutton_unselected);
		((ImageView) v.findViewWithTag("radioBtn")).setImageResource(R.drawable.a_radiobutton_selected);
		selectedView = v;
		TextView tv = (TextView) v.findViewWithTag("vip_month");
		if (tv.getText() != "") {
			// The month text set by initView picks the event; months other than 1, 3, 6 and 12 log
			// nothing.
			switch (Integer.parseInt(tv.getText().toString())) {
			case 1:
				MobclickAgent.onEvent(this, "ivp_vip_click_1m", MobclickAgentEvent.getParam(this));
				break;
			case 3:
				MobclickAgent.onEvent(this, "ivp_vip_click_3m", MobclickAgentEvent.getParam(this));
				break;
			case 6:
				MobclickAgent.onEvent(this, "ivp_vip_click_6m", MobclickAgentEvent.getParam(this));
				break;
			case 12:
				MobclickAgent.onEvent(this, "ivp_vip_click_12m", MobclickAgentEvent.getParam(this));
				break;
			}
		}
	}

	private void requestPrice() {
		Thread thread = new Thread(runnable);
		thread.start();
	}

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			String url = ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_REQUSET_VIP_PRICE);
			// The request carries the cached uid, and the cached session id goes with the post.
			JSONObject content = ProtocolUtils.getRequestVipPriceObject(CommonData.getUserInfo(IvpBuyVipActivity.this).uid);
			String result = HttpTools.post(IvpBuyVipActivity.this, url, content.toString(), CommonData.getUserInfo(IvpBuyVipActivity.this).sessionId);
			Message msg = new Message();

			try {
				// arg1 keeps the server code, so a failure such as 10032 reaches the handler's
				// inner switch; a JSON error sets it to 0, which gives the generic message.
				JSONObject obj = new JSONObject(result);
				int code = obj.getInt("code");
				msg.arg1 = code;
				switch (code) {
				case 200:
					JSONArray priceArray = obj.getJSONObject("data").getJSONArray("propsList");
					// Cleared first so a second load does not append duplicate plans.
					vipList.clear();
					for (int i = 0; i < priceArray.length(); i++) {
						JSONObject priceObj = priceArray.getJSONObject(i);
						VipInfo vipInfo = new VipInfo();
						vipInfo.setId(priceObj.getString("id"));
						// Integer division: 2160 effective days give 3, and any value under 720
						// gives 0.
						vipInfo.setMonth(priceObj.getInt("effectiveDays") / 720);
						vipInfo.setPrice(priceObj.getLong("price"));
						vipInfo.setSave(priceObj.getLong("saves"));
						vipList.add(vipInfo);
					}
					msg.what = MESSAGE_GET_PRICE_SUCCESS;
					break;
				case 401:
					msg.what = MESSAGE_GET_PRICE_FAIL;
					msg.arg1 = 401;
					break;
				default:
					msg.what = MESSAGE_GET_PRICE_FAIL;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				msg.arg1 = 0;
				msg.what = MESSAGE_GET_PRICE_FAIL;
			}
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Built with the activity, so messages are handled on the thread that created it, where the
	 * views can be changed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent i;

			switch (msg.what) {
			case MESSAGE_GET_PRICE_SUCCESS:
				initView();
				// initView sets selectedView to the first row when there is one.
				if (selectedView != null) {
					selectedView.requestFocus();
				}
				break;
			case MESSAGE_GET_PRICE_FAIL:
				// 401 and 10032 both ask the user to log in again, and every price failure then
				// closes the screen.
				switch (msg.arg1) {
				case 401:
					Toast.makeText(IvpBuyVipActivity.this, SystemUtils.getStringResourceId(R.string.a_session_timeout_login_msg), Toast.LENGTH_LONG).show();
					Intent loginIntent = new Intent(IvpBuyVipActivity.this, IvpUserLoginActivity.class);
					startActivity(loginIntent);
					break;
				case 10032:
						Toast.makeText(IvpBuyVipActivity.this, SystemUtils.getStringResourceId(R.string.a_session_timeout_login_msg), Toast.LENGTH_LONG).show();				
					i = new Intent(IvpBuyVipActivity.this, IvpUserLoginActivity.class);
					startActivity(i);
					break;
				default:
					Toast.makeText(IvpBuyVipActivity.this, SystemUtils.getStringResourceId(R.string.a_system_faild_operation_msg), Toast.LENGTH_SHORT).show();
					break;
				}
				finish();
				break;
			case MESSAGE_BUY_VIP_SUCCESS:
				Toast.makeText(IvpBuyVipActivity.this, SystemUtils.getStringResourceId(R.string.a_vip_buy_success), Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_BUY_VIP_FAIL:
				// After a purchase the screen stays open. Code 10431 sends the user to choose
				// another way to pay; 10032 is not singled out here and gets the generic message.
				switch (msg.arg1) {
				case 10431:
					Toast.makeText(IvpBuyVipActivity.this, SystemUtils.getStringResourceId(R.string.a_come_from_four_channel_login_with_ivp_msg),Toast.LENGTH_SHORT).show();
					i = new Intent(IvpBuyVipActivity.this, IvpChoosePayWayActivity.class);
					startActivity(i);
					break;
				case 401:
					Toast.makeText(IvpBuyVipActivity.this, SystemUtils.getStringResourceId(R.string.a_session_timeout_login_msg), Toast.LENGTH_LONG).show();
					i = new Intent(IvpBuyVipActivity.this, IvpUserLoginActivity.class);
					startActivity(i);
					break;
				default:
					Toast.makeText(IvpBuyVipActivity.this, SystemUtils.getStringResourceId(R.string.a_system_faild_operation_msg), Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Adds at most four rows, even if more plans arrived; the first row starts selected.
	 */
	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		for (int i = 0; i < 4 && i < vipList.size(); i++) {
			View item = inflater.inflate(R.layout.a_vip_list_item, null);
			VipInfo vInfo = vipList.get(i);
			// The plan id is kept as the row's tag and read back by buyVip.
			item.setTag(vInfo.getId());
			TextView monthView = (TextView) item.findViewWithTag("vip_month");
			TextView priceView = (TextView) item.findViewWithTag("vip_price");
			TextView saveView = (TextView) item.findViewWithTag("ivp_save");
			TextView saveNoticeView = (TextView) item.findViewWithTag("ivp_save_notice");
			monthView.setText(String.valueOf(vInfo.getMonth()));
			priceView.setText(String.valueOf(vInfo.getPrice()));
			// With no saving, both saving views turn INVISIBLE rather than GONE, so they still
			// take their space.
			if (vInfo.getSave() > 0) {
				saveView.setText(String.valueOf(vInfo.getSave()));
			} else {
				saveView.setVisibility(View.INVISIBLE);
				saveNoticeView.setVisibility(View.INVISIBLE);
			}

			if (i == 0) {
				((ImageView) item.findViewWithTag("radioBtn")).setImageResource(R.drawable.a_radiobutton_selected);
				selectedView = item;
			}
			// A one-pixel separator goes before every row except the first.
			if (i > 0) {
				ImageView line = new ImageView(this);
				line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
				line.setBackgroundResource(R.drawable.a_item_line_background);
				layout.addView(line);
			}
			// Row height is 41 scaled by density and rounded: at density 1.5, 61.5 becomes 62
			// pixels.
			item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Math.round(41 * density)));
			item.setOnClickListener(this);
			layout.addView(item);
		}
	}

	private void buyVip() {
		// Nothing is chosen until prices have loaded, so the button does nothing before then.
		if (selectedView == null) {
			return;
		}
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				MobclickAgent.onEvent(IvpBuyVipActivity.this, "ivp_vip_click_order", MobclickAgentEvent.getParam(IvpBuyVipActivity.this));
				String url = ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_VIP_BUY);
				// selectedView is read on the worker thread when the request is built.
				JSONObject content = ProtocolUtils.getBuyVipObject(CommonData.getUserInfo(IvpBuyVipActivity.this).uid, (String) (selectedView.getTag()));
				String result = HttpTools.post(IvpBuyVipActivity.this, url, content.toString(), CommonData.getUserInfo(IvpBuyVipActivity.this).sessionId);
				Message msg = new Message();

				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("code");
					// Only 401 and 10431 keep their code in arg1; other failures leave arg1 at 0.
					switch (code) {
					case 200:
						msg.what = MESSAGE_BUY_VIP_SUCCESS;
						break;
					case 401:
						msg.what = MESSAGE_BUY_VIP_FAIL;
						msg.arg1 = 401;
						break;
					case 10431:
						msg.what = MESSAGE_BUY_VIP_FAIL;
						msg.arg1 = 10431;
						break;
					default:
						msg.what = MESSAGE_BUY_VIP_FAIL;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					msg.arg1 = 0;
					msg.what = MESSAGE_BUY_VIP_FAIL;
				}
				mHandler.sendMessage(msg);
			}
		});
		thread.start();
	}
}
