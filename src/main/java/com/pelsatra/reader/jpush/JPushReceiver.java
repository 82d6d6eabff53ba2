/*
 * Handles broadcasts from the JPush SDK and reports this device's registration id to the app
 * server. onReceive dispatches on the intent action: a registration event triggers
 * reportRegistrationId, an opened notification goes through handleOpenedNotification to
 * routeNotification, and the other actions are only logged or ignored. routeNotification turns the
 * extras JSON into a Recommend. It opens that Recommend at once when the app is in the foreground;
 * otherwise it ensures MainActivity is running and posts the Recommend as a sticky EventBus
 * message. The static registered flag is shared by every call, so the server mapping is sent until
 * it succeeds and then no more in this process.
 */
package com.pelsatra.reader.jpush;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.pelsatra.reader.MainActivity;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.common.NightModeSource;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.util.AppInfo;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.JsonUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver implements NightModeSource {
    /**
     * Set only after the server confirms the mapping; volatile so the write made inside the
     * observer callback is seen by later callers on other threads.
     */
    private static volatile boolean registered;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        Bundle bundle = intent.getExtras();
        // Every branch below reads from the extras, so a broadcast without them is ignored.
        if (bundle == null) return;
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
            AppLog.logInfo("M-JIGUANG-JPush", "regId = " + regId);
            // The logged regId is not passed on; reportRegistrationId reads the id again from
            // JPushInterface.
            reportRegistrationId();
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
            AppLog.logInfo("M-JIGUANG-JPush", "notifactionId = " + notifactionId);
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            handleOpenedNotification(context, intent);
        } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
        } else if("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
            //连接状态改变
            boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
            AppLog.logInfo("M-JIGUANG-JPush", "connected = " + connected);
        }
    }

    /**
     * When extras are present, routeNotification decides what to open. The MainActivity fallback
     * below is reached only when there are no extras, and only if the app is in the background.
     */
    private void handleOpenedNotification(Context context, Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                routeNotification(context, extras);
                return;
            }
        }
        if (!GlobalApp.isInForeground()) {
            Intent main = new Intent(context, MainActivity.class);
            // NEW_TASK is required because a receiver context is not an activity; CLEAR_TOP brings
            // an existing MainActivity forward and closes the activities above it.
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(main);
        }
    }

    private void routeNotification(Context context, Bundle extras) {
        int notificationId = extras.getInt("cn.jpush.android.NOTIFICATION_ID", 0);
        AppLog.logInfo("M-JIGUANG-JPush", "notificationId = " + notificationId);
        Recommend notifyRec = null;
        JSONObject json = JsonUtils.parseObject(extras.getString("cn.jpush.android.EXTRA"));
        // The "t" field of the extras JSON selects which kind of Recommend is built and which keys
        // are read.
        int pushType = JsonUtils.optInt(json, "t");
        if (pushType == 12) {
            notifyRec = new Recommend(2);
            notifyRec.index = JsonUtils.optString(json, "ht");
            notifyRec.path = JsonUtils.optString(json, "pt");
            // This flag is inverted compared with the others: pagefresh is true when "ps" is 0,
            // while the share flags are true when their value is 1.
            notifyRec.pagefresh = JsonUtils.optInt(json, "ps") == 0;
            notifyRec.share = JsonUtils.optInt(json, "is") == 1;
            notifyRec.shareUrl = JsonUtils.optString(json, "su");
            notifyRec.shareType = JsonUtils.optInt(json, "st");
            notifyRec.sharefresh = JsonUtils.optInt(json, "if") == 1;

            notifyRec.shareTitle = JsonUtils.optString(json, "title");
            notifyRec.shareDesc = JsonUtils.optString(json, "desc");
            notifyRec.shareImg = JsonUtils.optString(json, "img");
        } else if (pushType == 13) {
            notifyRec = new Recommend(1);
            notifyRec.readflag = 1;
            int cid = JsonUtils.optInt(json, "cid");
            // Set one below "cid" and clamped at zero. For example, cid 5 gives lastOrder 4, and
            // cid 0 gives max(0, -1) = 0.
            notifyRec.book.lastOrder = Math.max(0, cid - 1);
            notifyRec.book.id = JsonUtils.optInt(json, "bid");
            notifyRec.book.from = 6;
            notifyRec.book.recId = String.valueOf(notificationId);
        } else if (pushType == 14) {
            notifyRec = new Recommend(1);
            notifyRec.book.id = JsonUtils.optInt(json, "bid");
            notifyRec.book.from = 6;
            notifyRec.book.recId = String.valueOf(notificationId);
        } else if (pushType == 15) {
            notifyRec = new Recommend(6);
            notifyRec.topicInfo.id = JsonUtils.optInt(json, "zid");
            // The topic and sort branches store the literal 6 as recId, unlike the book branches,
            // which store the notification id.
            notifyRec.topicInfo.recId = String.valueOf(6);
        } else if (pushType == 16) {
            notifyRec = new Recommend(7);
            notifyRec.sortInfo.pid = JsonUtils.optInt(json, "pid");
            notifyRec.sortInfo.sid = JsonUtils.optInt(json, "sid");
            notifyRec.sortInfo.title = JsonUtils.optString(json, "title");
            notifyRec.sortInfo.recId = String.valueOf(6);
        } else if (pushType == 18) {
            notifyRec = new Recommend(3);
            notifyRec.url = JsonUtils.optString(json, "url");
        }

        // For any "t" value not matched above, notifyRec stays null and is still handed on.
        if (GlobalApp.isInForeground()) {
            Recommend.onClick(context, notifyRec);
        } else {
            try {
                boolean needStartMain = true;
                ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                // Scans up to 100 running tasks. If any task has a top activity from this package,
                // the app already has a live task, so MainActivity is not started again.
                List<ActivityManager.RunningTaskInfo> taskinfo = am.getRunningTasks(100);
                for (ActivityManager.RunningTaskInfo task : taskinfo) {
                    String packageName = context.getPackageName();
                    if (packageName != null && packageName.equals(task.topActivity.getPackageName())) {
                        needStartMain = false;
                    }
                }
                if (needStartMain) {
                    Intent main = new Intent(context, MainActivity.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(main);
                }
                // Posted after the optional launch, and sticky, so a subscriber that registers
                // later, such as a MainActivity still starting up, still receives the Recommend.
                Message msg = Message.obtain();
                msg.what = 2147483635;
                msg.obj = notifyRec;
                EventBus.getDefault().postSticky(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the report only for a logged-in user with a non-empty registration id that has not
     * already been reported. Once a report succeeds, further calls do nothing.
     */
    public static void reportRegistrationId() {
        String regId = JPushInterface.getRegistrationID(GlobalApp.getAppContext());
        if (!UserAccount.isGuest() && !TextUtils.isEmpty(regId) && !registered) {
            final JSONObject json = JsonUtils.newJsonObject();
            JsonUtils.putValue(json, "jpushid", regId);
            ApiClient.getRequest("/index/push/user_mapping",
                    ApiClient.buildRequestParams("/index/push/user_mapping", ApiClient.base64Json(json)))
                    .subscribe(new BaseObserver() {
                        @Override
                        public void onNext(Object value) {
                            JSONObject resp = JsonUtils.parseObject((String)value);
                            // Only a "SN000" ServerNo together with ResultData.status 1 counts as
                            // success. Any other reply leaves registered false, so a later call
                            // tries again.
                            if ("SN000".equals(JsonUtils.optString(resp, "ServerNo"))) {
                                JSONObject result = JsonUtils.optJSONObject(resp, "ResultData");
                                if (JsonUtils.optInt(result, "status") == 1) {
                                    registered = true;
                                    AppLog.logInfo("JIGUANG-JPush", "RegID上报成功！");
                                }
                            }
                        }
                    });
        }
    }

    public static void bindUserAlias() {
        // Uses the user's uid as the alias; sequence 0 tells this operation apart from updateTags,
        // which uses sequence 1.
        JPushInterface.setAlias(GlobalApp.getAppContext(), 0, String.valueOf(GlobalApp.getUserInfo().uid));
    }

    public static void updateTags() {
        // The tag set holds a fixed version string and the distribution channel, and it replaces
        // whatever tags were set before.
        Set<String> tags = new HashSet<>();
        tags.add("1.4.5");
        tags.add(AppInfo.getChannel());
        JPushInterface.setTags(GlobalApp.getAppContext(), 1, tags);
    }
}
