/*
 * Defines one analytics log record that ORMLite stores in the "logs" table and that is later
 * turned into JSON for upload. The full constructor stamps each record with fixed version strings
 * and with values read at that moment: the preferred sex setting, the current time in seconds, the
 * user id from GlobalApp, the channel and a device id. Static factory methods choose the pft and
 * pfp codes for each event and fill did, ext1 and ext2, with buildBookParams supplying a JSON
 * string of the ids that depend on where a book came from.
 */
package com.pelsatra.reader.log;

import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.entity.SearchWord;
import com.pelsatra.reader.read.page2.Chapter;
import com.pelsatra.reader.util.AppInfo;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.SettingsPrefs;
import com.pelsatra.reader.util.UtdidManager;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * desc ： 日志项
 */
@DatabaseTable(tableName = "logs")
public class LogItem implements Serializable {
    /**
     * Primary key that ORMLite assigns on insert; it stays 0 on items that were built but not yet
     * saved.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Together with pft this pair identifies the event; isLoginFailed recognises a record only by
     * the pair "1001" and "1-11".
     */
    @DatabaseField
    private String pfp;
    @DatabaseField
    private String pft;
    /**
     * Subject of the event: the book id for book events, the keyword for onSearch, three
     * comma-joined recommend ids for appLaunchDialog, and whatever the caller passes for ad
     * events.
     */
    @DatabaseField
    private String did;

    /**
     * For book events this holds book.from as a decimal string; for onSearch it holds the
     * suggested word.
     */
    @DatabaseField
    private String ext1;
    /**
     * JSON text of extra parameters, such as the output of buildBookParams.
     */
    @DatabaseField
    private String ext2;
    @DatabaseField
    private String appver;
    @DatabaseField
    private String vercode;
    @DatabaseField
    private String appcode;
    @DatabaseField
    private String sex;
    /**
     * Captured when the item is built, not when it is sent, so a record that waits in the database
     * keeps its original time.
     */
    @DatabaseField
    private String uploaddate;
    /**
     * StaticsLogService may rewrite this just before upload, so the stored value is not final.
     */
    @DatabaseField
    private String uid;
    @DatabaseField
    private String cnid;
    /**
     * Also overwritten with a fresh device id at upload time.
     */
    @DatabaseField
    private String devId;

    /**
     * No-argument constructor that ORMLite needs to rebuild rows; every field stays null, which is
     * why toJson substitutes defaults.
     */
    public LogItem() {

    }

    /**
     * Leaves did, ext1 and ext2 as empty strings rather than null.
     */
    public LogItem(String pft, String pfp) {
        this(pft, pfp, "", "", "");
    }

    public LogItem(String pft, String pfp, String did) {
        this(pft, pfp, did, "", "");
    }

    /**
     * Each call reads preferences, the GlobalApp user and the device id, so an item can only be
     * built once those sources are ready; getUserInfo() is dereferenced directly.
     */
    public LogItem(String pft, String pfp, String did, String ext1, String ext2) {
        this.pfp = pfp;
        this.pft = pft;
        this.did = did;
        this.ext1 = ext1;
        this.ext2 = ext2;
        // The three version fields are fixed literals, not read from the installed package.
        this.appver = "1.4.5";
        this.vercode = String.valueOf(145);
        this.appcode = String.valueOf(17);
        this.sex = String.valueOf(SettingsPrefs.getInstance().getInt("KEY_PREFER_SEX"));
        this.uploaddate = String.valueOf(DateUtil.currentTimeSeconds());
        this.uid = String.valueOf(GlobalApp.getUserInfo().uid);
        this.cnid = AppInfo.getChannel();
        this.devId = UtdidManager.getNewDeviceId();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPft() {
        return pft;
    }

    public void setPft(String pft) {
        this.pft = pft;
    }

    public String getPfp() {
        return pfp;
    }

    public void setPfp(String pfp) {
        this.pfp = pfp;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public String getExt2() {
        return ext2;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public String getAppver() {
        return appver;
    }

    public void setAppver(String appver) {
        this.appver = appver;
    }

    public String getVercode() {
        return vercode;
    }

    public void setVercode(String vercode) {
        this.vercode = vercode;
    }

    public String getAppcode() {
        return appcode;
    }

    public void setAppcode(String appcode) {
        this.appcode = appcode;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getUploaddate() {
        return uploaddate;
    }

    public void setUploaddate(String uploaddate) {
        this.uploaddate = uploaddate;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getCnid() {
        return cnid;
    }

    public void setCnid(String cnid) {
        this.cnid = cnid;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    /**
     * Every key is always written; a null field becomes "" except uploaddate, which falls back to
     * the current time in seconds at serialization, so a row loaded with a null date is sent with
     * the send time.
     */
    public JSONObject toJson() {
        JSONObject jsonItem = JsonUtils.newJsonObject();
        JsonUtils.putValue(jsonItem, "pft", pft == null ? "" : pft);
        JsonUtils.putValue(jsonItem, "pfp", pfp == null ? "" : pfp);
        JsonUtils.putValue(jsonItem, "did", did == null ? "" : did);
        JsonUtils.putValue(jsonItem, "ext1", ext1 == null ? "" : ext1);
        JsonUtils.putValue(jsonItem, "ext2", ext2 == null ? "" : ext2);
        JsonUtils.putValue(jsonItem, "appver", appver == null ? "" : appver);
        JsonUtils.putValue(jsonItem, "vercode", vercode == null ? "" : vercode);
        JsonUtils.putValue(jsonItem, "appcode", appcode == null ? "" : appcode);
        JsonUtils.putValue(jsonItem, "sex", sex == null ? "" : sex);
        JsonUtils.putValue(jsonItem, "uploaddate", uploaddate == null ? String.valueOf(DateUtil.currentTimeSeconds()) : uploaddate);
        JsonUtils.putValue(jsonItem, "uid", uid == null ? "" : uid);
        JsonUtils.putValue(jsonItem, "cnid", cnid == null ? "" : cnid);
        JsonUtils.putValue(jsonItem, "devId", devId == null ? "" : devId);
        return jsonItem;
    }

    @NonNull
    @Override
    public String toString() {
        // Prefixes the JSON form so log output shows what would be uploaded.
        return "LogItem=" + toJson();
    }

    /**
     * Maps book.from to the key names its recId is sent under; for example from 11 with recId "5"
     * and recGroupId "9" gives {"sort_id":"5","from_book_id":"9"}, and any value not listed, such
     * as 3, gives an empty object. Cases 9 and 11 share the sort_id key.
     */
    private static JSONObject buildBookParams(Book book) {
        JSONObject object = JsonUtils.newJsonObject();
        switch (book.from) {
            case 1:
                JsonUtils.putValue(object, "rec_id", book.recId == null ? "" : book.recId);
                JsonUtils.putValue(object, "group_id", book.recGroupId == null ? "" : book.recGroupId);
                JsonUtils.putValue(object, "item_id", book.recItemId == null ? "" : book.recItemId);
                break;
            case 2:
                JsonUtils.putValue(object, "search_id", book.recId == null ? "" : book.recId);
                break;
            case 6:
                JsonUtils.putValue(object, "push_id", book.recId == null ? "" : book.recId);
                break;
            case 7:
                JsonUtils.putValue(object, "topic_id", book.recId == null ? "" : book.recId);
                break;
            case 8://榜单
                JsonUtils.putValue(object, "rank_id", book.recId == null ? "" : book.recId);
                break;
            case 9:
                JsonUtils.putValue(object, "sort_id", book.recId == null ? "" : book.recId);
                break;
            case 11:
                JsonUtils.putValue(object, "sort_id", book.recId == null ? "" : book.recId);
                JsonUtils.putValue(object, "from_book_id", book.recGroupId == null ? "" : book.recGroupId);
                break;
            default:
                break;
        }
        return object;
    }

    /**
     * 打开APP
     */
    public static LogItem onOpenApp() {
        return new LogItem("1001", "1-1");
    }

    /**
     * 搜索
     */
    public static LogItem onSearch(String keyword, SearchWord searchWord) {
        // For keyword "a" and a SearchWord of word "ab" and type 1, did is "a", ext1 is "ab" and
        // ext2 is {"type":1}.
        JSONObject params = JsonUtils.newJsonObject();
        JsonUtils.putValue(params, "type", searchWord.type);
        return new LogItem("1002", "2-2", keyword, searchWord.word, params.toString());
    }

    /**
     * 跳转详情页
     */
    public static LogItem onOpenBookDetail(Book book) {
        // Same shape as onFlipPage; the two differ only in their pft and pfp codes.
        return new LogItem("1003", "1-3", String.valueOf(book.id), String.valueOf(book.from), buildBookParams(book).toString());
    }

    /**
     * 翻页
     */
    public static LogItem onFlipPage(Book book) {
        return new LogItem("1004", "1-4", String.valueOf(book.id), String.valueOf(book.from), buildBookParams(book).toString());
    }

    /**
     * 书籍阅读时长
     */
    public static LogItem bookReadTime(Book book, int period) {
        // Adds the period to the book params; from 2 with recId "s1" and period 30 gives
        // {"search_id":"s1","period":30}.
        JSONObject params = buildBookParams(book);
        JsonUtils.putValue(params, "period", period);
        return new LogItem("1004", "1-5", String.valueOf(book.id), String.valueOf(book.from), params.toString());
    }

    /**
     * 章节切换
     */
    public static LogItem onFlipChapter(Book book, Chapter chapter) {
        // Appends the chapter id, sort and vip flag after the source keys so chapter events carry
        // both.
        JSONObject params = buildBookParams(book);
        JsonUtils.putValue(params, "cid", chapter.id);
        JsonUtils.putValue(params, "sort", chapter.sort);
        JsonUtils.putValue(params, "vip", chapter.isVip);
        return new LogItem("1004", "1-6", String.valueOf(book.id), String.valueOf(book.from), params.toString());
    }

    /**
     * 离开阅读页
     */
    public static LogItem onLeaveRead(Book book, Chapter chapter) {
        // Builds the same params as onFlipChapter; only the pfp code differs.
        JSONObject params = buildBookParams(book);
        JsonUtils.putValue(params, "cid", chapter.id);
        JsonUtils.putValue(params, "sort", chapter.sort);
        JsonUtils.putValue(params, "vip", chapter.isVip);
        return new LogItem("1004", "2-6", String.valueOf(book.id), String.valueOf(book.from), params.toString());
    }

    /**
     * 添加书籍到书架
     */
    public static LogItem onAddBook2Shelf(Book book) {
        return new LogItem("1005", "2-7", String.valueOf(book.id), String.valueOf(book.from), buildBookParams(book).toString());
    }

    /**
     * 阅读页面底部横幅广告
     */
    public static LogItem readBottomBannerAd(String pfp, String did) {
        // The ad factories fix only pft; pfp and did come unchanged from the caller, so the caller
        // decides the event code.
        return new LogItem("1004", pfp, did, "", "");
    }

    /**
     * 阅读页章前广告
     */
    public static LogItem readChapterStartAd(String pfp, String did) {
        return new LogItem("1004", pfp, did, "", "");
    }

    /**
     * 阅读页章后广告
     */
    public static LogItem readChapterEndAd(String pfp, String did) {
        return new LogItem("1004", pfp, did, "", "");
    }

    /**
     * 阅读页插入广告
     */
    public static LogItem readChapterInsertAd(String pfp, String did) {
        return new LogItem("1004", pfp, did, "", "");
    }

    /**
     * 书架页面内嵌广告
     */
    public static LogItem shelfInnerAD(String type, String did) {
        // Here the caller's type becomes pfp under a different fixed pft.
        return new LogItem("1005", type, did, "", "");
    }

    /**
     * 阅读页面激励视频广告
     */
    public static LogItem readRewardAD(String pfp, String did) {
        return new LogItem("1004", pfp, did, "", "");
    }

    /**
     * 阅读页面激励视频广告
     */
    public static LogItem readRewardAD(String pfp, String did, String ext1) {
        // Same as the two-argument form but also records ext1.
        return new LogItem("1004", pfp, did, ext1, "");
    }

    /**
     * App启动页广告
     */
    public static LogItem splashAd(String type, String did) {
        return new LogItem("1001", type, did, "", "");
    }

    /**
     * App启动弹窗
     */
    public static LogItem appLaunchDialog(String type, Recommend recommend) {
        // Joins three ids with commas, so rec_id 3, group 4 and item 5 give "3,4,5";
        // String.valueOf writes a null id as "null".
        String did = String.valueOf(recommend.rec_id) + "," + String.valueOf(recommend.rec_group_id) + "," + String.valueOf(recommend.rec_item_id);
        return new LogItem("1001", type, did, "", "");
    }

    /**
     * is login failed log item
     */
    public boolean isLoginFailed() {
        // StaticsLogService uses this test to send such records with the guest uid instead of the
        // current user's.
        return "1001".equals(pft) && "1-11".equals(pfp);
    }
}
