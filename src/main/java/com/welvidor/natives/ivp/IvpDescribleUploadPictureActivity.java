/*
 * Shows a picture handed over by Intent, either as a Bitmap or as a content Uri, and lets the user
 * add a description of at most 140 characters. It then uploads the picture and the description to
 * the URL from the Intent, with the user's id and session in the query string. An AsyncTask does
 * the upload and parses the returned photo list, which goes back to the caller as the activity
 * result. isPosting spans that task: it blocks a second upload and stops onDestroy from recycling
 * the bitmap mid-upload.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.entity.PhotoInfo;
import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.CountTextWatcherNew;
import com.welvidor.natives.ivp.util.HttpUpload;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IvpDescribleUploadPictureActivity extends Activity {

	View rootView;

	private TextView txtTextNumShow;
	private EditText edtComments;
	private Button btn_upload_commit;

	/**
	 * Limit shared by the length filter, the "n/140" counter and the text watcher.
	 */
	private int MAX_LENGH = 140;

	private String uploadUrl;
	private String filename;
	private ImageView uploadThumb;
	private Bitmap map;
	private String actionUrl;
	protected WaitingDialog dialog;
	/**
	 * True from onPreExecute until the end of onPostExecute.
	 */
	public boolean isPosting = false;
	private Toast toast;
	/**
	 * Filled in the background only on code 200 and returned to the caller under "photoes".
	 */
	public ArrayList<PhotoInfo> mPhotoList;
	public void logger(String content) {
		Log.d("IvpDescribleUploadPictureActivity", content);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = getLayoutInflater().inflate(
				R.layout.activity_ivp_upload_picture_describle, null);
		setContentView(rootView);
		findViews();
		setImageSimple();
	}

	private void setImageSimple() {
		Intent in = getIntent();
		uploadUrl = in.getStringExtra("uploadUrl");
		filename = in.getStringExtra("name");
		// The upload file name is the current time in milliseconds as a decimal string.
		filename = System.currentTimeMillis()+"";
		String type = in.getStringExtra("type");
		// Any other type, or a failed decode, leaves map null, so the thumbnail shows nothing.
		if ("bitmap".equals(type)) {
			map = in.getParcelableExtra("bitmap");
		} else if ("uri".equals(type)) {
			Uri uri = in.getParcelableExtra("uri");
			try {
				map = MediaStore.Images.Media.getBitmap(getContentResolver(),
						uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		uploadThumb.setImageBitmap(map);
		logger(uploadUrl + "," + filename);
	}
	public void showToast(String content) {
		if (toast == null) {
			toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		} else {
			toast.setText(content);
		}
		toast.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void findViews() {
		btn_upload_commit = (Button) rootView
				.findViewWithTag("btn_upload_commit");

		txtTextNumShow = (TextView) rootView.findViewWithTag("numberTip");
		// Counter starts at "0/140" before any text is typed.
		txtTextNumShow.setText("0/" + MAX_LENGH);

		edtComments = (EditText) rootView.findViewWithTag("edtComments");
		edtComments.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendUserData("ivp_describeppic_cli_write");
			}
			
		});
		uploadThumb = (ImageView) rootView.findViewWithTag("uploadThumb");
		resetFilter();

		// The watcher gets the button, the field, the counter, MAX_LENGH and twice that value
		// (280).
		edtComments.addTextChangedListener(new CountTextWatcherNew(
				btn_upload_commit, edtComments, txtTextNumShow, MAX_LENGH,
				MAX_LENGH * 2));
	}

	private void resetFilter() {
		// 限制140
		InputFilter[] filter = { new InputFilter.LengthFilter(MAX_LENGH) };
		// setFilters replaces every existing filter; it is also called again after a successful
		// upload.
		edtComments.setFilters(filter);
	}
	public void sendUserData(String content){
		MobclickAgent.onEvent(this, content, MobclickAgentEvent.getParam(this));
	}

	public void onPostPictureAndCommentClicked(View vi) {
		sendUserData("ivp_describeppic_cli_pub");
		sendUserData("ivp_hostinfo_cli_loadpic");
		SystemUtils.hideKeyBord(this, edtComments);
		// 根据请求拼接上url字符串
		String desc = edtComments.getText().toString();
		try {
			// Encoded because it is appended to the query string, e.g. "a b" becomes "a+b"; if
			// encoding fails, desc stays raw.
			desc = URLEncoder.encode(desc,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		CommonData.UserInfo user = CommonData.getUserInfo(this);
		int uid = user.uid;
		String sessionId = user.sessionId;

		// While an upload runs, a click still logs its events but starts nothing.
		if (!isPosting) {
			// An empty description leaves out the descb parameter entirely.
			if (TextUtils.isEmpty(desc)) {
				actionUrl = uploadUrl + "?type=4"
						+ "&userId=" + uid + "&sessionId=" + sessionId
						+ "&requeststamp=" + ProtocolUtils.getTimestamp();
			} else {
				actionUrl = uploadUrl + "?type=4"
						+ "&userId=" + uid + "&sessionId=" + sessionId
						+ "&descb=" + desc + "&requeststamp=" + ProtocolUtils.getTimestamp();
			}
			logger(uploadUrl + "<---请求url");
			postPictureAndCommentsToServer();
		}
	}

	/**
	 * 上传照片、和文本到业务服务器.
	 */
	private void postPictureAndCommentsToServer() {
		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so
		// the views are touched only in the former two.
		new AsyncTask<Void, Void, JSONObject>() {
			@SuppressWarnings("deprecation")
			@Override
			protected JSONObject doInBackground(Void... params) {
				 // Sends the bitmap under the timestamp file name, along with the values 960 and
				 // 540.
				 String result=HttpUpload.uploadFile(actionUrl, filename, map,960,540);
				logger("上传return --"+result);
				try {
					JSONObject obj = new JSONObject(result);
					if(obj.getInt("code")==200){
						JSONArray photoList=obj.getJSONObject("data").getJSONArray("photoList");
						int len = photoList.length();
						mPhotoList = new ArrayList<PhotoInfo>();
						for (int i = 0; i < len; i++) {
							JSONObject photo = photoList.getJSONObject(i);
							PhotoInfo aphoto = new PhotoInfo(photo.getInt("photoId"), 
									photo.getString("imageSmallUrl"), 
									photo.getString("imageBigUrl"), 
									photo.getString("descb"),
									photo.getInt("commNum")
									);
							mPhotoList.add(aphoto);
						}
					
					
					}
					// Returns the parsed object whatever its code; a parse failure returns null
					// instead.
					return obj;
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}

			protected void onPreExecute() {
				// The dialog is created once and reused by later uploads.
				if (dialog == null) {
					dialog = new WaitingDialog(IvpDescribleUploadPictureActivity.this);
					dialog.setDialogWindowStyle();
				}
				dialog.show();
				isPosting = true;
				super.onPreExecute();
			};

			@Override
			protected void onPostExecute(JSONObject result) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				try {
					// A null result throws here and is caught below, so the activity stays open
					// and isPosting is still reset.
					int code = result.getInt("code");
					if (code == 200) {
						// On success the field is cleared, the filter re-applied, and the list
						// returned with RESULT_OK before finishing.
						resetFilter();
						edtComments.setText("");
						Intent intent = new Intent(IvpDescribleUploadPictureActivity.this,IvpMyProfileActivity.class);
						intent.putExtra("photoes", mPhotoList);
						setResult(RESULT_OK, intent);
						finish();
					}else {
						// The server's message is shown; code 401 also opens the login screen.
						String msg = result.getString("message");
						showToast(msg);
						if(401==code){
							startActivity(new Intent(IvpDescribleUploadPictureActivity.this,IvpUserLoginActivity.class));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reset after every outcome so the user can retry.
				isPosting = false;
				super.onPostExecute(result);
			}
		}.execute();
	}

	public void onBackClicked(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Skipped while an upload runs, because the background task still reads map.
		if (!isPosting && map != null && !map.isRecycled()) {
			map.recycle();
		}
	}
}
