/*
 * Stand-in for the old WeChat SDK's API (not served by any registry; WeChat is not rebuilt).
 * No WeChat app is ever installed here: isWXAppInstalled() is false and sendReq sends nothing.
 * An intent carrying EXTRA_ANSWER (the int ANSWER_AUTH or ANSWER_SHARE) stands for WeChat's
 * answer to a sign-in or a share: handleIntent reports it to the handler as cancelled by the
 * user. Nobody is ever signed in and nothing is ever paid or shared.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    String EXTRA_ANSWER = "com.tencent.mm.sdk.openapi.IWXAPI.answer";
    int ANSWER_AUTH = 1;
    int ANSWER_SHARE = 2;

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    /** True when the intent was an answer from WeChat and went to the handler. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
