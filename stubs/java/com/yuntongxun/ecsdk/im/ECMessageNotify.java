/*
 * Stand-in for the Yuntongxun IM SDK's ECMessageNotify (not served by any registry; an IM service
 * is not rebuilt): a notice about a message (e.g. that it was read or withdrawn), carried in
 * broadcasts and intents as a Parcelable.
 */
package com.yuntongxun.ecsdk.im;

import android.os.Parcel;
import android.os.Parcelable;

public class ECMessageNotify implements Parcelable {
    private final String msgId;
    private final String sender;
    private final int notifyType;

    public ECMessageNotify(String msgId, String sender, int notifyType) {
        this.msgId = msgId;
        this.sender = sender;
        this.notifyType = notifyType;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getSender() {
        return sender;
    }

    public int getNotifyType() {
        return notifyType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgId);
        dest.writeString(sender);
        dest.writeInt(notifyType);
    }

    public static final Creator<ECMessageNotify> CREATOR = new Creator<ECMessageNotify>() {
        @Override
        public ECMessageNotify createFromParcel(Parcel in) {
            return new ECMessageNotify(in.readString(), in.readString(), in.readInt());
        }

        @Override
        public ECMessageNotify[] newArray(int size) {
            return new ECMessageNotify[size];
        }
    };
}
