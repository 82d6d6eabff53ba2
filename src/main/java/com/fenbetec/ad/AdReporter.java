/*
 * Turns ad events (load, show, click, finish and reward stages) for numeric slot id strings into
 * LogItem factory calls, each carrying an event code and the plan id as a string. Show events use
 * codes starting "5-", clicks "6-", loads "3-" and finishes "4-". The second part depends on the
 * slot group: "4" gets 1, "8" gets 2, "9"–"14", "18" and "19" get 3, "1" gets 4, "20" gets 5 and
 * "17" gets 6. An item is recorded through StaticsLogService only when GlobalApp.sDebugEnabled is
 * true. getSlotName maps slot ids to display labels for AdPosition's log lines.
 */
package com.fenbetec.ad;

import android.text.TextUtils;

import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.log.LogItem;
import com.pelsatra.reader.log.StaticsLogService;

public class AdReporter {

    /**
     * An empty slot or a null plan returns without logging. Slots outside the listed groups, such
     * as "2" or "15", build no item. Example: adPos "9" with plan id 42 gives
     * readChapterEndAd("6-3", "42").
     */
    public static void reportAdClick(String adPos, AdPlan plan) {
        if (TextUtils.isEmpty(adPos) || plan == null)
            return;
        LogItem logItem = null;
        int id = plan.getId();
        if ("4".equals(adPos)) {
            logItem = LogItem.readBottomBannerAd("6-1", String.valueOf(id));
        } else if ("8".equals(adPos)) {
            logItem = LogItem.readChapterStartAd("6-2", String.valueOf(id));
        } else if ("14".equals(adPos)
                || "13".equals(adPos)
                || "12".equals(adPos)
                || "10".equals(adPos)
                || "9".equals(adPos)
                || "11".equals(adPos)) {
            logItem = LogItem.readChapterEndAd("6-3", String.valueOf(id));
        } else if ("1".equals(adPos)) {
            logItem = LogItem.splashAd("6-4", String.valueOf(id));
        } else if ("20".equals(adPos)) {
            logItem = LogItem.shelfInnerAD("6-5", String.valueOf(id));
        } else if ("17".equals(adPos)) {
            logItem = LogItem.readChapterInsertAd("6-6", String.valueOf(id));
        } else if ("18".equals(adPos)
                || "19".equals(adPos)) {
            logItem = LogItem.readChapterEndAd("6-3", String.valueOf(id));
        }
        // The item is built either way but recorded only when debugging is enabled.
        if (logItem != null && GlobalApp.sDebugEnabled)
            StaticsLogService.record(logItem);
    }

    /**
     * plan must be non-null, since getId runs before any check. Only slot "15" yields an item,
     * with code "6-8".
     */
    public static void reportRewardShow(String adPos, AdPlan plan) {
        int id = plan.getId();
        LogItem logItem = null;
        if ("15".equals(adPos)) {
            logItem = LogItem.readRewardAD("6-8", String.valueOf(id));
        }
        if (logItem != null && GlobalApp.sDebugEnabled) {
            StaticsLogService.record(logItem);
        }
    }

    /**
     * Has no slot argument; time becomes the third argument as a decimal string, so 30 gives "30".
     */
    public static void reportRewardPlay(AdPlan plan, int time) {
        int id = plan.getId();
        LogItem logItem = LogItem.readRewardAD("5-9", String.valueOf(id), time + "");
        if (logItem != null && GlobalApp.sDebugEnabled) {
            StaticsLogService.record(logItem);
        }
    }

    /**
     * Has no slot argument and always builds the "6-7" reward item; plan must be non-null.
     */
    public static void reportRewardClose(AdPlan plan) {
        int id = plan.getId();
        LogItem logItem = LogItem.readRewardAD("6-7", String.valueOf(id));
        if (logItem != null && GlobalApp.sDebugEnabled) {
            StaticsLogService.record(logItem);
        }
    }

    /**
     * Always builds the "5-7" reward item; plan must be non-null.
     */
    public static void reportRewardComplete(AdPlan plan) {
        int id = plan.getId();
        LogItem logItem = LogItem.readRewardAD("5-7", String.valueOf(id));
        if (logItem != null && GlobalApp.sDebugEnabled) {
            StaticsLogService.record(logItem);
        }
    }

    /**
     * Same slot grouping as reportAdClick, with "15" added for reward video exposures.
     */
    public static void reportAdShow(String adPos, AdPlan plan) {
        if (TextUtils.isEmpty(adPos) || plan == null)
            return;
        LogItem logItem = null;
        int id = plan.getId();
        if ("4".equals(adPos)) {
            logItem = LogItem.readBottomBannerAd("5-1", String.valueOf(id));
        } else if ("8".equals(adPos)) {
            logItem = LogItem.readChapterStartAd("5-2", String.valueOf(id));
        } else if ("14".equals(adPos)
                || "13".equals(adPos)
                || "12".equals(adPos)
                || "10".equals(adPos)
                || "9".equals(adPos)
                || "11".equals(adPos)) {
            logItem = LogItem.readChapterEndAd("5-3", String.valueOf(id));
        } else if ("1".equals(adPos)) {
            logItem = LogItem.splashAd("5-4", String.valueOf(id));
        } else if ("20".equals(adPos)) {
            logItem = LogItem.shelfInnerAD("5-5", String.valueOf(id));
        } else if ("17".equals(adPos)) {
            logItem = LogItem.readChapterInsertAd("5-6", String.valueOf(id));
        } else if ("18".equals(adPos)
                || "19".equals(adPos)) {
            logItem = LogItem.readChapterEndAd("5-3", String.valueOf(id));
        } else if ("15".equals(adPos)) {
            logItem = LogItem.readRewardAD("5-8", String.valueOf(id));
        }
        if (logItem != null && GlobalApp.sDebugEnabled)
            StaticsLogService.record(logItem);
    }

    /**
     * Uses the same grouping with "3-" codes; slot "15" gets "3-7".
     */
    public static void reportAdLoad(String adPos, AdPlan plan) {
        if (TextUtils.isEmpty(adPos) || plan == null)
            return;
        LogItem logItem = null;
        int id = plan.getId();
        if ("4".equals(adPos)) {
            logItem = LogItem.readBottomBannerAd("3-1", String.valueOf(id));
        } else if ("8".equals(adPos)) {
            logItem = LogItem.readChapterStartAd("3-2", String.valueOf(id));
        } else if ("14".equals(adPos)
                || "13".equals(adPos)
                || "12".equals(adPos)
                || "10".equals(adPos)
                || "9".equals(adPos)
                || "11".equals(adPos)) {
            logItem = LogItem.readChapterEndAd("3-3", String.valueOf(id));
        } else if ("1".equals(adPos)) {
            logItem = LogItem.splashAd("3-4", String.valueOf(id));
        } else if ("20".equals(adPos)) {
            logItem = LogItem.shelfInnerAD("3-5", String.valueOf(id));
        } else if ("17".equals(adPos)) {
            logItem = LogItem.readChapterInsertAd("3-6", String.valueOf(id));
        } else if ("18".equals(adPos)
                || "19".equals(adPos)) {
            logItem = LogItem.readChapterEndAd("3-3", String.valueOf(id));
        } else if ("15".equals(adPos)) {
            logItem = LogItem.readRewardAD("3-7", String.valueOf(id));
        }
        if (logItem != null && GlobalApp.sDebugEnabled)
            StaticsLogService.record(logItem);
    }

    /**
     * Uses the same grouping with "4-" codes; slot "15" gets "4-7".
     */
    public static void reportAdFinish(String adPos, AdPlan plan) {
        if (TextUtils.isEmpty(adPos) || plan == null)
            return;
        LogItem logItem = null;
        int id = plan.getId();
        if ("4".equals(adPos)) {
            logItem = LogItem.readBottomBannerAd("4-1", String.valueOf(id));
        } else if ("8".equals(adPos)) {
            logItem = LogItem.readChapterStartAd("4-2", String.valueOf(id));
        } else if ("14".equals(adPos)
                || "13".equals(adPos)
                || "12".equals(adPos)
                || "10".equals(adPos)
                || "9".equals(adPos)
                || "11".equals(adPos)) {
            logItem = LogItem.readChapterEndAd("4-3", String.valueOf(id));
        } else if ("1".equals(adPos)) {
            logItem = LogItem.splashAd("4-4", String.valueOf(id));
        } else if ("20".equals(adPos)) {
            logItem = LogItem.shelfInnerAD("4-5", String.valueOf(id));
        } else if ("17".equals(adPos)) {
            logItem = LogItem.readChapterInsertAd("4-6", String.valueOf(id));
        } else if ("18".equals(adPos)
                || "19".equals(adPos)) {
            logItem = LogItem.readChapterEndAd("4-3", String.valueOf(id));
        } else if ("15".equals(adPos)) {
            logItem = LogItem.readRewardAD("4-7", String.valueOf(id));
        }
        if (logItem != null && GlobalApp.sDebugEnabled)
            StaticsLogService.record(logItem);
    }

    /**
     * Returns a Chinese label for ids "1"–"15" and "17"–"20".
     */
    public static String getSlotName(String slotName) {
        if (slotName != null) {
            if ("1".equals(slotName)) {
                return "开屏";
            }

            if ("2".equals(slotName)) {
                return "书架通栏";
            }

            if ("3".equals(slotName)) {
                return "搜索通栏";
            }

            if ("4".equals(slotName)) {
                return "阅读通栏";
            }

            if ("5".equals(slotName)) {
                return "书籍详情通栏";
            }

            if ("6".equals(slotName)) {
                return "精选信息流1";
            }

            if ("7".equals(slotName)) {
                return "精选信息流2";
            }

            if ("8".equals(slotName)) {
                return "阅读章节首页";
            }

            if ("9".equals(slotName)) {
                return "阅读章节末页左图右文";
            }

            if ("10".equals(slotName)) {
                return "阅读章节末页三小图";
            }

            if ("11".equals(slotName)) {
                return "阅读章节末页纯图片";
            }

            if ("12".equals(slotName)) {
                return "阅读章节末页文字浮层";
            }

            if ("13".equals(slotName)) {
                return "阅读章节末页双图双文";
            }

            if ("14".equals(slotName)) {
                return "阅读章节末页头条信息流";
            }

            if ("15".equals(slotName)) {
                return "阅读激励位置";
            }

            if ("17".equals(slotName)) {
                return "阅读章节内插页";
            }

            if ("18".equals(slotName)) {
                return "阅读章节末页-横幅";
            }

            if ("19".equals(slotName)) {
                return "阅读章节末页-大图";
            }

            if ("20".equals(slotName)) {
                return "书架书形广告";
            }
        }
        // Anything else, including "16" and null, comes back unchanged, so a null input gives
        // null.
        return slotName;
    }
}
