/*
 * Runs the sign-up screen, where mail, nickname and password are checked when a field loses focus
 * and again on submit. A valid submit posts the register request on a worker thread, and the reply
 * comes back to the main thread through the handler. A reply with code 200 stores the user and
 * then closes the screen; if a chatroom is active it first sends a Chatroom_Change event through
 * the static FREContext held by NativeANEActivity. Other codes only show a toast or a log line.
 * The three EditText fields are read by both the UI thread and the worker.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class IvpUserRegisterActivity extends Activity {
	private static final String TAG ="ChrisIvpNatives";
	private Context mContext = null;
	private static final String mailRegEx = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
	/**
	 * Both length ranges are inclusive and are measured on trimmed text: nickname 2..10, password
	 * 6..16.
	 */
	private static final int NICKNAME_MAX_LEN = 10;
	private static final int NICKNAME_MIN_LEN = 2;
	private static final int PWD_MAX_LEN = 16;
	private static final int PWD_MIN_LEN = 6;
	private Button nickClear,pwdClear,mailClear;
	private TextView mailErrorTip,nickErrorTip,pwdErrorTip;
	private EditText editMail,editNickname,editPassword;
	private LinearLayout commitRegister;
	private LinearLayout focusLayout;
	private Button btnBack;
	private Activity mActivity;
	private View rootView;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread, so toasts and finishing run there. what 0 means no network, what 1 carries
	 * the reply string, and any other value is ignored.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) 
		{
			switch (msg.what) 
			{
				case 0://no network
					showToast(getString(SystemUtils.getStringResourceId(2131165366)));
					break;
				case 1://result
					String result = (String) msg.obj;
					Log.d(TAG, "result = "+result);
					notifyUserActivity(result);
					break;
			}
		}
	};
	/**
	 * Toast texts for server codes 10011 and 10013 in notifyUserActivity.
	 */
	private String a_register_mail_same_error = "该电子邮箱已被注册";
	private String a_register_nick_same_error = "该昵称已被人使用";
	
	
	/**
	 * One Toast is reused, so a new message replaces the shown one instead of queueing behind it.
	 */
	private Toast toast = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// rootView is kept because every view below is found by tag, not id; a tag missing from
		// the layout yields null and the listener setup then throws.
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_register, null);
		setContentView(rootView);
		
		mActivity = this;
		mContext = this;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mailErrorTip = (TextView)rootView.findViewWithTag("mailErrorTip");
		nickErrorTip = (TextView)rootView.findViewWithTag("nickErrorTip");
		pwdErrorTip = (TextView)rootView.findViewWithTag("pwdErrorTip");
	
		mailClear = (Button)rootView.findViewWithTag("mailClear");
		nickClear = (Button)rootView.findViewWithTag("nickClear");
		pwdClear = (Button)rootView.findViewWithTag("pwdClear");
		
		editMail = (EditText)rootView.findViewWithTag("editMail");
		// Long press is disabled on all three fields, so no selection or paste menu opens on them.
		editMail.setLongClickable(false);
		editNickname = (EditText)rootView.findViewWithTag("editNickname");
		editNickname.setLongClickable(false);
		editPassword = (EditText)rootView.findViewWithTag("editPassword");
		editPassword.setLongClickable(false);

		commitRegister = (LinearLayout)rootView.findViewWithTag("commitRegister");
		
		focusLayout = (LinearLayout) rootView.findViewWithTag("focusLayout");
		
		// These run after the lookups above because each one uses the found views.
		setEditChangedListener();
		setEditFocusChangeListener();
		setClearButtonListener();
		setFocusAndClickEvent();
		setLeftAndRightClickEvent();
	}    
	
	private void setLeftAndRightClickEvent(){
		
		btnBack = (Button) rootView.findViewWithTag("btnBack");
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				//返回
				mActivity.finish();
				
			}
		});
	}
	/**
	 * Back finishes the screen and consumes the key. notifyUserActivity also calls this with a
	 * null event, which works because the back branch never reads the event.
	 */
	@Override   
    public boolean onKeyDown(int keyCode, KeyEvent event) {    
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
        }
        return super.onKeyDown(keyCode, event);    
    }
	
	private void setEditChangedListener()
	{		
		editMail.addTextChangedListener(new InputEditCheck(editMail, mailClear));		
		editNickname.addTextChangedListener(new InputEditCheck(editNickname, nickClear));
		editPassword.addTextChangedListener(new InputEditCheck(editPassword, pwdClear));
	}
	
	/**
	 * Returns true only for non-empty text that matches mailRegEx, and sets or clears the tip to
	 * match. The empty test uses untrimmed length, so "  " passes it, trims to "", fails the regex
	 * and gets the format tip.
	 */
	private boolean mailCheck() 
	{
		boolean isOK = false;
		if(editMail.length() == 0)			
		{
			mailErrorTip.setText(getString(SystemUtils.getStringResourceId(2131165220))); 
		}
		else
		{
			Pattern pattern = Pattern.compile(mailRegEx);
			Matcher mc = pattern.matcher(editMail.getText().toString().trim());
			if (!mc.matches()) 
			{
				//show error
				mailErrorTip.setText(getString(SystemUtils.getStringResourceId(2131165221)));
			}
			else
			{
				mailErrorTip.setText(""); 
				isOK = true;
			}
		}
		return isOK;
	}
	
	/**
	 * Example: "a" gets the too-short tip, "ab" passes and clears the tip, and eleven characters
	 * get the too-long tip.
	 */
	private boolean nicknameCheck()
	{
		boolean isOK = false;
		String str = editNickname.getText().toString().trim();
		if(str.length() < NICKNAME_MIN_LEN)
		{
			nickErrorTip.setText(getString(SystemUtils.getStringResourceId(2131165222))); 
		}
		else if(str.length() > NICKNAME_MAX_LEN)
		{
			nickErrorTip.setText(getString(SystemUtils.getStringResourceId(2131165223))); 
		}
		else
		{
			nickErrorTip.setText(""); 
			isOK = true;
		}
		return isOK;
	}
	
	/**
	 * Same scheme as nicknameCheck with the 6..16 limits. Only the length is checked here;
	 * userInfoCommit sends the untrimmed field text.
	 */
	private boolean passwordCheck()
	{
		boolean isOK = false;
		String str = editPassword.getText().toString().trim();
		if(str.length() < PWD_MIN_LEN)
		{
			pwdErrorTip.setText(getString(SystemUtils.getStringResourceId(2131165224))); 
		}
		else if(str.length() > PWD_MAX_LEN)
		{
			pwdErrorTip.setText(getString(SystemUtils.getStringResourceId(2131165225)));
		}
		else
		{
			pwdErrorTip.setText(""); 
			isOK = true;
		}
		return isOK;
	}
	
	/**
	 * Checks run only when a field loses focus, so moving to the next field shows the tip for the
	 * one just left; gaining focus does nothing.
	 */
	private void setEditFocusChangeListener()
	{
		editMail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus)
				{
					mailCheck();
				}				
			}	
			
		});
		
		
		editNickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus)
				{
					nicknameCheck();
				}				
			}	
			
		});

		
		editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus)
				{
					passwordCheck();
				}				
			}	
			
		});
		
	}
	
	/**
	 * Each button empties its field, clears that field's tip and hides itself.
	 */
	private void setClearButtonListener()
	{
		mailClear.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				editMail.setText("");
				mailErrorTip.setText("");
				mailClear.setVisibility(View.GONE);
			}
		});
		
		nickClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editNickname.setText("");
				nickErrorTip.setText("");
				nickClear.setVisibility(View.GONE);
			}
		});
		
		pwdClear.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {				
				editPassword.setText("");
				pwdErrorTip.setText("");
				pwdClear.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Hides the soft keyboard for the window of the focused view.
	 */
	private void closeInputMethod(){
        InputMethodManager imm = (InputMethodManager) getSystemService(  
                Context.INPUT_METHOD_SERVICE);  
        imm.hideSoftInputFromWindow(getCurrentFocus()  
                .getApplicationWindowToken(),  
                InputMethodManager.HIDE_NOT_ALWAYS); 
	}
	
	private void setFocusAndClickEvent()
	{
		// Focus is taken before the listener is attached, so entering the screen does not trigger
		// the checks. Later focus moves onto focusLayout run all three checks and close the
		// keyboard.
		focusLayout.requestFocus();
		focusLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {	
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					mailCheck();
					nicknameCheck();
					passwordCheck();
					closeInputMethod();
				}					
			}
		});
		// Not focusable in touch mode, so a tap fires the click at once instead of first taking
		// focus.
		commitRegister.setFocusable(true);
		commitRegister.setFocusableInTouchMode(false);
		
		commitRegister.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				userInfoCommit();
			}
		});
	}
	
	/**
	 * The three results are stored before they are combined so every check runs and refreshes its
	 * tip; with && inline, a bad mail would leave the other tips stale.
	 */
	private void userInfoCommit()
	{
		//关闭键盘
		closeInputMethod();
		boolean bmCheck = mailCheck();
		boolean bnCheck = nicknameCheck();
		boolean bpCheck = passwordCheck();
		if(bmCheck && bnCheck && bpCheck)
		{			 
			
			//需要判断网络情况
			int netStatus = HttpTools.getNetworkStatus(mContext);
			// Network status 0 means no network; returning here means no dialog or thread is
			// started.
			if (netStatus == 0)
			{
				showToast(getString(SystemUtils.getStringResourceId(2131165366)));
				return;
			}
		     
			// The waiting dialog is dismissed by the worker thread in both of its branches.
			final WaitingDialog dlg = new WaitingDialog(mContext);
			dlg.show();
			dlg.setDialogWindowStyle();
			
			new Thread(new Runnable()
			{
				@Override
				public void run() {
					// Runs off the UI thread because HttpTools.post is a blocking call. A null
					// regJson means the request body could not be built, so nothing is sent.
					JSONObject regJson = ProtocolUtils.getRegisterJsonObject(
							editNickname.getText().toString(),
							editPassword.getText().toString(), 
							editMail.getText().toString()); 
					
					if(regJson == null)//注册信息没有得到
					{						
						dlg.dismiss();
						showToast("注册失败,请重新注册!");
					}
					else
					{
						Log.d(TAG, "commitRegister: regJson = "+regJson);
						String result = HttpTools.post(mContext, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_REGISTER), regJson.toString(), "");
						
						// A null or empty body becomes what 0; any other body is sent as what 1
						// with the text in obj.
						if(result == null || result.length() == 0)//no network	
						{
							handler.sendEmptyMessage(0);
						}
						else
						{
							Message msg = new Message();
							msg.what = 1;
							msg.obj = result;
							handler.sendMessage(msg);//给主线程发函数执行		
						}
						dlg.dismiss();
					}
				}
			}).start();			 
		}
		else
		{
			Log.d(TAG, "commit: can't!");
		}
	}
	
	/**
	 * data is never null or empty here, because the handler only receives non-empty bodies. A bare
	 * "1", "2" or "3" gets the network toast. Anything else is parsed as JSON keyed on "code",
	 * e.g. {"code":"10013"} shows the nickname-taken toast. Invalid JSON or a missing "code" is
	 * only logged.
	 */
	private void notifyUserActivity(String data)
	{
		if(data.equals("1") || data.equals("2") || data.equals("3"))
		{
			Log.d(TAG, "[notifyUserActivity] error! = "+data);
			//has a server error parameter!
			showToast(getString(SystemUtils.getStringResourceId(2131165366)));
			return;
		}
		try {
			JSONObject json = new JSONObject(data);
			String retCode = json.getString("code");
			if(retCode.equals("200"))
			{
				// The typed mail and password are stored with an empty third-party id.
				CommonData.setUserInfo(mContext, json, editMail.getText().toString(), editPassword.getText().toString(), "");
				
				MobclickAgent.onEvent(mContext, "ivp_signup_succeed", MobclickAgentEvent.getParam(mContext));
				// When a chatroom is active, the payload mixes uid and sessionId from the reply
				// with the current room fields. If either key is missing, the method returns
				// without finishing the screen. The dispatch needs NativeANEActivity.call to have
				// set freContext first.
				if(RoomCommonData.isInChatroom)
				{
					JSONObject roomData = new JSONObject();
                	try {
						roomData.put("userId", json.getInt("uid"));
						roomData.put("roomId", RoomCommonData.roomCurrentRoomId);
						roomData.put("nickname", RoomCommonData.roomCurrentNickname);
						roomData.put("pubId", RoomCommonData.roomCurrentPubId);
						roomData.put("sessionId", json.getString("sessionId"));
						roomData.put("level", RoomCommonData.roomCurrentLevel);
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG, "RegisterChatroom json error!");
						return;
					}
                	Log.d(TAG, "RegisterChatroom json ="+roomData.toString());
                	NativeANEActivity.freContext.dispatchStatusEventAsync("Chatroom_Change", roomData.toString());
					mActivity.finish();
				}else{
					// Outside a chatroom, the screen closes through the same path as the back key.
					onKeyDown(KeyEvent.KEYCODE_BACK, null);
				}
			}
			else if(retCode.equals("501") || retCode.equals("701"))
			{
				showToast(getString(SystemUtils.getStringResourceId(2131165367)));
			}
			else if(retCode.equals("10011"))//该邮箱已被注册
			{
				showToast(a_register_mail_same_error);
			}
			else if(retCode.equals("10013"))//该昵称已被使用
			{
				showToast(a_register_nick_same_error);
			}
			else
			{
				Log.d(TAG, "server request faild.");
			}
		} catch (JSONException e) {
			Log.d(TAG, "[notifyUserActivity] json exception!");
			e.printStackTrace();
		}
	}
	
	/**
	 * The first call creates the Toast; later calls change its text and show it again.
	 */
	private void showToast(String text)
	{
	   if(toast == null)
	   {
	    toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
	   }
	   else
	   {
	    toast.setText(text);
	   }
	   toast.show();
	}
	
	/**
	 * onPause and onResume are paired so the analytics session covers only the time the screen is
	 * visible.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);        // 统计时长
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);       // 统计时长
	}
}
