/*
 * Stand-in for the Yuntongxun IM SDK's ECGroupNoticeMessage (not served by any registry; an IM
 * service is not rebuilt): a notice about a chat group (someone joined, left, ...), carried in
 * broadcasts and intents as a Parcelable.
 */
package com.yuntongxun.ecsdk.im.group;

import android.os.Parcel;
import android.os.Parcelable;

public class ECGroupNoticeMessage implements Parcelable {
    private final String groupId;
    private final String sender;
    private final String content;

    public ECGroupNoticeMessage(String groupId, String sender, String content) {
        this.groupId = groupId;
        this.sender = sender;
        this.content = content;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getSender() {
        return sender;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
        dest.writeString(sender);
        dest.writeString(content);
    }

    public static final Creator<ECGroupNoticeMessage> CREATOR = new Creator<ECGroupNoticeMessage>() {
        @Override
        public ECGroupNoticeMessage createFromParcel(Parcel in) {
            return new ECGroupNoticeMessage(in.readString(), in.readString(), in.readString());
        }

        @Override
        public ECGroupNoticeMessage[] newArray(int size) {
            return new ECGroupNoticeMessage[size];
        }
    };
}
