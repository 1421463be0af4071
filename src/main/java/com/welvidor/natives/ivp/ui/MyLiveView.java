/*
 * Shows the signed-in user's followed hosts in a pull-to-refresh list and opens a host's chatroom
 * when a row is tapped. onCreate must run first: it binds the child views by tag and installs the
 * adapter and refresh listener. onUpdate (only while mNeedRequest is set) and a header pull both
 * call requestDataFromServer, which posts on a worker thread and hands the outcome to the handler
 * as a Message. On the UI side, notifyUserActivity routes on the response code, and UpdateObject
 * refills the adapter and picks which empty-state view is visible.
 */
package com.welvidor.natives.ivp.ui;

import air.ivp.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.CommonData;
import com.welvidor.natives.ivp.IvpUserLoginActivity;
import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.OnImageLoadListener;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.welvidor.natives.ivp.util.UserLevelUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a layout with children tagged pull_refresh_view, list_my_live, tv_no_live and
 * tv_no_attention_host, of the types cast to in onCreate.
 */
public class MyLiveView extends MySubView implements PullToRefreshView.OnHeaderRefreshListener {
	private static final String TAG = "MyLiveView";
	
	private PullToRefreshView mPullRefreshView;

	private ListView mList;
	private ListAdapter mListAdapter;
	private Context mContext;
	private TextView mNoLiveView;
	private LinearLayout mNoAttentionHostView;
	
	/**
	 * Created on first use and then reused, so a new message replaces the text of the previous
	 * toast instead of queuing another one.
	 */
	private Toast toast = null;
	
	public MyLiveView(Context context) {
		super(context);
	}
	
	public MyLiveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void onCreate(Context context) {
		mContext = context;
		mPullRefreshView = (PullToRefreshView) findViewWithTag("pull_refresh_view");
		mList = (ListView) (this.findViewWithTag("list_my_live"));
		mNoLiveView = (TextView) this.findViewWithTag("tv_no_live");
		mNoAttentionHostView = (LinearLayout) this.findViewWithTag("tv_no_attention_host");
		mListAdapter = new ListAdapter(context);
		mList.setAdapter(mListAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				MobclickAgent.onEvent(mContext, "ivp_selfcent_cli_live_online", MobclickAgentEvent.getParam(mContext));
				// The row position indexes the adapter's backing list directly, so it relies on
				// the list view adding no header rows ahead of the data.
				ListData data = (ListData) mListAdapter.mListData.get(position);
				CommonData.UserInfo user = CommonData.getUserInfo(mContext);
				// Joins the logged-in user's uid and sessionId with the row's room id, nickname,
				// pubId (passed as text) and level.
				CommonData.enterChatroom(mContext, user.uid, data.getRoomId(), data.getNickName(), String.valueOf(data
						.getPubId()), user.sessionId, data.getLevel());
				
			}
			
		});
		mPullRefreshView.setOnHeaderRefreshListener(this);
	}
	
	/**
	 * Loads once per raised flag: the caller sets mNeedRequest, and clearing it here stops later
	 * updates from refetching, while a header pull refetches regardless.
	 */
	public void onUpdate() {
		if (mNeedRequest) {
			requestDataFromServer();
			mNeedRequest = false;
		}
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		requestDataFromServer();
	}
	
	/**
	 * Runs the POST off the UI thread and reports back through handler: what 0 means no usable
	 * reply, what 1 carries the reply string in obj.
	 */
	private void requestDataFromServer() {
		// With no network no request is sent; the toast is shown and the header refresh ends.
		if (HttpTools.getNetworkStatus(mContext) == 0) {
			showToast(mContext.getString(SystemUtils.getStringResourceId(2131165366)));
			mPullRefreshView.onHeaderRefreshComplete();
		} else {
			// The waiting dialog is shown before the thread starts and dismissed at the end of
			// run, after the message has been posted.
			final WaitingDialog dlg = new WaitingDialog(mContext);
			dlg.show();
			dlg.setDialogWindowStyle();
			new Thread(new Runnable() {

				@Override
				public void run() {
					JSONObject actJson = ProtocolUtils.getMyLiveJsonObject(CommonData.getUserInfo(mContext).uid);
					Log.d(TAG, "actJson = " + actJson);
					String result = HttpTools.post(mContext, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_MY_LIVE), actJson
							.toString(), CommonData.getUserInfo(mContext).sessionId);
					// A null or empty reply is handled the same way as a failed request.
					if (result == null || result.isEmpty()) {
						handler.sendEmptyMessage(0);
					} else {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					}
					dlg.dismiss();
				}
			}).start();
		}
	}
	
	private void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that builds this
	 * view, and the view updates in handleMessage run there.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Matches the offline path: the same toast, and the refresh header is closed.
			case 0:
				showToast(mContext.getString(SystemUtils.getStringResourceId(2131165366)));
				mPullRefreshView.onHeaderRefreshComplete();
				break;
			// notifyUserActivity closes the refresh header itself on every branch.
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
	
	/**
	 * Replies of exactly "1", "2" or "3" get the generic toast; any other reply is parsed as JSON
	 * keyed by "code". For example, code "200" fills the list from "data", "501"/"701" shows the
	 * no-live view, "401"/"10032" opens the login screen, and any other code shows the server's
	 * "message".
	 */
	private void notifyUserActivity(String data) {
		if (data.equals("1") || data.equals("2") || data.equals("3")) {
			showToast(mContext.getString(SystemUtils.getStringResourceId(2131165366)));
		} else {
			try {
				JSONObject json = new JSONObject(data);
				String retCode = json.getString("code");
				if (retCode.equals("200")) {
					UpdateObject(json.getJSONObject("data"));
				} else if (retCode.equals("501") || retCode.equals("701")) {
					showToast(mContext.getString(SystemUtils.getStringResourceId(2131165367)));
					mNoLiveView.setVisibility(View.VISIBLE);
					mNoAttentionHostView.setVisibility(View.INVISIBLE);
				} else if (retCode.equals("401") || retCode.equals("10032")) {
					showToast(mContext.getString(SystemUtils.getStringResourceId(2131165368)));
					Intent it = new Intent(mContext, IvpUserLoginActivity.class);
					mContext.startActivity(it);
				} else {
					showToast(json.getString("message"));
					mNoLiveView.setVisibility(View.VISIBLE);
					mNoAttentionHostView.setVisibility(View.INVISIBLE);
				}

			} catch (JSONException e) {
				Log.d(TAG, "[notifyUserActivity] json exception!");
				e.printStackTrace();
			}
		}
		// Reached after every branch, including a JSON failure, so the pull-to-refresh spinner
		// always stops.
		mPullRefreshView.onHeaderRefreshComplete();
	}

	/**
	 * Clears first, so each reply replaces the list rather than appending to it. Every item must
	 * have all eight keys: if the second of three items lacks "title", the exception ends the loop
	 * and only the first row is shown.
	 */
	private void UpdateObject(JSONObject jsonData) {
		mListAdapter.cleanData();
		try {
			// followingList is read as a string and reparsed into an array.
			JSONArray jsonArray = new JSONArray(jsonData.getString("followingList"));
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					ListData data = new ListData();
					data.setImgUrl(item.getString("imgUrl"));
					data.setLive(item.getInt("isLive"));
					data.setLevel(item.getInt("level"));
					data.setNickName(item.getString("zNickName"));
					data.setTitle(item.getString("title"));
					data.setOnLineNum(item.getInt("onLineNum"));
					data.setPubId(item.getInt("pubId"));
					data.setRoomId(item.getString("roomId"));
					mListAdapter.addData(data);
					mNoLiveView.setVisibility(View.INVISIBLE);
					mNoAttentionHostView.setVisibility(View.INVISIBLE);
				}
			} else {
				// An empty list is told apart by followedHostNum: above zero means hosts are
				// followed but none appear, so the no-live text shows; zero shows the no-attention
				// view instead.
				int followedHostNum = jsonData.getInt("followedHostNum");
				if (followedHostNum > 0) {
					mNoLiveView.setVisibility(View.VISIBLE);
					mNoAttentionHostView.setVisibility(View.INVISIBLE);
				} else {
					mNoLiveView.setVisibility(View.INVISIBLE);
					mNoAttentionHostView.setVisibility(View.VISIBLE);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Placed after the catch, so rows added before a parse failure are still displayed.
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Holds one row's values copied from a followingList entry; the level feeds both the chatroom
	 * call and the badge drawable.
	 */
	public class ListData {
		private String imgUrl;
		private int isLive;
		private int level;
		private String nickName;
		private String title;
		private int onLineNum;
		private int pubId;
		private String roomId;

		public String getImgUrl() {
			return imgUrl;
		}

		public void setImgUrl(String imgUrl) {
			this.imgUrl = imgUrl;
		}

		public int isLive() {
			return isLive;
		}

		public void setLive(int isLive) {
			this.isLive = isLive;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public String getNickName() {
			return nickName;
		}

		public void setNickName(String nickName) {
			this.nickName = nickName;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getOnLineNum() {
			return onLineNum;
		}

		public void setOnLineNum(int onLineNum) {
			this.onLineNum = onLineNum;
		}

		public int getPubId() {
			return pubId;
		}

		public void setPubId(int pubId) {
			this.pubId = pubId;
		}
		
		public String getRoomId() {
			return roomId;
		}
		
		public void setRoomId(String roomId) {
			this.roomId = roomId;
		}

	}

	/**
	 * Keeps its own mContext, which shadows the outer field of the same name.
	 */
	public class ListAdapter extends BaseAdapter {
		private AsyncImageLoader mImageLoad;
		private Context mContext;
		private List<ListData> mListData = new ArrayList<ListData>();
		/**
		 * Every URL passed to setImageViewBg is appended here; the loader callback ignores bitmaps
		 * whose URL was never requested.
		 */
		private List<String> mImageUrls;
		
		public ListAdapter(Context context) {
			mContext = context;
			mImageUrls = new ArrayList<String>();
			initAsycImageLoader();
		}
		
		private void initAsycImageLoader() {
			mImageLoad = new AsyncImageLoader(new OnImageLoadListener() {

				@Override
				public void ImageLoadFinished(Bitmap bitmap, String imageUrl, int position) {					
					if (!mImageUrls.contains(imageUrl))
						return;
					// findViewWithTag resolves on the enclosing MyLiveView, searching its whole
					// hierarchy for the icon tagged with this Integer position.
					ImageView iv = (ImageView) (findViewWithTag(position));
					if (iv != null && bitmap != null && !bitmap.isRecycled()) {
						Drawable d = new BitmapDrawable(bitmap);
						iv.setBackgroundDrawable(d);
					}
				}

			});
		}
		
		public void addData(ListData object) {
			if (mListData != null)
				mListData.add(object);
		}
		
		public void cleanData() {
			if (mListData != null)
				mListData.clear();
		}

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
			// Row ids are simply positions, so they change whenever the list is refilled.
			return position;
		}
		
		/**
		 * On a cache hit the bitmap is applied at once; on a miss the icon gets a white
		 * placeholder and an async load keyed by position. Since a recycled icon is retagged with
		 * its new position, a bitmap arriving later for the old position no longer matches this
		 * view.
		 */
		private void setImageViewBg(ImageView iv, String imgUrl, int position) {
			Bitmap bitmap = mImageLoad.loadBitmapFromCache(imgUrl);
			iv.setTag(position);
			mImageUrls.add(imgUrl);
			if (bitmap != null && !bitmap.isRecycled()) {
				Drawable d = new BitmapDrawable(bitmap);
				iv.setBackgroundDrawable(d);
			} else {
				iv.setBackgroundColor(Color.WHITE);
				mImageLoad.loadBitmap(imgUrl, position);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder = null;
			if (getCount() == 0)
				return null;
			// Inflates and caches child lookups only for new rows; recycled rows reuse the
			// ViewHolder stored in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.a_my_list_item, null);
				holder = new ViewHolder();
				holder.iconImage = (ImageView) convertView.findViewWithTag("img_icon");
				holder.nameText = (TextView) convertView.findViewWithTag("tv_name");
				holder.subjectText = (TextView) convertView.findViewWithTag("tv_subject");
				holder.onlineNumText = (TextView) convertView.findViewWithTag("tv_online_num");
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ListData obj = mListData.get(position);
			String imgUrl = obj.getImgUrl();
			setImageViewBg(holder.iconImage, imgUrl, position);
			holder.nameText.setText(obj.getNickName());
			int levelImg = UserLevelUtils.getHostLevelDrawableID(obj.getLevel());
			// The host level is mapped to a badge drawable placed to the left of the name.
			holder.nameText.setCompoundDrawablesWithIntrinsicBounds(levelImg, 0, 0, 0);
			holder.subjectText.setText(obj.getTitle());
			holder.onlineNumText.setText(String.valueOf(obj.getOnLineNum()));
			
			view = convertView;
			return view;
		}
		
	}

	/**
	 * Caches a row's four child views so they are looked up only when the row is inflated.
	 */
	public class ViewHolder {
		ImageView iconImage;
		TextView nameText;
		TextView subjectText;
		TextView onlineNumText;
	}


}
