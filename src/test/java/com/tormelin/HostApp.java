/*
 * Test base that plays the host app: start builds a plain activity, calls TuiKeBang.login with a
 * ticket or TuiKeBang.open with a site value, then builds MainActivity with the intent that call
 * started and finds its WebView. The web and installApp methods read the fields start sets, so
 * start must run first.
 */
package com.tormelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.tormelin.webclient.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Plays the host app: TuiKeBang's call, then MainActivity started with the intent it sent. */
public abstract class HostApp {
    protected MainActivity activity;
    protected WebView webView;

    protected void start(boolean login, String value) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        if (login) {
            TuiKeBang.login(host, value);
        } else {
            TuiKeBang.open(host, value);
        }
        // The call only records a started activity on the host, and this reads back that intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.web_view);
    }

    protected ShadowWebView web() {
        return shadowOf(webView);
    }

    /** Registers an app activity that answers the given intent filter. */
    protected void installApp(ComponentName app, IntentFilter filter) {
        // The activity is registered before a filter is attached to it, and intent lookups such as
        // package checks and URL schemes resolve against that filter.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }
}
