/*
 * Tests ToolActivity's embedded WebView through Robolectric's ShadowWebView. The checks cover
 * whether a server page or an embed page loads, the bridge script injected when a page finishes,
 * and how links are routed. They also cover a file save carried over JS `prompt()` calls with
 * "avt:" messages, the offline view with its retry, the file chooser and permission requests. The
 * static helpers start the activity with an id or a full intent, reach the WebView's shadow, and
 * answer a prompt the way the page would see it.
 */
package ir.dallevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * `setup()` drives the activity through create, start and resume.
     */
    static ToolActivity start(Intent i) {
        return Robolectric.buildActivity(ToolActivity.class, i).setup().get();
    }

    /**
     * The "id" extra alone selects which tool the activity shows.
     */
    static ToolActivity tool(String id) {
        return start(new Intent(RuntimeEnvironment.getApplication(), ToolActivity.class).putExtra("id", id));
    }

    static ShadowWebView browser(ToolActivity a) {
        return shadowOf(a.web.web);
    }

    /** The answer the page gets from prompt(), or null when it was cancelled. */
    static String prompt(ToolActivity a, String origin, String message, String argument) {
        // Returns "(none)" if the result never yields a string, and null if it was cancelled.
        // Otherwise it returns the string the client confirmed.
        String[] answer = {"(none)"};
        JsPromptResult r = new JsPromptResult(x -> answer[0] = ((JsPromptResult) x).getStringResult());
        // The chrome client must claim every prompt, even one it refuses.
        assertTrue(browser(a).getWebChromeClient().onJsPrompt(a.web.web, origin, message, argument, r));
        return shadowOf(r).wasCancelled() ? null : answer[0];
    }

    @Test public void morePageOpensInAppWithBridge() {
        MainActivity m = CatalogueTest.shell().get();
        Screens.tap(m.nav, "بیشتر");
        Screens.tap(m.body, "مقاله‌ها و آموزش‌ها");
        ToolActivity a = start(CatalogueTest.started(m));
        assertFalse(a.isFinishing());
        // The More-tab article row opens the blog inside the app instead of handing it out.
        assertEquals("https://dallevik.ir/fa/blog", browser(a).getLastLoadedUrl());
        assertTrue(Screens.texts(a.findViewById(android.R.id.content)).contains("مقاله‌ها"));
        // Finishing a page injects the bridge, which begins with the dark and embed flags and
        // carries the "avt:" message prefix.
        browser(a).getWebViewClient().onPageFinished(a.web.web, "https://dallevik.ir/fa/blog");
        String js = browser(a).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.__avtDark=false;window.__avtEmbed=false;") && js.contains("avt:"));
    }

    @Test public void siteToolsLoadServerPageOrEmbed() {
        // Some tools load their full page from the server, while pdf-merge loads the embed path
        // with the embed flag set to true.
        assertEquals("https://dallevik.ir/fa/tools/background-remover",
                browser(tool("background-remover")).getLastLoadedUrl());
        ToolActivity a = tool("pdf-merge");
        assertEquals("https://dallevik.ir/embed/fa/pdf-merge", browser(a).getLastLoadedUrl());
        assertTrue(a.web.bridge.startsWith("window.__avtDark=false;window.__avtEmbed=true;"));
    }

    @Test public void linksRouteToToolsOutsideOrInPlace() {
        ToolActivity a = tool("pdf-merge");
        var client = browser(a).getWebViewClient();
        // A link to another tool is claimed and opens that tool by id.
        assertTrue(client.shouldOverrideUrlLoading(a.web.web, "https://dallevik.ir/fa/tools/sticker-maker"));
        assertEquals("sticker-maker", CatalogueTest.started(a).getStringExtra("id"));
        // The same tool and other site pages are not claimed, so they load in place and start
        // nothing.
        assertFalse(client.shouldOverrideUrlLoading(a.web.web, "https://dallevik.ir/fa/tools/pdf-merge"));
        assertFalse(client.shouldOverrideUrlLoading(a.web.web, "https://dallevik.ir/fa/blog/qr"));
        assertNull(CatalogueTest.started(a));
        // A foreign web address is claimed and handed out as a plain VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(a.web.web, "https://example.org/x"));
        Intent out = CatalogueTest.started(a);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/x", out.getDataString());
        // script schemes are dropped, not handed out
        assertTrue(client.shouldOverrideUrlLoading(a.web.web, "intent://x#Intent;end"));
        assertNull(CatalogueTest.started(a));
    }

    @Test public void saveRunsThroughSaverAndRefusesWrongIds() {
        ToolActivity a = tool("pdf-merge");
        var resolver = shadowOf(a.getContentResolver());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The saver's output goes to Downloads row 1, which is mapped to an in-memory stream.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), file);
        String site = "https://dallevik.ir/embed/fa/pdf-merge";
        // The begin message names the file and its type and answers with the new save id, "1". The
        // name given is stored as "_a_b.txt".
        String id = prompt(a, site, "avt:begin", "{\"name\":\"../a:b.txt\",\"type\":\"text/plain\"}");
        assertEquals("1", id);
        assertEquals("_a_b.txt", MakerTest.saved(a).get(0));
        // Each chunk is "id,base64". An unknown id (2) answers "" and writes nothing, while chunks
        // for id 1 are appended in order.
        assertEquals("ok", prompt(a, site, "avt:chunk", "1,c2FsYW0g"));
        assertEquals("", prompt(a, site, "avt:chunk", "2,eHh4"));
        assertEquals("ok", prompt(a, site, "avt:chunk", "1,ZHVueWE="));
        assertEquals("", prompt(a, site, "avt:end", "2"));
        // Ending id 1 answers "ok" and completes the file, and the asserted text is the two id-1
        // chunks joined.
        assertEquals("ok", prompt(a, site, "avt:end", "1"));
        assertEquals("salam dunya", file.toString(StandardCharsets.UTF_8));
        assertFalse(a.saver.busy());
        // another origin gets no answer at all
        assertNull(prompt(a, "https://evil.example/", "avt:begin", "{}"));
        assertFalse(a.saver.busy());
    }

    @Test public void mainFrameErrorShowsOfflineAndRetryReloadsIt() {
        ToolActivity a = tool("pdf-merge");
        // The failed address has a query string, so the retry is seen to reload exactly that
        // address.
        String failed = "https://dallevik.ir/embed/fa/pdf-merge?step=2";
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(failed); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A main-frame load error brings up the offline view.
        browser(a).getWebViewClient().onReceivedError(a.web.web, request, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(View.VISIBLE, a.web.offline.getVisibility());
        // The page-finished event that follows the error keeps the WebView at alpha 0, hiding the
        // broken page.
        browser(a).getWebViewClient().onPageFinished(a.web.web, failed);
        assertEquals(0f, a.web.web.getAlpha(), 0);
        // Retry hides the offline view and loads the failed address again.
        Screens.tap(a.web.offline, "تلاش دوباره");
        assertEquals(View.GONE, a.web.offline.getVisibility());
        assertEquals(failed, browser(a).getLastLoadedUrl());
    }

    @Test public void fileChooserReturnsPickedContentUris() {
        ToolActivity a = tool("pdf-merge");
        Uri[][] got = {null};
        // Returning true means the app handles the chooser. The picker it starts asks for the
        // accepted MIME type and allows several files.
        assertTrue(browser(a).getWebChromeClient().onShowFileChooser(a.web.web, v -> got[0] = v,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN_MULTIPLE; }
                    public String[] getAcceptTypes() { return new String[]{"application/pdf"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                }));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri doc = Uri.parse("content://docs/1");
        // A result with a single data URI reaches the page callback as a one-element array.
        a.onActivityResult(Web.FILE, Activity.RESULT_OK, new Intent().setData(doc));
        assertArrayEquals(new Uri[]{doc}, got[0]);
    }

    /**
     * A fake WebView permission request that asks for video capture and protected media, and
     * records what is granted or denied.
     */
    static final class Camera extends PermissionRequest {
        final String origin;
        String[] granted;
        boolean denied;
        Camera(String origin) { this.origin = origin; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test public void cameraGrantedAfterPermissionAndDeniedForForeignOrigin() {
        ToolActivity a = tool("pdf-merge");
        Camera own = new Camera("https://dallevik.ir/");
        // An own-origin request first asks Android for CAMERA and grants nothing until the answer
        // comes back.
        browser(a).getWebChromeClient().onPermissionRequest(own);
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(own.granted);
        a.onRequestPermissionsResult(Web.MEDIA, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once CAMERA is granted, only video capture is passed to the page; protected media is
        // left out.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, own.granted);
        Camera foreign = new Camera("https://evil.example/");
        // A request from another origin is denied at once, with nothing granted.
        browser(a).getWebChromeClient().onPermissionRequest(foreign);
        assertTrue(foreign.denied);
        assertNull(foreign.granted);
    }
}
