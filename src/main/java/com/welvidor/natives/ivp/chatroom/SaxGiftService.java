/*
 * Loads a gift XML file from the app's assets at giftPath, parses it with SaxGiftHandler and keeps
 * the two resulting lists. resolveGifts must be called before the getters, which return null until
 * then.
 */
package com.welvidor.natives.ivp.chatroom;

import android.content.Context;

import com.welvidor.natives.ivp.util.FilesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SaxGiftService {
	private static final String Tag = "SaxGiftService";
	private List<GiftInfo> gifts;
	private List<GiftInfo> giftOthers;
	private Context context;
	private String giftPath;
	private SaxGiftHandler handler;
	
	public SaxGiftService(Context context, String giftPath) {
		this.context = context;
		this.giftPath = giftPath;
	}
	
	public void resolveGifts() {
		InputStream inStream = null;
		try {
			inStream = context.getAssets().open(giftPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		handler = new SaxGiftHandler();
		try {
			handler.parse(inStream);
		} finally {
			// The stream is closed even when parsing throws.
			FilesUtil.closeQuietly(inStream);
		}
		
		gifts = handler.getGiftInfoList();
		giftOthers = handler.getGiftInfoOthers();
	}

	public List<GiftInfo> getGifts() {
		return gifts;
	}
	
	public List<GiftInfo> getGiftOthers() {
		return giftOthers;
	}
}
