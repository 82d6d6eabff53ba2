/*
 * Shows an optional app-update prompt with the new version, size and release notes, and downloads
 * and installs the APK if the user accepts. The constructor inflates the layout and binds the no
 * and yes click handlers through ButterKnife, and show() attaches that view to the window.
 * Accepting checks install permission on API 26 and above, deletes any old APK, then starts a
 * FileDownloader whose callbacks move the progress bar and launch the installer on success. During
 * a download, back must be pressed twice within two seconds to cancel it, which also deletes the
 * partial file.
 */
package com.pelsatra.reader.version;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.pelsatra.reader.R;
import com.pelsatra.reader.common.PrefKeys;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.FileDownloader;
import com.pelsatra.reader.util.SettingsPrefs;
import com.pelsatra.reader.util.StorageDirs;
import com.pelsatra.reader.util.ToastUtil;

import java.io.File;

public class NormalUpdateAlertDialog extends AlertDialog implements PrefKeys {

    /**
     * The constructor is private, so callers build and show the dialog in one step here.
     */
    public static void showDialog(Context context, String downloadUrl, String version, String size, String note) {
        new NormalUpdateAlertDialog(context, downloadUrl, version, size, note).show();
    }

    private final View contentView;
    private final LinearLayout bottomLayout;
    private final NumberProgressBar progressBar;
    private final TextView noButton;
    private final TextView yesButton;

    private final String downloadUrl;
    private final String version;
    private static Context appContext;
    private FileDownloader downloader;
    private boolean downloading;
    private long lastBackPressTime;

    private NormalUpdateAlertDialog(Context context, String downloadUrl, String version, String size, String note) {
        super(context);
        setCancelable(true);
        // Back still reaches onBackPressed, but a tap outside the dialog cannot dismiss it
        // mid-download.
        setCanceledOnTouchOutside(false);

        this.downloadUrl = downloadUrl;
        this.version = version;
        this.appContext = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_version_update_normal_dialog, null, false);

        // Binding to contentView wires the @OnClick methods below to the no and yes views of this
        // layout.
        ButterKnife.bind(this, contentView);

        TextView descView = (TextView) contentView.findViewById(R.id.desc);
        bottomLayout = (LinearLayout) contentView.findViewById(R.id.bottom);
        progressBar = (NumberProgressBar) contentView.findViewById(R.id.progressBar);
        noButton = (TextView) contentView.findViewById(R.id.no);
        yesButton = (TextView) contentView.findViewById(R.id.yes);

        descView.setText("最新版本：v" + version + "　大小：" + size + "\n" + note);

        // If an APK is already cached, the dismiss option is hidden and the confirm button reads
        // install, but yes() still deletes that file and downloads it again.
        if (getApkFile(downloadUrl).exists()) {
            noButton.setVisibility(View.GONE);
            yesButton.setText("安装");
        }
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        // Runs after super.show() so this layout replaces the content the AlertDialog sets up when
        // it is shown.
        window.setContentView(contentView);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onBackPressed() {
        if (downloading) {
            long now = System.currentTimeMillis();
            // Example: a first press at 10000 ms with lastBackPressTime 0 warns and stores 10000;
            // a press at 11500 is under 2000 ms apart and cancels, while a press at 13000 would
            // only warn again.
            if (now - lastBackPressTime >= 2000) {
                ToastUtil.showIconToast(2, "下载更新中，再按一次取消更新！");
                lastBackPressTime = now;

                return;
            } else {
                File apkFile = getApkFile(downloadUrl);
                if (apkFile.exists()) {
                    apkFile.delete();
                }

                if (downloader != null) {
                    downloader.cancel();
                }

                ToastUtil.cancelToast();
            }
        }

        // Reached when no download is running, or on the confirming second press.
        super.onBackPressed();
    }


    @OnClick(R.id.no)
    public void no() {

        // Stores the current time in seconds under the version string through putLong3, then
        // closes.
        SettingsPrefs.getInstance().putLong3(version, DateUtil.currentTimeSeconds());
        dismiss();
    }

    @OnClick(R.id.yes)
    public void yes() {
        // On API 26 and above, installing needs the unknown-sources permission; without it the
        // settings screen opens and nothing downloads, so the user must tap yes again.
        if (Build.VERSION.SDK_INT >= 26 && !getContext().getPackageManager().canRequestPackageInstalls() ) {
            openInstallPermissionSettings();
            return;
        }
        File apkFile = getApkFile(downloadUrl);
        if (apkFile.exists()) {
            apkFile.delete();
        }

        // With the buttons hidden, the back key is the only way to stop the download.
        bottomLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        downloader = new FileDownloader();
        downloading = true;
        downloader.download(downloadUrl, new FileDownloader.DownloadCallback() {
            @Override
            public void onLength(long length) {
                // The total length becomes the bar maximum, so later progress values are on the
                // same scale.
                progressBar.setMax((int) length);
            }

            @Override
            public void onProgress(long progress) {
                progressBar.setProgress((int) progress);
            }

            @Override
            public void onSuccess(@NonNull File file) {
                // The button row comes back with only the install button, letting the user reopen
                // the installer after leaving it.
                downloading = false;
                bottomLayout.setVisibility(View.VISIBLE);
                noButton.setVisibility(View.GONE);
                yesButton.setText("安装");
                progressBar.setVisibility(View.GONE);
                progressBar.setMax(100);
                progressBar.setProgress(100);
                installApk(file);
            }

            @Override
            public void onFailure2() {
                ToastUtil.showIconToast(3, "更新下载失败！");
                downloading = false;
                File apkFile = NormalUpdateAlertDialog.getApkFile(downloadUrl);
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);

            }
        });
    }

    private void installApk(@NonNull File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start from the dialog's context even when that context is
        // not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // On API 23 a file Uri is sent with a type looked up from the extension; a missing handler
        // is caught and reported with a toast.
        if(Build.VERSION.SDK_INT == 23) {
                String type = this.getMimeType(file);
                intent.setDataAndType(Uri.fromFile(file), type);

                try {
                    this.getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this.getContext(), "没有找到打开此类文件的程序", Toast.LENGTH_SHORT).show();
                }
                return;

        }else if(Build.VERSION.SDK_INT > 23){
                // The authority is the package name plus ".fileprovider" and must match a provider
                // declared for the app; the read grant lets the installer open the content Uri.
                Uri contentUri =FileProvider.getUriForFile(this.getContext(), this.getContext().getPackageName() + ".fileprovider", file) ;
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        getContext().startActivity(intent);
    }


    /**
     * The result depends only on the cache directory, since downloadUrl plays no part in the name.
     */
    public static File getApkFile(String downloadUrl) {
        File dir = StorageDirs.getCacheDirectory();
        return new File(dir, "myApkFile.apk");

    }

    public String getMimeType(File file) {
        //根据文件名称赛选格式
        String fName = file.getName();
        //获取拓展名并变为小写
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
        // Example: "myApkFile.apk" gives "apk" for this lookup, and a name with no dot uses the
        // whole name; an unknown extension returns null.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        return type;
    }

    /**
     * Called only from yes(), behind its API 26 check.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void openInstallPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
