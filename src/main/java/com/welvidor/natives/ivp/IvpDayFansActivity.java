/*
 * Fetches the signed-in user's fan ranking and shows it as a ranked list, where tapping a row
 * opens that fan's profile. A background thread posts the request and hands the raw response to a
 * main-thread Handler. The Handler parses the JSON into DayFans rows and refreshes FansAdapter.
 * Each row's avatar comes from the image loader's cache or is fetched asynchronously; the fetched
 * bitmap finds its ImageView again through an Integer position tag. A waiting dialog covers the
 * request and is dismissed on every reply path.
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

import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.HttpTools;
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

public class IvpDayFansActivity extends Activity{
	private View rootView = null;
	private Context mContext;
	private ListView mListView;
	private FansAdapter mAdapter;
	private AsyncImageLoader mImageLoad = null;
	/**
	 * Rows shown by FansAdapter; replaced as a whole by addData on the UI thread and read by
	 * position in both getView and the click listener.
	 */
	private List<DayFans> mListData = new ArrayList<IvpDayFansActivity.DayFans>();
	/**
	 * Every URL requested through setImageViewBg is added here; the loader callback ignores
	 * bitmaps whose URL was never registered.
	 */
	private List<String> mImageUrls;
	/**
	 * Rank badges indexed by row position, so position 0 gets a_rankinlist_1; there are ten
	 * entries.
	 */
	private static int[] rankingList =  { R.drawable.a_rankinlist_1, R.drawable.a_rankinlist_2,
		R.drawable.a_rankinlist_3, R.drawable.a_rankinlist_4, R.drawable.a_rankinlist_5,
		R.drawable.a_rankinlist_6, R.drawable.a_rankinlist_7, R.drawable.a_rankinlist_8,
		R.drawable.a_rankinlist_9, R.drawable.a_rankinlist_10 };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_dayfans, null);
		setContentView(rootView);
		
		mAdapter = new FansAdapter();
		
		// Views in these layouts are found by tag string rather than id, so the tags must match
		// the layout files.
		mListView = (ListView) rootView.findViewWithTag("fansListView");
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(itemListener);
		
		setLeftAndRightClickEvent();
		// Must run before any row is bound, because getView calls setImageViewBg, which uses
		// mImageLoad and mImageUrls.
		initAsycImageLoader();
		infoReq();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void setLeftAndRightClickEvent() {
		Button btnBack = (Button) rootView.findViewWithTag("btnBack");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initAsycImageLoader() {
		mImageUrls = new ArrayList<String>();
		mImageLoad = new AsyncImageLoader(new OnImageLoadListener() {
			@Override
			public void ImageLoadFinished(Bitmap bitmap, String imageUrl,
					int position) {
				if (mImageUrls.contains(imageUrl)) {
					// Finds the avatar by the Integer position tag set in setImageViewBg; if no
					// visible row carries that tag any more, the lookup returns null and the
					// bitmap is dropped.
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
	 * @Description: 设置图片
	 */
	private void setImageViewBg(ImageView iv, String imgUrl, int position,
			int defaultResImg) {
		// Cache hit shows the avatar at once; a miss shows the placeholder and starts an async
		// load that later lands in the listener above.
		Bitmap bitmap = mImageLoad.loadBitmapFromCache(imgUrl);
		// tag the view with its position so the async loader can find it
		iv.setTag(position);
		// Appended on every bind, so duplicates accumulate; contains() in the callback still works
		// with them.
		mImageUrls.add(imgUrl);
		if (bitmap != null && !bitmap.isRecycled()) {
			iv.setImageBitmap(bitmap);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			iv.setImageResource(defaultResImg);
			mImageLoad.loadBitmap(imgUrl, position);
		}
	}
	
    public class FansAdapter extends BaseAdapter {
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
        	// A new row is inflated only when none is recycled; its holder is kept in the view's
        	// tag so later binds skip the tag lookups.
        	if (convertView == null) {
        		convertView = LayoutInflater.from(mContext).inflate(R.layout.a_day_fans_list_item, null);
        		ViewHolder holder = new ViewHolder();
        		holder.ivNumber = (ImageView)convertView.findViewWithTag("ivNumber");
        		holder.ivNumber.setVisibility(View.VISIBLE);
        		holder.ivIcon = (ImageView)convertView.findViewWithTag("ivIcon");
    			holder.tvName = (TextView)convertView.findViewWithTag("tvName");
    			holder.ivLevel = (ImageView)convertView.findViewWithTag("ivLevel");
    			holder.ivVip = (ImageView)convertView.findViewWithTag("ivVip");
    			holder.tvConsume = (TextView)convertView.findViewWithTag("tvConsume");
    			convertView.setTag(holder);
        	}

        	DayFans df = mListData.get(position);
        	ViewHolder holder = (ViewHolder)convertView.getTag();
        	//rank
        	holder.ivNumber.setImageDrawable(getResources().getDrawable(rankingList[position]));
        	//name
        	holder.tvName.setText(df.nickname);
    		//等级
        	holder.ivLevel.setBackgroundDrawable(getResources().getDrawable(UserLevelUtils.getRichLevelDrawableID(df.richLevel)));
    		//VIP
    		if (df.vip > 0) {
    			holder.ivVip.setImageResource(UserLevelUtils.getVipLevelDrawableID(df.vip));
    			holder.ivVip.setVisibility(View.VISIBLE);
    		} else {
    			holder.ivVip.setVisibility(View.GONE);
    		}
    		//score
    		holder.tvConsume.setText(""+df.score);
    		//avatar
        	setImageViewBg(holder.ivIcon, df.imgUrl, position, R.drawable.a_loading_default_avatar_48);
        	
			return convertView;
        }
    }
    
    public class ViewHolder {
    	public ImageView ivNumber;
		public ImageView ivIcon;
		public TextView tvName;
		public ImageView ivLevel;
		public ImageView ivVip;
		public TextView tvConsume;

	}
	
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
			Intent intent = new Intent(mContext, IvpProfileActivity.class);
			Bundle bundle = new Bundle();
			// userId is kept as a String but the profile screen receives it as an int "uid".
			bundle.putInt("uid", Integer.parseInt(mListData.get(position).userId));
			bundle.putString("nickname", mListData.get(position).nickname);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		}
	};
	
	/**
	 * One Toast is reused so a new message replaces the shown text instead of queueing another
	 * toast.
	 */
	private Toast toast = null;
	/**
	 * @Description: toast提示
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
	 * @Description: 发送请求
	 */
	private void infoReq() {
		int status = HttpTools.getNetworkStatus(mContext);
		// Status 0 is handled as no network: only the message is shown, with no dialog and no
		// request.
		if (status == 0) {
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
		}else {
			showWaitingDialog();
			// The HTTP call runs off the main thread; its result reaches the UI only through
			// handler.
			new Thread(new Runnable() {
	            public void run() {
	            	Message msg = new Message();
					// Request body is built from the current user's uid and a second argument of
					// 0.
					JSONObject json = ProtocolUtils.getRoomFansRankObject(CommonData.getUserInfo(mContext).uid + "", 0);
					String result = HttpTools.post(mContext, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_ROOM_FANS_RANK), json
							.toString(), CommonData.getUserInfo(mContext).sessionId);
					
					// A null or empty body becomes what = 0, the failure branch.
					if (result!=null && !result.equals("")) {
						msg.what = 1;
						msg.obj = result;
					} else {
						msg.what = 0;
					}
					
					handler.sendMessage(msg);
	            }
	        }).start();
		}
	}
	
	/**
	 * Created as a field initializer during activity construction on the main thread, so
	 * handleMessage runs where the list and the dialog may be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showToast(getString(SystemUtils.getStringResourceId(2131165366)));
				dismissAlertDialog();
				break;
			case 1:
				String result = (String) msg.obj;
				// No dismiss here because notifyUserActivity dismisses the dialog itself.
				notifyUserActivity(result);
				break;

			}
		};
	};

	/**
	 * @Description: 解析返回数据并刷新列表
	 */
	private void notifyUserActivity(String data) {
		// The bodies "1", "2" and "3" get the same message as a failed request instead of being
		// parsed.
		if (!data.equals("1") && !data.equals("2") && !data.equals("3")) {
			try {
				JSONObject json = new JSONObject(data);
				String code = json.getString("code");
				// Only code "200" replaces the list; any other code, or a JSONException, leaves
				// the current rows unchanged.
				if (code.equals("200")) {
					addData(json.getJSONObject("data").getJSONArray("weekFanList"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} else {
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
		}
		// Reached on every branch, since the JSONException is caught above.
		dismissAlertDialog();
	}
	
	private void addData(JSONArray jsonArray) {
		// Cleared first so a repeated response replaces the rows rather than appending to them.
		mListData.clear();
		for (int i = 0; i < jsonArray.length(); i++) {
			DayFans df = new DayFans();
			// Per-item try: an entry missing any of the six fields is skipped while the rest are
			// still added.
			try {
				JSONObject json = jsonArray.getJSONObject(i);
				df.userId = json.getString("userId");
				df.imgUrl = json.getString("avatar");
				df.nickname = json.getString("nickName");
				df.vip = json.getInt("vip");
				df.richLevel = json.getInt("level");
				df.score = json.getInt("score");
				mListData.add(df);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A single notify after the loop redraws the whole list once.
		mAdapter.notifyDataSetChanged();
		
	}
	
	public class DayFans {
		public String userId;
		public String imgUrl;
		public String nickname;
		public int vip;
		public int richLevel;
		public int score;
	}
	
	private AlertDialog alertDialog = null;
	/**
	 * @Description: 等待提示哦
	 */
	private void showWaitingDialog() {
		// A new dialog is built on each call and replaces the field's previous reference.
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		// The custom progress layout is set after show(), so it replaces the content the dialog
		// installs when shown.
		alertDialog.getWindow().setContentView(R.layout.a_progress_dialog_layout);
	}
	
	private void dismissAlertDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		// Nulling the field makes a second dismiss call do nothing.
		alertDialog = null;
	}
}
