/*
 * Shows a paged list of notices about the user's photos, each opening IvpPhotoDetailActivity for
 * its photoId. getMsgFromServer posts the user's uid and the offset mBegin on a background thread;
 * handler receives the reply on the main thread, and notifyUserActivity parses the page into
 * MsgData, appends it to mMsgArray and moves mBegin on by the page size. MsgAdapter draws rows
 * from mMsgArray. Pull-down refresh resets mBegin and clears the list before fetching, while
 * pull-up and each onResume fetch the next page from the current offset.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.ui.PullToRefreshView;
import com.welvidor.natives.ivp.ui.WaitingDialog;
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

public class IvpMsgCenterActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{

	private static final String TAG = "Chris";
	/**
	 * Row text for message type 1 ("commented on your photo"); CONMENT2 is the text for type 2
	 * ("liked your photo").
	 */
	private static final String CONMENT1 = "评论了你的照片";
	private static final String CONMENT2 = "喜欢了你的照片";
	// activity
	private View mRootView;
	private PullToRefreshView mRefresh;
	private ListView mListView;
	
	private MsgAdapter mAdapter;
	/**
	 * Backing list of MsgAdapter and of item clicks, both of which index it by row position.
	 */
	private List<MsgData> mMsgArray;
	private Toast toast;
	
	/**
	 * URLs requested through setImageViewBg; the load callback drops any bitmap whose URL is not
	 * in this list.
	 */
	private List<String> mImageUrls;
	private static final int MESSAGE_CODE_NET_ERROR = 0;
	private static final int MESSAGE_CODE_SUCCESS = 1;
	/**
	 * Offset of the next page; every append adds the same count to it and the header refresh
	 * resets both, so it equals mMsgArray.size().
	 */
	private int mBegin = 0;
	/**
	 * Whatever the outcome, the handler ends both refresh animations, so a pull is released once
	 * the worker thread reports.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case MESSAGE_CODE_NET_ERROR: 
					showToast(getString(SystemUtils.getStringResourceId(R.string.ivp_net_error)));
					break;
				case MESSAGE_CODE_SUCCESS:{
					String result = (String) msg.obj;
					Log.d(TAG,"profile result = " + result);
					notifyUserActivity(result);
					break;
				}
			}
			mRefresh.onHeaderRefreshComplete();
			mRefresh.onFooterRefreshComplete();
		}
	};
	private AsyncImageLoader mImageLoad = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mRootView = LayoutInflater.from(this).inflate(
				R.layout.activity_ivp_msg_center, null);
		setContentView(this.mRootView);
		
		mListView = (ListView) this.mRootView.findViewWithTag("list_msg");
		mMsgArray = new ArrayList<MsgData>();
		mAdapter = new MsgAdapter(this);
		
		initAsycImageLoader();
		
		mRefresh = (PullToRefreshView) mRootView.findViewWithTag("pull_refresh_view");
		mRefresh.setOnHeaderRefreshListener(this);
		mRefresh.setOnFooterRefreshListener(this);
		mListView.setAdapter(mAdapter);
		// Opens the photo the clicked notice refers to, passing its photoId as the "photoId"
		// extra.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,long id) {
				
				MsgData data = mMsgArray.get(position);
				Intent it = new Intent(IvpMsgCenterActivity.this, IvpPhotoDetailActivity.class);
				it.putExtra("photoId", data.photoId);
				startActivity(it);
			}
			
		});
		
		Button backBtn = (Button)(this.mRootView.findViewWithTag("btn_back"));
    	// The back button is optional in the layout; without it the screen has no tagged back
    	// control.
    	if(backBtn != null){
	    	backBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					IvpMsgCenterActivity.this.finish();
				}
	
	    	});
    	}
	}
	
	/**
	 * Fetches on every resume, including the first after onCreate; mBegin is not reset here, so
	 * returning to the screen asks for the page after those already shown.
	 */
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
		getMsgFromServer();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void getMsgFromServer(){
		// With no network no message will reach the handler, so both refresh animations are ended
		// here.
		if(HttpTools.getNetworkStatus(this) == 0){
			showToast(getString(SystemUtils.getStringResourceId(R.string.ivp_net_error)));
			mRefresh.onHeaderRefreshComplete();
			mRefresh.onFooterRefreshComplete();
		}else{
			
			 final WaitingDialog dlg = new WaitingDialog(this);
             if (null != dlg) {
                 dlg.show();
                 dlg.setDialogWindowStyle();
             }
            new Thread(new Runnable(){
				@Override
				public void run() {
					Message msg = new Message();
					// uid and mBegin are read when the thread runs, not when it is created.
					JSONObject json = ProtocolUtils.getMsgCenterObject(CommonData.getUserInfo(IvpMsgCenterActivity.this).uid,mBegin );
					// 1074: message center
					String result = HttpTools.post(IvpMsgCenterActivity.this, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_MSG_CENTER1), json.toString(), CommonData.getUserInfo(IvpMsgCenterActivity.this).sessionId);
					// A null or empty reply becomes the network-error message; the waiting dialog
					// is dismissed after either message is sent.
					if(result != null && !result.isEmpty()){
						msg.what = MESSAGE_CODE_SUCCESS;
						msg.obj = result;
						handler.sendMessage(msg);
					}else{
						msg.what = MESSAGE_CODE_NET_ERROR;
						handler.sendMessage(msg);
					}
					dlg.dismiss();
				}
            }).start();
		} 
	}
	
	/**
	 * Strings "1", "2" and "3" are only logged. Code 200 reads data.msgList, a JSON array stored
	 * as a string, and builds the whole page before appending, so a bad item aborts with nothing
	 * added and mBegin unchanged. Codes 401 and 10032 open the login screen.
	 */
	private void notifyUserActivity(String data) {
		if (data.equals("1") || data.equals("2") || data.equals("3")) {
			Log.d(TAG,"[notifyUserActivity] error! = " + data);
		} else {
			try {
				JSONObject json = new JSONObject(data);
				Log.d(TAG,"profile json = " + json);
				String retCode = json.getString("code");
				if (retCode.equals("200")) {
					JSONArray fansList = new JSONArray(json.getJSONObject("data").getString("msgList"));
					List<MsgData> page = new ArrayList<MsgData>();
					for(int i=0;i<fansList.length();i++){
						JSONObject obj = fansList.getJSONObject(i);
						MsgData msgData = new MsgData();
						msgData.type = obj.getInt("type");
						msgData.photoId = obj.getInt("photoId");
						msgData.photoUrl = obj.getString("photoUrl");
						msgData.userId = obj.getInt("userId");
						msgData.nickname = obj.getString("nickname");
						msgData.richlevel = obj.getInt("richlevel");
						msgData.viplevel = obj.getInt("viplevel");
						msgData.remindNum = obj.getInt("remindNum");
						page.add(msgData); 
					}
					mMsgArray.addAll(page);
					// Advanced by the items received, e.g. from 20 with 15 new items to 35; an
					// empty page leaves it unchanged, so the next pull repeats the same request.
					mBegin += fansList.length();
					mAdapter.notifyDataSetChanged();
				}else if (retCode.equals("501") || retCode.equals("701")) {
					showToast(getString(SystemUtils.getStringResourceId(R.string.ivp_param_error)));
				}else if(retCode.equals("401") || retCode.equals("10032")){
					showToast(getString(SystemUtils.getStringResourceId(R.string.ivp_unlogined)));
					Intent it = new Intent(this,IvpUserLoginActivity.class);
					startActivity(it);
				} else {
					showToast(json.getString("message"));
				}
			} catch (JSONException ex) {
				Log.d(TAG,"[notifyUserActivity] json exception!");
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Only a view currently tagged with the finished position receives the bitmap; if that row's
	 * view was reused for another position, the lookup finds nothing and the bitmap is dropped.
	 */
	private void initAsycImageLoader(){
		mImageUrls = new ArrayList<String>();
		mImageLoad = new AsyncImageLoader(new OnImageLoadListener() {
			@Override
			public void ImageLoadFinished(Bitmap bitmap, String imageUrl,
					int position) {
				if (mImageUrls.contains(imageUrl)) {
					ImageView iv = (ImageView) mRootView.findViewWithTag(position);
					if (iv != null && bitmap != null && !bitmap.isRecycled()) {
						iv.setImageBitmap(bitmap);
						iv.setScaleType(ImageView.ScaleType.FIT_XY);

					}
				}
			}
		});
	}
	
	/**
	 * A cache hit shows the bitmap at once; otherwise defaultResImg is shown and an async load
	 * keyed by position starts. The tag is set first so the loader callback can find this view by
	 * position.
	 */
	private void setImageViewBg(ImageView iv, String imgUrl, int position,
			int defaultResImg) {
		Bitmap bitmap = mImageLoad.loadBitmapFromCache(imgUrl);
		iv.setTag(position);
		mImageUrls.add(imgUrl);
		if (bitmap == null || bitmap.isRecycled()) {
			iv.setImageResource(defaultResImg);
			mImageLoad.loadBitmap(imgUrl, position);
		} else {
			iv.setImageBitmap(bitmap);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}
	
	private void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
	
	/**
	 * Reads the outer mMsgArray directly, so notifyDataSetChanged must follow every change to that
	 * list; the item id is simply the position.
	 */
	public class MsgAdapter extends BaseAdapter{
		private LayoutInflater mInflater = null;
		
		public MsgAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			
			return mMsgArray.size();
		}

		@Override
		public Object getItem(int arg0) {
			
			return mMsgArray.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
		
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The ViewHolder is stored as the row's tag so reused rows skip the tag lookups.
			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				
				convertView = mInflater.inflate(R.layout.a_msg_center_item, null);
				holder.tvName = (TextView)convertView.findViewWithTag("tvName");
				holder.tvContent = (TextView)convertView.findViewWithTag("tvContent");
				holder.ivLevel = (ImageView) convertView.findViewWithTag("ivLevel");
				holder.ivVip = (ImageView)convertView.findViewWithTag("ivVip");
				holder.ivIcon = (ImageView)convertView.findViewWithTag("ivIcon");
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder)convertView.getTag();
			MsgData msgData = mMsgArray.get(position);
			holder.tvName.setText(msgData.nickname);
			holder.ivLevel.setBackgroundResource(UserLevelUtils.getRichLevelDrawableID(msgData.richlevel));
			// The VIP badge shows only for a level above 0, and its visibility is set both ways
			// because rows are reused.
			if(msgData.viplevel > 0){
				holder.ivVip.setVisibility(View.VISIBLE);
				holder.ivVip.setBackgroundResource(UserLevelUtils.getVipLevelDrawableID(msgData.viplevel));
			}else{
				holder.ivVip.setVisibility(View.GONE);
			}
			setImageViewBg(holder.ivIcon, msgData.photoUrl, position, R.drawable.a_loading_default_imagebackground_64);
			if(msgData.type == 1){
				holder.tvContent.setText(CONMENT1);
			}else if(msgData.type == 2){
				holder.tvContent.setText(CONMENT2);
			}else if(msgData.type == 3){
				// Type 3 text embeds remindNum as the number of red roses sent; other types set no
				// text here.
				holder.tvContent.setText("送了你" + msgData.remindNum + "个红玫瑰");
			}
			return convertView;
		}
		
	}
	
	/**
	 * One notice as parsed in notifyUserActivity, with fields matching the keys of each msgList
	 * item.
	 */
	public class MsgData{
		public int type;
		public int photoId;
		public String photoUrl;
		public int userId;
		public String nickname;
		public int richlevel;
		public int viplevel;
		public int remindNum;
	}
	public final class ViewHolder {
		public TextView tvName;
		public TextView tvContent;
		public ImageView ivLevel;
		public ImageView ivVip;
		public ImageView ivIcon;
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		
		// Loads the next page from the current mBegin and appends it below the rows already shown.
		getMsgFromServer();
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		
		// Offset and list are reset, and the view notified, before fetching, so the reply's page
		// starts at 0 and replaces what was shown.
		mBegin = 0;
		mMsgArray.clear();
		mAdapter.notifyDataSetChanged();
		getMsgFromServer();
	}
}
