/*
 * String constants for preference keys, statistics event names, cache slots and account and
 * reading settings. Fonts and share text are here too. GlobalApp implements this interface so it
 * can use keys such as PREF_EXT_DATE without qualifying them, and gets the ApiEndpoints members as
 * well. SONG_TYPEFACE and SHARE_APP_TEXT are not compile-time constants. Reading either one
 * initialises the interface, which calls GlobalApp.getAppContext, so that must not happen before
 * GlobalApp.onCreate has set its instance.
 */
package com.pelsatra.reader.common;

import android.graphics.Typeface;

import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiEndpoints;

public interface PrefKeys extends ApiEndpoints {
    String PREF_READ_GUIDE = "READ_GUIDE";
    String PREF_READ_DATE = "READ_DATE";
    String PREF_READ_TIME = "READ_TIME";
    /**
     * reportUsageTime reads the stored per-day usage total under this key.
     */
    String PREF_EXT_TIME = "EXT_TIME";
    String PREF_WEEK_OF_YEAR = "WEEK_OF_YEAR";
    /**
     * Holds the yyyyMMdd day that the PREF_EXT_TIME total belongs to; a different day makes
     * reportUsageTime drop the stored total.
     */
    String PREF_EXT_DATE = "EXT_DATE";
    String PREF_WEEK_READ_TIMES = "WEEK_READ_TIMES";

    String PREF_LAST_ACCESS_DATE = "LAST_ACCESS_DATE";

    /**
     * Plain string values are inlined by the compiler, so reading them does not initialise this
     * interface.
     */
    String PREF_CACHE_TIME = "cache_time";
    String PREF_CACHE_CONTENT = "cache_content";
    String PREF_CACHE_FILE = "cache_file";

    String PREF_BOOK_SHELF_REC = "book_shelf_rec";

    String PREF_SEARCH_REC = "search_rec_120";
    String PREF_SEARCH_REC_TIME = "search_rec_time";
    String PREF_SEARCH_SORT = "search_sort_120";

    // 排行榜内容缓存设置
    String PREF_BOY_RANK_1 = "boy_rank_1";
    String PREF_BOY_RANK_2 = "boy_rank_2";
    String PREF_BOY_RANK_3 = "boy_rank_3";
    String PREF_BOY_RANK_4 = "boy_rank_4";
    String PREF_GIRL_RANK_1 = "girl_rank_1";
    String PREF_GIRL_RANK_2 = "girl_rank_2";

    // 激励视频广告统计
    String UMEVT_REWARD_VIDEO_VIEW_SHOW = "umevt_tt_reward_video_view_show";
    String UMEVT_REWARD_VIDEO_VIEW_HIDE = "umevt_tt_reward_video_view_hide";
    String UMEVT_REWARD_VIDEO_VIEW_OPEN = "umevt_tt_reward_video_view_open";
    String UMEVT_REWARD_VIDEO_SUCCESS = "umevt_tt_reward_video_reward_success";
    String UMEVT_REWARD_VIDEO_CANCELED = "umevt_tt_reward_video_reward_canceled";
    String UMEVT_REWARD_VIDEO_FAILED = "umevt_tt_reward_video_reward_failed";

    String UMEVT_READ_BOOK = "umevt_read_book";
    String UMEVT_BOOK_DETAIL = "umevt_book_detail";
    String UMEVT_ADD_SHELF = "umevt_add_shelf";

    String PREF_GIRL_RANK_3 = "girl_rank_3";

    String PREF_GIRL_RANK_4 = "girl_rank_4";

    String PREF_BOY_SORT = "boy_sort";
    String PREF_BOY_SORT_TIME = "boy_sort_time";

    String PREF_GIRL_SORT = "girl_sort";
    String PREF_GIRL_SORT_TIME = "girl_sort_time";

    /**
     * Prefix keys; a caller appends its own suffix to form the full key.
     */
    String PREF_SORT_CONDITION_PREFIX = "sort_condition_";
    String PREF_CACHE_SORT_PREFIX = "cache_sort_";

    // 发现内容的缓存
    String PREF_CACHE_FINDER = "cache_finder";
    String PREF_CACHE_FINDER_TIME = "cache_finder_time";

    // 热门推荐内容缓存
    String PREF_HOT_REC_TIME = "hot_rec_time";
    String PREF_CACHE_HOT_REC = "cache_hot_rec";

    String PREF_BOY_REC_TIME = "boy_rec_time";
    String PREF_CACHE_BOY_REC = "cache_boy_rec";

    String PREF_GIRL_REC_TIME = "girl_rec_time";
    String PREF_CACHE_GIRL_REC = "cache_girl_rec";

    String PREF_CACHE_APP_LAUNCH = "cache_app_launch";

    String SN_CODE = "SN000";

    // 广告监控
    String SPLASH_AD_FETCH = "splash_ad_fetch";
    String SPLASH_AD_SHOW = "splash_ad_show";
    String SPLASH_AD_CLICK = "splash_ad_click";
    String AD_CREATIVE_RENDER = "ad_creative_render";

    String UMEVT_API_RET = "umevt_api_ret";
    String UMEVT_DIR_FAILED = "umevt_dir_failed";
    String UMEVT_CONTENT_FAILED = "umevt_content_failed";
    String UMEVT_GET_AD_DATA_FAILED = "umevt_get_ad_data_failed";

    /**
     * Loaded from assets once when the interface is initialised; createFromAsset throws if the
     * font file is missing, so the failure shows up at first access.
     */
    Typeface SONG_TYPEFACE = Typeface.createFromAsset(GlobalApp.getAppContext()
            .getAssets(), "fonts/FandolSong-Bold-Min.ttf");

    // 分享
    String SHARE_APP_TEXT = "闹书荒？又无聊？快来和我一起下载" + GlobalApp.getAppContext().getString(R.string.app_name) + "！";
    /**
     * A literal constant; unlike SHARE_APP_TEXT, using it needs no application context.
     */
    String SHARE_BOOK_TEXT = "我发现了一本有趣的小说，快来陪我一起看哇~";

    String PREF_GLOBAL_SETTINGS = "global_settings";
    /**
     * Prefix for per-user keys, combined with a user-specific suffix.
     */
    String PREF_USER_INFO_PREFIX = "user_info_";

    String PREF_LAST_UID = "last_uid";
    String PREF_USER_TOKEN = "user_token";
    String PREF_USER_TOKEN_TIME = "user_token_time";
    /**
     * The KEY_ values repeat their field names exactly, so renaming a field does not change the
     * stored key unless the string changes too.
     */
    String KEY_IS_VISITOR = "KEY_IS_VISITOR";
    String KEY_PREFER_SEX = "KEY_PREFER_SEX";
    String KEY_PREFER_SEX_FIRST_SET = "KEY_PREFER_SEX_FIRST_SET";
    String KEY_HEAD = "KEY_HEAD";
    String KEY_NICKNAME = "KEY_NICKNAME";
    String KEY_SEX = "KEY_SEX";
    String KEY_MONEY = "KEY_MONEY";
    String KEY_VIP_END = "KEY_VIP_END";
    String KEY_READ_VIP_END = "KEY_READ_VIP_END";
    String KEY_MSG = "KEY_MSG";
    String KEY_SIGN_DAYS = "KEY_SIGN_DAYS";
    String KEY_SIGN_DATE = "KEY_SIGN_DATE";

    // 阅读设置
    String KEY_BACKGROUND = "KEY_BACKGROUND";
    String KEY_NIGHT_MODE = "KEY_NIGHT_MODE";
    String KEY_TEXT_SIZE = "KEY_TEXT_SIZE";
    String KEY_FLIP_MODE = "KEY_FLIP_MODE";
    String KEY_LINE_SPACE = "KEY_LINE_SPACE";

    // 最近一次停留在书架页面的时间
    String PREF_SHELF_TIME = "SHELF_TIME";
}
