/*
 * Sends one result for a bridge task back to the page by running NativeBridgeCallback(taskId,
 * success, message, data) in the WebView, guarded so that nothing runs if the page has not defined
 * that function. The resolve and reject helpers differ only in the success flag, the message and
 * the data literal they build. message is always escaped into a double-quoted string, while data
 * is inserted as raw JavaScript.
 */
package com.tormelin.javascript;

import static com.tormelin.utils.SdkUtils.log;

import com.tormelin.webclient.WebView;

import java.util.Map;

import org.json.JSONObject;

public class JsCallback {
    /**
     * Backslash comes last in the table and escape walks the table backwards. Existing backslashes
     * are therefore doubled first, and the backslashes added for the other characters are not
     * doubled again.
     */
    String[] ESCAPE_CHARS = new String[]{"\b", "\n", "\t", "\f", "\r", "'", "\"", "/", "\\"};
    String[] ESCAPE_REPLACEMENTS = new String[]{"\\b", "\\n", "\\t", "\\f", "\\r", "\\'", "\\\"", "\\/", "\\\\"};

    private String taskId;
    private WebView webView;

    public JsCallback(String taskId, WebView webView) {
        this.taskId = taskId;
        this.webView = webView;
    }

    private void invokeCallback(boolean success, String message, String data) {
        log("native bridge return; taskId=%s; message=%s; data=%s", taskId, message, data);
        message = escape(message);
        String script = String.format("NativeBridgeCallback && NativeBridgeCallback(\"%s\", %s, \"%s\", %s)", taskId, success ? "true" : "false", message, data);
        // Posted because results are produced on bridge, download and UI threads, while
        // evaluateJavascript has to run on the WebView's thread.
        this.webView.post(() -> this.webView.evaluateJavascript(script, null));
    }

    private String escape(String text) {
        for(int i=ESCAPE_CHARS.length-1; i>=0; --i) {
            text = text.replace(ESCAPE_CHARS[i], ESCAPE_REPLACEMENTS[i]);
        }
        return text;
    }

    public final void resolve() {
        this.invokeCallback(true, "OK", "null");
    }

    public final void resolveWithString(final String value) {
        this.invokeCallback(true,"OK","\"" + this.escape(value) + "\"");
    }

    public final void rejectWithError(final Throwable e) {
        this.invokeCallback(false, e.getMessage() != null ? e.getMessage() : e.toString(), "null");
    }

    public final void resolveWithMap(final Map<String, ?> map) {
        this.invokeCallback(true, "OK", new JSONObject(map).toString());
    }

    public final void resolveWithBoolean(boolean value) {
        this.invokeCallback(true, "OK", value ? "true" : "false");
    }

    public final void resolveWithOne() {
        this.invokeCallback(true, "OK", "1");
    }

    public final void rejectWithMessage(String message) {
        this.invokeCallback(false, message, "null");
    }
}
