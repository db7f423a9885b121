/*
 * Implements the native operations a page can call through JavascriptBridge, which finds each
 * public method by name and passes either just a JsCallback or a params string plus the callback.
 * Methods answer through that callback, some of them later: from the UI thread, from a location
 * listener or timeout, or from a download thread. Location access and picture or video saving are
 * gated by PermissionHelper, whose granted and denied runnables carry out the rest of the
 * operation.
 */
package com.tormelin.javascript;

import static com.tormelin.utils.ColorUtils.getLuminance;
import static com.tormelin.utils.SdkUtils.canOpenUrl;
import static com.tormelin.utils.SdkUtils.isPackageInstalled;
import static com.tormelin.utils.SdkUtils.log;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.tormelin.utils.PermissionHelper;
import com.tormelin.utils.SdkUtils;
import com.tormelin.webclient.WebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every public method with parameters (JsCallback) or (String, JsCallback) can be reached by name
 * from page script, so adding, renaming or changing the signature of one changes what pages can
 * call.
 */
class ClientMethod {
    private Activity activity;
    private WebView webView;

    ClientMethod(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Posted because WebView methods must run on the thread that created the view, while
     * JavascriptInterface calls arrive on a separate bridge thread.
     */
    public void clearCache(JsCallback callback) {
        webView.post(() -> {
            webView.clearCache(true);
            callback.resolve();
        });
    }

    public void clearHistory(JsCallback callback) {
        webView.post(() -> {
            webView.clearHistory();
            callback.resolve();
        });
    }

    /**
     * Unlike clearCache, this runs directly on the bridge's calling thread without posting.
     */
    public void copyText(String text, JsCallback callback) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            callback.rejectWithMessage("获取剪切板服务失败");
        } else {
            ClipData clip = ClipData.newPlainText("ClipText", text);
            clipboard.setPrimaryClip(clip);
            callback.resolve();
        }
    }

    /**
     * A missing package resolves with false; it is not a rejection.
     */
    public void existPackageName(String packageName, JsCallback callback) {
        callback.resolveWithBoolean(isPackageInstalled(activity, packageName));
    }

    /**
     * finish only asks for the activity to end, so resolve is still reached after it.
     */
    public void exitApp(JsCallback callback) {
        activity.finish();
        callback.resolve();
    }

    public void getPosition(JsCallback callback) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            callback.rejectWithMessage("地理位置服务不可用");
            return;
        }

        // Uses the network provider when it is enabled, and otherwise the passive provider, which
        // only passes on fixes that other requesters obtain.
        String locationProvider = !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.PASSIVE_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // This main-looper handler runs the 30-second timeout. The listener object itself is the
        // token that lets the listener and the timeout each cancel the other.
        Handler handler = new Handler(Looper.getMainLooper());
        // Reports the first location fix, then stops listening; gives up when none comes in time.
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Stopping updates and removing the timeout token first keeps this as the single
                // answer. Without these calls the timeout could later reject a call that was
                // already resolved, or further fixes could resolve it again.
                locationManager.removeUpdates(this);
                handler.removeCallbacksAndMessages(this);
                Map<String, String> data = new HashMap<>();
                // Location time is in milliseconds and is sent as whole seconds, so 1700000000123
                // becomes "1700000000". Every value reaches the page as a string inside a JSON
                // object.
                data.put("time", String.valueOf(location.getTime() / 1000));
                data.put("accuracy", String.valueOf(location.getAccuracy()));
                data.put("provider", location.getProvider());
                data.put("longitude", String.valueOf(location.getLongitude()));
                data.put("latitude", String.valueOf(location.getLatitude()));
                callback.resolveWithMap(data);
            }
        };
        PermissionHelper.requestPermission(
            this.activity,
            Manifest.permission.ACCESS_FINE_LOCATION,
            () -> {
                // A zero interval and a zero distance ask for fixes as soon as they are available;
                // only the first fix is used.
                locationManager.requestLocationUpdates(locationProvider, 0L, 0.0f, locationListener);
                // The listener is the token, which ties this timeout to this one request.
                // uptimeMillis plus 30000 fires 30 seconds from now unless onLocationChanged
                // removes it first.
                handler.postAtTime(() -> {
                    locationManager.removeUpdates(locationListener);
                    callback.rejectWithMessage("定位超时");
                }, locationListener, SystemClock.uptimeMillis() + 30000L);
            }, () -> {
                callback.rejectWithMessage("用户拒绝授予定位权限");
            }
        );
    }

    /**
     * Always answers with the number 1 as data.
     */
    public void getVersion(JsCallback callback) {
        callback.resolveWithOne();
    }

    public void openPackageName(String packageName, JsCallback callback) {
        if (isPackageInstalled(activity, packageName)) {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            // An installed package may have no launcher entry; getLaunchIntentForPackage then
            // returns null and the call is rejected.
            if (intent == null) {
                callback.rejectWithMessage("无法打开该应用");
                return;
            }
            activity.startActivity(intent);
            callback.resolve();
        } else {
            callback.rejectWithMessage("包名不存在");
        }
    }

    public void openUrlScheme(String url, JsCallback callback) {
        if( TextUtils.isEmpty(url) || !url.contains("://")) {
            callback.rejectWithMessage("请求的URL错误");
            return;
        }

        // canOpenUrl requires at least one activity that resolves the VIEW intent. Wrapping the
        // intent in a chooser then lets the user pick which app handles it.
        if (canOpenUrl(activity, url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(Intent.createChooser(intent, "请选择打开方式"));
            callback.resolve();
        } else {
            callback.rejectWithMessage("系统没有安装对应的APP");
        }
    }

    public void openWechatScan(JsCallback callback) {
        // Starts an explicitly named component of another app with its scanner shortcut extra, in
        // a cleared new task. If that component is absent, startActivity throws and the catch in
        // JavascriptBridge turns the error into a rejection.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
        intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        activity.startActivity(intent);
        callback.resolve();
    }

    public void readClipboard(JsCallback callback) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            callback.rejectWithMessage("获取剪切板服务失败");
            return;
        }

        ClipData clip = clipboard.getPrimaryClip();
        // Only the first clip item's text is used. An absent clip, an empty clip or a non-text
        // item gives an empty string, and appending "" turns the CharSequence into a String.
        String value = clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null ? (clip.getItemAt(0).getText() + "") : "";
        callback.resolveWithString(value);
    }

    public void savePicture(String url, JsCallback callback) {
        // The download runs on its own thread because network I/O on the main thread is refused by
        // Android. The callback is therefore answered from that worker thread.
        Runnable download = () -> {
            try {
                log("Save picture download url: " + url);
                String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();

                File destDir = new File(dirPath);
                // mkdir creates only the last directory level; a directory that already exists
                // skips the call.
                if (!destDir.exists() && !destDir.mkdir()) {
                    throw new Exception("保存目录" + dirPath + "创建失败");
                }

                // The extension must be followed by ?, # or the end of the URL, and matching is
                // case-sensitive. A URL ending in cat.png?w=200 gives png, while one ending in
                // cat.PNG or cat with no extension falls back to jpg.
                Matcher matcher = Pattern.compile("\\.(jpg|jpeg|png|gif|bmp|webp|ico)(\\?|#|$)").matcher(url);
                String extension = matcher.find() ? matcher.group(1) : "jpg";
                // Names differ by their millisecond timestamp; downloadFile deletes any file
                // already at the path before it writes.
                String filename = "image_" + System.currentTimeMillis() + "." + extension;
                String imagePath = dirPath + "/" + filename;

                log("Save picture storage dir: " + imagePath);
                SdkUtils.downloadFile(url, imagePath);
                log("Save picture download finish");

                // Scanning registers the new file with the media store so that gallery apps can
                // list it.
                MediaScannerConnection.scanFile(this.activity, new String[] { imagePath }, null, null);
                callback.resolve();
            } catch (Exception e) {
                e.printStackTrace();
                callback.rejectWithError(e);
            }
        };

        PermissionHelper.requestPermission(
            this.activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            () -> new Thread(download).start(),
            () -> callback.rejectWithMessage("用户拒绝授予存储权限")
        );
    }

    public void saveVideo(String url, JsCallback callback) {
        Runnable download = () -> {
            // Declared outside the try so that the mp4 default remains when nothing matches.
            String extension = "mp4";
            try {
                log("Save video download url: " + url);

                String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();

                File destDir = new File(dirPath);
                if (!destDir.exists() && !destDir.mkdir()) {
                    throw new Exception("保存目录" + dirPath + "创建失败");
                }

                String[] extensions = new String[]{
                    "webm",
                    "mkv",
                    "flv",
                    "flv",
                    "vob",
                    "ogv",
                    "ogg",
                    "drc",
                    "gif",
                    "gifv",
                    "mng",
                    "avi",
                    "mts",
                    "m2ts",
                    "ts",
                    "mov",
                    "qt",
                    "wmv",
                    "yuv",
                    "rm",
                    "rmvb",
                    "viv",
                    "asf",
                    "amv",
                    "mp4",
                    "m4p",
                    "m4v",
                    "mpg",
                    "mp2",
                    "mpeg",
                    "mpe",
                    "mpv",
                    "mpg",
                    "mpeg",
                    "m2v",
                    "m4v",
                    "svi",
                    "3gp",
                    "3g2",
                    "mxf",
                    "roq",
                    "nsv",
                    "flv",
                    "f4v",
                    "f4p",
                    "f4a",
                    "f4b"
                };
                // The alternation is built from the list, and the match must end at ?, # or the
                // end of the URL. A URL ending in clip.m4v#t=5 gives m4v, and an unlisted ending
                // keeps mp4.
                Matcher matcher = Pattern.compile("\\.(" + String.join("|", extensions) + ")(\\?|#|$)").matcher(url);
                extension = matcher.find() ? matcher.group(1) : extension;
                String filename = "video_" + System.currentTimeMillis() + "." + extension;
                String videoPath = dirPath + "/" + filename;

                log("Save video storage dir: " + videoPath);
                SdkUtils.downloadFile(url, videoPath);
                log("Save video download finish");

                MediaScannerConnection.scanFile(this.activity, new String[] { videoPath }, null, null);
                callback.resolve();
            } catch (Exception e) {
                e.printStackTrace();
                callback.rejectWithError(e);
            }
        };

        PermissionHelper.requestPermission(
                this.activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                () -> new Thread(download).start(),
                () -> callback.rejectWithMessage("用户拒绝授予存储权限")
        );
    }

    public void statusBarColor(String color, JsCallback callback) {
        // Anything other than a #RRGGBB string resolves without changing the bar, so it is a no-op
        // and not a rejection.
        if (TextUtils.isEmpty(color) || !color.matches("^#[0-9a-fA-F]{6}$")) {
            callback.resolve();
            return;
        }
        this.activity.runOnUiThread(() -> {
            int colorValue = Color.parseColor(color);
            // A luminance below 0.5 counts as dark and gets light status bar icons. For example,
            // #000000 has luminance 0 and clears the light-status-bar flag, while #FFFFFF has
            // luminance 1 and sets it.
            double luminance = getLuminance(colorValue);
            Window window = activity.getWindow();
            window.setStatusBarColor(colorValue);
            if (luminance < 0.5) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        });
        // Resolves as soon as the change is queued, before the UI thread has applied it.
        callback.resolve();
    }
}
