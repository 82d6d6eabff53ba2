/*
 * Converts JSON responses from the reading service into app entities: recommendation feeds, books,
 * sort entries, chapters, messages, search suggestions and the signed-in user's settings. Each
 * method reads fields through JsonUtils and copies them onto a fresh object. The exception is
 * parseUserConfig, which writes into the shared user object from GlobalApp and returns nothing.
 * parseFullRec runs parseRecommend on every list entry, and parseRecommend relies on
 * fillRecommendBase for the fields shared by all recommendation kinds. No method keeps state
 * between calls, so they can be called in any order.
 */
package com.pelsatra.reader.common;

import android.text.TextUtils;

import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.entity.FullRec;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.entity.SortInfo;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.read.page2.Chapter;
import com.pelsatra.reader.search.SearchItem;
import com.pelsatra.reader.user.model.MessageInfo;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.JsonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiParser implements PrefKeys {

    /**
     * Builds a FullRec from the "info" header (id, title, show_type) and the "list" array. Entries
     * whose advertise_type parseRecommend does not handle come back null and are dropped, so
     * recommends can be shorter than the array. An absent list still yields an empty, non-null
     * recommends list.
     */
    public static FullRec parseFullRec(JSONObject response) {
        FullRec fullRec = new FullRec();

        JSONObject infoObj = JsonUtils.optJSONObject(response, "info");
        fullRec.id = JsonUtils.optInt(infoObj, "id");
        fullRec.title = JsonUtils.optString(infoObj, "title");
        fullRec.showType = JsonUtils.optInt(infoObj, "show_type");

        fullRec.recommends = new ArrayList<Recommend>();
        JSONArray listArr = JsonUtils.optJSONArray(response, "list");
        for (int i = 0; listArr != null && i < listArr.length(); i++) {
            JSONObject item = JsonUtils.optArrayObject(listArr, i);
            Recommend recommend = parseRecommend(item);
            if (recommend != null) {
                fullRec.recommends.add(recommend);
            }
        }

        return fullRec;
    }

    /**
     * Chooses the Recommend kind from advertise_type: 1, 2, 3, 6, 7, 8, 9 and 11 are handled, and
     * any other value, for example 4, returns null. Every handled branch first calls
     * fillRecommendBase and then reads its own extra fields, mostly from the nested
     * "advertise_data" object.
     */
    public static Recommend parseRecommend(JSONObject item) {
        Recommend recommend = null;
        int type = JsonUtils.optInt(item, "advertise_type");
        if (type == 1) {
            recommend = new Recommend(1);
            fillRecommendBase(recommend, item);

            // Kind 1 carries its book details at the top level of the item, not inside
            // advertise_data.
            recommend.book.id = JsonUtils.optInt(item, "wid");
            recommend.book.title = JsonUtils.optString(item, "title");
            recommend.book.author = JsonUtils.optString(item, "author");
            recommend.book.desc = JsonUtils.optString(item, "description");
            recommend.book.sort = JsonUtils.optString(item, "sort");
            recommend.book.isfinish = JsonUtils.optInt(item, "is_finish");
            recommend.book.cover = JsonUtils.optString(item, "h_url");
            recommend.book.from = 1;
            // These ids are copied as strings only after fillRecommendBase has set them. Moving
            // these lines above that call would copy whatever the fields held before.
            recommend.book.recId = String.valueOf(recommend.rec_id);
            recommend.book.recGroupId = String.valueOf(recommend.rec_group_id);
            recommend.book.recItemId = String.valueOf(recommend.rec_item_id);

            JSONObject advertise_data = JsonUtils.optJSONObject(item, "advertise_data");
            recommend.readflag = JsonUtils.optInt(advertise_data, "readflag");
            int cid = JsonUtils.optInt(advertise_data, "cid");
            // The book stores an order one below cid: cid 5 gives lastOrder 4, and cid 0 or any
            // negative value is clamped to 0.
            recommend.book.lastOrder = Math.max(cid - 1, 0);

            // rec_title from the base fields wins, and the book title is used only when rec_title
            // was empty.
            if (TextUtils.isEmpty(recommend.title)) {
                recommend.title = recommend.book.title;
            }

        }else if (type == 2) {
            recommend = new Recommend(2);
            fillRecommendBase(recommend, item);

            JSONObject advertise_data = JsonUtils.optJSONObject(item, "advertise_data");
            recommend.recharge = JsonUtils.optInt(advertise_data, "recharge");
            recommend.index = JsonUtils.optString(advertise_data, "ht");
            recommend.path = JsonUtils.optString(advertise_data, "path");
            // Several flags come from comparisons: ps of 0 makes pagefresh true, "is" of 1 makes
            // share true, and ifreash of 0 makes sharefresh true. Any other value gives false.
            recommend.pagefresh = JsonUtils.optInt(advertise_data, "ps") == 0;
            recommend.share = JsonUtils.optInt(advertise_data, "is") == 1;
            recommend.shareType = JsonUtils.optInt(advertise_data, "st");
            recommend.sharefresh = JsonUtils.optInt(advertise_data, "ifreash") == 0;
            recommend.shareUrl = JsonUtils.optString(advertise_data, "su");
            recommend.shareTitle = JsonUtils.optString(advertise_data, "title");
            recommend.shareDesc = JsonUtils.optString(advertise_data, "desc");
            recommend.shareImg = JsonUtils.optString(advertise_data, "image");

        }else if (type == 3) {
            recommend = new Recommend(3);
            fillRecommendBase(recommend, item);

            JSONObject advertise_data = JsonUtils.optJSONObject(item, "advertise_data");
            recommend.url = JsonUtils.optString(advertise_data, "url");

        }else if (type == 6) {
            recommend = new Recommend(6);
            fillRecommendBase(recommend, item);

            JSONObject advertise_data = JsonUtils.optJSONObject(item, "advertise_data");
            // Kind 6 fills the topic target and tags it with the same rec_id as a string.
            recommend.topicInfo.id = JsonUtils.optInt(advertise_data, "zid");
            recommend.topicInfo.recId = String.valueOf(recommend.rec_id);

        }else if (type == 7) {
            recommend = new Recommend(7);
            fillRecommendBase(recommend, item);

            JSONObject advertise_data = JsonUtils.optJSONObject(item, "advertise_data");
            // Kind 7 reads a sort entry, and sname also serves as the title fallback below, as the
            // book title does for kind 1.
            recommend.sortInfo.pid = JsonUtils.optInt(advertise_data, "pid");
            recommend.sortInfo.sid = JsonUtils.optInt(advertise_data, "sid");
            recommend.sortInfo.title = JsonUtils.optString(advertise_data, "sname");
            recommend.sortInfo.recId = String.valueOf(recommend.rec_id);

            if (TextUtils.isEmpty(recommend.title)) {
                recommend.title = recommend.sortInfo.title;
            }

        }else if (type == 8) {
            // Kind 8 needs nothing beyond the base fields.
            recommend = new Recommend(8);
            fillRecommendBase(recommend, item);

        }else if (type == 9) {
            recommend = new Recommend(9);
            fillRecommendBase(recommend, item);

            JSONObject advertise_data = JsonUtils.optJSONObject(item, "advertise_data");
            recommend.navType = JsonUtils.optInt(advertise_data, "cont_type");

        }else if (type == 11) {
            recommend = new Recommend(11);
            fillRecommendBase(recommend, item);

            JSONObject advertise_data = JsonUtils.optJSONObject(item, "advertise_data");
            recommend.nativePage = JsonUtils.optInt(advertise_data, "location");
        }
        return recommend;
    }

    /**
     * Shared by every recommendation kind. rec_id comes from the key "recn", while rec_item_id is
     * read from the JSON key "rec_id", so aligning field names with keys would swap the two
     * values.
     */
    private static void fillRecommendBase(Recommend recommend, JSONObject item) {
        recommend.title = JsonUtils.optString(item, "rec_title");
        recommend.cover = JsonUtils.optString(item, "rec_url");
        recommend.desc = JsonUtils.optString(item, "rec_text");
        recommend.rec_id = JsonUtils.optInt(item, "recn");
        recommend.rec_group_id = JsonUtils.optInt(item, "group_id");
        recommend.rec_item_id = JsonUtils.optInt(item, "rec_id");
    }

    /**
     * Reads a sort entry; here the title key is "title", not "sname" as in kind 7 recommendations,
     * and the cover "h_url" is included.
     */
    public static SortInfo parseSortInfo(JSONObject book) {
        SortInfo sortInfo = new SortInfo();
        sortInfo.pid = JsonUtils.optInt(book, "pid");
        sortInfo.sid = JsonUtils.optInt(book, "sid");
        sortInfo.title = JsonUtils.optString(book, "title");
        sortInfo.cover = JsonUtils.optString(book, "h_url");
        return sortInfo;
    }

    /**
     * Maps a book listing. parent_sortid is read with -1 as its default. sort falls back to
     * "sort_title" when "sort" is empty, so either key can fill it.
     */
    public static Book parseBook(JSONObject book) {
        Book newBook = new Book();
        newBook.id = JsonUtils.optInt(book, "wid");
        newBook.cover = JsonUtils.optString(book, "h_url");
        newBook.title = JsonUtils.optString(book, "title");
        newBook.author = JsonUtils.optString(book, "author");
        newBook.desc = JsonUtils.optString(book, "description");
        newBook.isfinish = JsonUtils.optInt(book, "is_finish");
        newBook.sort = JsonUtils.optString(book, "sort");
        newBook.counts = JsonUtils.optInt(book, "counts");
        newBook.wordCount = JsonUtils.optInt(book, "word_total");
        newBook.parent_sortid = JsonUtils.optIntOrDefault(book, "parent_sortid", -1);
        if (TextUtils.isEmpty(newBook.sort)) {
            newBook.sort = JsonUtils.optString(book, "sort_title");
        }
        return newBook;
    }

    /**
     * Reads the latest chapter; chapterPos is filled from the "update_time" key.
     */
    public static Book.LastChapter parseLastChapter(JSONObject last_cacher) {
        Book.LastChapter lastChapter = new Book.LastChapter();
        lastChapter.chapterId = JsonUtils.optInt(last_cacher, "id");
        lastChapter.chapterTitle = JsonUtils.optString(last_cacher, "title");
        lastChapter.chapterOrder = JsonUtils.optInt(last_cacher, "order");
        lastChapter.chapterPos = JsonUtils.optInt(last_cacher, "update_time");
        return lastChapter;
    }

    /**
     * The "order" key lands in Chapter.sort, and "isvip" is kept as an int.
     */
    public static Chapter parseChapter(JSONObject chat) {
        Chapter chapter = new Chapter();
        chapter.id = JsonUtils.optInt(chat, "id");
        chapter.title = JsonUtils.optString(chat, "title");
        chapter.sort = JsonUtils.optInt(chat, "order");
        chapter.isVip = JsonUtils.optInt(chat, "isvip");
        return chapter;
    }

    /**
     * Writes straight into the UserAccount returned by GlobalApp.getUserInfo() instead of
     * returning a new object, so every holder of that object sees the new values at once. The
     * response is split into base, finance, sign and message sections.
     */
    public static void parseUserConfig(JSONObject response) {
        UserAccount user = GlobalApp.getUserInfo();

        JSONObject base = JsonUtils.optJSONObject(response, "base");
        JSONObject finance = JsonUtils.optJSONObject(response, "finance");
        JSONObject sign = JsonUtils.optJSONObject(response, "sign");
        // The sign section nests a second "sign" object whose keys are days of the month.
        JSONObject sign2 = JsonUtils.optJSONObject(sign, "sign");
        JSONObject message = JsonUtils.optJSONObject(response, "message");

        user.preferSex = JsonUtils.optInt(base, "prefer_sex");
        user.headUrl = JsonUtils.optString(base, "avatar_url");
        user.nickname = JsonUtils.optString(base, "nickname");
        user.sex = JsonUtils.optInt(base, "sex");

        user.money = JsonUtils.optInt(finance, "money");
        user.vipEnd = JsonUtils.optInt(finance, "month_end");
        // readVipEnd is reset to 0 on every call; no field of the response sets it.
        user.readVipEnd = 0;

        user.msgCount = JsonUtils.optInt(message, "total");

        user.signDays = JsonUtils.optInt(sign, "continue");
        // Looks up today's day of month in the nested map: on the 7th the key is "7". A value of 1
        // marks today as signed and sets signDate to today's date as yyyy-MM-dd; anything else
        // clears it to an empty string. The day comes from the device's default calendar and time
        // zone.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        if (JsonUtils.optInt(sign2, String.valueOf(day)) == 1) {
            user.signDate = DateUtil.formatCurrentTime("yyyy-MM-dd");
        } else {
            user.signDate = "";
        }
    }

    public static MessageInfo parseMessage(JSONObject message) {
        MessageInfo msg = new MessageInfo();
        msg.id = JsonUtils.optInt(message, "id");
        msg.title = JsonUtils.optString(message, "title");
        msg.senderId = JsonUtils.optInt(message, "senderid");
        msg.receiverId = JsonUtils.optInt(message, "receiverid");
        msg.msgId = JsonUtils.optInt(message, "msg_id");
        msg.type = JsonUtils.optInt(message, "type");
        msg.status = JsonUtils.optInt(message, "status");
        msg.addTime = JsonUtils.optInt(message, "addtime");
        msg.content = JsonUtils.optString(message, "content");
        msg.url = JsonUtils.optString(message, "url");
        msg.path = JsonUtils.optString(message, "path");
        return msg;
    }

    /**
     * Flattens four suggestion arrays into one list in a fixed order: tags (type 2), authors (type
     * 3), categories (type 1) and works (type 0). Missing arrays are skipped, so an object with
     * none of them gives an empty list.
     */
    public static List<SearchItem> parseSearchItems(JSONObject jo) {
        List<SearchItem> items = new ArrayList<SearchItem>();
        JSONArray tags = JsonUtils.optJSONArray(jo, "tag");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            SearchItem item = new SearchItem();
            item.type = 2;
            // Tags and authors are plain strings in their arrays, so only title is set.
            item.title = JsonUtils.optArrayString(tags, i);
            items.add(item);
        }

        JSONArray authors = JsonUtils.optJSONArray(jo, "author");
        for (int i = 0; authors != null && i < authors.length(); i++) {
            SearchItem item = new SearchItem();
            item.type = 3;
            item.title = JsonUtils.optArrayString(authors, i);
            items.add(item);
        }

        JSONArray types = JsonUtils.optJSONArray(jo, "type");
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONObject type = JsonUtils.optArrayObject(types, i);
            SearchItem item = new SearchItem();
            item.type = 1;
            item.title = JsonUtils.optString(type, "title");
            // Categories keep pid in id1 and sid in id2.
            item.id1 = JsonUtils.optInt(type, "pid");
            item.id2 = JsonUtils.optInt(type, "sid");
            items.add(item);
        }

        JSONArray works = JsonUtils.optJSONArray(jo, "works");
        for (int i = 0; works != null && i < works.length(); i++) {
            JSONObject type = JsonUtils.optArrayObject(works, i);
            SearchItem item = new SearchItem();
            item.type = 0;
            item.title = JsonUtils.optString(type, "title");
            // Works keep the book's wid in id1 and leave id2 unset.
            item.id1 = JsonUtils.optInt(type, "wid");
            items.add(item);
        }
        return items;
    }
}
