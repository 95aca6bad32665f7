/*
 * Holds the result of a comment call: a status code, a message, and the comment's id, title, image
 * and money values. OK gives the status string that callers can compare with code.
 */
package com.dalrara.topic.bean;

public class CommentBean {
	public static final String OK="200";
	private String cid;
	private String code;
	private String faceimg;
	private String money;
	private String msg;

	private String title;


	public String getCid() {
		return cid;
	}



	public String getCode() {
		return code;
	}



	public String getFaceimg() {
		return faceimg;
	}



	public String getMoney() {
		return money;
	}



	public String getMsg() {
		return msg;
	}



	public String getTitle() {
		return title;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setFaceimg(String faceimg) {
		this.faceimg = faceimg;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		// Leaves out cid and faceimg, so log output shows only the status and the title and money
		// values.
		return "CommentBean{" +
				"code='" + code + '\'' +
				", msg='" + msg + '\'' +
				", title='" + title + '\'' +
				", money='" + money + '\'' +
				'}';
	}
}
