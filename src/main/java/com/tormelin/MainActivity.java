/*
 * Hosts one WebView page that is picked by the launch extras, and sends platform callbacks to the
 * helpers that own them. onCreate attaches the view client, the download listener, the chrome
 * client and a JavascriptBridge that page scripts see as NativeBridge. It then loads either the
 * login redirect or a site page on the host extra. Activity results go to the chrome client's
 * pending file-chooser callback, and permission results go to PermissionHelper's static state. A
 * back press first asks the page whether it handles the press itself.
 */
package com.tormelin;

import static com.tormelin.utils.SdkUtils.log;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.tormelin.javascript.JavascriptBridge;
import com.tormelin.utils.PermissionHelper;
import com.tormelin.webclient.SdkDownloadListener;
import com.tormelin.webclient.SdkWebChromeClient;
import com.tormelin.webclient.SdkWebViewClient;
import com.tormelin.webclient.WebView;

public class MainActivity extends Activity {
    private WebView webView;
    private SdkWebViewClient webViewClient;
    private SdkDownloadListener downloadListener;
    private SdkWebChromeClient chromeClient;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result whose code matches the chrome client's file chooser request, and that
        // still has a callback pending, is consumed here; any other result passes through
        // untouched.
        if (requestCode == chromeClient.fileChooserRequestCode && chromeClient.filePathCallback != null) {
            log("File upload callback receive value, resultCode:" + resultCode);
            if (resultCode == Activity.RESULT_OK && data != null) {
                chromeClient.filePathCallback.onReceiveValue(new Uri[] { data.getData() });
            } else {
                // A cancelled or empty pick still answers the callback, with null, so the page's
                // chooser is not left waiting.
                chromeClient.filePathCallback.onReceiveValue(null);
            }
            // Clearing the field marks the pick as answered, so a later result with the same code
            // fails the null check above.
            chromeClient.filePathCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The script yields 'OVERRIDE' only when the page defines NativeBackPressed and it returns
        // exactly true; otherwise it yields an empty string. The answer arrives asynchronously, so
        // the default back handling has to run inside this callback rather than after the call.
        webView.evaluateJavascript("(typeof NativeBackPressed === 'function') && (NativeBackPressed() === true) ? 'OVERRIDE' : ''", (value) -> {
            // evaluateJavascript returns the value JSON-encoded, so a string result comes back
            // quoted; contains matches it where equals would not.
            if (TextUtils.isEmpty(value) || !value.contains("OVERRIDE")) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tormelin);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        webView = findViewById(R.id.web_view);
        webViewClient = new SdkWebViewClient(this);
        downloadListener = new SdkDownloadListener(this);
        chromeClient = new SdkWebChromeClient(this);

        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(downloadListener);
        webView.setWebChromeClient(chromeClient);
        webView.addJavascriptInterface(new JavascriptBridge(this, webView), "NativeBridge");

        Intent intent = getIntent();
        String host = intent.getStringExtra("host");
        String type = intent.getStringExtra("type");

        if ("login".equals(type)) {
            String ticket = intent.getStringExtra("ticket");
            webView.loadUrl("https://" + host + "/login_redirect?ticket=" + ticket);
        } else {
            String siteId= intent.getStringExtra("siteId");
            webView.loadUrl("https://" + host + "/s" + siteId);
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every result is forwarded; PermissionHelper ignores request codes other than its own.
        PermissionHelper.handleResult(requestCode, permissions, grantResults);
    }
}
