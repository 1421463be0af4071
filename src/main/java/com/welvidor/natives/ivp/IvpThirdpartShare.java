/*
 * Lets the user edit a prefilled text and post it to Sina Weibo (shareTo 0) or Qzone (any other
 * value). onCreate fills the editor from a string template with the host's nickname and hands it
 * to ShareEditCheck, together with the MAX_TEXT limit and the remaining-count view. share shows a
 * waiting dialog and then either authorizes with Weibo and posts a status, or logs in to Tencent
 * when needed and calls qzoneShare. Each success or error path ends in shareDone, while a user
 * cancel only dismisses the dialog. onActivityResult forwards to the Tencent instance so the SDK
 * receives its login screen's result.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.ShareEditCheck;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.RequestListener;
import com.weibo.sdk.android.StatusesAPI;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

/**
 * 分享到新浪微博（shareTo 0）或QQ空间（shareTo 1）。
 * from 0 分享主播的照片（imgurl 为大图地址），from 1 分享聊天室；nickname 为主播呢称。
 */
public class IvpThirdpartShare extends Activity {
	private static final String TAG = "IvpThirdpartShare";
	/**
	 * Maximum share text length given to ShareEditCheck.
	 */
	private static final int MAX_TEXT = 140;

	private static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	private static final String SINA_REDIRECT_URL = "http://www.app.example";
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	/**
	 * Scope requested at QQ login; it names the same add_share API that qzoneShare calls.
	 */
	private static final String QQ_SCOPE = "add_share";

	private View rootView;
	private EditText mEditShare;
	private WaitingDialog mWaitingDialog;
	private int mShareTo;
	private String mImgUrl;
	private Tencent mTencent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_share, null);
		setContentView(rootView);

		Intent intent = getIntent();
		int from = intent.getIntExtra("from", 0);
		mShareTo = intent.getIntExtra("shareTo", 0);
		String nickname = intent.getStringExtra("nickname");
		mImgUrl = intent.getStringExtra("imgurl");

		Button btnBack = (Button) rootView.findViewWithTag("btnBack");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView header = (TextView) rootView.findViewWithTag("shareHeader");
		// Any shareTo other than 0 is treated as Qzone, both here and in share.
		header.setText(mShareTo == 0 ? R.string.a_share_sina : R.string.a_share_qzone);

		mEditShare = (EditText) rootView.findViewWithTag("editShare");
		// from 0 picks the photo template and any other value the room template; nickname is
		// passed as the format argument to getString.
		int textId = from == 0 ? R.string.a_share_content_photo : R.string.a_share_content_room;
		mEditShare.setText(getString(SystemUtils.getStringResourceId(textId), nickname));
		ShareEditCheck check = new ShareEditCheck(mEditShare);
		check.setMaxLength(MAX_TEXT);
		check.setLeftCountTextView((TextView) rootView.findViewWithTag("shareLeftCount"));
		mEditShare.addTextChangedListener(check);

		Button commit = (Button) rootView.findViewWithTag("commitShare");
		commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
	}

	private void share() {
		// A fresh dialog is made on each tap; shareDone or one of the cancel callbacks dismisses
		// it.
		mWaitingDialog = new WaitingDialog(this);
		mWaitingDialog.show();
		mWaitingDialog.setDialogWindowStyle();
		if (mShareTo == 0) {
			Weibo.getInstance(SINA_APP_KEY, SINA_REDIRECT_URL).authorize(this, new WeiboAuthListener() {
				@Override
				public void onComplete(Bundle values) {
					// The token is built from the access_token and expires_in values of the
					// authorization bundle.
					Oauth2AccessToken token = new Oauth2AccessToken(values.getString("access_token"),
							values.getString("expires_in"));
					// 微博只发文字，照片地址附在文字后面
					String text = mEditShare.getText().toString();
					// A null or empty imgurl, as in a room share, leaves the text unchanged.
					if (mImgUrl != null && !mImgUrl.equals("")) {
						text = text + " " + mImgUrl;
					}
					// Each of the three post callbacks ends in shareDone, so the dialog is
					// dismissed whether the post succeeds, fails or hits an IO error.
					new StatusesAPI(token).update(text, null, null, new RequestListener() {
						@Override
						public void onComplete(String response) {
							shareDone(true);
						}

						@Override
						public void onError(WeiboException e) {
							Log.d(TAG, "weibo error = " + e.getMessage());
							shareDone(false);
						}

						@Override
						public void onIOException(IOException e) {
							Log.d(TAG, "weibo exception = " + e.getMessage());
							shareDone(false);
						}
					});
				}

				@Override
				public void onCancel() {
					// Cancelling authorization only closes the dialog: no toast, and the page
					// stays open so the user can try again.
					mWaitingDialog.dismiss();
				}

				@Override
				public void onError(WeiboDialogError e) {
					shareDone(false);
				}

				@Override
				public void onWeiboException(WeiboException e) {
					shareDone(false);
				}
			});
		} else {
			// A new Tencent instance is made on each Qzone share and kept in mTencent, because
			// qzoneShare and onActivityResult both use it.
			mTencent = Tencent.createInstance(QQ_APP_ID, this);
			// A still-valid session skips the login step and posts at once.
			if (mTencent.isSessionValid()) {
				qzoneShare();
			} else {
				mTencent.login(this, QQ_SCOPE, new IUiListener() {
					@Override
					public void onComplete(JSONObject response) {
						qzoneShare();
					}

					@Override
					public void onError(UiError e) {
						shareDone(false);
					}

					@Override
					public void onCancel() {
						mWaitingDialog.dismiss();
					}
				});
			}
		}
	}

	private void qzoneShare() {
		Bundle params = new Bundle();
		params.putString("comment", mEditShare.getText().toString());
		// The images parameter is only added for a non-empty url, so a room share posts the
		// comment alone.
		if (mImgUrl != null && !mImgUrl.equals("")) {
			params.putString("images", mImgUrl);
		}
		// The null last argument is the state object that is handed back to each
		// QzoneShareListener callback; nothing here reads it.
		mTencent.requestAsync("share/add_share", params, "POST", new QzoneShareListener(), null);
	}

	/**
	 * 回调可能来自工作线程，结果在主线程提示；成功后关闭分享页。
	 */
	private void shareDone(final boolean success) {
		// On failure the page stays open so the user can edit and retry. mWaitingDialog is set in
		// share before any callback can fire, so it is non-null here.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWaitingDialog.dismiss();
				int textId = success ? R.string.a_share_success : R.string.a_share_fail;
				Toast.makeText(IvpThirdpartShare.this, SystemUtils.getStringResourceId(textId),
						Toast.LENGTH_SHORT).show();
				if (success) {
					finish();
				}
			}
		});
	}

	/**
	 * Qzone success means a ret of 0 in the response JSON. Any other ret, a missing ret field, or
	 * any of the network, URL, HTTP, timeout or parse callbacks counts as failure.
	 */
	private class QzoneShareListener implements IRequestListener {
		@Override
		public void onComplete(JSONObject response, Object state) {
			try {
				shareDone(response.getInt("ret") == 0);
			} catch (JSONException e) {
				shareDone(false);
			}
		}

		@Override
		public void onIOException(IOException e, Object state) {
			shareDone(false);
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			shareDone(false);
		}

		@Override
		public void onJSONException(JSONException e, Object state) {
			shareDone(false);
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e, Object state) {
			shareDone(false);
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e, Object state) {
			shareDone(false);
		}

		@Override
		public void onUnknowException(Exception e, Object state) {
			shareDone(false);
		}

		@Override
		public void onHttpStatusException(HttpStatusException e, Object state) {
			shareDone(false);
		}

		@Override
		public void onNetworkUnavailableException(NetworkUnavailableException e, Object state) {
			shareDone(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// mTencent stays null until the first Qzone share, so nothing is forwarded for a
		// Weibo-only session.
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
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
}
