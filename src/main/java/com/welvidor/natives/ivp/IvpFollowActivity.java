/*
 * Shows a paged list of users in a follow relationship with a queried user, fetched from a server,
 * and lets the signed-in user follow or unfollow each row. Each request runs on a plain background
 * thread that posts the response string in a Message; the shared handler then runs on the main
 * thread, routing by arg1 (list or follow action) and by what (failure or success). Paging state
 * lives in mHeaderOrFooter, mStartIndex and mUpdatedNumber: onResume and pull-down restart at
 * index 0, and pull-up advances by the size of the last page. A pending follow action is held in
 * mAtPos and mAtType from the click until the handler processes the reply. Rows are drawn by
 * AttentionAdapter through a ViewHolder, and avatars load through AsyncImageLoader, matched back
 * to their ImageView by a position tag.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.ui.PullToRefreshView;
import com.welvidor.natives.ivp.ui.WaitingDialog;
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
 * The activity is its own item-click and pull-to-refresh listener, so navigation to a profile and
 * both paging directions start here.
 */
public class IvpFollowActivity extends Activity 
								implements AdapterView.OnItemClickListener, PullToRefreshView.OnFooterRefreshListener, 
												PullToRefreshView.OnHeaderRefreshListener{
	
	private static final String TAG = "IvpFollowActivity";
	
	/**
	 * Rows in display order; the adapter, the item click and the follow click all index into it by
	 * list position.
	 */
	private List<FollowData> mFollowArray ;					// store data
	
	private AttentionAdapter mAdapter;						// listview's adapter
	private PullToRefreshView mPullView;					// refresh and loadmore view
	
	private ListView mListView;
	
	private Button mBackBtn;
	
	/**
	 * Values for Message.arg1 that tell the handler which kind of request finished; Message.what
	 * separately carries 1 for a non-empty response and 0 for none.
	 */
	private final int LIST_DATA 		= 1;				// msg arg1 message flag
	private final int DO_ATTENTION 		= 2;
	private final int CANCEL_ATTENTION 	= 3;
	
	/**
	 * Row count of the last page returned, counted before duplicates are skipped, and set in
	 * notifyUserActivity. onFooterRefresh adds it to mStartIndex, so after a first page of 20 rows
	 * the next pull-up asks from index 20.
	 */
	private int mUpdatedNumber;
	
	private Toast toast;
	/**
	 * Set on the main thread in attentionOnClicked, read by the worker thread and
	 * notifyAttentionButton, and reset to 0 by the handler after each reply.
	 */
	private int mAtPos = 0;									// onClick event position 
	private int mAtType = 0;								// onClick attention type
	/**
	 * Uid of the signed-in user, refreshed in onResume; a value of 0 or below makes a follow click
	 * open the login screen instead.
	 */
	private int mMyUid;
	/**
	 * Both come from the launching intent's extras; mFollowType picks the title and is sent in
	 * every list request.
	 */
	private int mQueryUid;
	private int mFollowType;
	
	private final int mStepSize = 20;						// update item stepsize
	private int mHeaderOrFooter = 0;						// 0 -init , 1- header refresh, 2- footer load more
	private int mStartIndex =0;								// from server start index
	
	private AsyncImageLoader		mImageLoader;			// downloader image handle	
	private View mRootView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Without extras, mQueryUid and mFollowType stay 0, so the title takes the first branch
		// below.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null){
			mQueryUid = bundle.getInt("uid");
			mFollowType = bundle.getInt("type");
		}
		mFollowArray = new ArrayList<FollowData>();
		
		// Child views are found by tag, not by id, throughout this class.
		mRootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_follow, null);
		this.setContentView(mRootView);
		
		initAsycImageLoader();
		
		// title depends on the follow type
		TextView title = (TextView)mRootView.findViewWithTag("tv_title");
        // A follow type of 0 picks one title string, and any other value picks the other.
        if (mFollowType == 0) {
        	title.setText(SystemUtils.getStringResourceId(2131165356));
        } else {
            title.setText(SystemUtils.getStringResourceId(2131165355));
        }
		
		mListView = (ListView)mRootView.findViewWithTag("list_attention");
		mPullView = (PullToRefreshView)mRootView.findViewWithTag("pull_refresh_view");
		mBackBtn = (Button)mRootView.findViewWithTag("btn_back");
		
		mAdapter = new AttentionAdapter(this);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(this);
		mPullView.setOnHeaderRefreshListener(this);
		mPullView.setOnFooterRefreshListener(this);
		
		// The back button is optional; if the layout has no view tagged btn_back, no listener is
		// set.
		if (null != mBackBtn)
		{
			mBackBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);

		// if data is empty or the logged-in user changed, refresh
		if (0 == mFollowArray.size() || mMyUid != CommonData.getUserInfo(this).uid) {

			// onCreate sends no request, so the first load happens here. Coming back from another
			// screen reloads only when the list is empty or a different user is signed in.
			mMyUid = CommonData.getUserInfo(this).uid;
			
			mHeaderOrFooter = 0;
			mStartIndex = 0;
			mUpdatedNumber = 0;
			getFollowFromServer();
		}
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Pull-down restarts at index 0; because the mode is not 2, notifyUserActivity replaces
		// the list instead of appending.
		mHeaderOrFooter = 1;
		mStartIndex = 0;
		mUpdatedNumber = 0;
		getFollowFromServer();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {

		mHeaderOrFooter =2;
		// Advance past the last page, then zero the count. If the request then fails, the count
		// stays 0 and the next pull-up asks for the same index again. Example: 20 rows, then 7
		// rows gives index 0, then 20, then 27.
		mStartIndex += mUpdatedNumber;
		mUpdatedNumber = 0;
		
		getFollowFromServer();
	}
    /**
     * The list position indexes mFollowArray directly; the profile screen receives that row's uid,
     * nickname and authentication flag.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    	Intent it = new Intent(this, IvpProfileActivity.class);
    	Bundle bundle = new Bundle();
    	
    	bundle.putInt("uid", mFollowArray.get(position).getUid());
    	bundle.putString("nickname", mFollowArray.get(position).getNickName());
    	bundle.putInt("authenticated", mFollowArray.get(position).getIsAuthentication());
    	
    	it.putExtras(bundle);
    	startActivity(it);
    }
	/**
	 * When a download finishes, the listener looks up the ImageView whose tag equals the row
	 * position given to loadBitmap. A row that has been rebound now carries another position and
	 * is not matched, and a row that has scrolled away gives null, so the bitmap is then dropped.
	 */
	private void initAsycImageLoader(){
		mImageLoader = new AsyncImageLoader(new OnImageLoadListener() {
			
			@Override
			public void ImageLoadFinished(Bitmap bitmap, String imageUrl, int position) {
				Log.d(TAG, "ImageLoadFinished ,bitmap:"+bitmap+"----imageURL:"+imageUrl+"----position:"+position);
				ImageView iv = (ImageView)mRootView.findViewWithTag(position);
				
				if (null != iv) {
					// A recycled bitmap cannot be drawn, so it is skipped and the view keeps what
					// it shows.
					if (null != bitmap && !bitmap.isRecycled()) {
						iv.setImageBitmap(bitmap);
					}
				}
			}
		});
	}
	
	/**
	 * getView()时，设置图片用这个方法，
	 * 调用loadBitmap(String imageURL, int position)方法异步获取图片
	 * @param iv			imageview
	 * @param imgUrl		downloader URL
	 * @param position		imageview's position
	 */
	private void setImageView(ImageView iv, String imgUrl, int position){
		
		Bitmap bitmap = mImageLoader.loadBitmapFromCache(imgUrl);
		// The tag must be set before loadBitmap, or the finish listener could not find this view.
		iv.setTag(position);
		if (null != bitmap && !bitmap.isRecycled()) {
			iv.setImageBitmap(bitmap);
		}else{
			// On a cache miss, the image a recycled row showed for its earlier position is cleared
			// before the download starts.
			iv.setImageBitmap(null);
			mImageLoader.loadBitmap(imgUrl, position);
		}
	}
	
	// click follow activity list view's attention button 
	// Add/Delete Attention
	/**
	 * event of on click attention button
	 * @param position: position in the data list
	 */
	public void attentionOnClicked(int position){
		// A network status of 0 is treated as offline: a toast is shown and no request is sent.
		if (HttpTools.getNetworkStatus(this) == 0) {
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
			return ;
		}
		
		Log.d(TAG, "attentionOnClicked! position: " + position);
		// if position less the mData size then send request 
		if (position >= mFollowArray.size() ) {
			Log.d(TAG,"position invalid !! position : " + position + "mData.size : " + mFollowArray.size());
			return;
			
		}
		
		// With no signed-in user, the login screen opens instead. Once the uid changes, onResume
		// reloads the list.
		if (mMyUid <= 0) {
			Intent it = new Intent(this, IvpUserLoginActivity.class);
			startActivity(it);
		} else {
			// else send request to server
			mAtPos = position;
			// A row marked followed (1) asks for an unfollow (0); any other value asks for a
			// follow (1).
			mAtType = mFollowArray.get(position).getIsFollowed() == 1 ? 0 : 1;		// convert attention state
			WaitingDialog atDlg = new WaitingDialog(IvpFollowActivity.this);
			// The dialog is shown here on the main thread and dismissed by the worker after it has
			// posted its result.
			if(null != atDlg) {
				atDlg.show();
				atDlg.setDialogWindowStyle();
			}
			// The worker picks the follow or the cancel protocol by mAtType, posts the body built
			// from both uids with the session id, and hands the reply to the handler.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Message msg = new Message();
					
					if (mAtType == 1) {			// 1 attention
						MobclickAgent.onEvent(IvpFollowActivity.this, "ivp_followlist_follow", MobclickAgentEvent.getParam(IvpFollowActivity.this));
						msg.arg1 = DO_ATTENTION;
					} else if (mAtType == 0) { 	// 0 cancel attention
						MobclickAgent.onEvent(IvpFollowActivity.this, "ivp_followlist_cancel_fol", MobclickAgentEvent.getParam(IvpFollowActivity.this));
						msg.arg1 = CANCEL_ATTENTION;
					}
					int followId = mFollowArray.get(mAtPos).getUid();
					JSONObject json = ProtocolUtils.getFollowingObject(mMyUid, followId);
					
					Log.d(TAG, "attention: json = " + json);
					String result = null;
					if (mAtType == 1) {
						result = HttpTools.post(IvpFollowActivity.this,
								ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_ATTENSION), 
								json.toString(), 
								CommonData.getUserInfo(IvpFollowActivity.this).sessionId);
						
					} else if (mAtType == 0) {
						result = HttpTools.post(IvpFollowActivity.this,
								ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_ATTENSION_DENY), 
								json.toString(), 
								CommonData.getUserInfo(IvpFollowActivity.this).sessionId);
					}
					// A null or empty reply sends what=0, and the handler shows the network toast.
					// Any other text goes on with what=1, including the short codes that
					// notifyAttentionButton checks for.
					if (result != null && !result.equals("")) {
						msg.what = 1;			// successfully get data
						msg.obj = result;		// response message , a json string.
						handler.sendMessage(msg);
					} else {
						// get data error, send message to handler, toast network is not available
						msg.what = 0;			
						handler.sendMessage(msg);
					}
					atDlg.dismiss();
				}
			}).start();
		}
	}
	
	// thread obtaining the follow list data
	/**
	 * send request to server
	 * request parameters :  uid ,query uid ,follow type ,start index ,query number 
	 */
	private void getFollowFromServer() {
		// When offline, both refresh indicators are ended so a pull gesture does not stay
		// spinning. mStartIndex has already been moved by onFooterRefresh.
		if (HttpTools.getNetworkStatus(this) == 0) {
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
			mPullView.onHeaderRefreshComplete();
			mPullView.onFooterRefreshComplete();
		}else {
			WaitingDialog dlg = new WaitingDialog(IvpFollowActivity.this);
			// Only the initial load (mode 0) shows the blocking dialog; pulls rely on the pull
			// view's own indicator. The matching check near the end of run decides whether to
			// dismiss it.
			if(null != dlg && mHeaderOrFooter == 0) { // 0-init
				dlg.show();
				dlg.setDialogWindowStyle();
			}
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Message msg = new Message();
					msg.arg1 = LIST_DATA;
					
					// The request carries the own uid, the queried uid, the follow type, the start
					// index and a page size of 20.
					JSONObject json = ProtocolUtils.getAttentionObject(mMyUid, mQueryUid, 
							mFollowType,mStartIndex, mStepSize);
					Log.d(TAG, "attention: ACID =1017  json = " + json);
					String result = HttpTools.post(IvpFollowActivity.this,
							ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_LIST_FANS_ATTENSION), 
							json.toString(), 
							CommonData.getUserInfo(IvpFollowActivity.this).sessionId);
					
					if (result != null && !result.equals("")) {
						msg.what = 1;			// successfully get data
						msg.obj = result;		// response message , a json string.
						handler.sendMessage(msg);
					} else {
						// get data error, send message to handler, toast network is not available
						msg.what = 0;			 
						handler.sendMessage(msg);
					}
					
					if(mHeaderOrFooter == 0)
						dlg.dismiss();
				}
			}).start();
		}
	}
	/**
	 * Created during construction on the main thread, so messages posted by the workers run on the
	 * UI thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {


			// arg1 selects the request kind, and what selects failure (0) or a response to parse
			// (1).
			switch (msg.arg1) {
				case LIST_DATA:
					
					switch (msg.what) {
					case 0:		// network is not available
						showToast(getString(SystemUtils.getStringResourceId(2131165366)));
						break;
					case 1:		// successful response data from server
						String result1 = (String)msg.obj;
						Log.d(TAG, "attention list: result = " + result1);
						notifyUserActivity(result1);
						break;
					}
					
					// Both indicators end after every list reply, success or failure, whichever
					// pull started it.
					mPullView.onHeaderRefreshComplete();
					mPullView.onFooterRefreshComplete();
					break;
					
				case DO_ATTENTION:
				case CANCEL_ATTENTION:
					switch (msg.what) {
					case 0:		// network is not available
						showToast(getString(SystemUtils.getStringResourceId(2131165366)));
						break;
					case 1:		// successful response data from server
						String result1 = (String)msg.obj;
						Log.d(TAG, "attention: result = " + result1);
						notifyAttentionButton(result1);
						break;
					}
					// The pending action is cleared after any outcome, so a late reply cannot
					// reuse a stale row index.
					mAtPos = 0;
					mAtType = 0;
					break;
				default:
					break;
			}
		}

		
	};
	/**
	 * nofiy attention button change state when receive server return data 
	 * @param data
	 */
	private void notifyAttentionButton(String data) {
		// These short replies are treated as request failures and get the network toast; anything
		// else is parsed as JSON with a "code" field.
		if (data.equals("1") || data.equals("2") || data.equals("3")) {	// request exception
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
		} else {													// request succ. , resolve json data 
			try {
				JSONObject json = new JSONObject(data);
				String retCode = json.getString("code");
				// On success, only the local row's flag flips to mAtType and the list redraws; the
				// list is not fetched again.
				if (retCode.equals("200")) {
					mFollowArray.get(mAtPos).setIsFollowed(mAtType);
					if (mAtType == 1) 
						showToast(getString(SystemUtils.getStringResourceId(2131165369)));
					else
						showToast(getString(SystemUtils.getStringResourceId(2131165371)));
                    mAdapter.notifyDataSetChanged();
				} else if (retCode.equals("501") || retCode.equals("701")) {	// already follow or improper operation
					showToast(getString(SystemUtils.getStringResourceId(2131165367)));
				} else if (retCode.equals("401") || retCode.equals("10032")) {	// operation need login
					showToast(getString(SystemUtils.getStringResourceId(2131165368)));
					// Login-required codes also open the login screen after the toast.
					Intent it = new Intent(this, IvpUserLoginActivity.class);
					startActivity(it);
				} else {
					// For any other code the server's "message" text is shown; if that key is
					// missing, getString throws and the catch below logs it.
					showToast(json.getString("message"));
				}
			} catch (JSONException e) {
				Log.d(TAG, "[notifyUserActivity] json exception!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param data notify listview data change
	 */
	private void notifyUserActivity(String data) {

		// On the list path, failure replies are only logged, with no toast, unlike the follow
		// path.
		if (data.equals("1") || data.equals("2") || data.equals("3")) {	// request exception
			Log.d(TAG, "[notifyUserActivity] error! = " + data);
		} else {													// request succ. , resolve json data 
			try {
				JSONObject json = new JSONObject(data);
				String retCode = json.getString("code");
				if (retCode.equals("200")) {
					// data.fansList is read as text and parsed again into a JSONArray.
					JSONArray fansList = new JSONArray(json.getJSONObject("data").getString("fansList"));
					
					// This counts every server row, skipped duplicates included, so paging follows
					// the server's offsets. Example: 20 rows returned with 2 already listed adds
					// 18 rows, but the next pull-up still moves on by 20.
					mUpdatedNumber = fansList.length();
					
					// Modes 0 and 1 replace the list; mode 2 appends to it.
					if (mHeaderOrFooter != 2) {
						mFollowArray.clear();
					} 

					for (int i = 0; i < fansList.length(); i++) {
						JSONObject obj = fansList.getJSONObject(i);
						int uid = obj.getInt("uid");
						
						// A linear scan by uid keeps any uid from appearing twice, even when
						// server pages overlap between loads.
						boolean flag = false;
						for (int j =0; j < mFollowArray.size(); j++) {
							if (mFollowArray.get(j).getUid() == uid) {	// exist !!!
								flag = true;
								break;
							}
						}
						
						// skip a duplicate row and go on with the rest of the page
						if (flag == true) continue;
						
						FollowData followData = new FollowData();
						followData.setUid(uid);
						// Every key is required. A missing or wrongly typed one throws
						// JSONException, which ends the loop, keeps the rows already added and
						// skips the adapter refresh.
						followData.setImageUrl(obj.getString("imageUrl"));
						followData.setIsAuthentication(obj.getInt("isAuthentication"));
						followData.setIsFollowed(obj.getInt("isFollowed"));
						followData.setLevel(obj.getInt("level"));
						followData.setRichLevel(obj.getInt("richLevel"));
						followData.setVip(obj.getInt("vip"));
						followData.setNickName(obj.getString("nickName"));
						followData.setLocation(obj.getInt("userLocation"));
						mFollowArray.add(followData);
					}
					mAdapter.notifyDataSetChanged();
				} else if (retCode.equals("501") || retCode.equals("701")) {	// already follow or improper operation
					showToast(getString(SystemUtils.getStringResourceId(2131165367)));
				} else if (retCode.equals("401") || retCode.equals("10032")) {	// operation need login
					showToast(getString(SystemUtils.getStringResourceId(2131165368)));
					Intent it = new Intent(this, IvpUserLoginActivity.class);
					startActivity(it);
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
	 * The count and each row come straight from mFollowArray; getItem returns null and getItemId
	 * returns 0, so rows are reached by position only.
	 */
	public class AttentionAdapter extends BaseAdapter{
		private LayoutInflater mInflater = null;
		public AttentionAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mFollowArray.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position > mFollowArray.size()) {
				return null;
			}
			
			ViewHolder holder;
			// The holder is stored as the row's tag, so a recycled row skips the tag lookups. The
			// icon ImageView's own tag holds the position instead.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.a_follow_list_item, null);
				holder.iconImage		= (ImageView)convertView.findViewWithTag("img_icon");
				holder.levelImage		= (ImageView)convertView.findViewWithTag("img_level");
				holder.vipImage			= (ImageView)convertView.findViewWithTag("img_vip");
				holder.nameText			= (TextView)convertView.findViewWithTag("tv_name");
				holder.attentionText	= (TextView)convertView.findViewWithTag("tv_attention");
				holder.attentionLayout	= (RelativeLayout)convertView.findViewWithTag("attention_group");
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			// head icon

			setImageView(holder.iconImage, mFollowArray.get(position).getImageUrl(), position);
			
			// level icon
			int authenticated = Integer.valueOf(mFollowArray.get(position).getIsAuthentication());
			// An authentication flag of 0 shows the rich-level icon and 1 shows the host-level
			// icon; any other value leaves id 0, which clears the icon.
			int lvlImageID  = 0;									// level image resource id
			if (0 == authenticated) {									// 0: user level
				lvlImageID = UserLevelUtils.getRichLevelDrawableID(Integer.valueOf(mFollowArray.get(position).getRichLevel())); 			// user level
			} else if (1 == authenticated) {							// 1: host level
				lvlImageID = UserLevelUtils.getHostLevelDrawableID(Integer.valueOf(mFollowArray.get(position).getLevel()));						// host level
			}
			holder.levelImage.setImageResource(lvlImageID);
			
			// vip icon
			int vip = mFollowArray.get(position).getVip(); 
			// A vip level above 0 shows its icon. Otherwise the icon is set INVISIBLE, so the row
			// layout keeps its space.
			if (vip > 0) {
				holder.vipImage.setVisibility(View.VISIBLE);
				holder.vipImage.setImageResource(UserLevelUtils.getVipLevelDrawableID(vip));
			} else {
				holder.vipImage.setVisibility(View.INVISIBLE);
			}
			
			// name
			holder.nameText.setText(mFollowArray.get(position).getNickName());
			
			// attention text
			int attentioned = Integer.valueOf(mFollowArray.get(position).getIsFollowed());
			// A followed row gets one label with no drawable. An unfollowed row gets the other
			// label with a heart drawable on the right.
			if (attentioned == 1) {
				holder.attentionText.setText(SystemUtils.getStringResourceId(2131165358));
				holder.attentionText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else if (attentioned == 0) {
				holder.attentionText.setText(SystemUtils.getStringResourceId(2131165357));
				holder.attentionText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.a_heart, 0);
			}
			
			// attention group click event listener
			holder.attentionLayout.setTag(position);
			// The listener reads the position back from the view's tag at click time, so a
			// recycled row reports the position it was last bound to.
			holder.attentionLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					attentionOnClicked(position);
				}
			});
			
			return convertView;
		}
		
	}
	
	/*
	 * list item view holder
	 */
	public final class ViewHolder{
		public ImageView	iconImage;
		public ImageView 	levelImage;
		public ImageView	vipImage;
		public TextView		nameText;
		public TextView		attentionText;
		public RelativeLayout attentionLayout;
	}
	
	/**
	 * 
	 * follow listview's item data class
	 *
	 */
	public class FollowData{
		private int uid;			// user or host id
		private int level;			// host level
		private int vip;			// vip level
		private int richLevel;		// user level
		private int isAuthentication;	// is authentication , 1,yes; 0,no
		/**
		 * 1 means followed and 0 means not; after a successful follow or unfollow reply it is
		 * changed locally.
		 */
		private int isFollowed;		// is followed
		private String nickName;		// name to show 
		private String imageUrl;		// avatar url
        private int location;

		public FollowData() {
		}
		
		
		public int getUid() {
			return uid;
		}


		public void setUid(int uid) {
			this.uid = uid;
		}


		public int getLevel() {
			return level;
		}


		public void setLevel(int level) {
			this.level = level;
		}


		public int getVip() {
			return vip;
		}


		public void setVip(int vip) {
			this.vip = vip;
		}


		public int getRichLevel() {
			return richLevel;
		}


		public void setRichLevel(int richLevel) {
			this.richLevel = richLevel;
		}


		public int getIsAuthentication() {
			return isAuthentication;
		}


		public void setIsAuthentication(int isAuthentication) {
			this.isAuthentication = isAuthentication;
		}


		public int getIsFollowed() {
			return isFollowed;
		}


		public void setIsFollowed(int isFollowed) {
			this.isFollowed = isFollowed;
		}


		public String getNickName() {
			return nickName;
		}


		public void setNickName(String nickName) {
			this.nickName = nickName;
		}


		public String getImageUrl() {
			return imageUrl;
		}


		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}


		public int getLocation() {
			return location;
		}

		public void setLocation(int location) {
			this.location = location;
		}
	}
	
	/**
	 * One Toast is reused, so a new message replaces the text of the one showing instead of
	 * queueing behind it.
	 */
	private void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
	/**
	 * Pairs with the analytics call in onResume so session time is counted only while this screen
	 * is in front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
