/*
 * Plain data holder for a host's zone page: id, nickname, follow and fan counts, level, portrait
 * and background image URLs, and a followed flag. Each setter stores its value unchanged and each
 * getter returns it, so unset fields keep Java defaults of 0 or null.
 */
package com.welvidor.natives.ivp.entity;

/**
 * 主播空间详细信息
 * 
 */
public class HostZoneInfo {

	/**主播id*/
	private int hostId;

	public void setHostId(int hostId) {
		this.hostId = hostId;
	}

	public int getHostId() {
		 return hostId;
	}
	
	/**主播呢称*/
	private String nickName;

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getNickName() {
		 return nickName;
	}
	
	/**粉丝关注数*/
	private int focusNum;

	public void setFocusNum(int focusNum) {
		this.focusNum = focusNum;
	}

	public int getFocusNum() {
		 return focusNum;
	}
	
	/**粉丝数*/
	private int fansNum;

	public void setFansNum(int fansNum) {
		this.fansNum = fansNum;
	}

	public int getFansNum() {
		 return fansNum;
	}
	
	/**等级*/
	private int level;

	public void setLevel(int pgLevel) {
		this.level = pgLevel;
	}

	public int getLevel() {
		 return level;
	}
	
	/**头像url*/
	private String protraitUrl;

	public void setProtraitUrl(String protraitUrl) {
		this.protraitUrl = protraitUrl;
	}

	public String getProtraitUrl() {
		 return protraitUrl;
	}
	
	/**空间背景*/
	private String zoneBgUrl;

	public void setZoneBgUrl(String zoneBgUrl) {
		this.zoneBgUrl = zoneBgUrl;
	}

	public String getZoneBgUrl() {
		 return zoneBgUrl;
	}
	
	/**是否已关注*/
	private int followed;

	/**
	 * Kept as an int rather than a boolean; no values are checked or mapped here.
	 */
	public void setFollowed(int followed) {
		this.followed = followed;
	}

	public int getFollowed() {
		 return followed;
	}

}
