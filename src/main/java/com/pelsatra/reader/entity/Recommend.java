/*
 * Describes one recommendation slot that arrives as JSON and is passed between screens as a
 * Parcel, and turns a tap on it into navigation. type selects which fields matter: BOOK uses book,
 * FINDER uses topicInfo, SORT uses sortInfo, STORE_NAV uses navType and NATIVE_PAGE uses
 * nativePage. onClick dispatches on type, either starting an Activity or posting an
 * android.os.Message on the default EventBus. writeToParcel and the Parcel constructor must list
 * the fields in the same order.
 */
package com.pelsatra.reader.entity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;

import com.google.gson.annotations.Expose;
import com.pelsatra.reader.MainActivity;
import com.pelsatra.reader.WebActivity;
import com.pelsatra.reader.bookdetail.BookDetailActivity;
import com.pelsatra.reader.bookshelf.store.ShelfBookRepository;
import com.pelsatra.reader.bookstore.BookListActivity;
import com.pelsatra.reader.bookstore.TopicListActivity;
import com.pelsatra.reader.finder.FinderDetailActivity;
import com.pelsatra.reader.rank.SortListActivity;
import com.pelsatra.reader.read.ReadActivity;
import com.pelsatra.reader.user.NoAdReadActivity;
import com.pelsatra.reader.util.DateUtil;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Recommend implements Parcelable, Serializable {

    /**
     * Type codes held in the type field. onClick and toString compare against these, and any other
     * value leaves onClick doing nothing.
     */
    @RecommendMarker
    public static final int BOOK = 1;
    public static final int INNER = 2;
    public static final int OUTER = 3;
    public static final int FINDER = 6;
    public static final int SORT = 7;
    public static final int SEARCH = 8;
    public static final int STORE_NAV = 9;
    public static final int NATIVE_PAGE = 11;

    /**
     * Source-retained lint annotation that limits the constructor's type argument to the constants
     * above.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({BOOK, INNER, OUTER, FINDER, SORT, SEARCH, STORE_NAV, NATIVE_PAGE})
    private @interface RecommendMarker {
    }

    @Expose
    public int type;
    @Expose
    public int rec_id;
    @Expose
    public int rec_group_id;
    @Expose
    public int rec_item_id;
    @Expose
    public String title;
    @Expose
    public String cover;
    @Expose
    public String desc;
    @Expose
    public int readflag;
    /**
     * Nested book for BOOK items. In onClick, its from and id decide whether the shelf's stored
     * copy is opened instead.
     */
    @Expose
    public Book book;
    @Expose
    public int recharge;
    public String index;
    @Expose
    public String path;
    @Expose
    public boolean pagefresh;
    @Expose
    public boolean share;
    @Expose
    public String shareUrl;
    @Expose
    public int shareType;
    @Expose
    public boolean sharefresh;
    public String shareTitle;
    @Expose
    public String shareDesc;
    @Expose
    public String shareImg;
    @Expose
    public String url;
    @Expose
    public TopicInfo topicInfo;
    @Expose
    public SortInfo sortInfo;
    @Expose
    public int navType;
    @Expose
    public int nativePage;

    /**
     * Creates the sub-object that the given type needs, so BOOK, SORT and FINDER items can then be
     * filled in field by field. Every other type leaves book, sortInfo and topicInfo null.
     */
    public Recommend(@RecommendMarker int type) {
        this.type = type;
        if (type == BOOK) {
            book = new Book();
        } else if (type == SORT) {
            sortInfo = new SortInfo();
        } else if (type == FINDER) {
            topicInfo = new TopicInfo();
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Setters return this so that calls can be chained. setType does not create the sub-object the
     * constructor would, so switching to BOOK, SORT or FINDER here leaves book, sortInfo and
     * topicInfo as they were.
     */
    public Recommend setType(int type) {
        this.type = type;
        return this;
    }


    public int getRec_item_id() {
        return rec_item_id;
    }

    public Recommend setRec_item_id(int rec_item_id) {
        this.rec_item_id = rec_item_id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Recommend setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDesc() {
        return desc;
    }

    public Recommend setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public int getNativePage() {
        return nativePage;
    }

    public Recommend setNativePage(int nativePage) {
        this.nativePage = nativePage;
        return this;
    }

    /**
     * Reads book, topicInfo or sortInfo according to type, so the matching object must be non-null
     * for that type.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Recommend=[");
        builder.append("type=" + type + ", ");
        builder.append("title=" + title + ", ");
        if (type == Recommend.BOOK) {
            builder.append("book.id=" + book.id + ", ");
            builder.append("book.from=" + book.from + ", ");
        } else if (type == Recommend.FINDER) {
            builder.append("topicInfo.id=" + topicInfo.id + ", ");
        } else if (type == SORT) {
            builder.append("sortInfo.sid=" + sortInfo.sid + ", ");
        }
        builder.append("rec_id=" + rec_id + ", ");
        builder.append("rec_group_id=" + rec_group_id + ", ");
        builder.append("rec_item_id=" + rec_item_id + "]");
        return builder.toString();
    }

    /**
     * A null recommendation is ignored, as is any type or sub-value not matched below.
     */
    public static void onClick(Context context, Recommend recommend) {
        if (recommend == null) {
            return;
        }
        if (recommend.type == Recommend.BOOK) {
            // readflag 1 opens the reader directly; any other value opens the book detail page
            // instead.
            if (recommend.readflag == 1) {
                // When from is 1, it looks up the shelf's stored book with the same id and opens
                // that. It falls back to the recommendation's own book when the shelf has none.
                if (recommend.book.from == 1) {
                    Book book = ShelfBookRepository.getBook(recommend.book.id);
                    if (book != null) {
                        context.startActivity(ReadActivity.createIntent(context, book));
                    } else {
                        context.startActivity(ReadActivity.createIntent(context, recommend.book));
                    }
                } else {
                    context.startActivity(ReadActivity.createIntent(context, recommend.book));
                }
            } else {
                context.startActivity(BookDetailActivity.createIntent(context, recommend.book));
            }
        } else if (recommend.type == Recommend.INNER) {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
            context.startActivity(WebActivity.createIntent(context, recommend)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (recommend.type == Recommend.OUTER) {
            // Hands url to whatever installed app handles ACTION_VIEW for it, such as a browser
            // for an http link.
            context.startActivity(new Intent().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(recommend.url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else if (recommend.type == Recommend.FINDER) {
            TopicInfo topicInfo = recommend.topicInfo;
            // Only the topic's id and recId are passed on to the detail screen.
            context.startActivity(FinderDetailActivity.newIntent(context, topicInfo.id, topicInfo.recId));
        } else if (recommend.type == Recommend.SORT) {
            context.startActivity(SortListActivity.buildIntent(context, recommend.sortInfo));
        } else if (recommend.type == Recommend.SEARCH) {
            // Search starts no Activity here. It wraps title and the current time in seconds in a
            // SearchWord, puts that in a Message and posts it on the EventBus for a subscriber to
            // handle.
            SearchWord searchWord = new SearchWord();
            searchWord.time = DateUtil.currentTimeSeconds();
            searchWord.word = recommend.title;
            Message message = Message.obtain();
            message.what = 2147483638;
            message.obj = searchWord;
            org.greenrobot.eventbus.EventBus.getDefault().post(message);
        } else if (recommend.type == Recommend.STORE_NAV) {
            // navType 1 opens a book list and navType 2 opens a topic list. Both are keyed by
            // rec_item_id and labelled with title; any other navType value does nothing.
            if (recommend.navType == 1) {
                context.startActivity(BookListActivity.newIntent(context, recommend.rec_item_id, recommend.title));
            } else if (recommend.navType == 2) {
                context.startActivity(TopicListActivity.newIntent(context, recommend.rec_item_id, recommend.title));
            }

        }else if (recommend.type == Recommend.NATIVE_PAGE) {
            // nativePage 1 opens NoAdReadActivity. Values 2 to 5 each post a Message with its own
            // what code and then start MainActivity, so the event is posted before the main screen
            // is started. Any other value does nothing.
            if (recommend.nativePage == 1) {
                context.startActivity(NoAdReadActivity.newIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (recommend.nativePage == 2) {
                Message message=Message.obtain();
                message.what=2147483637;
                org.greenrobot.eventbus.EventBus.getDefault().post(message);
                context.startActivity(MainActivity.createIntent(context));
            }else if (recommend.nativePage == 3) {
                Message message=Message.obtain();
                message.what=2147483642;
                org.greenrobot.eventbus.EventBus.getDefault().post(message);
                context.startActivity(MainActivity.createIntent(context));
            }else if (recommend.nativePage == 4) {
                Message message=Message.obtain();
                message.what=2147483621;
                org.greenrobot.eventbus.EventBus.getDefault().post(message);
                context.startActivity(MainActivity.createIntent(context));
            }else if (recommend.nativePage == 5) {
                Message message=Message.obtain();
                message.what=2147483620;
                org.greenrobot.eventbus.EventBus.getDefault().post(message);
                context.startActivity(MainActivity.createIntent(context));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Book goes through writeSerializable rather than as a Parcelable, which needs Book and its
     * LastChapter to be Serializable. Booleans go as one byte each, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.rec_id);
        dest.writeInt(this.rec_group_id);
        dest.writeInt(this.rec_item_id);
        dest.writeString(this.title);
        dest.writeString(this.cover);
        dest.writeString(this.desc);
        dest.writeInt(this.readflag);
        dest.writeSerializable(this.book);
        dest.writeInt(this.recharge);
        dest.writeString(this.index);
        dest.writeString(this.path);
        dest.writeByte(this.pagefresh ? (byte) 1 : (byte) 0);
        dest.writeByte(this.share ? (byte) 1 : (byte) 0);
        dest.writeString(this.shareUrl);
        dest.writeInt(this.shareType);
        dest.writeByte(this.sharefresh ? (byte) 1 : (byte) 0);
        dest.writeString(this.shareTitle);
        dest.writeString(this.shareDesc);
        dest.writeString(this.shareImg);
        dest.writeString(this.url);
        dest.writeParcelable(this.topicInfo, flags);
        dest.writeParcelable(this.sortInfo, flags);
        dest.writeInt(this.navType);
        dest.writeInt(this.nativePage);
    }

    /**
     * Reads in exactly the order writeToParcel writes, and any non-zero byte reads back as true.
     */
    protected Recommend(Parcel in) {
        this.type = in.readInt();
        this.rec_id = in.readInt();
        this.rec_group_id = in.readInt();
        this.rec_item_id = in.readInt();
        this.title = in.readString();
        this.cover = in.readString();
        this.desc = in.readString();
        this.readflag = in.readInt();
        this.book = (Book) in.readSerializable();
        this.recharge = in.readInt();
        this.index = in.readString();
        this.path = in.readString();
        this.pagefresh = in.readByte() != 0;
        this.share = in.readByte() != 0;
        this.shareUrl = in.readString();
        this.shareType = in.readInt();
        this.sharefresh = in.readByte() != 0;
        this.shareTitle = in.readString();
        this.shareDesc = in.readString();
        this.shareImg = in.readString();
        this.url = in.readString();
        this.topicInfo = in.readParcelable(TopicInfo.class.getClassLoader());
        this.sortInfo = in.readParcelable(SortInfo.class.getClassLoader());
        this.navType = in.readInt();
        this.nativePage = in.readInt();
    }

    /**
     * The Android framework uses this to rebuild Recommend objects and arrays from a Parcel.
     */
    public static final Creator<Recommend> CREATOR = new Creator<Recommend>() {
        @Override
        public Recommend createFromParcel(Parcel source) {
            return new Recommend(source);
        }

        @Override
        public Recommend[] newArray(int size) {
            return new Recommend[size];
        }
    };

}
