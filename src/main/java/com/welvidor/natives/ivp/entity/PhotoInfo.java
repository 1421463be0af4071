/*
 * Holds one album photo: id, small and big image urls, description and comment count. It is
 * Parcelable so it can be passed between screens in an Intent. writeToParcel and CREATOR must keep
 * the same order: the id int, three strings (small url, big url, description), then the comment
 * count int.
 */
package com.welvidor.natives.ivp.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 相册相片信息
 * 
 */
public class PhotoInfo implements Parcelable {

	/**相片id*/
	private int id;
	/**小图url*/
	private String smallUrl;
	/**大图url*/
	private String bigUrl;
	/**相片描述*/
	private String pictureDescrible;
	/**评论数*/
	private int commentsNum;

	public PhotoInfo(int photoId, String smallUrl, String bigUrl, String descb, int commentsNum) {
		this.id = photoId;
		this.smallUrl = smallUrl;
		this.bigUrl = bigUrl;
		this.pictureDescrible = descb;
		this.commentsNum = commentsNum;
	}

	public int getId() {
		return id;
	}

	public String getSmallUrl() {
		return smallUrl;
	}

	public String getBigUrl() {
		return bigUrl;
	}

	public String getPictureDescrible() {
		return pictureDescrible;
	}

	public int getCommentsNum() {
		return commentsNum;
	}

	/**
	 * Comment count is the only field that can change after construction, so it can be updated in
	 * place without rebuilding the object.
	 */
	public void setCommentsNum(int commentsNum) {
		this.commentsNum = commentsNum;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(smallUrl);
		dest.writeString(bigUrl);
		dest.writeString(pictureDescrible);
		dest.writeInt(commentsNum);
	}

	public static final Parcelable.Creator<PhotoInfo> CREATOR = new Parcelable.Creator<PhotoInfo>() {
		@Override
		public PhotoInfo[] newArray(int size) {
			return new PhotoInfo[size];
		}

		@Override
		public PhotoInfo createFromParcel(Parcel in) {
			// Arguments are evaluated left to right and match the write order. Reordering either
			// side would silently swap values, for example the small and big urls, because both
			// are strings.
			return new PhotoInfo(in.readInt(), in.readString(), in.readString(), in.readString(), in.readInt());
		}
	};
}
