/*
 * Mutable bean for one VIP purchase option: a String id, a month count, and price and saving as
 * longs; save is stored as given, not derived from price or month.
 */
package com.welvidor.natives.ivp.entity;

/**
 * vip购买项
 * 
 */
public class VipInfo {

	/**购买项id*/
	private String id;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**月数*/
	private int month;

	public void setMonth(int month) {
		this.month = month;
	}

	public int getMonth() {
		return month;
	}

	/**价格*/
	private long price;

	public void setPrice(long price) {
		this.price = price;
	}

	public long getPrice() {
		return price;
	}

	/**节省*/
	private long save;

	public void setSave(long save) {
		this.save = save;
	}

	public long getSave() {
		return save;
	}
}
