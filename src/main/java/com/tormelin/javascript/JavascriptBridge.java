/*
 * Exposes a single entry point, invoke, which page scripts call to run a ClientMethod by name with
 * a task id and an optional string argument. Each call gets its own JsCallback bound to that task
 * id, and the callback carries the result back to the page. Lookup failures and exceptions thrown
 * during invocation become rejections instead of escaping to the WebView.
 */
package com.tormelin.javascript;

import static com.tormelin.utils.SdkUtils.log;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.tormelin.webclient.WebView;

import java.lang.reflect.Method;

public class JavascriptBridge {
    private Activity activity;
    private ClientMethod clientMethod;
    private WebView webView;

    public JavascriptBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.clientMethod = new ClientMethod(activity, webView);
    }

    @JavascriptInterface
    public void invoke(String method, String taskId, String params) {
        log("native bridge before; method=%s; taskId=%s; params=%s", method, taskId, params);
        JsCallback callback = new JsCallback(taskId, this.webView);
        Object[] methodParams = new Object[] { callback };
        Method m;
        // Look for a method taking only the callback, then one taking the params string and the callback.
        try {
            // Because lookup uses reflection, the method string can select any public ClientMethod
            // member with a matching signature. params is dropped for methods that take only the
            // callback.
            m = ClientMethod.class.getMethod(method, JsCallback.class);
        } catch(NoSuchMethodException e) {
            try {
                m = ClientMethod.class.getMethod(method, String.class, JsCallback.class);
                methodParams = new Object[] {params, callback};
            } catch(NoSuchMethodException e1) {
                callback.rejectWithMessage("请求的方法不存在");
                return;
            }
        }

        try {
            m.invoke(clientMethod, methodParams);
            log("native bridge called", method, taskId, params);
        } catch (Throwable e) {
            e.printStackTrace();
            callback.rejectWithMessage("调用失败:" + e.getMessage());
        }
    }
}
