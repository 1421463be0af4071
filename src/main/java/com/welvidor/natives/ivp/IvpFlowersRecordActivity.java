/*
 * Shows a paged list of the users who sent flowers for one photo, fetched from the server on a
 * background thread and drawn by an inner adapter. onCreate reads the photo id, wires up
 * pull-to-refresh and starts the first request. infoReq posts a request built from mPhotoId,
 * mStartIndex and mPageNum, and a Handler on the main thread parses the reply through
 * notifyUserActivity and addData. Header pulls reset the offset and replace the rows, while footer
 * pulls advance the offset and append.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.ui.PullToRefreshView;
import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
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
 * 送花记录
 */
public class IvpFlowersRecordActivity extends Activity implements
		PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {

	private static final String Tag = "IvpFlowersRecordActivity";
	private Context mContext;
	private List<String> mImageUrls;
	private FlowersAdapter mAdapter;
	private PullToRefreshView mPullView;
	private ListView mListView;
	/**
	 * Photo whose flower records are listed, read from the "photoId" extra and defaulting to 0
	 * when it is absent.
	 */
	private int mPhotoId;
	private View rootView = null;
	private List<RoseInfo> mListData = new ArrayList<RoseInfo>();
	private AsyncImageLoader mImageLoad = null;
	/**
	 * Offset of the first row requested, sent with mPageNum (rows per page) in every request.
	 */
	private int mStartIndex = 0;
	private int mPageNum = 20;
	/**
	 * Rows received since the offset last moved, which the next footer pull adds to mStartIndex.
	 */
	private int mUpdatedNumber = 0;
	/**
	 * Request mode: 0 is the first load and shows the waiting dialog, 1 is a header pull and 2 is
	 * a footer pull; only mode 2 keeps existing rows in addData.
	 */
	private int mHeaderOrFooter = 0;
	/**
	 * Receives the worker thread's result on the thread that built the activity. what 0 means an
	 * empty or null reply, and what 1 carries the response body in obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showToast(getString(SystemUtils
						.getStringResourceId(2131165366)));
				dismissAlertDialog();
				break;
			case 1:
				String result = (String) msg.obj;
				notifyUserActivity(result);
				break;
			}
			// Both pull indicators are completed after every message, whichever gesture started
			// the request.
			mPullView.onHeaderRefreshComplete();
			mPullView.onFooterRefreshComplete();
		}
	};

	private AlertDialog alertDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		rootView = LayoutInflater.from(this).inflate(
				R.layout.activity_ivp_flowersrecord, null);
		setContentView(rootView);
		mAdapter = new FlowersAdapter();
		mListView = (ListView) rootView.findViewWithTag("flowersListView");
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(itemListener);
		mPullView = (PullToRefreshView) rootView
				.findViewWithTag("pull_refresh_view");
		mPullView.setOnHeaderRefreshListener(this);
		mPullView.setOnFooterRefreshListener(this);

		mPhotoId = getIntent().getIntExtra("photoId", 0);

		setLeftAndRightClickEvent();
		initAsycImageLoader();
		infoReq();
	}

	/**
	 * pos indexes mListData directly, so list rows must map one-to-one onto data rows; the clicked
	 * sender's uid and nickname go to the profile screen.
	 */
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			Intent intent = new Intent(mContext, IvpProfileActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("uid", mListData.get(pos).getSendUserId());
			bundle.putString("nickname", mListData.get(pos).getNickName());
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void setLeftAndRightClickEvent() {
		Button btnBack = (Button) rootView.findViewWithTag("btnBack");
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void infoReq() {
		// A network status of 0 is treated as offline: a toast is shown and both pull indicators
		// are ended without sending a request.
		if (HttpTools.getNetworkStatus(mContext) == 0) {
			showToast(getString(SystemUtils
					.getStringResourceId(2131165366)));
			mPullView.onHeaderRefreshComplete();
			mPullView.onFooterRefreshComplete();
		} else {
			// Only the first load shows the modal dialog; pulls rely on the pull view's own
			// indicator.
			if (mHeaderOrFooter == 0) {
				showWaitingDialog();
			}
			// The HTTP post runs off the main thread, and its outcome reaches the UI only through
			// handler.
			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					JSONObject json = ProtocolUtils.getFlowersRecordObject(
							mPhotoId, mStartIndex, mPageNum);
					Log.d(Tag, "json>>" + json.toString());
					String result = HttpTools.post(mContext,
							ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_FLOWERS),
							json.toString(), "");
					Log.d(Tag, "result>>" + result);
					if (result == null || result.equals("")) {
						msg.what = 0;
					} else {
						msg.what = 1;
						msg.obj = result;
					}
					handler.sendMessage(msg);
					// Both this worker thread and the handler reach dismissAlertDialog, which is
					// synchronized.
					if (mHeaderOrFooter == 0) {
						dismissAlertDialog();
					}
				}
			}).start();
		}
	}

	private void notifyUserActivity(String data) {
		// Bodies of exactly "1", "2" or "3" get the same generic failure toast as an empty reply.
		// Any other body must be JSON with a "code" field.
		if (data.equals("1") || data.equals("2") || data.equals("3")) {
			showToast(getString(SystemUtils
					.getStringResourceId(2131165366)));
		} else {
			try {
				JSONObject json = new JSONObject(data);
				int retCode = Integer.parseInt(json.getString("code"));
				// Code 200 adds rows, while 501 and 701 share one fixed message; every other code
				// shows the server's own "message" text.
				switch (retCode) {
				case 200:
					addData(json);
					break;
				case 501:
				case 701:
					showToast(getString(SystemUtils
							.getStringResourceId(2131165367)));
					break;
				default:
					showToast(json.getString("message"));
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void addData(JSONObject json) {
		try {
			JSONObject jsonData = json.getJSONObject("data");
			// roseList is read as a string and parsed again into an array.
			JSONArray jsonArray = new JSONArray(jsonData.getString("roseList"));
			// Header refreshes and the first load replace the list, and footer loads append to it.
			if (mHeaderOrFooter != 2) {
				mListData.clear();
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				RoseInfo roseInfo = new RoseInfo();
				JSONObject jsons = jsonArray.getJSONObject(i);
				// Every field is required; a missing one throws, keeping the rows already added
				// from this page and skipping the counter update below.
				roseInfo.setSendUserId(jsons.getInt("roseUserId"));
				roseInfo.setNickName(jsons.getString("nickname"));
				roseInfo.setPhoneAvatar(jsons.getString("phoneAvatar"));
				roseInfo.setRichLevel(jsons.getInt("richlevel"));
				roseInfo.setRoseNum(jsons.getInt("roseNum"));
				roseInfo.setVipLevel(jsons.getInt("viplevel"));
				mListData.add(roseInfo);
			}
			mAdapter.notifyDataSetChanged();
			// Counts only pages parsed in full, so a page that fails does not move the next footer
			// offset.
			mUpdatedNumber += jsonArray.length();
		} catch (JSONException e) {
			e.printStackTrace();
			mAdapter.notifyDataSetChanged();
		}

		mPullView.onHeaderRefreshComplete();
		mPullView.onFooterRefreshComplete();

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Restarts paging from row 0, so the next page replaces the list.
		mHeaderOrFooter = 1;
		mStartIndex = 0;
		mUpdatedNumber = 0;
		infoReq();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mHeaderOrFooter = 2;
		// Example: after a header load returns 20 rows, mUpdatedNumber is 20 and this pull
		// requests from 20; if that page returns 15, the next footer pull starts at 35.
		mStartIndex += mUpdatedNumber;
		mUpdatedNumber = 0;
		infoReq();
	}
	
	/**
	 * Reuses an existing dialog and builds one only when the field is null. The progress layout is
	 * set on the window after show().
	 */
	private void showWaitingDialog() {
		if (null == alertDialog) {
			alertDialog = new AlertDialog.Builder(this).create();
		}
		alertDialog.show();
		alertDialog.getWindow().setContentView(
				R.layout.a_progress_dialog_layout);
	}

	/**
	 * Clearing the field makes the next showWaitingDialog build a fresh dialog.
	 */
	private synchronized void dismissAlertDialog() {
		if (null != alertDialog) {
			alertDialog.dismiss();
		}
		alertDialog = null;
	}

	/**
	 * Reads mListData live, so every change to that list is followed by notifyDataSetChanged.
	 */
	public class FlowersAdapter extends BaseAdapter {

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
			// New rows look up their child views once and keep them in a ViewHolder stored as the
			// view's tag, and recycled rows reuse it.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.a_day_fans_list_item, null);
				ViewHolder holder = new ViewHolder();
				holder.ivNumber = (ImageView) convertView.findViewWithTag("ivNumber");
				// The row layout's number image is hidden for every row in this list.
				holder.ivNumber.setVisibility(View.GONE);
				holder.ivIcon = (ImageView) convertView.findViewWithTag("ivIcon");
				holder.tvNickName = (TextView) convertView.findViewWithTag("tvName");
				holder.ivRichLevel = (ImageView) convertView.findViewWithTag("ivLevel");
				holder.ivVipLevel = (ImageView) convertView.findViewWithTag("ivVip");
				holder.tvRoseNum = (TextView) convertView.findViewWithTag("tvConsume");

				convertView.setTag(holder);
			}
			RoseInfo ri = mListData.get(position);
			ViewHolder holder = (ViewHolder) convertView.getTag();

			holder.tvNickName.setText(ri.getNickName());
			holder.ivRichLevel.setBackgroundDrawable(getResources().getDrawable(
					UserLevelUtils.getRichLevelDrawableID(ri.getRichLevel())));
			// A VIP badge is shown only for levels above 0, and the view is hidden otherwise so a
			// recycled row does not keep an old badge.
			if(ri.getVipLevel()>0){
				holder.ivVipLevel.setImageResource(UserLevelUtils.getVipLevelDrawableID(ri.getVipLevel()));
				holder.ivVipLevel.setVisibility(View.VISIBLE);
			}else{
				holder.ivVipLevel.setVisibility(View.GONE);
			}
			
			holder.tvRoseNum.setText(ri.getRoseNum() + "");
			
			// The avatar view is tagged with this position so the loader callback can find it
			// later.
			setImageViewBg(holder.ivIcon, ri.getPhoneAvatar().toString(),
					position, R.drawable.a_loading_default_avatar_48);

			return convertView;
		}

	}

	public class ViewHolder {
		public ImageView ivNumber;
		public ImageView ivIcon;
		public TextView tvNickName;
		public ImageView ivRichLevel;
		public ImageView ivVipLevel;
		public TextView tvRoseNum;
	}

	/**
	 * The loader callback applies a bitmap only if its URL was requested through setImageViewBg.
	 * It finds the target by a position tag, so if that view now has another tag the lookup fails
	 * and nothing changes.
	 */
	private void initAsycImageLoader() {
		mImageUrls = new ArrayList<String>();
		mImageLoad = new AsyncImageLoader(new OnImageLoadListener() {

			@Override
			public void ImageLoadFinished(Bitmap bitmap, String imageUrl,
					int position) {
				if (mImageUrls.contains(imageUrl)) {
					ImageView iv = (ImageView) rootView
							.findViewWithTag(position);
					if (iv != null && bitmap != null && !bitmap.isRecycled()) {
						iv.setImageBitmap(bitmap);
						iv.setScaleType(ImageView.ScaleType.FIT_XY);
					}
				}
			}
		});
	}

	/**
	 * 设置ImageView默认图像，调用图片异步加载
	 * 
	 * @param iv
	 *            目标ImageView
	 * @param imgUrl
	 *            图片URL
	 * @param position
	 *            位置索引
	 * @param defaultResImg
	 *            默认图片资源
	 */
	private void setImageViewBg(ImageView iv, String imgUrl, int position,
			int defaultResImg) {
		// A cached bitmap that has not been recycled is shown at once. Otherwise the default image
		// is shown and an asynchronous load is started, keyed by position.
		Bitmap bitmap = mImageLoad.loadBitmapFromCache(imgUrl);
		// The position tag set here is what ImageLoadFinished searches the view tree for.
		iv.setTag(position);
		mImageUrls.add(imgUrl);
		if (bitmap != null && !bitmap.isRecycled()) {
			iv.setImageBitmap(bitmap);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			iv.setImageResource(defaultResImg);
			mImageLoad.loadBitmap(imgUrl, position);
		}
	}

	private Toast toast = null;

	/**
	 * One Toast is reused, so a new message replaces the text of the current one instead of
	 * queuing another.
	 */
	private void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	/**
	 * One row of roseList: sender id, nickname, avatar URL, rich and VIP levels and flower count,
	 * filled in by addData.
	 */
	private class RoseInfo {
		private int sendUserId;
		private String nickName;
		private String phoneAvatar;
		private int richLevel;
		private int vipLevel;
		private int roseNum;

		public void setSendUserId(int sendUserId) {
			this.sendUserId = sendUserId;
		}

		public int getSendUserId() {
			return sendUserId;
		}

		public void setNickName(String nickName) {
			this.nickName = nickName;
		}

		public String getNickName() {
			return nickName;
		}

		public void setRichLevel(int richLevel) {
			this.richLevel = richLevel;
		}

		public int getRichLevel() {
			return richLevel;
		}

		private void setVipLevel(int vipLevel) {
			this.vipLevel = vipLevel;
		}

		private int getVipLevel() {
			return vipLevel;
		}

		public void setPhoneAvatar(String phoneAvatar) {
			this.phoneAvatar = phoneAvatar;
		}

		public String getPhoneAvatar() {
			return phoneAvatar;
		}

		public void setRoseNum(int roseNum) {
			this.roseNum = roseNum;
		}

		public int getRoseNum() {
			return roseNum;
		}
	}
}
