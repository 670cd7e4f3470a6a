package com.solnotec.texas.chat;

/**
 * One chat line: who wrote it, what, and when; isShowDate marks the line that opens a new day.
 */
public class ChatEntity {
	private String userName;
	private String content;
	private String time;
	private String date;
	private boolean isShowDate;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean isShowDate() {
		return isShowDate;
	}

	public void setIsShowDate(boolean isShowDate) {
		this.isShowDate = isShowDate;
	}
}
