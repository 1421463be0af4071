/*
 * Shows ranking lists in a ViewPager with one ListView page per period: three pages for the star
 * and rich categories, two for the gift category. onCreate and the category handlers call
 * requestRankingList. It posts a stamped request in the background and, when the responsestamp
 * matches, splits the response data into one JSONArray per page in currentItemList. A single
 * MAdapter renders currentList, the array for the selected page, and findListView reattaches it to
 * the ListView of whichever page currentViewGroup points at. Page changes swap currentList, slide
 * the tab cursor and log an analytics event.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.LoadImageAsyncTask;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.OnImageLoadListener;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.welvidor.natives.ivp.util.UserLevelUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IvpRankingListActivity extends FragmentActivity {
	/**
	 * Left margin of the tab cursor inside one tab slot, set by InitImageView; static, so every
	 * instance of the activity shares it.
	 */
	private static int offset = 0;
	/**
	 * Rows for the page now shown; the adapter reads its length and items, so it must be set
	 * before the adapter is attached.
	 */
	JSONArray currentList;
	View view;
	private TextView txt_star;
	private TextView txt_richList;
	private TextView txt_giftStar;
	private ListView listView;
	/**
	 * Page view whose ListView findListView binds; it must point at the wanted page before each
	 * findListView call.
	 */
	private View currentViewGroup;
	private ImageView cursorImg;
	private MAdapter adapter;
	AssetManager assertmManager;
	/**
	 * Width in pixels of the cursor bitmap, decoded once and kept for later cursor recomputations.
	 */
	private int bmpW;
	private TextView btn_daily;
	private TextView btn_weekly;
	private TextView btn_monthly;
	String tag = "RankingListActivity";
	/**
	 * Stamp sent with the latest request; a response is used only when its responsestamp equals
	 * it.
	 */
	private String requeststamp;
	protected WaitingDialog dialog;
	private ViewPager pager;
	/**
	 * Page views in pager order; cleared and refilled whenever the category changes.
	 */
	List<View> fragmentList = new ArrayList<View>();
	/**
	 * Ranking category, as set by the click handlers: 0 star, 1 rich, 2 gift; it is also the type
	 * sent to the server.
	 */
	private int currentItem = 0; //当前列表项
	/**
	 * Page count: 3 for star and rich, 2 for gift; it also chooses the row layout and whether rows
	 * react to taps.
	 */
	private int tabNumber = 3;
	/**
	 * Rank badges for rows 0 to 9, indexed by row position in getView.
	 */
	private static int[] rankingList={
			R.drawable.a_rankinlist_1,
			R.drawable.a_rankinlist_2,
			R.drawable.a_rankinlist_3,
			R.drawable.a_rankinlist_4,
			R.drawable.a_rankinlist_5,
			R.drawable.a_rankinlist_6,
			R.drawable.a_rankinlist_7,
			R.drawable.a_rankinlist_8,
			R.drawable.a_rankinlist_9,
			R.drawable.a_rankinlist_10
			};
	/**
	 * One JSONArray per page, in page order, filled by initItemList.
	 */
	List<JSONArray> currentItemList = new ArrayList<JSONArray>();	
	/**
	 * Index of the selected page, kept in step by onPageSelected and used as the start point of
	 * the cursor slide.
	 */
	protected int currIndex = 0;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		view = getLayoutInflater().inflate(
				R.layout.a_ranking_list_activity, null);
		setContentView(view);
		cursorImg = (ImageView)view.findViewWithTag("my_tab_cursor");
		InitImageView(tabNumber);
		initViewPager(view,tabNumber);
		assertmManager = getAssets();
		
		btn_daily = (TextView)view.findViewWithTag("btn_dailyList");
		btn_weekly = (TextView)view.findViewWithTag("btn_weeklyList");
		btn_monthly = (TextView)view.findViewWithTag("btn_monthlyList");
		
		txt_star = (TextView)view.findViewWithTag("btn_star");
		txt_richList = (TextView)view.findViewWithTag("btn_rich");
		txt_giftStar = (TextView)view.findViewWithTag("btn_gift");
		
		
		// Both fields start at zero, so startup loads the star category and shows its first page.
		backTo(currentItem,currIndex); //申请总的排行榜
	}
	
	/**
	 * The first successful load creates the adapter; later loads keep the same adapter and only
	 * tell it that currentList changed.
	 */
	private void initAdapter(){
		if (adapter == null)
			adapter = new MAdapter();
		else
			adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void findListView(){
		// Each page has its own ListView, so the shared adapter and the click listener are bound
		// again to the page in currentViewGroup on every switch.
		listView = (ListView)currentViewGroup.findViewWithTag("listView");
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Gift rows carry a StarViewHolder tag rather than a PassObj, so taps are handled
				// only while three pages are shown.
				if (tabNumber != 2){
				MAdapter.PassObj obj = (MAdapter.PassObj) view.getTag();
					if (obj != null){
						int uid = obj.getuId();
						// getView gives uid 0 only to rows whose user is live, so those enter the
						// chat room; the others open the profile by user id.
						if(uid == 0){
							CommonData.UserInfo user = CommonData.getUserInfo(IvpRankingListActivity.this);
							CommonData.enterChatroom(
									IvpRankingListActivity.this, user.uid, obj.getRoomId(),
									obj.getNickname(), obj.getPuId(), user.sessionId,
									obj.getLevel());
						} else {
							Intent it = new Intent(IvpRankingListActivity.this,IvpProfileActivity.class);
							Bundle bundle=new Bundle();   
							bundle.putInt("uid",obj.getuId());
							bundle.putString("nickname", obj.getNickname());
							it.putExtras(bundle);    
							startActivity(it);
						}
					}
				}
			}
		});
	}
	
	//请求所选榜单的数据，并显示第一个tab页
	private void initsData(int currentItem){
		// Always restarts on the first page. Resetting currIndex after starting the request still
		// works, because onPostExecute runs later on the UI thread and reads currIndex in
		// initItemList.
		currentViewGroup = fragmentList.get(0);
		requestRankingList(currentItem);
		this.currentItem = currentItem;
		currIndex = 0;
		pager.setCurrentItem(0);
	}
	
	/**
	 * Requests category currentItem, selects the page for currentItem and then shows page
	 * currIndex.
	 */
	private void backTo(int currentItem,int currIndex){
		currentViewGroup = fragmentList.get(currentItem);
		requestRankingList(currentItem);
		this.currentItem = currentItem;
		this.currIndex = currIndex;
		pager.setCurrentItem(currIndex);
	}
	
	/**
	 * Runs one ranking request: shows a waiting dialog, posts in the background, then on the UI
	 * thread rebuilds the page arrays and rebinds the list. A null result leaves the shown data as
	 * it was.
	 */
	public void requestRankingList(final int type){
		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected void onPreExecute() {
				// Each request creates a new dialog and stores it in the shared field, which
				// onPostExecute dismisses.
				dialog = new WaitingDialog(IvpRankingListActivity.this);
				dialog.setDialogWindowStyle();
				dialog.show();
			}
			
			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject content = ProtocolUtils.getRankListJsonObject(type+"");
				try {
					// If the request body has no stamp, requeststamp keeps the value from the
					// previous request.
					requeststamp = content.getString("requeststamp");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String result = HttpTools.post(IvpRankingListActivity.this,
						ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_RANKLIST), content.toString(),
						CommonData.getUserInfo(IvpRankingListActivity.this).sessionId);
				Log.d(tag, "请求："+content.toString());
				Log.d(tag, result);
				JSONObject resultObj = null;
				try {
					JSONObject obj = new JSONObject(result);
					String resultstamp = obj.getString("responsestamp");
					// A response whose stamp differs from the request's is treated as no result,
					// so nothing is redrawn.
					if (!requeststamp.equals(resultstamp)) {
						resultObj = null;
					} else {
						resultObj = obj.getJSONObject("data");
					}
				} catch (JSONException e){
					e.printStackTrace();
					resultObj = null;
				}
				return resultObj;
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
				// The dialog is dismissed before the result is checked, so it also closes on
				// failure.
				if (dialog.isShowing()){
					dialog.dismiss();
				}
				if (result != null){
					// currentItemList and currentList are replaced here on the UI thread.
					try {
						initItemList(type, result);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					initAdapter();
					// Binds to the page in currentViewGroup, set by initsData or backTo before the
					// request or changed since then by a page switch.
					findListView();
				}
			}
			
		}.execute();
	}
	
	private void initItemList(int type,JSONObject resultObj) throws JSONException{
		if (type == 2 ){
			// Clearing first stops a repeated load from appending a second set of arrays; the
			// order of adding is the page order, so index 0 is the first tab.
			if(!currentItemList.isEmpty()){ //防止数据重复加载
				currentItemList.clear();
			}
			currentItemList.add(resultObj.getJSONArray("rankThisWeek"));
			currentItemList.add(resultObj.getJSONArray("rankLastWeek"));
		} else {
			if (!currentItemList.isEmpty())
				currentItemList.clear();

			currentItemList.add(resultObj.getJSONArray("rankDayList"));
			currentItemList.add(resultObj.getJSONArray("rankWeekList"));
			currentItemList.add(resultObj.getJSONArray("rankMonthList"));
		}
		// currIndex must be below the number of arrays added here: 0 or 1 for gift, 0 to 2
		// otherwise.
		currentList = currentItemList.get(currIndex);
	}
	
	/**
	 * Inflates one a_three_tab page per tab and installs a new PagerAdapter over fragmentList on
	 * every call.
	 */
	private void initViewPager(View view, int number) {
		pager = (ViewPager) view.findViewWithTag("my_vPager");
		View daliyList = getLayoutInflater().inflate(
				R.layout.a_three_tab, null);
		fragmentList.add(daliyList);
		View weeklyList = getLayoutInflater().inflate(
				R.layout.a_three_tab, null);
		fragmentList.add(weeklyList);  
		if (number == 3){
			View monthlyList = getLayoutInflater().inflate(
					R.layout.a_three_tab, null);
			fragmentList.add(monthlyList);  
		}
		
		pager.setAdapter(new PagerAdapter() {  
			
            public Object instantiateItem(View container, int position) {  
            	((ViewPager) container).addView(fragmentList.get(position), 0);  
            	return fragmentList.get(position);  
            }  
        	
            public boolean isViewFromObject(View view, Object object) {  
                return (view == object);  
            }  
       
            public void destroyItem(View container, int position, Object object) {  
            	// The size check skips removal once fragmentList has been cleared or shortened by
            	// a category change.
            	if(position < fragmentList.size()){
            		((ViewPager) container).removeView(fragmentList.get(position));  
            	}
            }  
        	
            public int getCount() {  
            	return fragmentList.size();  
            }  
        });  
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			Animation animation;

			@Override
			public void onPageSelected(int arg0) {
				// One tab slot is the cursor width plus both margins. For example, with a 720 px
				// screen, three tabs and a 60 px cursor, offset is (240 - 60) / 2 = 90 and the
				// slot is 2*90+60 = 240. Moving from page 0 to page 2 therefore slides the cursor
				// from x 0 to x 480.
				int eatch = 2*offset + bmpW;
				animation = new TranslateAnimation(currIndex*(eatch),eatch*arg0,0,0);
				// currIndex is updated only after it has served as the start of the animation.
				currIndex = arg0;
				// setFillAfter keeps the cursor at the end position, since the animation does not
				// move the view itself.
				animation.setFillAfter(true);
				animation.setDuration(300);
				cursorImg.startAnimation(animation);
				currentViewGroup =  fragmentList.get(arg0);
				// Before the first load there are no arrays, so only the cursor moves.
				if(!currentItemList.isEmpty()){
					currentList = currentItemList.get(arg0);
					findListView();
					String content = "";
					// The event name depends on both the page and the page count; page 2 exists
					// only with three pages.
					switch (arg0) {
					case 0:
						if (tabNumber == 2){
							content = "ivp_top_slide_gift_thisweek";
						} else if (tabNumber == 3){
							content = "ivp_top_slide_day";
						}
						break;
					case 1:
						if (tabNumber == 2){
							content = "ivp_top_slide_gift_lastweek";
						} else if (tabNumber == 3){
							content = "ivp_top_slide_week";
						}
						break;
					case 2:
						content = "ivp_top_slide_month";
						break;
			
					default:
						break;
					}
					sendUserData(content);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	/**
	 * Centers the cursor in the first of number equal slots. For example, with a 1080 px screen,
	 * two tabs and a 100 px cursor, offset is (540 - 100) / 2 = 220.
	 */
	private void InitImageView(int number) {
        // bmpW stays cached after the first decode, so later calls only recompute offset.
        if(bmpW == 0){
        	bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.a_gg).getWidth();
        }// 获取图片宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        Matrix matrix = new Matrix();
        offset = (screenW/number - bmpW)/ 2;// 计算偏移量
        matrix.postTranslate(offset, 0);
        cursorImg.setImageMatrix(matrix);// 设置动画初始位置
    }
	
	/**
	 * Renders currentList of the enclosing activity; the row layout follows tabNumber, and each
	 * row gets a tag used by clicks or by image callbacks.
	 */
	class MAdapter extends BaseAdapter{
		private AsyncImageLoader mImageLoader;
		/**
		 * Latest avatar URL requested for each ImageView; a recycled row overwrites its entry, so
		 * a late download for an older URL is ignored.
		 */
		private final Map<ImageView, String> avatarUrls = new HashMap<ImageView, String>();
		
		public MAdapter(){
			initAsycImageLoader();
		}
		@Override
		public int getCount() {
			return currentList.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private void initAsycImageLoader() {
			mImageLoader = new AsyncImageLoader(new OnImageLoadListener() {

				@Override
				public void ImageLoadFinished(Bitmap bitmap, String imageUrl, int position) {
					// Finds the gift image by the position tag set in setGiftImageView; if no view
					// in the list has that tag, the bitmap is dropped.
					ImageView iv = (ImageView) listView.findViewWithTag(position);
					if (iv != null&& bitmap != null && !bitmap.isRecycled()) {
						iv.setImageBitmap(bitmap);
					}
				}
			});
		}
		
		private void setGiftImageView(ImageView iv, String imgUrl,int position) {
			// Shows a cached gift bitmap at once; otherwise it blanks the view and asks the
			// loader, whose callback fills the view in by position.
			Bitmap bitmap = mImageLoader.loadBitmapFromCache(imgUrl);
			iv.setTag(position);
			if (bitmap != null && !bitmap.isRecycled()) {
				iv.setImageBitmap(bitmap);
			} else {
				iv.setImageBitmap(null); // 加载过程中的bitmap
				// 载入。
				if (CommonData.PNG_DIR == null || CommonData.PNG_DIR.equals("")) {
					CommonData.PNG_DIR = getFilesDir().getAbsolutePath()+ "/";
				}
				mImageLoader.loadGift(imgUrl, position);
			}
		}
			
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Gift rows reuse a view holder; the other rows look up their views by tag on every
			// call.
			if (tabNumber == 2){
				StarViewHolder holder;
				if(convertView == null){
					convertView = getLayoutInflater().inflate(
							R.layout.a_item_ranking_gift, null);
					holder = new StarViewHolder();
					holder.nickName = (TextView) convertView.findViewWithTag("nickName");
					holder.giftPic = (ImageView)convertView.findViewWithTag("img_gift_pic");
					holder.userleve = (ImageView)convertView.findViewWithTag("img_user_level");
					holder.gift_number = (TextView)convertView.findViewWithTag("gift_number");
					convertView.setTag(holder);
				} else {
					holder = (StarViewHolder)convertView.getTag();
				}
				try {
					JSONObject currentItemObj = currentList.getJSONObject(position);
					String giftSN = currentItemObj.getString("giftSn");
					int level = currentItemObj.getInt("level");
					holder.userleve.setBackgroundDrawable(getResources().getDrawable(UserLevelUtils.getHostLevelDrawableID(level)));
					holder.nickName.setText(currentItemObj.getString("nickname").trim());
					// The gift image file name is the giftSn value plus .png.
					setGiftImageView(holder.giftPic,giftSN+".png",position);
					holder.gift_number.setText(currentItemObj.getString("count"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				if (convertView == null){
					convertView = getLayoutInflater().inflate(
							R.layout.a_item_ranking, null);
				} 
				try {
					JSONObject currentItemObj = currentList.getJSONObject(position);
					int vip = currentItemObj.getInt("vip");
					ImageView vipImg = (ImageView)convertView.findViewWithTag("VIPLevel");
					// The VIP badge appears only in the rich category, and only when vip is above
					// 0.
					if (currentItem == 1){
						if(vip > 0){
							vipImg.setVisibility(View.VISIBLE);
							vipImg.setImageResource(UserLevelUtils.getVipLevelDrawableID(vip));
						} else {
							vipImg.setVisibility(View.GONE);
						}
					} else {
						vipImg.setVisibility(View.GONE);
					}
					final ImageView avatar = (ImageView) convertView.findViewWithTag("avata");
					final String avatarUrl = currentItemObj.getString("imgUrl");
					// Records the URL this view now wants before the load starts, so
					// afterImageLoad can reject a bitmap meant for an earlier row.
					avatarUrls.put(avatar, avatarUrl);
					new LoadImageAsyncTask(new LoadImageAsyncTask.LoadImageCallback() {
						@Override
						public void beforeImageLoad() {
							avatar.setImageResource(R.drawable.a_loading_default_avatar_48);
						}
						@Override
						public void afterImageLoad(Bitmap bitmap) {
							if (bitmap != null){
								if (avatarUrl.equals(avatarUrls.get(avatar))) {
									avatar.setImageBitmap(bitmap);
								}
							}							
						}
					}).execute(avatarUrl);
					String nickname = currentItemObj.getString("nickname").trim();
					TextView nickName = (TextView) convertView.findViewWithTag("nickName");
					nickName.setText(nickname);
					ImageView userLevel = (ImageView)convertView.findViewWithTag("userLevel");
					int level = currentItemObj.getInt("level");
					// Star rows show the host level and rich rows the rich level; in any other
					// category the icon is left as it was.
					if (currentItem == 0){
						userLevel.setImageDrawable(getResources().getDrawable(UserLevelUtils.getHostLevelDrawableID(level)));
					} else if (currentItem == 1) {
						userLevel.setImageDrawable(getResources().getDrawable(UserLevelUtils.getRichLevelDrawableID(level)));
					}
					int live = currentItemObj.getInt("live");
					// Live rows carry room data and uid 0, which the click listener reads as
					// entering the room; offline rows carry only the userId.
					if (live == 1){
						String roomId = currentItemObj.getString("roomId");
						String puId = currentItemObj.getString("pubId");
						PassObj obj = new PassObj(roomId,puId,nickname,level,0);
						convertView.setTag(obj);
					} else {
						int uid = currentItemObj.getInt("userId");
						PassObj obj = new PassObj("","",nickname,0,uid);
						convertView.setTag(obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ImageView order = (ImageView) convertView.findViewWithTag("order");
				// The badge is picked from the ten entries of rankingList by row position.
				order.setImageDrawable(getResources().getDrawable(rankingList[position]));
			}
			return convertView;
		}
		
		/**
		 * Data that a row hands to the click listener through its view tag.
		 */
		class PassObj{
			String roomId; 
			String puId; 
			String nickname;
			int level;
			int uId;
			public PassObj(String roomId, String puId, String nickname,int level,int uId) {
				this.roomId = roomId;
				this.puId = puId;
				this.nickname = nickname;
				this.level = level;
				this.uId = uId;
			}
			public int getuId() {
				return uId;
			}
			public String getRoomId() {
				return roomId;
			}
			public String getPuId() {
				return puId;
			}
			public String getNickname() {
				return nickname;
			}
			public int getLevel() {
				return level;
			}
	
		}
		
		public final class StarViewHolder{
			public TextView nickName;
			public ImageView giftPic;
			public TextView gift_number;
			public ImageView userleve;
		}
	}

	/**
	 * Highlights the selected category label: 2 for rich, 3 for gift, 1 or any other value for
	 * star.
	 */
	public void changeBareLeveColor(int index){
		switch (index) {
		case 2:
			txt_star.setTextColor(Color.BLACK);
			txt_richList.setTextColor(0XFFF87600);
			txt_giftStar.setTextColor(Color.BLACK);
			break;
		case 3:
			txt_star.setTextColor(Color.BLACK);
			txt_richList.setTextColor(Color.BLACK);
			txt_giftStar.setTextColor(0XFFF87600);
			break;
		case 1:
		default :
			txt_star.setTextColor(0XFFF87600);
			txt_richList.setTextColor(Color.BLACK);
			txt_giftStar.setTextColor(Color.BLACK);
			break;
		}
	}
	
	/**
	 * Logs an analytics event named by content, with the parameters from MobclickAgentEvent.
	 */
	public void sendUserData(String content){
		MobclickAgent.onEvent(this,content,MobclickAgentEvent.getParam(this));
	}
	
	//界面切换到明星榜
	public void onStarClicked(View v){
		// Nothing happens if star is already shown; otherwise data and pages are dropped and
		// rebuilt with three tabs.
		if (currentItem != 0){
		currentItemList.clear();
		btn_monthly.setVisibility(View.VISIBLE);
		fragmentList.clear();
		cursorImg.clearAnimation();
		sendUserData("ivp_top_click_star");
		// Coming from gift, this restores three pages, recomputes the cursor margin and relabels
		// the first two tab buttons.
		if (tabNumber == 2){
			tabNumber = 3;
			InitImageView(tabNumber);
			btn_daily.setText(getResources().getString(SystemUtils.getStringResourceId(2131165318)));
			btn_weekly.setText(getResources().getString(SystemUtils.getStringResourceId(2131165319)));
		}
		changeBareLeveColor(1);
		// initViewPager must refill fragmentList before initsData reads its first page.
		initViewPager(view, tabNumber);
		initsData(0); //获取各个界面数据
		}
	}
	
	//界面切换到富豪榜
	public void onRichAndPowerFulClicked(View v){
		if (currentItem != 1){
		currentItemList.clear();
		btn_monthly.setVisibility(View.VISIBLE);
		fragmentList.clear();
		cursorImg.clearAnimation();
		sendUserData("ivp_top_click_richer");
		if (tabNumber == 2){
			tabNumber = 3;
			InitImageView(tabNumber);
			btn_daily.setText(getResources().getString(SystemUtils.getStringResourceId(2131165318)));
			btn_weekly.setText(getResources().getString(SystemUtils.getStringResourceId(2131165319)));
		}
		pager.setCurrentItem(0);
		changeBareLeveColor(2);
		initViewPager(view, tabNumber);
		initsData(1); //获取各个界面数据
		}
	}
	
	//界面切换到明星礼物榜
	public void onStarOfGiftClicked(View v){
		// Switching to gift hides the third tab button and rebuilds with two pages, recomputing
		// the cursor margin for two slots.
		if (currentItem != 2){
		currentItemList.clear();
		sendUserData("ivp_top_click_gift");
		btn_daily.setText(getResources().getString(SystemUtils.getStringResourceId(2131165321)));
		btn_weekly.setText(getResources().getString(SystemUtils.getStringResourceId(2131165322)));
		btn_monthly.setVisibility(View.GONE);
		tabNumber = 2;
		changeBareLeveColor(3);
		cursorImg.clearAnimation();
		fragmentList.clear();
		InitImageView(tabNumber);
		initViewPager(view, tabNumber);
		initsData(2); //获取各个界面数据
		}
	}
	
	//日榜点击
	public void onDailyListClicked(View v){
		String content = "ivp_top_click_day";
		
		// With two pages the first tab is this week's gift list, so a different event name is
		// logged.
		if (tabNumber == 2){
			content = "ivp_top_click_gift_thisweek";
		}
		sendUserData(content);
		// The page-change listener swaps currentList when the page actually changes; the explicit
		// bind below also covers a tap on the page already shown.
		pager.setCurrentItem(0);
		currentViewGroup = fragmentList.get(0);
		findListView();
	}
	
	//周榜点击
	public void onWeeklyListClicked(View v){
		String content = "ivp_top_click_week";
		
		if (tabNumber == 2){
			content = "ivp_top_click_gift_lastweek";
		}
		sendUserData(content);
		pager.setCurrentItem(1);
		currentViewGroup = fragmentList.get(1);
		findListView();
	}
	
	//月榜点击
	public void onMonthlyListClicked(View v){
		sendUserData("ivp_top_click_month");
		pager.setCurrentItem(2);
		// Page 2 exists only with three pages, and the button that leads here is hidden in gift
		// mode.
		currentViewGroup = fragmentList.get(2);
		findListView();
	}
	
	public void onBackClicked(View view) {
		finish();
	}
}
