/*
 * Stand-in for the old WeChat SDK's request base (not served by any registry; WeChat is not
 * rebuilt): what the app asks WeChat for, sent through IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    /** The caller's own id for this request, handed back in the answer. */
    public String transaction;
}
