/*
 * Robolectric tests of the JavaScript bridge registered as NativeBridge, calling it as the page
 * does and reading each answer from the script it evaluates in the WebView. Each call gets a new
 * id, t1, t2 and so on, from calls; awaitAnswer polls until the last evaluated script is a
 * NativeBridgeCallback for that id, then stores its ok flag, decoded message and raw data for
 * assertAnswer. Calls that need a permission are split into call, answerPermission and
 * awaitAnswer, so the test can grant or deny in between. Downloads are fetched from a local
 * HttpServer made by serve.
 */
package com.tormelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.tormelin.javascript.JavascriptBridge;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends HostApp {
    /**
     * Matches the whole callback script: group 1 is the call id, 2 the ok flag, 3 the message
     * literal's body, where any backslash escape is allowed and a bare quote is not, and 4 the
     * data as raw JavaScript, such as null, 1 or a quoted string; DOTALL lets the data span lines.
     */
    private static final Pattern ANSWER = Pattern.compile(
        "NativeBridgeCallback && NativeBridgeCallback\\(\"(t\\d+)\", (true|false), \"((?:[^\"\\\\]|\\\\.)*)\", (.*)\\)", Pattern.DOTALL);

    private HttpServer server;
    /**
     * Number of calls made so far, so the current call's id is "t" + calls.
     */
    private int calls;
    /**
     * Parts of the last answer, filled in by awaitAnswer.
     */
    private boolean ok;
    private String message;
    private String data;

    @Before
    public void openPortal() {
        // Each test starts on site "1" without a login.
        start(false, "1");
    }

    @After
    public void stopServer() {
        // Only tests that called serve have a server; stop(0) closes it without waiting.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Calls the bridge as the page does; {@link #awaitAnswer} then reads the answer that reaches the WebView. */
    private void call(String method, String params) {
        ((JavascriptBridge) web().getJavascriptInterface("NativeBridge")).invoke(method, "t" + ++calls, params);
        // Runs whatever the bridge posted to the main looper, because Robolectric runs posted work
        // only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For methods that answer without a permission prompt.
     */
    private void invoke(String method, String params) {
        call(method, params);
        awaitAnswer();
    }

    /** Waits for the call's answer: downloads answer from their own thread. */
    private void awaitAnswer() {
        // Ten-second deadline; downloads answer from another thread, so the main looper is idled
        // again on each try.
        long end = System.currentTimeMillis() + 10_000;
        Matcher m;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            String script = web().getLastEvaluatedJavascript();
            m = ANSWER.matcher(script == null ? "" : script);
        } while (!(m.matches() && m.group(1).equals("t" + calls)) && System.currentTimeMillis() < end && sleep());
        // On failure the message shows the last script, so a wrong or missing answer is visible;
        // the group reads below run only after a match for this id.
        assertEquals("the answer to call t" + calls, "t" + calls, m.matches() ? m.group(1) : web().getLastEvaluatedJavascript());
        ok = Boolean.parseBoolean(m.group(2));
        // The message is decoded from its literal, so tests compare plain text.
        message = readJsString(m.group(3));
        // Data stays raw JavaScript, so a string arrives with its quotes and escapes.
        data = m.group(4);
    }

    private static boolean sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException ignored) { }
        return true;
    }

    /** The text of a JavaScript string literal's body, as JavaScript reads it. */
    private static String readJsString(String body) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            // A bare quote would have ended the literal, so the bridge must have escaped it.
            assertFalse("unescaped quote in " + body, c == '"');
            if (c == '\\') {
                c = body.charAt(++i);
                // Maps b, n, t, f and r to their control characters and keeps any other escaped
                // character as itself; for example, the body a\nb reads as a, a newline and b, and
                // \" gives a quote.
                int k = "bntfr".indexOf(c);
                c = k >= 0 ? "\b\n\t\f\r".charAt(k) : c;
            }
            out.append(c);
        }
        return out.toString();
    }

    private void assertAnswer(boolean ok, String message, String data) {
        // The message is compared first, so a failed call reports its message before ok or data.
        assertEquals(message, this.message);
        assertEquals(ok, this.ok);
        assertEquals(data, this.data);
    }

    /** Answers the last permission request as Android delivers the user's choice. */
    private void answerPermission(String permission, boolean grant) {
        // The first permission of the last request must be the one the test expects.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        if (grant) {
            // Grants it in the shadow application as well, so later permission checks agree with
            // the result delivered below.
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Delivers the choice through the activity's callback with the request's own code, as the
        // system would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
        // Runs what the activity posts in response, such as a denial answer or the start of a
        // download.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String serve() throws Exception {
        // Port 0 takes any free port, and the returned base URL uses the one that was bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("bytes of " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            // Paths under /missing answer 404 with no body (length -1); others answer 200 with
            // "bytes of " plus the path, which leaves out the query.
            boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            if (!missing) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The one file that a download saved in {@code dirType}, scanned for the gallery. */
    private File saved(String dirType) throws Exception {
        // Exactly one file must be in the directory, so a test that saves twice deletes the first
        // file.
        File[] files = Environment.getExternalStoragePublicDirectory(dirType).listFiles();
        assertEquals(1, files.length);
        // The saved path must also have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getAbsolutePath()));
        return files[0];
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void unknownMethodFailsAndGetVersionAnswersOne() {
        // An unknown method fails with null data; getVersion, with null params, answers the number
        // 1 as raw data.
        invoke("formatDisk", "{}");
        assertAnswer(false, "请求的方法不存在", "null");
        invoke("getVersion", null);
        assertAnswer(true, "OK", "1");
    }

    @Test
    public void clipboardTextComesBackAsItWent() {
        // Quotes, backslashes, a URL and a newline check that the bridge escapes the text into a
        // valid literal that reads back unchanged.
        String text = "say \"hi\" to https://a.b/c, C:\\dir\\n\nnext line's end";
        invoke("copyText", text);
        assertAnswer(true, "OK", "null");
        invoke("readClipboard", null);
        assertTrue(ok);
        // Data is a quoted JavaScript string, and its decoded body must equal the copied text.
        assertTrue(data, data.startsWith("\"") && data.endsWith("\""));
        assertEquals(text, readJsString(data.substring(1, data.length() - 1)));
    }

    @Test
    public void packageNamesAreFoundAndOpened() {
        // A launcher entry is what lets openPackageName start the app.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        installApp(new ComponentName("com.example.shop", "com.example.shop.Home"), launcher);

        invoke("existPackageName", "com.example.shop");
        assertAnswer(true, "OK", "true");
        invoke("openPackageName", "com.example.shop");
        assertAnswer(true, "OK", "null");
        assertEquals("com.example.shop", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        invoke("existPackageName", "com.example.none");
        assertAnswer(true, "OK", "false");
        invoke("openPackageName", "com.example.none");
        assertAnswer(false, "包名不存在", "null");
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // This app has only a send activity, so opening it fails with a message other than the one
        // for a package that is not installed.
        installApp(new ComponentName("com.example.plugin", "com.example.plugin.Share"), new IntentFilter(Intent.ACTION_SEND));
        invoke("openPackageName", "com.example.plugin");
        assertAnswer(false, "无法打开该应用", "null");
    }

    @Test
    public void openUrlSchemeChecksTheUrlAndTheApp() {
        // A string with no scheme fails as a bad URL; a well-formed URL that no app handles fails
        // with a second message.
        invoke("openUrlScheme", "abc");
        assertAnswer(false, "请求的URL错误", "null");
        invoke("openUrlScheme", "nobody://x");
        assertAnswer(false, "系统没有安装对应的APP", "null");

        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("shop");
        installApp(new ComponentName("com.example.shop", "com.example.shop.Link"), filter);
        invoke("openUrlScheme", "shop://item/5");
        assertAnswer(true, "OK", "null");
        // A handled scheme opens through a chooser that wraps the ACTION_VIEW intent for the URL.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("shop://item/5", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void openWechatScanStartsTheScanner() {
        invoke("openWechatScan", null);
        assertAnswer(true, "OK", "null");
        // The answer is OK once the explicit component intent carrying the scan extra has been
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"), intent.getComponent());
        assertTrue(intent.getBooleanExtra("LauncherUI.From.Scaner.Shortcut", false));
    }

    @Test
    public void exitAppAndClearingAnswerAfterTheWebViewRanThem() {
        // The shadow records the clearCache and clearHistory calls; exitApp answers OK and leaves
        // the activity finishing.
        invoke("clearCache", null);
        assertAnswer(true, "OK", "null");
        assertTrue(web().wasClearCacheCalled());
        invoke("clearHistory", null);
        assertAnswer(true, "OK", "null");
        assertTrue(web().wasClearHistoryCalled());
        assertFalse(activity.isFinishing());
        invoke("exitApp", null);
        assertAnswer(true, "OK", "null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statusBarColorSetsTheColorAndIconsForHexOnly() {
        View decor = activity.getWindow().getDecorView();
        // #203040 leaves the light-status-bar flag clear, while #F0E8D0 sets it.
        invoke("statusBarColor", "#203040");
        assertAnswer(true, "OK", "null");
        assertEquals(Color.parseColor("#203040"), activity.getWindow().getStatusBarColor());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        invoke("statusBarColor", "#F0E8D0");
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // A colour name such as red still answers OK but changes nothing: the bar keeps #F0E8D0.
        invoke("statusBarColor", "red");
        assertAnswer(true, "OK", "null");
        assertEquals(Color.parseColor("#F0E8D0"), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void getPositionAsksForLocationAndReportsTheFirstFix() throws Exception {
        // The first request is denied, so the answer is a failure with null data.
        call("getPosition", null);
        answerPermission(Manifest.permission.ACCESS_FINE_LOCATION, false);
        awaitAnswer();
        assertAnswer(false, "用户拒绝授予定位权限", "null");

        call("getPosition", null);
        answerPermission(Manifest.permission.ACCESS_FINE_LOCATION, true);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The test sends the fix through the network provider when it is enabled, and otherwise
        // through the passive one.
        String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.PASSIVE_PROVIDER;
        Location fix = new Location(provider);
        // Time comes back in seconds: 1765000000000 ms gives "1765000000".
        fix.setTime(1765000000000L);
        fix.setAccuracy(12.5f);
        fix.setLongitude(121.5);
        fix.setLatitude(31.25);
        shadowOf(manager).simulateLocation(fix);
        awaitAnswer();
        assertTrue(ok);
        JSONObject position = new JSONObject(data);
        assertEquals("1765000000", position.getString("time"));
        assertEquals("12.5", position.getString("accuracy"));
        assertEquals(provider, position.getString("provider"));
        assertEquals("121.5", position.getString("longitude"));
        assertEquals("31.25", position.getString("latitude"));

        // With network disabled and no fix sent, advancing the main looper 30 seconds produces the
        // timeout failure.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        call("getPosition", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        awaitAnswer();
        assertAnswer(false, "定位超时", "null");
    }

    @Test
    public void savePictureAsksForStorageAndSavesTheImage() throws Exception {
        String base = serve();
        // When storage permission is denied, the call fails with null data.
        call("savePicture", base + "/a.png");
        answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        awaitAnswer();
        assertAnswer(false, "用户拒绝授予存储权限", "null");

        // The saved name is image_ plus digits with the path's extension, and the query is part of
        // neither the name nor the served body.
        call("savePicture", base + "/pics/cat.png?size=2");
        answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        awaitAnswer();
        assertAnswer(true, "OK", "null");
        File picture = saved(Environment.DIRECTORY_PICTURES);
        assertTrue(picture.getName(), picture.getName().matches("image_\\d+\\.png"));
        assertEquals("bytes of /pics/cat.png", read(picture));

        // Permission is already granted, so invoke needs no prompt; a 404 fails with the URL
        // itself as the message.
        invoke("savePicture", base + "/missing/dog.jpg");
        assertAnswer(false, base + "/missing/dog.jpg", "null");
    }

    @Test
    public void saveVideoSavesTheMovieWithTheUrlsExtensionElseMp4() throws Exception {
        String base = serve();
        // Granting up front skips the prompt, so invoke can wait for the answer directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        invoke("saveVideo", base + "/clip.mov");
        assertAnswer(true, "OK", "null");
        File movie = saved(Environment.DIRECTORY_MOVIES);
        assertTrue(movie.getName(), movie.getName().matches("video_\\d+\\.mov"));
        assertEquals("bytes of /clip.mov", read(movie));

        assertTrue(movie.delete());
        // A path without an extension falls back to .mp4.
        invoke("saveVideo", base + "/stream?id=3");
        assertAnswer(true, "OK", "null");
        assertTrue(saved(Environment.DIRECTORY_MOVIES).getName().matches("video_\\d+\\.mp4"));
    }
}
