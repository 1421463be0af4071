/*
 * Plain data holder for one chat room user, with one getter and one setter per field and no
 * validation.
 */
package com.welvidor.natives.ivp.chatroom;

public class RoomUserInfo {

	private int userId;

	private String nickname;

	private boolean hasAuthen;
	
	private int level;
	
	private int richLevel;
	
	/**
	 * Boxed Boolean, unlike the other flags, so hasMic() returns null until setHasMic is called.
	 */
	private Boolean hasMic;
	
	private boolean hasAttend;
	
	private int vip;
	
	private int consume;
	
	/**
	 * The accessors are named getId and setId, but they read and write userId.
	 */
	public int getId() {
		return userId;
	}
	public void setId(int id) {
		this.userId = id;
	}

	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public boolean isHasAuthen() {
		return hasAuthen;
	}
	public void setHasAuthen(boolean hasAuthen) {
		this.hasAuthen = hasAuthen;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public int getRichLevel() {
		return richLevel;
	}
	public void setRichLevel(int richLevel) {
		this.richLevel = richLevel;
	}
	public Boolean hasMic() {
		return hasMic;
	}
	public void setHasMic(Boolean hasMic) {
		this.hasMic = hasMic;
	}
	public boolean hasAttend() {
		return hasAttend;
	}
	public void setHasAttend(boolean hasAttend) {
		this.hasAttend = hasAttend;
	}
	public int getVip() {
		return vip;
	}
	public void setVip(int vip) {
		this.vip = vip;
	}
	public int getConsume() {
		return consume;
	}
	public void setConsume(int consume) {
		this.consume = consume;
	}
	
}
