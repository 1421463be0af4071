/*
 * Shows one user's zone. The top part holds the nickname, the fan and following counts, the level
 * icon, the portrait and a background image, and below it is a pull-to-refresh list of that user's
 * photo posts, each with love and rose counts, an optional voice clip and up to three comments.
 * Each network call runs on its own thread and posts a Message to the single handler; arg1 names
 * the request and what is 1 for a non-empty response and 0 otherwise. The handler then runs a
 * notify method on the main thread, which parses the JSON into mHostZoneInfo and
 * mPhotoCommentArray and updates the views. List rows are tied to their data by view tags made of
 * a per-kind offset plus the row position, and clicks, async image loads and voice playback all
 * find their rows through those tags. Photo capture, picking, cropping and login go through
 * StartCamera and come back through onActivityResult.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.entity.CommentInfo;
import com.welvidor.natives.ivp.entity.HostZoneInfo;
import com.welvidor.natives.ivp.entity.PhotoCommentInfo;
import com.welvidor.natives.ivp.entity.RoseRecordInfo;
import com.welvidor.natives.ivp.ui.PhotoRoseDialog;
import com.welvidor.natives.ivp.ui.PullToRefreshView;
import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.DownLoadFile;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.HttpUpload;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.OnImageLoadListener;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.StartCamera;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.welvidor.natives.ivp.util.UserLevelUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both refresh listeners so that pulling the list down calls onHeaderRefresh and
 * pulling it up calls onFooterRefresh.
 */
public class IvpHostZoneActivity extends Activity implements
		PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {
	private static final String Tag = "IvpHostZoneActivity";
	/**
	 * Request codes 1001 to 1008 are given to startActivityForResult or
	 * StartCamera.dispatchTakePictureIntent and matched again in onActivityResult.
	 * ACTION_RESTART_CAMERA is compared against a result code, not a request code.
	 */
	private static final int ACTION_TAKE_PHOTO_HOST = 1001;
	private static final int ACTION_TAKE_PHOTO_HOST_CROP = 1002;
	private static final int ACTION_TAKE_PHOTO_HOST_PICK = 1003;
	private static final int ACTION_TAKE_PHOTO_RESULT = 1004;
	private static final int ACTION_RESTART_CAMERA = 1005;
	private static final int ACTION_LOGIN = 1006;
	private static final int ACTION_AVATARURL_PROFILE = 1007;
	private static final int ACTIVITY_REQUEST_CODE_PHOTO_DETAIL = 1008;
	/**
	 * Each tagged view in a row gets the tag offset + position. A click handler subtracts its
	 * offset to recover the row index, and findViewWithTag(offset + position) finds one row's view
	 * from anywhere in the tree. For example, row 3's love icon is tagged 0x20003 and its count
	 * text is tagged 0x30003. The offsets are 0x10000 apart, so the ranges stay distinct while the
	 * position is below 65536.
	 */
	private static final int IMG_OFFSET = 0x10000;
	private static final int LOVE_OFFSET = 0x20000;
	private static final int ROSE_OFFSET = 0x40000;
	private static final int LOVE_NUM_OFFSET = 0x30000;
	private static final int ROSE_NUM_OFFSET = 0x50000;
	private static final int HOST_AVATER_OFFSET = 0x60000;
	private static final int COMMENT_LAYOUT_OFFSET = 0xc0000;
	private static final int VOICE_LAYOUT_OFFSET = 0xb0000;
	private static final int VOICE_STATUS_OFFSET = 0xa0000;
	private static final int USER1_AVATER_OFFSET = 0x70000;
	private static final int USER2_AVATER_OFFSET = 0x80000;
	private static final int USER3_AVATER_OFFSET = 0x90000;
	private static final int COMMENT_BUTTON_OFFSET = 0xd0000;
	/**
	 * These values go into Message.arg1 so the handler can tell which background request finished.
	 */
	private final int ZONE_DATA = 1;
	private final int DO_FOLLOW = 2;
	private final int CANCEL_FOLLOW = 3;
	private final int UPLOAD_BG = 4;
	private final int REQUEST_PHOTO_LOVE = 5;
	private final int REQUEST_DOWNLOAD_AMR = 6;
	private PullToRefreshView mPullView;
	private ListView mListView;
	private LinearLayout mHeaderView;
	private LinearLayout mEmptyView;
	private Context mContext;
	private Button mBtnBack, mBtnFollow;
	private View mRootView;
	private TextView mTvTitle, mTvFans, mTvFollow;
	private ImageView mIvLevel, mIvProtrait, mIvZoneBg;
	private ImageButton mIbCamera;
	private HostZoneInfo mHostZoneInfo;
	private AsyncImageLoader mImageLoader;
	/**
	 * mMyUid is read again from CommonData on every resume and is the uid sent with love requests.
	 */
	private int mMyUid, mPhotoLoveId, mPhotoLoveFlag;
	/**
	 * Backing list for the adapter; row position equals list index. Loads other than a footer
	 * refresh clear it first, and a footer refresh appends to it.
	 */
	private List<PhotoCommentInfo> mPhotoCommentArray;
	private StartCamera mStartCamera;
	private DynamicAdapter mAdapter;
	/**
	 * Row index of the clip that is playing or being downloaded, or -1 when there is none.
	 * isplaying becomes true only after MediaPlayer.start has succeeded.
	 */
	private int currentPlayPosition = -1;
	private boolean isplaying = false;
	/**
	 * The animation currently running on a voice status icon, kept so that stopPlaySound can stop
	 * it.
	 */
	private AnimationDrawable mAnim;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * 0 for the first load, 1 for a header refresh or updateData, 2 for a footer refresh. It
	 * decides whether the waiting dialog is shown and whether the list is cleared before new
	 * photos are added.
	 */
	private int mHeaderOrFooter = 0;
	/**
	 * Counts the photos received since the last reset. onFooterRefresh adds it to mStartIndex to
	 * get the next page offset; if the first load returns 5 photos, a footer refresh then asks
	 * from index 5.
	 */
	private int mUpdatedNumber = 0;
	private int mStartIndex = 0;
	/**
	 * Both arrays are handed only to the StartCamera constructor.
	 */
	private int[] firstParam = { 23, 21, 690, 630 };
	private int[] secondParam = { 75, 42, 600, 334 };
	/**
	 * Set when the zone request answers 401. onResume reloads the zone once this is set and the
	 * stored uid is positive.
	 */
	private boolean mIsSessionTimeOut = false;
	private String mBgUrl;

	/**
	 * The order matters. initData creates the image loader, the media player and StartCamera,
	 * which initUI and updateUI rely on, and getData creates mHostZoneInfo, whose host id updateUI
	 * reads.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		mRootView = LayoutInflater.from(mContext).inflate(
				R.layout.activity_ivp_host_zone, null);
		setContentView(mRootView);

		initData();
		initUI();
		getData();
		updateUI();
	}
	
	/**
	 * The uid is read again here, so a session that got a 401 is reloaded on resume once a
	 * logged-in uid is present.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		mMyUid = CommonData.getUserInfo(this).uid;
		if (mIsSessionTimeOut && (mMyUid > 0)) {
			mIsSessionTimeOut = false;
			getData();
		}
	}
	
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Stops any clip and resets its status icon when the activity leaves the screen.
	 */
	public void onStop() {
		super.onStop();
		stopPlaySound();
	}

	protected void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Views are looked up by string tags instead of ids. The header view is added before
	 * setAdapter, which older platform versions require.
	 */
	private void initUI() {
		mListView = (ListView) mRootView.findViewWithTag("list_attention");
		mHeaderView = (LinearLayout) LayoutInflater.from(mContext).inflate(
				R.layout.a_hostzone_listview_header, null);
		mListView.addHeaderView(mHeaderView);
		mAdapter = new DynamicAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(listItemListener);

		mPullView = (PullToRefreshView) mRootView
				.findViewWithTag("pull_refresh_view");
		mPullView.setOnHeaderRefreshListener(this);
		mPullView.setOnFooterRefreshListener(this);

		mTvTitle = (TextView) mRootView.findViewWithTag("tv_title");
		mTvFans = (TextView) mRootView.findViewWithTag("tv_fans");
		mTvFollow = (TextView) mRootView.findViewWithTag("tv_focus");
		mIvLevel = (ImageView) mRootView.findViewWithTag("iv_level");
		mIvProtrait = (ImageView) mRootView.findViewWithTag("iv_protrait");
		mIvZoneBg = (ImageView) mRootView.findViewWithTag("iv_zone_bg");
		mIbCamera = (ImageButton)mRootView.findViewWithTag("hostUploadImage");
		mBtnFollow = (Button) mRootView.findViewWithTag("btn_focus");
		mBtnBack = (Button) mRootView.findViewWithTag("btn_back");
		mEmptyView = (LinearLayout) mRootView.findViewWithTag("curempty");
	}

	/**
	 * Creates the shared helpers. The player gets its completion listener here, so each finished
	 * clip goes through stopPlaySound.
	 */
	private void initData() {
		initAsycImageLoader();
		mPhotoCommentArray = new ArrayList<PhotoCommentInfo>();
		mMyUid = CommonData.getUserInfo(this).uid;
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(pComListen);
		mStartCamera = new StartCamera(this, firstParam, secondParam);
	}

	/**
	 * hostSelf is true when the logged-in uid equals the zone's host id. The camera button is
	 * visible and clickable only on one's own zone, the follow button only on someone else's, and
	 * the background is always visible but clickable only for the owner. This runs again after a
	 * successful login result.
	 */
	private void updateUI() {
		boolean hostSelf = (CommonData.getUserInfo(mContext).uid == mHostZoneInfo.getHostId()) ? true: false;
		setViewListener(mBtnBack, btnBackListener, true, true);
		setViewListener(mTvFans, tvFansListener, true, true);
		setViewListener(mTvFollow, tvFocusListener, true, true);
		setViewListener(mIvProtrait, imgProtraitListener, true, true);
		setViewListener(mIbCamera, mStartCamera.mShowDialogListener, hostSelf, hostSelf);
		setViewListener(mBtnFollow, btnFocusListener, !hostSelf, !hostSelf? true: false);
		setViewListener(mIvZoneBg, mStartCamera.imgBgListener, true, hostSelf);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The callback gets back the tag that was passed to loadBitmap and searches the whole view
	 * tree for it. setImageView sets that tag before loading, so if a recycled row has since been
	 * tagged for another position, the lookup finds nothing and the late bitmap is dropped instead
	 * of landing in the wrong row.
	 */
	private void initAsycImageLoader() {
		mImageLoader = new AsyncImageLoader(new OnImageLoadListener() {
			public void ImageLoadFinished(Bitmap bitmap, String imageUrl,
					int position) {
				Log.d(Tag, "ImageLoadFinished ,bitmap:" + bitmap
						+ "----imageURL:" + imageUrl + "----position:"
						+ position);
				ImageView iv = (ImageView) mRootView.findViewWithTag(position);
				if (iv != null && bitmap != null && !bitmap.isRecycled())
					iv.setImageBitmap(bitmap);
			}
		});
	}

	/**
	 * mHostZoneInfo is built only on the first call, from the hostId and nickName extras, falling
	 * back to the logged-in user's uid and nickname. Later calls reuse it and only fetch again.
	 */
	private void getData() {
		if (mHostZoneInfo == null) {
			mHostZoneInfo = new HostZoneInfo();
			mHostZoneInfo.setHostId(getIntent().getIntExtra("hostId",
					CommonData.getUserInfo(mContext).uid));
			if (getIntent().getStringExtra("nickName") != null)
				mHostZoneInfo
						.setNickName(getIntent().getStringExtra("nickName"));
			else
				mHostZoneInfo.setNickName(CommonData.getUserInfo(mContext).nickName);
		}
		getZoneData();
	}

	/**
	 * A network status of 0 shows a toast and closes both refresh indicators at once, so a pull
	 * gesture does not stay in its loading state.
	 */
	private void getZoneData() {
		if (HttpTools.getNetworkStatus(this) == 0) {
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
			mPullView.onHeaderRefreshComplete();
			mPullView.onFooterRefreshComplete();
		} else {
			final WaitingDialog dlg = new WaitingDialog(this);
			// The dialog is shown only while mHeaderOrFooter is 0, that is, before any pull
			// refresh or updateData has set it.
			if (null != dlg && mHeaderOrFooter == 0) {
				dlg.show();
				dlg.setDialogWindowStyle();
			}
			
			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.arg1 = ZONE_DATA;
					// The page starts at mStartIndex; the remaining numeric arguments are fixed.
					// The request is posted with an empty session string.
					JSONObject json = ProtocolUtils.getHostZoneInfoObject(
							mHostZoneInfo.getHostId(),
							CommonData.getUserInfo(mContext).uid, mStartIndex,
							5, 0, 3);
					Log.d(Tag, "getZoneData() request json>>" + json
							+ "_protocolUrl>>"
							+ ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_HOST_ZONE));
					String result = HttpTools.post(mContext,ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_HOST_ZONE), json.toString(), "");
					Log.d(Tag, "getZoneData() result>>" + result);
					// A null or empty body becomes what 0, which the handler turns into the
					// network toast.
					if (result != null && !result.equals("")) {
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					} else {
						msg.what = 0;
						handler.sendMessage(msg);
					}
					// mHeaderOrFooter is read again on the worker thread so that the dialog is
					// dismissed in the same case in which it was shown.
					if (mHeaderOrFooter == 0) {
						dlg.dismiss();
					}
				}
			}).start();
		}
	}

	/**
	 * Sends a follow request with the session id. The handler routes the reply to notifyDoFollow
	 * with follow set to true.
	 */
	private void getDoFollowData() {
		new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				msg.arg1 = DO_FOLLOW;
				JSONObject json = ProtocolUtils.getFollowingObject(
						CommonData.getUserInfo(mContext).uid, mHostZoneInfo.getHostId());
				Log.d(Tag, "getDoFollowData() request json>>" + json);
				String result = HttpTools.post(mContext, ProtocolUtils
						.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_ATTENSION), json.toString(), CommonData
						.getUserInfo(mContext).sessionId);
				Log.d(Tag, "getDoFollowData() result>>" + result);
				if (result != null && !result.equals("")) {
					msg.what = 1;
					msg.obj = result;
					handler.sendMessage(msg);
				} else {
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Builds the same JSON as a follow but posts it to the unfollow protocol id. The reply goes to
	 * notifyDoFollow with follow set to false.
	 */
	private void getCancelFollowData() {
		new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				msg.arg1 = CANCEL_FOLLOW;
				JSONObject json = ProtocolUtils.getFollowingObject(
						CommonData.getUserInfo(mContext).uid, mHostZoneInfo.getHostId());
				Log.d(Tag, "getCancelFollowData() request json>>" + json);
				String result = HttpTools
						.post(mContext, ProtocolUtils
								.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_ATTENSION_DENY), json.toString(), CommonData.getUserInfo(mContext).sessionId);
				Log.d(Tag, "getCancelFollowData() result>>" + result);
				if (result != null && !result.equals("")) {
					msg.what = 1;
					msg.obj = result;
					handler.sendMessage(msg);
				} else {
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	private void notifyZoneActivity(String data) {
		// Bodies "1", "2" and "3" are only logged. Nothing is shown and the pull indicators are
		// completed.
		if (data.equals("1") || data.equals("2") || data.equals("3")) {
			Log.d(Tag, "[notifyZoneActivity] error! = " + data);
			mPullView.onHeaderRefreshComplete();
			mPullView.onFooterRefreshComplete();
		} else {
			try {
				JSONObject json = new JSONObject(data);
				// code is read as an int here, while the other notify methods parse it from a
				// string.
				switch (json.getInt("code")) {
				case 200: {
					JSONObject jsonData = json.getJSONObject("data");
					mHostZoneInfo.setNickName(jsonData.getString("nickname"));
					mHostZoneInfo
							.setFocusNum(jsonData.getInt("followingNum"));
					mHostZoneInfo.setFansNum(jsonData.getInt("followedNum"));
					// optInt makes a missing isFollowing count as not following. The other fields
					// use get methods, which throw JSONException when a key is missing; the catch
					// below then skips the rest of the parse, but the refresh indicators are still
					// completed.
					mHostZoneInfo.setFollowed(jsonData.optInt("isFollowing", 0));
					mHostZoneInfo.setLevel(jsonData.getInt("level"));
					mHostZoneInfo
							.setProtraitUrl(jsonData.getString("phoneAvatar"));
					mHostZoneInfo.setZoneBgUrl(jsonData.getString("bgUrl"));
					
					// The upload URL is kept in CommonData, and startUploadBgImage builds the
					// background upload address from it.
					CommonData.mUploadUrl = jsonData.getString("uploadUrl");
					
					setZoneTopUI();
					JSONArray photoList = jsonData.getJSONArray("photoList");
					// Added before the rows are built, so the next footer refresh advances past
					// exactly the photos in this page.
					mUpdatedNumber += photoList.length();
					if (mHeaderOrFooter != 2) {
						mPhotoCommentArray.clear();
					}
					for (int i = 0; i < photoList.length(); i++) {
						JSONObject obj = photoList.getJSONObject(i);
						PhotoCommentInfo photoCommentInfo = new PhotoCommentInfo();
						photoCommentInfo.setPhotoId(obj.getInt("id"));
						photoCommentInfo.setUserId(obj.getInt("userId"));
						photoCommentInfo.setNickname(obj.getString("nickname"));
						photoCommentInfo.setIsLoved(obj.getInt("isLoved"));
						photoCommentInfo.setLovenum(obj.getInt("loveNum"));
						photoCommentInfo.setRosenum(obj.getInt("roseNum"));
						photoCommentInfo.setDescb(obj.getString("descb"));
						photoCommentInfo.setImageBigUrl(obj
								.getString("imageBigUrl"));
						photoCommentInfo.setAvatarUrl(obj
								.getString("phoneAvatar"));
						photoCommentInfo.setRecordUrl(obj
								.getString("recordUrl"));
						// addTime is turned into a gap-days display string while parsing, so the
						// adapter shows it as it is.
						photoCommentInfo.setAddTime(SystemUtils
								.getGapDaysString(obj.getString("addTime")));
						photoCommentInfo.setPlayTime(obj.getInt("playTime"));

						JSONArray commentList = obj.getJSONArray("commentList");

						List<CommentInfo> commentInfoList = new ArrayList<CommentInfo>();

						for (int j = 0; j < commentList.length(); j++) {
							JSONObject obj1 = commentList.getJSONObject(j);
							CommentInfo commentInfo = new CommentInfo(obj1
									.getString("phoneAvatar"), obj1
									.getString("nickname"), obj1
									.getString("commContent"), obj1
									.getInt("commUserId"));
							commentInfoList.add(commentInfo);
						}
						photoCommentInfo.setCommentInfoList(commentInfoList);

						// commentCount comes from the server and is separate from commentList. The
						// list fills up to three comment rows, and the count drives the
						// more-comments label.
						photoCommentInfo.setCommentNum(obj
								.getInt("commentCount"));

						JSONArray roseList = obj.getJSONArray("roseList");

						List<RoseRecordInfo> roseRecordInfoList = new ArrayList<RoseRecordInfo>();

						for (int k = 0; k < roseList.length(); k++) {
							JSONObject obj2 = roseList.getJSONObject(k);
							RoseRecordInfo roseRecordInfo = new RoseRecordInfo(
									obj2.getString("phoneAvatar"), obj2
											.getString("nickname"), obj2
											.getInt("roseNum"), obj2
											.getInt("roseUserId"));
							roseRecordInfoList.add(roseRecordInfo);
						}
						photoCommentInfo.setRoseRecordInfoList(roseRecordInfoList);
						mPhotoCommentArray.add(photoCommentInfo);
					}
					
					// The empty view is shown only when no photos remain after this page, whether
					// the page replaced the list or was appended to it.
					if(mPhotoCommentArray.size() > 0){
						mEmptyView.setVisibility(View.GONE);
					}else{
						mEmptyView.setVisibility(View.VISIBLE);
					}
					mAdapter.notifyDataSetChanged();
					break;
				}
				// A 401 marks the session as timed out so onResume can reload, then opens the
				// login flow through StartCamera.
				case 401:
					showToast(getString(SystemUtils.getStringResourceId(2131165368)));
					mIsSessionTimeOut = true;
					mStartCamera.dispatchTakePictureIntent(ACTION_LOGIN);
					break;
				case 501:
				case 701:
					showToast(getString(SystemUtils.getStringResourceId(2131165367)));
					break;
				default:
					// Any other code shows the server's own message text.
					showToast(json.getString("message"));
					break;
				}
			} catch (JSONException e) {
				Log.d(Tag, "[notifyUserActivity] json exception!");
				Log.d(Tag, e.toString());
				e.printStackTrace();
			}
			// Reached after both success and JSON errors, so a pull gesture always finishes.
			mPullView.onHeaderRefreshComplete();
			mPullView.onFooterRefreshComplete();
		}
	}

	/**
	 * On code 200 the fan count and the button text are changed locally without fetching the zone
	 * again. A decrement is skipped at zero, so cancelling a follow with 0 fans leaves the count
	 * at 0.
	 */
	private void notifyDoFollow(String data, boolean follow) {
		if (data.equals("1") || data.equals("2") || data.equals("3")) {
			Log.d(Tag, "[notifyDoFollow] error! = " + data);
		} else {
			try {
				JSONObject json = new JSONObject(data);
				int retCode = Integer.parseInt(json.getString("code"));
				switch (retCode) {
				case 200:
					if (follow) {
						mHostZoneInfo.setFansNum(mHostZoneInfo.getFansNum() + 1);
						mTvFans.setText("粉 丝\n" + mHostZoneInfo.getFansNum());
						mHostZoneInfo.setFollowed(1);
						mBtnFollow.setText("取消关注");
					} else {
						if (mHostZoneInfo.getFansNum() > 0)
							mHostZoneInfo.setFansNum(mHostZoneInfo.getFansNum() - 1);
						mTvFans.setText("粉 丝\n" + mHostZoneInfo.getFansNum());
						mHostZoneInfo.setFollowed(0);
						mBtnFollow.setText("关注");
					}
					break;
				case 401:
					showToast(getString(SystemUtils.getStringResourceId(2131165368)));
					mStartCamera.dispatchTakePictureIntent(ACTION_LOGIN);
					break;
				case 501:
				case 701:
					showToast(getString(SystemUtils.getStringResourceId(2131165367)));
					break;
				default:
					showToast(json.getString("message"));
					break;
				}
			} catch (JSONException e) {
				Log.d(Tag, "[notifyDoFollow] json exception!");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * On code 200 the new background URL is stored and loaded with a fresh time-based tag; error
	 * codes are handled as in the other notify methods.
	 */
	private void notifyUploadBg(String data) {
		if (data.equals("1") || data.equals("2") || data.equals("3")) {
			Log.d(Tag, "[notifyUploadBg] error! = " + data);
		} else {
			try {
				JSONObject json = new JSONObject(data);
				int retCode = Integer.parseInt(json.getString("code"));
				switch (retCode) {
				case 200:
					mHostZoneInfo.setZoneBgUrl(json.getString("url"));
					setImageView(mIvZoneBg, mHostZoneInfo.getZoneBgUrl(), (int)System.currentTimeMillis());
					break;
				case 401:
					showToast(getString(SystemUtils.getStringResourceId(2131165368)));
					mStartCamera.dispatchTakePictureIntent(ACTION_LOGIN);
					break;
				case 501:
				case 701:
					showToast(getString(SystemUtils.getStringResourceId(2131165367)));
					break;
				default:
					showToast(json.getString("message"));
					break;
				}
			} catch (JSONException e) {
				Log.d(Tag, "[notifyUploadBg] json exception!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the top part from mHostZoneInfo. Empty portrait or background URLs fall back to
	 * bundled drawables instead of being loaded.
	 */
	private void setZoneTopUI() {
		mTvTitle.setText(mHostZoneInfo.getNickName());
		mTvFans.setText("粉 丝\n" + mHostZoneInfo.getFansNum());
		mTvFollow.setText("关 注\n" + mHostZoneInfo.getFocusNum());
		if (mHostZoneInfo.getFollowed() == 1) {
			mBtnFollow.setText("取消关注");
		} else {
			mBtnFollow.setText("关注");
		}
		// The numeric level is mapped to a badge drawable by UserLevelUtils.
		mIvLevel.setImageResource(UserLevelUtils.getHostLevelDrawableID(mHostZoneInfo.getLevel()));
		if(mHostZoneInfo.getProtraitUrl().equals("")){
			mIvProtrait.setImageResource(R.drawable.a_portrait);
		}else{
			// The current time cast to int serves as the tag, giving each load of the header
			// images a tag outside the row offset ranges; the background takes the next value.
			setImageView(mIvProtrait, mHostZoneInfo.getProtraitUrl(), (int)System.currentTimeMillis());
		}
		if (mHostZoneInfo.getZoneBgUrl().equals("")){
			mIvZoneBg.setImageResource(R.drawable.a_zone_host_bg);
		}else{
			setImageView(mIvZoneBg, mHostZoneInfo.getZoneBgUrl(), (int)System.currentTimeMillis() + 1);
		}
	}

	/**
	 * The tag is set before the cache lookup, because the async callback finds the view by this
	 * tag. On a cache miss the image is cleared first, so a recycled view does not keep showing
	 * another row's bitmap while the load runs.
	 */
	private void setImageView(ImageView iv, String imgUrl, int position) {
		Bitmap bitmap = mImageLoader.loadBitmapFromCache(imgUrl);
		iv.setTag(position);
		if (bitmap != null && !bitmap.isRecycled()) {
			iv.setImageBitmap(bitmap);
		} else {
			iv.setImageBitmap(null);
			mImageLoader.loadBitmap(imgUrl, position);
		}
	}
	
	/**
	 * Drives the photo flow. A camera shot marks mTakePhoto and opens the crop step. A finished
	 * crop goes to the audio activity for a new post when mFirst is set, and to the background
	 * upload otherwise. A crop cancelled after a camera shot reopens the camera, and a picked
	 * image gets a path and then goes to the crop step.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(Tag, "requestCode>>" + requestCode + "resultCode>>" + resultCode);
		switch (requestCode) {
		case ACTION_TAKE_PHOTO_HOST:
			if (resultCode == RESULT_OK) {
				StartCamera.mTakePhoto = true;
				mStartCamera.dispatchTakePictureIntent(ACTION_TAKE_PHOTO_HOST_CROP);
			}
			break;
		case ACTION_TAKE_PHOTO_HOST_CROP:
			if (resultCode == RESULT_OK) {
				if(mStartCamera.mFirst){
					Intent intent = new Intent(mContext, IvpHostZoneAudioActivity.class);
					intent.putExtra("photoPath", StartCamera.mCurrentPhotoPath);
					intent.putExtra("takePhoto", StartCamera.mTakePhoto);
					intent.putExtra("hostId", mHostZoneInfo.getHostId());
					intent.putExtra("nickName", mHostZoneInfo.getNickName());
					startActivityForResult(intent, ACTION_TAKE_PHOTO_RESULT);
					// The shared photo URI and path are cleared once they have been handed to the
					// audio activity.
					StartCamera.mCurrentPhotoUri = null;
					StartCamera.mCurrentPhotoPath = null;
				}else{
					startUploadBgImage();
				}
			} else if (resultCode == RESULT_CANCELED && StartCamera.mTakePhoto) {
				mStartCamera.dispatchTakePictureIntent(ACTION_TAKE_PHOTO_HOST);
			}
			break;
		case ACTION_TAKE_PHOTO_HOST_PICK:
			if (resultCode == RESULT_OK) {
				StartCamera.mTakePhoto = false;
				StartCamera.mCurrentPhotoUri = data.getData();
				// The first seven characters of the URI are compared with "content". Content URIs
				// are resolved to a file path through StartCamera, and other URIs are used as the
				// path string directly.
				if(data.getData().toString().substring(0, 7).equals("content"))
					StartCamera.mCurrentPhotoPath = mStartCamera.getRealPathFromURI(StartCamera.mCurrentPhotoUri);
				else
					StartCamera.mCurrentPhotoPath = data.getData().toString();
				if (StartCamera.mCurrentPhotoUri != null && StartCamera.mCurrentPhotoPath != null) {
					mStartCamera.dispatchTakePictureIntent(ACTION_TAKE_PHOTO_HOST_CROP);
				}
			}
			break;
		case ACTION_TAKE_PHOTO_RESULT:
			if (resultCode == RESULT_OK) {
				updateData();
			} else if (resultCode == ACTION_RESTART_CAMERA) {
				mStartCamera.dispatchTakePictureIntent(ACTION_TAKE_PHOTO_HOST);
			}
			break;
		case ACTION_LOGIN:
			if(resultCode == RESULT_OK){
				updateUI();
			}
			break;
		// After the user edits their own profile, the portrait and the title are updated only
		// where they differ from the stored user info.
		case ACTION_AVATARURL_PROFILE:
			if(resultCode == RESULT_OK){
				Log.d(Tag, "ACTION_AVATARURL_PROFILE OK!");
				if(!mHostZoneInfo.getProtraitUrl().equals(CommonData.getUserInfo(this).avatarUrl)){
					mHostZoneInfo.setProtraitUrl(CommonData.getUserInfo(this).avatarUrl);
					setImageView(mIvProtrait, mHostZoneInfo.getProtraitUrl(), (int)System.currentTimeMillis());
				}
				if(!mHostZoneInfo.getNickName().equals(CommonData.getUserInfo(this).nickName)){
					mHostZoneInfo.setNickName(CommonData.getUserInfo(this).nickName);
					mTvTitle.setText(mHostZoneInfo.getNickName());
				}
			}
			break;
		case ACTIVITY_REQUEST_CODE_PHOTO_DETAIL:
			// The returned item replaces the entry with the same photo id so that counts changed
			// in the detail screen show in the list. The return skips the super call when a match
			// is found.
			PhotoCommentInfo info = data.getParcelableExtra("info");
			for(int i = 0; i<mPhotoCommentArray.size(); i++){
				if(mPhotoCommentArray.get(i).getPhotoId() == info.getPhotoId()){
					mPhotoCommentArray.set(i, info);
					mAdapter.notifyDataSetChanged();
					return;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Applies the same reset as a header refresh, so a new post reloads the list from index 0.
	 */
	private void updateData() {
		Log.d(Tag, "updateData() called");
		mHeaderOrFooter = 1;
		mStartIndex = 0;
		mUpdatedNumber = 0;
		getData();
	}
	
	/**
	 * Runs on a worker thread. The URL adds the user id, session id and a timestamp to the stored
	 * upload address. The image is decoded from the shared photo path, and the 600 and 334 sizes
	 * are also the last two entries of secondParam.
	 */
	private void startUploadBgImage() {
		new Thread(new Runnable() {
			public void run() {
				mBgUrl = CommonData.mUploadUrl
							+ "?type=6"
							+ "&userId="
							+ CommonData.getUserInfo(mContext).uid
							+ "&sessionId="
							+ CommonData.getUserInfo(mContext).sessionId
							+ "&requeststamp="
							+ ProtocolUtils.getTimestamp();
				String result = HttpUpload.uploadFile(mBgUrl, StartCamera.mCurrentPhotoPath, BitmapFactory.decodeFile(StartCamera.mCurrentPhotoPath), 600.0F, 334.0F);
				Log.d(Tag, "startUploadBgImage result>>" + result);
				Message msg = new Message();
				msg.arg1 = UPLOAD_BG;
				if (result != null && !result.equals("")) {
					msg.what = 1;
					msg.obj = result;
					handler.sendMessage(msg);
				} else {
					msg.what = 0;
					handler.sendMessage(msg);
				}

			}
		}).start();
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage and every
	 * notify method it calls run on the main thread. It branches on arg1 for the request kind and
	 * then on what for the outcome.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case ZONE_DATA:
				switch (msg.what) {
				case 0:
					showToast(getString(SystemUtils.getStringResourceId(2131165366)));
					mPullView.onHeaderRefreshComplete();
					mPullView.onFooterRefreshComplete();
					break;
				case 1:
					String result = (String) msg.obj;
					notifyZoneActivity(result);
					break;
				}
				break;
			case DO_FOLLOW:
				switch (msg.what) {
				case 0:
					showToast(getString(SystemUtils.getStringResourceId(2131165366)));
					break;
				case 1:
					String result = (String) msg.obj;
					notifyDoFollow(result, true);
					break;
				}
				break;
			case CANCEL_FOLLOW:
				switch (msg.what) {
				case 0:
					showToast(getString(SystemUtils.getStringResourceId(2131165366)));
					break;
				case 1:
					String result = (String) msg.obj;
					notifyDoFollow(result, false);
					break;
				}
				break;
			case UPLOAD_BG:
				switch (msg.what) {
				case 0:
					showToast(getString(SystemUtils.getStringResourceId(2131165366)));
					break;
				case 1:
					String result = (String) msg.obj;
					notifyUploadBg(result);
					break;
				}
				break;
			// The love toggle was already applied on screen when the icon was tapped, so the
			// server reply is only logged.
			case REQUEST_PHOTO_LOVE:
				String result = (String) msg.obj;
				Log.d(Tag, "dynamic list: result = " + result);
				break;
			// A downloaded clip is played only if currentPlayPosition still equals the requested
			// row. If the user stopped it or tapped another row meanwhile, nothing is played.
			case REQUEST_DOWNLOAD_AMR:
				switch (msg.what) {
				case 0:
					showToast(getString(SystemUtils.getStringResourceId(2131165451)));
					if (currentPlayPosition == msg.getData().getInt("position")) {
						stopPlaySound();
					}
					break;
				case 1:
					Bundle bundle = msg.getData();
					int position = bundle.getInt("position");
					String filepath = bundle.getString("filepath");
					if (currentPlayPosition == position) {
						PlaySound(filepath, position);
					}
					break;
				}

				break;
			}
		}
	};
	
	View.OnClickListener btnBackListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * A logged-in user (uid > 0) follows or unfollows depending on the stored followed flag;
	 * anyone else is sent to the login flow.
	 */
	View.OnClickListener btnFocusListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (CommonData.getUserInfo(mContext).uid > 0) {
				if (mHostZoneInfo.getFollowed() == 0) {
					MobclickAgent.onEvent(mContext, "ivp_zone_cli_followlist", MobclickAgentEvent.getParam(mContext));
					getDoFollowData();
				} else {
					getCancelFollowData();
				}
			} else {
				mStartCamera.dispatchTakePictureIntent(ACTION_LOGIN);
			}
		}
	};

	/**
	 * A count of zero or less shows a toast instead of opening the list. Otherwise
	 * IvpFollowActivity opens with type 0 for the fans list.
	 */
	View.OnClickListener tvFansListener = new View.OnClickListener() {
		public void onClick(View v) {
			MobclickAgent.onEvent(mContext, "ivp_zone_cli_fanlist", MobclickAgentEvent.getParam(mContext));
			if (mHostZoneInfo.getFansNum() <= 0) {
				Toast.makeText(mContext,
						SystemUtils.getStringResourceId(2131165374),
						Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(mContext, IvpFollowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("uid", mHostZoneInfo.getHostId());
				bundle.putInt("type", 0);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	/**
	 * Same as the fans button, but with type 1 for the following list.
	 */
	View.OnClickListener tvFocusListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mHostZoneInfo.getFocusNum() <= 0) {
				Toast.makeText(mContext,SystemUtils.getStringResourceId(2131165373), Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(mContext, IvpFollowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("uid", mHostZoneInfo.getHostId());
				bundle.putInt("type", 1);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	/**
	 * Another user's portrait opens their profile. The owner's own portrait opens their editable
	 * profile for a result, so that edits come back through ACTION_AVATARURL_PROFILE.
	 */
	View.OnClickListener imgProtraitListener = new View.OnClickListener() {
		public void onClick (View v) {
			if(CommonData.getUserInfo(mContext).uid != mHostZoneInfo.getHostId()){
				Intent it = new Intent(mContext, IvpProfileActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("uid", mHostZoneInfo.getHostId());
				bundle.putString("nickname", mHostZoneInfo.getNickName());
				it.putExtras(bundle);
				mContext.startActivity(it);
			}else{
				Intent it = new Intent(mContext, IvpMyProfileActivity.class);
				startActivityForResult(it, ACTION_AVATARURL_PROFILE);
			}
		}
	};

	AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

		}
	};

	/**
	 * getItem returns null and getItemId returns 0, so nothing reads row data through the adapter.
	 * Every listener gets its row from its view tag instead.
	 */
	public class DynamicAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public DynamicAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mPhotoCommentArray.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Click listeners are attached only when a row view is first inflated. They read the
		 * view's tag when clicked, so a recycled view always acts on the row it currently shows.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (position > mPhotoCommentArray.size())
				return null;
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.a_photo_comments_item,
						null);
				holder.photoImage = (ImageView) convertView
						.findViewWithTag("img_photo");
				// Width is the screen width minus 2 pixels and 6 density units; height is 0.913 of
				// that. At 720 px and density 2, the width is 720 - 2 - 12 = 706 and the height is
				// 644.
				float imageWidth = CommonData.mCurWidthPixels - 2
						- 6.0F * CommonData.mCurDensity;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						(int) imageWidth, (int) (imageWidth * 0.913));
				holder.photoImage.setLayoutParams(params);
				holder.photoImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MobclickAgent.onEvent(mContext, "ivp_zone_cli_pic", MobclickAgentEvent.getParam(mContext));
						// The tag was set in the binding step below, so subtracting IMG_OFFSET
						// gives this row's index in mPhotoCommentArray.
						int pos = (Integer) v.getTag() - IMG_OFFSET;
						PhotoCommentInfo info = mPhotoCommentArray.get(pos);
						Intent it = new Intent(IvpHostZoneActivity.this, IvpPhotoDetailActivity.class);
						it.putExtra("info", info);
						startActivityForResult(it, ACTIVITY_REQUEST_CODE_PHOTO_DETAIL);
					}
				});
				holder.loveImage = (ImageView) convertView.findViewWithTag("img_love");
				holder.loveImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MobclickAgent.onEvent(mContext, "ivp_zone_cli_like", MobclickAgentEvent.getParam(mContext));
						if (CommonData.getUserInfo(mContext).uid > 0) {
							// The toggle is applied at once: the flag flips, the count moves by
							// one, and the icon and the count text found by tag change before the
							// request is sent. requestPhotoLoveFromServer reverts it when there is
							// no network.
							int pos = (Integer) v.getTag() - LOVE_OFFSET;
							PhotoCommentInfo info = mPhotoCommentArray.get(pos);
							int isloved = info.getIsLoved();
							int loveNum = info.getLovenum();
							if (isloved == 0) {
								info.setIsLoved(1);
								loveNum++;
								((ImageView) v).setImageResource(R.drawable.a_photo_love);
							} else {
								info.setIsLoved(0);
								loveNum--;
								((ImageView) v).setImageResource(R.drawable.a_photo_unlove);
							}
							info.setLovenum(loveNum);
							TextView loveNumView = (TextView) mRootView.findViewWithTag(pos + LOVE_NUM_OFFSET);
							if (loveNumView != null) {
								loveNumView.setText(loveNum + "");
							}
							requestPhotoLoveFromServer(info.getPhotoId(),info.getIsLoved());
						}else{
							mStartCamera.dispatchTakePictureIntent(ACTION_LOGIN);
						}
					}
				});
				holder.loveNumText = (TextView) convertView.findViewWithTag("txt_love_num");
				holder.roseImage = (ImageView) convertView.findViewWithTag("img_rose");
				holder.roseImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MobclickAgent.onEvent(mContext, "ivp_zone_cli_flower", MobclickAgentEvent.getParam(mContext));
						if (CommonData.getUserInfo(mContext).uid > 0) {
							int pos = (Integer) v.getTag() - ROSE_OFFSET;
							PhotoCommentInfo info = mPhotoCommentArray.get(pos);
							// The row's rose count view is found by tag and handed to the dialog;
							// the lookup returns null if that view is not in the tree.
							TextView roseNumView = (TextView) mRootView.findViewWithTag(pos + ROSE_NUM_OFFSET);
							new PhotoRoseDialog(mContext, info, roseNumView).show();						
						}else{
							mStartCamera.dispatchTakePictureIntent(ACTION_LOGIN);
						}
					}
				});
				holder.roseNumText = (TextView) convertView.findViewWithTag("txt_rose_num");
				holder.voiceLayout = (RelativeLayout) convertView.findViewWithTag("ly_voice");
				holder.voiceLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MobclickAgent.onEvent(mContext, "ivp_zone_cli_voice", MobclickAgentEvent.getParam(mContext));
						// Taps do nothing unless external storage is mounted, because clips are
						// cached there.
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							int pos = (Integer) v.getTag() - VOICE_LAYOUT_OFFSET;
							// Tapping the row that is playing or downloading stops it.
							if (currentPlayPosition == pos) {
								stopPlaySound();
							} else {
								String recordUrl = mPhotoCommentArray.get(pos).getRecordUrl();
								// The cache file name is the last path segment of the record URL,
								// stored under an imifun folder on external storage. A cached file
								// plays at once; otherwise the clip is downloaded first.
								String[] strs = recordUrl.split("/");
								String filename = strs[strs.length - 1];
								File dir = new File(
										Environment.getExternalStorageDirectory(),
										"imifun");
								if (!dir.exists()) {
									dir.mkdirs();
								}
								File file = new File(dir, filename);
								if (file.exists()) {
									PlaySound(file.getPath(), pos);
								} else {
									downLoadSound(recordUrl, pos);
								}
							}
						}
					}
				});
				holder.voiceSecondText = (TextView) convertView
						.findViewWithTag("txt_voice_second");
				holder.voiceStatusImage = (ImageView) convertView
						.findViewWithTag("img_voice_status");
				holder.hostAvatarImage = (ImageView) convertView
						.findViewWithTag("img_host_avatar");
				holder.hostAvatarImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int pos = (Integer) v.getTag() - HOST_AVATER_OFFSET;
						PhotoCommentInfo info = mPhotoCommentArray.get(pos);
						Intent it = new Intent(mContext, IvpProfileActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("uid", info.getUserId());
						bundle.putString("nickname", info.getNickname());
						it.putExtras(bundle);
						startActivity(it);
					}
				});
				holder.uploadTimeText = (TextView) convertView
						.findViewWithTag("text_upload_time");
				holder.hostNameText = (TextView) convertView
						.findViewWithTag("text_host_name");
				holder.commentButton = (Button) convertView
						.findViewWithTag("btn_comment");
				holder.commentButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MobclickAgent.onEvent(mContext, "ivp_zone_cli_comment", MobclickAgentEvent.getParam(mContext));
						int pos = (Integer) v.getTag() - COMMENT_BUTTON_OFFSET;
						PhotoCommentInfo info = mPhotoCommentArray.get(pos);
						Intent it = new Intent(mContext, IvpPhotoDetailActivity.class);
						it.putExtra("info", info);
						it.putExtra("isComment", true);
						startActivityForResult(it, ACTIVITY_REQUEST_CODE_PHOTO_DETAIL);
					}
				});
				holder.picDescbText = (TextView) convertView.findViewWithTag("text_pic_descb");
				holder.commnent1Layout = (LinearLayout) convertView
						.findViewWithTag("ly_commnent_1");
				holder.userAvatar1Image = (ImageView) convertView
						.findViewWithTag("img_user_avatar_1");
				holder.userAvatar1Image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int pos = (Integer) v.getTag() - USER1_AVATER_OFFSET;
						PhotoCommentInfo info = mPhotoCommentArray.get(pos);
						Intent it = new Intent(mContext, IvpProfileActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("uid", info.getCommentInfoList().get(0).getUid());
						bundle.putString("nickname", info.getCommentInfoList().get(0).getName());
						it.putExtras(bundle);
						startActivity(it);
					}
				});
				holder.userComment1Text = (TextView) convertView
						.findViewWithTag("text_user_comment_1");
				holder.commnent2Layout = (LinearLayout) convertView
						.findViewWithTag("ly_commnent_2");
				holder.userAvatar2Image = (ImageView) convertView
						.findViewWithTag("img_user_avatar_2");
				holder.userAvatar2Image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int pos = (Integer) v.getTag() - USER2_AVATER_OFFSET;
						PhotoCommentInfo info = mPhotoCommentArray.get(pos);
						Intent it = new Intent(mContext, IvpProfileActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("uid", info.getCommentInfoList().get(1).getUid());
						bundle.putString("nickname", info.getCommentInfoList().get(1).getName());
						it.putExtras(bundle);
						startActivity(it);
					}
				});
				holder.userComment2Text = (TextView) convertView
						.findViewWithTag("text_user_comment_2");
				holder.commnent3Layout = (LinearLayout) convertView
						.findViewWithTag("ly_commnent_3");
				holder.userAvatar3Image = (ImageView) convertView
						.findViewWithTag("img_user_avatar_3");
				holder.userAvatar3Image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int pos = (Integer) v.getTag() - USER3_AVATER_OFFSET;
						PhotoCommentInfo info = mPhotoCommentArray.get(pos);
						Intent it = new Intent(mContext, IvpProfileActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("uid", info.getCommentInfoList().get(2).getUid());
						bundle.putString("nickname", info.getCommentInfoList().get(2).getName());
						it.putExtras(bundle);
						startActivity(it);
					}
				});
				holder.userComment3Text = (TextView) convertView
						.findViewWithTag("text_user_comment_3");
				holder.moreCommnentLayout = (LinearLayout) convertView
						.findViewWithTag("ly_more_comment");
				holder.moreCommnentLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MobclickAgent.onEvent(mContext, "ivp_zone_cli_allcomment", MobclickAgentEvent.getParam(mContext));
						int pos = (Integer) v.getTag() - COMMENT_LAYOUT_OFFSET;
						PhotoCommentInfo info = mPhotoCommentArray.get(pos);
						Intent it = new Intent(mContext, IvpPhotoDetailActivity.class);
						it.putExtra("info", info);
						startActivityForResult(it, ACTIVITY_REQUEST_CODE_PHOTO_DETAIL);
					}
				});
				holder.moreCommentText = (TextView) convertView
						.findViewWithTag("text_more_comment");
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Binding starts here for both new and reused views. Every tag is set again for this
			// position before any image load, because the loader matches on tags.
			PhotoCommentInfo info = mPhotoCommentArray.get(position);

			holder.photoImage.setTag(Integer.valueOf(IMG_OFFSET + position));
			setImageView(holder.photoImage, info.getImageBigUrl(), IMG_OFFSET + position);
			holder.loveImage.setTag(Integer.valueOf(LOVE_OFFSET + position));
			holder.loveNumText.setText(info.getLovenum()+"");
			holder.loveNumText.setTag(Integer.valueOf(LOVE_NUM_OFFSET+ position));
			if (info.getIsLoved() == 0) {
				holder.loveImage.setImageResource(R.drawable.a_photo_unlove);
			} else {
				holder.loveImage.setImageResource(R.drawable.a_photo_love);
			}
			holder.roseImage.setTag(Integer.valueOf(ROSE_OFFSET + position));
			holder.roseNumText.setText(info.getRosenum()+"");
			holder.roseNumText.setTag(Integer.valueOf(ROSE_NUM_OFFSET + position));
			
			holder.voiceLayout.setTag(Integer.valueOf(VOICE_LAYOUT_OFFSET + position));
			holder.voiceStatusImage.setTag(Integer.valueOf(VOICE_STATUS_OFFSET+ position));
			// The voice layout shows only for a positive play time. On the current row, a running
			// playback shows the audio animation and a pending download shows the loading
			// animation; every other row shows the stop icon.
			if (info.getPlayTime() > 0)
			{
				holder.voiceLayout.setVisibility(View.VISIBLE);
				holder.voiceSecondText.setText(info.getPlayTime()+"”");
				if (position == currentPlayPosition)
				{
					if (isplaying)
					{
						holder.voiceStatusImage.setBackgroundResource(R.anim.a_btn_audio_loading);
						mAnim = (AnimationDrawable) holder.voiceStatusImage.getBackground();
						mAnim.start();
					}else{
						holder.voiceStatusImage.setBackgroundResource(R.anim.a_btnloading);
						mAnim = (AnimationDrawable) holder.voiceStatusImage.getBackground();
						mAnim.start();
					}
				}else{
					holder.voiceStatusImage
							.setBackgroundResource(R.drawable.a_voice_stop);
				}
			}else{
				// INVISIBLE keeps the layout's space, so rows with and without clips keep the same
				// height.
				holder.voiceLayout.setVisibility(View.INVISIBLE);
			}
		
			holder.hostAvatarImage.setTag(Integer.valueOf(HOST_AVATER_OFFSET + position));
			setImageView(holder.hostAvatarImage, info.getAvatarUrl(), HOST_AVATER_OFFSET + position);
			holder.uploadTimeText.setText(info.getAddTime());
			holder.hostNameText.setText(info.getNickname());
			holder.commentButton.setTag(Integer.valueOf(COMMENT_BUTTON_OFFSET+ position));
			if(info.getDescb() != null && !info.getDescb().equals("")){
				holder.picDescbText.setVisibility(View.VISIBLE);
				holder.picDescbText.setText(info.getDescb());
			}else{
				holder.picDescbText.setVisibility(View.GONE);
			}
			
			// The number of comment rows comes from the list size, which bounds the get(0) to
			// get(2) calls here and in the avatar click listeners.
			int commentNum = 0;
			if (info.getCommentInfoList() != null) {
				commentNum = info.getCommentInfoList().size();
			}
			
			if (commentNum >= 3) {
				CommentInfo c3 = info.getCommentInfoList().get(2);
				holder.commnent3Layout.setVisibility(View.VISIBLE);
				holder.userAvatar3Image.setTag(Integer.valueOf(USER3_AVATER_OFFSET + position));
				setImageView(holder.userAvatar3Image, c3.getAvatarUrl(), USER3_AVATER_OFFSET + position);
				holder.userComment3Text.setText(c3.getName() + "：" + c3.getWords());
			} else {
				holder.commnent3Layout.setVisibility(View.GONE);
			}

			if (commentNum >= 2) {
				CommentInfo c2 = info.getCommentInfoList().get(1);
				holder.commnent2Layout.setVisibility(View.VISIBLE);
				holder.userAvatar2Image.setTag(USER2_AVATER_OFFSET + position);
				setImageView(holder.userAvatar2Image, c2.getAvatarUrl(),USER2_AVATER_OFFSET + position);
				holder.userComment2Text.setText(c2.getName() + ":" + c2.getWords());
			} else {
				holder.commnent2Layout.setVisibility(View.GONE);
			}
			if (commentNum >= 1) {
				CommentInfo c1 = info.getCommentInfoList().get(0);
				holder.commnent1Layout.setVisibility(View.VISIBLE);
				holder.userAvatar1Image.setTag(USER1_AVATER_OFFSET + position);
				setImageView(holder.userAvatar1Image, c1.getAvatarUrl(),USER1_AVATER_OFFSET + position);
				holder.userComment1Text.setText(c1.getName() + " : " + c1.getWords());
			} else {
				holder.commnent1Layout.setVisibility(View.GONE);
			}
			holder.moreCommnentLayout.setTag(Integer.valueOf(COMMENT_LAYOUT_OFFSET + position));
			// The label uses the server's commentCount formatted into a string resource, so it can
			// show more comments than the three rows.
			if (info.getCommentNum() > 0) {
				holder.moreCommnentLayout.setVisibility(View.VISIBLE);
				holder.moreCommentText.setText(getString(SystemUtils.getStringResourceId(2131165446), info.getCommentNum()));
			} else {
				holder.moreCommnentLayout.setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	/**
	 * Holds a row's child views so that recycled rows skip the tag lookups; it is stored as the
	 * row view's tag.
	 */
	public final class ViewHolder {
		public ImageView photoImage;
		public ImageView loveImage;
		public TextView loveNumText;
		public ImageView roseImage;
		public TextView roseNumText;
		public RelativeLayout voiceLayout;
		public TextView voiceSecondText;
		public ImageView voiceStatusImage;
		public ImageView hostAvatarImage;
		public TextView uploadTimeText;
		public TextView hostNameText;
		public Button commentButton;
		public TextView picDescbText;
		public LinearLayout commnent1Layout;
		public ImageView userAvatar1Image;
		public TextView userComment1Text;
		public LinearLayout commnent2Layout;
		public ImageView userAvatar2Image;
		public TextView userComment2Text;
		public LinearLayout commnent3Layout;
		public ImageView userAvatar3Image;
		public TextView userComment3Text;
		public LinearLayout moreCommnentLayout;
		public TextView moreCommentText;
	}

	// 设置点击事件
	private void setViewListener(View view, View.OnClickListener listener,boolean visOrInvis, boolean clickable) {
		if (view != null) {
			if (visOrInvis) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
			if (clickable) {
				view.setOnClickListener(listener);
			} else
				view.setClickable(false);
		}
	}

	/**
	 * A finished clip goes through stopPlaySound, which resets the row icon and clears the current
	 * position.
	 */
	private MediaPlayer.OnCompletionListener pComListen = new MediaPlayer.OnCompletionListener()
	{
		public void onCompletion(MediaPlayer mp)
		{
			stopPlaySound();
		}
	};

	/**
	 * Any earlier clip is stopped first. prepare runs synchronously on the main thread, and the
	 * position and the animation are set only after start succeeds. If any step throws, the
	 * exception is printed and currentPlayPosition stays -1.
	 */
	private void PlaySound(String path, int pos)
	{
		if (currentPlayPosition != -1)
		{
			stopPlaySound();
		}
		try
		{
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			isplaying = true;
			currentPlayPosition = pos;
			if (currentPlayPosition != -1)
			{
				ImageView v = (ImageView) mRootView.findViewWithTag(VOICE_STATUS_OFFSET + currentPlayPosition);
				if (null != v)
				{
					v.setBackgroundResource(R.anim.a_btn_audio_loading);
					mAnim = (AnimationDrawable) v.getBackground();
					mAnim.start();
				}
			}
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * stop is called only after a successful start, since calling it on a player that was never
	 * started is not a valid state change. The icon of the current row is reset through its tag
	 * before the position is cleared.
	 */
	public void stopPlaySound()
	{
		if (isplaying)
		{
			mMediaPlayer.stop();
		}
		if (mAnim != null)
		{
			mAnim.stop();
			mAnim = null;
		}

		if (currentPlayPosition != -1)
		{
			ImageView v = (ImageView) mRootView.findViewWithTag(VOICE_STATUS_OFFSET + currentPlayPosition);
			if (null != v)
			{
				v.setBackgroundResource(R.drawable.a_voice_stop);
			}
		}
		isplaying = false;
		currentPlayPosition = -1;
	}

	/**
	 * The position is recorded before the download finishes. The row then shows the loading
	 * animation, and the handler can check that the finished download still matches the current
	 * row.
	 */
	private void downLoadSound(String path, int pos)
	{
		if (currentPlayPosition != -1)
			stopPlaySound();
		final DownloadFileThread dfThr = new DownloadFileThread(path, pos);
		new Thread(dfThr).start();
		currentPlayPosition = pos;
		ImageView v = (ImageView) mRootView.findViewWithTag(VOICE_STATUS_OFFSET + currentPlayPosition);
		if (null != v)
		{
			v.setBackgroundResource(R.anim.a_btnloading);
			mAnim = (AnimationDrawable) v.getBackground();
			mAnim.start();
		}
	}

	/**
	 * Downloads on a background thread. The row position always goes into the message bundle, and
	 * the file path is added only when the download returns one.
	 */
	class DownloadFileThread implements Runnable
	{
		private String url;
		private String filepath;
		private int position;

		public DownloadFileThread(String url, int pos)
		{
			this.url = url;
			this.position = pos;
		}

		public void run()
		{
			filepath = DownLoadFile.downloadfile(url);
			if (null != handler)
			{
				Message message = handler.obtainMessage();
				message.arg1 = REQUEST_DOWNLOAD_AMR;
				Bundle bundle = new Bundle();
				if (filepath != null)
				{
					bundle.putString("filepath", filepath);
					bundle.putInt("position", position);
					message.setData(bundle);
					message.what = 1;
				} else
				{
					bundle.putInt("position", position);
					message.setData(bundle);
					message.what = 0;
				}
				if (handler != null)
				{
					handler.sendMessage(message);
				}
			}
		}
	}

	/**
	 * Without a network the optimistic toggle is undone: flag 1 means the photo was just loved, so
	 * it goes back to not loved and its count drops by one. For example, a count of 4 goes to 5 on
	 * the tap and back to 4 here.
	 */
	private void requestPhotoLoveFromServer(final int photoId, final int flag) {
		if (HttpTools.getNetworkStatus(this) == 0) {
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
			for (PhotoCommentInfo info : mPhotoCommentArray) {
				if (info.getPhotoId() == photoId) {
					info.setIsLoved(flag == 1 ? 0 : 1);
					info.setLovenum(info.getLovenum() + (flag == 1 ? -1 : 1));
				}
			}
			mAdapter.notifyDataSetChanged();
		} else {
			// Id and flag are copied into fields. The worker thread builds the request from the
			// final parameters.
			mPhotoLoveId = photoId;
			mPhotoLoveFlag = flag;
			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.arg1 = REQUEST_PHOTO_LOVE;
					JSONObject json = ProtocolUtils.getPhotoLoveJsonObject(mMyUid, photoId, flag);
					Log.d(Tag, "attention: ACID =1067  json = " + json);
					String result = HttpTools.post(mContext, ProtocolUtils
							.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_PHOTO_LOVE),
							json.toString(), CommonData.getUserInfo(mContext).sessionId);
					if (result != null && !result.equals("")) {
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					} else {
						msg.what = 0;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}
	
	private void showToast(String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Restarts paging from index 0; because mHeaderOrFooter is 1, the reply replaces the list
	 * without showing the waiting dialog.
	 */
	public void onHeaderRefresh(PullToRefreshView view) {
		mHeaderOrFooter = 1;
		mStartIndex = 0;
		mUpdatedNumber = 0;
		getData();
	}

	/**
	 * Moves the start past the photos already received and resets the counter. After pages of 5
	 * and 5, the next request starts at 10, and the reply is appended because mHeaderOrFooter is
	 * 2.
	 */
	public void onFooterRefresh(PullToRefreshView view) {
		mHeaderOrFooter = 2;
		mStartIndex += mUpdatedNumber;
		mUpdatedNumber = 0;
		getData();
	}
}
