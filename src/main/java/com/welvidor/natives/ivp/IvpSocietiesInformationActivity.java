/*
 * Displays one society's details and its hosts in a grid, loading all of it with a single server
 * request when the screen opens. onCreate seeds mSocietiesInfo from the launching Intent, draws
 * that partial data, shows the waiting dialog and starts a worker thread. The thread fills
 * mSocietiesInfo from the response and posts a success or failure message to mHandler, which then
 * redraws or closes the screen. AsyncImageLoader fetches the images, which are matched back to
 * their ImageViews through tags made of the image URL plus the position. Tapping a live host
 * enters or switches chat room; tapping any other host opens that host's profile.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.chatroom.RoomCommonData;
import com.welvidor.natives.ivp.entity.HostInfo;
import com.welvidor.natives.ivp.entity.SocietiesInfo;
import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.OnImageLoadListener;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IvpSocietiesInformationActivity extends Activity {

	private static final String TAG = "SocietiesInformationActivity";
	/**
	 * Id passed to showDialog and removeDialog, so the waiting dialog is created through
	 * onCreateDialog.
	 */
	private static final int DIALOG_WAITING = 0; 
	private static final int MESSAGE_REQUST_SUCCESS = 100;
	private static final int MESSAGE_REQUST_FAIL = 101;
	/**
	 * Holder of the grid cell most recently bound in getView; it means nothing outside that
	 * method.
	 */
	private ViewHolder mHolder;
	private BaseAdapter mAdapter;
	private SocietiesInfo mSocietiesInfo;
	private TextView mTitle;
	private Button mBackButton;
	private TextView mSocietiesNameTextView;
	private TextView mSocietiesIntroduceTextView;
	private TextView mRichRankTextView;
	private TextView mHgRankTextView;
	private TextView mLzRankTextView;
	private GridView mGridView;
	private AsyncImageLoader mLoader;
	private ImageView mLogo;
	private View rootView;
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Every failure closes the screen after its toast; arg1 carries the server code, with
			// 0 standing for a response that could not be parsed.
			case MESSAGE_REQUST_FAIL:
				switch (msg.arg1) {
				case 0:
					Toast.makeText(IvpSocietiesInformationActivity.this, 
							SystemUtils.getStringResourceId(R.string.ivp_server_error), 
							Toast.LENGTH_SHORT).show();
					break;
				case 401:
				// Session codes 401 and 10032 open the login screen, and this screen still
				// finishes underneath it.
				case 10032:
					Toast.makeText(IvpSocietiesInformationActivity.this, 
							SystemUtils.getStringResourceId(R.string.ivp_log_in_again), 
							Toast.LENGTH_SHORT).show();
					Intent it = new Intent(IvpSocietiesInformationActivity.this, IvpUserLoginActivity.class);
					startActivity(it);
					break;
				default:
					// For any other server code, obj holds the server's "message" text.
					Toast.makeText(IvpSocietiesInformationActivity.this, 
							(String) msg.obj, 
							Toast.LENGTH_SHORT).show();
					break;
				}
				finish();
				break;
			case MESSAGE_REQUST_SUCCESS:
				// The views are redrawn from the now filled mSocietiesInfo, and the grid re-reads
				// its host count before the waiting dialog is removed.
				updateViews();
				mAdapter.notifyDataSetChanged();
				removeDialog(DIALOG_WAITING);
				break;
			default:
				break;
			}
		}
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(IvpSocietiesInformationActivity.this).inflate(R.layout.activity_ivp_societies_information, null);
		setContentView(rootView);
		
		
		mTitle = (TextView) rootView.findViewWithTag("titletext");
		mBackButton = (Button) rootView.findViewWithTag("backButton");
		mSocietiesNameTextView = (TextView) rootView.findViewWithTag("societies_name");
		mSocietiesIntroduceTextView = (TextView) rootView.findViewWithTag("societies_introduce");
		mRichRankTextView = (TextView) rootView.findViewWithTag("rank_rich");
		mHgRankTextView = (TextView) rootView.findViewWithTag("rank_hg");
		mLzRankTextView = (TextView) rootView.findViewWithTag("rank_zs");
		mGridView = (GridView) rootView.findViewWithTag("gridview");
		mLogo = (ImageView) rootView.findViewWithTag("image_logo");
		mSocietiesInfo = new SocietiesInfo();
		// The Intent extras supply an early name and logo, so the header can show before the
		// response arrives; a missing massId becomes 0.
		mSocietiesInfo.setId(getIntent().getIntExtra("massId", 0));
		mSocietiesInfo.setName(getIntent().getStringExtra("massName"));
		mSocietiesInfo.setLogoUrl(getIntent().getStringExtra("imaUrl"));
		// The empty host list keeps GridAdapter.getCount at zero until the response replaces it.
		mSocietiesInfo.setHosts(new ArrayList<HostInfo>());
		
		mLoader = new AsyncImageLoader(new OnImageLoadListener() {
			
			@Override
			public void ImageLoadFinished(Bitmap bitmap, String imageUrl, int position) {
				Log.d(TAG, "Load finish" + imageUrl);
				ImageView view = null;
				// The view is found by the tag set when loading began, so a cell since rebound to
				// another image no longer matches and is left alone; for example, image "u" for
				// position 5 is tagged "u5".
				view = (ImageView) rootView.findViewWithTag(imageUrl + position);
				if (view != null && !bitmap.isRecycled()) {
					view.setImageBitmap(bitmap);
				}
			}
		});
		
		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mAdapter = new GridAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CommonData.UserInfo userInfo = CommonData.getUserInfo(IvpSocietiesInformationActivity.this);
				HostInfo host = mSocietiesInfo.getHosts().get(position);
				if ("1".equals(host.getIsLive())) {

					// If a chat room is already open, the target room is stored in RoomCommonData
					// and a "Chatroom_Change" event is dispatched through
					// NativeANEActivity.freContext; otherwise the room is entered directly with
					// the current uid and session.
					if (RoomCommonData.isInChatroom) {
						RoomCommonData.roomChangeRoomId = host.getRoomId();
						RoomCommonData.roomChangeNickname = host.getzNickName();
						RoomCommonData.roomChangePubId = host.getPubId();
						RoomCommonData.roomChangeLevel = host.getLevel();
						NativeANEActivity.freContext.dispatchStatusEventAsync("Chatroom_Change", "");
					} else {
						CommonData.enterChatroom(IvpSocietiesInformationActivity.this, userInfo.uid, host.getRoomId(), host.getzNickName(), host.getPubId(), userInfo.sessionId, host.getLevel());
					}
					
				} else {
					// For an offline host, the string resource is formatted with the nickname
					// before the profile opens; the uid goes through Integer.parseInt, so it must
					// be a decimal integer string.
					String notice = getResources().getString(SystemUtils.getStringResourceId(R.string.ivp_host_is_never_on),host.getzNickName());
					Toast.makeText(IvpSocietiesInformationActivity.this, notice, Toast.LENGTH_SHORT).show();
					Intent it = new Intent(IvpSocietiesInformationActivity.this, IvpProfileActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("uid", Integer.parseInt(host.getUid()));
					bundle.putString("nickname", host.getzNickName());
					it.putExtras(bundle);
					startActivity(it);
				}
				
			}
		});
		
		// The first draw uses only the Intent data; the ranks show whatever SocietiesInfo holds
		// before they are set.
		updateViews();
		
		// The dialog is shown before the thread starts so that the success path can remove it;
		// cancelling the dialog closes the screen.
		showDialog(DIALOG_WAITING);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				JSONObject content = ProtocolUtils.getSocietiesJsonObject(mSocietiesInfo.getId());
				String url = ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_CORPORATION_PAGE);
				Log.i(TAG, content.toString());
				String response = HttpTools.post(IvpSocietiesInformationActivity.this, url, content.toString(), CommonData.getUserInfo(IvpSocietiesInformationActivity.this).sessionId);
				Log.i(TAG, response);
				JSONObject jsonObj;
				Message msg = new Message();
				try {
					jsonObj = new JSONObject(response);
					// The code is stored in arg1 before branching, so the failure path in mHandler
					// can tell session errors from other errors.
					int code = jsonObj.getInt("code");
					msg.arg1 = code;
					switch(code) {
						case 200:
							msg.what = MESSAGE_REQUST_SUCCESS;
							// A missing field in "data" or in any host entry throws JSONException,
							// which turns the whole response into failure code 0.
							jsonObj = jsonObj.getJSONObject("data");
							mSocietiesInfo.setName(jsonObj.getString("massName"));
							mSocietiesInfo.setIntroduce(jsonObj.getString("description"));
							mSocietiesInfo.setLogoUrl(jsonObj.getString("imageUrl"));
							mSocietiesInfo.setRichRank(jsonObj.getInt("richRank"));
							mSocietiesInfo.setHgRank(jsonObj.getInt("imperialRank"));
							mSocietiesInfo.setLzRank(jsonObj.getInt("diamondUserRank"));
							// Hosts are collected in a new list and set in one step, so the
							// adapter only ever holds the empty list or the complete one.
							List<HostInfo> list = new ArrayList<HostInfo>();
							JSONArray hosts = jsonObj.getJSONArray("hostList");
							for (int i = 0; i < hosts.length(); i++) {
								HostInfo host = new HostInfo();
								jsonObj = hosts.getJSONObject(i);
								host.setUid(jsonObj.getString("uid"));
								host.setzNickName(jsonObj.getString("zNickName"));
								host.setLevel(jsonObj.getInt("level"));
								host.setPubId(jsonObj.getString("pubId"));
								host.setType(jsonObj.getString("type"));
								host.setImgUrl(jsonObj.getString("imageUrl"));
								host.setIsLive(jsonObj.getString("isLive"));
								host.setRoomId(jsonObj.getString("roomId"));					
								list.add(host);
							}	
							mSocietiesInfo.setHosts(list);
							break;
						default:
							// Non-200 codes carry the server's message text for the failure toast.
							msg.what = MESSAGE_REQUST_FAIL;
							msg.obj = jsonObj.getString("message");
							break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					msg.what = MESSAGE_REQUST_FAIL;
					msg.arg1 = 0;
				}
				mHandler.sendMessage(msg);
			}
		}).start();
	}
	
	

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_WAITING:
			final WaitingDialog dlg = new WaitingDialog(IvpSocietiesInformationActivity.this);

			dlg.show();
			// Backing out of the waiting dialog ends the activity instead of leaving a half-filled
			// screen.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dlg.setDialogWindowStyle();
			dialog = dlg;
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	private void updateViews() {
		mTitle.setText(mSocietiesInfo.getName());
		mSocietiesNameTextView.setText(mSocietiesInfo.getName());
		mSocietiesIntroduceTextView.setText(mSocietiesInfo.getIntroduce());
		mRichRankTextView.setText(String.valueOf(mSocietiesInfo.getRichRank()));
		mHgRankTextView.setText(String.valueOf(mSocietiesInfo.getHgRank()));
		mLzRankTextView.setText(String.valueOf(mSocietiesInfo.getLzRank()));
		// A cached logo is used directly; otherwise the ImageView is tagged with the logo URL plus
		// "0" and a load starts, and the loader callback in onCreate sets the image when it
		// arrives.
		Bitmap b = mLoader.loadBitmapFromCache(mSocietiesInfo.getLogoUrl());
		
		if (b != null && !b.isRecycled()) {
			mLogo.setImageBitmap(b);
		} else {
			mLogo.setTag(mSocietiesInfo.getLogoUrl()+0);
			mLoader.loadBitmap(mSocietiesInfo.getLogoUrl(), 0);
		}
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


	class GridAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return mSocietiesInfo.getHosts().size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A view with no tag is inflated again rather than reused, because its tag is expected
			// to hold the ViewHolder.
			if (convertView == null || convertView.getTag() == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(IvpSocietiesInformationActivity.this).inflate(R.layout.a_grad_host_item, null);
				mHolder.image_live = (ImageView) convertView.findViewWithTag("live");
				mHolder.image_picture = (ImageView) convertView.findViewWithTag("gridItem");
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
		
			// A position outside the host list skips binding, and the cell keeps whatever it
			// showed before.
			if (position < mSocietiesInfo.getHosts().size()) {
				Bitmap b = mLoader.loadBitmapFromCache(mSocietiesInfo.getHosts().get(position).getImgUrl());
				
				if (b != null && !b.isRecycled()) {
					// With a cached bitmap, the picture's tag is cleared so that a pending load
					// for the cell's previous position cannot find it and overwrite this image.
					mHolder.image_picture.setTag(null);
					mHolder.image_picture.setImageBitmap(b);
				} else {
					// Clearing the drawable stops a recycled cell from showing the previous host's
					// picture while the new one loads.
					mHolder.image_picture.setImageDrawable(null);
					mHolder.image_picture.setTag(mSocietiesInfo.getHosts().get(position).getImgUrl()+ position);
					mLoader.loadBitmap(mSocietiesInfo.getHosts().get(position).getImgUrl(), position);
				}
				if ("1".equals(mSocietiesInfo.getHosts().get(position).getIsLive())) {
					mHolder.image_live.setVisibility(View.VISIBLE);
				} else {
					mHolder.image_live.setVisibility(View.INVISIBLE);
				}					
			}	
			
			// four square cells per row
			if (parent.getMeasuredWidth() != 0) {
				DisplayMetrics dm = new DisplayMetrics();
				dm = getResources().getDisplayMetrics();
				// The measured width minus 3 dp, split in four, gives each square's side; for
				// example, 1080 px at density 3 gives (1080 - 9) / 4 = 267 px. While the grid is
				// unmeasured (width 0), this step is skipped and the layout's own size stays.
				int width = (int) ((parent.getMeasuredWidth() - dm.density * 3) / 4);
				convertView.setLayoutParams(new AbsListView.LayoutParams(width, width));
			}
			return convertView;
		}
		
	}
	
	/**
	 * The child views of one grid cell, kept as the cell's tag so they are looked up only once.
	 */
	class ViewHolder {
		ImageView image_live;
		ImageView image_picture;
	}
}
