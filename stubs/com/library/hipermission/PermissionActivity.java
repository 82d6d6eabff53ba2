// Part of the stand-in for the permission helper library (com.library.hipermission, not served):
// a window-less activity that shows the system permission request and reports the answer.
// Manifest: <activity android:name="com.library.hipermission.PermissionActivity"
//   android:theme="@android:style/Theme.Translucent.NoTitleBar" />
package com.library.hipermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionActivity extends Activity {
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static PermissionCallback pending;

    static void start(Context context, ArrayList<String> permissions, PermissionCallback callback) {
        pending = callback;
        Intent intent = new Intent(context, PermissionActivity.class)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, permissions)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, which Android gives when the request is cancelled, counts as denied and
        // reaches onClose. Since pending is static, a second start before this answer replaces the
        // first callback.
        boolean granted = grantResults.length > 0;
        for (int r : grantResults) granted &= r == PackageManager.PERMISSION_GRANTED;
        PermissionCallback callback = pending;
        pending = null;
        finish();
        if (callback != null) {
            if (granted) callback.onFinish();
            else callback.onClose();
        }
    }
}
