/*
 * Builds the main screen in code: a body frame above a five-cell bottom bar, where show swaps in
 * the home, tools, saved or more page and paintNav redraws the bar. onCreate loads data, restores
 * the tab index, builds the UI and routes the launching intent. Until the "consent" preference is
 * true, build shows the consent page and route does nothing. The fields tab, cat and focusSearch
 * are shared by all pages and outlive each rebuild, so pages are rebuilt from them rather than
 * kept.
 */
package ir.dallevik.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Shell with bottom navigation. */
public class MainActivity extends Activity {
  /**
   * Parallel arrays indexed by bar position; index 2 is the scan cell, which starts ScanActivity
   * instead of showing a page, and show treats any index other than 1, 3 and 4 as home.
   */
  static final String[] TABS = {"خانه", "ابزارها", "اسکن", "ذخیره‌ها", "بیشتر"};
  static final int[] ICONS = {R.drawable.ic_house, R.drawable.ic_layout_grid,
      R.drawable.ic_scan_line, R.drawable.ic_star, R.drawable.ic_user};

  /**
   * Null until build passes the consent check, so onBackPressed and onResume test it to tell the
   * consent screen from the tabbed shell.
   */
  FrameLayout body;
  LinearLayout nav;
  /**
   * Index of the page on screen, saved under "tab"; show compares the requested index with it to
   * decide whether to animate.
   */
  int tab;
  /**
   * Set by the home search bar and cleared by the next tools() call, so focus and keyboard are
   * requested only once.
   */
  boolean focusSearch;

  /**
   * Category id filtering the tools list; null matches the first chip, whose entry in the ids
   * array is left null.
   */
  String cat;
  /**
   * Wall-clock millis of the last back press on home, used for the double-press exit.
   */
  long lastBack;
  /**
   * The Ui.dark value as of the last build, so onResume can tell whether a full rebuild is needed.
   */
  boolean themed;

  @Override
  protected void onCreate(Bundle s) {
    super.onCreate(s);
    Ui.init(this);
    Data.load(this);
    themed = Ui.dark;
    // Restored before build so build's show(tab) reopens the same page after the activity is
    // recreated.
    if (s != null) tab = s.getInt("tab");
    build();
    // Runs after build so a linked tool or page opens on top of the finished shell; only on a
    // fresh start, since a recreated activity's link was already handled and its screens restored.
    if (s == null) route(getIntent());
  }

  @Override
  protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    // Links delivered to this running instance go through the same routing as the launch intent.
    route(i);
  }

  /** Routes an incoming site link to its tool, the tools tab or an in-app page. */
  void route(Intent i) {
    Uri u = i == null ? null : i.getData();
    // Links fail this check before consent; the consent accept button re-runs route with the
    // launch intent. For a path like /fa/tools/qr-code-generator the segments are [fa, tools,
    // qr-code-generator], so seg.get(1) is "tools" and seg.get(2) is the slug.
    if (!Web.ours(u) || !Ui.prefs(this).getBoolean("consent", false)) return;
    var seg = u.getPathSegments();
    if (seg.size() >= 3 && seg.get(1).equals("tools")) {
      var t = Data.bySlug(seg.get(2));
      // An unknown slug falls through, and with three or more segments it then reaches the in-app
      // page branch below.
      if (t != null) { ToolActivity.open(this, t); return; }
    }
    // Exactly two segments ending in "tools" opens the tools tab; cat is not reset here, so a
    // previously chosen filter stays.
    if (seg.size() == 2 && seg.get(1).equals("tools")) { show(1); return; }
    // A page with no native screen opens inside the app.
    if (seg.size() > 1 && !Web.blocked(u))
      ToolActivity.page(this, u.toString(), "کیت نمونه");
  }

  @Override
  protected void onSaveInstanceState(Bundle s) {
    super.onSaveInstanceState(s);
    s.putInt("tab", tab);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Ui.init(this);
    // A changed Ui.dark value forces a full rebuild; otherwise home and saved are redrawn because
    // their recent and favourite lists may have changed while another screen was on top.
    if (themed != Ui.dark) { themed = Ui.dark; build(); }
    else if (body != null && (tab == 0 || tab == 3)) show(tab);
  }

  @Override
  public void onConfigurationChanged(android.content.res.Configuration c) {
    super.onConfigurationChanged(c);
    Ui.init(this);
    themed = Ui.dark;
    // Rebuilding calls show with the current tab, so the same page returns without the switch
    // animation.
    build();
  }

  @Override
  public void onWindowFocusChanged(boolean f) {
    super.onWindowFocusChanged(f);
    // Reapplied each time focus returns, passing the inverse of Ui.dark.
    if (f) Ui.immersive(this, !Ui.dark);
  }

  @Override
  public void onBackPressed() {
    // On the consent screen there is no shell to navigate, so back simply leaves.
    if (body == null) { finish(); return; }
    // Back steps from a filtered tools list to the unfiltered one, then to home, then offers exit.
    if (tab == 1 && cat != null) { cat = null; show(1); return; }
    if (tab != 0) { show(0); return; }
    // Two presses within 2000 ms exit: presses at 0 and 1500 ms finish, while presses at 0 and
    // 2500 ms only rearm the timer and show the toast again.
    if (System.currentTimeMillis() - lastBack < 2000) finish();
    else { lastBack = System.currentTimeMillis(); Ui.toast(this, "برای خروج، دوباره بازگشت را بزنید."); }
  }

  void build() {
    // Until consent is stored, the consent page replaces the shell and body stays unset.
    if (!Ui.prefs(this).getBoolean("consent", false)) { consent(); return; }
    var root = Ui.col(this);
    Ui.window(this, root);
    body = new FrameLayout(this);
    // Zero height with weight 1 makes the body take whatever height the divider and the 70 dp bar
    // leave.
    root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    // Hairline divider above the tab bar.
    var divider = new View(this);
    divider.setBackgroundColor(Ui.line);
    // Half a dp rounded down but never below one pixel: if dp(1) is 1 px the division gives 0 and
    // max lifts it to 1; if dp(1) is 3 px it gives 1.
    root.addView(divider, Ui.lp(MATCH_PARENT, Math.max(1, Ui.dp(1) / 2)));
    nav = Ui.row(this);
    nav.setBackgroundColor(Ui.card);
    nav.setPadding(Ui.dp(6), Ui.dp(6), Ui.dp(6), Ui.dp(6));
    root.addView(nav, Ui.lp(MATCH_PARENT, Ui.dp(70)));
    setContentView(root);
    // Since tab already equals the requested index here, the page appears without animation.
    show(tab);
  }

  /**
   * Rebuilds every cell from scratch, so the highlight follows tab at call time; show sets tab
   * before calling this.
   */
  void paintNav() {
    nav.removeAllViews();
    for (int i = 0; i < TABS.length; i++) {
      var cell = Ui.col(this);
      cell.setGravity(Gravity.CENTER);
      cell.setClickable(true);
      cell.setContentDescription(TABS[i]);
      boolean on = i == tab;
      // The scan cell is a raised gradient button with no label and never takes the active
      // highlight.
      if (i == 2) {
        var fab = new FrameLayout(this);
        fab.setBackground(Ui.gradient(0xFF14A394, Ui.BRAND, 18));
        fab.setElevation(Ui.dp(4));
        fab.addView(Ui.icon(this, ICONS[i], 0xFFFFFFFF, 26),
            new FrameLayout.LayoutParams(Ui.dp(26), Ui.dp(26), Gravity.CENTER));
        cell.addView(fab, Ui.lp(Ui.dp(54), Ui.dp(54)));
      } else {
        // The active tab gets a soft tinted pill behind its icon.
        var pill = new FrameLayout(this);
        if (on) pill.setBackground(Ui.shape(Ui.alpha(Ui.primary, 0.14f), 16));
        pill.addView(Ui.icon(this, ICONS[i], on ? Ui.primary : Ui.muted, 22),
            new FrameLayout.LayoutParams(Ui.dp(22), Ui.dp(22), Gravity.CENTER));
        cell.addView(pill, Ui.lp(Ui.dp(56), Ui.dp(32)));
        var label = Ui.text(this, TABS[i], 11.5f, on ? Ui.primary : Ui.muted,
            on ? Ui.bold : Ui.semi);
        label.setPadding(0, Ui.dp(4), 0, 0);
        label.setGravity(Gravity.CENTER);
        cell.addView(label, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
      }
      // Copied into a final local because the lambda below cannot capture the changing loop
      // variable.
      final int n = i;
      cell.setOnClickListener(v -> {
        if (n == 2) startActivity(new Intent(this, ScanActivity.class));
        else {
          // Choosing tools from the bar always starts unfiltered, unlike the deep-link route.
          if (n == 1) cat = null;
          show(n);
        }
      });
      nav.addView(cell, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
    }
  }

  void show(int next) {
    // Computed before tab is overwritten; afterwards the comparison would always be false.
    boolean switched = next != tab;
    tab = next;
    paintNav();
    // Each page is built fresh, so scroll position and typed query text are not kept across
    // switches.
    body.removeAllViews();
    View page;
    if (next == 1) page = tools();
    else if (next == 3) page = saved();
    else if (next == 4) page = more();
    else page = home();

    body.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // Switching tabs fades and slides the page in; redrawing the current one does not animate.
    if (switched) {
      // Starts transparent and 10 dp low, then animates to full opacity in place over 180 ms.
      page.setAlpha(0f);
      page.setTranslationY(Ui.dp(10));
      page.animate().alpha(1f).translationY(0f).setDuration(180).start();
    }
  }

  /**
   * Shared padded column for home, saved and more; tools uses its own padding with no bottom inset
   * because its list scrolls inside it.
   */
  LinearLayout page() {
    var s = Ui.col(this);
    s.setPadding(Ui.dp(18), Ui.dp(14), Ui.dp(18), Ui.dp(28));
    return s;
  }

  // ── Home ────────────────────────────────────────────────────
  View home() {
    var s = page();
    var head = Ui.row(this);
    var who = Ui.col(this);
    who.addView(Ui.text(this, Dates.todayLong(), 13, Ui.muted, Ui.semi));
    var t = Ui.text(this, "کیت نمونه", 26, Ui.text, Ui.black);
    t.setPadding(0, Ui.dp(4), 0, 0);
    who.addView(t);
    head.addView(who, Ui.weight());
    var mark = new ImageView(this);
    mark.setImageResource(R.drawable.logo);
    head.addView(mark, Ui.lp(Ui.dp(46), Ui.dp(46)));
    s.addView(head);

    // Clears the filter and sets focusSearch before switching, so the tools page opens unfiltered
    // with its query box focused.
    s.addView(searchBar(v -> { cat = null; focusSearch = true; show(1); }), Ui.fill(16));
    s.addView(hero(), Ui.fill(16));

    var recent = Data.list(this, "recent");
    // The recent strip and its heading appear only when there is history.
    if (!recent.isEmpty()) {
      s.addView(section("آخرین استفاده‌ها", null), Ui.fill(24));
      s.addView(strip(recent), Ui.fill(12));
    }
    s.addView(section("پرکاربردها", v -> { cat = null; show(1); }), Ui.fill(24));
    s.addView(grid(POPULAR), Ui.fill(12));

    s.addView(section("دسته‌ها", null), Ui.fill(24));
    int i = 0;
    LinearLayout pair = null;
    // Categories go two per row; empty ones are skipped without advancing i, so pairing stays
    // tight. With three non-empty categories, rows start at i 0 and 2, and the second row gets one
    // card plus the filler below.
    for (var c : Data.CATS.values()) {
      int count = Data.in(c.id).size();
      if (count == 0) continue;
      // The first row sits 12 dp below the heading, later rows 10 dp below the previous row.
      if (i % 2 == 0) { pair = Ui.row(this); s.addView(pair, Ui.fill(i == 0 ? 12 : 10)); }
      var card = Ui.row(this);
      card.setBackground(Ui.ripple(Ui.outline(Ui.card, 18, Ui.line), 18));
      card.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(12), Ui.dp(12));
      card.addView(Ui.tile(this, c.icon, c.color, 42));
      var info = Ui.col(this);
      info.setPaddingRelative(Ui.dp(10), 0, 0, 0);
      var n = Ui.text(this, c.name, 13.5f, Ui.text, Ui.bold);
      Ui.ellipsis(n, 2);
      info.addView(n);
      info.addView(Ui.text(this, Num.fa(count) + " ابزار", 11.5f, Ui.muted, Ui.regular));
      card.addView(info, Ui.weight());
      card.setMinimumHeight(Ui.dp(72));
      card.setOnClickListener(v -> { cat = c.id; show(1); });
      var lp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
      // Only the first card of a pair gets an end margin, leaving a 10 dp gap between the two.
      if (i % 2 == 0) lp.setMarginEnd(Ui.dp(10));
      pair.addView(card, lp);
      i++;
    }
    // An odd count pads the last row with an empty weighted view so the lone card keeps half the
    // width.
    if (i % 2 == 1) pair.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    return Ui.scroll(this, s);
  }

  View hero() {
    var card = Ui.row(this);
    card.setBackground(Ui.ripple(Ui.gradient(Ui.BRAND, 0xFF134E4A, 24), 24));
    card.setPadding(Ui.dp(20), Ui.dp(20), Ui.dp(20), Ui.dp(20));
    var text = Ui.col(this);
    text.addView(Ui.text(this, "ویس را به متن تبدیل کن", 19, 0xFFFFFFFF, Ui.bold));
    var sub = Ui.text(this, "ضبط کن یا ویس تلگرام و واتساپ را انتخاب کن.", 13, 0xCCFFFFFF, Ui.regular);
    sub.setPadding(0, Ui.dp(6), 0, 0);
    text.addView(sub);
    card.addView(text, Ui.weight());

    var mic = new FrameLayout(this);
    mic.setBackground(Ui.shape(0x33FFFFFF, 20));
    mic.addView(Ui.icon(this, R.drawable.ic_mic, 0xFFFFFFFF, 28),
        new FrameLayout.LayoutParams(Ui.dp(28), Ui.dp(28), Gravity.CENTER));
    card.addView(mic, Ui.lp(Ui.dp(60), Ui.dp(60)));

    card.setOnClickListener(v -> ToolActivity.open(this, Data.TOOLS.get("speech-to-text")));
    return card;
  }

  /**
   * Ids looked up in Data.TOOLS by grid; ids with no entry are skipped.
   */
  static final String[] POPULAR = {
      "qr-code-generator", "speech-to-text", "loan-calculator",
      "date-converter", "background-remover", "image-upscaler",
      "pdf-merge", "unit-converter", "text-to-speech"};

  View.OnClickListener opener(Data.Tool t) { return v -> ToolActivity.open(this, t); }

  View section(String title, View.OnClickListener more) {
    var row = Ui.row(this);
    row.addView(Ui.title(this, title), Ui.weight());
    if (more != null) {
      var a = Ui.text(this, "همه", 13, Ui.primary, Ui.bold);
      a.setPadding(Ui.dp(12), Ui.dp(6), Ui.dp(4), Ui.dp(6));
      a.setOnClickListener(more);
      row.addView(a);
    }
    return row;
  }

  View strip(java.util.List<Data.Tool> tools) {
    var row = Ui.row(this);
    for (var t : tools) {
      // Fixed 96 by 118 dp tiles inside a horizontal scroll, so any number of recent tools fit on
      // one line.
      var lp = Ui.lp(Ui.dp(96), Ui.dp(118));
      lp.setMarginEnd(Ui.dp(10));
      row.addView(tile(t), lp);
    }
    var scroll = new android.widget.HorizontalScrollView(this);
    scroll.setHorizontalScrollBarEnabled(false);
    scroll.addView(row);
    return scroll;
  }

  View grid(String[] ids) {
    var col = Ui.col(this);
    LinearLayout row = null;
    int i = 0;
    for (var id : ids) {
      var t = Data.TOOLS.get(id);
      if (t == null) continue;
      // Three tiles per row, with i counting only tools that were found; a short last row gets no
      // filler, so its tiles share the full row width.
      if (i % 3 == 0) { row = Ui.row(this); col.addView(row, Ui.fill(i == 0 ? 0 : 10)); }
      var lp = new LinearLayout.LayoutParams(0, Ui.dp(118), 1);
      // The third column gets no end margin, so gaps appear only between tiles.
      if (i % 3 != 2) lp.setMarginEnd(Ui.dp(10));
      row.addView(tile(t), lp);
      i++;
    }
    return col;
  }

  View tile(Data.Tool t) {
    var card = Ui.col(this);
    card.setGravity(Gravity.CENTER);
    card.setPadding(Ui.dp(8), Ui.dp(12), Ui.dp(8), Ui.dp(10));
    card.setBackground(Ui.ripple(Ui.outline(Ui.card, 20, Ui.line), 20));
    card.addView(Ui.tile(this, t.icon, Data.color(t), 46));
    var n = Ui.text(this, t.name, 12.5f, Ui.text, Ui.semi);
    n.setGravity(Gravity.CENTER);
    n.setPadding(0, Ui.dp(8), 0, 0);
    n.setLineSpacing(0, 1.15f);
    Ui.ellipsis(n, 2);
    card.addView(n, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
    card.setOnClickListener(opener(t));
    return card;
  }

  View searchBar(View.OnClickListener click) {
    var bar = Ui.row(this);
    bar.setBackground(Ui.ripple(Ui.outline(Ui.card, 18, Ui.line), 18));
    bar.setPadding(Ui.dp(16), 0, Ui.dp(16), 0);
    bar.setMinimumHeight(Ui.dp(54));
    bar.addView(Ui.icon(this, R.drawable.ic_search, Ui.muted, 20));
    // The hint shows how many tools Data.TOOLS holds, passed through Num.fa.
    var placeholder = Ui.text(this, "جستجو در " + Num.fa(Data.TOOLS.size()) + " ابزار…", 15, Ui.muted, Ui.regular);
    placeholder.setPaddingRelative(Ui.dp(12), 0, 0, 0);
    bar.addView(placeholder, Ui.weight());
    bar.setOnClickListener(click);
    return bar;
  }

  // ── Tools ───────────────────────────────────────────────────
  View tools() {
    var s = Ui.col(this);
    s.setPadding(Ui.dp(18), Ui.dp(14), Ui.dp(18), 0);
    s.addView(Ui.text(this, "ابزارها", 24, Ui.text, Ui.black));

    var box = Ui.row(this);
    box.setBackground(Ui.outline(Ui.card, 18, Ui.line));
    box.setPadding(Ui.dp(16), 0, Ui.dp(8), 0);
    box.addView(Ui.icon(this, R.drawable.ic_search, Ui.muted, 20));
    var q = Ui.input(this, "نام ابزار یا کاری که لازم دارید", false);
    q.setBackground(null);
    q.setSingleLine(true);
    q.setTextSize(15);
    box.addView(q, Ui.weight());
    s.addView(box, Ui.fill(12));

    // Slot 0 is the "all" chip with a null id, and categories fill slots 1 onward. pick stays 0
    // when cat is null or matches no category; if cat equals the third category's id, pick is 3.
    String[] ids = new String[Data.CATS.size() + 1];
    String[] names = new String[ids.length];
    names[0] = "همه";
    int ci = 0, pick = 0;
    for (var c : Data.CATS.values()) { ids[++ci] = c.id; names[ci] = c.name; if (c.id.equals(cat)) pick = ci; }
    var list = Ui.col(this);
    list.setPadding(0, Ui.dp(4), 0, Ui.dp(24));
    // Selecting a chip stores its id in cat and refills the list with the current query text.
    s.addView(Ui.chips(this, names, pick, i -> { cat = ids[i]; fillList(list, q.getText().toString()); }),
        Ui.fill(12));

    // Every edit refills the list, so results follow typing without a submit step.
    q.addTextChangedListener(new Ui.Watch() { @Override void changed(String v) { fillList(list, v); } });
    fillList(list, "");
    s.addView(Ui.scroll(this, list), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    // The keyboard request is posted 250 ms later, after show has attached this page to the
    // window.
    if (focusSearch) {
      focusSearch = false;
      q.requestFocus();
      q.postDelayed(() -> ((android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(q, 0), 250);
    }
    return s;
  }

  void fillList(LinearLayout col, String query) {
    col.removeAllViews();
    // A blank or whitespace-only query lists the chosen category; any other text goes to
    // Data.search, which is not given cat, so the chip does not narrow results.
    var list = query.trim().isEmpty() ? Data.in(cat) : Data.search(query);
    for (var t : list) col.addView(rowOf(t), Ui.fill(10));
    if (list.isEmpty()) col.addView(empty(R.drawable.ic_search, "ابزاری پیدا نشد", "با کلمه‌ی کوتاه‌تر یا دیگری جستجو کنید."), Ui.fill(40));
  }

  View rowOf(Data.Tool t) {
    var r = Ui.row(this);
    r.setBackground(Ui.ripple(Ui.outline(Ui.card, 18, Ui.line), 18));
    r.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(6), Ui.dp(12));
    r.addView(Ui.tile(this, t.icon, Data.color(t), 46));
    var info = Ui.col(this);
    info.setPaddingRelative(Ui.dp(12), 0, Ui.dp(6), 0);
    var n = Ui.text(this, t.name, 15, Ui.text, Ui.bold);
    Ui.ellipsis(n, 1);
    info.addView(n);
    var d = Ui.text(this, t.desc, 12.5f, Ui.muted, Ui.regular);
    Ui.ellipsis(d, 1);
    d.setPadding(0, Ui.dp(3), 0, 0);
    info.addView(d);
    r.addView(info, Ui.weight());

    // Amber marks a favourite and half-faded muted marks the rest; the tap handler repaints from
    // the state toggleFav returns, and this 44 dp target is separate from the row's open-tool
    // click.
    var star = Ui.icon(this, R.drawable.ic_star, 0, 20);
    star.setContentDescription("علاقه‌مندی");
    star.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(12), Ui.dp(12));
    star.setImageTintList(android.content.res.ColorStateList.valueOf(
        Data.isFav(this, t.id) ? 0xFFF59E0B : Ui.alpha(Ui.muted, 0.5f)));
    star.setOnClickListener(v -> {
      boolean now = Data.toggleFav(this, t.id);
      star.setImageTintList(android.content.res.ColorStateList.valueOf(
          now ? 0xFFF59E0B : Ui.alpha(Ui.muted, 0.5f)));
    });
    r.addView(star, Ui.lp(Ui.dp(44), Ui.dp(44)));
    r.setOnClickListener(opener(t));
    return r;
  }

  View empty(int icon, String title, String sub) {
    var s = Ui.col(this);
    s.setGravity(Gravity.CENTER_HORIZONTAL);
    s.addView(Ui.icon(this, icon, Ui.alpha(Ui.muted, 0.5f), 52));
    var a = Ui.text(this, title, 16, Ui.text, Ui.bold);
    a.setPadding(0, Ui.dp(14), 0, Ui.dp(6));
    s.addView(a, Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
    var b = Ui.text(this, sub, 13.5f, Ui.muted, Ui.regular);
    b.setGravity(Gravity.CENTER);
    s.addView(b, Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
    return s;
  }

  // ── Saved ──────────────────────────────────────────────────
  View saved() {
    var s = page();
    s.addView(Ui.text(this, "ذخیره‌ها", 24, Ui.text, Ui.black));
    var favs = Data.list(this, "fav");
    var recent = Data.list(this, "recent");

    // Only favourites get an empty-state message; an empty recent list just omits its section.
    if (favs.isEmpty()) {
      s.addView(empty(R.drawable.ic_star, "هنوز علاقه‌مندی ندارید",
          "ستاره‌ی کنار هر ابزار را بزنید تا همیشه دم دست باشد."), Ui.fill(48));
    } else {
      for (var t : favs) s.addView(rowOf(t), Ui.fill(10));
    }

    if (!recent.isEmpty()) {
      s.addView(section("آخرین استفاده‌ها", null), Ui.fill(28));
      for (var t : recent) s.addView(rowOf(t), Ui.fill(10));
    }
    return Ui.scroll(this, s);
  }

  // ── More ───────────────────────────────────────────────────
  View more() {
    var s = page();
    s.addView(Ui.text(this, "بیشتر", 24, Ui.text, Ui.black));

    // When Data.store is true, the account card is left out.
    if (!Data.store) {
      var vip = Ui.row(this);
      vip.setBackground(Ui.ripple(Ui.gradient(Ui.BRAND, 0xFF134E4A, 22), 22));
      vip.setPadding(Ui.dp(18), Ui.dp(18), Ui.dp(18), Ui.dp(18));
      vip.addView(Ui.icon(this, R.drawable.ic_user, 0xFFFFFFFF, 30));
      var text = Ui.col(this);
      text.setPaddingRelative(Ui.dp(14), 0, 0, 0);
      text.addView(Ui.text(this, "حساب من", 17, 0xFFFFFFFF, Ui.bold));
      text.addView(Ui.text(this, "صفحه‌ها، کیو آرهای پویا و آمار", 13, 0xCCFFFFFF, Ui.regular));
      vip.addView(text, Ui.weight());
      vip.setOnClickListener(pager("/fa/dashboard", "حساب من"));
      s.addView(vip, Ui.fill(16));
    }

    s.addView(section("ظاهر", null), Ui.fill(24));
    // The chosen index is stored under "theme" with 0 as default, then the shell is rebuilt at
    // once; tab is still 4, so this page is redrawn with the new look.
    s.addView(Ui.chips(this, new String[]{"مطابق گوشی", "روشن", "تاریک"},
        Ui.prefs(this).getInt("theme", 0), i -> {
          Ui.prefs(this).edit().putInt("theme", i).apply();
          Ui.init(this);
          themed = Ui.dark;
          build();
        }), Ui.fill(12));

    s.addView(section("خدمات", null), Ui.fill(24));
    var srv = Ui.cardBox(this);
    srv.setPadding(0, Ui.dp(4), 0, Ui.dp(4));
    // Store builds hide the account and commercial pages of the site.
    if (!Data.store)
      item(srv, R.drawable.ic_layout_template, "قالب‌های سایت و لندینگ", pager("/fa/templates", "قالب‌ها"));
    // The articles entry is the only service shown whether or not Data.store is set.
    item(srv, R.drawable.ic_file_text, "مقاله‌ها و آموزش‌ها", pager("/fa/blog", "مقاله‌ها"));
    if (!Data.store)
      item(srv, R.drawable.ic_sparkles, "قیمت و پلن‌ها", pager("/fa/pricing", "پلن‌ها"));
    if (!Data.store)
      item(srv, R.drawable.ic_life_buoy, "پشتیبانی", pager("/fa/dashboard/support", "پشتیبانی"));
    s.addView(srv, Ui.fill(12));

    s.addView(section("برنامه", null), Ui.fill(24));
    var app = Ui.cardBox(this);
    app.setPadding(0, Ui.dp(4), 0, Ui.dp(4));
    item(app, R.drawable.ic_share2, "معرفی به دوستان", v ->
        Ui.share(this, "کیت نمونه؛ ابزارهای فارسی رایگان در یک برنامه\nhttps://dallevik.ir/fa/app"));
    // Store builds get a contact entry in place of the support entry hidden above.
    if (Data.store)
      item(app, R.drawable.ic_life_buoy, "تماس با ما", pager("/fa/contact", "تماس با ما"));
    item(app, R.drawable.ic_shield_check, "حریم خصوصی", doc("privacy", "حریم خصوصی"));
    item(app, R.drawable.ic_file_text, "منابع و مجوزها", doc("licenses", "منابع و مجوزها"));
    item(app, R.drawable.ic_info, "درباره‌ی کیت نمونه", pager("/fa/about", "درباره"));
    s.addView(app, Ui.fill(12));

    String ver = "";
    // If the lookup throws, the footer shows the label with an empty version.
    try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
    var footer = Ui.text(this, "نسخه‌ی " + Num.fa(ver), 12.5f, Ui.muted, Ui.regular);
    footer.setGravity(Gravity.CENTER);
    s.addView(footer, Ui.fill(20));
    return Ui.scroll(this, s);
  }

  View.OnClickListener pager(String path, String title) {
    // Prefixes the site origin to the path and opens the result in ToolActivity under the given
    // title.
    return v -> ToolActivity.page(this, "https://dallevik.ir" + path, title);
  }

  /**
   * Opens the named document in ToolActivity instead of a web page.
   */
  View.OnClickListener doc(String name, String title) {
    return v -> ToolActivity.doc(this, name, title);
  }

  // ── Consent ────────────────────────────────────────────────
  /** First run: explains what happens with the user's data and asks for consent. */
  void consent() {
    // Replaces the whole content view; body and nav are not created, so tab switching is
    // unavailable until consent.
    var s = Ui.col(this);
    Ui.window(this, s);
    s.setPadding(Ui.dp(22), Ui.dp(24), Ui.dp(22), Ui.dp(20));

    var top = Ui.col(this);
    var mark = new ImageView(this);
    mark.setImageResource(R.drawable.logo);
    top.addView(mark, Ui.lp(Ui.dp(64), Ui.dp(64)));
    top.addView(Ui.text(this, "به کیت نمونه خوش آمدید", 24, Ui.text, Ui.black),
        Ui.fill(18));

    top.addView(Ui.text(this, "پیش از شروع، بدانید با اطلاعات شما چه می‌کنیم:", 15, Ui.muted, Ui.semi),
        Ui.fill(8));

    String[] points = {
        "ماشین‌حساب‌ها، تبدیل‌ها و ساخت و اسکن کیو آر روی گوشی انجام می‌شوند و چیزی ارسال نمی‌کنند.",
        "در «ویس به متن» و «متن به صدا»، صدا یا متن به سرور کیت نمونه فرستاده می‌شود و پس از پاسخ نگه داشته نمی‌شود.",
        "ابزارهای آنلاین صفحه‌های dallevik.ir را نشان می‌دهند؛ بازدید آن‌ها با Google Analytics شمرده می‌شود.",
        "دوربین، میکروفون و موقعیت تقریبی فقط هنگام استفاده از همان ابزار و با اجازه‌ی شما به کار می‌روند."
    };
    for (String p : points) {
      var row = Ui.row(this);
      row.setGravity(Gravity.TOP);
      row.addView(Ui.icon(this, R.drawable.ic_check, Ui.primary, 22));
      var line = Ui.text(this, p, 14.5f, Ui.text, Ui.regular);
      line.setPaddingRelative(Ui.dp(12), 0, 0, 0);
      row.addView(line, Ui.weight());
      top.addView(row, Ui.fill(16));
    }

    var more = Ui.button(this, "متن کامل حریم خصوصی", false);
    more.setOnClickListener(doc("privacy", "حریم خصوصی"));
    top.addView(more, Ui.fill(22));
    // The scroll takes the leftover height so the accept button stays pinned below it however long
    // the text is.
    s.addView(Ui.scroll(this, top), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    var ok = Ui.button(this, "می‌پذیرم و ادامه می‌دهم", true);
    ok.setOnClickListener(v -> {
      // The flag is stored before build, because build checks it and would otherwise show this
      // page again.
      Ui.prefs(this).edit().putBoolean("consent", true).apply();
      build();
      route(getIntent()); // handle a link that opened the app before consent was given
    });
    s.addView(ok, Ui.fill(12));
    setContentView(s);
  }

  /**
   * Adds one tappable row with icon, label and a trailing chevron to the given card, stretched to
   * its width with a 56 dp minimum height.
   */
  void item(ViewGroup into, int icon, String label, View.OnClickListener go) {
    var r = Ui.row(this);
    r.setBackground(Ui.ripple(null, 14));
    r.setPadding(Ui.dp(16), 0, Ui.dp(12), 0);
    r.setMinimumHeight(Ui.dp(56));
    r.addView(Ui.icon(this, icon, Ui.primary, 21));
    var t = Ui.text(this, label, 15, Ui.text, Ui.semi);
    t.setPaddingRelative(Ui.dp(14), 0, 0, 0);
    r.addView(t, Ui.weight());
    r.addView(Ui.icon(this, R.drawable.ic_chevron_left, Ui.alpha(Ui.muted, 0.6f), 18));
    r.setOnClickListener(go);
    into.addView(r, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
  }
}
