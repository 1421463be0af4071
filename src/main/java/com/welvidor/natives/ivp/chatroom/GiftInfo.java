/*
 * Data holder for one gift: id, name, price, a local type and a display flag, each set and read
 * through a setter and getter with no checks. Fields stay 0 or null until set, so an unset
 * displayType reads as 0, which the field comment marks as hidden from the gift panel.
 */
package com.welvidor.natives.ivp.chatroom;

/**
 * 礼物信息
 * 
 */
public class GiftInfo {

	/**礼物id*/
	private int giftId;

	public void setGiftId(int giftId) {
		this.giftId = giftId;
	}

	public int getGiftId() {
		return giftId;
	}

	/**礼物名称*/
	private String giftName;

	public void setGiftName(String giftName) {
		this.giftName = giftName;
	}

	public String getGiftName() {
		return giftName;
	}

	/**礼物价格*/
	private int giftPrice;

	public void setGiftPrice(int giftPrice) {
		this.giftPrice = giftPrice;
	}

	public int getGiftPrice() {
		return giftPrice;
	}

	/**礼物类型，1为幸运（抽奖）礼物*/
	private int giftLocalType;

	public void setGiftLocalType(int giftLocalType) {
		this.giftLocalType = giftLocalType;
	}

	public int getGiftLocalType() {
		return giftLocalType;
	}

	/**是否在礼物面板显示，0为不显示*/
	private int displayType;

	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}

	public int getDisplayType() {
		return displayType;
	}
}
