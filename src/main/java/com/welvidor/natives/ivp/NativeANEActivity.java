/*
 * Acts as an AIR native-extension function, not an Android Activity, and is the native entry
 * point. Each call stores the FREContext in a static field, recomputes the string id offset and
 * starts the message-tip service. With a network, the first call runs a chain: version check, then
 * auto login, then the main activity. Later calls open the main activity at once unless a dialog
 * is showing. Worker threads post results to a handler, using arg1 to tell login (0) from version
 * check (1). Some dialog and error paths end by sending KEYCODE_BACK to the AIR side.
 */
package com.welvidor.natives.ivp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class 
NativeANEActivity
implements FREFunction
{
	/**
	 * Static, so other classes such as the register screen can dispatch events. Being null at the
	 * start of call marks the first call.
	 */
	public static FREContext freContext = null;
	public static final int MSG_NO_REPLY = 0;
	public static final int MSG_REPLY = 1;
	private static final String TAG ="ChrisIvpNatives";
	/**
	 * Loaded only in the network branch of call; checkVersion and autoLogin read it from worker
	 * threads.
	 */
	CommonData.UserInfo user;
	
	private Context mContext;
	/**
	 * Holds is_update from the version reply; the dismiss listener reads it to choose between
	 * logging in and sending KEYCODE_BACK.
	 */
	public int isUpdate = 0;
	/**
	 * Holds the last update or server-error dialog so call can hold back the main activity while
	 * it is showing.
	 */
	private Dialog mUpdateDlg;
	
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		Log.d(TAG, "NativeANEActivity First EntryPoint freContext="+freContext);
		boolean bIsFirst = false;
		if(freContext == null)
		{
			bIsFirst = true;
		}
		freContext = context;
		
		//runtime id of "a_main_activity_title" minus its compiled id
		CommonData.mStringIdOffset = 
				freContext.getResourceId("string.a_main_activity_title") 
				- 2131165189;
		
		mContext = context.getActivity();
		Intent service = new Intent("com.welvidor.natives.ivp.IvpMsgTipService").setClass(mContext, IvpMsgTipService.class);
		mContext.startService(service);
		
		// With no network, a long toast shows, and after two seconds KEYCODE_BACK goes to the AIR
		// side. The sleep runs on its own thread so the UI is not blocked, and an interrupt still
		// leads to the dispatch.
		if(HttpTools.getNetworkStatus(mContext) == 0)//NET_NONE
		{
			Toast.makeText(mContext, mContext.getString(SystemUtils.getStringResourceId(2131165366)), Toast.LENGTH_LONG).show();
			//delay 2s
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					NativeANEActivity.freContext.dispatchStatusEventAsync("KEYCODE_BACK", "");
				}
			}).start();
		}
		else
		{
			user = CommonData.getUserInfo(mContext);
			
			//只是在正常开启检测，有此版本来判断
			if(bIsFirst)
			{			
				Log.d(TAG, "checkVersion!");
				checkVersion();	
				MobclickAgent.onResume(mContext);
			}else
			{
				//如果在更新提示之后，不要快速的继续呼出菜单或者重来下。需要从check那里唤醒，或者直接启动。
				if(mUpdateDlg == null || !mUpdateDlg.isShowing())
				{
					gotoIvpMainActivity();
				}
			}	
		}
		return null;
	}
	
	
	
	private void gotoIvpMainActivity()
	{
		Log.d(TAG, "will -> gotoIvpMain3Activity");
		Intent it = new Intent(mContext, IvpMain3Activity.class);
		mContext.startActivity(it);
	}
	
	
	/**
	 * Logs in only when both email and password are saved, or an openid is. Example: email "x"
	 * with empty password and openid skips the request and opens the main activity.
	 */
	private void autoLogin()
	{
		Log.d(TAG, "- autoLogin");
		//auto login with saved email/password or 3rd party openid
		if((user.pwd.length() > 0 && user.email.length() > 0) || user.openid.length() > 0)
		{					
			new Thread(new Runnable()
			{
				@Override
				public void run() {
					Message msg = new Message();
					msg.arg1 = 0;
					int protocol = ProtocolUtils.PROTOCOL_MSG_ID_LOGIN;
					JSONObject loginJson;
					//if user is 3rd party login
					if(user.openid.length() > 0)
					{
						loginJson = ProtocolUtils.get3rdJsonObject("",user.openid,"0","","1");
						protocol = ProtocolUtils.PROTOCOL_MSG_ID_THIRD_LOGIN;
					}
					else
					{
						loginJson = ProtocolUtils.getLoginJsonObject(user.pwd, user.email);
					}
					Log.d(TAG, "autoLogin: loginJson = "+loginJson);
					String result = HttpTools.post(mContext, ProtocolUtils.getProtocolUrl(protocol), loginJson.toString(), "");
					
					if(result == null || result.length() == 0)//no network	
					{
						msg.what = MSG_NO_REPLY;
						handler.sendMessage(msg);//给主线程发函数执行	
					}
					else
					{
						msg.what = MSG_REPLY;
						msg.obj = result;
						handler.sendMessage(msg);//给主线程发函数执行		
					}
				}
			}).start();		 
		}
		else
		{
			Log.d(TAG, "- autoLogin, pwd || email || openid is null");
			gotoIvpMainActivity();
		}
	}
	
	/**
	 * Sets arg1 to 1 so the handler and notifyUserActivity route the reply to the version branch.
	 */
	private void checkVersion()
	{
		Log.d(TAG, "- checkVersion");
		//send request
		new Thread(new Runnable()
		{

			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1 = 1;
				
				JSONObject verJson = ProtocolUtils.getCheckUpdateJsonObject(user.uid,SystemUtils.getPackageVersion(mContext));
				Log.d(TAG, "checkVersion: verJson = "+verJson);
				String result = HttpTools.post(mContext, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_CHECK_VERSION), verJson.toString(), "");//需要解析回传数据
				
				if(result == null || result.length() == 0)//no network	
				{
					msg.what = MSG_NO_REPLY;
					handler.sendMessage(msg);//给主线程发函数执行	
				}
				else
				{
					msg.what = MSG_REPLY;
					msg.obj = result;
					handler.sendMessage(msg);//给主线程发函数执行		
				}
				
			}
		}).start();	
	}
	
	/**
	 * A failed version check (arg1 1) still goes on to autoLogin, and a failed login (arg1 0)
	 * still opens the main activity, so no network failure stops the chain.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			switch (msg.what) 
	    	{
			case MSG_NO_REPLY://request failed
				if(msg.arg1 == 0) //autoLogin failed, start gotoIvpMain3Activity
				{
					gotoIvpMainActivity();
				}
				else if(msg.arg1 == 1) //checkVersion failed, autologin
				{
					autoLogin();
				}
				break;

			case MSG_REPLY://result
				String result = (String) msg.obj;
				Log.d(TAG, "result = "+result);
				notifyUserActivity(result, msg.arg1);
				break;
			}
		};
	};
	
	/**
	 * Only two paths return early: a successful version reply opens the update dialog, and code
	 * 520 opens the error dialog that ends with KEYCODE_BACK. Every other case falls through. A
	 * version reply that is not "success" still goes to autoLogin. A login reply that is not 200,
	 * is invalid JSON or is "1"-"3" clears the stored user and then opens the main activity.
	 */
	private void notifyUserActivity(String data, int arg1)
	{
		boolean isOk = false;
		if(data.equals("1") || data.equals("2") || data.equals("3"))
		{
			Log.d(TAG, "[notifyUserActivity] error! = "+data);
			//has a server error parameter!
			Toast.makeText(mContext, mContext.getString(SystemUtils.getStringResourceId(2131165366)), Toast.LENGTH_SHORT).show();
		}
		else
		{
			try {
				JSONObject json = new JSONObject(data);
				String retCode = json.getString("code");
				if(retCode.equals("200"))
				{
					if(arg1 == 0)//autoLogin
					{
						CommonData.setUserInfo(mContext, json,user.email, user.pwd, user.openid);
						isOk = true;
					}
					else if(arg1 == 1)//checkVersion
					{
						if(json.getString("message").equals("success"))
						{
							String newVer = json.getString("new_version");
							String infoVer = json.getString("version_message");
							//下载地址
							String apkUrl = json.getString("file_path");
							
							// Kept in the field because the dismiss listener reads it after this
							// method has returned.
							isUpdate = json.getInt("is_update");
							showNewVersionTip(newVer, infoVer, apkUrl, isUpdate);
							return;
						}
						
					}
				}
				else if(retCode.equals("520"))
				{
					showServerErrorTip(json.getString("message"));
					return;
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
		
		if(!isOk && arg1 == 0) //need clear old user data because autoLogin is false
		{
			CommonData.setUserInfo(mContext, null,"","","");
		}
		
		if(arg1 == 0)//autoLogin
		{
			gotoIvpMainActivity();
		}
		else if(arg1 == 1)//checkVersion, false to autologin
		{
			autoLogin();
		}
	}
	
	
	 /**
	  * update only picks the cancel label. Both buttons dismiss, so the dismiss listener decides
	  * what follows: with is_update 0 login continues after either button, otherwise any dismiss
	  * sends KEYCODE_BACK.
	  */
	 private void showNewVersionTip(String ver, String info, final String apkUrl, int update){
		 
		 int cancel;
		 if(update == 1)
		 {
			 cancel = 2131165362;
		 }
		 else
		 {
			 cancel = 2131165360;
		 }
		 
		 mUpdateDlg = new AlertDialog.Builder(mContext)   
        .setTitle(mContext.getString(SystemUtils.getStringResourceId(2131165342), ver))   
        .setMessage(mContext.getString(SystemUtils.getStringResourceId(2131165343), info))   
        .setPositiveButton(SystemUtils.getStringResourceId(2131165361), new DialogInterface.OnClickListener()   
        {   
            public void onClick(DialogInterface dialog, int which)   
            {   
                Log.d(TAG, "下载中...........");
                SystemUtils.updateVersion(mContext, apkUrl);
                dialog.dismiss(); 
            }	
        })   
        .setNegativeButton(SystemUtils.getStringResourceId(cancel), new DialogInterface.OnClickListener()   
        {   
            public void onClick(DialogInterface dialog, int which)   
            {   
            	dialog.dismiss(); 
            }	
        })   
        .create();  
		 
		mUpdateDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(isUpdate == 0)
				{
					autoLogin();
				}else //退出
				{
					NativeANEActivity.freContext.dispatchStatusEventAsync("KEYCODE_BACK", "");
				}
			}
		});    	
		
		mUpdateDlg.show();
		 
	}
	 
	/**
	 * Dismissing this dialog always sends KEYCODE_BACK, so no login follows. Storing it in
	 * mUpdateDlg keeps later calls from opening the main activity while it shows.
	 */
	private void showServerErrorTip(String info){
		
		mUpdateDlg = new AlertDialog.Builder(mContext)   
			.setTitle(SystemUtils.getStringResourceId(2131165340))   
		   .setMessage(info)   
		   .setPositiveButton(SystemUtils.getStringResourceId(2131165359), new DialogInterface.OnClickListener()   
		   {   
		       public void onClick(DialogInterface dialog, int which)   
		       {   
		    	   dialog.dismiss(); 
		       }	
		   })   
		   .create();  
		 
		mUpdateDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				NativeANEActivity.freContext.dispatchStatusEventAsync("KEYCODE_BACK", "");
			}
		});    	
		
		mUpdateDlg.show();
		 
	}
	 
}
