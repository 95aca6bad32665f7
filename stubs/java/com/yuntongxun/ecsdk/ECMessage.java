/*
 * Stand-in for the Yuntongxun IM SDK's ECMessage (not served by any registry; an IM service is not
 * rebuilt): one text message, carried in broadcasts and intents as a Parcelable.
 */
package com.yuntongxun.ecsdk;

import android.os.Parcel;
import android.os.Parcelable;

public class ECMessage implements Parcelable {
    private final String msgId;
    private final String from;
    private final String to;
    /**
     * Text only, while the IM SDK's ECMessage holds a typed body object and not a String.
     */
    private final String body;
    private final long msgTime;

    public ECMessage(String msgId, String from, String to, String body, long msgTime) {
        this.msgId = msgId;
        this.from = from;
        this.to = to;
        this.body = body;
        this.msgTime = msgTime;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getBody() {
        return body;
    }

    public long getMsgTime() {
        return msgTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgId);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(body);
        dest.writeLong(msgTime);
    }

    public static final Creator<ECMessage> CREATOR = new Creator<ECMessage>() {
        @Override
        public ECMessage createFromParcel(Parcel in) {
            return new ECMessage(in.readString(), in.readString(), in.readString(), in.readString(), in.readLong());
        }

        @Override
        public ECMessage[] newArray(int size) {
            return new ECMessage[size];
        }
    };
}
