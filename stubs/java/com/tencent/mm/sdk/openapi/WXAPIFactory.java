/*
 * Stand-in for the old WeChat SDK's factory (not served by any registry; WeChat is not rebuilt):
 * hands out the stand-in API described in IWXAPI.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    /**
     * Ignores all three arguments: every call gets a new API that never reaches WeChat.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new NotInstalledApi();
    }

    private static class NotInstalledApi implements IWXAPI {
        @Override
        public boolean registerApp(String appId) {
            return false;
        }

        @Override
        public boolean isWXAppInstalled() {
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            Log.d("WXAPI", "no WeChat app installed: request not sent");
            return false;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null) {
                return false;
            }
            int answer = intent.getIntExtra(EXTRA_ANSWER, 0);
            BaseResp resp;
            if (answer == ANSWER_AUTH) {
                resp = new SendAuth.Resp();
            } else if (answer == ANSWER_SHARE) {
                resp = new SendMessageToWX.Resp();
            } else {
                return false;
            }
            resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            handler.onResp(resp);
            return true;
        }
    }
}
