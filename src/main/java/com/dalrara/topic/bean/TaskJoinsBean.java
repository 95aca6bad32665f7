/*
 * Wraps one page of joins: a has_more text flag and a results list of join records, each with
 * String fields and plain accessors. Everything stays null until set.
 */
package com.dalrara.topic.bean;

import java.util.List;

public class TaskJoinsBean {

    private String has_more;
    /**
     * The caller's list is stored and handed back as the same reference; null means it was never
     * set, which is not the same as an empty list.
     */
    private List<join> results;

    public void setHas_more(String has_more) {
        this.has_more = has_more;
    }

    public void setResults(List<join> results) {
        this.results = results;
    }

    public String getHas_more() {
        return has_more;
    }

    public List<join> getResults() {
        return results;
    }

    /**
     * The lowercase type name is used as it stands; being static, it can be built without a
     * TaskJoinsBean.
     */
    public static class join {
        private String user_id;
        private String award;
        private String create_time;
        private String headimgurl;
        private String real_name;
        /**
         * like and nolike are Strings, so "10" sorts before "9" unless both are turned into
         * numbers first.
         */
        private String like;
        private String nolike;
        /**
         * id is kept apart from user_id, and neither is checked for being set.
         */
        private String id;

        public String getLike() {
            return like;
        }

        public void setLike(String like) {
            this.like = like;
        }

        public String getNolike() {
            return nolike;
        }

        public void setNolike(String nolike) {
            this.nolike = nolike;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public void setAward(String award) {
            this.award = award;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public void setHeadimgurl(String headimgurl) {
            this.headimgurl = headimgurl;
        }

        public void setReal_name(String real_name) {
            this.real_name = real_name;
        }

        public String getUser_id() {
            return user_id;
        }

        public String getAward() {
            return award;
        }

        public String getCreate_time() {
            return create_time;
        }

        public String getHeadimgurl() {
            return headimgurl;
        }

        public String getReal_name() {
            return real_name;
        }
    }
}
