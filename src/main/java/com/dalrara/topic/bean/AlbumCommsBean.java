/*
 * Carries one page of comments: a hasmore text flag and a list of Comm entries, each a group of
 * String fields with plain accessors. The list and every field stay null until set, and nothing
 * here checks or parses them.
 */
package com.dalrara.topic.bean;

import java.util.List;

public class AlbumCommsBean {

    /**
     * Spelled hasmore here but has_more in TaskDetilBean and TaskJoinsBean, so the accessors
     * differ: getHasmore here, getHas_more there.
     */
    private String hasmore;
    /**
     * Stored and returned as the same reference, so edits made through getList change this bean;
     * null means no list was ever set, not an empty page.
     */
    private List<Comm> list;

    public void setHasmore(String hasmore) {
        this.hasmore = hasmore;
    }

    public void setList(List<Comm> list) {
        this.list = list;
    }

    public String getHasmore() {
        return hasmore;
    }

    public List<Comm> getList() {
        return list;
    }

    /**
     * Keeps id and uid as separate Strings that nothing ties together, and create_time and time
     * side by side with no conversion between them.
     */
    public static class Comm {
        private String id;
        private String uid;
        private String user_name;
        private String headimgurl;
        private String real_name;
        private String content;
        private String create_time;
        private String is_delete;
        private String time;

        public void setId(String id) {
            this.id = id;
        }

        public void setHeadimgurl(String headimgurl) {
            this.headimgurl = headimgurl;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setUser_name(String user_name) {
            this.user_name = user_name;
        }

        public void setReal_name(String real_name) {
            this.real_name = real_name;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setIs_delete(String is_delete) {
            this.is_delete = is_delete;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getId() {
            return id;
        }

        public String getHeadimgurl() {
            return headimgurl;
        }

        public String getUid() {
            return uid;
        }

        public String getUser_name() {
            return user_name;
        }

        public String getReal_name() {
            return real_name;
        }

        public String getCreate_time() {
            return create_time;
        }

        public String getContent() {
            return content;
        }

        public String getIs_delete() {
            return is_delete;
        }

        public String getTime() {
            return time;
        }
    }
}
