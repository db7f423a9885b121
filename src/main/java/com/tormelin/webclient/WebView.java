package com.tormelin.webclient;

import android.content.Context;
import android.util.AttributeSet;

public class WebView extends android.webkit.WebView {
    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bridge and the back key's script run in the page.
        getSettings().setJavaScriptEnabled(true);
    }
}
