/*
 * Category record that can pass between Android components as a Parcel or be written by Java
 * serialization; Gson handles the @Expose fields when set to require that mark.
 */
package com.pelsatra.reader.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/** A category: parent id pid, category id sid, its title and cover. */
public class SortInfo implements Parcelable, Serializable {
    @Expose
    public int pid;
    @Expose
    public int sid;
    @Expose
    public String title;
    @Expose
    public String cover;
    @Expose
    public String recId;
    @Expose
    public int sortLevel;

    public SortInfo() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; a field added to one must be
     * added to the other at the same place.
     */
    protected SortInfo(Parcel in) {
        pid = in.readInt();
        sid = in.readInt();
        title = in.readString();
        cover = in.readString();
        recId = in.readString();
        sortLevel = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pid);
        dest.writeInt(sid);
        dest.writeString(title);
        dest.writeString(cover);
        dest.writeString(recId);
        dest.writeInt(sortLevel);
    }

    /**
     * 0 says the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild single objects and arrays from a Parcel.
     */
    public static final Creator<SortInfo> CREATOR = new Creator<SortInfo>() {
        @Override
        public SortInfo createFromParcel(Parcel in) {
            return new SortInfo(in);
        }

        @Override
        public SortInfo[] newArray(int size) {
            return new SortInfo[size];
        }
    };
}
