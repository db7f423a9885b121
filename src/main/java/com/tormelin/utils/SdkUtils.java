/*
 * Static helpers for the bridge methods: a blocking download from a URL to a file, a debug logger
 * with optional formatting, and package-manager checks for URL handlers and installed packages.
 */
package com.tormelin.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

public final class SdkUtils {
    public static void downloadFile(String urlString, String path) throws IOException {
        log("Download file from {" + urlString + "} and save to {" + path +"}");
        File destFile = new File(path);
        if (destFile.exists()) {
            destFile.delete();
        }

        URL url = new URL(urlString);
        byte[] buffer = new byte[1024];
        int length;

        // Blocks until the whole body has been copied in 1 KB chunks. try-with-resources closes
        // both streams even when a read or write throws, and the exception reaches the caller.
        try (InputStream input = url.openConnection().getInputStream();
             OutputStream output = new FileOutputStream(destFile)) {
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
        }
        log("Success download file");
    }

    public static void log(String format, Object... args) {
        // Formatting happens only when arguments are given, so a message containing % and no
        // arguments is logged as it is. Extra arguments that the format does not reference are
        // ignored.
        format = args.length > 0 ? String.format(format, args) : format;
        Log.d("FusionSDK", format);
    }

    public static boolean canOpenUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return !activities.isEmpty();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Any lookup failure, such as NameNotFoundException for an absent package, gives
            // false.
            return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_GIDS) != null;
        } catch (Exception ignored) { }
        return false;
    }
}
