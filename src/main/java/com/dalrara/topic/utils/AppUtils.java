/*
 * getCurrentUser returns CommonUtils.getUser, which is TomoApp's current user.
 */
package com.dalrara.topic.utils;

import com.dalrara.topic.bean.User;

/**
 * CommonUtils under the name some screens use.
 */
public class AppUtils extends CommonUtils {

    public static User getCurrentUser() {
        return getUser();
    }
}
