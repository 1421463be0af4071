/*
 * Holds one sender's flower record for a photo (avatar, nickname, count and sender id) as a value
 * that never changes after construction. It can travel between Android components through a
 * Parcel, so writeToParcel and CREATOR must stay in step field by field.
 */
package com.welvidor.natives.ivp.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 相片送花记录
 * 
 */
public class RoseRecordInfo implements Parcelable {

	/**送花人头像*/
	private String avatarUrl;
	/**送花人呢称*/
	private String name;
	/**送花数*/
	private int rosenum;
	/**送花人id*/
	private int uid;

	public RoseRecordInfo(String avatarUrl, String name, int rosenum, int uid) {
		this.avatarUrl = avatarUrl;
		this.name = name;
		this.rosenum = rosenum;
		this.uid = uid;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getName() {
		return name;
	}

	public int getRosenum() {
		return rosenum;
	}

	public int getUid() {
		return uid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(avatarUrl);
		dest.writeString(name);
		dest.writeInt(rosenum);
		dest.writeInt(uid);
	}

	public static final Parcelable.Creator<RoseRecordInfo> CREATOR = new Parcelable.Creator<RoseRecordInfo>() {
		@Override
		public RoseRecordInfo[] newArray(int size) {
			return new RoseRecordInfo[size];
		}

		@Override
		public RoseRecordInfo createFromParcel(Parcel in) {
			// Java evaluates constructor arguments left to right, so the two readString calls fill
			// avatarUrl then name, and the two readInt calls fill rosenum then uid, matching the
			// write order.
			return new RoseRecordInfo(in.readString(), in.readString(), in.readInt(), in.readInt());
		}
	};
}
