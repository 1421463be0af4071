/*
 * Shows and edits the signed-in user's profile fields: avatar, nickname, gender and province.
 * Starting values come from the launching intent and are shown in views found by tag. Each tapped
 * row either opens a list dialog or starts another activity for a result, and onActivityResult
 * writes those results back into the fields and labels. A new avatar goes through capture or pick,
 * then a square crop, then a multipart upload on an AsyncTask. A gender change is posted from a
 * worker thread to a main-thread Handler, and finish hands the current values back to the caller.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.FilesUtil;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.LocationUtils;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.OnImageLoadListener;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class IvpModifyProfileActivity extends Activity implements View.OnClickListener {
	private final static String TAG = "IvpModifyProfileActivity";
	public static final String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * Each request code selects one branch in onActivityResult, so the five values must stay
	 * distinct.
	 */
	private static final int REQUEST_CODE_LOCATION = 1001;
	private static final int REQUEST_CODE_NICK = 1002;
	private static final int REQUEST_CODE_PHOTO_CAPTURE = 1003;
	private static final int REQUEST_CODE_PHOTO_PICK = 1004;
	private static final int REQUEST_CODE_PHOTO_CROP = 1005;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_SELECT_SEX = 0;
	private static final int DIALOG_PHOTO_FROM = (DIALOG_SELECT_SEX + 1);

	/**
	 * mGender is a 1-based index into mSexArray. mRequestGender holds a chosen gender until the
	 * server answers with code 200, and only then is it copied into mGender.
	 */
	private int mGender;
	private int mRequestGender;
	private int mLocation;
	private String mNickname;
	private String mAvatarUrl;
	private String mUploadUrl;
	/**
	 * Name of the camera output file in the external storage root. It is written to the saved
	 * state so the capture branch can rebuild the same path if the activity is recreated while the
	 * camera runs.
	 */
	private String mImageName;

	private String[] mSexArray;
	private String[] mPhotoFromArray;

	private ImageView mHeadprotraitImg;
	private TextView mNickTxt;
	private TextView mSexTxt;
	private TextView mLocationTxt;

	private View rootView;

	/**
	 * One toast is reused, so a new message replaces the shown text instead of queuing behind it.
	 */
	private Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mImageName = savedInstanceState.getString("imageName");
		}

		mAvatarUrl = getIntent().getStringExtra("avatarUrl");
		mUploadUrl = getIntent().getStringExtra("uploadUrl");
		mNickname = getIntent().getStringExtra("nickname");
		// Gender and location default to 0 when the caller omits them; a gender of 0 gives an
		// empty label.
		mGender = getIntent().getIntExtra("gender", 0);
		mLocation = getIntent().getIntExtra("location", 0);

		mSexArray = getResources().getStringArray(SystemUtils.getStringResourceId(R.string.a_image_desc));
		mPhotoFromArray = getResources().getStringArray(SystemUtils.getStringResourceId(R.string.a_profile_seperate));

		LayoutInflater inflater = LayoutInflater.from(this);
		rootView = inflater.inflate(R.layout.activity_ivp_modify_profile, null);
		setContentView(rootView);

		// Views are found by tag rather than id, and onClick dispatches on the same tag strings,
		// so the layout tags and these literals must match.
		Button btnBack = (Button) rootView.findViewWithTag("btn_back");
		btnBack.setOnClickListener(this);

		LinearLayout headprotraitGroup = (LinearLayout) rootView.findViewWithTag("headprotrait_group");
		headprotraitGroup.setOnClickListener(this);

		LinearLayout nickGroup = (LinearLayout) rootView.findViewWithTag("nick_group");
		nickGroup.setOnClickListener(this);

		LinearLayout sexGroup = (LinearLayout) rootView.findViewWithTag("sex_group");
		sexGroup.setOnClickListener(this);

		LinearLayout locationGroup = (LinearLayout) rootView.findViewWithTag("location_group");
		locationGroup.setOnClickListener(this);

		mHeadprotraitImg = (ImageView) rootView.findViewWithTag("img_headprotrait");
		setHeadprotrait();

		mNickTxt = (TextView) rootView.findViewWithTag("tv_nick");
		mNickTxt.setText(mNickname);

		mSexTxt = (TextView) rootView.findViewWithTag("tv_sex");
		mSexTxt.setText(getSexName());

		mLocationTxt = (TextView) rootView.findViewWithTag("tv_location");
		mLocationTxt.setText(LocationUtils.getProvinceById(mLocation));
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// leave when no user is logged in
		if (CommonData.getUserInfo(this).uid <= 0) {
			this.finish();
		}
	}

	private AsyncImageLoader mImageLoad;

	private void setHeadprotrait() {
		// The loader is created once and reused; its listener puts the bitmap into the avatar view
		// when an asynchronous load completes.
		if (mImageLoad == null) {
			mImageLoad = new AsyncImageLoader(new OnImageLoadListener() {
				@Override
				public void ImageLoadFinished(Bitmap bm, String pathurl, int position) {
					mHeadprotraitImg.setImageBitmap(bm);
				}
			});
		}

		Bitmap bm = mImageLoad.loadBitmapFromCache(mAvatarUrl);
		// A cached bitmap is used only if it has not been recycled; otherwise a load is started
		// and the listener sets the image later.
		if (bm != null && !bm.isRecycled()) {
			mHeadprotraitImg.setImageBitmap(bm);
		} else {
			mImageLoad.loadBitmap(mAvatarUrl, 0);
		}
	}

	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag();

		if ("btn_back".equals(tag)) {
			this.finish();
		} else if ("headprotrait_group".equals(tag)) {
			showDialog(DIALOG_PHOTO_FROM);
		} else if ("nick_group".equals(tag)) {
			Intent it = new Intent(IvpModifyProfileActivity.this, IvpEditNickActivity.class);
			it.putExtra("nickname", mNickname);
			startActivityForResult(it, REQUEST_CODE_NICK);
		} else if ("sex_group".equals(tag)) {
			showDialog(DIALOG_SELECT_SEX);
		} else if ("location_group".equals(tag)) {
			Intent it = new Intent(IvpModifyProfileActivity.this, IvpSelectLocationActivity.class);
			startActivityForResult(it, REQUEST_CODE_LOCATION);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imageName", mImageName);
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void finish() {
		// Every exit path, back key included, goes through here, so the caller always gets
		// RESULT_OK with the latest avatar URL, nickname, gender and location, even if nothing
		// changed.
		Intent it = new Intent();
		it.putExtra("avatarUrl", mAvatarUrl);
		it.putExtra("nickname", mNickname);
		it.putExtra("gender", mGender);
		it.putExtra("location", mLocation);
		setResult(RESULT_OK, it);
		
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled picker, leave all fields untouched.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_LOCATION:
				mLocation = data.getIntExtra("LocationId", 0);
				mLocationTxt.setText(LocationUtils.getProvinceById(mLocation));
				break;
			case REQUEST_CODE_NICK:
				mNickname = data.getStringExtra("nickname");
				mNickTxt.setText(mNickname);
				break;
			case REQUEST_CODE_PHOTO_CAPTURE:
				// The camera wrote its image to the file named by mImageName, so the same path is
				// rebuilt here and handed to the cropper.
				File picture = new File(Environment.getExternalStorageDirectory() + "/" + mImageName);
				startPhotoCrop(Uri.fromFile(picture));
				break;
			case REQUEST_CODE_PHOTO_PICK:
				startPhotoCrop(data.getData());
				break;
			case REQUEST_CODE_PHOTO_CROP:
				// The cropped bitmap comes back inline under "data" because startPhotoCrop asks
				// for return-data.
				Bundle extra = data.getExtras();
				Bitmap photo = (Bitmap) extra.getParcelable("data");

				UploadTask task = new UploadTask();
				// doInBackground reads the file name at index 1 and the bitmap at index 2; each
				// upload gets a fresh timestamp name.
				task.execute(mUploadUrl, GenImageName(), photo);
				break;
			default:
				break;
			}
		}
	}

	private class UploadTask extends AsyncTask<Object, Object, Object> {
		/**
		 * The waiting dialog is shown in onPreExecute and dismissed in onPostExecute, both on the
		 * main thread.
		 */
		final WaitingDialog upDlg = new WaitingDialog(IvpModifyProfileActivity.this);

		@Override
		protected String doInBackground(Object... args) {
			// With uid 42 this gives the upload URL followed by "?type=1&userId=42&requeststamp="
			// and the value from ProtocolUtils.getTimestamp().
			String upUrl = mUploadUrl + "?type=1&userId=" + CommonData.getUserInfo(IvpModifyProfileActivity.this).uid
					+ "&requeststamp=" + ProtocolUtils.getTimestamp();

			return uploadFile(upUrl, (String) args[1], (Bitmap) args[2]);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			upDlg.show();
			upDlg.setDialogWindowStyle();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			upDlg.dismiss();

			// A null result means uploadFile threw, and an empty one means the reply had no body;
			// both show the generic failure toast.
			if ((result == null) || (result.equals(""))) {
				showToast(getString(SystemUtils.getStringResourceId(R.string.a_tips_fail)));
			} else {
				try {
					JSONObject jo = new JSONObject((String) result);
					String retCode = jo.getString("code");
					// On code 200 the server's url replaces mAvatarUrl and the image reloads, so
					// finish returns the new URL. Codes 501 and 701 mean the session is invalid,
					// any other code shows the server's message, and a malformed reply is only
					// logged.
					if (retCode.equals("200")) {
						showToast(getString(SystemUtils.getStringResourceId(R.string.a_tips_upload_success)));

						mAvatarUrl = jo.getString("url");
						setHeadprotrait();
					} else if (retCode.equals("501") || retCode.equals("701")) {
						showToast(getString(SystemUtils.getStringResourceId(R.string.a_tips_session_invalid)));
					} else {
						showToast(jo.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void requestModifyForGender() {
		// When the network status is 0, the request stops before any dialog is shown.
		if (HttpTools.getNetworkStatus(this) == 0) {
			showToast(getString(SystemUtils.getStringResourceId(R.string.a_tips_fail)));
			return;
		}

		final WaitingDialog dlg = new WaitingDialog(this);
		dlg.show();
		dlg.setDialogWindowStyle();

		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject actJson = ProtocolUtils.getModifyProfileJsonObject(CommonData.getUserInfo(
						IvpModifyProfileActivity.this).uid, mRequestGender, 2);
				Log.d(TAG, "actJson = " + actJson);

				String result = HttpTools
						.post(IvpModifyProfileActivity.this,
								ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_EDIT_USER_INFO), actJson.toString(),
								CommonData.getUserInfo(IvpModifyProfileActivity.this).sessionId);

				// An empty or null reply is sent as what 0, and any other reply as what 1 carrying
				// the body text.
				if ((result == null) || (result.equals(""))) {
					handler.sendEmptyMessage(0);
				} else {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = result;
					handler.sendMessage(msg);
				}

				dlg.dismiss();
			}
		}).start();
	}

	/**
	 * The Handler is created while the activity is constructed on the main thread, so
	 * handleMessage can update views and show toasts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showToast(getString(SystemUtils.getStringResourceId(R.string.a_tips_fail)));
				break;
			case 1:
				String result = (String) msg.obj;
				Log.d(TAG, "result = " + result);
				// "1", "2" and "3" are error results instead of a JSON reply
				if (result.equals("1") || result.equals("2") || result.equals("3")) {
					showToast(getString(SystemUtils.getStringResourceId(R.string.a_tips_fail)));
				} else {
					try {
						JSONObject jo = new JSONObject(result);
						String retCode = jo.getString("code");
						// Only a 200 reply commits the requested gender; every other outcome
						// leaves mGender and its label unchanged.
						if (retCode.equals("200")) {
							mGender = mRequestGender;
							mSexTxt.setText(getSexName());
						} else if (retCode.equals("501") || retCode.equals("701")) {
							showToast(getString(SystemUtils.getStringResourceId(R.string.a_tips_session_invalid)));
						} else if (retCode.equals("401") || retCode.equals("10032")) {
							showToast(getString(SystemUtils.getStringResourceId(R.string.a_tips_validate_account)));
							
							Intent it = new Intent(IvpModifyProfileActivity.this, IvpUserLoginActivity.class);
							startActivity(it);
						} else {
							showToast(jo.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	private void showToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}

	private String getSexName() {
		// For example, mGender 1 gives mSexArray[0] and 2 gives mSexArray[1], while 0 or 3 gives
		// an empty string.
		String sex = (mGender > 0 && mGender < 3) ? mSexArray[mGender - 1] : "";
		return sex;
	}

	/**
	 * Both dialogs call removeDialog when an item is chosen or the dialog is cancelled. As a
	 * result, onCreateDialog builds them anew on each showDialog, and the gender list checks the
	 * current mGender each time.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_SELECT_SEX: {
			dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.a_common_dailog_list, null);

			ListView listView = (ListView) view.findViewWithTag("list");

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
					R.layout.a_common_dailog_list_item_single_choice, mSexArray);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Choosing the gender already stored sends no request; for example, with
					// mGender 2, tapping position 1 only closes the dialog.
					if (mGender != (position + 1)) {
						mRequestGender = position + 1;
						requestModifyForGender();
					}
					removeDialog(DIALOG_SELECT_SEX);
				}
			});
			listView.setAdapter(arrayAdapter);
			listView.setItemChecked(mGender - 1, true);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_SELECT_SEX);
				}
			});

			dialog.setContentView(view);

			break;
		}
		case DIALOG_PHOTO_FROM: {
			dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.a_common_dailog_list, null);

			ListView listView = (ListView) view.findViewWithTag("list");

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.a_common_dailog_list_item,
					mPhotoFromArray);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Position 1 opens the gallery picker, and any other position starts the
					// camera with a newly generated file name.
					if (position == 1) {
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
						startActivityForResult(intent, REQUEST_CODE_PHOTO_PICK);
					} else {
						mImageName = GenImageName();
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// EXTRA_OUTPUT makes the camera write the full image to this file instead
						// of returning it, and the capture branch of onActivityResult reads it
						// back from the same path.
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + mImageName)));
						startActivityForResult(intent, REQUEST_CODE_PHOTO_CAPTURE);
					}
					removeDialog(DIALOG_PHOTO_FROM);
				}
			});
			listView.setAdapter(arrayAdapter);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_PHOTO_FROM);
				}
			});

			dialog.setContentView(view);

			break;
		}
		default:
			break;
		}

		return dialog;
	}

	public void startPhotoCrop(Uri uri) {
		// The extras ask for a 1:1 crop scaled to 155 by 155 pixels and returned inline, which the
		// crop branch of onActivityResult relies on.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", 155);
		intent.putExtra("outputY", 155);

		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_PHOTO_CROP);
	}

	public String GenImageName() {
		// The name is the current epoch milliseconds plus ".jpg", so two calls in the same
		// millisecond yield the same name.
		return (Calendar.getInstance().getTimeInMillis() + ".jpg");
	}

	/**
	 * Posts the bitmap as one multipart part named "pic" with the given file name. It returns the
	 * reply lines joined without separators, an empty string for an empty body, or null if any
	 * step throws.
	 */
	private String uploadFile(String actionUrl, String name, Bitmap bp) {
		String ret = "";
		Log.d(TAG, "begin upload file: " + actionUrl + "/" + name);
		HttpURLConnection con = null;
		DataOutputStream ds = null;
		BufferedReader in = null;
		try {
			String BOUNDARY = "----AndroidFormBoundary564656259aefd";
			URL myURL = new URL(actionUrl);
			con = (HttpURLConnection) myURL.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "keep-alive");
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			con.connect();
			// 写内容
			ds = new DataOutputStream(con.getOutputStream());

			// The body is built in this order: opening boundary, part headers, a blank line, the
			// JPEG bytes, then CRLF and the closing boundary ending in "--".
			String DataUpStart = "--" + BOUNDARY + "\r\n";
			String ConDisp = "Content-Disposition: form-data; name=\"pic\"; filename=\"" + name + "\"\r\n";
			String ConType = "Content-Type: image/jpeg\r\n\r\n";
			String DataUpEnd = "\r\n--" + BOUNDARY + "--\r\n";

			ds.write(DataUpStart.getBytes());
			ds.write(ConDisp.getBytes());
			ds.write(ConType.getBytes());

			// 获取位图输入流
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The bitmap is compressed to JPEG at quality 75 in memory, then copied to the request
			// in 1024-byte chunks.
			bp.compress(Bitmap.CompressFormat.JPEG, 75, baos);
			InputStream isBm = new ByteArrayInputStream(baos.toByteArray());
			int bytes = 0;
			byte[] bufferOut = new byte[1024];
			while ((bytes = isBm.read(bufferOut)) != -1) {
				ds.write(bufferOut, 0, bytes);
			}

			ds.write(DataUpEnd.getBytes());
			isBm.close();
			ds.flush();
			// 读取返回数据
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				Log.d(TAG, line);
				// Line breaks are dropped, so a reply spread over several lines reaches the JSON
				// parser as one string.
				ret = ret.concat(line);
			}
			in.close();
			ds.close();
		} catch (Exception e) {
			e.printStackTrace();
			// The finally block still runs after this return, closing the streams and
			// disconnecting.
			return null;
		} finally {
			FilesUtil.closeQuietly(in);
			FilesUtil.closeQuietly(ds);
			if (con != null) {
				con.disconnect();
			}
		}
		Log.d(TAG, "end upload file");

		return ret;
	}

	@Override
	protected void onPause() {
		// Pairs with the analytics call in onResume, so each visible period of this screen is
		// reported.
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
