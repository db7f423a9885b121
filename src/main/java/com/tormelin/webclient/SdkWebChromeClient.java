/*
 * Shows the page's file chooser by starting its intent for a result on the given activity, and
 * keeps the WebView's callback in the public filePathCallback so the code that receives the result
 * for fileChooserRequestCode can pass the picked URIs on.
 */
package com.tormelin.webclient;

import static com.tormelin.utils.SdkUtils.log;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public class SdkWebChromeClient extends WebChromeClient {
    public int fileChooserRequestCode = 2333001;
    public ValueCallback<Uri[]> filePathCallback;

    private Activity activity;

    public SdkWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        log("File upload chooser open");
        this.filePathCallback = filePathCallback;
        try {
            activity.startActivityForResult(fileChooserParams.createIntent(), fileChooserRequestCode);
        } catch (ActivityNotFoundException e) {
            // With no activity to show the chooser, the callback is dropped and false tells the
            // WebView the chooser was not shown.
            this.filePathCallback = null;
            return false;
        }
        return true;
    }
}
