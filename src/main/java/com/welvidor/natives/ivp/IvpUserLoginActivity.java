/*
 * Drives a login screen that signs a user in with an email and password or through QQ or Sina
 * Weibo authorization, then decides where to go next. Both kinds of login post their request on a
 * worker thread and hand the server reply to the shared handler. The handler calls
 * notifyUserActivity on the main thread, which reads the code, stores the user and picks the exit
 * route. Third-party logins chain SDK callbacks: authorize, fetch a display name, then post the
 * four values gathered in mInfo. The dlg and openid fields are shared across those callbacks, and
 * failure callbacks close the waiting dialog.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.chatroom.RoomCommonData;
import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.InputEditCheck;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.RequestListener;
import com.weibo.sdk.android.UsersAPI;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller passes fromWhere; values 1 to 3 make a successful login end with setResult(RESULT_OK)
 * and finish, instead of the chat room or back-key exits.
 */
public class IvpUserLoginActivity extends Activity {
    private static final String TAG = "IvpNatives";

    private View rootView;
    private Activity mActivity;
    private Context mContext;

    private TextView mailErrorTip, pwdErrorTip;
    private Button mailClear, pwdClear;
    private EditText editMail, editPassword;
    private LinearLayout commitLogin, focusLayout;

    //// QQinterface

    private String openid = "";
    /**
     * Waiting dialog opened when a QQ or Weibo row is tapped; SDK callbacks and the login handler
     * close it through dismissDialog, so it must be assigned before those flows start.
     */
    private WaitingDialog dlg = null;
    /**
     * Holds the fromWhere extra (default 0) and selects the exit path after a successful login.
     */
    int fromActivity = 0;

    /**
     * Created anew on each QQ attempt; onActivityResult forwards to it only once it exists.
     */
    private Tencent mTencent;

    //// sina interface
    private static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
    /**
     * Passed with the app key to Weibo.getInstance for the authorize step.
     */
    private static final String SINA_REDIRECT_URL = "http://www.app.example";

    // Permission scope requested at QQ login
    private static final String SCOPE = "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo";

    private Weibo mWeibo;
    /**
     * Built from the Weibo token and expires_in; used only to check session validity and to call
     * the users API.
     */
    private Oauth2AccessToken accessToken;

    /**
     * Resets the stored login state before building the form, so the app counts as logged out
     * while this screen is open: uid becomes -1, session id and openid become empty. The stored
     * email is still read back to prefill the mail field.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        rootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_login, null);
        setContentView(rootView);
        mActivity = this;
        mContext = this;

        openid = "";
        // Without the extra this is 0, which leads to the chat room or back-key exit after login.
        fromActivity = getIntent().getIntExtra("fromWhere", 0);

        CommonData.setUserInfoUid(this, -1);
        CommonData.setUserInfoSessionId(this, "");
        CommonData.setUserInfoOpenid(this, openid);

        mailErrorTip = (TextView)rootView.findViewWithTag("mailErrorTip");
        pwdErrorTip = (TextView)rootView.findViewWithTag("pwdErrorTip");

        mailClear = (Button)rootView.findViewWithTag("mailClear");
        pwdClear = (Button)rootView.findViewWithTag("pwdClear");

        editMail = (EditText)rootView.findViewWithTag("editMail");
        // Turning off long-press removes the copy and paste menu on both fields.
        editMail.setLongClickable(false);
        editMail.setText(CommonData.getUserInfo(this).email);
        editPassword = (EditText)rootView.findViewWithTag("editPassword");
        editPassword.setLongClickable(false);

        commitLogin = (LinearLayout)rootView.findViewWithTag("commitLogin");
        focusLayout = (LinearLayout)rootView.findViewWithTag("focusLayout");
        // Listeners are attached only after every view above is looked up, since each one captures
        // those fields.
        setEditChangedListener();
        setClearButtonListener();
        setFocusAndClickEvent();

        setLeftAndRightClickEvent();

        setTableCellContent();
    }

    private Button btnBack, btnRegister;

    /**
     * Back closes this screen; Register logs an analytics event, opens the registration screen and
     * finishes this one, so leaving registration does not return here.
     */
    private void setLeftAndRightClickEvent() {
        btnBack = (Button)rootView.findViewWithTag("btnBack");
        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }});

        btnRegister = (Button)rootView.findViewWithTag("btnRegister");
        btnRegister.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(mContext, "ivp_log_click_signup", 
                        MobclickAgentEvent.getParam(mContext));
                Intent it = new Intent(mContext, IvpUserRegisterActivity.class);
                mContext.startActivity(it);
                mActivity.finish();
            }});
    }

    /**
     * Back finishes the activity and returns true so the key counts as handled. notifyUserActivity
     * also calls this with a null event to leave after login; the event is only passed on for
     * other keys.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * Adds the QQ row at index 0 and the Weibo row at index 1; the index becomes the view tag that
     * the click handler switches on.
     */
    private void setTableCellContent() {
        addTableCellSingle(R.drawable.a_qq_logo, a_login_use_qq_login, 0);
        addTableCellSingle(R.drawable.a_sina_logo, a_login_use_sina_login, 1);
    }

    /**
     * Inflates one row into the otherLogin container, 52 dp tall. Rows with a nonzero index get a
     * -1 dp top margin so neighbouring borders overlap into a single line; at density 2.0 that is
     * 104 px high with a -2 px margin.
     */
    private void addTableCellSingle(int imgResId, String txt, int cellIndex) {
        View cellView = LayoutInflater.from(this).inflate(R.layout.a_ios_table_cell, null);

        ImageView imgCellIcon = (ImageView)cellView.findViewWithTag("imgCellIcon");
        imgCellIcon.setBackgroundResource(imgResId);
        TextView textCell = (TextView)cellView.findViewWithTag("textCell");
        textCell.setText(txt);
        ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(52 * CommonData.mCurDensity));
        if (cellIndex != 0)
            lp.setMargins(0, (int)(-1 * CommonData.mCurDensity), 0, 0);

        LinearLayout otherLogin = (LinearLayout)rootView.findViewWithTag("otherLogin");
        otherLogin.addView(cellView, lp);
        
        // Stored so the shared click listener can tell the rows apart.
        cellView.setTag(Integer.valueOf(cellIndex));
        cellView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) 
            {
                // Shown before the SDK call and kept in the field so whichever callback ends the
                // flow can close it.
                dlg = new WaitingDialog(mContext);
                dlg.show();
                dlg.setDialogWindowStyle();
                // Tag 0 starts QQ login; any other tag starts Weibo login.
                int tag = ((Integer) v.getTag()).intValue();
                if (tag == 0) {
                    MobclickAgent.onEvent(mContext, "ivp_log_qq", MobclickAgentEvent.getParam(mContext));
                    qqLogin();
                } else {
                    MobclickAgent.onEvent(mContext, "ivp_log_weibo", MobclickAgentEvent.getParam(mContext));
                    sinaLogin();
                }
            }});
    }

    /**
     * Pairs each field with its own clear button through InputEditCheck.
     */
    private void setEditChangedListener() {
        editMail.addTextChangedListener(new InputEditCheck(editMail, mailClear));
        editPassword.addTextChangedListener(new InputEditCheck(editPassword, pwdClear));
    }

    /**
     * Each clear button empties its field and error tip, then hides itself.
     */
    private void setClearButtonListener() {
        mailClear.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                editMail.setText("");
                mailErrorTip.setText("");
                mailClear.setVisibility(View.GONE);
            }});
        pwdClear.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                editPassword.setText("");
                pwdErrorTip.setText("");
                pwdClear.setVisibility(View.GONE);
            }});
    }

    /**
     * Hides the soft keyboard using the window token of the view that currently has focus.
     */
    private void closeInputMethod() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void setFocusAndClickEvent() {
        // Focus goes to the empty layout first so neither edit field takes focus and raises the
        // keyboard on open; when focus returns here later the keyboard is hidden.
        focusLayout.requestFocus();
        focusLayout.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus) 
                    closeInputMethod();
            }});

        // Focusable but not in touch mode, so a tap fires the click at once instead of first only
        // taking focus.
        commitLogin.setFocusable(true);
        commitLogin.setFocusableInTouchMode(false);

        commitLogin.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) 
            {
                userLogin();
            }});
    }

    /**
     * Row labels: log in with a QQ account, log in with Sina Weibo.
     */
    private String a_login_use_qq_login = "用QQ账号登录";
    private String a_login_use_sina_login = "用新浪微博登录";

    /**
     * Shown for server codes 10021 (account does not exist) and 10022 (wrong password).
     */
    private String a_login_input_mail_error = "该账号不存在";
    private String a_login_input_pswd_error = "密码不正确";

    /**
     * One toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Checks run in order: empty email, empty password, then no network (status 0), each ending in
     * a toast with no request. Only when all pass does a worker thread build and post the request;
     * a non-empty reply reaches the handler as what 1 with the text, and a null or empty reply as
     * what 0.
     */
    private void userLogin() 
    {
        // Old error tips are cleared so each attempt starts without stale messages.
        mailErrorTip.setText("");
        pwdErrorTip.setText("");
        closeInputMethod();
        if (editMail.length() <= 0) {
            showToast("登录邮箱不能为空");
        } else if (editPassword.length() <= 0) {
            showToast("密码不能为空");
        } else if (HttpTools.getNetworkStatus(mContext) == 0) {
            showToast(getString(SystemUtils.getStringResourceId(2131165366)));
        } else {
            // Local to this request and dismissed by the worker thread itself, separate from the
            // dlg field.
            final WaitingDialog dlg = new WaitingDialog(mContext);
            dlg.show();
            dlg.setDialogWindowStyle();
            new Thread(new Runnable(){
                @Override
                public void run() {
                    // Password is passed first, then email.
                    JSONObject loginJson = ProtocolUtils.getLoginJsonObject(editPassword.getText().toString(), editMail.getText().toString());
                    // Null means no request body could be built, so nothing is posted.
                    if (loginJson == null) {
                        dlg.dismiss();
                        showToast("登录失败,请重新登录!");
                    } else {
                        Log.d(TAG, "commitLogin: loginJson created");
                        String result = HttpTools.post(mContext, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_LOGIN), loginJson.toString(), "");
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
                }}).start();
        }
    }

    /**
     * Created while the activity is constructed, so messages run on the main thread, where
     * notifyUserActivity may touch views and finish the activity. what 0 means no usable reply;
     * what 1 carries the reply text.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (dlg != null) {
                        dlg.dismiss();
                    }
                    showToast(getString(SystemUtils.getStringResourceId(2131165366)));
                break;
                case 1:
                    String result = (String)msg.obj;
                    Log.d(TAG, "result = " + result);
                    notifyUserActivity(result);
                break;
            }
        }
    };

    /**
     * Shared by the QQ and Weibo flows before the third-party post: [0] access token, [1] openid
     * or Weibo uid, [2] expires_in, [3] nickname or name.
     */
    private String[] mInfo = new String[4];

    /**
     * The replies 1, 2 and 3 count as failures before any JSON parsing. Otherwise code 200 stores
     * the user with the typed email and password and the current openid, then leaves by one of
     * four routes. Codes 501 and 701, 10021 and 10022 map to fixed messages, and any other code
     * shows the server's message field. A JSON error is only logged; the dlg field is closed at
     * the end of paths that do not return early.
     */
    private void notifyUserActivity(String data) 
    {
        if (data.equals("1") || data.equals("2") || data.equals("3")) {
            Log.d(TAG, "[notifyUserActivity] error! = " + data);
            showToast(getString(SystemUtils.getStringResourceId(2131165366)));
        } else {
            try {
                JSONObject json = new JSONObject(data);
                String retCode = json.getString("code");
                if (retCode.equals("200")) {
                    // openid is empty for email login and holds the third-party id after QQ or
                    // Weibo authorization.
                    CommonData.setUserInfo(mContext, json, editMail.getText().toString(), editPassword.getText().toString(), openid);
                    MobclickAgent.onEvent(mContext, "ivp_log_succeed", MobclickAgentEvent.getParam(mContext));
                    dismissDialog();
                    // fromWhere 1 returns login=true to the caller; 2 and 3 return RESULT_OK with
                    // no extras.
                    if (fromActivity == 1){
                        Intent intent = new Intent(this, IvpSignInActivity.class);
                        intent.putExtra("login", true);
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    }
                    else if (fromActivity == 2){
                        Intent intent = new Intent(this, IvpCommentsHostPictureActivity.class);
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    }
                    else if (fromActivity == 3){
                        Intent intent = new Intent(this, IvpHostZoneActivity.class);
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    }
                    else if (RoomCommonData.isInChatroom) {
                        Log.d(TAG, "LoginChatroom reconnect room!");
                        JSONObject roomData = new JSONObject();
                        try {
                            roomData.put("userId", json.getInt("uid"));
                            roomData.put("roomId", RoomCommonData.roomCurrentRoomId);
                            roomData.put("nickname", RoomCommonData.roomCurrentNickname);
                            roomData.put("pubId", RoomCommonData.roomCurrentPubId);
                            roomData.put("sessionId", json.getString("sessionId"));
                            roomData.put("level", RoomCommonData.roomCurrentLevel);
                            Log.d(TAG, "LoginChatroom json created");
                        } catch(JSONException e) {
                            e.printStackTrace();
                            Log.d(TAG, "LoginChatroom json error!");
                            return;
                        }
                        NativeANEActivity.freContext.dispatchStatusEventAsync("Chatroom_Change", roomData.toString());
                        mActivity.finish();
                        return;
                    } else {
                        // No caller route and no chat room: leave the same way as the back key.
                        onKeyDown(KeyEvent.KEYCODE_BACK, null);
                    }
                } else if (retCode.equals("501") || retCode.equals("701")) {
                    showToast(getString(SystemUtils.getStringResourceId(2131165367)));
                } else if (retCode.equals("10021")) {
                    showToast(a_login_input_mail_error);
                } else if (retCode.equals("10022")) {
                    showToast(a_login_input_pswd_error);
                } else {
                    showToast(json.getString("message"));
                }
            } catch(JSONException e) {
                Log.d(TAG, "[notifyUserActivity] json exception!");
                e.printStackTrace();
            }
        }
        if(dlg != null){
            dlg.dismiss();
        }
    }

    /**
     * Reuses one toast and only replaces its text, so quick successive messages overwrite each
     * other instead of queueing.
     */
    private void showToast(String text) {
        if (toast == null) 
            toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
        else 
            toast.setText(text);
        toast.show();
    }

    /**
     * Analytics session calls paired with the activity's pause and resume.
     */
    protected void onPause() {
        super.onPause(); 
        MobclickAgent.onPause(this);
    }
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Closes the field dialog if one was opened; called from SDK callbacks as well as from
     * notifyUserActivity.
     */
    public void dismissDialog(){
        if(dlg != null){
            dlg.dismiss();
        }
    }


    /**
     * Creates the Tencent client and, only without a valid session, starts login with SCOPE. On
     * success the token, openid and expires_in fill mInfo[0..2], openid is kept for
     * notifyUserActivity, and getQQUserInfo continues the chain.
     */
    public void qqLogin() {
        Log.d(TAG, "qqLogin");
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        if (!mTencent.isSessionValid()) {
            IUiListener listener = new BaseUiListener(){
                @Override
                protected  void doComplete(JSONObject values)
                {
                    Log.d(TAG, "doComplete");
                    // A missing key leaves that slot and the later ones unchanged, and the chain
                    // still continues.
                    try {
                        mInfo[0] = values.getString("access_token");
                        mInfo[1] = values.getString("openid");
                        mInfo[2] = values.getString("expires_in");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    openid = mInfo[1];
                    getQQUserInfo();
                }}; 
            mTencent.login(this, SCOPE, listener);
        } 
    }

    /**
     * Requests the simple user info; ret 0 puts the nickname in mInfo[3] and posts the third-party
     * login, while any other ret or a JSON error closes the dialog. Overriding doComplete here
     * replaces the base reauth check for this request.
     */
    public void getQQUserInfo() {
        BaseApiListener listener = new BaseApiListener("get_simple_userinfo", false){
            @Override
            protected void doComplete(JSONObject response, Object state) 
            {
                try {
                    int ret = response.getInt("ret");
                    if (ret == 0) {
                        mInfo[3] = response.getString("nickname");
                        sendSimpleUserInfo();
                    } else {
                        dismissDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissDialog();
                }
            }
        };

        mTencent.requestAsync("user/get_simple_userinfo", null, "GET", listener, null);
    }

    /**
     * Posts the four mInfo values with the literal 1 to the third-party login protocol on a worker
     * thread, and routes the reply through the same handler as email login, so both flows end in
     * notifyUserActivity. It must run only after mInfo is filled.
     */
    public void sendSimpleUserInfo() {
        new Thread(new Runnable(){
            @Override
            public void run() {
                JSONObject json = ProtocolUtils.get3rdJsonObject(mInfo[0], mInfo[1], mInfo[2], mInfo[3], "1");
                Log.d(TAG, "commitLogin: 3rdJson created");
                String result = HttpTools.post(mContext, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_THIRD_LOGIN), json.toString(), "");
                if (result != null && !result.equals("")) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(0);
                }
            }}).start();
    }

    /**
     * Forwards results to the Tencent client so a QQ login started by qqLogin can reach its
     * listener; before any client exists the result is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TAG", "onActivityResult:" + requestCode);
        if (mTencent != null) {
            mTencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Base for Tencent API callbacks: onComplete logs and delegates to doComplete, and each
     * transport or parse exception closes the dialog and logs.
     */
    private class BaseApiListener implements IRequestListener {
        private String mScope = "all";
        private Boolean mNeedReAuth = false;

        public BaseApiListener(String scope, boolean needReAuth) {
            mScope = scope;
            mNeedReAuth = needReAuth;
        }

        @Override
        public void onComplete(JSONObject response, Object state) {
            Log.d("IRequestListener.onComplete:", response.toString());
            doComplete(response, state);
        }

        /**
         * Default handling: ret 100030 with reauth enabled reruns authorization with this
         * listener's scope on the UI thread; any other ret does nothing.
         */
        protected void doComplete(JSONObject response, Object state) {
            try {
                int ret = response.getInt("ret");
                if (ret == 100030) {
                    if (mNeedReAuth) {
                        Runnable r = new Runnable() {
                            public void run() {
                                mTencent.reAuth(IvpUserLoginActivity.this, mScope, new BaseUiListener()); 
                            }
                        };
                        IvpUserLoginActivity.this.runOnUiThread(r);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("TAG", response.toString());
            }
        }

        @Override
        public void onIOException(IOException e, Object state) {
            dismissDialog();
            Log.d("IRequestListener.onIOException:", e.getMessage());
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            dismissDialog();
            Log.d("IRequestListener.onMalformedURLException", e.toString());
        }

        @Override
        public void onJSONException(JSONException e, Object state) {
            dismissDialog();
            Log.d("IRequestListener.onJSONException:", e.getMessage());
        }

        @Override
        public void onConnectTimeoutException(ConnectTimeoutException e, Object state) {
            dismissDialog();
            Log.d("IRequestListener.onConnectTimeoutException:", e.getMessage());
        }

        @Override
        public void onSocketTimeoutException(SocketTimeoutException e, Object state) {
            dismissDialog();
            Log.d("IRequestListener.SocketTimeoutException:", e.getMessage());
        }

        @Override
        public void onUnknowException(Exception e, Object state) {
            dismissDialog();
            Log.d("IRequestListener.onUnknowException:", e.getMessage());
        }

        @Override
        public void onHttpStatusException(HttpStatusException e, Object state) {
            dismissDialog();
            Log.d("IRequestListener.HttpStatusException:", e.getMessage());
        }

        @Override
        public void onNetworkUnavailableException(NetworkUnavailableException e, Object state) {
            dismissDialog();
            Log.d("IRequestListener.onNetworkUnavailableException:", e.getMessage());
        }
    }

    /**
     * Base for Tencent login callbacks; error and cancel clear openid so a failed attempt leaves
     * nothing for a later email login to store, and close the dialog.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(JSONObject response) {
            doComplete(response);
        }

        /**
         * Does nothing by default; qqLogin overrides it to read the token values.
         */
        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            openid = "";
            dismissDialog();
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "onCancel");
            openid = "";
            dismissDialog();
        }
    }



    /**
     * Starts Weibo authorization with the app key and redirect URL; AuthDialogListener continues
     * the chain.
     */
    public void sinaLogin() 
    {
        Log.d(TAG, "sinaLogin");
        mWeibo = Weibo.getInstance(SINA_APP_KEY, SINA_REDIRECT_URL);
        mWeibo.authorize(this, new AuthDialogListener());
    }

    /**
     * On success fills mInfo[0..2] from the bundle, keeps uid as openid and, if the token is
     * valid, asks the users API for that uid's profile. An invalid token, cancel, dialog error or
     * Weibo exception closes the dialog, and the last three also clear openid.
     */
    class AuthDialogListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            mInfo[0] = values.getString("access_token");
            mInfo[1] = values.getString("uid");
            mInfo[2] = values.getString("expires_in");
            openid = mInfo[1];
            accessToken = new Oauth2AccessToken(mInfo[0],mInfo[2]);
            
            if (accessToken.isSessionValid()) {
                UsersAPI user = new UsersAPI(accessToken);
                // The uid must be numeric; Long.parseLong throws otherwise.
                user.show(Long.parseLong(mInfo[1]), new IvpRequestListener());
            } else {
                dismissDialog();
            }
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "onCancel");
            openid = "";
            dismissDialog();
        }

        @Override
        public void onError(WeiboDialogError e) {
            Log.d(TAG, "error = " + e.getMessage());
            openid = "";
            dismissDialog();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Log.d(TAG, "exception = " + e.getMessage());
            openid = "";
            dismissDialog();
        }
    }

    /**
     * Takes name from the profile JSON into mInfo[3] and posts the third-party login; a parse, API
     * or IO error closes the dialog instead.
     */
    class IvpRequestListener implements RequestListener {
        @Override
        public void onComplete(String result) {
            try {
                JSONObject json = new JSONObject(result);
                mInfo[3] = json.getString("name");
                sendSimpleUserInfo();
            } catch (JSONException e) {
                e.printStackTrace();
                dismissDialog();
            }
        }

        @Override
        public void onError(WeiboException e) {
            Log.d(TAG, "error = " + e.getMessage());
            dismissDialog();
        }

        @Override
        public void onIOException(IOException e) {
            Log.d(TAG, "exception = " + e.getMessage());
            dismissDialog();
        }
    }
}
