/*
 * Stand-in for the old WeChat SDK's sign-in request (not served by any registry; WeChat is not
 * rebuilt). The stand-in never signs anybody in: no answer to it is ever ERR_OK.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    /**
     * Has no code field, unlike WeChat's SendAuth.Resp.
     */
    public static class Resp extends BaseResp {
    }
}
