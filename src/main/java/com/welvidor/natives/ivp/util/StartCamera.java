/*
 * Offers a two-item chooser dialog: one item captures a photo with a camera app and the other
 * picks one from the gallery. It then starts those apps, and a crop app, and their results return
 * to the host activity under fixed request codes. The two click listeners open the shared dialog
 * and decide, through mFirst and mParam, which crop size set and which analytics event names
 * apply. A captured or cropped image is written to a uniquely named JPEG in an album folder on
 * external storage, located by a factory picked by API level. Its URI and path are kept in static
 * fields so the later crop step can read them.
 */
package com.welvidor.natives.ivp.util;

import air.ivp.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.welvidor.natives.ivp.IvpUserLoginActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StartCamera {
	public static final String TAG = "startCamera";
	private static final String JPEG_FILE_PREFIX = "IMG_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";
	private static final String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * 拍照后直接裁剪保存的标记
	 */
	public static boolean mTakePhoto = false;

	/**
	 * Request codes passed to startActivityForResult come back to the host activity with each
	 * result; dispatchTakePictureIntent acts only on 1001, 1002, 1003 and 1006 and ignores every
	 * other code.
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
	 * Static, so the file of the latest capture or crop can be reached from any instance. A failed
	 * file creation resets both to null, while a null file from missing storage leaves the old
	 * values.
	 */
	public static Uri mCurrentPhotoUri;
	public static String mCurrentPhotoPath;

	/**
	 * Chosen once in the constructor by API level; it decides where the album folder lives.
	 */
	private StorageDirFactory mAlbumStorageDirFactory = null;

	/**
	 * Also selects which analytics event names the dialog items log; true means the first
	 * parameter set is active.
	 */
	public boolean mFirst = true;// 点击的背景还是发布动态用于切换

	/**
	 * Crop settings in the order aspectX, aspectY, outputX, outputY; e.g. {1, 1, 300, 300} asks
	 * for a square crop scaled to 300 by 300 pixels. It points at the same array as mFirstParam or
	 * mSecondParam rather than a copy.
	 */
	private int[] mParam = new int[4];
	private int[] mFirstParam = new int[4];
	private int[] mSecondParam = new int[4];

	public Dialog dialog;
	private View view;
	private ListView list;

	public Activity acti;

	/**
	 * Both arrays are kept by reference and the first set starts active; the dialog is built here,
	 * so acti must already be able to inflate layouts.
	 */
	public StartCamera(Activity acti, int[] firstParam, int[] secondParam) {
		this.acti = acti;
		mParam = firstParam;
		mFirstParam = firstParam;
		mSecondParam = secondParam;
		setDialog();
		// API level 8 added getExternalStoragePublicDirectory, so older devices fall back to a
		// dcim path under the external storage root.
		if (Build.VERSION.SDK_INT >= 8) {
			mAlbumStorageDirFactory = new StorageDirFroyoFactory();
		} else {
			mAlbumStorageDirFactory = new StorageDirBaseFactory();
		}
	}

	/**
	 * Builds the dialog only once; the list rows come from a string array resource, and row 0
	 * starts capture while any other row starts a gallery pick.
	 */
	private void setDialog() {
		if (dialog == null) {
			dialog = new AlertDialog.Builder(this.acti).create();
			dialog.setCanceledOnTouchOutside(true);

			view = acti.getLayoutInflater().inflate(
					R.layout.a_common_dailog_list, null);
			list = (ListView) view.findViewWithTag("list");
			String[] source = acti.getResources().getStringArray(
					SystemUtils.getStringResourceId(R.string.a_profile_seperate));
			ArrayAdapter<String> simple = new ArrayAdapter<String>(acti,
					R.layout.a_simple_item, source);
			list.setAdapter(simple);
			list.setOnItemClickListener(dialogItemListener);
		}
	}

	AdapterView.OnItemClickListener dialogItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterview, View itemView,
				int position, long id) {
			switch (position) {
			case 0:// taking photo
				if (mFirst) {
					MobclickAgent.onEvent(acti, "ivp_zone_cli_pub_camera",
							MobclickAgentEvent.getParam(StartCamera.this.acti));
				} else {
					MobclickAgent.onEvent(acti,
							"ivp_zone_cli_background_camera",
							MobclickAgentEvent.getParam(StartCamera.this.acti));
				}
				// Checks for a camera app first so the launch cannot fail for lack of a handler;
				// either way the dialog closes.
				if (isIntentAvailable(acti, MediaStore.ACTION_IMAGE_CAPTURE)) {
					dispatchTakePictureIntent(ACTION_TAKE_PHOTO_HOST);
				} else {
					showToast("没有拍照应用程序响应!");
				}
				// Hides the content view along with dismissing; the show listeners make it visible
				// again before reusing it.
				view.setVisibility(View.GONE);
				dialog.dismiss();
				break;

			default:// searching local photo
				if (mFirst) {
					MobclickAgent.onEvent(acti, "ivp_zone_cli_pub_frompic",
							MobclickAgentEvent.getParam(acti));
				} else {
					MobclickAgent.onEvent(acti,
							"ivp_zone_cli_background_frompic",
							MobclickAgentEvent.getParam(acti));
				}
				// Resolves the same pick intent that startPhotoPick builds, so no pick is started
				// when no gallery app exists.
				if (new Intent(Intent.ACTION_PICK, null).setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						IMAGE_UNSPECIFIED).resolveActivity(
						acti.getPackageManager()) != null) {
					dispatchTakePictureIntent(ACTION_TAKE_PHOTO_HOST_PICK);
				} else {
					showToast("没有相册应用程序响应!");
				}
				view.setVisibility(View.GONE);
				dialog.dismiss();
				break;
			}
		}
	};

	/**
	 * Public entry point for each step. Nothing in this class requests the crop code, so crop runs
	 * only when outside code passes 1002, and it does nothing unless mCurrentPhotoUri is set.
	 */
	public void dispatchTakePictureIntent(int actionCode) {
		Log.d(TAG, "actionCode>>" + actionCode);
		switch (actionCode) {
		case ACTION_TAKE_PHOTO_HOST:
			startPhotoTake(actionCode);
			break;

		case ACTION_TAKE_PHOTO_HOST_CROP:
			startPhotoCrop(actionCode);
			break;

		case ACTION_TAKE_PHOTO_HOST_PICK:
			startPhotoPick(actionCode);
			break;

		case ACTION_LOGIN:
			startLogin(actionCode);
			break;
		default:
			break;
		}
	}

	/**
	 * 拍照
	 * 
	 * @param actionCode
	 */
	private void startPhotoTake(int actionCode) {
		try {
			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);

			// A null file means storage or the album folder is unavailable; nothing starts and the
			// previous URI is kept.
			File f = createImageFile();
			if (f != null) {
				// Through EXTRA_OUTPUT the camera app writes the full-size image to this file; the
				// URI and path are stored before the launch so they are ready when the result
				// arrives.
				mCurrentPhotoUri = Uri.fromFile(f);
				mCurrentPhotoPath = f.getAbsolutePath();
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(f));
				acti.startActivityForResult(takePictureIntent, actionCode);
			}
		} catch (IOException e) {
			Log.d(TAG, "startPhotoTake e" + e.toString());
			e.printStackTrace();
			showToast("SDCard 无法访问");
			mCurrentPhotoUri = null;
			mCurrentPhotoPath = null;
		}
	}

	/**
	 * 从相册中选择照片
	 * 
	 * @param actionCode
	 */
	private void startPhotoPick(int actionCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGE_UNSPECIFIED);
		acti.startActivityForResult(intent, actionCode);

	}

	/**
	 * 裁剪照片
	 * 
	 * @param actionCode
	 */
	private void startPhotoCrop(int actionCode) {
		if (mCurrentPhotoUri == null) {
		} else {// mFirst == 0代表点击的背景，1代表点击的动态
			// The source is the current URI, fixed into the intent here before the branch below
			// may point mCurrentPhotoUri at a new file.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(mCurrentPhotoUri, "image/*");
			intent.putExtra("crop", "true");// 在开启的Intent中设置显示的VIEW可裁剪
			intent.putExtra("scale", true);// 支持缩放
			intent.putExtra("return-data", false);// 指示是否有返回值
			intent.putExtra("aspectX", mParam[0]);// 宽高比例
			intent.putExtra("aspectY", mParam[1]);
			intent.putExtra("outputX", mParam[2]);// 宽高
			intent.putExtra("outputY", mParam[3]);
			intent.putExtra("noFaceDetection", true); // no face detection
			if (mTakePhoto) {// 拍完直接剪裁保存
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoUri);
				acti.startActivityForResult(intent, actionCode);
			} else {
				// Otherwise the cropped output goes to a fresh file, leaving the source image
				// untouched; mCurrentPhotoUri and the path then name the cropped copy.
				try {
					File f = createImageFile();
					if (f != null) {
						mCurrentPhotoUri = Uri.fromFile(f);
						mCurrentPhotoPath = f.getAbsolutePath();
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								mCurrentPhotoUri);
						acti.startActivityForResult(intent, actionCode);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mCurrentPhotoUri = null;
					mCurrentPhotoPath = null;
				}
			}
		}
	}

	/**
	 * Opens the login screen under ACTION_LOGIN whatever code is given, passing fromWhere set to
	 * 3.
	 */
	private void startLogin(int actionCode) {
		Intent it = new Intent(acti, IvpUserLoginActivity.class);
		it.putExtra("fromWhere", 3);
		acti.startActivityForResult(it, ACTION_LOGIN);
	}

	/**
	 * 获取相册相关
	 * 
	 * @return
	 */
	private String getAlbumName() {
		return acti.getString(SystemUtils
				.getStringResourceId(R.string.a_album_name));
	}

	/**
	 * Returns null when external storage is not mounted, or when the folder can neither be created
	 * nor already exists.
	 */
	private File getAlbumDir() {
		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());

			if (storageDir != null) {
				// mkdirs also returns false when the folder already exists, so only a false result
				// with no folder counts as failure.
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						Log.d(TAG, "failed to create directory");
						return null;
					}
				}
			}

		} else {
			Log.d(TAG, "External storage is not mounted READ/WRITE.");
		}

		return storageDir;
	}

	/**
	 * Returns null, after a toast, when storage is not mounted or no album folder is available;
	 * throws IOException when the file itself cannot be created.
	 */
	private File createImageFile() throws IOException {
		File imageF = null;
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(new Date());
			// The name is "IMG_" plus the local time as yyyyMMdd_HHmmss plus "_". createTempFile
			// then appends random digits and ".jpg", so two shots in the same second still get
			// distinct files.
			String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
			File albumF = getAlbumDir();
			// Without an album folder no file is made, since the camera app cannot write to the
			// system temp directory.
			if (albumF == null) {
				showToast("SDCard 无法访问");
				return null;
			}
			imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX,
					albumF);
		} else {
			showToast("SDCard 无法访问");
		}
		return imageF;
	}

	/**
	 * MATCH_DEFAULT_ONLY limits the match to activities that accept CATEGORY_DEFAULT, which are
	 * the ones an implicit launch can reach; returns true if at least one exists.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Try to return the absolute file path from the given Uri
	 * 
	 * @param contentUri
	 * @return the file path or null
	 */
	public String getRealPathFromURI(Uri contentUri) {
		// Reads the media store DATA column for the URI and returns null when the query gives no
		// cursor, lacks the column or has no row; managedQuery leaves closing the cursor to the
		// activity.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = acti.managedQuery(contentUri, proj, null, null, null);
		if (cursor == null)
			return null;
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		return column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
	}

	private Toast toast = null;

	/**
	 * Reuses one Toast, so a new message replaces the text on screen rather than queuing behind
	 * it.
	 */
	private void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(acti, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	/**
	 * Opens the dialog for publishing: the view tag picks which analytics event is logged, none
	 * for other tags, and the first parameter set becomes active.
	 */
	public View.OnClickListener mShowDialogListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getTag().equals("sendDynamic")) {
				MobclickAgent.onEvent(StartCamera.this.acti,
						"ivp_m_rig_cli_pub",
						MobclickAgentEvent.getParam(StartCamera.this.acti));
			} else if (v.getTag().equals("hostUploadImage")) {
				MobclickAgent.onEvent(StartCamera.this.acti, "ivp_zone_cli_pub",
						MobclickAgentEvent.getParam(StartCamera.this.acti));
			}
			if (dialog != null) {
				dialog.show();
				view.setVisibility(View.VISIBLE);
				// Set after show(), once the AlertDialog has installed its own layout, so the
				// inflated list is not overwritten.
				dialog.getWindow().setContentView(view);
				if (!mFirst) {
					mFirst = true;
					mParam = mFirstParam;
				}
			}
		}
	};

	/**
	 * Opens the same dialog for changing the background, switching to the second parameter set and
	 * the background event names.
	 */
	public View.OnClickListener imgBgListener = new View.OnClickListener() {
		public void onClick(View v) {
			MobclickAgent.onEvent(StartCamera.this.acti,
					"ivp_zone_cli_background",
					MobclickAgentEvent.getParam(StartCamera.this.acti));
			if (dialog != null) {
				dialog.show();
				view.setVisibility(View.VISIBLE);
				dialog.getWindow().setContentView(view);
				if (mFirst) {
					mFirst = false;
					mParam = mSecondParam;
				}
			}
		}
	};

}
