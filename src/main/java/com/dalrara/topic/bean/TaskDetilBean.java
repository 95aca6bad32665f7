/*
 * Describes one task with String fields, two int fields and two lists of nested records, Userphoto
 * and PhotoImg, through get/set pairs only. Strings and lists stay null until set, while surplus
 * and overplus start at 0, so an unset bean reads 0 for those rather than null. No method works
 * out one field from another.
 */
package com.dalrara.topic.bean;

import java.util.List;

public class TaskDetilBean {
	/**
	 * Every String field here, award, photocount and lasttime among them, holds plain text; any
	 * use as a number needs parsing by the caller.
	 */
	private String id;
	private String title;
	private String faceimg;
	private String award;
	private String award_type;
	private String tduserimg;
	private String user_id;
	private String description;
	private String photocount;
	private String username;
	private String lasttime;
	/**
	 * btn_show, user_more and has_more are text flags; the class defines no allowed values for
	 * them.
	 */
	private String btn_show;
	private String user_more;
	private String has_more;
	/**
	 * Both lists are kept by reference: the setter stores the caller's list and the getter returns
	 * that same list, so an edit on either side shows on both.
	 */
	private List<Userphoto> userphoto;
	private List<PhotoImg> photoImg;
	/**
	 * Being ints, these hold whole numbers only and start at 0; a value such as 12.5 cannot be
	 * stored and must be rounded by whoever sets it.
	 */
	private int surplus;//剩余多少钱
	private int overplus;//剩余百分比
	private String is_follow;

	public String getIs_follow() {
		return is_follow;
	}

	public void setIs_follow(String is_follow) {
		this.is_follow = is_follow;
	}

	public int getSurplus() {
		return surplus;
	}

	public void setSurplus(int surplus) {
		this.surplus = surplus;
	}

	public int getOverplus() {
		return overplus;
	}

	public void setOverplus(int overplus) {
		this.overplus = overplus;
	}

	public String getTduserimg() {
		return tduserimg;
	}

	public void setTduserimg(String tduserimg) {
		this.tduserimg = tduserimg;
	}

	public void setId(String id) {
		this.id = id;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setFaceimg(String faceimg) {
		this.faceimg = faceimg;
	}
	public void setAward(String award) {
		this.award = award;
	}
	public void setAward_type(String award_type) {
		this.award_type = award_type;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setPhotocount(String photocount) {
		this.photocount = photocount;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setLasttime(String lasttime) {
		this.lasttime = lasttime;
	}
	public void setBtn_show(String btn_show) {
		this.btn_show = btn_show;
	}
	public void setUser_more(String user_more) {
		this.user_more = user_more;
	}
	public void setHas_more(String has_more) {
		this.has_more = has_more;
	}
	public void setUserphoto(List<Userphoto> userphoto) {
		this.userphoto = userphoto;
	}
	public void setPhotoImg(List<PhotoImg> photoImg) {
		this.photoImg = photoImg;
	}
	public String getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getFaceimg() {
		return faceimg;
	}
	public String getAward() {
		return award;
	}
	public String getAward_type() {
		return award_type;
	}
	public String getUser_id() {
		return user_id;
	}
	public String getDescription() {
		return description;
	}
	public String getPhotocount() {
		return photocount;
	}
	public String getUsername() {
		return username;
	}
	public String getLasttime() {
		return lasttime;
	}
	public String getBtn_show() {
		return btn_show;
	}
	public String getUser_more() {
		return user_more;
	}
	public String getHas_more() {
		return has_more;
	}
	public List<Userphoto> getUserphoto() {
		return userphoto;
	}
	public List<PhotoImg> getPhotoImg() {
		return photoImg;
	}

	/**
	 * One entry per user with user_id, headimgurl and award as text; this award is a field of its
	 * own, apart from the task's award.
	 */
	public static class Userphoto {
		private String user_id;
		private String headimgurl;
		private String award;

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
		public void setHeadimgurl(String headimgurl) {
			this.headimgurl = headimgurl;
		}
		public void setAward(String award) {
			this.award = award;
		}
		public String getUser_id() {
			return user_id;
		}
		public String getHeadimgurl() {
			return headimgurl;
		}
		public String getAward() {
			return award;
		}
	}

	/**
	 * Ties an image to an album_id and a user_id, all Strings, and keeps only img_small, with no
	 * other size.
	 */
	public static class PhotoImg {
		private String id;
		private String album_id;
		private String user_id;
		private String img_small;

		public void setId(String id) {
			this.id = id;
		}
		public void setAlbum_id(String album_id) {
			this.album_id = album_id;
		}
		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
		public void setImg_small(String img_small) {
			this.img_small = img_small;
		}
		public String getId() {
			return id;
		}
		public String getAlbum_id() {
			return album_id;
		}
		public String getUser_id() {
			return user_id;
		}
		public String getImg_small() {
			return img_small;
		}
	}
}
