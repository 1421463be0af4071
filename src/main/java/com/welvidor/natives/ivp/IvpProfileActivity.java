/*
 * Shows one user's profile page: it reads a uid and nickname from the launching intent, fetches
 * the full profile on a worker thread, parses the JSON reply into the shared mUserProfileInfo and
 * posts a message to mHandler, which then calls updateUI on the main thread. Following or
 * unfollowing works the same way: requestAttention posts to the server off the main thread,
 * notifyAttentionStatus flips the followed flag on success, and the handler shows a toast and
 * redraws the follow button. Each request opens a waiting dialog first, and the handler removes it
 * when the result arrives. Remote images go through AsyncImageLoader, whose callback finds its
 * target ImageView by a tag made of URL plus position that setImageByUrl puts on the view.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.entity.PhotoInfo;
import com.welvidor.natives.ivp.entity.UserProfileInfo;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息页面
 */
public class IvpProfileActivity extends Activity implements
        View.OnClickListener , AdapterView.OnItemClickListener{
    /**
     * Log tag for this screen; notifyUserData logs under the same text written out as a literal.
     */
    private final String TAG = "ProfileActivity";

    // handler 中的消息标识
    private static final int MESSAGE_GETUSERINFO_SUCCESS = 1;

    /**
     * Sent when the profile fetch fails; arg1 is 0 for transport or parse errors, otherwise the
     * server code, and for unlisted codes obj holds the server's message text.
     */
    private static final int MESSAGE_GETUSERINFO_FAIL = 2;

    /**
     * Sent after a follow or unfollow request succeeds; by then notifyAttentionStatus has already
     * flipped the followed flag, so the handler reads the new state.
     */
    private static final int MESSAGE_CHAGEFOLLOWSTATUS_SUCCESS = 3;

    /**
     * Sent when a follow or unfollow request fails; arg1 and obj follow the same convention as
     * MESSAGE_GETUSERINFO_FAIL.
     */
    private static final int MESSAGE_CHAGEFOLLOWSTATUS_FAIL = 4;

    /**
     * Waiting dialog for the profile fetch; cancelling it finishes the activity, because the page
     * has nothing to show without data.
     */
    private static final int DIALOG_WAITING = 100;

    /**
     * Waiting dialog for a follow or unfollow request; it has no cancel listener, so cancelling it
     * leaves the page open.
     */
    private static final int DIALOG_WAITING_FOLLOW = 101;
    
    private ImageView mAvatarImg;
    
    private ImageView mVipImg;

    private TextView mNameText;

    private ImageView mLevelImg;

    private ImageView mSocietiesImg;

    private TextView mSocietiesText;

    private RelativeLayout mFocusGroup;

    private Button mBackButton;

    private Button mBtnCharge;

    private TextView mTitle;

    private TextView mFollowed;

    private TextView mFollowText;

    private TextView mFansText;

    /**
     * Set to true only by the handler when a fetch succeeds; updateUI changes the level badge only
     * once this is set.
     */
    private boolean isUserDataLoaded = false;
    
    /**
     * Written by the worker threads in notifyUserData and notifyAttentionStatus before they post
     * to mHandler, and read on the main thread by updateUI, onClick and the adapter.
     */
    private UserProfileInfo mUserProfileInfo;

    /**
     * Loads bitmaps by URL; its listener puts each result into the view tagged with URL plus
     * position.
     */
    private AsyncImageLoader mImageLoader;

    /**
     * Uid of the signed-in viewer, taken from CommonData; onClick treats a value of 0 or less as
     * not signed in, and onResume refetches when it changes.
     */
    private int mMyUid;

    /**
     * Root of the inflated layout; every view is found by its string tag under it, including the
     * image targets of the loader callback.
     */
    private View rootView;

    private LinearLayout mHostOrgLayout;

    private LinearLayout mHostLvlLayout;

    private TextView mCurHostExp;

    private TextView mNextHostExp;

    private TextView mCurRichExp;

    private TextView mNextRichExp;

    private ImageView mCurHostLvl;

    private ImageView mNextHostLvl;

    private ImageView mCurRichLvl;

    private ImageView mNextRichLvl;

    private ProgressBar mHostLvlPB;

    private ProgressBar mRichLvlPB;

    /**
     * Room notice section; shown only for hosts.
     */
    private LinearLayout mNotifyLayout;

    private TextView mRoomNotification;

    /**
     * Link to the host's zone; hidden until updateUI sees that the profile belongs to a host.
     */
    private LinearLayout enterZoneLayout;

    /**
     * Caches the two image views of one photo grid cell so that a recycled cell does not repeat
     * the tag lookups.
     */
    private class ViewHolder{
        ImageView image_picture;
        ImageView image_live;
    }
    
	/**
	 * Holder shared by all grid cells; getView reassigns it on every call, so it is valid only
	 * inside that call.
	 */
	private ViewHolder mHolder;

    /**
     * Binds every view by its layout tag and hides the host-only sections until data says
     * otherwise. It then seeds the profile from the intent extras, sets up the image loader, and
     * starts the fetch when a uid was given.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before anything else so that getUserInfo sends the viewer's uid and onResume has a
        // value to compare against.
        mMyUid = CommonData.getUserInfo(IvpProfileActivity.this).uid;
        // Inflated with no parent; rootView is kept because all later lookups go through
        // findViewWithTag on it.
        rootView = LayoutInflater.from(IvpProfileActivity.this).inflate(
                R.layout.activity_ivp_profile, null);
        setContentView(rootView);

        // 初始化标题栏
        mTitle = (TextView) rootView.findViewWithTag("titletext");

        mBackButton = (Button) rootView.findViewWithTag("backButton");

        mBackButton.setOnClickListener(this);

        mAvatarImg = (ImageView) rootView.findViewWithTag("img_headprotrait");

        mLevelImg = (ImageView) rootView.findViewWithTag("img_level");
        
        mVipImg = (ImageView) rootView.findViewWithTag("img_vip");

        mNameText = (TextView) rootView.findViewWithTag("tv_nickname");

        mFollowed = (TextView) rootView.findViewWithTag("tv_followed");

        // Follow button area; onClick routes it by its tag "focus_group", and resetButtonStatus
        // switches it on or off.
        mFocusGroup = (RelativeLayout) rootView.findViewWithTag("focus_group");
        mFocusGroup.setOnClickListener(this);
        enterZoneLayout = (LinearLayout) rootView.findViewWithTag("enterZone");
        // Hidden here and made visible only by updateUI for hosts.
        enterZoneLayout.setVisibility(View.GONE);
        enterZoneLayout.setOnClickListener(this);

        mBtnCharge = (Button) rootView.findViewWithTag("btnCharge");
        mBtnCharge.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        // Host level panel; it stays hidden for users who are not hosts.
        mHostLvlLayout = (LinearLayout) rootView.findViewWithTag("hostLvlLayout");
        mHostLvlLayout.setVisibility(View.GONE);
        mCurHostExp = (TextView) rootView.findViewWithTag("tvCurrentHostExp");
        mNextHostExp = (TextView) rootView.findViewWithTag("tvNextHostExp");
        mCurRichExp = (TextView) rootView.findViewWithTag("tvCurrentRichExp");
        mNextRichExp = (TextView) rootView.findViewWithTag("tvNextRichExp");
        mCurHostLvl = (ImageView) rootView.findViewWithTag("curHostLvl");
        mNextHostLvl = (ImageView) rootView.findViewWithTag("nextHostLvl");
        mHostLvlPB = (ProgressBar) rootView.findViewWithTag("hostLvlPB");
        mCurRichLvl = (ImageView) rootView.findViewWithTag("curRichLvl");
        mNextRichLvl = (ImageView) rootView.findViewWithTag("nextRichLvl");
        mRichLvlPB = (ProgressBar) rootView.findViewWithTag("richLvlPB");
        
        // Hidden until a host profile is loaded.
        mNotifyLayout = (LinearLayout) rootView.findViewWithTag("notifyLayout");
        mNotifyLayout.setVisibility(View.GONE);
        mRoomNotification = (TextView)rootView.findViewWithTag("tv_roomNotification");

        LinearLayout followLayout = (LinearLayout) rootView
                .findViewWithTag("follow_group");
        followLayout.setOnClickListener(this);

        LinearLayout fansLayout = (LinearLayout) rootView
                .findViewWithTag("fans_group");
        fansLayout.setOnClickListener(this);

        mFollowText = (TextView) rootView.findViewWithTag("tv_follow");

        mFansText = (TextView) rootView.findViewWithTag("tv_fans");

        // Hidden here; updateUI shows it only for a host whose mass id is nonzero.
        mHostOrgLayout = (LinearLayout) rootView
                .findViewWithTag("host_org_group");

        mHostOrgLayout.setVisibility(View.GONE);

        mHostOrgLayout.setOnClickListener(this);

        mSocietiesText = (TextView) rootView.findViewWithTag("tv_societies");

        mSocietiesImg = (ImageView) rootView.findViewWithTag("image_societies");

        // Starts with an empty photo list so the grid adapter and onItemClick have a non-null list
        // before any data arrives.
        mUserProfileInfo = new UserProfileInfo();
        mUserProfileInfo.setPhotoList(new ArrayList<PhotoInfo>());

        
        // The caller passes "uid" and "nickname"; Bundle.getInt returns 0 for a missing key, which
        // later skips the fetch.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mUserProfileInfo.setUid(bundle.getInt("uid"));
            mUserProfileInfo.setNickname(bundle.getString("nickname"));
        }

        // 初始化异步图像加载
        mImageLoader = new AsyncImageLoader(new OnImageLoadListener() {

            @Override
            public void ImageLoadFinished(Bitmap bitmap, String imageURL,
                    int position) {
                Log.d(TAG, "ImageLoadFinished ," + "bitmap:" + bitmap
                        + "----imageURL:" + imageURL + "----position:"
                        + position);
                // Returns null once the view has been given another tag or has left rootView, and
                // the result is then dropped.
                ImageView iv = (ImageView) rootView.findViewWithTag(imageURL + position);
                // Skips failed loads and bitmaps that were already recycled, since drawing a
                // recycled bitmap throws.
                if (iv != null && bitmap != null) {
					if(!bitmap.isRecycled()){
						iv.setImageBitmap(bitmap);
					}
				}

            }
        });

        // 获取用户信息

        if (mUserProfileInfo.getUid() != 0) {
            // With uid 0, because no extras were passed or "uid" was missing, nothing is fetched
            // and the page keeps its hidden defaults.
            getUserInfo();
        }

    }

    /**
     * Pairs MobclickAgent.onResume with the onPause call below, and refetches the profile when the
     * signed-in uid differs from the one stored earlier.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (mMyUid != CommonData.getUserInfo(IvpProfileActivity.this).uid) {
            // Updated before getUserInfo so the new request carries the current viewer's uid, and
            // so the next resume does not fetch again.
            mMyUid = CommonData.getUserInfo(IvpProfileActivity.this).uid;
            getUserInfo();
        }
    }

    /**
     * Runs on the main thread from mHandler after a successful fetch, and copies every field of
     * mUserProfileInfo into the views.
     */
    private void updateUI() {
        mTitle.setText(mUserProfileInfo.getNickname());
        // A vip value above 0 shows the matching badge; 0 or less hides it.
        if(mUserProfileInfo.getVip()>0){
        	mVipImg.setVisibility(View.VISIBLE);
        	mVipImg.setImageResource(UserLevelUtils.getVipLevelDrawableID(mUserProfileInfo.getVip()));
        }else{
        	mVipImg.setVisibility(View.GONE);
        }
        mNameText.setText(mUserProfileInfo.getNickname());
        // Host experience, shown as current and next-level values, with icons for this level and a
        // gray icon for the next one.
        if (mUserProfileInfo.isHost()) {
                mHostLvlLayout.setVisibility(View.VISIBLE);
                mCurHostExp.setText("" + mUserProfileInfo.getHostExp());
                mNextHostExp.setText("" + mUserProfileInfo.getNextHostExp());
                mCurHostLvl.setImageResource(UserLevelUtils
                                .getHostLevelDrawableID(mUserProfileInfo
                                                .getLevel()));
                mNextHostLvl.setImageResource(UserLevelUtils
                                .getHostGrayLevelDrawableID(mUserProfileInfo
                                                .getLevel() + 1));
                // Percent toward the next host level, using integer division; for example 250 *
                // 100 / 1000 gives 25. When the server reported no next level, notifyUserData set
                // the next value equal to the current one, so the bar reads 100.
                mHostLvlPB
                                .setProgress((int) (mUserProfileInfo.getHostExp()
                                                * 100 / mUserProfileInfo
                                                .getNextHostExp()));
        }

        // Rich experience is shown for every user, host or not.
        mCurRichExp.setText("" + mUserProfileInfo.getRichExp());
        mNextRichExp.setText("" + mUserProfileInfo.getNextRichExp());
        mCurRichLvl.setImageResource(UserLevelUtils
                .getRichLevelDrawableID(mUserProfileInfo.getRichLevel()));
        mNextRichLvl.setImageResource(
                UserLevelUtils.getRichGrayLevelDrawableID(mUserProfileInfo
                        .getRichLevel() + 1));
        // Same percentage rule as the host bar: richExp * 100 / nextRichExp, truncated to an int.
        mRichLvlPB
                .setProgress((int) (mUserProfileInfo.getRichExp() * 100 / mUserProfileInfo
                        .getNextRichExp()));

        // Zone link, room notice and mass group are host-only; for other users the mass group is
        // hidden again.
        if (mUserProfileInfo.isHost()) {
        	enterZoneLayout.setVisibility(View.VISIBLE);
        	
            mNotifyLayout.setVisibility(View.VISIBLE);
            // The notice text is changed only when one was parsed; otherwise the layout's default
            // text stays.
            if (null != mRoomNotification && null != mUserProfileInfo.getPnotice()) {
                    mRoomNotification.setText(mUserProfileInfo.getPnotice());
            }
        	
            // A mass id of 0 means the host belongs to no mass, so the group stays hidden.
            if (mUserProfileInfo.getMassId() != 0) {
                    mHostOrgLayout.setVisibility(View.VISIBLE);
                    if (mSocietiesImg != null
                                    && mUserProfileInfo.getMassLogoUrl() != null) {
                            setImageByUrl(mSocietiesImg,
                                            mUserProfileInfo.getMassLogoUrl(), 0);
                    }
                    if (mSocietiesText != null
                                    && mUserProfileInfo.getMassName() != null) {
                            mSocietiesText.setText(mUserProfileInfo.getMassName());
                    }  
            } else {
                mHostOrgLayout.setVisibility(View.GONE);
            }

        } else {
            mHostOrgLayout.setVisibility(View.GONE);
        }

        // Loads the avatar with position 0; the loader callback matches it by URL plus "0".
        if (mUserProfileInfo.getAvatarUrl() != null && mAvatarImg != null) {
            setImageByUrl(mAvatarImg, mUserProfileInfo.getAvatarUrl(), 0);
        }

        // The main level badge shows the host level for hosts and the rich level for everyone
        // else.
        int lvlImageID;
        if (!mUserProfileInfo.isHost()) {
            lvlImageID = UserLevelUtils
                    .getRichLevelDrawableID(mUserProfileInfo.getRichLevel());
        } else {
            lvlImageID = UserLevelUtils
                    .getHostLevelDrawableID(mUserProfileInfo.getLevel());
        }

        if (mLevelImg != null && isUserDataLoaded) {
            mLevelImg.setImageResource(lvlImageID);
        }

        // Redraws the follow button from the freshly loaded followed flag.
        resetButtonStatus();

        // Count of users this profile follows; onClick opens the list only when it is above 0.
        if (mFollowText != null) {
            mFollowText.setText(String.valueOf(mUserProfileInfo.getFollowedNum()));
        }

        if (mFansText != null) {
            mFansText.setText(String.valueOf(mUserProfileInfo.getFansNum()));
        }

    }

    /**
     * Every registered view carries a string tag from the layout, and this method branches on that
     * tag.
     */
    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        Log.d(TAG, "onClick ," + "tag :" + tag);

        // Opens the mass details page; the logo URL goes under the key "imaUrl", which the
        // receiving activity must read under that name.
        if (tag.equals("host_org_group")) {
            Intent it = new Intent(IvpProfileActivity.this,
                    IvpSocietiesInformationActivity.class);
            it.putExtra("massName", mUserProfileInfo.getMassName());
            it.putExtra("massId", mUserProfileInfo.getMassId());
            it.putExtra("imaUrl", mUserProfileInfo.getMassLogoUrl());
            startActivity(it);
        } else if (tag.equals("follow_group")) {
            // Logs an analytics event first; then, with 0 or fewer followed users, only a toast is
            // shown instead of an empty list.
            MobclickAgent.onEvent(this, "ivp_hostinfo_followlist",
                    MobclickAgentEvent.getParam(this));

            // 转到关注列表页面
            if (mUserProfileInfo.getFollowedNum() <= 0) {
                Toast.makeText(
                        IvpProfileActivity.this,
                        SystemUtils.getStringResourceId(R.string.ITxt_no_follow),
                        Toast.LENGTH_SHORT).show();
            } else {
                Intent it = new Intent(IvpProfileActivity.this,
                        IvpFollowActivity.class);
                it.putExtra("uid", mUserProfileInfo.getUid());
                // The list page is told which list to show by type: 1 here for users this profile
                // follows, 0 in the fans branch.
                it.putExtra("type", 1);
                startActivity(it);
            }
        } else if (tag.equals("fans_group")) {

            MobclickAgent.onEvent(this, "ivp_hostinfo_fanslist",
                    MobclickAgentEvent.getParam(this));
            // 转到粉丝列表页面
            if (mUserProfileInfo.getFansNum() <= 0) {
                Toast.makeText(
                        IvpProfileActivity.this,
                        SystemUtils.getStringResourceId(R.string.ITxt_no_fans),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Same list page as the follow branch, with type 0 for the fans of this profile.
                Intent it = new Intent(IvpProfileActivity.this,
                        IvpFollowActivity.class);
                it.putExtra("uid", mUserProfileInfo.getUid());
                it.putExtra("type", 0);
                startActivity(it);
            }
        } else if ("focus_group".equals(tag)) {
            MobclickAgent.onEvent(this, "ivp_hostinfo_follow",
                    MobclickAgentEvent.getParam(this));

            // A viewer who is not signed in is sent to the login page instead of sending a
            // request.
            if (mMyUid <= 0) {
                Intent it = new Intent(IvpProfileActivity.this,
                        IvpUserLoginActivity.class);
                startActivity(it);
            } else {
                requestAttention();
            }
        } else if ("backButton".equals(tag)) {
            this.finish();
        }else if("enterZone".equals(tag)){
        	// Opens the host zone with "hostId" and "nickName"; note the capital N, unlike the
        	// "nickname" key used by onItemClick.
        	Intent it = new Intent(this,IvpHostZoneActivity.class);
        	it.putExtra("hostId", mUserProfileInfo.getUid());
        	it.putExtra("nickName", mUserProfileInfo.getNickname());
        	startActivity(it);
        }

    }

    /**
     * Opens the full-size image viewer with the whole photo list and the tapped index, so the
     * viewer can page through every photo.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        MobclickAgent.onEvent(this, "ivp_hostinfo_cli_photos",
                MobclickAgentEvent.getParam(this));
        // 进入大图
        Intent it = new Intent(IvpProfileActivity.this,
                IvpImageSwitchActivity.class);
        // The list goes through the intent as parcelables, so PhotoInfo must be Parcelable for
        // this call to compile.
        it.putParcelableArrayListExtra("photolist",
                mUserProfileInfo.getPhotoList());
        it.putExtra("selectedId", position);
        it.putExtra("hostId", mUserProfileInfo.getUid());
        it.putExtra("nickname", mUserProfileInfo.getNickname());

        Log.d(TAG, "album clicked ," + "photolist:"
                + mUserProfileInfo.getPhotoList() + "\n selectedIndex :"
                + position);

        startActivity(it);
    }

    /**
     * Shows the follow waiting dialog, then sends the request on a new thread so the network call
     * stays off the main thread.
     */
    private void requestAttention() {

        showDialog(DIALOG_WAITING_FOLLOW);

        new Thread(new Runnable() {

            @Override
            public void run() {
                String result = "";
                // Both endpoints get the same body, built from the viewer's and the profile's
                // uids. The followed flag read on the worker thread picks the endpoint: follow
                // when it is false, unfollow when it is true.
                int followId = mUserProfileInfo.getUid();
                JSONObject json = ProtocolUtils.getFollowingObject(mMyUid,
                        followId);
                Log.d(TAG, "attention: json = " + json);
                // 如果是未关注，转到关注
                if (!mUserProfileInfo.isFollowed()) {
                    // Unlike the profile fetch, these calls send the viewer's session id.
                    result = HttpTools.post(IvpProfileActivity.this,
                            ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_ATTENSION),
                            json.toString(), CommonData
                                    .getUserInfo(IvpProfileActivity.this).sessionId);

                } else {

                    result = HttpTools.post(IvpProfileActivity.this,
                            ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_ATTENSION_DENY),
                            json.toString(), CommonData
                                    .getUserInfo(IvpProfileActivity.this).sessionId);

                }

                // Still on the worker thread; notifyAttentionStatus turns the reply into a handler
                // message.
                notifyAttentionStatus(result);

            }
        }).start();

    }

    /**
     * Called by the Activity's managed dialog support the first time showDialog is used with an
     * id. removeDialog in the handler drops the instance, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            // Cancelling the profile waiting dialog closes the whole page.
            case DIALOG_WAITING: {
                WaitingDialog dlg = new WaitingDialog(this);
                dlg.show();
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        IvpProfileActivity.this.finish();

                    }
                });
                dlg.setDialogWindowStyle();
                result = dlg;
            }
            break;
            // The follow waiting dialog is only shown and styled; the handler removes it when the
            // result comes back.
            case DIALOG_WAITING_FOLLOW: {
                WaitingDialog dlg = new WaitingDialog(this);
                dlg.show();
                dlg.setDialogWindowStyle();
                result = dlg;
            }
            break;
            // Unknown ids fall back to the Activity default.
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    /**
     * Shows the waiting dialog, then posts the viewer and target uids to the profile endpoint on a
     * new thread, with an empty session id.
     */
    private void getUserInfo() {

        showDialog(DIALOG_WAITING);

        new Thread(new Runnable() {

            @Override
            public void run() {
                JSONObject json = ProtocolUtils.getUserInfoObject(mMyUid,
                        mUserProfileInfo.getUid());
                Log.d(TAG, "profile: ACID = " + 1005 + "json = "
                        + json);
                String result = HttpTools.post(IvpProfileActivity.this,
                        ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_USER_PROFILE),
                        json.toString(), "");

                // Hands the raw reply to notifyUserData, which parses it on this worker thread
                // before messaging the handler.
                notifyUserData(result);
            }
        }).start();
    }

    /**
     * Runs on the worker thread. The replies "1", "2" and "3" from HttpTools.post count as
     * failures with arg1 0, which shows the network error toast; any other reply is parsed as JSON
     * and its "code" picks the message. data must be non-null, because equals is called on it.
     */
    private void notifyAttentionStatus(String data) {
        Message msg = new Message();
        Log.d(TAG, data);
        if (data.equals("1") || data.equals("2") || data.equals("3")) {
            Log.d(TAG, "[notifyUserActivity] error! = " + data);
            msg.what = MESSAGE_CHAGEFOLLOWSTATUS_FAIL;
            msg.arg1 = 0;
            mHandler.sendMessage(msg);
        } else {
            JSONObject json;
            try {
                json = new JSONObject(data);

                // A reply without a numeric "code" throws here and ends in the catch block as a
                // failure with arg1 0.
                int retCode = json.getInt("code");

                // Set before the switch so that 401, 10032 and unlisted codes reach the handler
                // with the real code.
                msg.arg1 = retCode;

                switch (retCode) {
                    case 200:

                        // The flag is flipped here, before the message is sent, so the handler can
                        // choose its toast from the new state. For example, a profile that was not
                        // followed gets code 200, becomes followed, and the handler shows the
                        // follow-success text.
                        msg.what = MESSAGE_CHAGEFOLLOWSTATUS_SUCCESS;

                        // 切换我的关注状态
                        mUserProfileInfo
                                .setFollowed(!mUserProfileInfo.isFollowed());

                        break;
                    // These codes make the handler show the account check toast and open the login
                    // page.
                    case 401:
                    case 10032:
                        msg.what = MESSAGE_CHAGEFOLLOWSTATUS_FAIL;
                        break;
                    // Unlisted codes carry the server's "message" for the handler to show as a
                    // toast.
                    default:
                        msg.what = MESSAGE_CHAGEFOLLOWSTATUS_FAIL;
                        msg.obj = json.getString("message");
                }

            } catch (JSONException e) {
                Log.d(TAG, "[notifyUserActivity] json exception!");
                e.printStackTrace();
                // arg1 is reset to 0 here, so the handler shows the network error toast whatever
                // code was read before the failure.
                msg.what = MESSAGE_CHAGEFOLLOWSTATUS_FAIL;
                msg.arg1 = 0;
            }
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Draws the follow button from the followed flag. Followed shows the done text, no icon and a
     * non-clickable area. Not followed shows the follow text with the heart icon and registers the
     * listener again, which also makes the view clickable.
     */
    private void resetButtonStatus() {
        if (mFollowed != null) {

            if (mUserProfileInfo.isFollowed()) {
                mFollowed.setText(SystemUtils
                        .getStringResourceId(R.string.ITxt_follow_host_done));
                mFollowed
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // Once followed, the area no longer takes clicks, so no further request can start
                // from it while the page stays open.
                mFocusGroup.setClickable(false);
            } else {
                mFollowed.setText(SystemUtils
                        .getStringResourceId(R.string.ITxt_follow_host));
                mFollowed.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.a_heart, 0);
                mFocusGroup.setOnClickListener(this);
            }
        }
    }

    /**
     * Runs on the worker thread, fills mUserProfileInfo from the reply, then sends the success or
     * failure message to mHandler.
     */
    private void notifyUserData(String data) {
        Message msg = new Message();
        // Logs at most the first 1000 characters of a long reply.
        if(data.length()>1000){
            Log.d("ProfileActivity", "userInfo:" + data.substring(0, 1000));
        }else{
            Log.d("ProfileActivity", "userInfo:" + data);
        }
        
        // Same failure replies as notifyAttentionStatus; they give arg1 0 and the network error
        // toast, after which the page closes.
        if (data.equals("1") || data.equals("2") || data.equals("3")) {
            msg.what = MESSAGE_GETUSERINFO_FAIL;
            msg.arg1 = 0;
            mHandler.sendMessage(msg);
        } else {
            try {
                JSONObject json = new JSONObject(data);

                // Any missing key or wrong type from here on throws a JSONException. The catch
                // below turns it into a failure with arg1 0, so the page shows the network error
                // toast and finishes.
                int code = json.getInt("code");
                switch (code) {
                    case 200:
                        JSONObject dataObj;

                        // getJSONObject throws when "data" is missing, so that case also ends in
                        // the catch block.
                        dataObj = json
                                .getJSONObject("data");

                        if (dataObj != null) {
                            mUserProfileInfo.setNickname(dataObj
                                    .getString("userNickname"));
                            mUserProfileInfo.setAvatarUrl(dataObj
                                    .getString("userAvatarUrl"));
                            // Integer flags from the server: exactly 1 means true, and any other
                            // value means false.
                            mUserProfileInfo.setHost(dataObj
                                    .getInt("isAuthenticated") == 1);
                            mUserProfileInfo.setUid(dataObj
                                    .getInt("zUserId"));
                            mUserProfileInfo.setRichLevel(dataObj
                                    .getInt("richLevel"));
                            mUserProfileInfo.setLocation(dataObj
                                    .getString("userLocation"));
                            mUserProfileInfo.setFollowed(dataObj
                                    .getInt("isFollowingUser") == 1);
                            // The server's "followingNum" fills the followed count shown in the
                            // follow group, and its "followedNum" fills the fans count.
                            mUserProfileInfo
                                    .setFollowedNum(dataObj.getInt("followingNum"));
                            mUserProfileInfo
                                    .setFansNum(dataObj.getInt("followedNum"));
                            mUserProfileInfo
                                    .setVip(dataObj.getInt("vip"));
                            // Clears the photo list; nothing in this parsing adds photos back to
                            // it.
                            mUserProfileInfo.getPhotoList().clear();
                            mUserProfileInfo.setRichExp(dataObj
                                    .getLong("levelamount"));
                            // A next value of -1 means no next level; copying the current amount
                            // makes the progress bar full. For example, levelamount 5000 with -1
                            // gives a next value of 5000, and 5000 * 100 / 5000 = 100.
                            if (dataObj.getInt("nextlevelamount") == -1) {
                                mUserProfileInfo
                                        .setNextRichExp(dataObj
                                                .getLong("levelamount"));
                            } else {
                                mUserProfileInfo
                                        .setNextRichExp(dataObj
                                                .getLong("nextlevelamount"));
                            }
                            mUserProfileInfo.setHostExp(dataObj
                                    .getLong("levelscore"));
                            // Same -1 rule for host experience, using levelscore as both the
                            // current and the next value.
                            if (dataObj.getInt("nextlevelscore") == -1) {
                                    mUserProfileInfo
                                                    .setNextHostExp(dataObj
                                                                    .getLong("levelscore"));
                            } else {
                                    mUserProfileInfo
                                                    .setNextHostExp(dataObj
                                                                    .getLong("nextlevelscore"));
                            }
                            // Host-only keys are read only when isAuthenticated was 1, so a reply
                            // for a user who is not a host does not need them.
                            if (mUserProfileInfo.isHost()) {
                                mUserProfileInfo.setPnotice(dataObj
                                        .getString("pnotice"));
                                mUserProfileInfo.setIntroduce(dataObj
                                        .getString("authenticationReason"));
                                mUserProfileInfo.setMassName(dataObj
                                        .getString("massName"));
                                mUserProfileInfo.setMassLogoUrl(dataObj
                                        .getString("imageUrl"));
                                mUserProfileInfo.setLive(dataObj
                                        .getInt("isLive") == 1);
                                mUserProfileInfo.setMassId(dataObj
                                        .getInt("massId"));
                                mUserProfileInfo.setMassDescription(dataObj
                                        .getString("description"));
                                mUserProfileInfo.setLevel(dataObj
                                        .getInt("level"));
                            }
                        }

                        // Success reaches the handler only after every field above was parsed
                        // without an exception.
                        msg.what = MESSAGE_GETUSERINFO_SUCCESS;
                        mHandler.sendMessage(msg);
                        break;
                    // Any other code goes to the handler with the code in arg1 and the server's
                    // "message" in obj.
                    default:
                        msg.what = MESSAGE_GETUSERINFO_FAIL;
                        msg.arg1 = code;
                        msg.obj = json.getString("message");
                        mHandler.sendMessage(msg);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // arg1 is 0 for every exception, so the user sees the network error toast.
                msg.what = MESSAGE_GETUSERINFO_FAIL;
                msg.arg1 = 0;
                mHandler.sendMessage(msg);
            }
        }

    }

    /**
     * Created as a field while the activity is built on the main thread, so the no-argument
     * Handler uses the main looper, and every handleMessage call here touches views on that
     * thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Marks the data as loaded before updateUI, because updateUI sets the level badge
                // only when that flag is true.
                case MESSAGE_GETUSERINFO_SUCCESS:
                    removeDialog(DIALOG_WAITING);
                    isUserDataLoaded = true;
                    updateUI();
                    break;
                // Every failure of the profile fetch closes the page once the toast is shown,
                // including after the login page has been started for 401 or 10032.
                case MESSAGE_GETUSERINFO_FAIL:
                    removeDialog(DIALOG_WAITING);

                    // arg1 0 means a transport or parse failure, 401 and 10032 send the user to
                    // log in, and any other code shows the server's message.
                    switch (msg.arg1) {
                        case 0:
                            Toast.makeText(
                                    IvpProfileActivity.this,
                                    SystemUtils
                                            .getStringResourceId(R.string.ITxt_network_error_please_retry),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 401:
                        case 10032:

                            Toast.makeText(
                                    IvpProfileActivity.this,
                                    SystemUtils
                                            .getStringResourceId(R.string.ITxt_account_verify),
                                    Toast.LENGTH_SHORT).show();
                            Intent it = new Intent(IvpProfileActivity.this,
                                    IvpUserLoginActivity.class);
                            startActivity(it);
                            break;
                        default:
                            String error = (String) msg.obj;
                            Toast.makeText(IvpProfileActivity.this, error,
                                    Toast.LENGTH_SHORT).show();
                    }

                    // Runs after whichever toast branch was taken above.
                    IvpProfileActivity.this.finish();
                    break;

                // The toast follows the flag that was already flipped: followed means a follow
                // succeeded, otherwise an unfollow did.
                case MESSAGE_CHAGEFOLLOWSTATUS_SUCCESS:
                    removeDialog(DIALOG_WAITING_FOLLOW);
                    if (mUserProfileInfo.isFollowed()) {
                        Toast.makeText(
                                IvpProfileActivity.this,
                                SystemUtils
                                        .getStringResourceId(R.string.ITxt_follow_host_suc),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(
                                IvpProfileActivity.this,
                                SystemUtils
                                        .getStringResourceId(R.string.ITxt_cancel_follow_host_suc),
                                Toast.LENGTH_SHORT).show();
                    }
                    // Redraws the button so its text, icon and clickability match the new state.
                    resetButtonStatus();
                    break;
                // Unlike a failed profile fetch, a failed follow keeps the page open, and the
                // followed flag is not changed.
                case MESSAGE_CHAGEFOLLOWSTATUS_FAIL:
                    removeDialog(DIALOG_WAITING_FOLLOW);
                    switch (msg.arg1) {
                        case 0:
                            Toast.makeText(
                                    IvpProfileActivity.this,
                                    SystemUtils
                                            .getStringResourceId(R.string.ITxt_network_error_please_retry),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 401:
                        case 10032:

                            Toast.makeText(
                                    IvpProfileActivity.this,
                                    SystemUtils
                                            .getStringResourceId(R.string.ITxt_account_verify),
                                    Toast.LENGTH_SHORT).show();
                            Intent it = new Intent(IvpProfileActivity.this,
                                    IvpUserLoginActivity.class);
                            startActivity(it);
                            break;
                        default:
                            String error = (String) msg.obj;
                            if (mUserProfileInfo.isFollowed()) {
                                Toast.makeText(
                                        IvpProfileActivity.this,
                                        error,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(IvpProfileActivity.this, error,
                                        Toast.LENGTH_SHORT).show();
                            }

                            break;
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Uses a cached bitmap at once when one exists and has not been recycled. Otherwise it starts
     * an async load and tags the view with URL plus position, so the loader callback can find it.
     * Null views or URLs are ignored.
     */
    private void setImageByUrl(ImageView iv, String imgUrl, int position) {
        if (iv == null || imgUrl == null) {
            return;
        }
        Bitmap bitmap = mImageLoader.loadBitmapFromCache(imgUrl);
        if (bitmap != null && !bitmap.isRecycled()) {
            iv.setImageBitmap(bitmap);
        } else {
            // The load is started before the tag is set; the callback looks the view up by tag
            // only when the load finishes.
            mImageLoader.loadBitmap(imgUrl, position);
            // A later call on the same view with another URL or position replaces this tag, so a
            // result for the older URL no longer finds the view.
            iv.setTag(imgUrl + position);
        }
    }

    /**
     * Pairs with MobclickAgent.onResume in onResume.
     */
    @Override
    protected void onPause()
    {
            super.onPause();
            MobclickAgent.onPause(this);
    }

    /**
     * Photo grid adapter that shows at most 8 photos in square cells, each sized to a quarter of
     * the grid width.
     */
    class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Capped at 8 cells; for example, 12 photos show as 8.
            int count = mUserProfileInfo.getPhotoList().size();
            if (count > 8) {
                count = 8;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id; getItem returns no object.
            return position;
        }


        /**
         * A cell is reused only when it carries a ViewHolder tag; any other view is replaced with
         * a freshly inflated cell.
         */
        @SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null || convertView.getTag() == null) {
                mHolder = new ViewHolder();
                convertView = LayoutInflater.from(IvpProfileActivity.this).inflate(R.layout.a_grad_host_item, null);
                mHolder.image_live = (ImageView) convertView.findViewWithTag("live");
                mHolder.image_picture = (ImageView) convertView.findViewWithTag("gridItem");
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            // The live marker is hidden in every cell.
            mHolder.image_live.setVisibility(View.GONE);
            if (position < mUserProfileInfo.getPhotoList().size()) {
                    String imgUrl = mUserProfileInfo.getPhotoList()
                                    .get(position).getSmallUrl();
                    if (imgUrl != null) {
                        setImageByUrl(mHolder.image_picture, imgUrl, position);
                    }
            }
            // Sized only after the grid has been measured; before that, the width is 0 and the
            // cell keeps its inflated size.
            if (parent.getMeasuredWidth() != 0) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                displayMetrics = IvpProfileActivity.this.getResources().getDisplayMetrics();
                float density = displayMetrics.density;
                // Four square cells share the width minus 3dp. For example, a 1080px grid at
                // density 3 gives (1080 - 9) / 4 = 267.75, which truncates to 267px.
                int width = (int) ((parent.getMeasuredWidth() - density * 3) / 4);
                convertView.setLayoutParams(new AbsListView.LayoutParams(width,width));
            }
            return convertView;
        }
    }
}
