/*
 * Lets a signed-in user change their password. Tapping save checks the three password fields on
 * the UI thread. A background thread then posts the user id and the old and new passwords to the
 * server and hands the raw reply to a Handler. The handler maps the reply's code to a toast, saves
 * the new password locally on success, or opens the login screen when the session has expired. The
 * entered strings are kept in fields so that the worker thread and the handler both use the values
 * captured at the moment of the tap.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.InputEditCheck;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class IvpModifyPasswordActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "IvpModifyPasswordActivity";
    
    private Button mOldPswClear;
    private Button mNewPswClear;
    private Button mAckNewPswClear;
    
    private TextView mOldPswTip;
    private TextView mNewPswTip;
    private TextView mAckNewPswTip;
    
    private EditText mOldPswText;
    private EditText mNewPswText;
    private EditText mAckNewPswText;
    
    /**
     * Snapshot of the three inputs, taken when save is tapped. The worker thread sends mOldPsw and
     * mNewPsw, and the handler stores mNewPsw on success, so these values must stay unchanged
     * between the tap and the reply.
     */
    private String mOldPsw;
    private String mNewPsw;
    private String mAckNewPsw;
    
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_modify_password, null);
        setContentView(rootView);
        
        // Views are found by tag rather than by id, and onClick dispatches on the same tag
        // strings, so a tag renamed in the layout must be renamed in both places.
        Button btnBack = (Button) rootView.findViewWithTag("btn_back");
        btnBack.setOnClickListener(this);
        
        LinearLayout btnSave = (LinearLayout) rootView.findViewWithTag("btn_ok");
        btnSave.setOnClickListener(this);
        
        mOldPswClear = (Button) rootView.findViewWithTag("btn_oldpsw_clear");
        mOldPswClear.setOnClickListener(this);
        mOldPswText = (EditText)rootView.findViewWithTag("edittext_oldpsw");
        mOldPswText.setLongClickable(false);
        mOldPswTip = (TextView)rootView.findViewWithTag("text_oldPswTip");
        // The watcher gets both the field and its clear button; the matching clear branch in
        // onClick empties the text and hides the button again.
        InputEditCheck oldPswEditCheck = new InputEditCheck(mOldPswText, mOldPswClear);
        mOldPswText.addTextChangedListener(oldPswEditCheck);
        
        mNewPswClear = (Button) rootView.findViewWithTag("btn_newpsw_clear");
        mNewPswClear.setOnClickListener(this);
        mNewPswText = (EditText)rootView.findViewWithTag("edittext_newpsw");
        mNewPswText.setLongClickable(false);
        mNewPswTip = (TextView)rootView.findViewWithTag("text_newPswTip");
        InputEditCheck newPswEditCheck = new InputEditCheck(mNewPswText, mNewPswClear);
        mNewPswText.addTextChangedListener(newPswEditCheck);
        
        mAckNewPswClear = (Button) rootView.findViewWithTag("btn_acknewpsw_clear");
        mAckNewPswClear.setOnClickListener(this);
        mAckNewPswText = (EditText)rootView.findViewWithTag("edittext_acknewpsw");
        mAckNewPswText.setLongClickable(false);
        mAckNewPswTip = (TextView)rootView.findViewWithTag("text_acknewPswTip");
        InputEditCheck acknewPswEditCheck = new InputEditCheck(mAckNewPswText, mAckNewPswClear);
        mAckNewPswText.addTextChangedListener(acknewPswEditCheck);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Paired with the call in onPause so the analytics library can record time spent on this
        // screen.
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void onClick(View v) {
        String tag = (String)v.getTag();
        if ("btn_back".equals(tag)) {
            finish();
        } else if ("btn_ok".equals(tag)) {
            mOldPsw = mOldPswText.getText().toString();
            mNewPsw = mNewPswText.getText().toString();
            mAckNewPsw = mAckNewPswText.getText().toString();
            // Checks run in the order old, new, confirm and stop at the first failure. For
            // example, an old password of 5 characters shows only the old tip and leaves the other
            // two tips as they were. Any field with fewer than 6 characters fails its check.
            if (mOldPswText.length() < 6) {
                mOldPswTip.setVisibility(View.VISIBLE);
                mOldPswTip.setText(getString(SystemUtils.getStringResourceId(R.string.psw_error)));
                return;
            } else {
                mOldPswTip.setVisibility(View.INVISIBLE);
            }
            if (mNewPsw.length() < 6) {
                mNewPswTip.setVisibility(View.VISIBLE);
                mNewPswTip.setText(getString(SystemUtils.getStringResourceId(R.string.psw_error)));
                return;
            } else {
                mNewPswTip.setVisibility(View.INVISIBLE);
            }
            if(mAckNewPsw.length() < 6) {
                mAckNewPswTip.setVisibility(View.VISIBLE);
                mAckNewPswTip.setText(getString(SystemUtils.getStringResourceId(R.string.psw_error)));
                return;
            } else if (!mNewPsw.equals(mAckNewPsw)) {
                mAckNewPswTip.setVisibility(View.VISIBLE);
                mAckNewPswTip.setText(getString(SystemUtils.getStringResourceId(R.string.newackpsw_error)));
                return;
            } else {
                mAckNewPswTip.setVisibility(View.INVISIBLE);
            }
            // Reached only after all three checks have passed and all three tips are hidden.
            requestModifyForPassword();
        } else if ("btn_oldpsw_clear".equals(tag)){
            mOldPswText.setText("");
            mOldPswClear.setVisibility(View.GONE);
        } else if ("btn_newpsw_clear".equals(tag)) {
            mNewPswText.setText("");
            mNewPswClear.setVisibility(View.GONE);
        } else if ("btn_acknewpsw_clear".equals(tag)) {
            mAckNewPswText.setText("");
            mAckNewPswClear.setVisibility(View.GONE);
        }
    }
    
    private void requestModifyForPassword() {
        // A status of 0 is treated as no network: the user gets a toast, and neither the dialog
        // nor the request is started.
        int networkStatus = HttpTools.getNetworkStatus(this);
        if (networkStatus == 0) {
            showToast(getString(SystemUtils.getStringResourceId(R.string.msg_connect_interruption)));
        } else {
            final WaitingDialog dlg = new WaitingDialog(this);
            dlg.show();
            dlg.setDialogWindowStyle();
            // The post runs off the UI thread, and its outcome goes back through handler, because
            // views and toasts are touched only in handleMessage.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject actJson = ProtocolUtils.getModifyPasswordJsonObject(CommonData.getUserInfo(IvpModifyPasswordActivity.this).uid, mOldPsw, mNewPsw);

                    String result = HttpTools.post(IvpModifyPasswordActivity.this, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_MODIFY_PSW),
                            actJson.toString(), CommonData.getUserInfo(IvpModifyPasswordActivity.this).sessionId);
                    // A null or empty reply becomes message 0 (the connection toast); anything
                    // else is passed on as message 1 carrying the raw string.
                    if (result != null && !result.equals("")) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                    dlg.dismiss();
                }
            }).start();
        }
    }
    
    /**
     * One Toast is reused so that a new message replaces the visible text instead of queuing
     * another toast.
     */
    private Toast toast = null;
    
    private void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }
    
    /**
     * Built with the no-argument constructor while the activity is being constructed, so it binds
     * to the main thread's looper and handleMessage runs there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                showToast(getString(SystemUtils.getStringResourceId(R.string.msg_connect_interruption)));
                break;
                
            case 1:
                String result = (String) msg.obj;
                Log.d(TAG, "result = " + result);
                // These three bare strings are handled the same as a missing reply; any other
                // reply is parsed as JSON with a code field.
                if (result.equals("1") || result.equals("2") || result.equals("3")) {
                    showToast(getString(SystemUtils.getStringResourceId(R.string.msg_connect_interruption)));
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        String retCode = json.getString("code");
                        if (retCode.equals("200")) {
                            // 成功
                            showToast(getString(SystemUtils.getStringResourceId(R.string.msg_register_successfully)));
                            // The new password is saved locally and the screen closed only for
                            // code 200.
                            CommonData.setUserInfoPassword(IvpModifyPasswordActivity.this, mNewPsw);
                            finish();
                        } else if(retCode.equals("201")){
                            // 密码不正确
                            showToast(getString(SystemUtils.getStringResourceId(R.string.msg_password_error)));
                        } else if (retCode.equals("501") || retCode.equals("701")) {
                            // 参数错误
                            showToast(getString(SystemUtils.getStringResourceId(R.string.msg_param_error)));
                        } else if (retCode.equals("401") || retCode.equals("10032")) {
                            // session失效
                            showToast(getString(SystemUtils.getStringResourceId(R.string.msg_session_overtime)));
                            // The login screen is started without finishing this one, so this
                            // screen stays in the back stack.
                            Intent it = new Intent(IvpModifyPasswordActivity.this, IvpUserLoginActivity.class);
                            startActivity(it);
                        } else {
                            // Unlisted codes show the server's message field. If that field or the
                            // code is missing, getString throws and the catch below only prints
                            // the stack trace, so no toast appears.
                            showToast(json.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    };

}
