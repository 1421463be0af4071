/*
 * Shows one photo's detail screen: the image, like and rose counts, an optional voice clip, the
 * owner, the top rose givers and the comment list, and lets a signed-in user like, send roses and
 * comment. onCreate builds the views, fills them from a PhotoCommentInfo passed in the intent if
 * there is one, then starts a server fetch. Each server call runs on its own thread and posts a
 * Message to the shared handler, which parses the reply on the UI thread, updates
 * mPhotoCommentInfo and calls updateUi to redraw. Images reach their ImageView through
 * AsyncImageLoader and an integer tag, and the voice clip is cached on external storage and played
 * by one MediaPlayer. On finish the possibly changed PhotoCommentInfo goes back to the caller.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.entity.CommentInfo;
import com.welvidor.natives.ivp.entity.PhotoCommentInfo;
import com.welvidor.natives.ivp.entity.RoseRecordInfo;
import com.welvidor.natives.ivp.ui.GridView;
import com.welvidor.natives.ivp.ui.PhotoRoseDialog;
import com.welvidor.natives.ivp.ui.PhotoSaveDialog;
import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.DownLoadFile;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.OnImageLoadListener;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the PhotoRoseDialog callback, so the rose ranking grid can be refreshed after a
 * rose is sent from that dialog.
 */
public class IvpPhotoDetailActivity extends Activity implements
		PhotoRoseDialog.UpdateRoseListListener {

	private final String TAG = "IvpPhotoDetailActivity";
	/**
	 * Request kinds carried in Message.arg1 so the single handler can tell which worker thread
	 * posted the message; msg.what then carries 1 for a non-empty server reply and 0 otherwise.
	 */
	private final int REQUEST_PHOTO_DETAIL = 1;
	private final int REQUEST_PHOTO_LOVE = 2;
	private final int REQUEST_DOWNLOAD_AMR = 3;
	private final int REQUEST_COMMENT = 4;

	private View rootView;

	private TextView mTxtTitle;

	private ImageView mPhotoImage;
	private TextView mLoveNumText;
	private ImageView mLoveImage;
	private PhotoCommentInfo mPhotoCommentInfo;

	private ImageView mRoseImage;
	private TextView mRoseNumText;
	private ImageView mVoiceStatusImage;
	private TextView mVoiceSecondText;
	private RelativeLayout mVoiceLayout;
	private ImageView mHostAvatarImage;
	private TextView mUploadTimeText;
	private TextView mHostNameText;
	private TextView mPicDescbText;

	private LinearLayout mRoseRankLayout;
	private GridView mGridView;
	private GridAdapter mGadapter;
	private ImageButton mRoseRankMore;

	private LinearLayout mCommnentLayout;

	private ImageButton mImagebtnInputDel;
	private EditText mEdittxtInput;
	private Button mBtnInputSend;

	private int mMyUid;

	private AsyncImageLoader mImageLoader;
	/**
	 * Tag bases that keep image targets apart: the big photo uses 65536, the host avatar 131072,
	 * and comment avatars 196608 plus their index. Rose grid cells use their raw position 0 to 4.
	 * The loader callback looks the view up by this tag, so two views sharing a tag would both
	 * match the first one found.
	 */
	private final static int IMG_OFFSET = 65536;
	private final static int HOST_AVATER_OFFSET = 131072;
	private final static int USER_AVATER_OFFSET = 196608;

	/**
	 * Voice state: isplaying is true between a successful start and stopPlaySound, and
	 * isDownloading is true while the clip file is being fetched; a click while either is set
	 * stops instead of starting.
	 */
	private boolean isplaying = false;
	private boolean isDownloading = false;
	private MediaPlayer mMediaPlayer = null;
	private AnimationDrawable mAnim;

	private int mPhotoLoveFlag = 0;
	private String mCommentContent;
	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A uid of zero or less is treated throughout as not signed in and sends like, rose and
		// comment clicks to the login screen.
		mMyUid = CommonData.getUserInfo(this).uid;

		initAsycImageLoader();
		InitUi();

		// With a passed-in PhotoCommentInfo the screen is drawn at once from it; otherwise an
		// empty one carrying only the photoId extra (0 if absent) stands in until the server reply
		// fills it.
		mPhotoCommentInfo = getIntent().getParcelableExtra("info");
		if (mPhotoCommentInfo != null) {
			updateUi();
		} else {
			mPhotoCommentInfo = new PhotoCommentInfo();
			mPhotoCommentInfo.setPhotoId(getIntent().getIntExtra("photoId", 0));
		}
		// When opened to comment, focus goes to the input and the soft keyboard is raised right
		// away.
		if (getIntent().getBooleanExtra("isComment", false)) {
			mEdittxtInput.requestFocus();
			SystemUtils.showKeyBord(this, mEdittxtInput);
		}
		// Runs in both cases, so passed-in data is always refreshed from the server; the waiting
		// dialog in that method only shows when no nickname is known yet.
		getPhotoDetailFromServer();

		// One player is reused for every playback and is released in onDestroy; the completion
		// listener resets the voice icon when a clip ends.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(pComListen);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		// Re-read on each resume so a login done in IvpUserLoginActivity takes effect when the
		// user comes back here.
		mMyUid = CommonData.getUserInfo(this).uid;
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Stopping in onStop means a clip never keeps playing once the screen is hidden.
	 */
	@Override
	public void onStop() {
		super.onStop();
		stopPlaySound();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMediaPlayer.release();
	}

	/**
	 * Every exit, including the back button, returns the current PhotoCommentInfo under "info"
	 * with result code -1 (RESULT_OK), so the caller can pick up changed like, rose and comment
	 * counts.
	 */
	@Override
	public void finish() {
		Intent it = new Intent();
		it.putExtra("info", mPhotoCommentInfo);
		setResult(-1, it);
		super.finish();
	}

	/**
	 * Reuses one Toast and just swaps its text, so quick repeated messages replace each other
	 * instead of queueing.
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
	 * The callback can arrive after the view for a position has been reused or removed; looking
	 * the view up by tag again and checking for null and recycled bitmaps avoids drawing into a
	 * wrong or missing view.
	 */
	private void initAsycImageLoader() {
		mImageLoader = new AsyncImageLoader(new OnImageLoadListener() {
			@Override
			public void ImageLoadFinished(Bitmap bitmap, String imageUrl,
					int position) {
				Log.d(TAG, "ImageLoadFinished ,bitmap:" + bitmap
						+ "----imageURL:" + imageUrl + "----position:"
						+ position);

				ImageView iv = (ImageView) rootView.findViewWithTag(position);
				if (iv != null && bitmap != null && !bitmap.isRecycled()) {
					// Using all parent layout
					if (position == IMG_OFFSET) {
						// Only the big photo (tag IMG_OFFSET) is resized to the screen width
						// before the bitmap is set; avatars keep their layout size.
						adjustImageViewLayout(iv, bitmap.getWidth(),
								bitmap.getHeight());
					}
					iv.setImageBitmap(bitmap);
				}
			}
		});
	}

	/**
	 * Uses a cached bitmap at once when there is one; otherwise it clears the view and asks the
	 * loader, whose callback later finds the view by the same tag. The tag must be set before
	 * loadBitmap so that lookup can succeed.
	 */
	private void setImageView(ImageView iv, String imgUrl, int position) {
		Bitmap bitmap = mImageLoader.loadBitmapFromCache(imgUrl);
		iv.setTag(position);

		if (bitmap != null && !bitmap.isRecycled()) {
			// Using all parent layout
			if (position == IMG_OFFSET) {
				adjustImageViewLayout(iv, bitmap.getWidth(), bitmap.getHeight());
			}
			iv.setImageBitmap(bitmap);
		} else {
			// Clearing first stops a reused view from briefly showing an older image while the new
			// one loads.
			iv.setImageBitmap(null);
			mImageLoader.loadBitmap(imgUrl, position);
		}
	}

	/**
	 * Scales the photo to the screen width minus 2 pixels and keeps its aspect ratio. Example: a
	 * 1080-pixel-wide screen gives a 1078 width; an 800x600 bitmap then gets height 600 * 1078 /
	 * 800 = 808.5, cast to 808.
	 */
	private void adjustImageViewLayout(ImageView iv, float imageWidth,
			float imageHeight) {
		float viewWidth = CommonData.mCurWidthPixels - 2;
		float viewHeigth = imageHeight * (viewWidth / imageWidth);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) viewWidth, (int) viewHeigth);
		iv.setLayoutParams(params);
	}

	/**
	 * Views are found by string tags in the inflated layout rather than by id, and each click
	 * handler records an analytics event before acting.
	 */
	private void InitUi() {
		rootView = LayoutInflater.from(this).inflate(
				R.layout.activity_ivp_photo_detail, null);
		setContentView(rootView);

		mTxtTitle = (TextView) rootView.findViewWithTag("titletext");
		Button backBtn = (Button) rootView.findViewWithTag("btn_back");
		if (backBtn != null) {
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		mPhotoImage = (ImageView) rootView.findViewWithTag("img_photo");
		mPhotoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(IvpPhotoDetailActivity.this,
						"ivp_pic_cli_pic",
						MobclickAgentEvent.getParam(IvpPhotoDetailActivity.this));

				if (mPhotoCommentInfo != null) {
					new PhotoSaveDialog(IvpPhotoDetailActivity.this,
							mPhotoCommentInfo.getImageBigUrl()).show();
				}

			}
		});

		mLoveImage = (ImageView) rootView.findViewWithTag("img_love");
		mLoveImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(IvpPhotoDetailActivity.this,
						"ivp_pic_cli_like",
						MobclickAgentEvent.getParam(IvpPhotoDetailActivity.this));

				// Like is toggled on screen first: isLoved flips between 0 and 1 and the count
				// moves by one, then the new state is sent to the server.
				if (mMyUid <= 0) {
					Intent it = new Intent(IvpPhotoDetailActivity.this,
							IvpUserLoginActivity.class);
					startActivity(it);
				} else if (mPhotoCommentInfo != null) {
					int isloved = mPhotoCommentInfo.getIsLoved();
					int loveNum = mPhotoCommentInfo.getLovenum();
					if (isloved == 0) { // 未赞
						mPhotoCommentInfo.setIsLoved(1);
						loveNum += 1;
						((ImageView) v).setImageResource(R.drawable.a_photo_love);
					} else {
						mPhotoCommentInfo.setIsLoved(0);
						loveNum -= 1;
						((ImageView) v).setImageResource(R.drawable.a_photo_unlove);
					}
					mPhotoCommentInfo.setLovenum(loveNum);
					mLoveNumText.setText(String.valueOf(loveNum));

					// The flag passed is the new state, which requestPhotoLoveFromServer uses to
					// undo the change when there is no network.
					requestPhotoLoveFromServer(mPhotoCommentInfo.getPhotoId(),
							mPhotoCommentInfo.getIsLoved());
				}
			}
		});
		mLoveNumText = (TextView) rootView.findViewWithTag("txt_love_num");

		mRoseImage = (ImageView) rootView.findViewWithTag("img_rose");
		mRoseImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(IvpPhotoDetailActivity.this,
						"ivp_pic_cli_flower",
						MobclickAgentEvent.getParam(IvpPhotoDetailActivity.this));

				if (mMyUid <= 0) {
					Intent it = new Intent(IvpPhotoDetailActivity.this,
							IvpUserLoginActivity.class);
					startActivity(it);
				} else if (mPhotoCommentInfo != null) {
					// The dialog gets the rose count view so it can update the number itself, and
					// this activity as the listener for updateRoseList.
					new PhotoRoseDialog(IvpPhotoDetailActivity.this,
							mPhotoCommentInfo, mRoseNumText,
							IvpPhotoDetailActivity.this).show();
				}
			}
		});
		mRoseNumText = (TextView) rootView.findViewWithTag("txt_rose_num");

		mVoiceLayout = (RelativeLayout) rootView.findViewWithTag("ly_voice");
		mVoiceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(IvpPhotoDetailActivity.this,
						"ivp_pic_cli_voice",
						MobclickAgentEvent.getParam(IvpPhotoDetailActivity.this));

				if (mPhotoCommentInfo != null) {
					// Playback needs mounted external storage, since the clip is cached there;
					// with no storage the click does nothing.
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						if (isplaying == false && isDownloading == false) {
							String recordUrl = mPhotoCommentInfo
									.getRecordUrl();
							// The cache file name is the last path segment of the record URL, so
							// clips with the same file name share one cached file. Example: a URL
							// ending in "/a/b/v1.amr" maps to imifun/v1.amr.
							String[] strs = recordUrl.split("/");
							String filename = strs[strs.length - 1];
							File dir = new File(Environment
									.getExternalStorageDirectory(), "imifun");
							if (!dir.exists()) {
								dir.mkdirs();
							}
							File file = new File(dir, filename);
							if (file.exists()) {
								PlaySound(file.getPath());
							} else {
								downLoadSound(recordUrl);
							}
						} else {
							// A click while playing or downloading stops both, and a later
							// download result is then ignored because isDownloading is false.
							stopPlaySound();
						}
					}
				}
			}
		});

		mVoiceSecondText = (TextView) rootView
				.findViewWithTag("txt_voice_second");
		mVoiceStatusImage = (ImageView) rootView.findViewWithTag("img_voice_status");

		mHostAvatarImage = (ImageView) rootView
				.findViewWithTag("img_host_avatar");
		mHostAvatarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(IvpPhotoDetailActivity.this,
						"ivp_pic_cli_hostphoto",
						MobclickAgentEvent.getParam(IvpPhotoDetailActivity.this));

				if (mPhotoCommentInfo != null) {
					Intent it = new Intent(IvpPhotoDetailActivity.this,
							IvpProfileActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("uid", mPhotoCommentInfo.getUserId());
					bundle.putString("nickname", mPhotoCommentInfo
							.getNickname());
					it.putExtras(bundle);
					startActivity(it);
				}
			}
		});

		mUploadTimeText = (TextView) rootView.findViewWithTag("text_upload_time");
		mHostNameText = (TextView) rootView.findViewWithTag("text_host_name");
		mPicDescbText = (TextView) rootView.findViewWithTag("text_pic_descb");

		mGridView = (GridView) rootView.findViewWithTag("grid_rose_rank");
		mGadapter = new GridAdapter();
		mGridView.setAdapter(mGadapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mPhotoCommentInfo != null) {
					Intent it = new Intent(IvpPhotoDetailActivity.this,
							IvpProfileActivity.class);
					Bundle bundle = new Bundle();
					// The grid position indexes straight into the rose record list, which holds
					// because the adapter shows the first five entries in list order.
					bundle.putInt(
							"uid",
							mPhotoCommentInfo.getRoseRecordInfoList()
									.get(position).getUid());
					bundle.putString(
							"nickname",
							mPhotoCommentInfo.getRoseRecordInfoList()
									.get(position).getName());
					it.putExtras(bundle);
					startActivity(it);
				}
			}
		});

		mRoseRankMore = (ImageButton) rootView.findViewWithTag("imgbtn_rose_rank_more");
		mRoseRankMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(IvpPhotoDetailActivity.this,
						"ivp_pic_cli_more",
						MobclickAgentEvent.getParam(IvpPhotoDetailActivity.this));

				if (mPhotoCommentInfo != null) {
					Intent it = new Intent(IvpPhotoDetailActivity.this,
							IvpFlowersRecordActivity.class);
					it.putExtra("photoId", mPhotoCommentInfo.getPhotoId());
					startActivity(it);
				}
			}
		});

		mRoseRankLayout = (LinearLayout) rootView.findViewWithTag("ly_rose_rank");
		mCommnentLayout = (LinearLayout) rootView.findViewWithTag("ly_comment");

		mBtnInputSend = (Button) rootView.findViewWithTag("btn_input_send");
		mBtnInputSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(IvpPhotoDetailActivity.this,
						"ivp_pic_cli_send",
						MobclickAgentEvent.getParam(IvpPhotoDetailActivity.this));

				if (mMyUid <= 0) {
					Intent it = new Intent(IvpPhotoDetailActivity.this,
							IvpUserLoginActivity.class);
					startActivity(it);
				} else {
					// Empty text only shows a hint; otherwise the input is cleared before the
					// request, and the text is kept in mCommentContent for the reply.
					String content = mEdittxtInput.getText().toString();
					if (TextUtils.isEmpty(content)) {
						showToast(getResources().getString(
								SystemUtils
										.getStringResourceId(R.string.ivp_comment_empty_text)));
					} else {
						SystemUtils.hideKeyBord(IvpPhotoDetailActivity.this,
								mEdittxtInput);
						mEdittxtInput.setText("");
						requestCommentFromServer(content);
					}
				}
			}
		});
		mEdittxtInput = (EditText) rootView.findViewWithTag("edittxt_input");
		mImagebtnInputDel = (ImageButton) rootView
				.findViewWithTag("imagebtn_input_del");
		mImagebtnInputDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEdittxtInput.setText("");
			}
		});
	}

	/**
	 * Can be called more than once, after the first fetch and after each successful comment, so
	 * each part is redrawn from mPhotoCommentInfo.
	 */
	private void updateUi() {
		mTxtTitle.setText(mPhotoCommentInfo.getNickname());

		// Setting the tag here and again inside setImageView is harmless; the loader callback
		// relies on it.
		mPhotoImage.setTag(IMG_OFFSET);
		setImageView(mPhotoImage, mPhotoCommentInfo.getImageBigUrl(),
				IMG_OFFSET);
		mLoveNumText.setText(String.valueOf(mPhotoCommentInfo.getLovenum()));
		if (mPhotoCommentInfo.getIsLoved() == 0) { // 未喜欢
			mLoveImage.setImageResource(R.drawable.a_photo_unlove);
		} else {
			mLoveImage.setImageResource(R.drawable.a_photo_love);
		}
		mRoseNumText.setText(String.valueOf(mPhotoCommentInfo.getRosenum()));
		// The voice row is shown only for a positive play time, shown as seconds with a closing
		// quote mark; INVISIBLE keeps its space in the layout.
		if (mPhotoCommentInfo.getPlayTime() > 0) {
			mVoiceLayout.setVisibility(View.VISIBLE);
			mVoiceSecondText.setText(mPhotoCommentInfo.getPlayTime() + "”");
			mVoiceStatusImage.setBackgroundResource(R.drawable.a_voice_stop);
		} else {
			mVoiceLayout.setVisibility(View.INVISIBLE);
		}
		mHostAvatarImage.setTag(HOST_AVATER_OFFSET);
		setImageView(mHostAvatarImage, mPhotoCommentInfo.getAvatarUrl(),
				HOST_AVATER_OFFSET);
		mUploadTimeText.setText(mPhotoCommentInfo.getAddTime());
		mHostNameText.setText(mPhotoCommentInfo.getNickname());
		if (mPhotoCommentInfo.getDescb() != null
				&& !mPhotoCommentInfo.getDescb().equals("")) {
			mPicDescbText.setVisibility(View.VISIBLE);
			mPicDescbText.setText(mPhotoCommentInfo.getDescb());
		} else {
			mPicDescbText.setVisibility(View.GONE);
		}
		// The rose section is only ever made visible here, never hidden again, and the adapter
		// reads the list directly, so a refresh is enough.
		if (mPhotoCommentInfo.getRoseRecordInfoList().size() > 0) {
			mRoseRankLayout.setVisibility(View.VISIBLE);
			mGadapter.notifyDataSetChanged();
		}
		List<CommentInfo> commentlist = mPhotoCommentInfo.getCommentInfoList();
		// Starts at the number of rows already added, so repeat calls only append new comments.
		// Example: 3 rows shown and a list of 4 after a new comment adds just row index 3.
		// Comments removed or reordered on the server are not redrawn.
		for (int i = mCommnentLayout.getChildCount(); i < commentlist.size(); i++) {
			View commentItem = LayoutInflater.from(this).inflate(
					R.layout.a_comment_item, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// A -1 top margin overlaps each row by one pixel with the row above.
			params.setMargins(0, -1, 0, 0);
			commentItem.setLayoutParams(params);

			ImageView userAvatarImage = (ImageView) commentItem
					.findViewWithTag("img_user_avatar");
			// The tag doubles as the image key and as the comment index for the click handler,
			// which subtracts USER_AVATER_OFFSET to get the index back.
			userAvatarImage.setTag(USER_AVATER_OFFSET + i);
			setImageView(userAvatarImage, commentlist.get(i).getAvatarUrl(),
					USER_AVATER_OFFSET + i);
			userAvatarImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag() - USER_AVATER_OFFSET;
					Intent it = new Intent(IvpPhotoDetailActivity.this,
							IvpProfileActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("uid", mPhotoCommentInfo.getCommentInfoList()
							.get(pos).getUid());
					bundle.putString("nickname", mPhotoCommentInfo
							.getCommentInfoList().get(pos).getName());
					it.putExtras(bundle);
					startActivity(it);
				}
			});

			TextView userCommentText = (TextView) commentItem
					.findViewWithTag("text_user_comment");
			userCommentText
					.setText(commentlist.get(i).getName() + " : "
							+ commentlist.get(i).getWords());

			mCommnentLayout.addView(commentItem);
		}
	}

	/**
	 * With no network it only shows a load failure toast; otherwise it posts the detail request on
	 * a worker thread and the handler applies the reply.
	 */
	private void getPhotoDetailFromServer() {
		if (HttpTools.getNetworkStatus(this) == 0) { // 无网络链接
			showToast(getString(SystemUtils
					.getStringResourceId(R.string.ivp_data_load_fail)));
		} else {
			// Show Loading dialog
			final WaitingDialog dlg = new WaitingDialog(this);
			// The waiting dialog only shows on a first load with no data yet, so refreshing
			// passed-in data doesn't block the screen.
			if (dlg != null && mPhotoCommentInfo.getNickname() == null) {
				dlg.show();
				dlg.setDialogWindowStyle();
			}

			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.arg1 = REQUEST_PHOTO_DETAIL;
					// The last two arguments, 0 and 9999, are passed to the request builder as
					// they stand.
					JSONObject json = ProtocolUtils.getPhotoDetailJsonObject(
							mPhotoCommentInfo.getPhotoId(),
							mMyUid, 0, 9999);
					Log.d(TAG, "attention: ACID =1071  json = " + json);
					String result = HttpTools.post(
							IvpPhotoDetailActivity.this,
							ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_PHOTO_DETAIL), json.toString(),
							CommonData.getUserInfo(IvpPhotoDetailActivity.this).sessionId);

					// A null or empty reply becomes what = 0, which the handler reports as a load
					// failure.
					if (null != result && !result.equals("")) {
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					} else {
						msg.what = 0;
						handler.sendMessage(msg);
					}
					if (dlg.isShowing()) {
						dlg.dismiss();
					}
				}
			}).start();
		}
	}

	/**
	 * With no network the optimistic toggle from the love click is reversed using the new state in
	 * flag. Example: loved 1 with 10 likes, a click sets 0 and 9; here flag is 0, so it goes back
	 * to loved 1 and 10 likes with the love icon.
	 */
	private void requestPhotoLoveFromServer(final int photoId, final int flag) {
		if (HttpTools.getNetworkStatus(this) == 0) { // 无网络链接
			showToast(getString(SystemUtils
					.getStringResourceId(R.string.ivp_data_load_fail)));
			mPhotoCommentInfo.setIsLoved(flag == 0 ? 1 : 0);
			mPhotoCommentInfo.setLovenum(mPhotoCommentInfo.getLovenum() + (flag == 0 ? 1 : -1));
			mLoveImage.setImageResource(flag == 0 ? R.drawable.a_photo_love : R.drawable.a_photo_unlove);
			mLoveNumText.setText(String.valueOf(mPhotoCommentInfo.getLovenum()));
		} else {
			mPhotoLoveFlag = flag;
			// The reply is only logged by the handler, so a server refusal does not undo the
			// on-screen change.
			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.arg1 = REQUEST_PHOTO_LOVE;
					JSONObject json = ProtocolUtils.getPhotoLoveJsonObject(
							mMyUid, mPhotoCommentInfo.getPhotoId(),
							flag);
					Log.d(TAG, "attention: ACID =1067  json = " + json);
					String result = HttpTools.post(IvpPhotoDetailActivity.this,
							ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_PHOTO_LOVE), json.toString(),
							CommonData.getUserInfo(IvpPhotoDetailActivity.this).sessionId);

					if (null != result && !result.equals("")) {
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

	/**
	 * The comment text is stored before the thread starts because the handler uses it to build the
	 * local entry when the server accepts it.
	 */
	private void requestCommentFromServer(String comment) {
		if (HttpTools.getNetworkStatus(this) == 0) { // 无网络链接
			showToast(getString(SystemUtils
					.getStringResourceId(R.string.ivp_data_load_fail)));
		} else {
			mCommentContent = comment;
			// Show Loading dialog
			final WaitingDialog dlg = new WaitingDialog(this);
			if (dlg != null) {
				dlg.show();
				dlg.setDialogWindowStyle();
			}

			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.arg1 = REQUEST_COMMENT;
					// The photo owner's user id is sent along with the commenter's uid, the photo
					// id and the text.
					JSONObject json = ProtocolUtils.getCommentPictureObject(
							mMyUid,
							mPhotoCommentInfo.getPhotoId(),
							mPhotoCommentInfo.getUserId(), mCommentContent);
					Log.d(TAG, "attention: ACID =1059  json = " + json);

					String result = HttpTools.post(IvpPhotoDetailActivity.this,
							ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_COMMENTAPICTURE), json.toString(),
							CommonData.getUserInfo(IvpPhotoDetailActivity.this).sessionId);

					if (result != null && !result.equals("")) {
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					} else {
						msg.what = 0;
						handler.sendMessage(msg);
					}
					if (dlg.isShowing()) {
						dlg.dismiss();
					}
				}
			}).start();
		}
	}

	/**
	 * Sets isDownloading and starts a loading animation on the voice icon; the handler plays the
	 * file when the download reports back, unless a stop has cleared the flag.
	 */
	private void downLoadSound(String path) {
		DownloadFileThread dfThr = new DownloadFileThread(path);
		new Thread(dfThr).start();
		isDownloading = true;

		if (mVoiceStatusImage != null) {
			mVoiceStatusImage.setBackgroundResource(R.anim.a_btnloading);
			mAnim = (AnimationDrawable) mVoiceStatusImage.getBackground();
			mAnim.start();
		}
	}

	/**
	 * reset clears any earlier source so the same player can be reused; prepare runs synchronously
	 * on the calling thread, and any failure falls through to stopPlaySound so the flags and icon
	 * return to idle.
	 */
	private void PlaySound(String path) {
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			isplaying = true;
			// Clearing isDownloading here marks the download as finished once playback has
			// started.
			isDownloading = false;

			if (mVoiceStatusImage != null) {
				mVoiceStatusImage
						.setBackgroundResource(R.anim.a_btn_audio_loading);
				mAnim = (AnimationDrawable) mVoiceStatusImage.getBackground();
				mAnim.start();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			stopPlaySound();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			stopPlaySound();
		} catch (IOException e) {
			e.printStackTrace();
			stopPlaySound();
		}
	}

	/**
	 * Public and used by onStop, playback end, playback errors, download failure and the toggle
	 * click; it resets the animation, icon and both flags even when nothing is playing.
	 */
	public void stopPlaySound() {
		// stop is only called after a successful start.
		if (isplaying) {
			mMediaPlayer.stop();
		}
		if (mAnim != null) {
			mAnim.stop();
			mAnim = null;
		}
		if (mVoiceStatusImage != null) {
			mVoiceStatusImage.setBackgroundResource(R.drawable.a_voice_stop);
		}
		isplaying = false;
		isDownloading = false;
	}

	/**
	 * Built when the activity is created, so on the main thread, which makes handleMessage run on
	 * the UI thread even though the worker threads post to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			// Reply codes: "200" is success, "501" or "701" a server failure, "401" or "10032" an
			// expired session that opens the login screen, and any other code shows the server's
			// message.
			case REQUEST_PHOTO_DETAIL: // 照片详情协议
				switch (msg.what) {
				case 1: // 成功
					String result = (String) msg.obj;
					Log.d(TAG, "dynamic list: result = " + result);
					try {
						JSONObject json = new JSONObject(result);
						String retCode = json.getString("code");

						if (retCode.equals("200")) {
							JSONObject data = json.getJSONObject("data");

							mPhotoCommentInfo.setUserId(data.getInt("userId"));
							mPhotoCommentInfo.setNickname(data
									.getString("nickname"));
							mPhotoCommentInfo.setIsLoved(data
									.getInt("isLoved"));
							mPhotoCommentInfo.setLovenum(data
									.getInt("loveNum"));
							mPhotoCommentInfo.setRosenum(data
									.getInt("roseNum"));
							mPhotoCommentInfo.setDescb(data.getString("descb"));
							mPhotoCommentInfo.setImageBigUrl(data
									.getString("imageBigUrl"));
							mPhotoCommentInfo.setAvatarUrl(data
									.getString("phoneAvatar"));
							mPhotoCommentInfo.setRecordUrl(data
									.getString("recordUrl"));
							mPhotoCommentInfo.setAddTime(SystemUtils
									.getGapDaysString(data.getString("addTime")));
							mPhotoCommentInfo.setPlayTime(data
									.getInt("playTime"));

							// The comment and rose lists are rebuilt from the reply and replace
							// the old ones; updateUi then appends only comment rows past those
							// already shown.
							JSONArray commentList = data
									.getJSONArray("commentList");
							List<CommentInfo> commentInfoList = new ArrayList<CommentInfo>();
							for (int j = 0; j < commentList.length(); j++) {
								JSONObject obj = commentList.getJSONObject(j);
								CommentInfo commentInfo = new CommentInfo(
										obj.getString("phoneAvatar"),
										obj.getString("nickname"),
										obj.getString("commContent"),
										obj.getInt("commUserId"));
								commentInfoList.add(commentInfo);
							}
							mPhotoCommentInfo
									.setCommentInfoList(commentInfoList);
							mPhotoCommentInfo.setCommentNum(data
									.getInt("commentCount"));

							JSONArray roseList = data.getJSONArray("roseList");
							List<RoseRecordInfo> roseRecordInfoList = new ArrayList<RoseRecordInfo>();
							for (int k = 0; k < roseList.length(); k++) {
								JSONObject obj = roseList.getJSONObject(k);
								RoseRecordInfo roseRecordInfo = new RoseRecordInfo(
										obj.getString("phoneAvatar"),
										obj.getString("nickname"),
										obj.getInt("roseNum"),
										obj.getInt("roseUserId"));
								roseRecordInfoList.add(roseRecordInfo);
							}
							mPhotoCommentInfo
									.setRoseRecordInfoList(roseRecordInfoList);
							// Runs only after every field parsed; a missing key throws
							// JSONException and the screen keeps its previous data.
							updateUi();
						} else if (retCode.equals("501")
								|| retCode.equals("701")) {
							showToast(getString(SystemUtils
									.getStringResourceId(R.string.ivp_server_fail)));
						} else if (retCode.equals("401")
								|| retCode.equals("10032")) { // session timeout,
																// relogin
							showToast(getString(SystemUtils
									.getStringResourceId(R.string.ivp_relogin_hint)));
							Intent it = new Intent(IvpPhotoDetailActivity.this,
									IvpUserLoginActivity.class);
							startActivity(it);
						} else {
							showToast(json.getString("message"));
						}
					} catch (JSONException e) {
						Log.d(TAG, "[notifyUserActivity] json exception!");
						e.printStackTrace();
					}
					break;
				case 0: // 连接服务器失败
					showToast(getString(SystemUtils
							.getStringResourceId(R.string.ivp_data_load_fail)));
					break;
				}
				break;
			case REQUEST_PHOTO_LOVE: { // 照片赞操作
				String result = (String) msg.obj;
				Log.d(TAG, "dynamic list: result = " + result);
				break;
			}
			case REQUEST_DOWNLOAD_AMR: // 获取音频文件
				switch (msg.what) {
				case 1: // 成功
					Bundle bundle = msg.getData();
					String filepath = bundle.getString("filepath");
					// Plays the downloaded file only if the user has not stopped in the meantime.
					if (isDownloading) {
						PlaySound(filepath);
					}
					break;
				case 0: // 下载失败
					showToast(getString(SystemUtils
							.getStringResourceId(R.string.ivp_get_audio_fail_hint)));
					stopPlaySound();
					break;
				}
				break;
			case REQUEST_COMMENT: // 评论
				switch (msg.what) {
				case 1: // 成功
					String CommentResult = (String) msg.obj;
					Log.d(TAG, "comment: result = " + CommentResult);

					try {
						JSONObject json = new JSONObject(CommentResult);
						String retCode = json.getString("code");

						// On success the new comment is added to the local list from the current
						// user's avatar, nickname and the saved text, and the count goes up by
						// one, without another server fetch.
						if (retCode.equals("200")) {
							List<CommentInfo> commentList = mPhotoCommentInfo
									.getCommentInfoList();
							// The list may be null when the detail fetch has not filled it yet, so
							// one is created and attached first.
							if (commentList == null) {
								commentList = new ArrayList<CommentInfo>();
								mPhotoCommentInfo
										.setCommentInfoList(commentList);
							}
							commentList.add(new CommentInfo(CommonData
									.getUserInfo(IvpPhotoDetailActivity.this).avatarUrl,
									CommonData.getUserInfo(IvpPhotoDetailActivity.this).nickName,
									mCommentContent, mMyUid));
							mPhotoCommentInfo.setCommentNum(mPhotoCommentInfo
									.getCommentNum() + 1);
							// updateUi appends just the new row, because its loop starts from the
							// rows already shown.
							updateUi();
							showToast(getString(SystemUtils
									.getStringResourceId(R.string.ivp_comment_success_text)));
						} else if (retCode.equals("501")
								|| retCode.equals("701")) {
							showToast(getString(SystemUtils
									.getStringResourceId(R.string.ivp_server_fail)));
						} else if (retCode.equals("401")
								|| retCode.equals("10032")) { // session timeout,
																// relogin
							showToast(getString(SystemUtils
									.getStringResourceId(R.string.ivp_relogin_hint)));
							Intent it = new Intent(IvpPhotoDetailActivity.this,
									IvpUserLoginActivity.class);
							startActivity(it);
						} else {
							showToast(json.getString("message"));
						}
					} catch (JSONException e) {
						Log.d(TAG, "[notifyUserActivity] json exception!");
						e.printStackTrace();
					}
					break;
				case 0: // 连接服务器失败
					showToast(getString(SystemUtils
							.getStringResourceId(R.string.ivp_data_load_fail)));
					break;
				}
				break;
			}
		}
	};

	/**
	 * Fetches the clip on a background thread and reports to the handler: what = 1 with the local
	 * path in the "filepath" bundle entry, or what = 0 when DownLoadFile returns null.
	 */
	class DownloadFileThread implements Runnable {
		private String url;
		private String filepath;

		public DownloadFileThread(String url) {
			this.url = url;
		}

		public void run() {
			filepath = DownLoadFile.downloadfile(url);
			if (handler != null) {
				Message message = handler.obtainMessage();
				message.arg1 = REQUEST_DOWNLOAD_AMR;
				Bundle bundle = new Bundle();

				if (filepath != null) {
					bundle.putString("filepath", filepath);
					message.setData(bundle);
					message.what = 1;
				} else {
					message.what = 0;
				}

				if (handler != null) {
					handler.sendMessage(message);
				}
			}
		}
	}

	/**
	 * Resets the icon and flags when a clip plays to the end, so the next click starts it again.
	 */
	private MediaPlayer.OnCompletionListener pComListen = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			stopPlaySound();
		}
	};

	/**
	 * Shows at most the first five rose givers' avatars in a grid backed directly by
	 * mPhotoCommentInfo's rose list.
	 */
	class GridAdapter extends BaseAdapter {
		private ViewHolder holder;

		@Override
		public int getCount() {
			int count = 0;
			if (mPhotoCommentInfo != null
					&& mPhotoCommentInfo.getRoseRecordInfoList() != null) {
				count = mPhotoCommentInfo.getRoseRecordInfoList().size();
			}
			// Caps the count at 5. Example: 8 records show 5; a null list or missing info shows 0.
			return count > 5 ? 5 : count;
		}

		@Override
		public Object getItem(int position) {
			// No item objects are used; clicks look up the rose list by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The holder is kept as the view's tag, so a recycled cell skips inflating and tag
			// lookup.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(IvpPhotoDetailActivity.this)
						.inflate(R.layout.a_grad_rose_rank_item, null);
				holder.image_picture = (ImageView) convertView
						.findViewWithTag("gridItem");
				convertView.setTag(holder);
			}
			// Cells are sized to 44x48 dp scaled by screen density, but only after the grid has
			// been measured.
			if (parent.getMeasuredWidth() != 0) {
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						(int) (44 * CommonData.mCurDensity),
						(int) (48 * CommonData.mCurDensity)));
			}

			// Grid cells use their raw position 0 to 4 as the image tag, below the offsets used by
			// the other images.
			setImageView(holder.image_picture, mPhotoCommentInfo
					.getRoseRecordInfoList().get(position).getAvatarUrl(),
					position);

			return convertView;
		}
	}

	/**
	 * Called by PhotoRoseDialog after a rose is sent; it only ever shows and refreshes the
	 * ranking, never hides it.
	 */
	@Override
	public void updateRoseList() {
		if (mPhotoCommentInfo.getRoseRecordInfoList().size() > 0) {
			mRoseRankLayout.setVisibility(View.VISIBLE);
			mGadapter.notifyDataSetChanged();
		}
	}

	/**
	 * Holds the avatar view of one rose grid cell so getView can reuse it.
	 */
	class ViewHolder {
		ImageView image_picture;
	}
}
