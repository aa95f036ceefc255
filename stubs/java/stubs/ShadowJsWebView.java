/*
 * Stand-in for the phone's WebView engine, used by every Robolectric run (robolectric.properties
 * registers it). Robolectric's own WebView shadow records calls but runs no JavaScript; this one
 * keeps that recording and adds what the app's hidden WebView (Js) relies on: a loaded page
 * finishes and calls the WebViewClient's onPageFinished, and evaluateJavascript runs the script
 * in Mozilla Rhino, one global scope per page. Like WebView, both answer later on the main
 * thread, and the callback gets JSON text: a string result quoted, anything else "null".
 */
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowJsWebView extends ShadowWebView {
    @RealObject private WebView view;
    private Scriptable scope;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
            String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        scope = null;   // a new page starts with fresh globals
        final String url = baseUrl == null ? "about:blank" : baseUrl;
        main.post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) client.onPageFinished(view, url);
        });
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String json;
        Context cx = Context.enter();
        try {
            cx.setInterpretedMode(true);
            cx.setLanguageVersion(Context.VERSION_ES6);
            if (scope == null) scope = cx.initStandardObjects();
            Object r = cx.evaluateString(scope, script, "page", 1, null);
            json = r instanceof CharSequence ? JSONObject.quote(r.toString()) : "null";
        } catch (RhinoException e) {
            json = "null";   // a script error gives WebView's null
        } finally {
            Context.exit();
        }
        final String result = json;
        if (callback != null) main.post(() -> callback.onReceiveValue(result));
    }
}
