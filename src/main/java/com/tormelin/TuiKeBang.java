package com.tormelin;

import static com.tormelin.utils.SdkUtils.log;

import android.content.Context;
import android.content.Intent;

public class TuiKeBang {
    private static final String HOST = "sdk-portal.example";

    public static void open(Context context, String siteId) {
        log("Launch SDK by open, host=%s, siteId=%s", TuiKeBang.HOST, siteId);
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("host", TuiKeBang.HOST);
        intent.putExtra("type", "open");
        intent.putExtra("siteId", siteId);
        context.startActivity(intent);
    }

    /**
     * use user system login direct entry
     *
     * @param context Context
     * @param ticket ticket
     */
    public static void login(Context context, String ticket) {
        // The login ticket is a credential and is not written to the log.
        log("Launch SDK by login, host=%s, ticket=%s", TuiKeBang.HOST, "***");
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("host", TuiKeBang.HOST);
        intent.putExtra("type", "login");
        intent.putExtra("ticket", ticket);
        context.startActivity(intent);
    }
}
