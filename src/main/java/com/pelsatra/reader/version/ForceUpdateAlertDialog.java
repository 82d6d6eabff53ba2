/*
 * Shows an update dialog that cannot be dismissed, so the app stays blocked until a new APK is
 * downloaded and installed. The static showDialog builds and shows it. The constructor inflates
 * the layout, binds the click handler and writes the version and size text, and show() then puts
 * that view into the window. Tapping the button checks install permission, deletes any earlier
 * APK, downloads a fresh copy with progress and starts the system installer. The APK path comes
 * from NormalUpdateAlertDialog.getApkFile, so both dialogs see the same file.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.pelsatra.reader.R;
import com.pelsatra.reader.util.FileDownloader;
import com.pelsatra.reader.util.ToastUtil;

import java.io.File;

public class ForceUpdateAlertDialog extends AlertDialog {

    public static void showDialog(Context context, String downloadUrl, String version, String size) {
        new ForceUpdateAlertDialog(context, downloadUrl, version, size).show();
    }

    private final View contentView;

    private final String downloadUrl;

    private final NumberProgressBar progressBar;
    private final TextView installButton;

    private ForceUpdateAlertDialog(Context context, String downloadUrl, String version, String size) {
        super(context);
        // With cancel disabled, neither back nor an outside tap closes the dialog, so the install
        // button is the only way forward.
        setCancelable(false);

        this.downloadUrl = downloadUrl;
        Log.e("kshhsjsojgs",downloadUrl);
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_version_update_force_dialog, null, false);

        // Binding has to happen after inflation so the @OnClick on yes() attaches to the button
        // inside contentView.
        ButterKnife.bind(this, contentView);

        TextView descView = (TextView) contentView.findViewById(R.id.desc);
        progressBar = (NumberProgressBar) contentView.findViewById(R.id.progressBar);
        installButton = (TextView) contentView.findViewById(R.id.yes);



        String desc = "最新版本：v" + version + "　大小：" + size + "\n" +
                "为保障您的体验，请对APP执行升级，在升级完成前将无法继续使用产品。我们为您准备了丰富的新功能，竭诚为您服务。";
        descView.setText(desc);

        // A file left at the shared path from an earlier download only changes the label; yes()
        // still deletes it and downloads again.
        if (NormalUpdateAlertDialog.getApkFile(downloadUrl).exists()) {
            installButton.setText("安装");
        }
    }

    @Override
    public void show() {
        // The custom view is set after super.show() so it replaces the layout AlertDialog builds
        // when it first shows, and the transparent background lets the inflated layout's own shape
        // show through.
        super.show();
        Window window = getWindow();
        window.setContentView(contentView);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @OnClick(R.id.yes)
    public void yes() {
        // On API 26 and up, the user must allow this app to install packages; until then a tap
        // only opens that setting, and the user taps again after granting it.
        if (Build.VERSION.SDK_INT >= 26 && !getContext().getPackageManager().canRequestPackageInstalls() ) {
            openInstallPermissionSettings();
            return;
        }
        File apkFile = NormalUpdateAlertDialog.getApkFile(downloadUrl);
        // Clearing the old file means a partial or outdated APK never stays at the path that the
        // constructor checks.
        if (apkFile.exists()) {
            apkFile.delete();
        }

        installButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        new FileDownloader().download(downloadUrl, new FileDownloader.DownloadCallback() {
            @Override
            public void onLength(long length) {
                // Byte counts are narrowed to int for the bar, which holds only for files under
                // about 2 GB.
                progressBar.setMax((int) length);
            }

            @Override
            public void onProgress(long progress) {
                progressBar.setProgress((int) progress);
            }

            @Override
            public void onSuccess(@NonNull File file) {
                // The button comes back labelled for install and the bar is hidden but set to
                // full, and the installer starts at once; a later tap runs yes() again, which
                // re-downloads.
                installButton.setVisibility(View.VISIBLE);
                installButton.setText("安装");
                progressBar.setVisibility(View.GONE);
                progressBar.setMax(100);
                progressBar.setProgress(100);
                installApk(file);
            }

            @Override
            public void onFailure2() {
                // The partial file is removed and the button restored, so the user retries by
                // tapping it; the dialog stays open because it cannot be cancelled.
                ToastUtil.showIconToast(3, "更新下载失败，点击重试！");
                File apkFile = NormalUpdateAlertDialog.getApkFile(downloadUrl);
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
                installButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The file is handed to the installer by API level. On exactly 23 it uses a file Uri with the
     * type taken from the extension and shows a toast if nothing handles it. Above 23 it uses a
     * FileProvider content Uri with read permission granted, because file Uris cannot be shared
     * between apps there. Below 23 it uses a file Uri with the APK type. NEW_TASK lets
     * startActivity work from a non-activity context.
     */
    private void installApk(@NonNull File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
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
            // The authority, package name plus ".fileprovider", must match the provider this app
            // declares.
            Uri contentUri =FileProvider.getUriForFile(this.getContext(), this.getContext().getPackageName() + ".fileprovider", file) ;
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        getContext().startActivity(intent);
    }
    /**
     * The extension is taken after the last dot and lowercased, so "myApkFile.apk" gives "apk" and
     * then the APK MIME type; a name with no dot gives lastIndexOf -1 + 1 = 0, so the whole name
     * is looked up, and an unknown extension returns null.
     */
    public String getMimeType(File file) {
        //根据文件名称赛选格式
        String fName = file.getName();
        //获取拓展名并变为小写
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        return type;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void openInstallPermissionSettings() {
        // Opens the per-app "install unknown apps" setting; it is only called after yes() has
        // checked for API 26 or higher.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }


}
