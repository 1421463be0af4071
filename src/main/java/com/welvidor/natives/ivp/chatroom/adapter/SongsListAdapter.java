/*
 * Binds a list of songs to rows, each with a name label and a button. Tapping the button hides the
 * song and more panels, then either asks the listener for the login popup or builds a request JSON
 * and queues it to requestSongHandler. That handler runs a three-step message cycle: the request
 * message starts a background thread that posts the JSON, the thread reports back with a success
 * or error message, and success text is turned into a toast or the balance dialog. State shared
 * across these steps lives in static RoomCommonData fields and the requestObj field.
 */
package com.welvidor.natives.ivp.chatroom.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.CommonData;
import com.welvidor.natives.ivp.chatroom.RoomCommonData;
import com.welvidor.natives.ivp.chatroom.SongsInfo;
import com.welvidor.natives.ivp.chatroom.showRoomPopListener;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.ProtocolUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SongsListAdapter extends ArrayAdapter<SongsInfo>{

	protected static final String TAG="SongsListAdapter";
	/**
	 * Listener that shows the login popup when a guest taps and the balance dialog when the server
	 * answers with code 10431.
	 */
	private showRoomPopListener lner;
	
	public SongsListAdapter(Context context, int resourceId,
			List<SongsInfo> objects,showRoomPopListener listener) {
		super(context, resourceId,objects);
		mResource = resourceId;
		mContext=context;
		lner=listener;
	}

	@Override
	public void add(SongsInfo object) {
		super.add(object);
	}

	private int mResource;
	private Context mContext;
	public class ViewHolder{

		TextView songName;
		Button songBtn;
		
	}
	/**
	 * Reuses convertView when the list hands one back, so the tag lookups run only once per
	 * inflated row; afterwards the holder kept in the view's tag supplies the two child views.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflate =(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final SongsInfo item = getItem(position);
		ViewHolder holder;
		if(convertView==null){
			convertView=inflate.inflate(mResource, null);
			holder=new ViewHolder();
			// Children are found by tag strings in the layout, not by ids, so the layout must
			// carry exactly these tags or the holder fields stay null and setText below throws.
			holder.songName=(TextView)convertView.findViewWithTag("txt_songname");
			holder.songBtn=(Button)convertView.findViewWithTag("btn_songs_click");
			convertView.setTag(holder);
		}
		else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		holder.songName.setText(item.getSongName());
		// The song id rides on the button itself; onClick reads it back with an Integer cast, so
		// the tag must box to Integer.
		holder.songBtn.setTag(item.getSongId());
		// A fresh listener is attached on every bind because a recycled row may now show a
		// different song.
		holder.songBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				// Both panels close before the login check, so they hide whether or not a request
				// is sent.
				RoomCommonData.songsView.setVisibility(View.INVISIBLE);
				RoomCommonData.moreView.setVisibility(View.INVISIBLE);
				
				if(!RoomCommonData.isLogin){
					lner.showLoginPopWin();
					
				}else{
					JSONObject object =ProtocolUtils.getRequestSongObject(RoomCommonData.USER_ID, 
							RoomCommonData.USERNICKNAME, RoomCommonData.ROOM_ID, (Integer)v.getTag());
					// No network work happens here; the message goes to the handler, which starts
					// the posting thread.
					Message m=new Message();
					m.what=REQUESTSONGWHAT;
					m.obj=object;
					requestSongHandler.sendMessage(m);
				}
			}
			
		});
		return convertView;
	}
	
	private static final int REQUESTSONGWHAT=0;
	private static final int REQUESTSONGSUCCESS=1;
	private static final int REQUESTSONGSERROR=2;
	/**
	 * Built in a field initializer with no Looper argument, so it binds to the Looper of the
	 * thread that constructs the adapter, and handleMessage, including its toasts, runs there.
	 */
	private Handler requestSongHandler=new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case REQUESTSONGWHAT:
				// Kept in a field because the Runnable below reads it; the thread uses whatever
				// the field holds when it runs.
				requestObj = (JSONObject)msg.obj;
				new Thread(new Runnable(){

					@Override
					public void run() {
						Log.d(TAG, "requestSong post>>>obj::"+requestObj.toString());
						// Blocking post runs on the new thread with the session id of the stored
						// user; a null or empty reply both become an error message.
						String result=HttpTools.post(mContext, 
								ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_REQUEST_SONG),
								requestObj.toString(), CommonData.getUserInfo(mContext).sessionId);
						if(result!=null){
							if(!"".equals(result)){
								Message m=new Message();
								m.what=REQUESTSONGSUCCESS;
								m.obj=result;
								requestSongHandler.sendMessage(m);
							}
							else requestSongHandler.sendEmptyMessage(REQUESTSONGSERROR);
						}
						else requestSongHandler.sendEmptyMessage(REQUESTSONGSERROR);
						
					}
					
				}).start();
				break;
			case REQUESTSONGSUCCESS:
				Log.d(TAG,"requestSong success");
				String res=(String)msg.obj;
				proRequestSongResult(res);
				break;
				
			case REQUESTSONGSERROR:
				Log.d(TAG,"requestSong fail...");
				Toast.makeText(mContext, "点歌请求失败！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
		
	};
	private JSONObject requestObj;
	
	/**
	 * Bare replies "1", "2" and "3" all send REQUESTSONGSERROR and show the failure toast; any
	 * other text is parsed as JSON. For example "3" ends in the toast, while {"code":"200"} goes
	 * to decodeRequestSong.
	 */
	public void proRequestSongResult(String result) {
		if(result.equals("1")){
			requestSongHandler.sendEmptyMessage(REQUESTSONGSERROR);
		}else if(result.equals("2")){
			requestSongHandler.sendEmptyMessage(REQUESTSONGSERROR);
		}else if(result.equals("3")){
			requestSongHandler.sendEmptyMessage(REQUESTSONGSERROR);
		}else {
			decodeRequestSong(result);
		}
		
	}

	/**
	 * Reads the code field as a string and converts it: 200 shows the waiting toast, 10431 asks
	 * the listener for the balance dialog, and any other code gives no feedback. Bad JSON or a
	 * non-numeric code only prints a stack trace.
	 */
	private void decodeRequestSong(String restr) {
		Log.d(TAG,"decodeRequestSong>>>"+restr);
		try{
			JSONObject result =new JSONObject(restr);
			
			int code = Integer.valueOf(result.getString(RoomCommonData.JS_KEY_CODE));
			if(code == 200){//成功
				Toast.makeText(mContext, "已点歌，等待主播接受中...", Toast.LENGTH_SHORT).show();
			}else if(code == 10431){
				lner.showBalanceDialog();
			}
		}catch(NumberFormatException e){
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
