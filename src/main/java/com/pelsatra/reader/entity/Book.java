/*
 * Holds one book as shown on the shelf and in lists, together with the reader's last reading place
 * and recommendation ids, and moves it between components either as a Parcel or through Java
 * serialization. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order, with LastChapter nested through its own Parcelable code. Identity rests on id alone:
 * equals and hashCode ignore every other field, and clone makes a shallow copy. BookFlag names a
 * fixed set of int values that are used only for lint checks.
 */
package com.pelsatra.reader.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pelsatra.reader.bookshelf.ShelfItem;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Book implements Parcelable, ShelfItem, Serializable, Cloneable {

    public int id;
    public String cover;
    public String title;
    public String author;
    public int counts;
    public String desc;
    public int update;
    public int delete;
    public int online;
    public int lastId;
    public int lastOrder;
    public int lastPos;
    public int lastDate;
    /**
     * Starts at -1 rather than 0 for books built by the no-arg constructor. The Parcel constructor
     * overwrites it with whatever was written, so -1 survives a round trip.
     */
    public int parent_sortid = -1;
    public String sort;
    public int isfinish;
    public int wordCount;
    /**
     * Nested last-read chapter, which may be null; writeParcelable and readParcelable carry a null
     * through as null.
     */
    public LastChapter chapter;
    public int from;
    public String recId;
    public String recGroupId;
    public String recItemId;

    public Book() {
    }

    /**
     * Returns true when any one of cover, title or author is null or "". A book with a title and
     * author but no cover still counts as empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(cover) || TextUtils.isEmpty(title) || TextUtils.isEmpty(author);
    }

    /**
     * Two books are equal when their ids match, even if their titles or reading positions differ.
     * hashCode returns the id itself to stay consistent with this, so hash-based sets keep one
     * entry per id.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof Book && this.id == ((Book) obj).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Book=[");
        return builder.toString();
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back one for one. Adding,
     * removing or reordering a field here without the same change there shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.cover);
        dest.writeString(this.title);
        dest.writeString(this.author);
        dest.writeInt(this.counts);
        dest.writeString(this.desc);
        dest.writeInt(this.update);
        dest.writeInt(this.delete);
        dest.writeInt(this.online);
        dest.writeInt(this.lastId);
        dest.writeInt(this.lastOrder);
        dest.writeInt(this.lastPos);
        dest.writeInt(this.lastDate);
        dest.writeInt(this.parent_sortid);
        dest.writeString(this.sort);
        dest.writeInt(this.isfinish);
        dest.writeInt(this.wordCount);
        dest.writeParcelable(this.chapter, flags);
        dest.writeInt(this.from);
        dest.writeString(this.recId);
        dest.writeString(this.recGroupId);
        dest.writeString(this.recItemId);
    }

    /**
     * Reads the chapter with LastChapter's class loader so the nested Parcelable class can be
     * found during unparceling.
     */
    protected Book(Parcel in) {
        this.id = in.readInt();
        this.cover = in.readString();
        this.title = in.readString();
        this.author = in.readString();
        this.counts = in.readInt();
        this.desc = in.readString();
        this.update = in.readInt();
        this.delete = in.readInt();
        this.online = in.readInt();
        this.lastId = in.readInt();
        this.lastOrder = in.readInt();
        this.lastPos = in.readInt();
        this.lastDate = in.readInt();
        this.parent_sortid = in.readInt();
        this.sort = in.readString();
        this.isfinish = in.readInt();
        this.wordCount = in.readInt();
        this.chapter = in.readParcelable(LastChapter.class.getClassLoader());
        this.from = in.readInt();
        this.recId = in.readString();
        this.recGroupId = in.readString();
        this.recItemId = in.readString();
    }

    /**
     * The Android framework uses this to rebuild Book instances and arrays from a Parcel.
     */
    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel source) {
            return new Book(source);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Object.clone copies the fields one by one, so the copy shares the same LastChapter object
     * and changes made through copy.chapter show in the original. It returns null only if cloning
     * is refused, which implementing Cloneable prevents here.
     */
    @Override
    public Book clone() {
        try {
            return (Book) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Source-retained int constants 0 to 11 for lint checking of annotated ints; they leave no
     * trace at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({BookFlag.FLAG_0, BookFlag.FLAG_1, BookFlag.FLAG_2, BookFlag.FLAG_3, BookFlag.FLAG_4,
            BookFlag.FLAG_5, BookFlag.FLAG_6, BookFlag.FLAG_7, BookFlag.FLAG_8, BookFlag.FLAG_9,
            BookFlag.FLAG_10, BookFlag.FLAG_11
    })
    public @interface BookFlag {
        int FLAG_0 = 0;
        int FLAG_1 = 1;
        int FLAG_2 = 2;
        int FLAG_3 = 3;
        int FLAG_4 = 4;
        int FLAG_5 = 5;
        int FLAG_6 = 6;
        int FLAG_7 = 7;
        int FLAG_8 = 8;
        int FLAG_9 = 9;
        int FLAG_10 = 10;
        int FLAG_11 = 11;
    }

    /**
     * Last-read chapter position. It is also Serializable so that a Book holding one can be
     * serialized whole, as Recommend does with writeSerializable.
     */
    public static class LastChapter implements Parcelable, Serializable {

        public int chapterId;
        public String chapterTitle;
        public int chapterOrder;
        public int chapterPos;

        public LastChapter() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order must match the Parcel constructor below.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.chapterId);
            dest.writeString(this.chapterTitle);
            dest.writeInt(this.chapterOrder);
            dest.writeInt(this.chapterPos);
        }

        protected LastChapter(Parcel in) {
            this.chapterId = in.readInt();
            this.chapterTitle = in.readString();
            this.chapterOrder = in.readInt();
            this.chapterPos = in.readInt();
        }

        public static final Parcelable.Creator<LastChapter> CREATOR = new Parcelable.Creator<LastChapter>() {
            @Override
            public LastChapter createFromParcel(Parcel source) {
                return new LastChapter(source);
            }

            @Override
            public LastChapter[] newArray(int size) {
                return new LastChapter[size];
            }
        };
    }
}
