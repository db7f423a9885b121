/*
 * Decides where each navigation goes: http and https links stay in the WebView, and any other
 * scheme is kept out of it and opened with ACTION_VIEW in an app, if canOpenUrl finds one. The
 * request-based override turns the request's URL into a string and shares the string path.
 */
package com.tormelin.webclient;

import static com.tormelin.utils.SdkUtils.canOpenUrl;
import static com.tormelin.utils.SdkUtils.log;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

public class SdkWebViewClient extends WebViewClient {
    private Activity activity;

    public SdkWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        Uri uri = Uri.parse(url);
        // The scheme checks ignore case, so HTTPS also stays; a URL with no scheme, such as abc,
        // gets a null scheme and takes the app path.
        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        // An app's URL scheme opens in the app that handles it, never in the WebView.
        log("Open url scheme: " + uri.getScheme());
        // With no app for the scheme, the link is still swallowed and the page stays where it was.
        if (canOpenUrl(activity, url)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        return true;
    }
}
