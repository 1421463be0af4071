/*
 * Holds one photo comment: commenter avatar url, name, text and uid, set only through the
 * constructor and read through getters. It is Parcelable so it can be put into an Intent or
 * Bundle. writeToParcel and CREATOR must keep the same field order: three strings (avatar url,
 * name, text) followed by the uid int.
 */
package com.welvidor.natives.ivp.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 相片评论
 * 
 */
public class CommentInfo implements Parcelable {

	/**评论人头像*/
	private String avatarUrl;
	/**评论人呢称*/
	private String name;
	/**评论内容*/
	private String words;
	/**评论人id*/
	private int uid;

	public CommentInfo(String avatarUrl, String name, String words, int uid) {
		this.avatarUrl = avatarUrl;
		this.name = name;
		this.words = words;
		this.uid = uid;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getName() {
		return name;
	}

	public String getWords() {
		return words;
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
		dest.writeString(words);
		dest.writeInt(uid);
	}

	public static final Parcelable.Creator<CommentInfo> CREATOR = new Parcelable.Creator<CommentInfo>() {
		@Override
		public CommentInfo[] newArray(int size) {
			return new CommentInfo[size];
		}

		@Override
		public CommentInfo createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three readString calls fill
			// avatarUrl, name and words in the same order writeToParcel wrote them.
			return new CommentInfo(in.readString(), in.readString(), in.readString(), in.readInt());
		}
	};
}
