/*
 * Shows the signed-in user's own profile. From here the user can edit it, open the follow and fan
 * lists, recharge and add photos. On resume it fetches the profile on a background thread and
 * hands the JSON text to the main-thread handler. The text is parsed into a MyProfile and an
 * optional MassInfo, and UpdateProfile then pushes those values into views found by string tags.
 * Photo uploads go through a chooser dialog, the camera or gallery, and then an upload screen
 * whose returned list fills the grid. Several click actions check mMyProfile and do nothing until
 * a profile has loaded.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.entity.PhotoInfo;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click and grid-item listener: onClick routes tagged views, and onItemClick
 * opens the photo viewer.
 */
public class IvpMyProfileActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener 
{
	
	/**
	 * ComTag
	 */
	private static final String TAG	= "IvpMyProfileActivity"; 
	
	/**
	 * Layout
	 */
	private View rootView;
	private Button mBtnCharge;
	private LinearLayout profifleLayout;//个人信息
	private ImageView mHeadprotraitImg;
	private ImageView mLevelImg;//等级图标
	private ImageView mVipImg;//VIP图标
	private TextView mNickText;//昵称
	private TextView mFollowText;//关注数
	private TextView mFansText;//粉丝数
	private TextView mVirtualCurrencyText;//虚拟币
	private TextView mSocietiesText;//所属公会
	private TextView mRoomNotification;//房间通告
	private ImageView mSocietiesImg;//公会图标
	private LinearLayout enterZoneLayout;//进入主播专区
	private LinearLayout mHostLvlLayout;//主播等级
	private TextView mCurHostExp;//主播
	private TextView mNextHostExp;//主播
	private TextView mCurRichExp;//富豪
	private TextView mNextRichExp;//富豪
	private ImageView mCurHostLvl;//主播等级
	private ImageView mNextHostLvl;//主播等级
	private ProgressBar mHostLvlPB;//主播等级经验条
	private ImageView mCurRichLvl;//富豪等级
	private ImageView mNextRichLvl;//富豪等级
	private ProgressBar mRichLvlPB;//富豪等级经验条
	private LinearLayout mNotifyLayout;
	private LinearLayout mHostOrgLayout;
	private TextView mNoPictrueText;
	
	/**
	 * Null until the first profile parse; click handlers, onActivityResult and onSaveInstanceState
	 * read it.
	 */
	private MyProfile mMyProfile;
	/**
	 * Cleared on each parse and set only for authenticated users whose massId is non-zero; the
	 * society row and its click depend on it.
	 */
	public MassInfo mMassInfo;
	/**
	 * Uid the current profile was loaded for; onResume compares it with the stored user so an
	 * account switch triggers a reload.
	 */
	private int mMyUid;
	/**
	 * Filled only from the upload screen's result; while it is null the grid has no cells.
	 */
	public ArrayList<PhotoInfo> mPhotoList;
	/**
	 * Request codes for startActivityForResult, together with the three below; onActivityResult
	 * switches on them, so all five must stay distinct.
	 */
	private static final int REQUEST_CODE_MODIFY = 1001;
	private static final int REQUEST_CODE_CHARGE = 1002;
	private GridAdapter gadapter;
	private Dialog dialog;
	protected static final int TAKEPICTUREBYCAMARA = 1003;
	protected static final int FROMPHOTOES = 1004;
	protected final static int UPLOADPICURESUCCESS = 1005;
	private ListView list;
	/**
	 * Holder of the cell most recently bound by GridAdapter.getView; overwritten on every call.
	 */
	private ViewHolder mHolder;
	/**
	 * File name the camera writes to in external storage; kept in saved state so the result can
	 * still find the file if the activity is recreated while the camera is open.
	 */
	private String mImageName;//照片名称
	/**
	 * Upload URL restored from saved state; used only while mMyProfile is null.
	 */
	private String mUploadUrl;
	/**
	 * Created lazily by setImageView and shared by the avatar, the society logo and the grid
	 * cells.
	 */
	private AsyncImageLoader mImageLoad;
	/**
	 * constant
	 */
	// handler message code
	private static final int MESSAGE_CODE_NET_ERROR	= 0;
	private static final int MESSAGE_CODE_PROFILE	= 1;
	private static final int MESSAGE_CODE_EXCHANGE	= 2;
	
	/**
	 * handler
	 */
	private Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// This handler is built as a field on the main thread, so results posted by the
			// request thread are handled and shown on the UI thread.
			switch (msg.what) 
			{
				case MESSAGE_CODE_NET_ERROR:
					showToast(getString(SystemUtils.getStringResourceId(2131165366)));
					break;
					
				case MESSAGE_CODE_PROFILE:
					// obj carries the raw response text; only MESSAGE_CODE_PROFILE messages set
					// it.
					String result = (String) msg.obj;
					Log.d(TAG, "profile result = " + result);
					notifyProfileInfoResult(result);
					break;
					
				default:
					break;
			}
		}
	};

	/**
	 * other
	 */
	private Toast toast = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Restores the camera file name and upload URL written by onSaveInstanceState; on a first
		// launch both stay null.
		if(null != savedInstanceState)
		{
			mImageName = savedInstanceState.getString("imageName");
			mUploadUrl = savedInstanceState.getString("uploadUrl");
		}
		// Views are looked up by string tag rather than id, so every tag used below must exist in
		// this layout.
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_my_profile, null);
		setContentView(rootView);
		
		Button btnBack = (Button) rootView.findViewWithTag("btn_back");
		btnBack.setOnClickListener(this);
		
		profifleLayout = (LinearLayout) rootView.findViewWithTag("profile_group");
		profifleLayout.setOnClickListener(this);
		
		mHeadprotraitImg = (ImageView) rootView.findViewWithTag("img_headprotrait");
		mLevelImg = (ImageView) rootView.findViewWithTag("img_level");
		mVipImg = (ImageView) rootView.findViewWithTag("img_vip");
		mNickText = (TextView) rootView.findViewWithTag("tv_nickname");
		enterZoneLayout = (LinearLayout) rootView.findViewWithTag("enterZone");
		// Host-only sections start hidden; UpdateProfile shows them once the profile marks the
		// user as authenticated.
		enterZoneLayout.setVisibility(View.GONE);
		enterZoneLayout.setOnClickListener(this);
		mVirtualCurrencyText = (TextView)rootView.findViewWithTag("tv_virtual_currency");
        mBtnCharge= (Button)rootView.findViewWithTag("btnCharge");
		// This button opens the payment chooser at once, without waiting for a profile and without
		// a result callback, unlike the charge_group branch of onClick.
		mBtnCharge.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IvpMyProfileActivity.this,IvpChoosePayWayActivity.class));
			}
		});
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
		
		mNotifyLayout = (LinearLayout) rootView.findViewWithTag("notifyLayout");
		mNotifyLayout.setVisibility(View.GONE);
		mRoomNotification = (TextView) rootView.findViewWithTag("tv_roomNotification");
		
		LinearLayout followLayout = (LinearLayout) rootView.findViewWithTag("follow_group");
		followLayout.setOnClickListener(this);
		LinearLayout fansLayout = (LinearLayout) rootView.findViewWithTag("fans_group");
		fansLayout.setOnClickListener(this);
		mFollowText = (TextView) rootView.findViewWithTag("tv_follow");
		mFansText = (TextView) rootView.findViewWithTag("tv_fans");
		
		
		mHostOrgLayout = (LinearLayout) rootView.findViewWithTag("host_org_group");
		mHostOrgLayout.setVisibility(View.GONE);
		mHostOrgLayout.setOnClickListener(this);
		mSocietiesText = (TextView) rootView.findViewWithTag("tv_societies");
		mSocietiesImg = (ImageView) rootView.findViewWithTag("image_societies");
		
		mNoPictrueText = (TextView) rootView.findViewWithTag("tv_no_picture");
		GridView grid = (GridView) rootView.findViewWithTag("grid_picture");
		// The adapter reads mPhotoList, which is still null here, so the grid starts empty.
		gadapter = new GridAdapter();
		grid.setAdapter(gadapter);
		grid.setOnItemClickListener(this);
	}
	
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		
		// A uid of zero or less means no signed-in user, so the screen closes.
		if(CommonData.getUserInfo(this).uid <= 0)
		{
			finish();
		}
		else if(null == mMyProfile || mMyUid != CommonData.getUserInfo(this).uid)
		{
			// Reloads only when nothing is loaded yet or the signed-in uid changed; returning from
			// other screens otherwise keeps the current data.
			mMyUid = CommonData.getUserInfo(this).uid;
			requestDataFromProfileInfo();
		}
	}
	
	/**
	 * Every exit, including back and a cancelled loading dialog, reports RESULT_OK with an empty
	 * intent to the caller.
	 */
	public void finish()
	{
		Intent it = new Intent();
		setResult(RESULT_OK, it);
		super.finish();
	}
	
	public void onClick(View v) 
	{
		// Each branch compares the clicked view's tag string, so the layout tags must match these
		// literals exactly.
		String tag = (String) v.getTag();
		
		if("host_org_group".equals(tag))
		{
			if(null != mMassInfo)
			{
				Intent it = new Intent(IvpMyProfileActivity.this, IvpSocietiesInformationActivity.class);
				it.putExtra("massName", mMassInfo.getName());
				it.putExtra("massId", mMassInfo.getId());
				it.putExtra("imaUrl", mMassInfo.getLogoUrl());
				startActivity(it);
			}
		}
		else if("btn_back".equals(tag))
		{
			finish();
		}
		else if("follow_group".equals(tag))
		{
			if(null != mMyProfile)
			{
				// With zero follows a toast is shown instead of opening an empty list.
				if(0 == mMyProfile.getFollowNum())
				{
					showToast(getString(SystemUtils.getStringResourceId(2131165373)));
				}
				else 
				{
					MobclickAgent.onEvent(this, "ivp_selfinfo_cli_follow", MobclickAgentEvent.getParam(this));
					Intent it = new Intent(IvpMyProfileActivity.this, IvpFollowActivity.class);
					it.putExtra("uid", mMyUid);
					// type 1 opens the follow list here, and type 0 in the fans branch opens the
					// fan list, both for the same uid.
					it.putExtra("type", 1);
					startActivity(it);
				}
			}
		}
		else if("fans_group".equals(tag))
		{
			if(null != mMyProfile)
			{
				if(0 == mMyProfile.getFansNum())
				{
					showToast(getString(SystemUtils.getStringResourceId(2131165374)));
				}
				else 
				{
					MobclickAgent.onEvent(this, "ivp_selfinfo_cli_fans", MobclickAgentEvent.getParam(this));
					Intent it = new Intent(IvpMyProfileActivity.this, IvpFollowActivity.class);
					it.putExtra("uid", mMyUid);
					it.putExtra("type", 0);
					startActivity(it);
				}
			}
		}
		else if("profile_group".equals(tag))
		{
			if(null != mMyProfile)
			{
				MobclickAgent.onEvent(this, "ivp_selfinfo_cli_modify", MobclickAgentEvent.getParam(this));
				Intent it = new Intent(this, IvpModifyProfileActivity.class);
				it.putExtra("avatarUrl", mMyProfile.getAvatarUrl());
				it.putExtra("nickname", mMyProfile.getNickname());
				it.putExtra("gender", mMyProfile.getGender());
				// Location is always sent empty.
				it.putExtra("location", "");
				it.putExtra("uploadUrl", mMyProfile.getUploadUrl());
				// The edited avatar, nickname and gender come back in onActivityResult under
				// REQUEST_CODE_MODIFY.
				startActivityForResult(it, REQUEST_CODE_MODIFY);
			}
		}
		else if("charge_group".equals(tag))
		{
			if(null != mMyProfile)
			{
				MobclickAgent.onEvent(this, "ivp_selfinfo_cli_charge", MobclickAgentEvent.getParam(this));
				Intent it = new Intent(this, IvpChoosePayWayActivity.class);
				startActivityForResult(it, REQUEST_CODE_CHARGE);
			}
		}
		else if("enterZone".equals(tag))
		{
			MobclickAgent.onEvent(this, "ivp_hostinfo_cli_zone", MobclickAgentEvent.getParam(this));
			startActivity(new Intent(IvpMyProfileActivity.this, IvpHostZoneActivity.class));
		}
	}
	
	/**
	 * Names the camera file from the current epoch milliseconds; for example 12345 ms gives
	 * "12345.jpg".
	 */
	public String GenImageName() {
		return String.valueOf(Calendar.getInstance().getTimeInMillis()) + ".jpg";
	}

    
	/**
	 * Builds the chooser dialog on the first tap and reuses it on later taps; its entries come
	 * from a string array resource.
	 */
	public void onUploadDialogCreateClick(View view) 
	{
		sendUserData("ivp_hostinfo_cli_loadpic");
		if(dialog == null)
		{
			View views = getLayoutInflater().inflate(R.layout.a_common_dailog_list, null);
			dialog = new AlertDialog.Builder(this).create();
			dialog.show();
			dialog.setCanceledOnTouchOutside(true);
			list = (ListView) views.findViewWithTag("list");
			String[] source = getResources().getStringArray(SystemUtils.getStringResourceId(R.string.a_profile_seperate));
			ArrayAdapter<String> simple = new ArrayAdapter<String>(this, R.layout.a_simple_item, source);
			list.setAdapter(simple);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?>  parent,View view,int position, long id) 
				{
					// Position 1 opens the gallery picker; every other position, including 0,
					// launches the camera.
					switch (position) 
					{
						default:
							sendUserData("ivp_hostinfo_cli_camera");
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							mImageName = GenImageName();
							// The camera writes the full-size photo to this file in the external
							// storage root, and onActivityResult rebuilds the same path from
							// mImageName.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + mImageName)));
							startActivityForResult(intent, TAKEPICTUREBYCAMARA);
							dialog.dismiss();
							break;
							
						case 1:
							sendUserData("ivp_hostinfo_cli_album");
							Intent intent1 = new Intent();
							intent1.setAction(Intent.ACTION_PICK);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							intent1.setType("image/*");
							startActivityForResult(intent1, FROMPHOTOES);
							dialog.dismiss();
							break;
					}
				}
			});	
			dialog.getWindow().setContentView(views);
		}
		else
		{
			dialog.show();
		}
	}
    
    /**
     * Turns a media content URI into a file path through the DATA column; the gallery branch falls
     * back to the URI's last segment when this returns null.
     */
    private String getRealPathFromURI(Uri contentUri) 
    {
        String[] proj = { MediaStore.Images.Media.DATA };
        // loadInBackground runs synchronously on the calling thread. Only the first row's DATA
        // column is returned; no cursor, no such column or no row gives null.
        CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        if (cursor == null)
            return null;
        try
        {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        }
        finally
        {
            cursor.close();
        }
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Cancelled or failed results are ignored for every request code.
		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
				case REQUEST_CODE_CHARGE:
					// After a charge the whole profile is fetched again, so the shown balance is
					// current.
					requestDataFromProfileInfo();
					break;
					
				case REQUEST_CODE_MODIFY:
					// Reads data and mMyProfile directly; the new avatar and nickname are also
					// copied into the shared user info so other screens see them.
					mMyProfile.avatarUrl = data.getStringExtra("avatarUrl");
					CommonData.getUserInfo(this).avatarUrl = mMyProfile.avatarUrl;
					mMyProfile.nickname = data.getStringExtra("nickname");
					CommonData.getUserInfo(this).nickName = mMyProfile.nickname;
					mMyProfile.gender = data.getIntExtra("gender", 0);
					UpdateProfile();
					break;
					
				case TAKEPICTUREBYCAMARA:
					// 相机
					Intent intent = new Intent(this,IvpDescribleUploadPictureActivity.class);
					// The second put of "type" below replaces this one, so the upload screen
					// receives "uri".
					intent.putExtra("type", "bitmap");
					File picture = new File(Environment.getExternalStorageDirectory() + "/" + mImageName);
					// Falls back to the saved URL when the profile has not been reloaded, e.g.
					// after the activity was recreated while the camera was open.
					intent.putExtra("uploadUrl", null != mMyProfile ? mMyProfile.getUploadUrl() : mUploadUrl);
					intent.putExtra("type", "uri");
					intent.putExtra("uri", Uri.fromFile(picture));
					intent.putExtra("name", mImageName);
					startActivityForResult(intent,UPLOADPICURESUCCESS);
					
					break;
					
				case FROMPHOTOES:
					// 相册
					if(data == null){
						Log.e(TAG, "return a null picture");
						return;
					}
					Uri uri = data.getData();//路径，content://media/external/images/media/3745
					
					try{
						String filePath = getRealPathFromURI(uri);
						// Uses the file path when there is one, otherwise the URI's last segment.
						// For example, /sdcard/DCIM/Camera/IMG_1.jpg becomes IMG_1.jpg below,
						// while a segment like 3745 has no slash and is used as it is.
						String picName = filePath != null ? filePath : uri.getLastPathSegment();//如 sdcard/DCIM/Camera/IMG_20131014_174731.jpg
						
						if(picName.contains("/"))
							picName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
						Intent intent2 = new Intent(IvpMyProfileActivity.this,IvpDescribleUploadPictureActivity.class);
						intent2.putExtra("uploadUrl", null != mMyProfile ? mMyProfile.getUploadUrl() : mUploadUrl);
						intent2.putExtra("type", "uri");
						intent2.putExtra("uri", uri);
						intent2.putExtra("name", picName);
						startActivityForResult(intent2,UPLOADPICURESUCCESS);
					}
					catch (Exception e)
					{
						// Any failure while resolving the picked image is only printed, and no
						// upload screen opens.
						e.printStackTrace();
					}
					break;
					
				case UPLOADPICURESUCCESS:
					// 图片上传完成
					ArrayList<PhotoInfo> newData = data.getParcelableArrayListExtra("photoes");			
					// A null or empty list leaves the existing grid as it was.
					if(newData != null && !newData.isEmpty())
					{
						this.mPhotoList = newData;
						mNoPictrueText.setVisibility(View.GONE);
						gadapter.notifyDataSetChanged();
					}
					break;
			}
		}
	}
	
	private void requestDataFromProfileInfo()
	{
		// Status 0 means no network: a toast is shown and neither the request nor the dialog
		// starts.
		if(HttpTools.getNetworkStatus(this) == 0)
		{
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));			
		}
		else 
		{
			final WaitingDialog dlg = new WaitingDialog(this);
			// Cancelling the waiting dialog closes the whole screen, not just the request.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface dialog) 
				{
					finish();
				}
			});
			dlg.show();
			dlg.setDialogWindowStyle();
			
			new Thread(new Runnable() 
			{
				public void run() 
				{
					// Runs off the main thread so the blocking HTTP post does not stall the UI;
					// results return only through handler messages.
					JSONObject actJson = ProtocolUtils.getMyHistoryJsonObject(mMyUid);
					Log.d(TAG, "我的资料请求Json = " + actJson);
					String result = HttpTools.post(IvpMyProfileActivity.this, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_VIEW_MY_PROFILE),
							actJson.toString(), CommonData.getUserInfo(IvpMyProfileActivity.this).sessionId);
					// A null or empty response is reported as a network error.
					if (result == null || result.equals(""))
					{ 
						handler.sendEmptyMessage(MESSAGE_CODE_NET_ERROR);
					} 
					else 
					{
						Message msg = new Message();
						msg.what = MESSAGE_CODE_PROFILE;
						msg.obj = result;
						handler.sendMessage(msg);
					}
					// Dismissed after the message is posted, whatever the outcome.
					dlg.dismiss();
				}
			}).start();
		}
	}
	
	private void notifyProfileInfoResult(String data)
	{
		// These single-digit strings are checked before any JSON parsing and get the same toast as
		// a network failure.
		if (data.equals("1") || data.equals("2") || data.equals("3")) 
		{
			// 服务器错误提示
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
		}
		else
		{
			try
			{
				JSONObject json = new JSONObject(data);
				String retCode = json.getString("code");
				
				// Code 200 carries the profile under "data". Codes 501/701 and 401/10032 map to
				// fixed toasts, and the latter pair also opens login. Any other code shows the
				// server's own "message".
				if (retCode.equals("200"))
				{
					JSONObject jsonObj = json.getJSONObject("data");
					SetMyProfile(jsonObj);
				}
				else if(retCode.equals("501") || retCode.equals("701"))
				{
					showToast(getString(SystemUtils.getStringResourceId(2131165367)));
				}
                else if(retCode.equals("401") || retCode.equals("10032"))
                {
                    showToast(getString(SystemUtils.getStringResourceId(2131165368)));
                    Intent it = new Intent(IvpMyProfileActivity.this, IvpUserLoginActivity.class);             
                    startActivity(it);
                }
                else 
                {
					showToast(json.getString("message"));
				}
			} 
			catch (JSONException e) 
			{
				// Malformed JSON or a missing code or message key is only logged; the screen keeps
				// its previous values.
				Log.d(TAG, "[notifyUserActivity] json exception!");
				e.printStackTrace();
			}
		}
	}
	
	private void SetMyProfile(JSONObject jsonObj)
	{
		try 
		{
			if(jsonObj != null)
			{
				// mMyProfile is replaced before the fields are read. A missing key therefore
				// leaves it holding a partly filled object, and UpdateProfile is skipped.
				mMyProfile = new MyProfile();
				mMyProfile.setNickname(jsonObj.getString("nickname"));
				mMyProfile.setAvatarUrl(jsonObj.getString("avatarUrl"));
				mMyProfile.setLevel(jsonObj.getInt("level"));
				mMyProfile.setRichLevel(jsonObj.getInt("richLevel"));
				mMyProfile.setVip(jsonObj.getInt("vip"));
				mMyProfile.setGender(jsonObj.getInt("gender"));
				mMyProfile.setFollowNum(jsonObj.getInt("followingNum"));
				mMyProfile.setFansNum(jsonObj.getInt("followedNum"));
				mMyProfile.setVirtualCurrency(jsonObj.getLong("virtualCurrency"));
				mMyProfile.setIsAuthentication(jsonObj.getInt("isAuthentication"));
				mMyProfile.setRoomNotification(jsonObj.getString("pnotice"));
				mMyProfile.setUploadUrl(jsonObj.getString("uploadUrl"));
				mMyProfile.setRichExp(jsonObj.getLong("levelamount"));
				// A next rich threshold of -1 is replaced by the current amount. For example,
				// levelamount 5000 with nextlevelamount -1 gives next 5000, so the bar shows 100.
				if(jsonObj.getInt("nextlevelamount") == -1) 
				{
					mMyProfile.setNextRichExp(jsonObj.getLong("levelamount"));
				}
				else
				{
					mMyProfile.setNextRichExp(jsonObj.getLong("nextlevelamount"));
				}
				mMyProfile.setHostExp(jsonObj.getInt("levelscore"));
				// Same rule for host exp: -1 makes the next value equal to levelscore, filling the
				// host bar.
				if(jsonObj.getInt("nextlevelscore") == -1) 
				{
					mMyProfile.setNextHostExp(jsonObj.getLong("levelscore"));
				}
				else
				{
					mMyProfile.setNextHostExp(jsonObj.getLong("nextlevelscore"));
				}
				
				// Cleared before the check so a society from an earlier load does not survive a
				// reload.
				mMassInfo = null;
				if(1 == mMyProfile.getIsAuthentication())
				{
					// Society info is read only for authenticated users with a non-zero massId.
					// Otherwise mMassInfo stays null.
					JSONObject massObj = jsonObj.getJSONObject("massInfo");
					// An empty massInfo object is skipped just like a zero massId.
					if(null != massObj && 0 != massObj.length())
					{
						if(0 != massObj.getInt("massId"))
						{
							mMassInfo = new MassInfo();
							mMassInfo.setId(massObj.getInt("massId"));
							mMassInfo.setName(massObj.getString("massName"));
							mMassInfo.setLogoUrl(massObj.getString("logoUrl"));
						}
					}
				}
				UpdateProfile();
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Pushes every field of mMyProfile and mMassInfo into the views; needs mMyProfile non-null and
	 * runs again after edits return.
	 */
	private void UpdateProfile()
	{
		if(1 == mMyProfile.getIsAuthentication())
		{
			enterZoneLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			enterZoneLayout.setVisibility(View.GONE);
		}
		
		setImageView(mHeadprotraitImg, mMyProfile.getAvatarUrl(), -1);
		mNickText.setText(mMyProfile.getNickname());
		int resId;
		// Authenticated users get the host level icon, all others the rich level icon.
		if(mMyProfile.getIsAuthentication() == 1)
		{
			resId = UserLevelUtils.getHostLevelDrawableID(mMyProfile.getLevel());
		}
		else 
		{
			resId = UserLevelUtils.getRichLevelDrawableID(mMyProfile.getRichLevel());
		}
		mLevelImg.setImageResource(resId);
		
		// The VIP icon shows only for a positive vip value.
		if(mMyProfile.getVip() > 0)
		{
			mVipImg.setVisibility(View.VISIBLE);
			mVipImg.setImageResource(UserLevelUtils.getVipLevelDrawableID(mMyProfile.getVip()));
		}
		else 
		{
			mVipImg.setVisibility(View.GONE);
		}
		
		if(mMyProfile.getIsAuthentication() == 1)
		{
			mHostLvlLayout.setVisibility(View.VISIBLE);
			mCurHostExp.setText("" + mMyProfile.getHostExp());
			mNextHostExp.setText("" + mMyProfile.getNextHostExp());
			mCurHostLvl.setImageResource(UserLevelUtils.getHostLevelDrawableID(mMyProfile.getLevel()));
			// The next-level icon uses the gray drawable of level + 1.
			mNextHostLvl.setImageResource(UserLevelUtils.getHostGrayLevelDrawableID(mMyProfile.getLevel()+1));
			// Progress is a percentage computed in long arithmetic; for example, hostExp 30 and
			// nextHostExp 120 give 30*100/120 = 25.
			mHostLvlPB.setProgress(((int)(mMyProfile.getHostExp()*100/mMyProfile.getNextHostExp())));
		}
		else
		{
			mHostLvlLayout.setVisibility(View.GONE);
		}
		mCurRichExp.setText("" + mMyProfile.getRichExp());
		mNextRichExp.setText("" + mMyProfile.getNextRichExp());
		mCurRichLvl.setImageResource(UserLevelUtils.getRichLevelDrawableID(mMyProfile.getRichLevel()));
		mNextRichLvl.setImageResource(UserLevelUtils.getRichGrayLevelDrawableID(mMyProfile.getRichLevel()+1));
		// Same percentage for wealth; for example, richExp 750 with next 1000 gives 75.
		mRichLvlPB.setProgress(((int)(mMyProfile.getRichExp()*100/mMyProfile.getNextRichExp())));
				
		mFollowText.setText(String.valueOf(mMyProfile.getFollowNum()));
		mFansText.setText(String.valueOf(mMyProfile.getFansNum()));
		mVirtualCurrencyText.setText(String.valueOf(mMyProfile.getVirtualCurrency()));
		if(mMyProfile.getIsAuthentication() == 1)
		{
			mNotifyLayout.setVisibility(View.VISIBLE);
			String notification = mMyProfile.getRoomNotification();
			// An empty notice leaves whatever text the view already had.
			if(!TextUtils.isEmpty(notification))
			{
				mRoomNotification.setText(notification);
			}
			
			if(mMassInfo != null)
			{
				mHostOrgLayout.setVisibility(View.VISIBLE);
				mSocietiesText.setText(mMassInfo.getName());
				// Tag -2 keeps the logo apart from the avatar (-1) and the grid cells (0 to 7)
				// when the loader reports back.
				setImageView(mSocietiesImg, mMassInfo.getLogoUrl(), -2);
			}
			else
			{
				mHostOrgLayout.setVisibility(View.GONE);
			}
		}
		else
		{
			mNotifyLayout.setVisibility(View.GONE);
			mHostOrgLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Tags the view with position so the async callback can find it again. A cached bitmap that is
	 * not recycled is shown at once; otherwise a load is started for that position.
	 */
	private void setImageView(ImageView iv, String imgUrl, int position)
	{
		if(mImageLoad == null)
		{
			mImageLoad = new AsyncImageLoader(new OnImageLoadListener(){
				public void ImageLoadFinished(Bitmap bitmap, String imageUrl, int position) {
					// The view is found again by its Integer tag, not by a stored reference, so a
					// view whose tag has since changed is not found and the bitmap is not applied.
					ImageView iv = (ImageView) rootView.findViewWithTag(position);
					if(iv != null && bitmap != null && !bitmap.isRecycled())
					{
						iv.setImageBitmap(bitmap);
					}
				}
			});
		}
		
		iv.setTag(position);
		Bitmap bitmap = mImageLoad.loadBitmapFromCache(imgUrl);
		if(bitmap != null && !bitmap.isRecycled())
		{
			iv.setImageBitmap(bitmap);
		}
		else 
		{
			mImageLoad.loadBitmap(imgUrl, position);
		}
	}
	
	/**
	 * Views of one grid cell, stored as the cell's tag for reuse.
	 */
	class ViewHolder 
	{
		ImageView image_picture;
		ImageView image_live;
	}
	
	/**
	 * Binds mPhotoList to the photo grid, drawing each thumbnail through setImageView.
	 */
	class GridAdapter extends BaseAdapter 
	{
	 	@Override
		public int getCount() 
		{
			 int count = 0;
			 if(mPhotoList != null)
				 count = mPhotoList.size(); 
			 // Shows at most eight photos; for example, 12 photos give 8 cells.
			 if(count > 8)
			 {
				 count = 8;
			 }
			 return count;
		}

		/**
		 * No item objects are exposed; onItemClick uses the position with mPhotoList instead.
		 */
		public Object getItem(int position) 
		{
			return null;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A reused view without a holder tag is treated like no view, and a fresh cell is
			// inflated.
			if (convertView != null && convertView.getTag() != null)
			{
				mHolder = (ViewHolder) convertView.getTag();
			}
			else
			{
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(IvpMyProfileActivity.this).inflate(R.layout.a_grad_host_item, null);
				mHolder.image_live = (ImageView) convertView.findViewWithTag("live");
				mHolder.image_picture = (ImageView) convertView.findViewWithTag("gridItem");
				convertView.setTag(mHolder);
			}
			// The live badge is always hidden in this grid.
			mHolder.image_live.setVisibility(View.INVISIBLE);
			// The parent's width is known only after measuring; before that the cell keeps its
			// inflated size.
			if(parent.getMeasuredWidth() != 0)
			{
				DisplayMetrics dm = new DisplayMetrics();
		        dm = getResources().getDisplayMetrics();
		        // Splits the width into four square cells after reserving 3dp; for example, 1083px
		        // at density 3 gives (1083 - 9) / 4 = 268px.
		        int width = (int) ((parent.getMeasuredWidth() - dm.density * 3) / 4);
				convertView.setLayoutParams(new AbsListView.LayoutParams(width,width));
			}
			// position doubles as the image tag and stays within 0 to 7 because of getCount.
			setImageView(mHolder.image_picture, mPhotoList.get(position).getSmallUrl(), position);
			return convertView;
		}
	}

	/**
	 * Passes the whole photo list and the tapped position so the viewer opens at that image.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent it = new Intent(this, IvpImageSwitchActivity.class);
		it.putParcelableArrayListExtra("photolist", mPhotoList);
		int selectedId = position;
		it.putExtra("selectedId", selectedId);
		it.putExtra("nickname", CommonData.getUserInfo(this).nickName);
		startActivity(it);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("imageName", mImageName);
		// Prefers the loaded profile's upload URL, so a recreated activity can still upload camera
		// photos before the profile reloads.
		outState.putString("uploadUrl", null != mMyProfile ? mMyProfile.getUploadUrl() : mUploadUrl);
	}
	
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 友盟统计自定义用户关键行为
	 * @param content
	 */
	public void sendUserData(String content)
	{
		// Reports the named event with the common parameters from MobclickAgentEvent.
		MobclickAgent.onEvent(this, content, MobclickAgentEvent.getParam(this));
	}
	
	private void showToast(String text)
	{
		// One Toast is reused, so a new message replaces the text on screen instead of queuing
		// another toast.
		if(null == toast)
		{
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		}
		else
		{
			toast.setText(text);
		}
		toast.show();
	}
	
	/**
	 * Parsed profile values; the exp pairs feed the two level progress bars.
	 */
	private class MyProfile
	{
		private int gender;
		private String nickname;
		private String avatarUrl;
		private int level;
		private int richLevel;
		private int vip;
		private int followNum;
		private int fansNum;
		private long virtualCurrency;
		/**
		 * 1 marks an authenticated host; every check in this activity compares against 1.
		 */
		private int isAuthentication;
		private String RoomNotification;
		private String uploadUrl;
		/**
		 * Current and next thresholds for the progress bars; next equals current when the server
		 * sent -1.
		 */
		private long richExp;
		private long nextRichExp;
		private long hostExp;
		private long nextHostExp;
		
		public MyProfile()
		{}
		
		public String getRoomNotification() {
			return RoomNotification;
		}
		public void setRoomNotification(String roomNotification) {
			RoomNotification = roomNotification;
		}
		
		public String getNickname() {
			return nickname;
		}
		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
		public int getLevel() {
			return level;
		}
		public void setLevel(int level) {
			this.level = level;
		}
		public int getRichLevel() {
			return richLevel;
		}
		public void setRichLevel(int richLevel) {
			this.richLevel = richLevel;
		}
		public int getVip() {
			return vip;
		}
		public void setVip(int vip) {
			this.vip = vip;
		}
		
		public String getAvatarUrl() {
			return avatarUrl;
		}
		public void setAvatarUrl(String avatarUrl) {
			this.avatarUrl = avatarUrl;
		}
		public int getFollowNum() {
			return followNum;
		}
		public void setFollowNum(int followNum) {
			this.followNum = followNum;
		}
		public int getFansNum() {
			return fansNum;
		}
		public void setFansNum(int fansNum) {
			this.fansNum = fansNum;
		}
		public long getVirtualCurrency() {
			return virtualCurrency;
		}
		public void setVirtualCurrency(long virtualCurrency) {
			this.virtualCurrency = virtualCurrency;
		}
		
		public int getIsAuthentication() {
			return isAuthentication;
		}
		public void setIsAuthentication(int isAuthentication) {
			this.isAuthentication = isAuthentication;
		}

		public int getGender() {
			return gender;
		}

		public void setGender(int gender) {
			this.gender = gender;
		}

		public String getUploadUrl() {
			return uploadUrl;
		}

		public void setUploadUrl(String uploadUrl) {
			this.uploadUrl = uploadUrl;
		}
		
		public long getRichExp() {
			return richExp;
		}

		public void setRichExp(long richExp) {
			this.richExp = richExp;
		}
		
		public long getNextRichExp() {
			return nextRichExp;
		}

		public void setNextRichExp(long nextRichExp) {
			this.nextRichExp = nextRichExp;
		}
		
		public long getHostExp() {
			return hostExp;
		}

		public void setHostExp(long hostExp) {
			this.hostExp = hostExp;
		}
		
		public long getNextHostExp() {
			return nextHostExp;
		}

		public void setNextHostExp(long nextHostExp) {
			this.nextHostExp = nextHostExp;
		}
	}
	
	/**
	 * Society shown for authenticated hosts and passed to the society screen when its row is
	 * tapped.
	 */
	private class MassInfo
	{
		private String name;
		private String logoUrl;
		private int id;
		
		public MassInfo()
		{}
		
		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getLogoUrl() {
			return logoUrl;
		}

		public void setLogoUrl(String logoUrl) {
			this.logoUrl = logoUrl;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}	
	}
}
