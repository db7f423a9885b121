/*
 * Robolectric tests of the SDK screen as a host starts it: which page loads for open and for
 * login, the first look of the status bar, the back key's three outcomes, and how the WebView's
 * chrome client, download listener and view client pass file picks, downloads and links on. Each
 * test calls start first, then drives the shadow WebView and reads the intents the activity
 * started.
 */
package com.tormelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.tormelin.javascript.JavascriptBridge;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends HostApp {
    @Test
    public void openLoadsTheSitePageWithTheBridgeAndAWhiteStatusBar() {
        start(false, "42");
        // Site value 42 becomes the path s42 of the portal URL.
        assertEquals("https://sdk-portal.example/s42", web().getLastLoadedUrl());
        assertTrue(web().getJavascriptInterface("NativeBridge") instanceof JavascriptBridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void loginLoadsTheRedirectAndNeverLogsTheTicket() {
        ShadowLog.clear();
        start(true, "T1CK3T");
        assertEquals("https://sdk-portal.example/login_redirect?ticket=T1CK3T", web().getLastLoadedUrl());
        // The ticket reaches the page through the URL, but no log message may contain it.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("T1CK3T"));
        }
    }

    @Test
    public void backKeyLetsThePageKeepItThenGoesBackThenFinishes() {
        start(false, "1");
        activity.onBackPressed();
        assertTrue(web().getLastEvaluatedJavascript().contains("NativeBackPressed()"));
        // The page's script answers with a JSON string, and "OVERRIDE" means the page handled
        // back, so neither goBack nor finish may happen.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"OVERRIDE\"");
        assertEquals(0, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Two history entries make goBack possible, so an empty answer goes back once instead of
        // finishing.
        web().pushEntryToHistory("https://sdk-portal.example/a");
        web().pushEntryToHistory("https://sdk-portal.example/b");
        activity.onBackPressed();
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After that goBack there is no entry behind the page, so a null answer finishes the
        // activity.
        activity.onBackPressed();
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileUploadHandsThePickedUriOrNullToThePage() {
        start(false, "1");
        WebChromeClient chrome = web().getWebChromeClient();
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Hand-made params fix the chooser intent that the chrome client starts.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return chooser; }
        };
        AtomicReference<Uri[]> received = new AtomicReference<>();
        ValueCallback<Uri[]> callback = received::set;
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(chrome.onShowFileChooser(webView, callback, params));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/7");
        // The picked URI travels in the result intent's data and reaches the callback as a
        // one-element array.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] { picked }, received.get());

        // A non-null value placed first proves that a cancel calls back with null rather than
        // leaving the old value.
        received.set(new Uri[0]);
        chrome.onShowFileChooser(webView, callback, params);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get());
    }

    @Test
    public void downloadLinkIsHandedToTheSystem() {
        start(false, "1");
        String url = "https://sdk-portal.example/files/report.pdf";
        // Only the URL matters to the listener; the other arguments are arbitrary.
        web().getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10L);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void httpLinksStayAndAppSchemesOpenTheirApp() {
        start(false, "1");
        WebViewClient client = web().getWebViewClient();
        // False lets the WebView load http and https itself, so no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://sdk-portal.example/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("myapp");
        installApp(new ComponentName("com.example.app", "com.example.app.Pay"), filter);
        assertTrue(client.shouldOverrideUrlLoading(webView, "myapp://pay?id=9"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("myapp://pay?id=9", intent.getDataString());
        // The app link did not replace the page: the last load is still the start page.
        assertEquals("https://sdk-portal.example/s1", web().getLastLoadedUrl());
    }
}
