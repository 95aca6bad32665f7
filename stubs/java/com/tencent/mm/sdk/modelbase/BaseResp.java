/*
 * Stand-in for the old WeChat SDK's answer base (not served by any registry; WeChat is not
 * rebuilt): how a request ended, handed to IWXAPIEventHandler.onResp.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    /** Outcomes of a request. */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
}
