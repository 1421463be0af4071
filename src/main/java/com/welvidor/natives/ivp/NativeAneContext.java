/*
 * Supplies the Java side of an AIR native extension: the runtime gets this context from
 * NativeAneExtension and calls getFunctions to learn which named FREFunction objects ActionScript
 * may invoke. The private name constants are the keys of that map, and the public constants are
 * string values exposed for other code. The context itself keeps only an identifier string and
 * logs its lifecycle calls.
 */
package com.welvidor.natives.ivp;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.welvidor.natives.ivp.chatroom.RecvMsgFunction;
import com.welvidor.natives.ivp.chatroom.RoomLayoutInitFunction;
import com.welvidor.natives.ivp.chatroom.RoomStartActivityFunction;
import com.welvidor.natives.ivp.chatroom.RoomStateChangeFunction;
import com.welvidor.natives.ivp.util.Log;

import java.util.HashMap;
import java.util.Map;

public class NativeAneContext extends FREContext {
	public static final String GIFT_SWF_INIT="Gift_Swf_Init";
	public static final String RECEIVE_DATA_CB="RECEIVE_DATA";
	public static final String DATE_SEND="Data_Send";
	public static final String CHATROOM_KEYBACK="Chatroom_Keyback";
	public static final String KEYCODE_BACK="KEYCODE_BACK";
	public static final String CHATROOM_CHANGE="Chatroom_Change";
	public static final String CHATROOM_JDDISPLAY="Chatroom_JDDisplay";
	public static final String CHATROOM_DO_SHARE="Chatroom_shareto";
	public static final String GOTO_CHATROOM="GOTO_CHATROOM";
	public static final String MIC_STATE = "Mic_State";
	private static final String TAG = "DevIvpNatives";
	private static final String START_NATIVE_WINDOW = "startNativeWindow";
	private static final String ROOM_LAYOUT_INIT = "RoomLayoutInit";
	private static final String ROOM_START_ACTIVITY_INIT = "RoomStartActivity";
	private static final String RECEIVE_MSG = "ReceiveMsg";
	private static final String ROOM_STATE_CHANGE = "RoomState";
	/**
	 * Returned by getIdentifier; only the one-argument constructor sets it, so an instance built
	 * with the no-argument constructor keeps this initial value.
	 */
	private String extName = "";
	
	public NativeAneContext(){
		super();
		Log.d(TAG, "[NativeAneContext] construct");
	}
	
	public NativeAneContext(String extensionName){
		super();
		Log.d(TAG, "[NativeAneContext] construct");
		extName = extensionName;
	}
	
	/**
	 * 获取当前Context的标识符
	 * 
	 * @return 返回当前Context的标识符
	 */
	public String getIdentifier(){
		return extName;
	}
	
	/**
	 * Only logs, because the shown context holds nothing besides its identifier that would need
	 * releasing.
	 */
	public void dispose() {
		Log.d(TAG, "[NativeAneContext] dispose");
	}

	/**
	 * 获取当前Context包含的函数
	 * 
	 * @return 返回当前Context的函数名称与函数对象Map集合
	 */
	@Override
	public Map<String, FREFunction> getFunctions() {
		Log.d(TAG, "[NativeAneContext] getFunctions");
		// A new map with fresh function objects is built on every call, so no function instance is
		// shared between two calls; the keys must match the names the ActionScript side passes
		// when it calls into the extension.
		Map<String, FREFunction> mapFunctions = new HashMap<String, FREFunction> (); 
		mapFunctions.put(START_NATIVE_WINDOW, new NativeANEActivity());
		mapFunctions.put(ROOM_LAYOUT_INIT, new RoomLayoutInitFunction());
		mapFunctions.put(ROOM_START_ACTIVITY_INIT, new RoomStartActivityFunction());
		mapFunctions.put(RECEIVE_MSG, new RecvMsgFunction());
		mapFunctions.put(ROOM_STATE_CHANGE, new RoomStateChangeFunction());
		return mapFunctions;
	}
};
