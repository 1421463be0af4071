/*
 * Carries one photo entry with its poster, like and rose counts, description, image and recording
 * links, and attached comment and rose-record lists, and makes it Parcelable so Android components
 * can pass it through a Parcel. writeToParcel flattens the fields in one fixed sequence, and the
 * Parcel constructor, reached through CREATOR, reads them back in that same sequence, so the two
 * must always change together.
 */
package com.welvidor.natives.ivp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册里面新鲜事详细信息
 */
public class PhotoCommentInfo implements Parcelable {

	private int photoId;
	private int userId;
	private String nickname;
	private String avatarUrl;
	private int isLoved;
	private int lovenum;
	private int rosenum;
	private int commentNum;
	private String descb;
	private String imageBigUrl;
	private String recordUrl;
	private String addTime;
	private int playTime;
	/**
	 * Both lists travel via writeList/readList, so every element must be a type a Parcel can
	 * write.
	 */
	private List<CommentInfo> commentInfoList;
	private List<RoseRecordInfo> RoseRecordInfoList;


	public PhotoCommentInfo() {
		super();
	}

	/**
	 * Reads values by position, so each read must match the type and slot of the matching write in
	 * writeToParcel; for example, the read after rosenum fills descb, then avatarUrl is read a
	 * second time because it is also written twice, and commentNum comes after playTime rather
	 * than in field order. One mismatch shifts every later value.
	 */
	public PhotoCommentInfo(Parcel in) {
		this.photoId = in.readInt();
		this.userId = in.readInt();
		this.nickname = in.readString();
		this.avatarUrl = in.readString();
		this.isLoved = in.readInt();
		this.lovenum = in.readInt();
		this.rosenum = in.readInt();
		this.descb = in.readString();
		this.avatarUrl = in.readString();
		this.imageBigUrl = in.readString();
		this.recordUrl = in.readString();
		this.addTime = in.readString();
		this.playTime = in.readInt();
		this.commentNum = in.readInt();
		// New lists are created first because readList appends into an existing list; the class
		// loaders let the Parcel build CommentInfo and RoseRecordInfo elements.
		commentInfoList = new ArrayList<CommentInfo>();
		in.readList(commentInfoList, CommentInfo.class.getClassLoader()); //注意这里的方式，有些类无法直接读
		RoseRecordInfoList = new ArrayList<RoseRecordInfo>();
		in.readList(RoseRecordInfoList, RoseRecordInfo.class.getClassLoader()); //注意这里的方式，有些类无法直接读
		
		
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.photoId);
		dest.writeInt(this.userId);
		dest.writeString(this.nickname);
		dest.writeString(this.avatarUrl);
		dest.writeInt(this.isLoved);
		dest.writeInt(this.lovenum);
		dest.writeInt(this.rosenum);
		dest.writeString(this.descb);
		dest.writeString(this.avatarUrl);
		dest.writeString(this.imageBigUrl);
		dest.writeString(this.recordUrl);
		dest.writeString(this.addTime);
		dest.writeInt(this.playTime);
		dest.writeInt(this.commentNum);
		// A null list is written as a null marker; reading it leaves the freshly created empty
		// list, so null comes back as an empty list.
		dest.writeList(commentInfoList);
		dest.writeList(RoseRecordInfoList);

	}

	/**
	 * Lets the Android framework rebuild instances and arrays; createFromParcel just delegates to
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<PhotoCommentInfo> CREATOR = new Parcelable.Creator<PhotoCommentInfo>() {
		@Override
		public PhotoCommentInfo[] newArray(int size) {
			return new PhotoCommentInfo[size];
		}

		@Override
		public PhotoCommentInfo createFromParcel(Parcel source) {
			return new PhotoCommentInfo(source);
		}

	};

	/**相片id**/
	public int getPhotoId() {
	    return photoId;
	}

    public void setPhotoId(int photoId) {
	    this.photoId = photoId;
	}
	
	/**用户id**/
	public int getUserId() {
	    return userId;
	}

    public void setUserId(int userId) {
	    this.userId = userId;
	}
	
	/**用户呢称**/
	public String getNickname() {
	    return nickname;
	}

    public void setNickname(String nickname) {
	    this.nickname = nickname;
	}
	
	/**用户头像**/
	public String getAvatarUrl() {
	    return avatarUrl;
	}

    public void setAvatarUrl(String avatarUrl) {
	    this.avatarUrl = avatarUrl;
	}
	
	/**是否喜欢**/
	public int getIsLoved() {
	    return isLoved;
	}

    public void setIsLoved(int isLoved) {
	    this.isLoved = isLoved;
	}
	
	/**喜欢数**/
	public int getLovenum() {
	    return lovenum;
	}

    public void setLovenum(int lovenum) {
	    this.lovenum = lovenum;
	}
	
	/**玫瑰数**/
	public int getRosenum() {
	    return rosenum;
	}

    public void setRosenum(int rosenum) {
	    this.rosenum = rosenum;
	}
	
	/**描述**/
	public String getDescb() {
	    return descb;
	}

    public void setDescb(String descb) {
	    this.descb = descb;
	}
	
	/**照片**/
	public String getImageBigUrl() {
	    return imageBigUrl;
	}

    public void setImageBigUrl(String imageBigUrl) {
	    this.imageBigUrl = imageBigUrl;
	}
	
	/**录音**/
	public String getRecordUrl() {
	    return recordUrl;
	}

    public void setRecordUrl(String recordUrl) {
	    this.recordUrl = recordUrl;
	}
	
	/**添加时间**/
	public String getAddTime() {
	    return addTime;
	}

    public void setAddTime(String addTime) {
	    this.addTime = addTime;
	}
	
	/**录音时间**/
	public int getPlayTime() {
	    return playTime;
	}

    public void setPlayTime(int playTime) {
	    this.playTime = playTime;
	}
	
	/**评论数据**/
	public List<CommentInfo> getCommentInfoList() {
	    // Returns the stored list itself, so changes by callers affect this object.
	    return commentInfoList;
	}

    public void setCommentInfoList(List<CommentInfo> commentInfoList) {
	    this.commentInfoList = commentInfoList;
	}
	
	/**送花数据**/
	public List<RoseRecordInfo> getRoseRecordInfoList() {
	    return RoseRecordInfoList;
	}

    public void setRoseRecordInfoList(List<RoseRecordInfo> RoseRecordInfoList) {
	    this.RoseRecordInfoList = RoseRecordInfoList;
	}
	
	/**评论个数**/
	public int getCommentNum() {
	    return commentNum;
	}

    public void setCommentNum(int commentNum) {
	    this.commentNum = commentNum;
	}


}
