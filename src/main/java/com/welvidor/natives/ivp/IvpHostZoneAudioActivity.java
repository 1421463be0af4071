/*
 * Shows a photo passed in by intent across the screen and lets the user record an audio clip for
 * it through a RecordAudioButton, then hands the photo path, the recording path and the clip
 * length to IvpHostZoneUploadActivity. onCreate runs setUI, which must choose the recording file
 * name before setViews builds the button with it, and setViews must read the photo path before
 * setPic decodes it. Leaving after a freshly taken photo reports ACTION_RESTART_CAMERA to the
 * caller. A RESULT_OK from the upload screen is passed back up as this activity's own result.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welvidor.natives.ivp.ui.RecordAudioButton;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IvpHostZoneAudioActivity extends Activity{
	private static final String Tag = "IvpMyZoneAudioActivity";

	private String mNickName;
	/**
	 * Static, so a name chosen by one instance is shared with any other instance; it is set to
	 * "none" when external storage is not writable.
	 */
	private static String mFileName = null;
	private static final String AUDIO_FILE_PREFIX = "AUDIO_";
	private static final String AUDIO_FILE_SUFFIX = ".3gp";

	private String mCurrentPhotoPath;
	private ImageView mImageView;
	private RecordAudioButton mRecordButton;
	private View mRecordingView;
	/**
	 * True when the caller came straight from taking the photo; it decides whether leaving this
	 * screen asks the caller to restart the camera.
	 */
	private boolean mTakePhoto;
	private int mHostId;

	/**
	 * Used as a result code, not a request code: it is set on the result intent when going back
	 * after taking a photo.
	 */
	private static final int ACTION_RESTART_CAMERA = 1005;
	/**
	 * Request code for the upload screen, matched in onActivityResult.
	 */
	private static final int UPLOAD = 1001;

	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(this).inflate(
				R.layout.activity_ivp_host_zone_audio, null);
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

		// The recorder and player held by the button are released while paused, then the button
		// returns to the recorded state if a clip finished, else to the recording state.
		MediaRecorder mRecorder = mRecordButton.getRecorder();
		MediaPlayer mPlayer = mRecordButton.getPlayer();
		boolean audioOver = mRecordButton.getAudioOver();

		if (mRecorder != null) {
			mRecorder.release();
		}
		if (mPlayer != null) {
			mPlayer.release();
		}
		if (audioOver) {
			mRecordButton.setBtnRecordedState();
		} else {
			mRecordButton.setBtnRecordingState();
		}
	}

	private void setUI() {
		// Order matters: the file name must exist before setViews passes it to RecordAudioButton,
		// and setViews reads the photo path that setPic decodes.
		setFileName();
		setViews();
		setPic();
	}

	private void setViews() {
		mImageView = (ImageView) rootView.findViewWithTag("ivHostPhoto");
		mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mRecordingView = rootView.findViewWithTag("rl_audio");

		mCurrentPhotoPath = getIntent().getStringExtra("photoPath");
		mTakePhoto = getIntent().getBooleanExtra("takePhoto", false);
		mHostId = getIntent().getIntExtra("hostId", -1);
		mNickName = getIntent().getStringExtra("nickName");

		mRecordButton = new RecordAudioButton(this, mFileName, mRecordingView);
		// A value of -1 means the caller sent no length, so setSeconds is skipped.
		if (getIntent().getIntExtra("seconds", -1) != -1) {
			mRecordButton.setSeconds(getIntent().getIntExtra("seconds", -1));
		}
		LinearLayout btmBar = (LinearLayout) rootView.findViewWithTag("btn_btm");
		// The record button and its delete button go into the bottom bar in that order.
		btmBar.addView(mRecordButton);
		btmBar.addView(mRecordButton.getDeleteButton());

		Button backBtn = (Button) rootView.findViewWithTag("btn_back");
		Button preBtn = (Button) rootView.findViewWithTag("btn_pre");
		setBtnListener(backBtn, backListener);
		setBtnListener(preBtn, preListener);

	}

	private void setFileName() {
		String stateString = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(stateString)) {
			// We can read and write the media
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(new Date());
			mFileName = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			mFileName += "/" + AUDIO_FILE_PREFIX + timeStamp
					+ AUDIO_FILE_SUFFIX;
		} else {
			Log.d(Tag, "External storage is not mounted READ/WRITE.");
			// "none" is the same marker the upload screen treats as no audio.
			mFileName = "none";
			showToast(getString(SystemUtils
					.getStringResourceId(R.string.ivp_host_zone_audio_sd_unmounted)));
		}
	}

	/**
	 * 设置背景图片
	 */
	private void setPic() {
		if (mCurrentPhotoPath != null) {
			int targetW, targetH;
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			targetW = metric.widthPixels;
			// The image view is sized to the full screen width and the screen height less 200
			// pixels.
			targetH = metric.heightPixels - 200;

			ViewGroup.LayoutParams params = mImageView.getLayoutParams();
			params.width = targetW;
			params.height = targetH;
			mImageView.setLayoutParams(params);
			Log.d(Tag, "targetW>>" + targetW + "targetH>>" + targetH);

			/* Get the size of the image */
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// The first pass only reads the image bounds into outWidth and outHeight without
			// allocating pixels.
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;

			/* Figure out which way needs to be reduced less */
			int scaleFactor = 1;
			if ((targetW > 0) || (targetH > 0)) {
				// Integer division takes the smaller whole ratio, so neither side is shrunk below
				// the target; e.g. a 3000x4000 photo on a 1080x1720 target gives min(2, 2) = 2,
				// decoding at half size. Ratios below 1 give 0.
				scaleFactor = Math.min(photoW / targetW, photoH / targetH);
				Log.d(Tag, "photoW>>" + photoW + "photoH>>" + photoH);
				Log.d(Tag, "scaleFactor>>" + scaleFactor);
			}

			/* Set bitmap options to scale the image decode target */
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;//当值大于1时, BitmapFactory将ber解码成一个尺寸是inSimpleSize值得分之一的bitmap
			bmOptions.inPurgeable = true; //Tell to gc that whether it needs free memory, the Bitmap can be cleared

			Bitmap bitmap = BitmapFactory
					.decodeFile(mCurrentPhotoPath, bmOptions);
			mImageView.setImageBitmap(bitmap);
			mImageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MobclickAgent.onEvent(IvpHostZoneAudioActivity.this,
					"ivp_editpic_cli_back", MobclickAgentEvent.getParam(this));
			// The key is consumed here only after a fresh photo; otherwise default back handling
			// finishes with no result code set.
			if (mTakePhoto) {
				Intent intent = new Intent(this, IvpHostZoneActivity.class);
				setResult(ACTION_RESTART_CAMERA, intent);
				finish();
				return true;
			} 
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void setBtnListener(Button btn, View.OnClickListener l) {
		if (btn != null) {
			btn.setOnClickListener(l);
		}
	}
	
	/**
	 * Unlike the back key, this always finishes, setting ACTION_RESTART_CAMERA only after a fresh
	 * photo.
	 */
	View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(IvpHostZoneAudioActivity.this,
					"ivp_editpic_cli_back", MobclickAgentEvent.getParam(IvpHostZoneAudioActivity.this));
			if (mTakePhoto) {
				Intent intent = new Intent(IvpHostZoneAudioActivity.this, IvpHostZoneActivity.class);
				setResult(ACTION_RESTART_CAMERA, intent);
			}
			finish();
		}
	};
	
	View.OnClickListener preListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(IvpHostZoneAudioActivity.this,
					"ivp_editpic_cli_comfirm", MobclickAgentEvent.getParam(IvpHostZoneAudioActivity.this));
			Intent intent = new Intent(IvpHostZoneAudioActivity.this,
					IvpHostZoneUploadActivity.class);
			intent.putExtra("photoPath", mCurrentPhotoPath.toString());
			// The recording path is sent only once the button reports a finished clip; otherwise
			// "none" tells the upload screen to skip audio.
			intent.putExtra("audioPath", mRecordButton.getAudioOver() ? mFileName
					.toString() : "none");
			intent.putExtra("seconds", mRecordButton.getSeconds());
			startActivityForResult(intent, UPLOAD);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case UPLOAD:
			// A successful upload closes this screen too, passing RESULT_OK back to the caller;
			// any other result leaves the user here to try again.
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, IvpHostZoneActivity.class);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}
	
	private Toast toast = null;
	private void showToast(String text) {
		// One Toast is reused, so a new message replaces the shown text instead of queuing another
		// toast.
		if (toast == null) {
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
}
