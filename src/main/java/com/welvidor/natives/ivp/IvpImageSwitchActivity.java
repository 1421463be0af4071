/*
 * Shows a full-screen photo viewer in which a ViewSwitcher displays the large image and a Gallery
 * strip along the bottom holds the thumbnails. Picking a thumbnail fills the switcher's hidden
 * child and slides it in. The photo list either arrives in the launching intent (type 0) or is
 * fetched from the server in an AsyncTask (type 1), and initViews runs only once mPhotoList is
 * filled. Image-loader callbacks are routed to views by URL tags. A tap toggles the title bar, the
 * gallery, the description and the comment popup together. The static fields mPhotoList, info and
 * tvNum are shared across instances.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.welvidor.natives.ivp.entity.PhotoInfo;
import com.welvidor.natives.ivp.ui.Gallery;
import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.OnImageLoadListener;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IvpImageSwitchActivity extends Activity implements ViewSwitcher.ViewFactory {
	private static final String TAG = "ImageSwitchActivity";
	private ViewHolder mHolder;
	private ImageAdapter adapter;
	/**
	 * Screen density factor used to size the thumbnails; at a density of 2.0, the 70dp size
	 * becomes 140 pixels.
	 */
	private float density;
	private View rootView;
	/**
	 * Backs both the switcher and the gallery, so a gallery position, a loader callback position
	 * and a list index all refer to the same photo.
	 */
	private static ArrayList<PhotoInfo> mPhotoList;
	/**
	 * Created in initViews, so it stays null until a photo list is available.
	 */
	private AsyncImageLoader mLoader;

	private Gallery mGallery;
	private ViewSwitcher mImageSwitcher;
	private Animation mLeftIn, mLeftOut, mRightIn, mRightOut,
			mTitleHideAnim, mTitleShowAnim, mGalleryHideAnim, mGalleryShowAnim;
	private FrameLayout mTitle;
	private TextView mTitleText;
	private GestureDetector mGestureDetector;


	private String mNickname = "";
	private RelativeLayout floatLayout;
	private RelativeLayout floatColumnWeixin;
	private RelativeLayout floatColumnSina;
	private RelativeLayout floatColumnQZone;
	private Button mBackButton;
	/**
	 * Index into mPhotoList to open on; it comes from the intent for type 0, or from the
	 * background task for type 1, where it is the index whose photoId matches.
	 */
	private int selectedId;

	protected int uId;
	protected int hostId;
	protected String sesseionid;
	/**
	 * Photo to preselect when the list is fetched from the server.
	 */
	protected int photoId;

	// 是否显示主播对该图片的描述信息
	protected boolean hasHostComments = false;
	private TextView txtPictureDescription;
	/**
	 * Flipped on every changeTitleVisible call and read by the selection listener to decide
	 * whether a new description is shown at once.
	 */
	private boolean isTitleVisiable = false;
	private View popView;
	private PopupWindow popup;
	public static PhotoInfo info;
	public static TextView tvNum;
	/**
	 * Id of the photo selected last, passed to the comments screen when the popup is clicked.
	 */
	protected int currentPictureId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics dm = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;

		Intent intoIntent = getIntent();
		// Selects the source of the photos; any value other than 0 or 1 leaves the inflated layout
		// without listeners or images.
		int fromWhre = intoIntent.getIntExtra("type", 0);

		rootView = LayoutInflater
				.from(this)
				.inflate(R.layout.activity_ivp_view_picture, null);
		setContentView(rootView);

		// Inflated here so that tvNum exists before the first selection writes to it; makepopup
		// reuses this view.
		popView = getLayoutInflater().inflate(
				R.layout.a_picture_comment_pop, null);
		// tvNum and info are static, so they refer to the most recently created activity while it
		// lives and to the last selected photo.
		tvNum = (TextView) popView.findViewWithTag("msgNumber");
		Log.d(TAG, "fromWhre" + fromWhre);
		if (fromWhre == 0) {
			ArrayList<PhotoInfo> photoList = getIntent()
					.getParcelableArrayListExtra("photolist");
			// mPhotoList is static, so it outlives this activity. The list from the intent
			// always replaces it.
			mPhotoList = photoList;
			selectedId = getIntent().getIntExtra("selectedId", 0);
			mNickname = getIntent().getStringExtra("nickname");
			hostId = getIntent().getIntExtra("hostId", -1);
			// The list is already present, so the views can be wired at once.
			initViews();
		} else if (fromWhre == 1) {
			mNickname = intoIntent.getStringExtra("nickname");
			hostId = intoIntent.getIntExtra("hostId", -1);
			photoId = intoIntent.getIntExtra("photoId", 0);
			// The list request needs the session id and uid; initViews is deferred to the task's
			// onPostExecute.
			CommonData.UserInfo user = CommonData.getUserInfo(this);
			sesseionid = user.sessionId;
			uId = user.uid;
			getPhotoList();
		}

	}

	/**
	 * Requires mPhotoList to be non-null, because the adapter, the initial selection and the
	 * thumbnail preload all read it.
	 */
	private void initViews() {
		initFolatLayoutCtrls();

		Button btnFloatLayout = (Button) rootView
				.findViewWithTag("btnFloatLayout");
		btnFloatLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeFloatLayoutStatus(floatLayout.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
			}
		});
		// The callback gets both big and small URLs and tells them apart by comparing with the big
		// URL of the photo at the given position.
		mLoader = new AsyncImageLoader(new OnImageLoadListener() {
			@Override
			public void ImageLoadFinished(Bitmap bitmap, String url,
					int Position) {
				// The switcher view was tagged with this URL when the load was requested; once the
				// view is reused for another photo its tag changes and the late bitmap finds no
				// view.
				if(url.equals(mPhotoList.get(Position).getBigUrl())){
					View v = rootView.findViewWithTag(url);
					if(v != null){
						ImageView mImageDisplay = (ImageView)v.findViewWithTag("imageDisplay");
						LinearLayout linearLayout =  (LinearLayout)v.findViewWithTag("progressLayout");
						if(mImageDisplay != null ){
							mImageDisplay.setImageDrawable(new BitmapDrawable(bitmap));
							linearLayout.setVisibility(View.INVISIBLE);
					}
					
				}
                    
				}else{
					// Thumbnails are matched to the gallery ImageView that getView tagged with
					// this URL, and a recycled bitmap is not drawn.
					ImageView imageView = (ImageView)rootView.findViewWithTag(url);
					if(imageView != null && !bitmap.isRecycled()){
						imageView.setImageBitmap(bitmap);
					}
				}

			}

		});

		mGallery = (Gallery) rootView.findViewWithTag("Gallery01");
		mImageSwitcher = (ViewSwitcher) rootView
				.findViewWithTag("viewSwitcher");
		mTitle = (FrameLayout) rootView.findViewWithTag("title");
		txtPictureDescription = (TextView) rootView
				.findViewWithTag("txtHostDescription");
		mTitleText = (TextView) rootView.findViewWithTag("titletext");
		mBackButton = (Button) rootView.findViewWithTag("backButton");
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		adapter = new ImageAdapter();
		mGallery.setAdapter(adapter);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// 图集滑动中进行交叉显示
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// Compared against the previous selection before it is updated; moving from 3 to 2
				// slides the new image in from the left.
				if (position < adapter.selectItem) {
					mImageSwitcher.setInAnimation(mLeftIn);
					mImageSwitcher.setOutAnimation(mRightOut);
				} else {
					mImageSwitcher.setInAnimation(mRightIn);
					mImageSwitcher.setOutAnimation(mLeftOut);
				}
				// The hidden child of the switcher is filled first, so showNext animates straight
				// to the new photo.
				View view = mImageSwitcher.getNextView();
				ImageView mImageDisplay = (ImageView)view.findViewWithTag("imageDisplay");
				LinearLayout linearLayout =  (LinearLayout)view.findViewWithTag("progressLayout");
								
				// With the big image cached it is shown at once, and the tag is cleared so a later
				// callback cannot overwrite it.
				Bitmap b =  mLoader.loadBitmapFromCache(mPhotoList.get(position).getBigUrl());
				if(b != null && !b.isRecycled()){
					mImageDisplay.setImageDrawable(new BitmapDrawable(b));
					linearLayout.setVisibility(View.INVISIBLE);
					view.setTag(null);
				}else{
					// Otherwise the big image is requested, the cached thumbnail (possibly null)
					// stands in, and the progress layout stays visible.
					mLoader.loadBitmap(mPhotoList.get(position).getBigUrl(), position);
					Bitmap b1 = mLoader.loadBitmapFromCache(mPhotoList.get(position).getSmallUrl());
					mImageDisplay.setImageBitmap(b1);
					linearLayout.setVisibility(View.VISIBLE);
					// 设置tag为了防止错位
					view.setTag(mPhotoList.get(position).getBigUrl());
				}
				
				mImageSwitcher.showNext();
				// Updated only after the direction check above has used the old value.
				adapter.setSelectItem(position);
				updateTitle();
				
				// Fills the shared info and the description and comment count for the newly
				// selected photo.
				info  =  mPhotoList.get(position);
				currentPictureId = info.getId();
				String pictureDec = info.getPictureDescrible();
				// A non-empty description flags hasHostComments, which controls whether
				// changeTitleVisible animates the description.
				if (!TextUtils.isEmpty(pictureDec)) {
					hasHostComments = true;
					txtPictureDescription.setText(pictureDec);
					if (isTitleVisiable) {
						txtPictureDescription.setVisibility(View.VISIBLE);
					}
				} else {
					hasHostComments = false;
					txtPictureDescription.setText(null);
					if (isTitleVisiable) {
						txtPictureDescription.setVisibility(View.INVISIBLE);
					}
				}
				int number = info.getCommentsNum();
				 tvNum.setText(number + "");
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		// The switcher builds its two children through makeView, and the listener above relies on
		// them.
		mImageSwitcher.setFactory(this);
		mLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		mLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		mRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		mRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

		// Out-of-range or zero values fall back to the first photo; selectedId 5 with 3 photos
		// selects 0.
		if (selectedId > 0 && selectedId < mPhotoList.size()) {
			mGallery.setSelection(selectedId);
		} else {
			mGallery.setSelection(0);

		}
		updateTitle();

		// Title and gallery start hidden, matching isTitleVisiable being false, so the first tap
		// shows them.
		mTitle.setVisibility(View.INVISIBLE);
		mGallery.setVisibility(View.INVISIBLE);

		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		// Preloads thumbnails for indices 0 through 50; with 80 photos, the rest are requested
		// when getView first shows them.
		for (int i = 0; i < mPhotoList.size(); i++) {
			if (i <= 50) {
				mLoader.loadBitmap(mPhotoList.get(i).getSmallUrl(), i);
			}
		}
	}

	/**
	 * Toggles the comment popup, creating it on first use; changeTitleVisible calls it so the
	 * popup follows the title bar.
	 */
	public void onPopupCallClicked() {

		// 在一个控件上得到popup
		if (popup == null) {
			makepopup();
			popup.showAtLocation(rootView, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0);
		} else {
			if (popup.isShowing()) {
				popup.dismiss();
			} else {
				popup.showAtLocation(rootView, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
		// Clears the static view only when it belongs to this activity, so a newer instance's
		// counter is kept.
		if (tvNum != null && tvNum.getContext() == this) {
			tvNum = null;
		}
	}

	public void sendUserData(String eventName) {
		MobclickAgent.onEvent(this, eventName,
				MobclickAgentEvent.getParam(this));
	}

	/**
	 * Builds the popup around popView; a click on it opens the comments screen for the current
	 * photo.
	 */
	private void makepopup() {
		if (popView == null) {
			popView = getLayoutInflater().inflate(
					R.layout.a_picture_comment_pop, null);
		}
		popView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sendUserData("ivp_hostphotos_cli_comment");
				// 启动Activity
				Intent intent = new Intent(IvpImageSwitchActivity.this, IvpCommentsHostPictureActivity.class);
				intent.putExtra("photoId", currentPictureId);
				intent.putExtra("hostId", hostId);
				startActivity(intent);

			}
		});

		// 第二、三个参数控制popup大小
		popup = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// The transparent background lets the popup animate and dismiss itself, as the comment
		// below notes.
		popup.setAnimationStyle(R.style.MyPopupWindow_anim_style);
		// 设置background，才能产生动画和让popup自动dismiss
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.showAtLocation(rootView, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0);

	}

	/**
	 * Wires the share panel; each column hides the panel before acting.
	 */
	private void initFolatLayoutCtrls() {
		floatLayout = (RelativeLayout) rootView
				.findViewWithTag("floatLayout");
		floatColumnWeixin = (RelativeLayout) rootView
				.findViewWithTag("floatColumnWeixin");
		floatColumnWeixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				changeFloatLayoutStatus(View.GONE);

				// The first column only shows a short notice and opens nothing.
				Toast.makeText(
						IvpImageSwitchActivity.this,
						"暂不支持微信分享!", Toast.LENGTH_SHORT).show();
			}
		});

		floatColumnSina = (RelativeLayout) rootView
				.findViewWithTag("floatColumnSina");
		floatColumnSina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 友盟统计
				MobclickAgent.onEvent(IvpImageSwitchActivity.this,
						"ivp_pic_click_weibo",
						MobclickAgentEvent.getParam(IvpImageSwitchActivity.this));
				changeFloatLayoutStatus(View.GONE);
				// The two share columns differ only in the shareTo value (0 here, 1 below); both
				// send the big URL of the gallery's selected photo.
				Intent it = new Intent(IvpImageSwitchActivity.this, IvpThirdpartShare.class);
				it.putExtra("from", 0);
				it.putExtra("shareTo", 0);
				it.putExtra("nickname", mNickname);
				it.putExtra("imgurl",
						mPhotoList
								.get(mGallery.getSelectedItemPosition())
								.getBigUrl());
				startActivity(it);
			}
		});

		floatColumnQZone = (RelativeLayout) rootView
				.findViewWithTag("floatColumnQZone");
		floatColumnQZone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(IvpImageSwitchActivity.this,
						"ivp_pic_click_qzone",
						MobclickAgentEvent.getParam(IvpImageSwitchActivity.this));
				changeFloatLayoutStatus(View.GONE);
				Intent it = new Intent(IvpImageSwitchActivity.this, IvpThirdpartShare.class);
				it.putExtra("from", 0);
				it.putExtra("shareTo", 1);
				it.putExtra("nickname", mNickname);
				it.putExtra("imgurl",
						mPhotoList
								.get(mGallery.getSelectedItemPosition())
								.getBigUrl());
				startActivity(it);
			}
		});
	}

	private void changeFloatLayoutStatus(int v) {
		floatLayout.setVisibility(v);
	}

	/**
	 * Builds the one-based counter; position 2 in a list of 10 reads "3/10".
	 */
	private void updateTitle() {
		mTitleText.setText(new StringBuilder()
				.append((mGallery.getSelectedItemPosition() + 1)).append("/")
				.append(mPhotoList.size()).toString());
	}

	// 改变顶部Text文内容及Gallery的选中位置
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Horizontal flings faster than 500 pixels per second become D-pad keys for the gallery; a
		 * rightward swipe (start x less than end x) sends LEFT.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (Math.abs(velocityX) > 500) {
				MobclickAgent.onEvent(IvpImageSwitchActivity.this,
						"ivp_hostphotos_slide",
						MobclickAgentEvent.getParam(IvpImageSwitchActivity.this));
				int kEvent;
				if (e1.getX() < e2.getX()) {
					kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
				} else {
					kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
				}
				mGallery.onKeyDown(kEvent, null);
				// A visible title bar is hidden when the photo changes by swipe.
				if (mTitle.getVisibility() == View.VISIBLE) {
					changeTitleVisible();
				}
			}
			// Every fling is consumed, including slow ones that change nothing.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			MobclickAgent.onEvent(IvpImageSwitchActivity.this,
					"ivp_hostphotos_click",
					MobclickAgentEvent.getParam(IvpImageSwitchActivity.this));
			changeTitleVisible();
			return true;
		}

	}

	/**
	 * The animations are built on the first call because view heights are only known after layout,
	 * so they keep the heights measured at that time.
	 */
	private void changeTitleVisible() {
		isTitleVisiable = !isTitleVisiable;
		// changeAnimation
		if (mTitleHideAnim == null) {
			mTitleHideAnim = new TranslateAnimation(0, 0, 0, -mTitle.getHeight());
			mTitleHideAnim.setDuration(300);
		}
		if (mTitleShowAnim == null) {
			mTitleShowAnim = new TranslateAnimation(0, 0,  -mTitle.getHeight(), 0);
			mTitleShowAnim.setDuration(300);
		}
		if (mGalleryHideAnim == null) {
			mGalleryHideAnim = new TranslateAnimation(0, 0, 0, mGallery.getHeight());
			mGalleryHideAnim.setDuration(300);
		}
		if (mGalleryShowAnim == null) {
			mGalleryShowAnim = new TranslateAnimation(0, 0, mGallery.getHeight(), 0);
			mGalleryShowAnim.setDuration(300);
		}
		if (mTitle.getVisibility() == View.VISIBLE) {
			mTitle.setVisibility(View.INVISIBLE);
			// The description reuses the title's animation object, so its 500 ms duration also
			// applies to the title animation that starts below.
			if (hasHostComments) {
				// 向上消失的动画
				Animation s = mTitleHideAnim;
				Interpolator interpolator = new LinearInterpolator();
				s.setInterpolator(interpolator);
				s.setInterpolator(interpolator);
				s.setDuration(500);
				txtPictureDescription.setAnimation(s);
				txtPictureDescription.setVisibility(View.INVISIBLE);
			}

			mTitle.startAnimation(mTitleHideAnim);
			mGallery.setVisibility(View.INVISIBLE);
			mGallery.startAnimation(mGalleryHideAnim);

			// Hiding the bars also closes the share panel.
			changeFloatLayoutStatus(View.GONE);

		} else {
			mTitle.setVisibility(View.VISIBLE);

			if (hasHostComments) {
				// 向下出现的动画
				Animation s = mTitleShowAnim;
				Interpolator interpolator = new LinearInterpolator();
				s.setInterpolator(interpolator);
				s.setDuration(500);
				txtPictureDescription.setAnimation(s);
				txtPictureDescription.setVisibility(View.VISIBLE);
			}

			mTitle.startAnimation(mTitleShowAnim);
			mGallery.setVisibility(View.VISIBLE);
			mGallery.startAnimation(mGalleryShowAnim);
		}
		onPopupCallClicked();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All activity touches go through the gesture detector, which yields the taps and flings
		// above.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public View makeView() {
		// The ViewSwitcher calls this for each of its children; every child fills the parent.
		View v = LayoutInflater.from(this).inflate(
				R.layout.a_viewswither_item, null);
		v.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return v;
	}

	// 底部图集
	class ImageAdapter extends BaseAdapter {

		/**
		 * Each thumbnail cell is 70dp square; the image inside is 2 pixels narrower to leave room
		 * for the 1-pixel side padding.
		 */
		private android.widget.Gallery.LayoutParams layoutParams = new android.widget.Gallery.LayoutParams(
				Math.round(70 * density), Math.round(70 * density));

		private FrameLayout.LayoutParams layoutParams_child = new FrameLayout.LayoutParams(
				Math.round(70 * density) - 2, Math.round(70 * density));

		/**
		 * Position drawn undimmed, and the reference the selection listener uses to pick the slide
		 * direction.
		 */
		private int selectItem = 0;


		@Override
		public int getCount() {
			return mPhotoList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Redraws the strip only when the selection actually changes.
		 */
		public void setSelectItem(int selection) {
			if (this.selectItem == selection) {
				return;
			} else {
				this.selectItem = selection;
				notifyDataSetChanged();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled view without a holder tag is rebuilt, not reused.
			if (convertView == null || convertView.getTag() == null) {
				mHolder = new ViewHolder();

				FrameLayout frameLayout = new FrameLayout(
						IvpImageSwitchActivity.this);
				frameLayout.setLayoutParams(layoutParams);
				ImageView imageView = new ImageView(IvpImageSwitchActivity.this);
				imageView.setLayoutParams(layoutParams_child);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				frameLayout.addView(imageView);

				frameLayout.setPadding(1, 0, 1, 0);
				View spot = new View(IvpImageSwitchActivity.this);
				// A semi-transparent black overlay dims every thumbnail except the selected one.
				spot.setBackgroundColor(0xB2000000);
				spot.setLayoutParams(new android.widget.Gallery.LayoutParams(
						layoutParams_child));
				frameLayout.addView(spot);
				mHolder.imageView = imageView;
				mHolder.view = spot;
				convertView = frameLayout;
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			// A cached thumbnail clears the tag so a pending callback for an earlier photo cannot
			// replace it.
			Bitmap b =  mLoader.loadBitmapFromCache(mPhotoList.get(position).getSmallUrl());
			if(b != null && !b.isRecycled()){
				mHolder.imageView.setImageBitmap(b);
				mHolder.imageView.setTag(null);
			}else{
				mLoader.loadBitmap(mPhotoList.get(position).getSmallUrl(), position);
				// 设置tag以便加载完成后找到对应的ImageView
				mHolder.imageView.setTag(mPhotoList.get(position).getSmallUrl());
				mHolder.imageView.setImageResource(R.drawable.a_loading_default_imagebackground_106);
			}

			if (position == selectItem) {
				mHolder.view.setVisibility(View.INVISIBLE);
			} else {
				mHolder.view.setVisibility(View.VISIBLE);
			}
			return convertView;
		}


	}

	class ViewHolder {
		ImageView imageView;
		View view;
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

	/**
	 * Fetches the host's photo list off the UI thread; doInBackground fills mPhotoList and returns
	 * "notify" on success, then onPostExecute, on the UI thread, dismisses the dialog and calls
	 * initViews.
	 */
	public void getPhotoList() {

		new AsyncTask<Void, Void, String>() {
			WaitingDialog dialog;

			protected void onPreExecute() {
				super.onPreExecute();
				// Each task instance gets its own waiting dialog, shown before the request starts.
				if (dialog == null) {
					dialog = new WaitingDialog(IvpImageSwitchActivity.this);
					dialog.setDialogWindowStyle();
				}
				dialog.show();
			};

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dialog.dismiss();
				// A null result shows nothing and initViews is not called, so the screen stays
				// empty.
				if (result != null) {
					if ("notify".equals(result)) {
						initViews();
					} else {
						Toast.makeText(IvpImageSwitchActivity.this, result,
								Toast.LENGTH_SHORT).show();
					}

				}
			};

			@Override
			protected String doInBackground(Void... arg0) {
				String result = null;
				// The request body is built from uId and hostId and posted with the session id.
				JSONObject object = ProtocolUtils.getHostPhotoListObject(uId,
						hostId);
				result = HttpTools.post(IvpImageSwitchActivity.this,
						ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_LISTHOSTPHOTOES),
						object.toString(), sesseionid);
				Log.e(TAG, "请求Object：" + object.toString());
				Log.e(TAG, "请求结果：" + result);
				JSONObject resultObj;
				int res = 0;
				try {
					resultObj = new JSONObject(result);
					res = resultObj.getInt("code");
					// Only code 200 is treated as success; any other code returns the server's
					// message to be shown as a toast.
					if (res == 200) {
						JSONObject bodyObj = resultObj.getJSONObject("data");
						JSONArray photos = bodyObj.getJSONArray("photoList");
						// A new list replaces the static one before parsing, so earlier photos are
						// discarded.
						mPhotoList = new ArrayList<PhotoInfo>();
						int count = photos.length();
						for (int i = 0; i < count; i++) {
							JSONObject temp = photos.getJSONObject(i);
							// If several entries match, the last one wins; if none match,
							// selectedId keeps its earlier value.
							if (temp.getInt("photoId") == photoId) {
								selectedId = i;
							}
							// Maps the JSON fields (id, small URL, big URL, description, comment
							// count) onto a PhotoInfo.
							PhotoInfo info = new PhotoInfo(
									temp.getInt("photoId"), temp
											.getString("imageSmallUrl"),
									temp.getString("imageBigUrl"), temp
											.getString("descb"), temp
											.getInt("commNum"));
							mPhotoList.add(info);
						}
						return "notify";
					} else {
						return resultObj.getString("message");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached after a JSON parse error, so the result is null and no message is shown.
				return null;

			}
		}.execute();
	}
}
