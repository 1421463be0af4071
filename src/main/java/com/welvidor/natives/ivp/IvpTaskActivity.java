/*
 * Shows the user's task list fetched from a server and lets the user claim each task's reward.
 * onCreate wires the back button, attaches the adapter and starts requestTaskFromServer. Each
 * request runs a blocking HTTP post on a worker thread and hands the raw response to the handler,
 * where arg1 tells notifyUserActivity whether it is a list response (0) or a claim response (1). A
 * list response rebuilds mListData through addData, and a claim response marks one task as claimed
 * through refreshTaskList. The adapter renders mListData directly, so every change to the list is
 * followed by notifyDataSetChanged.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IvpTaskActivity extends Activity {
	private static final String TAG = "DevIvpNatives";
	private View rootView;
	private Activity mActivity;
	/**
	 * Shared by addData and refreshTaskList (writers), the adapter (reader) and the claim worker
	 * thread, which reads the row at a position.
	 */
	private List<IvpTaskData> mListData = new ArrayList<IvpTaskData>();
	private IvpTaskListAdapter mTaskList;
	private ListView mListView;
	
	/**
	 * Kept and reused so that a new message replaces the text of the toast already showing instead
	 * of queueing another one.
	 */
	private Toast toast = null;
	/**
	 * Created while the activity is being constructed, so it is bound to the main thread's looper
	 * and handleMessage runs there. what 0 means a null or empty response; what 1 carries the
	 * response text in obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String result = null;
			switch (msg.what) {
			case 0:
				showToast(getString(SystemUtils.getStringResourceId(2131165366)));
				break;
			case 1:
				result = (String) msg.obj;
				Log.d(TAG, "result = " + result);
				notifyUserActivity(result, msg.arg1);
				break;
			}
		};
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		rootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_task, null);
		setContentView(rootView);
		
		mActivity = this;
		
		setLeftClickEvent();

		mTaskList = new IvpTaskListAdapter();
		// Views are looked up by tag, not by id, so the layout must set the tag "lvTaskList".
		mListView = (ListView) rootView.findViewWithTag("lvTaskList");
		mListView.setAdapter(mTaskList);
		
		// Started last, so the adapter is already attached when addData calls
		// notifyDataSetChanged.
		requestTaskFromServer();
	}
	
	/**
	 * After finishing with the slide animation, the key is still passed on to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下BACK
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mActivity.finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void setLeftClickEvent() {
		Button btnBack = (Button) rootView.findViewWithTag("btnBack");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
		});
	}
	
	private void requestTaskFromServer() {
		// A network status of 0 skips the request and shows the same toast as a failed response.
		if(HttpTools.getNetworkStatus(mActivity) == 0) {
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
		} else {
			final WaitingDialog dlg = new WaitingDialog(mActivity);
			dlg.show();
			dlg.setDialogWindowStyle();

			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					// arg1 0 routes a successful response to addData.
					msg.arg1 = 0;
					CommonData.UserInfo user = CommonData.getUserInfo(mActivity);
					JSONObject json = ProtocolUtils.getTaskList(user.uid);
					String result = HttpTools.post(mActivity, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_TASK_LIST), json.toString(), user.sessionId);
					// A null or empty body becomes what 0, so the handler only shows the error
					// toast.
					if(result == null || result.isEmpty()) {
						msg.what = 0;
					} else {
						msg.what = 1;
						msg.obj = result;
					}
					handler.sendMessage(msg);
					dlg.dismiss();
				}
			}).start();
		}
	}
	
	public void requestGetReward(final int pos) {
		if(HttpTools.getNetworkStatus(mActivity) == 0) {
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
		} else {
			final WaitingDialog dlg = new WaitingDialog(mActivity);
			dlg.show();
			dlg.setDialogWindowStyle();

			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					// arg1 1 routes a successful response to refreshTaskList.
					msg.arg1 = 1;
					CommonData.UserInfo user = CommonData.getUserInfo(mActivity);
					// pos is read from mListData when the worker runs, and the mission id of that
					// row is sent to the server.
					JSONObject json = ProtocolUtils.getTaskGolds(user.uid, 
							mListData.get(pos).getMissionId());
					String result = HttpTools.post(mActivity, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_TASK_GETGOLDS), json.toString(), user.sessionId);
					if(result == null || result.isEmpty()) {
						msg.what = 0;
					} else {
						msg.what = 1;
						msg.obj = result;
					}
					handler.sendMessage(msg);
					dlg.dismiss();
				}
			}).start();
		}
	}
	
	private void showToast(String text) {
		if(toast == null) {
			toast = Toast.makeText(mActivity, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
	
	private void notifyUserActivity(String data, int arg) {
		String retCode;
		// Bodies that are exactly "1", "2" or "3" count as errors and are not parsed as JSON.
		if(data.equals("1") || data.equals("2") || data.equals("3")) {
			Log.d(TAG, "[notifyUserActivity] error! = " + data);
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
		} else {
			try {
				JSONObject json = new JSONObject(data);
				retCode = json.getString("code");
				// Only code "200" changes the list. For example, a list response
				// {"code":"200","data":{"missionList":"[...]"}} with arg 0 goes to addData.
				if(retCode.equals("200")) {
					if(arg == 0) {
						// missionList is read as a string and parsed again, so it is accepted when
						// the server sends it as a JSON-encoded string.
						JSONArray jsonArray = new JSONArray(
								json.getJSONObject("data").getString("missionList"));
						addData(jsonArray);
					} else if(arg == 1) {
						refreshTaskList(json.getJSONObject("data"));
					}
				} else if(retCode.equals("501") || retCode.equals("701")) {
					showToast(getString(SystemUtils.getStringResourceId(2131165367)));
				} else {
					showToast(json.getString("message"));
				}
			} catch (JSONException e) {
				Log.d(TAG, "[notifyUserActivity] json exception!");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replaces the whole list. If an item is missing a field, the loop stops there and keeps the
	 * items before it. For example, with three items and the second lacking "status", only the
	 * first remains. A null array leaves the list untouched but still refreshes the view.
	 */
	private void addData(JSONArray json) {
		if(json != null) {
			try {
				mListData.clear();
				for (int i = 0; i < json.length(); i++) {
					JSONObject item = json.getJSONObject(i);
					int id = item.getInt("id");
					String name = item.getString("missionName");
					int reward = item.getInt("rewardCurrency");
					int status = item.getInt("status");
					mListData.add(new IvpTaskData(id, name, reward, status));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mTaskList.notifyDataSetChanged();
	}
	
	/**
	 * Marks every row whose missionId matches the response as status 2 (claimed) and toasts its
	 * reward. If no row matches, nothing changes but the view is still refreshed.
	 */
	private void refreshTaskList(JSONObject json) {
		try {
			int id = json.getInt("missionId");
			for (int i = 0; i < mListData.size(); i++) {
				IvpTaskData data = mListData.get(i);
				if(data.getMissionId() == id) {
					mListData.get(i).setStatus(2);
					showToast("恭喜！你已领取" + mListData.get(i).getReward() + "个金豆");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mTaskList.notifyDataSetChanged();
	}
	
	/**
	 * One row of the task list. The adapter reads status 0 as unfinished, 1 as finished and 2 as
	 * reward claimed.
	 */
	public class IvpTaskData {
		private int missionId;
		private String missionName;
		private int reward;
		private int status;
		
		public IvpTaskData(int id, String name, int reward, int status) {
			this.missionId = id;
			this.missionName = name;
			this.reward = reward;
			this.status = status;
		}
		
		public int getMissionId() {
			return missionId;
		}
		public String getMissionName() {
			return missionName;
		}
		public int getReward() {
			return reward;
		}
		public void setStatus(int status) {
			this.status = status;
		}
		public int getStatus() {
			return status;
		}
	}
	
	/**
	 * Reads mListData directly, so the list is its only data source. Item ids are simply row
	 * positions.
	 */
	public class IvpTaskListAdapter extends BaseAdapter {
		private static final String FINISHED = "已完成";
		private static final String FINISHING = "未完成";
		
		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// An empty list makes getView return null instead of a row view.
			if (getCount() == 0)
				return null;
			ViewHolder holder = null;
			// Recycled rows keep their ViewHolder in the view tag, so the tag lookups only run
			// when a row is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.a_task_item, null);
				holder = new ViewHolder();
				holder.setMissionName((TextView) convertView
						.findViewWithTag("taskName"));
				holder.setMissionStatus((TextView) convertView
						.findViewWithTag("taskStatus"));
				holder.setMissionReward((TextView) convertView
						.findViewWithTag("rewardCurrency"));
				holder.setGetReward((RelativeLayout) convertView
						.findViewWithTag("getReward"));
				holder.setGotReward((RelativeLayout) convertView
						.findViewWithTag("gotReward"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			IvpTaskData obj = mListData.get(position);
			holder.getMissionName().setText(obj.getMissionName());
			holder.getMissionReward().setText(obj.getReward() + "");
			// Statuses 0 and 1 show the claim view and differ only in the status text. Status 2
			// swaps in the claimed view. Any other value leaves whatever the recycled row last
			// showed.
			switch (obj.getStatus()) {
			case 0:
				holder.getMissionStatus().setText(FINISHING);
				holder.getGetReward().setVisibility(View.VISIBLE);
				holder.getGotReward().setVisibility(View.GONE);
				break;
			case 1:
				holder.getMissionStatus().setText(FINISHED);
				holder.getGetReward().setVisibility(View.VISIBLE);
				holder.getGotReward().setVisibility(View.GONE);
				break;
			case 2:
				holder.getMissionStatus().setText(FINISHED);
				holder.getGetReward().setVisibility(View.GONE);
				holder.getGotReward().setVisibility(View.VISIBLE);
				break;
			}
			// The position is stored on the view because the listener reads it at click time. A
			// new listener is set on every bind, so a recycled view never keeps an old position.
			holder.getGetReward().setTag(position);
			holder.getGetReward().setOnClickListener(
					new RelativeLayout.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A click both starts the claim request and logs an analytics event,
							// with the row position as the "pos" parameter.
							int pos = (Integer) v.getTag();
							requestGetReward(pos);
							Map<String, String> param = MobclickAgentEvent.getParam(mActivity);
							param.put("pos", pos + "");
							MobclickAgent.onEvent(mActivity, 
									"ivp_task_cli_first_default", param);
						}
			});
			return convertView;
		}
	}
	
	/**
	 * Holds one row's views so getView can rebind them without searching the layout again.
	 */
	public class ViewHolder {
		TextView missionName;
		TextView missionStatus;
		TextView missionReward;
		RelativeLayout getReward;
		RelativeLayout gotReward;

		public ViewHolder() {
		}

		public TextView getMissionName() {
			return missionName;
		}

		public void setMissionName(TextView missionName) {
			this.missionName = missionName;
		}

		public TextView getMissionStatus() {
			return missionStatus;
		}

		public void setMissionStatus(TextView missionStatus) {
			this.missionStatus = missionStatus;
		}

		public TextView getMissionReward() {
			return missionReward;
		}

		public void setMissionReward(TextView missionReward) {
			this.missionReward = missionReward;
		}

		public RelativeLayout getGetReward() {
			return getReward;
		}

		public void setGetReward(RelativeLayout getReward) {
			this.getReward = getReward;
		}

		public RelativeLayout getGotReward() {
			return gotReward;
		}

		public void setGotReward(RelativeLayout gotReward) {
			this.gotReward = gotReward;
		}
	}
}
