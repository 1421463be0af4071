/*
 * Mutable holder for one host entry in host lists, filled field by field through setters with no
 * checks. Every field is a String except level, so the ids and the live flag are kept as text; the
 * field comment gives "1" as live. type has a setter but no getter, so outside code can store it
 * but cannot read it back.
 */
package com.welvidor.natives.ivp.entity;

/**
 * 主播列表项信息（首页大小图块、家族主播列表）
 * 
 */
public class HostInfo {

	/**主播id*/
	private String uid;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	/**主播呢称*/
	private String zNickName;

	public void setzNickName(String zNickName) {
		this.zNickName = zNickName;
	}

	public String getzNickName() {
		return zNickName;
	}

	/**等级*/
	private int level;

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	/**图片url*/
	private String imgUrl;

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	/**是否直播中，"1"为直播*/
	private String isLive;

	public void setIsLive(String isLive) {
		this.isLive = isLive;
	}

	public String getIsLive() {
		return isLive;
	}

	/**类型*/
	private String type;

	public void setType(String type) {
		this.type = type;
	}

	/**发布id*/
	private String pubId;

	public void setPubId(String pubId) {
		this.pubId = pubId;
	}

	public String getPubId() {
		return pubId;
	}

	/**房间id*/
	private String roomId;

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public String getRoomId() {
		return roomId;
	}
}
