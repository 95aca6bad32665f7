/*
 * Holds the values for one row of the circle list, filled by MyCircleActivity from one response
 * element, with a getter and setter per field.
 */
package com.dalrara.topic.mycenter;

public class MyCircleItem {
	 
	/**
	 * Every field keeps the raw string from the JSON, including the counts and the award amount,
	 * so any arithmetic must parse them first.
	 */
	String album_date;
	String album_title;
	String album_img;
	String award;
	String like_num;
	String comment_num;
	String headimg;
	
	public String getAlbum_date() {
		return album_date;
	}
	public void setAlbum_date(String album_date) {
		this.album_date = album_date;
	}
	public String getAlbum_title() {
		return album_title;
	}
	public void setAlbum_title(String album_title) {
		this.album_title = album_title;
	}
	public String getAlbum_img() {
		return album_img;
	}
	public void setAlbum_img(String album_img) {
		this.album_img = album_img;
	}
	public String getAward() {
		return award;
	}
	public void setAward(String award) {
		this.award = award;
	}
	public String getComment_num() {
		return comment_num;
	}
	public void setComment_num(String comment_num) {
		this.comment_num = comment_num;
	}
	public String getLike_num() {
		return like_num;
	}
	public void setLike_num(String like_num) {
		this.like_num = like_num;
	}
	public String getHeadimg() {
		return headimg;
	}
	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}

	
	
}
