/*
 * Mutable bean for one family: its id, name, logo url, introduction, three rank numbers and its
 * host list. Values are filled through setters and read back through getters, with no checks or
 * conversion.
 */
package com.welvidor.natives.ivp.entity;

import java.util.List;

/**
 * 家族信息
 * 
 */
public class SocietiesInfo {

	/**家族id*/
	private int id;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**家族名称*/
	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**家族logo url*/
	private String logoUrl;

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	/**家族介绍*/
	private String introduce;

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public String getIntroduce() {
		return introduce;
	}

	/**富豪排名*/
	private int richRank;

	public void setRichRank(int richRank) {
		this.richRank = richRank;
	}

	public int getRichRank() {
		return richRank;
	}

	/**皇冠排名*/
	private int hgRank;

	public void setHgRank(int hgRank) {
		this.hgRank = hgRank;
	}

	public int getHgRank() {
		return hgRank;
	}

	/**钻石用户排名*/
	private int lzRank;

	public void setLzRank(int lzRank) {
		this.lzRank = lzRank;
	}

	public int getLzRank() {
		return lzRank;
	}

	/**家族主播列表*/
	private List<HostInfo> hosts;

	/**
	 * The caller's list is stored by reference, so later changes to that list show through
	 * getHosts; null is accepted and returned as is.
	 */
	public void setHosts(List<HostInfo> hosts) {
		this.hosts = hosts;
	}

	public List<HostInfo> getHosts() {
		return hosts;
	}
}
