// Stand-in for the permission helper library (com.library.hipermission, not served): checks
// runtime permissions and asks the user for the missing ones through PermissionActivity (which the
// manifest must declare), then tells the callback the outcome.
package com.library.hipermission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class HiPermission {
    /** What checkMutiPermission asks for: reading the phone state and writing to storage. */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Context context;

    private HiPermission(Context context) {
        this.context = context;
    }

    public static HiPermission create(Context context) {
        return new HiPermission(context);
    }

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void checkMutiPermission(PermissionCallback callback) {
        ArrayList<String> missing = new ArrayList<>();
        for (String p : PERMISSIONS) {
            if (!checkPermission(context, p)) missing.add(p);
        }
        if (missing.isEmpty()) {
            callback.onFinish();
        } else {
            PermissionActivity.start(context, missing, callback);
        }
    }
}
