/*
 * Shows the signed-in user's viewing history as a pull-to-refresh list and opens a room or a
 * profile when a row is tapped. onCreate must run first, because it looks up the child views,
 * creates the adapter and registers the click and refresh listeners. A request starts from
 * onUpdate (once, while mNeedRequest is set) or from a pull gesture. It posts the user's uid to
 * the history protocol URL on a worker thread and hands the reply to a Handler. The Handler parses
 * the reply into ListData rows, which ListAdapter renders and loads icons for asynchronously.
 */
package com.welvidor.natives.ivp.ui;

import air.ivp.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.CommonData;
import com.welvidor.natives.ivp.IvpProfileActivity;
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
 * Implements the header-refresh listener so that a pull gesture on the refresh view calls
 * onHeaderRefresh.
 */
public class MyHistoryView extends MySubView implements PullToRefreshView.OnHeaderRefreshListener{
	private static final String TAG = "MyHistoryView";
	private Context mContext;
	private Toast toast = null;
	private ListView mList;
	private ListAdapter mListAdapter;
	private TextView mEmptyText;
	private PullToRefreshView mPullRefreshView;
	
	public MyHistoryView(Context context) {
		super(context);
	}
	
	public MyHistoryView(Context context, AttributeSet attrs)  {
        super(context, attrs);
    }
	
	/**
	 * The three views are found by tag, so the inflated layout must carry exactly these tags; a
	 * missing one leaves a null field that fails at the first use below.
	 */
	public void onCreate(Context ctx) {
		
		mContext = ctx;
		mPullRefreshView = (PullToRefreshView)this.findViewWithTag("pull_refresh_view");
		mList = (ListView)this.findViewWithTag("list_my_history");
		mEmptyText = (TextView)this.findViewWithTag("tv_empty");
		mListAdapter = new ListAdapter(mContext);
		mList.setAdapter(mListAdapter);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position is used directly as an index into the adapter's list, so rows
				// and list entries must stay in the same order.
				ListData data = mListAdapter.mListData.get(position);
		    	CommonData.UserInfo user = CommonData.getUserInfo(mContext);
				// Only isLive equal to 1 enters the chatroom; any other value falls through to the
				// profile branch.
				if(mListAdapter.mListData.get(position).getIsLive() == 1) {
					MobclickAgent.onEvent(mContext, "ivp_selfcent_cli_histroy_online", MobclickAgentEvent.getParam(mContext));
					CommonData.enterChatroom(mContext, 
							user.uid, 
							data.getRoomId(), 
							data.getNickName(), 
							String.valueOf(data.getPubId()),
							user.sessionId,
							data.getLevel());
				}else {
					// The hint string is a format that receives the host's nickname before the
					// profile screen opens.
					String notice = getResources().getString(SystemUtils.getStringResourceId(R.string.str_live_broadcast_hint), data.getNickName());
					Toast.makeText(mContext, notice, Toast.LENGTH_SHORT).show();
					Intent it = new Intent(mContext, IvpProfileActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("uid", data.getUid());
					bundle.putString("nickname", data.getNickName());
					it.putExtras(bundle);
					mContext.startActivity(it);
				}
			}
		});
		mPullRefreshView.setOnHeaderRefreshListener(this);
	}
	
	/**
	 * Clearing the flag after the request makes repeated onUpdate calls cheap; later reloads come
	 * only from the pull gesture.
	 */
	public void onUpdate() {
		if(mNeedRequest) {
			requestDataFromServer();
			mNeedRequest = false;
		}		
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		requestDataFromServer();
	}
	
	private void requestDataFromServer() {
		// With no network the header spinner is still completed, otherwise it would keep spinning
		// with no reply coming.
		if(HttpTools.getNetworkStatus(mContext) == 0) {
			this.showToast(mContext.getString(SystemUtils.getStringResourceId(2131165366)));
			mPullRefreshView.onHeaderRefreshComplete();
			return;
		}
		
		final WaitingDialog dlg = new WaitingDialog(mContext);
		dlg.show();
		dlg.setDialogWindowStyle();
		new Thread(new Runnable() {
			public void run() {
				// Runs on the worker thread; only the reply string crosses back to the UI thread
				// through the handler.
				JSONObject actJson = ProtocolUtils.getMyHistoryJsonObject(CommonData.getUserInfo(mContext).uid);
				Log.d(TAG, "actJson = " + actJson);
				String result = HttpTools.post(mContext, 
						ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_MY_HISTORY),
						actJson.toString(), 
						CommonData.getUserInfo(mContext).sessionId);
				// A null or empty body is reported as no response rather than passed to the JSON
				// parser.
				if(result != null && !result.equals("")) {
					Message msg = new Message();
					msg.what = GET_USER_RESULT;
					msg.obj = result;
					MyHistoryView.this.handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(HTTP_NO_RESPONSE);
				}
				dlg.dismiss();
			}
		}).start();
	}
	
	/**
	 * One Toast is reused, so quick successive messages replace its text instead of queueing up.
	 */
	private void showToast(String text) {
		if(toast == null) {
			toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
	
	/**
	 * Message codes that the worker thread sends to the handler below.
	 */
	private final int HTTP_NO_RESPONSE = 0;
	private final int GET_USER_RESULT = 1;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this view, so
	 * handleMessage and the list updates run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HTTP_NO_RESPONSE:{
					showToast(mContext.getString(SystemUtils.getStringResourceId(2131165366)));
					mPullRefreshView.onHeaderRefreshComplete();
					break;
				}
				case GET_USER_RESULT: {
					String result = (String) msg.obj;
					Log.d(TAG, "result = " + result);
					MyHistoryView.this.notifyUserActivity(result);
					break;
				}
				default:
			        break;
			}
		}
	};
	
    /**
     * Bodies "1", "2" and "3" count as failures without any JSON parsing. Otherwise the code field
     * selects the outcome: 200 fills the list, 501 or 701 ask for a retry, 401 or 10032 open the
     * login screen, and anything else shows the server's message. The header refresh is completed
     * on every path, including a JSONException.
     */
    private void notifyUserActivity(String data) { 	
    	if(data.equals("1") || data.equals("2") || data.equals("3")) {
    		this.showToast(mContext.getString(SystemUtils.getStringResourceId(2131165366)));
    	} else {
	    	try {
				JSONObject json = new JSONObject(data);
				String retCode = json.getString("code");
				if (retCode.equals("200")) {
					// getString turns the historyList value into text, and that text is then
					// parsed as an array.
					JSONArray jsonArray = new JSONArray(json.getJSONObject("data").getString("historyList"));
				    UpdateObject(jsonArray);
				} else if(retCode.equals("501") || retCode.equals("701")) {
					showToast(mContext.getString(SystemUtils.getStringResourceId(R.string.str_get_fail_retry)));
					mEmptyText.setVisibility(View.VISIBLE);
				} else if(retCode.equals("401") || retCode.equals("10032")) {
					showToast(mContext.getString(SystemUtils.getStringResourceId(R.string.str_login_expired)));
					Intent it = new Intent(mContext, IvpUserLoginActivity.class);
					mContext.startActivity(it);
				} else {
					showToast(json.getString("message"));
					mEmptyText.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				Log.d(TAG, "[notifyUserActivity] json exception!");
				e.printStackTrace();
			}
    	}
    	mPullRefreshView.onHeaderRefreshComplete();
    }
    
    /**
     * Clearing first makes each successful reply replace the list. A JSONException stops the loop,
     * but rows added before it stay and are still shown. For example, in a three-item array whose
     * second item lacks "title", only the first row appears.
     */
    private void UpdateObject(JSONArray jsonArray) {
    	mListAdapter.cleanData();
		try {
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					
					ListData data = new ListData();
					data.setUid(item.getInt("uid"));
					data.setImgUrl(item.getString("imgurl"));
					data.setIsLive(item.getInt("isLive"));
					data.setLevel(item.getInt("level"));
					data.setNickName(item.getString("zNickName"));
					data.setTitle(item.getString("title"));
					data.setOnLineNum(item.getInt("onLineNum"));
					data.setPubId(item.getInt("pubId"));
					data.setRoomId(item.getString("roomId"));

					mListAdapter.addData(data);
					// Hidden again on every added row, so a non-empty reply always hides the empty
					// hint.
					mEmptyText.setVisibility(View.INVISIBLE);
				}
			}else {
				mEmptyText.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mListAdapter.notifyDataSetChanged();
    }
    
    /**
     * One history entry as parsed from the reply; isLive is an integer flag that the code compares
     * with 1.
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
		private int uid;

		public String getImgUrl() {
			return imgUrl;
		}

		public void setImgUrl(String imgUrl) {
			this.imgUrl = imgUrl;
		}

		public int getIsLive() {
			return isLive;
		}

		public void setIsLive(int isLive) {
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

		public int getUid() {
			return uid;
		}

		public void setUid(int uid) {
			this.uid = uid;
		}
		
	}
    
    /**
     * Non-static inner class, so findViewWithTag in the image callback searches the whole
     * MyHistoryView rather than a single row.
     */
    public class ListAdapter extends BaseAdapter {

		private List<ListData> mListData = new ArrayList<ListData>();
		private Context mContext;
		private AsyncImageLoader mImageLoad;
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
					// The loader reports back with the position it was given, and the icon is
					// found by that Integer tag. If the row has scrolled away or been reused, the
					// lookup finds whichever view now carries the tag, or none.
					if(mImageUrls.contains(imageUrl)) {
						ImageView iv = (ImageView)findViewWithTag(position);
						if(iv != null && bitmap != null && !bitmap.isRecycled()) {
							Drawable d = new BitmapDrawable(bitmap);
							iv.setBackgroundDrawable(d);
						}
					}
				}
			});
	    }
	    
	    public void addData (ListData object) {
	    	// mListData is never reassigned, so the null check always passes.
	    	if (mListData != null) {
	    		mListData.add(object);
	    	}
	    }
	    
	    public void cleanData () {
	    	if (mListData != null) {
	    		mListData.clear();
	    	}
	    }
	    
	    public int getCount() {
	    	return mListData.size();
	    }
	    
	    public Object getItem(int position) {
	    	return mListData.get(position);
	    }
	    
	    public long getItemId(int position) {
	    	return position;
	    }
	    
	    /**
	     * A cache hit is drawn immediately. A miss draws a white placeholder and asks the loader,
	     * which later calls ImageLoadFinished with the same URL and position.
	     */
	    private void setImageViewBg(ImageView iv, String imgUrl, int position) {
	    	Bitmap bitmap = mImageLoad.loadBitmapFromCache(imgUrl);
	    	// Tagging the image view with its position is what lets the load callback find it
	    	// again.
	    	iv.setTag(position);
	    	mImageUrls.add(imgUrl);
	    	if(bitmap != null && !bitmap.isRecycled()) {
	    		Drawable d = new BitmapDrawable(bitmap);
				iv.setBackgroundDrawable(d);
	    	} else {
	    		iv.setBackgroundColor(Color.WHITE);
	    		mImageLoad.loadBitmap(imgUrl, position);
	    	}
	    }
	    
	    /**
	     * Uses the view-holder pattern: a new row inflates the item layout and stores its child
	     * views in a ViewHolder as the row's tag, and a recycled row reads them back.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
			if(getCount() == 0) {
				return null;
			} else {
				ViewHolder holder;
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.a_my_list_item, null);
					holder = new ViewHolder();
					holder.iconImage = (ImageView)convertView.findViewWithTag("img_icon");
					holder.nameText = (TextView)convertView.findViewWithTag("tv_name");
					holder.subjectText = (TextView)convertView.findViewWithTag("tv_subject");
					holder.onlineNumText = (TextView)convertView.findViewWithTag("tv_online_num");
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
				ListData obj = mListData.get(position);
				String imgUrl = obj.getImgUrl();
				setImageViewBg(holder.iconImage, imgUrl, position);
				holder.nameText.setText(obj.getNickName());
				// The level icon is drawn to the left of the nickname.
				holder.nameText.setCompoundDrawablesWithIntrinsicBounds(UserLevelUtils.getHostLevelDrawableID(obj.getLevel()), 0, 0, 0);
				// Live rows show the title and viewer count. Other rows show a fixed string and
				// make the count INVISIBLE, which keeps its space in the layout.
				if(obj.getIsLive() == 1){
					holder.subjectText.setText(obj.getTitle());
					holder.onlineNumText.setVisibility(View.VISIBLE);
					holder.onlineNumText.setText(String.valueOf(obj.getOnLineNum()));
				}else {
					holder.subjectText.setText(SystemUtils.getStringResourceId(R.string.str_not_live_broadcast));
					holder.onlineNumText.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}
	}
    
    /**
     * Holds a row's child views, stored as the row view's tag so recycled rows skip the lookups by
     * tag.
     */
    public class ViewHolder {
	    ImageView iconImage;
	    TextView nameText;
	    TextView subjectText;
	    TextView onlineNumText;
    }
	
}
