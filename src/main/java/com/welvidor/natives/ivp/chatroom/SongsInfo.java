/*
 * Data holder for one requestable song's id and name; they stay 0 and null until their setters
 * run.
 */
package com.welvidor.natives.ivp.chatroom;

/**
 * 点歌歌曲信息
 * 
 */
public class SongsInfo {

	/**歌曲id*/
	private int songId;

	public void setSongId(int songId) {
		this.songId = songId;
	}

	public int getSongId() {
		return songId;
	}

	/**歌曲名称*/
	private String songName;

	public void setSongName(String songName) {
		this.songName = songName;
	}

	public String getSongName() {
		return songName;
	}
}
