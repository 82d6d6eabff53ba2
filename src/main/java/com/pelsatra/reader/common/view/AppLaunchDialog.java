/*
 * Fetches popup recommendations at app launch and picks the first one whose stored show and click
 * record still allows it. It then downloads that item's cover and shows it as a centred picture
 * dialog. requestRecommend fills recommendList and calls selectRecommend. selectRecommend sets the
 * shared recommend and shownIndex fields and, through shouldShow, starts an ImageDownloadTask;
 * when the download finishes, a message to handler sets the picture and calls show. show removes
 * the shown candidate and updates its stored counters, and both buttons dismiss and call
 * selectRecommend again, so candidates are offered one after another until none qualifies.
 */
package com.pelsatra.reader.common.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.rx.ApiObserver;
import com.pelsatra.reader.entity.LaunchDialog;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.log.LogItem;
import com.pelsatra.reader.log.StaticsLogService;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.DisplayUtils;
import com.pelsatra.reader.util.JsonUtils;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class AppLaunchDialog extends AlertDialog {

    /**
     * Set only when the dialog is built from an Activity; while it stays null, the handler never
     * calls show, so the dialog cannot appear.
     */
    private Activity activity = null;
    private final View rootView;
    private ImageView picView;
    /**
     * The candidate most recently parsed by selectRecommend; show, recordShow and the click
     * handler all act on it, so it must be set before the dialog is shown.
     */
    private Recommend recommend;
    /**
     * Written by ImageDownloadTask on a background thread and read by handler on the thread that
     * created the dialog.
     */
    private Bitmap bitmap;
    /**
     * Pending candidate JSON objects from the popup response; each one shown is removed in show,
     * so later selections skip it.
     */
    private ArrayList<JSONObject> recommendList = new ArrayList<JSONObject>() {};

    public AppLaunchDialog(Context context) {
        super(context);
        setCancelable(true);

        if (context instanceof Activity) {
            activity = (Activity) context;
        }

        // Inflated once here and installed in show through window.setContentView, after
        // super.show.
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_app_launch_dialog, null, false);
        picView = (ImageView) rootView.findViewById(R.id.app_launch_pic);
        picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recommend is null when no candidate parsed, and then a tap only dismisses and
                // moves on.
                if (recommend != null) {
                    LaunchDialog AppLaunchDialogEntity = GlobalApp.getInstance().getDataManager().getBookshelf(recommend.rec_item_id);
                    if (AppLaunchDialogEntity != null) {
                        // Marks the stored record for this item as clicked before it is saved, so
                        // later showDialog checks on that record see the click.
                        AppLaunchDialogEntity.setClick_flag(true);
                    }
                    GlobalApp.getInstance().getDataManager().saveBookshelf(AppLaunchDialogEntity);
                    Recommend.onClick(getContext(), recommend);
                    try {
                        StaticsLogService.recordImmediate(LogItem.appLaunchDialog("2-12", recommend));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                dismiss();
                // Moves on to the next remaining candidate; show already removed this one, so it
                // is not picked again.
                selectRecommend();
            }
        });

        rootView.findViewById(R.id.app_launch_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                selectRecommend();
            }
        });
    }

    @Override
    public void show() {
        // The content view, size and background are set after super.show, replacing what
        // AlertDialog installs when it is shown.
        super.show();
        Window window = getWindow();
        window.setContentView(rootView);
        window.setDimAmount(0.4f);
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Width leaves a 45 dp margin on each side; if dpToPx(45) gives 135 on a 1080 px wide
            // screen, the width is 1080 − 270 = 810.
            lp.width = DisplayUtils.getScreenWidth() - DensityUtil.dpToPx(45.0f) * 2;

            // Height leaves 110 dp above and 115 dp below; at 3 px per dp on a 1920 px screen that
            // is 1920 − 330 − 345 = 1245.
            lp.height = DisplayUtils.getScreenHeight() - DensityUtil.dpToPx(110.0f) - DensityUtil.dpToPx(115.0f);
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        window.setBackgroundDrawable(new ColorDrawable(0));
        if (recommendList != null && recommendList.size() > 0) {
            // Drops the candidate selectRecommend chose so the next selection starts from the
            // rest; this relies on shownIndex still pointing at that entry, so nothing may change
            // recommendList between selectRecommend and show.
            recommendList.remove(shownIndex);
        }
        // Must run while recommend is set, since it reads recommend.rec_item_id.
        recordShow();
        try {
            StaticsLogService.recordImmediate(LogItem.appLaunchDialog("1-12", recommend));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void requestRecommend() {
        AppLog.logInfo("APP启动 +++++ showAppLaunchDialog");
        String url = "/index/recommend/popup";
        ApiClient.getRequest(url, ApiClient.buildRequestParams(url, ""))
                .subscribe(new ApiObserver() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onNext(@NonNull Object o) {
                String response = (String) o;
                handleResponse(response);
            }

            @Override
            public void onError(@NonNull Throwable e) {
            }

            public void handleResponse(String response) {
                try {
                    JSONObject jsonObject = JsonUtils.parseObject(response);
                    // Only a ServerNo of SN000 counts as success; any other response leaves
                    // recommendList unchanged and nothing is shown.
                    if ("SN000".equals(JsonUtils.optString(jsonObject, "ServerNo"))) {
                        JSONObject dataObject = JsonUtils.optJSONObject(jsonObject, "ResultData");
                        JSONArray recommendData = JsonUtils.optJSONArray(dataObject, "recommend_data");
                        if (recommendData != null && recommendData.length() > 0) {
                            // Only the first block of recommend_data is used, and its list entries
                            // are appended in order, so earlier entries are tried first in
                            // selectRecommend.
                            JSONObject feedObject = JsonUtils.optArrayObject(recommendData, 0);
                            JSONArray list = JsonUtils.optJSONArray(feedObject, "list");
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject object = JsonUtils.optArrayObject(list, i);
                                recommendList.add(object);
                            }
                        }

                        // Runs even when no entries were added; then selectRecommend does nothing.
                        selectRecommend();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Position in recommendList of the candidate last accepted by selectRecommend; show removes
     * that entry.
     */
    private int shownIndex = 0;

    /**
     * Walks recommendList in order, parses each entry into recommend, and copies its rec_id and
     * the advertise_data limits (all_times, day_times, clicked_pop) into a JSON object for
     * shouldShow. The first accepted entry stops the loop; if none is accepted, no download starts
     * and nothing is shown.
     */
    private void selectRecommend() {
        // Created once and reused for every candidate, so each put overwrites the previous
        // candidate's value for that key.
        JSONObject object = JsonUtils.newJsonObject();
        if (recommendList != null && recommendList.size() > 0) {
            String string = null;
            for (int i = 0; i < recommendList.size(); i++) {
                JSONObject everySelect = recommendList.get(i);
                if (everySelect != null) {
                    string = everySelect.toString();
                    recommend = ApiParser.parseRecommend(everySelect);
                    JSONObject object2 = JsonUtils.optJSONObject(everySelect, "advertise_data");
                    if (object2 != null) {
                        try {
                            object.put("rec_id", recommend.rec_item_id);
                            object.put("all_times", JsonUtils.optInt(object2, "all_times"));
                            object.put("day_times", JsonUtils.optInt(object2, "day_times"));
                            object.put("clicked_pop", JsonUtils.optInt(object2, "clicked_pop"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (shouldShow(string, object)) {
                    shownIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Returns true when no record is stored for the item, or when the stored record's showDialog
     * accepts the limits in posObject. A true result also starts the cover download, which leads
     * to the dialog being shown.
     */
    private Boolean shouldShow(@NonNull String jsonString, @NonNull JSONObject posObject) {
        // A candidate of a type parseRecommend does not know parses to null and is skipped.
        if (recommend == null) return false;
        LaunchDialog AppLaunchDialogEntity = GlobalApp.getInstance().getDataManager().getBookshelf(recommend.rec_item_id);
        Boolean flag = false;
        if (AppLaunchDialogEntity != null) {
            flag = AppLaunchDialogEntity.showDialog(posObject);
        } else {
            flag = true;
        }

        if (flag && recommend != null) {
            downloadImage(recommend.cover);
        }

        return flag;
    }

    /**
     * Updates the stored counters for the shown item: has_show always rises by one, while
     * today_show rises only if show_day is today. A record with today_show 2 and today's yyyyMMdd
     * becomes 3, one from an earlier day resets to 1, and with no record a new LaunchDialog gets
     * has_show 1 and today_show 1.
     */
    private void recordShow() {
        String dateTime = DateUtil.formatCurrentTime("yyyyMMdd");
        LaunchDialog AppLaunchDialogEntity = GlobalApp.getInstance().getDataManager().getBookshelf(recommend.rec_item_id);
        int has_show_count = 0;
        int today_show_count = 0;
        if (AppLaunchDialogEntity == null) {
            has_show_count = 0;
            today_show_count = 1;
            AppLaunchDialogEntity = new LaunchDialog();
        } else {
            has_show_count = AppLaunchDialogEntity.getHas_show();
            today_show_count = AppLaunchDialogEntity.getToday_show();
            if (dateTime.equals(AppLaunchDialogEntity.getShow_day())) {
                today_show_count = today_show_count + 1;
            } else {
                today_show_count = 1;
            }
        }
        AppLaunchDialogEntity.setRec_id(recommend.rec_item_id);
        AppLaunchDialogEntity.setHas_show(has_show_count + 1);
        AppLaunchDialogEntity.setToday_show(today_show_count);
        AppLaunchDialogEntity.setShow_day(dateTime);
        GlobalApp.getInstance().getDataManager().saveBookshelf(AppLaunchDialogEntity);
    }

    @SuppressLint("StaticFieldLeak")
    private void downloadImage(@NonNull String imageUrl) {
        // Start download
        new ImageDownloadTask().execute(imageUrl);
    }

    /**
     * Runs downloadBitmap off the main thread and stores the result in the outer bitmap field
     * instead of returning it, so the String result is always null.
     */
    class ImageDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPostExecute(String result) {
            onImageDownloaded(result);
        }

        @Override
        protected String doInBackground(String... url) {
            return downloadInBackground(url);
        }

        protected String downloadInBackground(String... urls) {
            bitmap = downloadBitmap(urls[0]);
            return null;
        }

        /**
         * Runs on the main thread from onPostExecute and hands off to handler with what 291;
         * handleMessage does not check what, so any message triggers the show.
         */
        protected void onImageDownloaded(String result) {
            super.onPostExecute(result);
            AppLog.logInfo("图片下载完成，APP启动弹窗弹出");
            Message msg = new Message();
            msg.what = 291;
            handler.sendMessage(msg);
        }
    }

    /**
     * Created with no Looper argument, so it handles messages on the looper of the thread that
     * constructs the dialog.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // A failed download leaves bitmap null; the dialog is still shown, and the picture
            // view is not updated.
            if (bitmap != null) {
                picView.setImageBitmap(bitmap);
            }
            // Skips showing when the owning Activity is finishing, or when the dialog was not
            // built from an Activity.
            if (activity != null && !activity.isFinishing()) {
                show();
            }
        }
    };

    /**
     * Tries the file cache first and downloads only on a miss, with a 6 second connect timeout; it
     * then decodes the stream and writes the result to the cache. Any exception is printed, and
     * the method returns whatever bitmap it had by then, possibly null.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            bitmap = loadCachedBitmap(url);
            AppLog.logInfo("showAppLaunchDialog ===" + bitmap);
            if (bitmap == null) {
                URL urlC = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlC.openConnection();
                conn.setConnectTimeout(6000);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                saveBitmap(bitmap, url);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Writes to cacheDir/Dialog/ with the ApiClient.md5 of the URL plus .png, the same path
     * loadCachedBitmap reads, so both must change together.
     */
    public void saveBitmap(Bitmap bitmap, String url) {
        try {
            String cachePath = GlobalApp.getAppContext().getCacheDir().getPath();
            String dirPath = cachePath + "/Dialog";
            File dir = new File(dirPath);
            if (!dir.exists()) {
                // mkdir creates only the Dialog level, so this relies on the cache directory
                // already existing.
                dir.mkdir();
            }

            String filePath = dirPath + "/" + ApiClient.md5(url) + ".png";
            FileOutputStream out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is absent or cannot be decoded.
     */
    public Bitmap loadCachedBitmap(String url) {
        Bitmap bitmap = null;
        try {
            String cachePath = GlobalApp.getAppContext().getCacheDir().getPath();
            String filePath = cachePath + "/Dialog/" + ApiClient.md5(url) + ".png";
            File bitmapFile = new File(filePath);
            if (bitmapFile.exists()) {
                bitmap = BitmapFactory.decodeFile(filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
