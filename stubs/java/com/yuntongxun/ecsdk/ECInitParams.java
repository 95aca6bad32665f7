/*
 * Stand-in for the Yuntongxun IM SDK's login parameters: the user id the app logs in with.
 */
package com.yuntongxun.ecsdk;

public class ECInitParams {
    private String userid;

    public static ECInitParams createParams() {
        return new ECInitParams();
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
