/*
 * Hands each WebView download to the system instead of fetching it: onDownloadStart logs the URL
 * and starts an ACTION_VIEW activity for it from the constructor's activity, leaving agent,
 * disposition, type and length unused.
 */
package com.tormelin.webclient;

import static com.tormelin.utils.SdkUtils.log;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

public class SdkDownloadListener implements DownloadListener {
    private Activity activity;

    public SdkDownloadListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        log("Download start: " + url);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
