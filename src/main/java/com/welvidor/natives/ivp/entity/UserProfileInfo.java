/*
 * Mutable bean for one user's profile: identity, follow state and counts, rich and host levels
 * with current and next-level experience, album, room notice and family. Each field is set on its
 * own through its setter and holds the Java default (0, false or null) until then.
 */
package com.welvidor.natives.ivp.entity;

import java.util.ArrayList;

/**
 * 用户资料信息
 * 
 */
public class UserProfileInfo {

	/**用户id*/
	private int uid;

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getUid() {
		return uid;
	}

	/**呢称*/
	private String nickname;

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getNickname() {
		return nickname;
	}

	/**头像url*/
	private String avatarUrl;

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	/**是否主播*/
	private boolean host;

	/**
	 * host is a separate flag from the level set by setLevel; nothing here keeps the two
	 * consistent, so a non-host can still carry a nonzero level.
	 */
	public void setHost(boolean host) {
		this.host = host;
	}

	public boolean isHost() {
		return host;
	}

	/**富豪等级*/
	private int richLevel;

	public void setRichLevel(int richLevel) {
		this.richLevel = richLevel;
	}

	public int getRichLevel() {
		return richLevel;
	}

	/**所在地*/
	private String location;

	public void setLocation(String location) {
		this.location = location;
	}

	/**是否已关注*/
	private boolean followed;

	/**
	 * The followed flag and the followedNum and fansNum counters are independent: setting the flag
	 * adjusts neither count.
	 */
	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	public boolean isFollowed() {
		return followed;
	}

	/**关注数*/
	private int followedNum;

	public void setFollowedNum(int followedNum) {
		this.followedNum = followedNum;
	}

	public int getFollowedNum() {
		return followedNum;
	}

	/**粉丝数*/
	private int fansNum;

	public void setFansNum(int fansNum) {
		this.fansNum = fansNum;
	}

	public int getFansNum() {
		return fansNum;
	}

	/**vip等级*/
	private int vip;

	public void setVip(int vip) {
		this.vip = vip;
	}

	public int getVip() {
		return vip;
	}

	/**相册*/
	private ArrayList<PhotoInfo> photoList;

	/**
	 * The list is kept by reference, not copied, so edits to the caller's ArrayList after this
	 * call are seen through getPhotoList.
	 */
	public void setPhotoList(ArrayList<PhotoInfo> photoList) {
		this.photoList = photoList;
	}

	public ArrayList<PhotoInfo> getPhotoList() {
		return photoList;
	}

	/**当前富豪经验*/
	private long richExp;

	/**
	 * Experience values are long, so totals above the int maximum of 2147483647 fit without
	 * overflow; richExp and nextRichExp are stored separately, and nothing here checks that the
	 * current value is below the next-level one.
	 */
	public void setRichExp(long richExp) {
		this.richExp = richExp;
	}

	public long getRichExp() {
		return richExp;
	}

	/**下一级富豪经验*/
	private long nextRichExp;

	public void setNextRichExp(long nextRichExp) {
		this.nextRichExp = nextRichExp;
	}

	public long getNextRichExp() {
		return nextRichExp;
	}

	/**当前主播经验*/
	private long hostExp;

	/**
	 * Host experience mirrors the rich pair: hostExp and nextHostExp are independent longs, with
	 * no relation enforced between them.
	 */
	public void setHostExp(long hostExp) {
		this.hostExp = hostExp;
	}

	public long getHostExp() {
		return hostExp;
	}

	/**下一级主播经验*/
	private long nextHostExp;

	public void setNextHostExp(long nextHostExp) {
		this.nextHostExp = nextHostExp;
	}

	public long getNextHostExp() {
		return nextHostExp;
	}

	/**房间公告*/
	private String pnotice;

	public void setPnotice(String pnotice) {
		this.pnotice = pnotice;
	}

	public String getPnotice() {
		return pnotice;
	}

	/**认证介绍*/
	private String introduce;

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	/**家族名称*/
	private String massName;

	/**
	 * The family fields massId, massName, massLogoUrl and massDescription each have their own
	 * setter; until set, massId stays 0 and the strings stay null.
	 */
	public void setMassName(String massName) {
		this.massName = massName;
	}

	public String getMassName() {
		return massName;
	}

	/**家族logo url*/
	private String massLogoUrl;

	public void setMassLogoUrl(String massLogoUrl) {
		this.massLogoUrl = massLogoUrl;
	}

	public String getMassLogoUrl() {
		return massLogoUrl;
	}

	/**是否直播中*/
	private boolean live;

	public void setLive(boolean live) {
		this.live = live;
	}

	/**家族id*/
	private int massId;

	public void setMassId(int massId) {
		this.massId = massId;
	}

	public int getMassId() {
		return massId;
	}

	/**家族描述*/
	private String massDescription;

	public void setMassDescription(String massDescription) {
		this.massDescription = massDescription;
	}

	/**主播等级*/
	private int level;

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}
}
