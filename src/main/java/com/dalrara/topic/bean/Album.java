/*
 * Holds one album entry: ids, names, image URLs, counters, flags and times of an album posted
 * under a topic. AlbumImgEntity groups an id with small and middle image URLs. Every getter and
 * setter reads or writes its field directly, with no parsing or checks.
 */
package com.dalrara.topic.bean;

public class Album {

	private String album_id;
	private String album_name;

	/**
	 * A separate object from the img_small and img_middle fields on Album itself; either may be
	 * null when unset.
	 */
	private AlbumImgEntity album_img;
	private String headimgurl;
	private String user_name;
	/**
	 * Counts are kept as Strings, so callers must parse them before doing arithmetic, and must
	 * handle null or non-numeric values.
	 */
	private String comment_count;
	private String like_num;
	private String nolike_num;
	private String id;
	private String img_middle;
	private String img_small;
	private String user_id;
	private String topic_tid;
	private String topic_name;
	private String real_name;
	/**
	 * Flags such as is_follow, is_like and is_delete are raw Strings; this class gives no meaning
	 * to their values.
	 */
	private String is_follow;
	private String is_followed;
	/**
	 * create_time and time are both unparsed Strings; nothing here converts or compares them.
	 */
	private String create_time;
	private String time;
	private String description;
	private String award;
	private String is_award;
	private String is_delete;
	private String like;
	private String is_like;
	private String nolike;
	private String is_nolike;
	/**
	 * simg and bimg are two more image strings, unrelated to the img_small and img_middle fields
	 * in code.
	 */
	private String simg;
	private String bimg;
	/**
	 * The only numeric field, so it reads 0 when never set, unlike the String fields, which read
	 * null.
	 */
	private int zhiding_award;

	public String getAlbum_id() {
		return album_id;
	}

	public AlbumImgEntity getAlbum_img() {
		return album_img;
	}

	public String getAlbum_name() {
		return album_name;
	}

	public String getAward() {
		return award;
	}

	public String getBimg() {
		return bimg;
	}

	public String getComment_count() {
		return comment_count;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getDescription() {
		return description;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public String getId() {
		return id;
	}

	public String getImg_middle() {
		return img_middle;
	}

	public String getImg_small() {
		return img_small;
	}

	public String getIs_award() {
		return is_award;
	}

	public String getIs_delete() {
		return is_delete;
	}

	public String getIs_follow() {
		return is_follow;
	}

	public String getIs_followed() {
		return is_followed;
	}

	public String getIs_like() {
		return is_like;
	}

	public String getIs_nolike() {
		return is_nolike;
	}

	public String getLike() {
		return like;
	}

	public String getLike_num() {
		return like_num;
	}

	public String getNolike() {
		return nolike;
	}

	public String getNolike_num() {
		return nolike_num;
	}

	public String getReal_name() {
		return real_name;
	}

	public String getSimg() {
		return simg;
	}

	public String getTime() {
		return time;
	}

	public String getTopic_name() {
		return topic_name;
	}

	public String getTopic_tid() {
		return topic_tid;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public int getZhiding_award() {
		return zhiding_award;
	}

	public void setAlbum_id(String album_id) {
		this.album_id = album_id;
	}

	public void setAlbum_img(AlbumImgEntity album_img) {
		this.album_img = album_img;
	}

	public void setAlbum_name(String album_name) {
		this.album_name = album_name;
	}

	public void setAward(String award) {
		this.award = award;
	}

	public void setBimg(String bimg) {
		this.bimg = bimg;
	}

	public void setComment_count(String comment_count) {
		this.comment_count = comment_count;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImg_middle(String img_middle) {
		this.img_middle = img_middle;
	}

	public void setImg_small(String img_small) {
		this.img_small = img_small;
	}

	public void setIs_award(String is_award) {
		this.is_award = is_award;
	}

	public void setIs_delete(String is_delete) {
		this.is_delete = is_delete;
	}

	public void setIs_follow(String is_follow) {
		this.is_follow = is_follow;
	}

	public void setIs_followed(String is_followed) {
		this.is_followed = is_followed;
	}

	public void setIs_like(String is_like) {
		this.is_like = is_like;
	}

	public void setIs_nolike(String is_nolike) {
		this.is_nolike = is_nolike;
	}

	public void setLike(String like) {
		this.like = like;
	}

	public void setLike_num(String like_num) {
		this.like_num = like_num;
	}

	public void setNolike(String nolike) {
		this.nolike = nolike;
	}

	public void setNolike_num(String nolike_num) {
		this.nolike_num = nolike_num;
	}

	public void setReal_name(String real_name) {
		this.real_name = real_name;
	}

	public void setSimg(String simg) {
		this.simg = simg;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTopic_name(String topic_name) {
		this.topic_name = topic_name;
	}

	public void setTopic_tid(String topic_tid) {
		this.topic_tid = topic_tid;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public void setZhiding_award(int zhiding_award) {
		this.zhiding_award = zhiding_award;
	}

	/**
	 * Static, so it can be created and filled without an enclosing Album.
	 */
	public static class AlbumImgEntity {
		private String id;
		private String img_small;
		private String img_middle;

		public String getId() {
			return id;
		}

		public String getImg_middle() {
			return img_middle;
		}

		public String getImg_small() {
			return img_small;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setImg_middle(String img_middle) {
			this.img_middle = img_middle;
		}

		public void setImg_small(String img_small) {
			this.img_small = img_small;
		}
	}
}
