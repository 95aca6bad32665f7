/*
 * Receives the events of an image upload to Alibaba Cloud OSS, each reported with the upload's
 * key.
 */
package com.dalrara.topic.CallBack;

import com.alibaba.sdk.android.oss.model.OSSException;

//阿里云上传图片回掉


public interface UpImageCallBack {
    void onSuccess(String key);
    void onFailure(String key , OSSException clientException);
    void onProgress(String key , int currentSize,int totalSize);
}
