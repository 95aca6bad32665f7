/*
 * Holds one album entry as plain String fields plus one nested AlbumImg, with nothing but get/set
 * pairs and a toString. Every value, counts and flags too, is text, so callers compare or parse
 * the strings themselves, and any field left unset reads back as null. Each accessor follows its
 * field name letter for letter, for example getLike_num for like_num, and the setters store what
 * they get without checks.
 */
package com.dalrara.topic.bean;

public class AlbumBean {

    /**
     * The zhiding_award pair sits above the fields but acts like the others: null until set,
     * stored exactly as given.
     */
    public String getZhiding_award() {
        return zhiding_award;
    }

    public void setZhiding_award(String zhiding_award) {
        this.zhiding_award = zhiding_award;
    }

    /**
     * All fields start null; nothing in the class fills in defaults or checks for a missing value.
     */
    private String id;
    private String album_name;
    private String description;
    private String topic_tid;
    private String real_name;
    /**
     * like_num and nolike_num are Strings, so they compare as text: "10" sorts before "9" unless
     * both are turned into numbers first.
     */
    private String like_num;
    private String nolike_num;
    private String user_id;
    private String user_name;
    private String headimgurl;
    private String award;
    private String create_time;
    private String topic_name;
    private String time;
    /**
     * The only field that is not a String; it stays null until setAlbum_img runs, so a chained
     * read such as getAlbum_img().getImg_small() throws NullPointerException on an album that
     * never got one.
     */
    private AlbumImg album_img;
    /**
     * The is_ fields keep whatever text was set; the class defines no allowed values for them and
     * tests none.
     */
    private String is_follow;
    private String is_followed;
    private String is_like;
    private String is_nolike;
    private String comment_count;
    private String is_delete;
    private String is_award;
    private String zhiding_award;

    @Override
    public String toString() {
        // Prints zhiding_award right after award instead of in field order; album_img goes through
        // AlbumImg, which has no toString of its own, so it shows the default class-name-and-hash
        // form, or null.
        return "AlbumBean{" +
                "id='" + id + '\'' +
                ", album_name='" + album_name + '\'' +
                ", description='" + description + '\'' +
                ", topic_tid='" + topic_tid + '\'' +
                ", real_name='" + real_name + '\'' +
                ", like_num='" + like_num + '\'' +
                ", nolike_num='" + nolike_num + '\'' +
                ", user_id='" + user_id + '\'' +
                ", user_name='" + user_name + '\'' +
                ", headimgurl='" + headimgurl + '\'' +
                ", award='" + award + '\'' +
                ", zhiding_award='" + zhiding_award + '\'' +
                ", create_time='" + create_time + '\'' +
                ", topic_name='" + topic_name + '\'' +
                ", time='" + time + '\'' +
                ", album_img=" + album_img +
                ", is_follow='" + is_follow + '\'' +
                ", is_followed='" + is_followed + '\'' +
                ", is_like='" + is_like + '\'' +
                ", is_nolike='" + is_nolike + '\'' +
                ", comment_count='" + comment_count + '\'' +
                ", is_delete='" + is_delete + '\'' +
                ", is_award='" + is_award + '\'' +
                '}';
    }

    public String getIs_award() {
        return is_award;
    }

    public void setIs_award(String is_award) {
        this.is_award = is_award;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAlbum_name(String album_name) {
        this.album_name = album_name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTopic_tid(String topic_tid) {
        this.topic_tid = topic_tid;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public void setLike_num(String like_num) {
        this.like_num = like_num;
    }

    public void setNolike_num(String nolike_num) {
        this.nolike_num = nolike_num;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public void setAward(String award) {
        this.award = award;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setTopic_name(String topic_name) {
        this.topic_name = topic_name;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setAlbum_img(AlbumImg album_img) {
        this.album_img = album_img;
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

    public void setComment_count(String comment_count) {
        this.comment_count = comment_count;
    }

    public void setIs_delete(String is_delete) {
        this.is_delete = is_delete;
    }

    public String getId() {
        return id;
    }

    public String getAlbum_name() {
        return album_name;
    }

    public String getDescription() {
        return description;
    }

    public String getTopic_tid() {
        return topic_tid;
    }

    public String getReal_name() {
        return real_name;
    }

    public String getLike_num() {
        return like_num;
    }

    public String getNolike_num() {
        return nolike_num;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getAward() {
        return award;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getTopic_name() {
        return topic_name;
    }

    public String getTime() {
        return time;
    }

    /**
     * Returns the very AlbumImg that was set, so changes made through it show up in this bean too.
     */
    public AlbumImg getAlbum_img() {
        return album_img;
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

    public String getComment_count() {
        return comment_count;
    }

    public String getIs_delete() {
        return is_delete;
    }

    /**
     * Keeps one image record as three Strings and holds no link back to an AlbumBean, so it can be
     * built or shared on its own.
     */
    public static class AlbumImg {
        private String id;
        private String img_small;
        private String img_middle;

        public void setId(String id) {
            this.id = id;
        }

        public void setImg_small(String img_small) {
            this.img_small = img_small;
        }

        public void setImg_middle(String img_middle) {
            this.img_middle = img_middle;
        }

        public String getId() {
            return id;
        }

        public String getImg_small() {
            return img_small;
        }

        public String getImg_middle() {
            return img_middle;
        }
    }
}
