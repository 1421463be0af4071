/*
 * Shows a thumbnail of the chosen photo, an optional audio length and a comment box limited to 140
 * characters, then uploads the photo and, if a recording exists, the audio. Each upload runs on
 * its own thread that builds a query-string URL from the stored user id and session, sends the
 * file through HttpUpload and posts the reply to the handler, tagged in arg1 by upload kind and in
 * what by success. The handler parses the JSON reply; a successful photo upload either finishes
 * with RESULT_OK or, when audio exists, stores the returned photo id and starts the audio upload,
 * so audio always follows the photo. An expired session opens the login screen.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.util.CountTextWatcherNew;
import com.welvidor.natives.ivp.util.HttpUpload;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class IvpHostZoneUploadActivity extends Activity {
	private static final String Tag = "IvpMyZoneUploadActivity";

	/**
	 * Id the server returned for the uploaded photo; set only on a 200 reply and sent with the
	 * audio so it is tied to that photo.
	 */
	private int mPhotoId;
	private String mPhotoPath = null;
	private String mAudioPath = null;
	private ImageView mImageView = null;
	private Button mBtnUpload = null;
	private EditText mEdtComments = null;
	private TextView mTxtNumShow = null;
	private ImageView mIvAudioIcon = null;
	private TextView mTvAudioSeconds = null;
	/**
	 * Audio length as text; its last character is dropped before upload, so it is expected to end
	 * in a one-character unit.
	 */
	private String mAudioSeconds = null;
	
	private Context mContext;
	/**
	 * Comment limit in characters, enforced by the LengthFilter; the watcher also receives twice
	 * this value.
	 */
	private int MAX_LENGTH = 140;
	private View rootView;

	/**
	 * arg1 tags telling the handler which upload a message belongs to.
	 */
	private final int UPLOAD_IMG = 1;
	private final int UPLOAD_AUDIO = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		rootView = LayoutInflater.from(this).inflate(
				R.layout.activity_ivp_host_zone_upload, null);
		setContentView(rootView);
		setUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void setUI() {
		mImageView = (ImageView) rootView.findViewWithTag("uploadThumb");
		mBtnUpload = (Button) rootView.findViewWithTag("btn_upload");
		mEdtComments = (EditText) rootView.findViewWithTag("edtComments");
		mTxtNumShow = (TextView) rootView.findViewWithTag("numberTip");
		// The counter starts at 0 out of a fixed 140, which matches MAX_LENGTH.
		mTxtNumShow.setText(0 + "/" + 140);
		setFilter();
		mEdtComments.addTextChangedListener(new CountTextWatcherNew(mBtnUpload, mEdtComments, mTxtNumShow, 
				MAX_LENGTH, MAX_LENGTH*2));
		mIvAudioIcon = (ImageView) rootView.findViewWithTag("iv_audio_icon");
		mTvAudioSeconds = (TextView) rootView.findViewWithTag("tv_audio_seconds");

		mPhotoPath = getIntent().getStringExtra("photoPath");
		mAudioPath = getIntent().getStringExtra("audioPath");
		mAudioSeconds = getIntent().getStringExtra("seconds");
		setAudio();
		setPic();

		Button btnBack = (Button) rootView.findViewWithTag("btn_back");
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mBtnUpload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the photo upload starts here; the audio upload is chained from its success
				// reply.
				uploadImage();
			}
		});
	}
	
	private void setFilter(){
		InputFilter[] filter = {new InputFilter.LengthFilter(MAX_LENGTH)};
		mEdtComments.setFilters(filter);
	}

	private void setAudio() {
		// The icon and length appear only when a real recording path and a length were passed;
		// "none" means no clip.
		if (mAudioPath != null && mAudioSeconds != null && !mAudioPath.equals("none")) {
			mIvAudioIcon.setVisibility(View.VISIBLE);
			Log.d(Tag, "mAudioSeconds.toString()" + mAudioSeconds);
			mTvAudioSeconds.setText(mAudioSeconds);
			mTvAudioSeconds.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置背景图片
	 */
	private void setPic() {
		if (mPhotoPath != null && mImageView != null) {
			int targetW, targetH;
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			// dp->px
			targetW = (int) (64 * metric.density);
			targetH = (int) (64 * metric.density);

			ViewGroup.LayoutParams params = mImageView.getLayoutParams();
			params.width = targetW;
			params.height = targetH;
			mImageView.setLayoutParams(params);
			Log.d(Tag, "targetW>>" + targetW + "targetH>>" + targetH);

			/* Get the size of the image */
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mPhotoPath, bmOptions);
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;

			/* Figure out which way needs to be reduced less */
			int scaleFactor = 1;
			if ((targetW > 0) || (targetH > 0)) {
				// E.g. a 3000x4000 photo for a 128x128 thumbnail gives min(23, 31) = 23 as the
				// sample size.
				scaleFactor = Math.min(photoW / targetW, photoH / targetH);
				Log.d(Tag, "photoW>>" + photoW + "photoH>>" + photoH);
				Log.d(Tag, "scaleFactor>>" + scaleFactor);
			}

			/* Set bitmap options to scale the image decode target */
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;

			Bitmap bitmap = BitmapFactory.decodeFile(mPhotoPath, bmOptions);
			mImageView.setImageBitmap(bitmap);
			mImageView.setVisibility(View.VISIBLE);
		}
	}

	private void uploadImage() {
		// Without a photo path nothing is uploaded and the tap does nothing.
		if (mPhotoPath == null || mPhotoPath.equals("")) {
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				// The full-size decode runs on the worker thread; the bitmap goes to HttpUpload
				// together with the 690 and 630 values.
				Bitmap bitmap = BitmapFactory.decodeFile(mPhotoPath);

				String desc = mEdtComments.getText().toString();
				try {
					// The comment goes into the query string as descb, so it is URL-encoded as
					// UTF-8; if encoding fails the raw text is sent.
					desc = URLEncoder.encode(desc, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// The type value is 4 here and 5 for the audio upload; user id and session id come
				// from CommonData and a timestamp ends the URL.
				String uploadUrl = CommonData.mUploadUrl
						+ "?type=4"
						+ "&userId="
						+ CommonData.getUserInfo(mContext).uid
						+ "&sessionId="
						+ CommonData.getUserInfo(mContext).sessionId
						+ "&descb="
						+ desc
						+ "&requeststamp="
						+ ProtocolUtils.getTimestamp();
				String result = HttpUpload.uploadFile(uploadUrl, mPhotoPath,
						bitmap, 690, 630);
				Log.d(Tag, "uploadImage() result>>" + result);
				Message msg = new Message();
				msg.arg1 = UPLOAD_IMG;
				// A null or empty reply is reported as what = 0, which the handler turns into a
				// failure toast.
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

	private void uploadAudio() {
		// Besides null and empty, the "none" marker from the recording screen means there is
		// nothing to upload.
		if (mAudioPath == null || mAudioPath.equals("") || mAudioPath.equals("none")) {
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {

				// This request carries the photo id from the photo reply, so it must run only
				// after that reply has set mPhotoId.
				String uploadUrl = CommonData.mUploadUrl
						+ "?type=5"
						+ "&userId="
						+ CommonData.getUserInfo(mContext).uid
						+ "&sessionId="
						+ CommonData.getUserInfo(mContext).sessionId
						+ "&photoId=" + mPhotoId
						+ "&playtime="
						// drop the trailing unit character
						+ mAudioSeconds.substring(0,
								mAudioSeconds.length() - 1)
						+ "&requeststamp=" + ProtocolUtils.getTimestamp();
				String result = HttpUpload.uploadAudioFile(uploadUrl, mAudioPath);
				Log.d(Tag, "uploadAudio() result>>" + result);
				Message msg = new Message();
				msg.arg1 = UPLOAD_AUDIO;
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
	 * Messages arrive here from the upload threads; arg1 picks the upload, and what is 1 with the
	 * reply string in obj, or 0 when no reply came.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String result;

			switch (msg.arg1) {
			case UPLOAD_IMG:
				switch (msg.what) {
				case 1:
					result = (String) msg.obj;
					notifyUploadImage(result);
					break;
				case 0:
					showToast(getString(SystemUtils
							.getStringResourceId(2131165366)));
					break;
				default:
					break;
				}
				break;
			case UPLOAD_AUDIO:
				switch (msg.what) {
				case 1:
					result = (String) msg.obj;
					notifyUploadAudio(result);
					break;
				case 0:
					showToast(getString(SystemUtils
							.getStringResourceId(2131165366)));
					break;
				default:
					break;
				}
				break;
			}
		};
	};

	private void notifyUploadImage(String data) {
		// Replies of "1", "2" or "3" are treated as errors and only logged, so the user sees no
		// message.
		if (data.equals("1") || data.equals("2") || data.equals("3")) {
			Log.d(Tag, "[notifyUploadImage] error! = " + data);
			return;
		}
		try {
			JSONObject json = new JSONObject(data);
			// The code field is read as a string and then parsed to an int.
			int retCode = Integer.parseInt(json.getString("code"));
			switch (retCode) {
			case 200:// 上传照片成功
				// With no recording the upload ends here; otherwise the new photo id is kept and
				// the audio upload starts, and the screen stays open until its reply.
				if (mAudioPath.equals("none")) {
					setBackIntent();
				} else {
					mPhotoId = json.getInt("newPhotoId");
					uploadAudio();
				}
				break;
			case 401:// sessionID过期或者是未在进行登录
				showToast(getString(SystemUtils
						.getStringResourceId(R.string.ivp_host_zone_invalid_login)));
				//session过期则跳转至登录界面
				Intent it = new Intent(mContext, IvpUserLoginActivity.class);
				// The login screen is started without finishing this one, which stays on the back
				// stack.
				startActivity(it);
				break;
			// Codes 501 and 701 share one fixed message.
			case 501:
			case 701:
				showToast(getString(SystemUtils
						.getStringResourceId(2131165367)));
				break;
			default:
				// Any other code shows the server's message field as it is.
				String msgTip = json.getString("message");
				showToast(msgTip);
				break;
			}
		} catch (JSONException e) {
			Log.d(Tag, "[notifyUploadImage] json exception!");
			e.printStackTrace();
		}
	}

	private void notifyUploadAudio(String data) {
		if (data.equals("1") || data.equals("2") || data.equals("3")) {
			Log.d(Tag, "[notifyUploadImage] error! = " + data);
			return;
		}
		try {
			JSONObject json = new JSONObject(data);
			int retCode = Integer.parseInt(json.getString("code"));
			switch (retCode) {
			case 200:// 上传照片&录音成功
				// When audio was recorded, this is the only place the screen finishes after both
				// uploads succeed.
				setBackIntent();
				break;
			case 401:// sessionID过期或者是未在进行登录
				showToast(getString(SystemUtils
						.getStringResourceId(R.string.ivp_host_zone_invalid_login)));
				//session过期则跳转至登录界面
				Intent it = new Intent(mContext, IvpUserLoginActivity.class);
				startActivity(it);
				break;
			case 501:
			case 701:
				showToast(getString(SystemUtils
						.getStringResourceId(2131165367)));
				break;
			default:
				String msgTip = json.getString("message");
				showToast(msgTip);
				break;
			}
		} catch (JSONException e) {
			Log.d(Tag, "[notifyUploadImage] json exception!");
			e.printStackTrace();
		}
	}

	/**
	 * RESULT_OK makes the recording screen finish as well, so both screens close after a complete
	 * upload.
	 */
	private void setBackIntent() {
		Intent intent = new Intent(mContext,
				IvpHostZoneAudioActivity.class);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * A new Toast is made on each call, unlike the recording screen, so messages can queue.
	 */
	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
