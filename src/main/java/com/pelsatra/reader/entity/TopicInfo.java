/*
 * Topic reference small enough to pass between screens as a Parcel or by Java serialization, with
 * the same @Expose marks for Gson.
 */
package com.pelsatra.reader.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/** A topic (discovery page) by id, with the recommend id it was opened from. */
public class TopicInfo implements Parcelable, Serializable {
    @Expose
    public int id;
    @Expose
    public String recId;

    public TopicInfo() {
    }

    /**
     * Field order must match writeToParcel: id first, then recId; changing one side alone garbles
     * every read after it.
     */
    protected TopicInfo(Parcel in) {
        id = in.readInt();
        recId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(recId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Static CREATOR that Android uses to unparcel single objects and arrays.
     */
    public static final Creator<TopicInfo> CREATOR = new Creator<TopicInfo>() {
        @Override
        public TopicInfo createFromParcel(Parcel in) {
            return new TopicInfo(in);
        }

        @Override
        public TopicInfo[] newArray(int size) {
            return new TopicInfo[size];
        }
    };
}
