/*
 * Shows the settings screen: onCreate wires each row, found by its view tag, to onClick, which
 * routes by tag to other screens, toggles the notification checkbox or starts an update check.
 * requestUpdateFromServer posts the check on a background thread and hands the reply to handler,
 * whose message 1 passes it to notifyUserActivity on the main thread. That method parses the JSON,
 * stores the download path in mUpdateUrl and opens one of two managed dialogs built in
 * onCreateDialog. The "update now" button later reads mUpdateUrl, so it must be set before
 * DIALOG_UPDATE_YES is shown.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class IvpMoreSettingActivity extends Activity implements View.OnClickListener {
	// activity
	private View rootView;

	// dialog
	private static final int DIALOG_UPDATE_NO = 0;
	private static final int DIALOG_UPDATE_YES = 1;

	/**
	 * Kept as a field so a click on the awake_group row in onClick can flip it; flipping it fires
	 * the change listener set in onCreate, which saves the setting.
	 */
	private CheckBox awakeCheckbox;
	/**
	 * Download path from the last successful update reply, read by the update-now button of
	 * DIALOG_UPDATE_YES; stays empty until such a reply arrives.
	 */
	private String mUpdateUrl = "";

	// data
	private int mAwake; // 0 : no awake; 1 : awake
	/**
	 * One toast is reused so a new message replaces the text of the one on screen instead of
	 * queueing another.
	 */
	private Toast toast = null;
	private static final String TAG = "IvpMyProfileActivity";
	/**
	 * Receives results of the update-check thread: what 0 means a null or empty reply and shows
	 * the network error, what 1 carries the reply string in obj. It runs on the looper of the
	 * thread that built the activity, so notifyUserActivity and the dialogs run on the main
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showToast(getString(SystemUtils.getStringResourceId(R.string.ivp_net_error)));
				break;
			case 1: {
				String result = (String) msg.obj;
				Log.d(TAG, "result = " + result);
				notifyUserActivity(result);
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.rootView = LayoutInflater.from(this).inflate(
				R.layout.activity_ivp_more_setting, null);
		setContentView(rootView);

		// back button
		Button btnBack = (Button) this.rootView.findViewWithTag("btn_back");
		btnBack.setOnClickListener(this);

		// user name
		TextView tvUserName = (TextView) this.rootView
				.findViewWithTag("tvUserName");
		CommonData.UserInfo user = CommonData.getUserInfo(this);
		// The nickname is shown only for a logged-in user, that is a uid above zero; otherwise the
		// layout's own text stays.
		if (user.uid > 0) {
			tvUserName.setText(user.nickName);
		}

		// user profile setting
		LinearLayout userProfileGroup = (LinearLayout) this.rootView
				.findViewWithTag("user_profile_group");
		userProfileGroup.setOnClickListener(this);
		// awake setting button
		LinearLayout awakeGroup = (LinearLayout) this.rootView
				.findViewWithTag("awake_group");
		awakeGroup.setOnClickListener(this);

		LinearLayout modifyPswGroup = (LinearLayout) this.rootView
				.findViewWithTag("modify_password_group");
		modifyPswGroup.setOnClickListener(this);

		// update button
		LinearLayout updateGroup = (LinearLayout) this.rootView
				.findViewWithTag("update_group");
		updateGroup.setOnClickListener(this);

		// about button
		LinearLayout aboutGroup = (LinearLayout) this.rootView
				.findViewWithTag("about_group");
		aboutGroup.setOnClickListener(this);
		
		LinearLayout feedbackGroup = (LinearLayout) this.rootView
				.findViewWithTag("feedback_group");
		feedbackGroup.setOnClickListener(this);

		// awake setting
		this.awakeCheckbox = (CheckBox) this.rootView
				.findViewWithTag("checkbox_awake");
		// A stored value of 1 means notifications on; any other value leaves the box unchecked.
		this.mAwake = CommonData.getNotificationBook(this);
		this.awakeCheckbox.setChecked(this.mAwake == 1 ? true : false);
		// The listener is set after setChecked above, so the initial state is not written back;
		// each later change, from a tap on the box or from the awake_group row, saves 1 or 0
		// through CommonData.
		this.awakeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mAwake = 1;
				} else {
					mAwake = 0;
				}
				CommonData.setNotificationBook(IvpMoreSettingActivity.this,
						mAwake);
			}
		});

		// version
		TextView versionLabel = (TextView) this.rootView
				.findViewWithTag("tv_version");
		versionLabel.setText(SystemUtils.getPackageVersion(this));
		
	}

	/**
	 * Routes clicks by the view's string tag, which must match the tags looked up in onCreate; a
	 * tag not listed does nothing. Analytics events are sent for about, awake, update and
	 * feedback.
	 */
	public void onClick(View v) {
		String tag = (String) v.getTag();

		if ("btn_back".equals(tag)) {
			finish();
		} else if ("about_group".equals(tag)) {
			MobclickAgent.onEvent(this, "ivp_sett_click_about",MobclickAgentEvent.getParam(this));
			startActivity(new Intent(this, IvpAboutActivity.class));
		} else if ("awake_group".equals(tag)) {
			// Flipping the box fires its change listener, which saves the setting; the check below
			// reads the new state, so a box unchecked after the flip sends the off event.
			this.awakeCheckbox.setChecked(!awakeCheckbox.isChecked());
			if(!awakeCheckbox.isChecked()){
				MobclickAgent.onEvent(this, "ivp_sett_turn_prompt_off",MobclickAgentEvent.getParam(this));
			}else{
				MobclickAgent.onEvent(this, "ivp_sett_turn_prompt_on",MobclickAgentEvent.getParam(this));
			}
		} else if ("update_group".equals(tag)) {
			MobclickAgent.onEvent(this, "ivp_sett_click_checkver",MobclickAgentEvent.getParam(this));
			requestUpdateFromServer();
		} else if ("modify_password_group".equals(tag)){
			startActivity(new Intent(this, IvpModifyPasswordActivity.class));
		} else if ("user_profile_group".equals(tag)){
			Intent it = new Intent(this,IvpMyProfileActivity.class);
			startActivity(it);
		} else if ("feedback_group".equals(tag)){
			MobclickAgent.onEvent(this, "ivp_set_cli_feedback",MobclickAgentEvent.getParam(this));
			Intent it = new Intent(this,IvpFeedbackActivity.class);
			startActivity(it);
		}
	}

	/**
	 * Returns at once: with network status 0 it only shows the network error, otherwise it shows a
	 * waiting dialog and does the request on a new thread.
	 */
	private void requestUpdateFromServer() {
		if (HttpTools.getNetworkStatus(this) == 0) {
			showToast(getString(SystemUtils
					.getStringResourceId(R.string.ivp_net_error)));
		} else {
			final WaitingDialog dlg = new WaitingDialog(this);
			dlg.show();
			dlg.setDialogWindowStyle();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The request body carries the user's uid and the installed package version,
					// so the server can compare versions.
					JSONObject actJson = ProtocolUtils
							.getCheckUpdateJsonObject(CommonData.getUserInfo(IvpMoreSettingActivity.this).uid, SystemUtils
									.getPackageVersion(IvpMoreSettingActivity.this));
					Log.d(TAG, "actJson = " + actJson);

					// 1009: check for update
					String result = HttpTools
							.post(IvpMoreSettingActivity.this, ProtocolUtils
									.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_CHECK_VERSION),
									actJson.toString(), "");
					// A null or empty reply becomes message 0; anything else is passed unparsed as
					// message 1.
					if (result != null && !result.isEmpty()) {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(0);
					}
					// The waiting dialog is dismissed after the message is sent in both branches.
					dlg.dismiss();
				}
			}).start();
		}
	}

	private void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	/**
	 * Reply strings "1", "2" and "3" are treated as transport errors. Otherwise code 200 with
	 * message "success" means a newer version, e.g.
	 * {"code":"200","message":"success","file_path":…,"new_version":…,"version_message":…}; code
	 * 200 with any other message means the app is up to date.
	 */
	private void notifyUserActivity(String data) {
		if (data.equals("1") || data.equals("2") || data.equals("3")) {
			showToast(getString(SystemUtils
					.getStringResourceId(R.string.ivp_net_error)));
		} else {
			try {
				JSONObject json = new JSONObject(data);
				String retCode = json.getString("code");
				if (retCode.equals("200")) {
					if (json.getString("message").equals("success")) {
						mUpdateUrl = json.getString("file_path");
						Bundle bundle = new Bundle();
						bundle.putString("newVersion", json.getString("new_version"));
						bundle.putString("versionMessage", json.getString("version_message"));
						showDialog(DIALOG_UPDATE_YES, bundle);
					} else {
						showDialog(DIALOG_UPDATE_NO, null);
					}
				} else if (retCode.equals("501") || retCode.equals("701")) {
					showToast(getString(SystemUtils
							.getStringResourceId(R.string.ivp_param_error)));
				} else {
					showToast(json.getString("message"));
				}
			} catch (JSONException ex) {
				Log.d(TAG, "[notifyUserActivity] json exception!");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Builds the two managed dialogs opened by showDialog; args must hold newVersion and
	 * versionMessage for DIALOG_UPDATE_YES, and an unknown id returns null.
	 */
	@Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_UPDATE_NO: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(
                                SystemUtils.getStringResourceId(R.string.ivp_update_title))
                        .setMessage(
                                SystemUtils.getStringResourceId(R.string.ivp_update_nomessage))
                        .setPositiveButton(SystemUtils.getStringResourceId(R.string.ivp_common_confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // removeDialog rather than dismiss, so the next showDialog
                                        // calls onCreateDialog again instead of reusing a cached
                                        // dialog.
                                        removeDialog(DIALOG_UPDATE_NO);
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(DIALOG_UPDATE_NO);
                            }
                        }).create();
                break;
            }
            case DIALOG_UPDATE_YES: {
                // Title and message are format strings filled with the version and release notes
                // from args; removing the dialog on every exit keeps a later check from showing
                // the old text.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(SystemUtils.getStringResourceId(R.string.ivp_update_title_yes), args.getString("newVersion")))
                        .setMessage(getString(SystemUtils.getStringResourceId(R.string.ivp_update_message), args.getString("versionMessage")))
                        .setPositiveButton(SystemUtils.getStringResourceId(R.string.ivp_update_immediately),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        removeDialog(DIALOG_UPDATE_YES);
                                        // Passes mUpdateUrl, set in notifyUserActivity before this
                                        // dialog was shown, to SystemUtils.updateVersion.
                                        SystemUtils.updateVersion(IvpMoreSettingActivity.this, mUpdateUrl);
                                    }
                                })
                        .setNegativeButton(SystemUtils.getStringResourceId(R.string.ivp_update_later),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        removeDialog(DIALOG_UPDATE_YES);
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(DIALOG_UPDATE_YES);
                            }
                        }).create();
                break;
            }
            default:
                break;
        }

        return dialog;
    }
	
	@Override
	protected void onPause(){
		super.onPause();
		// Paired with MobclickAgent.onResume below so the analytics session covers the time this
		// screen is visible.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
