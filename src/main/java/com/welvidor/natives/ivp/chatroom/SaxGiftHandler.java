/*
 * Parses a gift list XML stream with Android's SAX element listeners. Each entry element's
 * attributes become a GiftInfo at the start tag. At the end tag the gift goes into giftInfoOthers
 * when its display type is 0, and into giftInfoList otherwise. parse must run before the getters,
 * which return null until then, and each call replaces both lists.
 */
package com.welvidor.natives.ivp.chatroom;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class SaxGiftHandler {
	private static final String Tag = "SaxGiftHandler";
	
	private static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";
	private String tRootElement = "gift";
	private String tEntryElement = "entry";
	private GiftInfo giftInfo;
	private ArrayList<GiftInfo> giftInfoList;
	private ArrayList<GiftInfo> giftInfoOthers;

	public void parse(InputStream inStream) {
		giftInfoList = new ArrayList<GiftInfo>();
		giftInfoOthers = new ArrayList<GiftInfo>();
		
		// Root and entry elements are matched by namespace as well as name; elements without this
		// namespace are not matched, so no gifts are collected from them.
		RootElement root = new RootElement(ATOM_NAMESPACE, tRootElement);
		
		Element entry = root.getChild(ATOM_NAMESPACE, tEntryElement);
		
		entry.setStartElementListener(new StartElementListener() {

			public void start(Attributes attributes) {
				giftInfo = new GiftInfo();
				String id = attributes.getValue("id");
				String name = attributes.getValue("name");
				String price = attributes.getValue("price");
				String localType = attributes.getValue("type");
				String display = attributes.getValue("display");
				// Every numeric attribute goes through Integer.parseInt, so a missing or
				// non-numeric value throws inside the parser. That ends parsing, and the lists
				// keep only the entries finished before it.
				giftInfo.setGiftId(Integer.parseInt(id));
				giftInfo.setGiftName(name);
				giftInfo.setGiftPrice(Integer.parseInt(price));
				giftInfo.setGiftLocalType(Integer.parseInt(localType));
				giftInfo.setDisplayType(Integer.parseInt(display));
			}
		});
		
		entry.setEndElementListener(new EndElementListener() {

			public void end() {
				if (null != giftInfo) {
					if (giftInfo.getDisplayType() == 0) {
						giftInfoOthers.add(giftInfo);
					} else {
						giftInfoList.add(giftInfo);
					}
				}
			}
		});
		
		try {
			// Parse failures are printed and swallowed, so the lists may be partial.
			Xml.parse(inStream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public List<GiftInfo> getGiftInfoList() {
		return giftInfoList;
	}
	
	public List<GiftInfo> getGiftInfoOthers() {
		return giftInfoOthers;
	}
}
