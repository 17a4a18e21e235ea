/*
 * Checks runtime permissions for an Activity and reports through two abstract callbacks: ignore
 * when nothing is missing, noAuthorization when the user refuses. checkPermissions requests only
 * the missing permissions; the Activity has to pass its onRequestPermissionsResult arguments to
 * recheckPermissions, which accepts them only with this class's request code.
 */
package com.zenmerel.boan.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限检查: 全部授予回调 ignore, 否则请求权限; 被拒绝时回调 noAuthorization(缺少个数, 权限名的字符串资源名)
 */
public abstract class PermissionsChecker {

    private static final int REQUEST_CODE = 0x1001;
    private Activity activity;

    public PermissionsChecker(Activity activity) {
        this.activity = activity;
    }

    public abstract void noAuthorization(int lacksPermissionsLength, String permissionsName);

    public abstract void ignore(int requestCode);

    public void checkPermissions(String[] permissions) {
        List<String> lacks = new ArrayList<>();
        // Below Android 6 permissions are granted at install, so nothing counts as missing and
        // ignore is called at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    lacks.add(permission);
                }
            }
        }
        if (lacks.isEmpty()) {
            ignore(REQUEST_CODE);
        } else {
            // The answer arrives later in the Activity's onRequestPermissionsResult, not here.
            activity.requestPermissions(lacks.toArray(new String[lacks.size()]), REQUEST_CODE);
        }
    }

    public void recheckPermissions(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return;
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching grant result counts as denied.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            ignore(requestCode);
        } else {
            // android.permission.WRITE_EXTERNAL_STORAGE -> 字符串资源 WRITE_EXTERNAL_STORAGE
            String name = denied.get(0);
            // Only the first denied permission is named; e.g. two denials starting with
            // android.permission.CAMERA give noAuthorization(2, "CAMERA").
            noAuthorization(denied.size(), name.substring(name.lastIndexOf('.') + 1));
        }
    }

    public static void startAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's system settings page, where the user can grant permissions by hand.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
