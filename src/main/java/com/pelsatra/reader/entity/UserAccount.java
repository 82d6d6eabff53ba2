/*
 * Keeps the current user's identity and profile in one lazily created instance. The instance is
 * loaded from a per-user SharedPreferences file named "user_info_" plus the uid, while the last
 * uid and preferred sex live in the app-wide SettingsPrefs. login() runs a device login request
 * and, on success, chains a user-info request; only when both succeed are the pending credentials
 * copied into the live fields, persisted by saveUser() and reloadUserPrefs(), and announced on
 * EventBus. refreshUserInfo() and refreshFinance() update the saved profile or balance for the
 * session already in place. The public fields are not written through, so changes survive a
 * restart only after saveUser() or saveToken() runs.
 */
package com.pelsatra.reader.entity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import android.content.SharedPreferences;
import android.os.Message;

import com.fenbetec.ad.RewardTimer;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.MessageCodes;
import com.pelsatra.reader.common.PrefKeys;
import com.pelsatra.reader.common.rx.ApiObserver;
import com.pelsatra.reader.common.view.FirstRunDialog;
import com.pelsatra.reader.log.LogItem;
import com.pelsatra.reader.log.StaticsLogService;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.SettingsPrefs;
import com.pelsatra.reader.util.SharedPrefsUtils;
import com.pelsatra.reader.util.UtdidManager;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UserAccount implements MessageCodes, PrefKeys {

  /**
   * Set once by getInstance(); the static helpers and the login callbacks all work on this object
   * through getInstance().
   */
  private static UserAccount instance;
  public int uid;
  public String token;
  public int tokenTime;
  public String headUrl;
  public String nickname;
  public int sex;
  public int money;
  public int vipEnd; //vip过期时间
  public int readVipEnd = 0;//在线阅读vip过期时间
  public int msgCount;
  /**
   * Persisted by saveToken() together with the token, not by saveUser().
   */
  public boolean isVisitor;
  public int signDays;
  public String signDate;

  /**
   * Stored in SettingsPrefs rather than the per-user file, so one value is read back whatever the
   * uid is.
   */
  public int preferSex;

  /**
   * Hold the device-login result between the two chained requests in login(). They are written on
   * the io thread and copied into the live fields only after the user-info request succeeds, so a
   * failed second step leaves the current session unchanged.
   */
  private int pendingUid;
  private String pendingToken;
  private int pendingTokenTime;
  private boolean pendingIsVisitor;

  /**
   * Per-user preferences file; it has to be re-pointed whenever uid changes, or later saves land
   * in the previous user's file.
   */
  public SharedPreferences prefs;

  /**
   * Double-checked locking: the first caller builds the instance and fills it from storage.
   * last_uid is read first because it selects the file every other value comes from; a uid of 0
   * gives the file name user_info_0.
   */
  public static UserAccount getInstance() {
    if (instance == null) {
      synchronized (UserAccount.class) {
        if (instance == null) {
          instance = new UserAccount();
          instance.uid = SettingsPrefs.getInstance().getInt("last_uid");
          instance.prefs = SharedPrefsUtils.getPrefs("user_info_" + instance.uid);
          instance.token = SharedPrefsUtils.getString(instance.prefs, "user_token");
          instance.tokenTime = SharedPrefsUtils.getInt(instance.prefs, "user_token_time");
          instance.isVisitor = SharedPrefsUtils.getBoolean(instance.prefs, "KEY_IS_VISITOR");
          instance.headUrl = SharedPrefsUtils.getString(instance.prefs, "KEY_HEAD");
          instance.nickname = SharedPrefsUtils.getString(instance.prefs, "KEY_NICKNAME");
          instance.sex = SharedPrefsUtils.getInt(instance.prefs, "KEY_SEX");
          instance.money = SharedPrefsUtils.getInt(instance.prefs, "KEY_MONEY");
          instance.vipEnd = SharedPrefsUtils.getInt(instance.prefs, "KEY_VIP_END");
          instance.readVipEnd = SharedPrefsUtils.getInt(instance.prefs, "KEY_READ_VIP_END");
          instance.msgCount = SharedPrefsUtils.getInt(instance.prefs, "KEY_MSG");
          instance.signDays = SharedPrefsUtils.getInt(instance.prefs, "KEY_SIGN_DAYS");
          instance.signDate = SharedPrefsUtils.getString(instance.prefs, "KEY_SIGN_DATE");

          instance.preferSex = SettingsPrefs.getInstance().getInt("KEY_PREFER_SEX");
        }
      }
    }
    return instance;
  }

  /**
   * A uid of zero or below, which logout() produces, counts as a guest.
   */
  public static boolean isGuest() {
    return getInstance().uid <= 0;
  }

  /**
   * Re-opens the preferences file for the current uid, writes the token fields into it and posts a
   * Message with what 2147483646 so subscribers can react to the new session.
   */
  public void reloadUserPrefs() {
    UserAccount account = getInstance();
    account.prefs = SharedPrefsUtils.getPrefs("user_info_" + account.uid);

    saveToken();
    Message message = Message.obtain();
    message.what = 2147483646;
    EventBus.getDefault().post(message);
  }

  private static void saveToken() {
    UserAccount account = getInstance();
    SharedPrefsUtils.putString(account.prefs, "user_token", account.token);
    SharedPrefsUtils.putInt(account.prefs, "user_token_time", account.tokenTime);
    SharedPrefsUtils.putBoolean(account.prefs, "KEY_IS_VISITOR", account.isVisitor);
  }

  /**
   * Writes last_uid to SettingsPrefs and the profile fields into account.prefs, but not the token
   * fields. A caller that changes uid must re-point prefs first, as login's success path does. The
   * posted code 2147483644 is the one FinderFragment handles by refreshing the avatar.
   */
  public static void saveUser() {
    UserAccount account = getInstance();
    SettingsPrefs.getInstance().putInt3("last_uid", account.uid);
    SharedPrefsUtils.putString(account.prefs, "KEY_HEAD", account.headUrl);
    SharedPrefsUtils.putString(account.prefs, "KEY_NICKNAME", account.nickname);
    SharedPrefsUtils.putInt(account.prefs, "KEY_SEX", account.sex);
    SharedPrefsUtils.putInt(account.prefs, "KEY_MONEY", account.money);
    SharedPrefsUtils.putInt(account.prefs, "KEY_VIP_END", account.vipEnd);
    SharedPrefsUtils.putInt(account.prefs, "KEY_READ_VIP_END", account.readVipEnd);
    SharedPrefsUtils.putInt(account.prefs, "KEY_MSG", account.msgCount);
    SharedPrefsUtils.putInt(account.prefs, "KEY_SIGN_DAYS", account.signDays);
    SharedPrefsUtils.putString(account.prefs, "KEY_SIGN_DATE", account.signDate);

    SettingsPrefs.getInstance().putInt3("KEY_PREFER_SEX", account.preferSex);

    Message message = Message.obtain();
    message.what = 2147483644;
    EventBus.getDefault().post(message);
  }

  public void login(boolean forceTourist) {
    // Without a valid device id no request is made; 2147483615 is the same code every failure path
    // of login posts.
    if (!UtdidManager.hasValidDeviceId()) {
      EventBus.getDefault().post(Message.obtain(null, 2147483615));
      return;
    }

    int uid = 0;
    Map<String, String> params;
    // With forceTourist the params are built for uid 0, an empty token and token time 0 instead of
    // through the default builder.
    if (forceTourist) {
      params = ApiClient.buildRequestParamsForUid(0, "", 0, "/index/login_v0140/device_login", "");
    } else {
      params = ApiClient.buildRequestParams("/index/login_v0140/device_login", "");
    }
    // The device ids and uid are read back out of the built params only for logging; a missing or
    // non-numeric uid leaves 0.
    final String newDeviceId = params.get("deviceid");
    final String oldDeviceId = params.get("device_old");
    try {
      uid = Integer.parseInt(params.get("uid"));
    } catch (Exception e) {
      // do nothing
    }
    AppLog.logInfo("UUID", "请求登陆 旧deviceId: " + oldDeviceId + " 新deviceId: " + newDeviceId + " uid:" + uid);
    final int loginUid = uid;
    ApiClient.getAppApi().request("/index/login_v0140/device_login", params)
        .subscribeOn(Schedulers.io())
        .flatMap(new Function() {
          @Override
          public Object apply(Object response) throws Exception {
            return handleLoginResponse((String) response);
          }

          public ObservableSource<String> handleLoginResponse(String response) throws Exception {
            AppLog.logInfo("UUID", "登陆 返回信息: \n新deviceId: " + newDeviceId
                + " \n旧deviceId: " + oldDeviceId + " \nuid:" + loginUid);
            JSONObject json = JsonUtils.parseObject(response);
            String serverNo = JsonUtils.optString(json, "ServerNo");
            if ("SN000".equals(serverNo)) {
              JSONObject resultData = JsonUtils.optJSONObject(json, "ResultData");
              int status = JsonUtils.optInt(resultData, "status");
              // Under SN000 a status other than 1 skips handleErrorCode and falls through to the
              // failing observable below.
              if (status == 1) {
                pendingUid = JsonUtils.optInt(resultData, "uid");
                pendingToken = JsonUtils.optString(resultData, "token");
                pendingTokenTime = JsonUtils.optInt(resultData, "token_time");
                pendingIsVisitor = JsonUtils.optInt(resultData, "is_visitor") == 0;
                boolean isNewUser = JsonUtils.optInt(resultData, "is_newuser") == 1;
                boolean isRegister = JsonUtils.optInt(resultData, "register") == 1;
                int freeDay = JsonUtils.optInt(resultData, "freeday");
                FirstRunDialog.setNewUser(isNewUser);
                FirstRunDialog.setFreeDays(freeDay);

                LogItem logItem =
                    new LogItem("1001", (isRegister) ? "1-8" : "1-10", UtdidManager.getNewDeviceId());
                logItem.setUid("" + pendingUid);
                StaticsLogService.record(logItem);

                // Signed with the pending uid and token passed explicitly, because the live fields
                // still hold the previous session.
                Map<String, String> userParams = ApiClient
                    .buildRequestParamsForUid(pendingUid, pendingToken, pendingTokenTime,
                        "/index/user_v0200/index", "");
                return ApiClient.getAppApi().request("/index/user_v0200/index", userParams)
                    .subscribeOn(Schedulers.io());
              }
            } else {
              AppLog.logInfo("UUID", "登陆 返回信息失败");
              ApiClient.handleErrorCode(serverNo);
              StaticsLogService
                  .record(new LogItem("1001", "1-11", UtdidManager.getNewDeviceId()));
            }
            // Reached on a server error code or a status other than 1; the returned observable
            // records event 1-11 and fails, which routes control to onError below.
            FirstRunDialog.reset();
            return Observable
                .create(
                    new ObservableOnSubscribe<String>() {
                      @Override
                      public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                        StaticsLogService
                            .record(new LogItem("1001", "1-11", UtdidManager.getNewDeviceId()));
                        emitter.onError(new Throwable());
                      }
                    });
          }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ApiObserver() {
          @Override
          public void onNext(Object response) {
            handleUserInfo((String) response);
          }

          // Runs on the main thread. The order matters: the live fields take the pending
          // credentials, parseUserConfig reads resultData, prefs is re-pointed to the new uid's
          // file before saveUser() writes to it, and reloadUserPrefs() then stores the token there
          // and posts its code.
          public void handleUserInfo(String response) {
            JSONObject json = JsonUtils.parseObject(response);
            String serverNo = JsonUtils.optString(json, "ServerNo");
            if ("SN000".equals(serverNo)) {
              JSONObject resultData = JsonUtils.optJSONObject(json, "ResultData");
              int status = JsonUtils.optInt(resultData, "status");
              if (status == 1) {
                UserAccount userAccount = UserAccount.getInstance();
                userAccount.uid = pendingUid;
                userAccount.token = pendingToken;
                userAccount.tokenTime = pendingTokenTime;
                userAccount.isVisitor = pendingIsVisitor;

                AppLog.logInfo("UUID", "登录成功 user.uid: " + userAccount.uid);

                SettingsPrefs.getInstance().setForceLogin(false);
                ApiParser.parseUserConfig(resultData);
                userAccount.prefs = SharedPrefsUtils.getPrefs("user_info_" + userAccount.uid);
                UserAccount.saveUser();
                RewardTimer.scheduleExpiryCheck();
                reloadUserPrefs();
                return;
              }
            } else {
              AppLog.logInfo("UUID", "登陆失败");
              ApiClient.handleErrorCode(serverNo);
            }
            // A failed user-info step resets the first-run dialog state and posts the failure
            // code; the pending values stay unused.
            FirstRunDialog.reset();
            EventBus.getDefault().post(Message.obtain(null, 2147483615));
          }

          @Override
          public void onError(Throwable e) {
            EventBus.getDefault().post(Message.obtain(null, 2147483615));
            StaticsLogService.record(new LogItem("1001", "1-11", UtdidManager.getNewDeviceId()));
          }
        });
  }

  /**
   * Resets last_uid and the in-memory uid to 0, which makes isGuest() true; nothing else is
   * cleared here.
   */
  public void logout() {
    SettingsPrefs.getInstance().putInt3("last_uid", 0);
    uid = 0;
  }

  /**
   * Unlike login(), keeps uid and prefs as they are, so the refreshed profile is saved into the
   * current user's file. Its error path only passes the code to handleErrorCode and posts no
   * failure event.
   */
  public static void refreshUserInfo() {
    Map<String, String> params =
        ApiClient.buildRequestParams("/index/user_v0200/index", "");
    ApiClient.getAppApi().request("/index/user_v0200/index", params)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ApiObserver() {
          @Override
          public void onNext(Object response) {
            handleUserInfo((String) response);
          }

          public void handleUserInfo(String response) {
            JSONObject json = JsonUtils.parseObject(response);
            String serverNo = JsonUtils.optString(json, "ServerNo");
            if ("SN000".equals(serverNo)) {
              JSONObject resultData = JsonUtils.optJSONObject(json, "ResultData");
              int status = JsonUtils.optInt(resultData, "status");
              if (status == 1) {
                ApiParser.parseUserConfig(resultData);
                UserAccount.saveUser();
                RewardTimer.scheduleExpiryCheck();
              }
            } else {
              ApiClient.handleErrorCode(serverNo);
            }
          }
        });
  }

  /**
   * Takes only money from the finance response; saveUser() then rewrites the whole profile and
   * posts 2147483644.
   */
  public void refreshFinance() {
    Map<String, String> params =
        ApiClient.buildRequestParams("/index/user_v0200/finance", "");
    ApiClient.getAppApi().request("/index/user_v0200/finance", params)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ApiObserver() {
          @Override
          public void onNext(Object response) {
            handleFinance((String) response);
          }

          public void handleFinance(String response) {
            JSONObject json = JsonUtils.parseObject(response);
            String serverNo = JsonUtils.optString(json, "ServerNo");
            if ("SN000".equals(serverNo)) {
              JSONObject resultData = JsonUtils.optJSONObject(json, "ResultData");
              int status = JsonUtils.optInt(resultData, "status");
              if (status == 1) {
                UserAccount account = UserAccount.getInstance();
                account.money = JsonUtils.optInt(resultData, "money");
                UserAccount.saveUser();
              }
            } else {
              ApiClient.handleErrorCode(serverNo);
            }
          }
        });
  }
}
