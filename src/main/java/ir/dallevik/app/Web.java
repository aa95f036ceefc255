/*
 * Hosts a WebView in a FrameLayout together with a loading spinner and an offline panel, and
 * connects its pages to Android. Client decides where each navigation goes: own-site pages stay in
 * the view, tool pages open another ToolActivity, listed schemes go to external apps, and a bridge
 * script is run on own-site pages. Chrome answers "avt:" prompts through command(), and handles
 * file choosers and camera, microphone and location requests. A request that needs a system dialog
 * is parked in a field and finished later, when the activity passes its results to result() or
 * permission() with the FILE, MEDIA or GEO code. view() must run first, because it sets start and
 * bridge.
 */
package ir.dallevik.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class Web {
  /**
   * Request codes given to startActivityForResult and requestPermissions; the activity must hand
   * them back unchanged so result() and permission() can match them.
   */
  static final int FILE = 1;
  static final int MEDIA = 2;
  static final int GEO = 3;

  final FrameLayout box;
  final WebView web;
  final ProgressBar busy;
  final LinearLayout offline;

  final ToolActivity activity;
  /**
   * Pending callbacks are null while nothing is waiting, and each is cleared once it has been
   * answered.
   */
  ValueCallback<Uri[]> files;
  PermissionRequest media;
  GeolocationPermissions.Callback geo;
  String geoOrigin;
  String start;
  String bridge;
  /**
   * Id of the current save session, taken from the saves counter, so the first begin yields "1";
   * chunk and end calls carrying any other id are refused.
   */
  String saveId;

  int saves;
  /**
   * Set by a main-frame load error so later page callbacks cannot hide the offline panel through
   * ready(); the retry button clears it.
   */
  boolean failed;

  Web(ToolActivity activity) {
    this.activity = activity;
    box = new FrameLayout(activity);
    web = new WebView(activity);
    busy = new ProgressBar(activity);
    offline = Ui.col(activity);
  }

  /**
   * The script text puts the dark flag and the chrome argument (as __avtEmbed) ahead of the
   * bridge.js asset. The WebView starts at alpha 0 and stays invisible until ready() fades it in.
   */
  View view(String url, boolean chrome) {
    start = url;
    bridge = "window.__avtDark=" + Ui.dark
      + ";window.__avtEmbed=" + chrome
      + ";"
      + Data.asset(activity, "bridge.js");
    web.setBackgroundColor(Ui.bg);
    web.setAlpha(0);

    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setGeolocationEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    settings.setUserAgentString(settings.getUserAgentString() + " DalleVikApp/2.0");
    android.webkit.CookieManager.getInstance().setAcceptCookie(true);
    android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    web.setVerticalScrollBarEnabled(false);
    web.setWebViewClient(new Client());
    web.setWebChromeClient(new Chrome());
    // Downloads are never saved here: only https URLs go to an external app, and any other URL is
    // dropped.
    web.setDownloadListener((u, ua, cd, mt, len) -> {
      if (u.startsWith("https:")) open(Uri.parse(u));
    });

    // Adding order sets stacking, so the offline panel, added last, covers both the WebView and
    // the spinner.
    box.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    box.addView(busy, new FrameLayout.LayoutParams(
      Ui.dp(44), Ui.dp(44), Gravity.CENTER));

    offline.setGravity(Gravity.CENTER);
    offline.setPadding(Ui.dp(32), 0, Ui.dp(32), 0);
    offline.setBackgroundColor(Ui.bg);
    offline.setVisibility(View.GONE);
    offline.addView(Ui.icon(activity, R.drawable.ic_globe, Ui.alpha(Ui.muted, 0.5f), 56));
    TextView head = Ui.text(activity, "اینترنت در دسترس نیست", 18f, Ui.text, Ui.bold);
    head.setPadding(0, Ui.dp(16), 0, Ui.dp(8));
    offline.addView(head, Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
    TextView tip = Ui.text(activity,
      "این ابزار به اینترنت نیاز دارد. ماشین‌حساب‌ها، تبدیل تاریخ، ساخت و اسکن کیو آر بدون اینترنت هم کار می‌کنند.",
      13.5f, Ui.muted, Ui.regular);
    tip.setGravity(Gravity.CENTER);
    offline.addView(tip, Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
    View retry = Ui.button(activity, "تلاش دوباره", true);
    // start now holds the URL that onReceivedError recorded, so retry reloads the page that failed
    // rather than the first page.
    retry.setOnClickListener(v -> {
      offline.setVisibility(View.GONE);
      busy.setVisibility(View.VISIBLE);
      failed = false;
      web.loadUrl(start);
    });
    LinearLayout.LayoutParams lp = Ui.lp(WRAP_CONTENT, WRAP_CONTENT);
    lp.topMargin = Ui.dp(20);
    offline.addView(retry, lp);
    box.addView(offline, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    web.loadUrl(url);
    return box;
  }

  boolean back() {
    // Returning false while the offline panel shows, or when there is no history, leaves the back
    // press to the caller.
    if (offline.getVisibility() == View.VISIBLE || !web.canGoBack()) return false;
    web.goBack();
    return true;
  }

  void pause(boolean pausing) {
    if (pausing) {
      web.onPause();
      // Flushing writes cookies to storage before the app may be stopped.
      CookieManager.getInstance().flush();
    } else {
      web.onResume();
    }
  }

  void destroy() {
    web.destroy();
  }

  /**
   * Requires an exact match: https scheme, that host and no explicit port. So an http URL, a
   * subdomain or a URL written with ":443" (getPort gives 443) is not counted as ours.
   */
  static boolean ours(Uri uri) {
    return uri != null && "https".equals(uri.getScheme())
      && "dallevik.ir".equals(uri.getHost()) && uri.getPort() == -1;
  }

  static boolean ours(String url) {
    return url != null && ours(Uri.parse(url));
  }

  /**
   * صفحهٔ سایت که نباید داخل اپ باز شود؛ فقط وقتی Data.store روشن است.
   */
  static boolean blocked(Uri uri) {
    // The second path segment decides, and it must match a word whole; /fa/pricing gives [fa,
    // pricing] and is blocked, while /pricing has one segment and is not.
    if (!Data.store || uri == null) return false;
    List<String> part = uri.getPathSegments();
    return part.size() > 1 && part.get(1).matches("pricing|dashboard|login|templates|admin|invite|showcase|developers");
  }

  void open(Uri uri) {
    // When no app can handle the URI, the failure is ignored and nothing happens.
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
        .addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (ActivityNotFoundException ignored) {
    }
  }

  void ready() {
    // After an error the view stays hidden, so the offline panel alone is shown.
    if (failed) return;
    busy.setVisibility(View.GONE);
    web.animate().alpha(1f).setDuration(160).start();
  }

  /**
   * Only camera and microphone resources are granted; any other resource in the request is left
   * out.
   */
  void grant(PermissionRequest request) {
    ArrayList<String> granted = new ArrayList<>();
    for (String permission : request.getResources()) {
      if (permission.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        || permission.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
        granted.add(permission);
      }
    }
    request.grant(granted.toArray(new String[0]));
  }

  void permission(int code, int[] results) {
    boolean any = false;
    // An empty results array, as from a dismissed dialog, leaves all false, so media is denied.
    // Location needs one granted result, but media needs all of them.
    boolean all = results.length > 0;
    for (int r : results) {
      any = any || r == PackageManager.PERMISSION_GRANTED;
      all = all && r == PackageManager.PERMISSION_GRANTED;
    }
    if (code == MEDIA && media != null) {
      if (all) grant(media);
      else media.deny();
      media = null;
    } else if (code == GEO && geo != null) {
      // retain is false, so WebView does not remember this answer for the origin.
      geo.invoke(geoOrigin, any, false);
      geo = null;
    }
  }

  /**
   * Multiple picks arrive in ClipData and a single pick in getData(). If nothing usable remains
   * (cancel, null data or only non-content URIs), null is passed, which WebView treats as a
   * cancelled chooser.
   */
  void result(int code, int result, Intent data) {
    if (code == FILE && files != null) {
      ArrayList<Uri> picked = new ArrayList<>();
      if (result == Activity.RESULT_OK && data != null) {
        if (data.getClipData() != null) {
          for (int i = 0; i < data.getClipData().getItemCount(); i++)
            add(picked, data.getClipData().getItemAt(i).getUri());
        } else {
          add(picked, data.getData());
        }
      }
      files.onReceiveValue(picked.isEmpty() ? null : picked.toArray(new Uri[0]));
      files = null;
    }
  }

  static void add(List<Uri> picked, Uri uri) {
    // Only content-scheme URIs are kept; file and other schemes are dropped.
    if (uri != null && "content".equals(uri.getScheme())) picked.add(uri);
  }

  /**
   * Returns "ok", a save id, or "" for refusal and unknown names. For example: begin
   * {"name":"a.png","type":"image/png"} gives "1", then chunk "1,<base64>" gives "ok", then end
   * "1" gives "ok". Bad JSON or bad base64 throws, which aborts the save.
   */
  String command(String name, String argument) {
    try {
      if (name.equals("share")) {
        Ui.share(activity, argument);
        return "ok";
      }
      if (name.equals("begin")) {
        JSONObject meta = new JSONObject(argument);
        if (!activity.saver.begin(meta.optString("name", "file"),
          meta.optString("type", "application/octet-stream"))) return "";
        saveId = String.valueOf(++saves);
        return saveId;
      }
      if (name.equals("chunk")) {
        int comma = argument.indexOf(',');
        // The argument is "id,base64"; a chunk sent under an older id after a newer begin returns
        // "" and writes nothing.
        if (!activity.saver.busy() || comma < 0 || !argument.substring(0, comma).equals(saveId)) return "";
        activity.saver.write(Base64.decode(argument.substring(comma + 1), Base64.DEFAULT));
        return "ok";
      }
      // An end call with the wrong id falls through and returns "" without aborting the save.
      if (name.equals("end") && activity.saver.busy() && argument.equals(saveId)) {
        activity.saver.end();
        return "ok";
      }
      if (name.equals("abort") || name.equals("failed")) activity.saver.abort();
    } catch (Exception e) {
      activity.saver.abort();
    }
    return "";
  }

  class Client extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Uri uri = Uri.parse(url);
      String scheme = uri.getScheme() == null ? "" : uri.getScheme();
      // Blocked own-site pages are simply not loaded.
      if (ours(uri) && blocked(uri)) {
        return true;
      }
      if (ours(uri)) {
        List<String> part = uri.getPathSegments();
        // A tool URL has exactly three segments with "tools" second, for example /fa/tools/x leads
        // to bySlug("x"). If that is the current tool, the page loads in place.
        Data.Tool tool = part.size() == 3 && part.get(1).equals("tools")
          ? Data.bySlug(part.get(2)) : null;
        if (tool != null && tool != activity.tool) {
          ToolActivity.open(activity, tool);
          return true;
        }
        return false;
      }
      // Every URL not on our site is cancelled here. Listed schemes are handed out, and others,
      // such as intent: or javascript:, are dropped.
      if (scheme.matches("https?|tel|mailto|sms|smsto|geo|whatsapp|tg")) open(uri);
      return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
      // The bridge is evaluated at start, commit and finish of each own-site load, so it runs up
      // to three times per page.
      if (ours(url)) view.evaluateJavascript(bridge, null);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
      if (ours(url)) view.evaluateJavascript(bridge, null);
      ready();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      if (ours(url)) view.evaluateJavascript(bridge, null);
      ready();
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
      // Catches blocked URLs that enter history without passing shouldOverrideUrlLoading, such as
      // the first loadUrl or script navigation. It steps back, or closes the activity when there
      // is no history.
      if (!blocked(Uri.parse(url))) return;
      if (view.canGoBack()) view.goBack();
      else activity.finish();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Subresource failures are ignored; only a failed main page brings up the offline panel.
      if (!request.isForMainFrame()) return;
      failed = true;
      start = request.getUrl().toString();
      busy.setVisibility(View.GONE);
      offline.setVisibility(View.VISIBLE);
    }
  }

  class Chrome extends WebChromeClient {
    @Override
    public boolean onJsPrompt(WebView view, String origin, String message,
        String value, JsPromptResult result) {
      // Other prompts get WebView's normal dialog. A prompt from a foreign origin is cancelled, so
      // the page receives null.
      if (message == null || !message.startsWith("avt:")) return false;
      if (!ours(origin)) result.cancel();
      else result.confirm(command(message.substring(4), value));
      return true;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> done,
        FileChooserParams options) {
      // درخواست قبلی بی‌نتیجه بسته می‌شود.
      if (files != null) files.onReceiveValue(null);
      files = done;
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      List<String> mimes = new ArrayList<>();
      boolean all = false;
      for (String type : options.getAcceptTypes())
        for (String item : type.split(",")) {
          if (item.trim().contains("/")) mimes.add(item.trim());
          else if (!item.trim().isEmpty()) all = true;
        }
      if (mimes.size() == 1 && !all) intent.setType(mimes.get(0));
      else if (mimes.size() > 1 && !all)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
      if (options.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      try {
        activity.startActivityForResult(
          Intent.createChooser(intent, "انتخاب فایل"), FILE);
      } catch (ActivityNotFoundException e) {
        // files is cleared without being called, and returning false tells WebView the chooser was
        // not shown.
        files = null;
        return false;
      }
      return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
      // Web resources map to Android permissions: video needs CAMERA and audio needs RECORD_AUDIO.
      ArrayList<String> needed = new ArrayList<>();
      for (String permission : request.getResources()) {
        if (permission.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
          needed.add(Manifest.permission.CAMERA);
        else if (permission.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
          needed.add(Manifest.permission.RECORD_AUDIO);
      }
      // Requests from other origins, or with no camera or microphone resource, are denied at once.
      if (!ours(request.getOrigin()) || needed.isEmpty()) {
        request.deny();
        return;
      }
      boolean granted = true;
      for (String permission : needed)
        granted &= activity.checkSelfPermission(permission)
          == PackageManager.PERMISSION_GRANTED;
      if (granted) grant(request);
      else {
        media = request;
        activity.requestPermissions(needed.toArray(new String[0]), MEDIA);
      }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
        GeolocationPermissions.Callback callback) {
      // Foreign origins are refused without a prompt; only coarse location permission is checked
      // and requested.
      if (!ours(origin)) callback.invoke(origin, false, false);
      else if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) callback.invoke(origin, true, false);
      else {
        geoOrigin = origin;
        geo = callback;
        activity.requestPermissions(
          new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, GEO);
      }
    }
  }
}
