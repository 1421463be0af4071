package air.ivp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.welvidor.natives.ivp.CommonData;
import com.welvidor.natives.ivp.NativeAneExtension;
import com.welvidor.natives.ivp.chatroom.RoomCommonData;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the AIR application: its launcher Activity (the AIR runtime host) and the part of its
 * ActionScript side that answers the extension's status events. It loads NativeAneExtension, keeps
 * one function map, calls startNativeWindow, and drives the chat room functions as the ActionScript
 * side does on GOTO_CHATROOM, Data_Send (the chat server echoes to the room), Chatroom_Keyback and
 * Chatroom_Change; it hands on the chat server's messages (receive) and the video stage's events
 * (stage, the back key in a room) as the ActionScript side does. There is no video stage: the top
 * OFF_Y pixels stay empty.
 */
public class AppEntry extends Activity implements FREContext.StatusListener {
	private static final String TAG = "AppEntry";
	/** Height of the video stage above the chat overlay, in pixels at density 1.5. */
	private static final int OFF_Y = 240;

	private FREExtension extension;
	private FREContext context;
	private Map<String, FREFunction> functions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout stage = new FrameLayout(this);
		stage.setBackgroundColor(Color.BLACK);
		setContentView(stage);

		extension = new NativeAneExtension();
		extension.initialize();
		context = extension.createContext("");
		context.bindHost(this, this);
		functions = context.getFunctions();
		call("startNativeWindow");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		context.dispose();
		extension.dispose();
	}

	@Override
	public void onStatusEvent(String code, String level) {
		Log.d(TAG, "status event " + code + " " + level);
		if ("KEYCODE_BACK".equals(code)) {
			finish();
		} else if ("GOTO_CHATROOM".equals(code)) {
			enterRoom(level);
		} else if ("Data_Send".equals(code)) {
			receive(echo(level));
		} else if ("Chatroom_Keyback".equals(code)) {
			call("RoomState", FREObject.newObject(RoomCommonData.ROOM_EXIT_REMOVE_VIEW));
			call("startNativeWindow");
		} else if ("Chatroom_Change".equals(code)) {
			call("RoomState", FREObject.newObject(RoomCommonData.ROOM_EXIT_REMOVE_VIEW));
			if (level == null || level.length() == 0) {
				call("RoomState", FREObject.newObject(RoomCommonData.CHANGE_CHATROOM));
			} else {
				enterRoom(level);
			}
		}
	}

	/** In a room the back key goes to the ActionScript side, which hands it on as RoomState 33. */
	@Override
	public void onBackPressed() {
		if (RoomCommonData.isInChatroom) {
			call("RoomState", FREObject.newObject(RoomCommonData.KEY_BACK));
		} else {
			super.onBackPressed();
		}
	}

	/** A message the chat server sends to the room: the ActionScript side hands it to ReceiveMsg. */
	public void receive(String json) {
		call("ReceiveMsg", FREObject.newObject(json));
	}

	/** An event of the video stage (host profile, share, exit, mic, gift target...): RoomState with its argument. */
	public void stage(int code, String arg) {
		if (arg == null) {
			call("RoomState", FREObject.newObject(code));
		} else {
			call("RoomState", FREObject.newObject(code), FREObject.newObject(arg));
		}
	}

	/** Joins the room of a GOTO_CHATROOM payload: RoomStartActivity, RoomLayoutInit, then connected. */
	private void enterRoom(String payload) {
		try {
			JSONObject room = new JSONObject(payload);
			int userId = room.getInt("userId");
			String roomId = room.getString("roomId");
			int hostId = 0;
			try {
				hostId = Integer.parseInt(roomId.split("-")[0]);
			} catch (NumberFormatException e) {
				Log.d(TAG, "room id without host: " + roomId);
			}
			// the account the session belongs to gives the user's name and balance
			CommonData.UserInfo user = CommonData.getUserInfo(this);
			boolean isUser = userId > 0 && userId == user.uid;
			call("RoomStartActivity",
					FREObject.newObject(userId > 0),
					FREObject.newObject(roomId),
					FREObject.newObject(room.getString("sessionId")),
					FREObject.newObject(hostId),
					FREObject.newObject(room.getString("nickname")),
					FREObject.newObject(room.getInt("level")),
					FREObject.newObject(userId),
					FREObject.newObject(isUser ? user.nickName : ""),
					FREObject.newObject(1),
					FREObject.newObject(0),
					FREObject.newObject(""),
					FREObject.newObject(0),
					FREObject.newObject(0),
					FREObject.newObject(false),
					FREObject.newObject(isUser ? (int) user.money : 0),
					FREObject.newObject(true),
					FREObject.newObject(""));
		} catch (JSONException e) {
			Log.e(TAG, "bad room payload " + payload);
			return;
		}
		call("RoomLayoutInit", FREObject.newObject(OFF_Y));
		call("RoomState", FREObject.newObject(RoomCommonData.FMS_INIT_OK));
	}

	/** The chat server hands the names back as plain text. */
	private String echo(String sent) {
		try {
			JSONObject msg = new JSONObject(sent);
			msg.put("tn", SystemUtils.decodeUnicode(msg.optString("tn")));
			msg.put("fn", SystemUtils.decodeUnicode(msg.optString("fn")));
			return msg.toString();
		} catch (JSONException e) {
			return sent;
		}
	}

	private void call(String name, FREObject... args) {
		functions.get(name).call(context, args);
	}
}
