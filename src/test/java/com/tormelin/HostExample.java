package com.tormelin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: a host app opens the SDK, with Robolectric standing in for the device.
 * mvn -q test -Dtest=HostExample -Dsite=42 (or -Dticket=...)
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample extends HostApp {
    @Test
    public void run() {
        String ticket = System.getProperty("ticket");
        if (ticket != null) {
            start(true, ticket);
        } else {
            start(false, System.getProperty("site", "1"));
        }
        System.out.println("loaded: " + web().getLastLoadedUrl());
        System.out.println("NativeBridge registered: " + (web().getJavascriptInterface("NativeBridge") != null));
    }
}
