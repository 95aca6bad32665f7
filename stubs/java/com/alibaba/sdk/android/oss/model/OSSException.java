/*
 * Stand-in for the old Alibaba OSS Android SDK's OSSException (no registry serves that SDK): why
 * an upload to the storage stand-in failed.
 */
package com.alibaba.sdk.android.oss.model;

public class OSSException extends Exception {

    public OSSException(String message) {
        super(message);
    }

    public OSSException(String message, Throwable cause) {
        super(message, cause);
    }
}
