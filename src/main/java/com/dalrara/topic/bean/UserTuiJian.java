/*
 * Wraps one list, arr, of ArrEntity records, each holding user_id, num, headimgurl and real_name
 * as Strings with plain accessors; all stay null until set.
 */
package com.dalrara.topic.bean;

import java.util.List;

public class UserTuiJian {

    private List<ArrEntity> arr;

    /**
     * The list reference is stored and returned as given, so changes made through getArr show up
     * here.
     */
    public void setArr(List<ArrEntity> arr) {
        this.arr = arr;
    }

    public List<ArrEntity> getArr() {
        return arr;
    }

    public static class ArrEntity {
        private String user_id;
        /**
         * num is text, so entries compare as strings unless parsed: "12" sorts before "3".
         */
        private String num;
        private String headimgurl;
        private String real_name;

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public void setNum(String num) {
            this.num = num;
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

        public String getNum() {
            return num;
        }

        public String getHeadimgurl() {
            return headimgurl;
        }

        public String getReal_name() {
            return real_name;
        }
    }
}
