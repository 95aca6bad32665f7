/*
 * Stand-in for the old Alibaba OSS Android SDK's SaveCallback (no registry serves that SDK): hears
 * one upload's progress and its end, on the uploading thread.
 */
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.model.OSSException;

public interface SaveCallback {

    /** The object is stored under objectKey. */
    void onSuccess(String objectKey);

    /** byteCount of totalSize bytes have been sent; totalSize is above 0. */
    void onProgress(String objectKey, int byteCount, int totalSize);

    void onFailure(String objectKey, OSSException ossException);
}
