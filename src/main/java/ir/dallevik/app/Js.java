/*
 * Runs tool logic in one app-wide hidden WebView. get builds it once on the application context,
 * and an empty page load triggers the one-time evaluation of logic.js, after which ready is set
 * and queued calls run in order. run turns a slug, mode and arguments into a script call. call
 * delivers the decoded string result, or "null", to a Done callback, and rows splits that result
 * into label/value pairs. The specs.json catalog is parsed once and cached separately.
 */
package ir.dallevik.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/* One hidden WebView that runs the bundled logic.js.
   Network loads are blocked; calls made before the script is ready wait in a queue. */
@SuppressLint("SetJavaScriptEnabled")
final class Js {
    private static Js instance;

    /**
     * Receives the script's returned string, or "null" when the result was not a string or could
     * not be decoded.
     */
    interface Done { void on(String json); }

    private final WebView web;
    private boolean ready;
    /**
     * Calls queued before logic.js finished evaluating; they run first-in, first-out once, then
     * the list is cleared.
     */
    private final List<Runnable> waiting = new ArrayList<Runnable>();

    static Js get(Context ctx) {
        if (instance == null) instance = new Js(ctx.getApplicationContext());
        return instance;
    }

    /* specs.json from the assets, parsed once; empty when it cannot be read */
    private static JSONObject specs;
    /**
     * A failed read or parse caches an empty object, so later calls neither retry nor throw.
     */
    static JSONObject specs(Context ctx) {
        if (specs == null) {
            try {
                specs = new JSONObject(Data.asset(ctx, "specs.json"));
            } catch (Exception e) {
                specs = new JSONObject();
            }
        }
        return specs;
    }
    /**
     * Null when specs.json has no "tools" object or no entry for the slug.
     */
    static JSONObject spec(Context ctx, String slug) {
        JSONObject t = specs(ctx).optJSONObject("tools");
        return t == null ? null : t.optJSONObject(slug);
    }

    private Js(final Context ctx) {
        web = new WebView(ctx);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setBlockNetworkLoads(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView v, String url) {
                // onPageFinished can fire more than once; the flag keeps logic.js from being
                // evaluated a second time.
                if (ready) return;
                String code = Data.asset(ctx, "logic.js");
                // The trailing ";1" makes the whole evaluation complete with a small value; that
                // value is ignored, since the callback only marks readiness and drains the queue.
                web.evaluateJavascript(code + ";1", new ValueCallback<String>() {
                    public void onReceiveValue(String value) {
                        ready = true;
                        for (Runnable r : waiting) r.run();
                        waiting.clear();
                    }
                });
            }
        });
        // The minimal document only starts the page lifecycle so that onPageFinished fires; the
        // base host uses the reserved .invalid domain.
        web.loadDataWithBaseURL("https://app.invalid/", "<!doctype html>",
            "text/html", "utf-8", null);
    }

    /* calls AVT.run(slug, mode, args) in the loaded script */
    void run(String slug, int mode, String[] args, final Done done) {
        final JSONArray a = new JSONArray();
        for (String x : args) a.put(x);
        // JSONObject.quote escapes the slug, and the arguments go in as a JSON string array: slug
        // "x", mode 0 and args {"1","2"} give AVT.run("x",0,["1","2"]).
        call("AVT.run(" + JSONObject.quote(slug) + "," + mode + "," + a + ")", done);
    }

    void call(final String code, final Done done) {
        Runnable r = new Runnable() {
            public void run() {
                web.evaluateJavascript(code, new ValueCallback<String>() {
                    public void onReceiveValue(String json) {
                        try {
                            // evaluateJavascript returns the result as JSON text, so a returned
                            // string arrives quoted and nextValue unquotes it. Numbers, objects
                            // and undefined all become "null".
                            Object o = new JSONTokener(json).nextValue();
                            done.on(o instanceof String ? (String) o : "null");
                        } catch (Exception e) {
                            done.on("null");
                        }
                    }
                });
            }
        };
        // Before readiness the call is queued instead of run, so none reaches the page before
        // logic.js is loaded.
        if (ready) r.run(); else waiting.add(r);
    }

    /* a run result's rows as label/value pairs */
    static String[][] rows(String json) {
        try {
            if (json == null || json.equals("null")) return null;
            if (json.startsWith("{")) {     // {error:...}
                JSONObject o = new JSONObject(json);
                return new String[][]{{"!", o.optString("error")}};
            }
            JSONArray a = new JSONArray(json);
            String[][] r = new String[a.length()][];
            for (int i = 0; i < r.length; i++) {
                r[i] = new String[]{ a.getJSONArray(i).getString(0),
                                     a.getJSONArray(i).getString(1) };
            }
            return r.length == 0 ? null : r;
        } catch (Exception e) {
            return null;
        }
    }
}
