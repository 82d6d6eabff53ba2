/*
 * Lets the signed-in user edit avatar, nickname and sex, then sends them to the profile-modify
 * endpoint. initData copies the current account into avatarUrl, nickName and sex, and the dialogs
 * and pickers change only these fields and the views, never the account. A new avatar comes from
 * the camera or gallery, passes through the system crop activity and lands in cropFile. On submit,
 * a pending cropFile is uploaded first, its returned URI replaces avatarUrl and then onCenterTap
 * posts the profile. A successful response writes the server's values into the shared account,
 * saves it and closes the screen.
 */
package com.pelsatra.reader.user;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.BaseActivity;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.view.BottomSheet;
import com.pelsatra.reader.common.view.InputDialog;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.ImageLoader;
import com.pelsatra.reader.util.ImageUploader;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.TextFilter;
import com.pelsatra.reader.util.TextValidator;
import com.pelsatra.reader.util.ToastUtil;
import com.pelsatra.reader.view.RadiusImageView;

import java.io.File;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * 用户信息设置界面
 */

public class UpdateInfoActivity extends BaseActivity {

    @BindView(R.id.head) RadiusImageView mHead;
    @BindView(R.id.nickName) TextView mNickName;
    @BindView(R.id.sex) TextView mSex;

    /**
     * The order matters: onHeadItemClick sends position 0 to the camera path and any other
     * position to the gallery.
     */
    private String[] headOptions = {"拍照", "从相册中选取"};
    /**
     * Positions double as the sex codes stored and sent: 0, 1 or 2.
     */
    private String[] sexOptions = {"保密", "男", "女"};

    /**
     * This is the editable copy of the profile. onCenterTap sends these fields, and onSubmitClick
     * compares them with the account to decide whether anything changed.
     */
    private String avatarUrl;
    private String nickName;
    private int sex;

    /**
     * These are the request codes that onActivityResult dispatches on.
     */
    private static final int REQUEST_CAPTURE = 1000;
    private static final int REQUEST_PICK = 2000;
    private static final int REQUEST_CROP = 3000;
    private static final int REQUEST_SETTINGS = 4000;

    /**
     * This is the crop input: either the camera's output file or the gallery item picked.
     */
    private Uri captureUri;
    private Uri cropUri;

    /**
     * A non-null value marks a cropped avatar waiting to be uploaded on submit; cropUri points at
     * the same file.
     */
    private File cropFile;

    /**
     * onRequestPermissionsResult matches this code to resume the camera path.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1111;

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, UpdateInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_user_info_modify;
    }

    @Override
    public void initView() {
        mTitleBar.setMiddleText("修改信息");
        mTitleBar.setLeftImageViewOnClickListener(backClickListener);
        mTitleBar.getRightImageView().setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        setLoading(false, false);

        UserAccount account = GlobalApp.getUserInfo();
        avatarUrl = account.headUrl;
        nickName = account.nickname;
        sex = account.sex;

        ImageLoader.loadImageWithPlaceholder(this,avatarUrl,R.drawable.default_head,mHead);
        mNickName.setText(nickName);
        // Codes other than 1 and 2 show a blank label here, though the picker labels 0 as 保密.
        switch (sex) {
            case 1:
                mSex.setText("男");
                break;
            case 2:
                mSex.setText("女");
                break;
            default:
                mSex.setText("");
                break;
        }
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @OnClick(R.id.head) void onHeadItemClick() {
        new BottomSheet(this)
                .setItems(new BottomSheet.ItemAdapter() {
                    @Override
                    public int getCount() {
                        return headOptions.length;
                    }

                    @Override
                    public View getView(int position) {
                        TextView textView = new TextView(appContext);
                        textView.setTextColor(0xFF403040);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
                        textView.setGravity(Gravity.CENTER);
                        textView.setPadding(0,DensityUtil.dpToPx(14.0F),0,DensityUtil.dpToPx(14.0F));
                        textView.setText(headOptions[position]);
                        return textView;
                    }

                    @Override
                    public void onItemClick(int position) {
                        // The camera path goes through the runtime permission check in
                        // onHotspotTap, while the gallery pick needs none here.
                        if (position == 0) {
                            onHotspotTap();
                        } else
                            openGallery();
                    }
                }).show();
    }

    @OnClick(R.id.nickName) void onNickNameItemClick() {
        // The dialog is prefilled with the nickname currently shown, which may be an unsaved edit.
        InputDialog.show(this, mNickName.getText().toString(), nickNameCallback);
    }

    @OnClick(R.id.sex) void onSexItemClick() {
        new BottomSheet(this)
                .setItems(new BottomSheet.ItemAdapter() {
                    @Override
                    public int getCount() {
                        return sexOptions.length;
                    }

                    @Override
                    public View getView(int position) {
                        TextView textView = new TextView(appContext);
                        textView.setTextColor(0xFF403040);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
                        textView.setGravity(Gravity.CENTER);
                        textView.setPadding(0,DensityUtil.dpToPx(14.0F),0,DensityUtil.dpToPx(14.0F));
                        textView.setText(sexOptions[position]);
                        return textView;
                    }

                    @Override
                    public void onItemClick(int position) {
                        // Only the local field and the label change; nothing is sent until submit.
                        sex = position;
                        mSex.setText(sex == 1 ? "男" : (sex == 2 ? "女" : "保密"));
                    }
                }).show();
    }

    private InputDialog.Callback nickNameCallback = new InputDialog.Callback() {
        @Override
        public void onConfirm(String content) {
            // Emptiness is checked after cleaning, so input that TextFilter reduces to nothing is
            // rejected as empty.
            content = TextFilter.clean(content);
            if (TextUtils.isEmpty(content)) {
                ToastUtil.showIconToast(2, "昵称不能为空！");
                return;
            }

            if (!TextValidator.isValid(content)) {
                ToastUtil.showIconToast(2, "昵称不能包含特殊符号！");
                return;
            }

            // The label and the field update only after both checks pass.
            mNickName.setText(content);
            nickName = content;
        }
    };

    @OnClick(R.id.submit) void onSubmitClick() {
        UserAccount user = GlobalApp.getUserInfo();

        // Nothing is sent when no cropped avatar is pending and both nickname and sex equal the
        // account's values.
        if (cropFile == null && nickName.equals(user.nickname) && sex == user.sex) {
            ToastUtil.showIconToast(2, "个人资料未变化");
            return;
        }

        if (cropFile != null) {
            showLoadingDialog("头像上传中", null);
            // The upload runs before the profile request because that request needs the new avatar
            // URL; uploadCallback moves on to onCenterTap only on success.
            ImageUploader.getInstance(this).upload(cropUri.getPath(), onCatalogPending(), uploadCallback);
        } else {
            onCenterTap();
        }
    }

    /**
     * Builds the remote object key, bucketed by uid modulo 10 and ending in a random suffix from 0
     * to 999 seeded from the clock. For example, uid 1234 gives upload/logo/4/logo_1234_N.jpg,
     * where N falls between 0 and 999.
     */
    private String onCatalogPending() {
        int uid = GlobalApp.getUserInfo().uid;
        return "upload/logo/" + uid % 10 + "/logo_" + uid + "_" + new Random(System.currentTimeMillis()).nextInt(1000) + ".jpg";
    }

    private ImageUploader.Callback uploadCallback = new ImageUploader.Callback() {
        @Override
        public void onSuccess(String uri) {
            // avatarUrl is set before onCenterTap runs so the profile request carries the uploaded
            // URI.
            avatarUrl = uri;
            dismissLoadingDialog();
            ToastUtil.showIconToast(1, "上传成功！");
            onCenterTap();
        }

        @Override
        public void onFailure() {
            dismissLoadingDialog();
            // The profile is not submitted here, and cropFile stays set, so pressing submit again
            // repeats the upload.
            ToastUtil.showIconToast(3, "上传失败！");
        }
    };

    private void onCenterTap() {
        // birthday and signature always go out as empty strings.
        JSONObject object = JsonUtils.newJsonObject();
        JsonUtils.putValue(object, "avatar", avatarUrl);
        JsonUtils.putValue(object, "nickname", nickName);
        JsonUtils.putValue(object, "sex", Integer.valueOf(sex));
        JsonUtils.putValue(object, "birthday", "");
        JsonUtils.putValue(object, "signature", "");

        // ApiClient base64-encodes the JSON and builds the request parameters for the same path
        // that the GET call uses.
        Map<String, String> map = ApiClient.buildRequestParams("/index/user/modify_profile", ApiClient.base64Json(object));
        // The network work runs on the io scheduler and the results arrive on the main thread, so
        // the callbacks can touch dialogs and views.
        ApiClient.getAppApi().getRequest("/index/user/modify_profile", map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        showLoadingDialog("信息修改中", disposable);
                    }

                    @Override
                    public void onNext(Object value) {
                        // The untyped Observer receives the body as an Object, which is cast here
                        // to String.
                        handleResponse((String) value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoadingDialog();
                        ToastUtil.showIconToast(3, "网络罢工啦！");
                    }

                    @Override
                    public void onComplete() {
                    }

                    public void handleResponse(String s) {
                        dismissLoadingDialog();
                        JSONObject object = JsonUtils.parseObject(s);
                        // Success needs two things: ServerNo must equal SN000, and
                        // ResultData.status must equal 1.
                        String code = JsonUtils.optString(object,"ServerNo");
                        if ("SN000".equals(code)) {
                            JSONObject result = JsonUtils.optJSONObject(object, "ResultData");
                            int status = JsonUtils.optInt(result, "status");
                            if (status == 1) {
                                JSONObject baseObject = JsonUtils.optJSONObject(result, "base");
                                UserAccount user = GlobalApp.getUserInfo();
                                // The account takes the values from the server's reply, not from
                                // the local fields, so it stores what the server returned.
                                user.headUrl = JsonUtils.optString(baseObject,"avatar_url");
                                user.nickname = JsonUtils.optString(baseObject,"nickname");
                                user.sex = JsonUtils.optInt(baseObject,"sex");
                                UserAccount.saveUser();
                                ToastUtil.showIconToast(1, "修改成功！");
                                onBackPressed();
                            } else {
                                ToastUtil.showIconToast(2, JsonUtils.optString(result,"msg"));
                                // The path goes through onError, so the network-failure toast
                                // follows the server's message toast.
                                onError(new Throwable());
                            }
                        } else {
                            ApiClient.handleErrorCode(code);
                            // ApiClient handles the unexpected code first, and then the same
                            // onError path runs.
                            onError(new Throwable());
                        }
                    }
                });
    }

    /**
     * The camera opens at once if the permission is already held. Otherwise the app asks for it,
     * and onRequestPermissionsResult resumes under REQUEST_CAMERA_PERMISSION.
     */
    private void onHotspotTap() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty results array, which Android returns when the request is interrupted,
            // counts as a denial here.
            if (grantResults != null && grantResults.length != 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                new AlertDialog.Builder(UpdateInfoActivity.this)
                        .setTitle("请允许获取照相机")
                        .setMessage("我们需要获取照相机, 否则您将无法进行拍照！")
                        .setCancelable(false)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // This opens the app's system details page, and the
                                // REQUEST_SETTINGS result checks the permission again on return.
                                Uri uri = Uri.parse("package:" + getPackageName());
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivityForResult(intent, REQUEST_SETTINGS);
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A timestamped name in the image cache directory gives each capture its own file.
        File path = new File(getImageCacheDir(), System.currentTimeMillis() + ".jpg");

        // Above API 23 a FileProvider content URI with read permission is passed, because from API
        // 24 file URIs handed to other apps are refused. Older levels use a plain file URI.
        if (Build.VERSION.SDK_INT > 23) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            captureUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", path);
        } else {
            captureUri = Uri.fromFile(path);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    private void openGallery() {
        Intent getAlbum = new Intent(Intent.ACTION_PICK, null);
        getAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(getAlbum, REQUEST_PICK);
    }

    private void cropImage() {
        // Uses the system crop action with a 1:1 aspect. Because return-data is false, the result
        // goes to the file at EXTRA_OUTPUT rather than back in the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(captureUri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", true);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        cropUri = null;
        // A fresh timestamped file is made for each crop, and assigning it is what marks an avatar
        // as pending for onSubmitClick.
        cropFile = new File(getImageCacheDir(), System.currentTimeMillis() + ".jpg");
        cropUri = Uri.parse("file://" + cropFile.getAbsolutePath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, REQUEST_CROP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Camera and gallery results both lead to cropImage, and a successful crop previews the
        // new file. A failed crop drops the pending avatar, and a return from settings checks the
        // camera permission again.
        if (requestCode == REQUEST_CAPTURE) {
            if (resultCode == RESULT_OK) {
                cropImage();
            }
        } else if (requestCode == REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                if (cropUri == null) {
                    // When cropUri is null, the URI returned in the result intent is used instead.
                    cropUri = data.getData();
                }
                // Shows the cropped image only in this view; the upload waits until submit.
                ImageLoader.loadUriImage(this, cropUri, R.drawable.default_cover, mHead);
            } else {
                // The crop output was never written, so no new avatar is pending.
                cropFile = null;
                cropUri = null;
                // Puts the previous avatar back in the view.
                ImageLoader.loadImageWithPlaceholder(this, avatarUrl, R.drawable.default_head, mHead);
            }
        } else if (requestCode == REQUEST_PICK) {
            if (resultCode == RESULT_OK && data != null) {
                // The picked image replaces any camera file as the crop input.
                captureUri = data.getData();
                cropImage();
            }
        }  else if (requestCode == REQUEST_SETTINGS) {
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                ToastUtil.showIconToast(2, "照相机权限被拒绝！");
            }
        }
    }

    private File getImageCacheDir() {
        File dir = getExternalCacheDir();
        // Uses the external cache when it exists and can be written, and otherwise falls back to
        // the internal cache.
        return dir == null || !dir.canWrite() ? getCacheDir() : dir;
    }
}
