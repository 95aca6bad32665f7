/*
 * Gives UpImageCallBack's onSuccess and onFailure empty bodies, so a subclass supplies only the
 * interface's other methods.
 */
package com.dalrara.topic.utils.callback;

import com.alibaba.sdk.android.oss.model.OSSException;
import com.dalrara.topic.CallBack.UpImageCallBack;

/**
 * An UpImageCallBack for an upload's listeners that care about progress: the end events do nothing
 * unless overridden.
 */
public abstract class UpImgCallback implements UpImageCallBack {

    @Override
    public void onSuccess(String key) {
    }

    @Override
    public void onFailure(String key, OSSException clientException) {
    }
}
