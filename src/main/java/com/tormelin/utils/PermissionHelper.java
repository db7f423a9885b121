/*
 * Runs a callback once a single runtime permission is available, keeping the pending request in
 * static fields that every caller shares. requestPermission either posts the granted callback at
 * once or stores both callbacks and asks the system. MainActivity forwards the system's answer to
 * handleResult, which posts the matching callback on the main looper and clears the stored state.
 */
package com.tormelin.utils;

import static com.tormelin.utils.SdkUtils.log;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public final class PermissionHelper {
    private static Runnable grantedCallback, deniedCallback, finishedCallback;
    private static String pendingPermission;
    private static boolean requestPending = false;
    private static int requestCode = 2333002;

    public static void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PermissionHelper.requestCode) {
            return;
        }

        for (int i = 0; i < permissions.length; i++) {
            log("Permission result: " + permissions[i] + " is " + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" :  "denied"));
        }

        // An interrupted request delivers empty result arrays.
        if (permissions.length > 0 && permissions[0].equals(pendingPermission)) {
            Handler handler = new Handler(Looper.getMainLooper());

            // Only the first result decides, which fits requestPermission, since it always asks
            // for exactly one permission.
            Runnable runnable = grantResults[0] == PackageManager.PERMISSION_GRANTED ? grantedCallback : deniedCallback;
            if (runnable != null) {
                handler.post(runnable);
            }
            if (finishedCallback != null) {
                handler.post(finishedCallback);
            }

            // With these fields cleared, a repeated or stale result carrying the same code finds
            // no pending permission and does nothing.
            pendingPermission = null;
            grantedCallback = null;
            deniedCallback = null;
            finishedCallback = null;
        }
    }

    public static void requestPermission(Activity activity, String permission, Runnable grantedCallback, Runnable deniedCallback) {
        if (requestPending || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            Handler handler = new Handler(Looper.getMainLooper());
            if (grantedCallback != null) {
                handler.post(grantedCallback);
            }
            return;
        }
        log("Permission request: " + permission);
        // There is one stored slot, so a later call replaces these fields.
        PermissionHelper.pendingPermission = permission;
        PermissionHelper.grantedCallback = grantedCallback;
        PermissionHelper.deniedCallback = deniedCallback;
        PermissionHelper.finishedCallback = null;

        activity.requestPermissions(new String[] { permission }, requestCode);
    }
}
