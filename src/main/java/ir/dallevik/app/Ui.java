/*
 * Holds process-wide theme state and builds themed Android views in code. init reads the stored
 * "theme" preference and the system night mode to pick one of two colour palettes, records screen
 * density, and loads four typefaces from assets once. Every helper below reads those static
 * fields, so init must run before dp, shape, text or any view factory is used. Views built before
 * a later init keep the colours they were given. window applies the palette to the system bars and
 * an activity root and forces right-to-left layout, while the other helpers make drawables, text,
 * buttons, inputs, chips, scroll containers and clipboard, share and toast actions.
 */
package ir.dallevik.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Theme, typography and view factories. */
final class Ui {
    private Ui() {}

    static boolean dark;
    /**
     * Palette colours in ARGB, all set together by init; they stay zero until init has run.
     */
    static int bg, card, line, text, muted, primary, onPrimary, field;
    /**
     * Stays zero until init, so dp returns 0 for every input before then.
     */
    static float density;
    static Typeface regular, semi, bold, black;

    /* App identity — never inverts. */
    static final int BRAND = 0xFF0F766E;

    static void init(Context c) {
        // Mode 0 follows the system night setting and 2 forces dark; any other stored value, such
        // as 1, gives the light palette.
        int mode = prefs(c).getInt("theme", 0);
        boolean system = (c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        dark = mode == 2 || (mode == 0 && system);
        if (dark) {
            bg = 0xFF0E1417;
            card = 0xFF182125;
            line = 0xFF263238;
            text = 0xFFEAF2F2;
            muted = 0xFF93A5A8;
            field = 0xFF10181B;
            primary = 0xFF2DBFAF;
            onPrimary = 0xFF04211E;
        } else {
            bg = 0xFFF4F8F8;
            card = 0xFFFFFFFF;
            line = 0xFFE3EBEB;
            text = 0xFF11201F;
            muted = 0xFF5C6F70;
            field = 0xFFF6FAFA;
            primary = BRAND;
            onPrimary = 0xFFFFFFFF;
        }
        density = c.getResources().getDisplayMetrics().density;
        // Typefaces do not depend on the theme, so only the first init loads them; later calls
        // only refresh the colours and density.
        if (regular == null) {			
            regular = face(c, "YekanBakhFaNum-Regular");
            semi = face(c, "YekanBakhFaNum-SemiBold");
            bold = face(c, "YekanBakhFaNum-Bold");
            black = face(c, "Morabba-Black");
        }
    }

	private static Typeface face(Context c, String name) {
		// Resolves a name to an asset path, for example "Morabba-Black" becomes
		// "fonts/Morabba-Black.ttf".
		return Typeface.createFromAsset(c.getAssets(), "fonts/" + name + ".ttf");
	}

    /**
     * init and any caller reading or writing "theme" share this one private preferences file.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("avt", Context.MODE_PRIVATE);
    }

    static int dp(float v) {
        // Rounds to whole pixels; with density 2.5, dp(16) gives 40 and dp(1) gives 3 (2.5
        // rounded).
        return Math.round(v * density);
    }

    static int alpha(int color, float a) {
        // Replaces the colour's alpha byte: alpha(0xFF0F766E, .16f) takes round(40.8) = 41 = 0x29
        // and gives 0x290F766E.
        return (Math.round(255 * a) << 24) | (color & 0xFFFFFF);
    }

    /* ---- window chrome ----------------------------------------------- */

    static void window(Activity a, View root) {
        // The dark theme uses bg. The light theme uses bg from API 23, when immersive can request
        // dark status icons; below that it uses BRAND so light icons stay readable.
        int bar = dark ? bg : (Build.VERSION.SDK_INT >= 23 ? bg : BRAND);
        a.getWindow().setStatusBarColor(bar);
        /* Light themes before API 26 cannot draw dark navigation icons,
           so the navigation bar stays black there. */
        boolean plain = !dark && Build.VERSION.SDK_INT < 26;
        a.getWindow().setNavigationBarColor(plain ? 0xFF000000 : card);
        // Dark bar icons are requested only for the light palette.
        immersive(a, !dark);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(bg);
        // From API 35 content is laid out edge to edge. The listener pads the root by the system
        // bar insets and consumes them, so the children do not apply them a second time.
        if (Build.VERSION.SDK_INT >= 35) {
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                public WindowInsets onApplyWindowInsets(View v, WindowInsets i) {
                    v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(),
                            i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom());
                    return i.consumeSystemWindowInsets();
                }
            });
        }
    }

    /** Hides the navigation bar in sticky immersive mode; with darkBars the
     *  system bar icons are drawn dark for light backgrounds. */
    static void immersive(Activity a, boolean darkBars) {
        // With sticky immersive, a swipe shows the navigation bar for a moment and it hides again
        // by itself.
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (darkBars) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // The light navigation bar flag only exists from API 26.
            if (Build.VERSION.SDK_INT >= 26)
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        // This replaces the whole flag set, so each call clears flags set by an earlier call.
        a.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /* ---- shapes ------------------------------------------------------ */

    static GradientDrawable shape(int fill, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    static GradientDrawable outline(int fill, float radiusDp, int stroke) {
        GradientDrawable g = shape(fill, radiusDp);
        // The border is always 1dp wide, whatever the radius.
        g.setStroke(dp(1), stroke);
        return g;
    }

    static GradientDrawable gradient(int from, int to, float radiusDp) {
        // The colours run from the top-left to the bottom-right corner.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{from, to});
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    static Drawable ripple(Drawable content, float radiusDp) {
        // The ripple is primary at 16% alpha. The white rounded mask with the same radius clips
        // the ripple to the shape's corners.
        return new RippleDrawable(ColorStateList.valueOf(alpha(primary, .16f)),
                content, shape(0xFFFFFFFF, radiusDp));
    }

    /* ---- views ------------------------------------------------------- */

    static TextView text(Context c, String s, float sp, int color, Typeface face) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(face);
        t.setIncludeFontPadding(false);
        t.setLineSpacing(0, 1.35f);
        // Direction comes from the first strong character, so Latin text still reads left to right
        // inside the RTL root.
        t.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        t.setGravity(Gravity.START);
        return t;
    }

    static TextView title(Context c, String s) {
        return text(c, s, 18, text, bold);
    }

    /** Square tinted icon; a zero resource leaves the image empty. */
    static ImageView icon(Context c, int res, int tint, float dpSize) {
        ImageView v = new ImageView(c);
        if (res != 0) v.setImageResource(res);
        v.setImageTintList(ColorStateList.valueOf(tint));
        // These are LinearLayout params, so they only apply in a LinearLayout; tile replaces them
        // when it puts the icon in a FrameLayout.
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(dpSize), dp(dpSize)));
        return v;
    }

    /* Icon names in camelCase/snake_case collapse onto the drawable naming:
       "httpTest" → ic_http_test, "backup_watcher" → ic_backup_watcher. */
    static int drawable(Context c, String iconName) {
        // Only a lowercase letter or digit followed by a capital is split, so "IPv6Lookup" becomes
        // "IPv6_Lookup" and then "ic_ipv6_lookup"; the capitals in "IP" stay together.
        String snake = ("ic_"
                + iconName.replaceAll("([a-z0-9])([A-Z])", "$1_$2"))
                .toLowerCase(Locale.ROOT);
        int id = c.getResources().getIdentifier(snake, "drawable", c.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, and the wrench icon is used in
        // that case.
        return id != 0 ? id : R.drawable.ic_wrench;
    }

    /** Rounded colour tile with the tool's icon centred. */
    static View tile(Context c, String iconName, int color, float dpSize) {
        FrameLayout box = new FrameLayout(c);
        // The background is the colour at 28% alpha on dark and 12% on light. The radius is 32% of
        // the size, so a 48dp tile has 15.36dp corners and a 24dp glyph.
        box.setBackground(shape(alpha(color, dark ? .28f : .12f), dpSize * .32f));
        View glyph = icon(c, drawable(c, iconName), dark ? lighten(color) : color, dpSize * .5f);
        // The FrameLayout params replace the icon's own LinearLayout params so the glyph is
        // centred in the box.
        box.addView(glyph, new FrameLayout.LayoutParams(dp(dpSize * .5f), dp(dpSize * .5f), Gravity.CENTER));
        box.setLayoutParams(new LinearLayout.LayoutParams(dp(dpSize), dp(dpSize)));
        return box;
    }

    /** Lighten a colour halfway toward white for glyphs on dark themes. */
    static int lighten(int c) {
        // Each channel moves halfway to 255; 0xFF0F766E gives (15+255)/2=135, (118+255)/2=186,
        // (110+255)/2=182, which is 0xFF87BAB6. The input alpha is dropped and the result is
        // opaque.
        int r = (((c >> 16) & 0xFF) + 255) / 2;
        int g = (((c >> 8) & 0xFF) + 255) / 2;
        int b = ((c & 0xFF) + 255) / 2;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        // Keeps the default horizontal orientation and centres children vertically.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout cardBox(Context c) {
        LinearLayout l = col(c);
        l.setBackground(outline(card, 20, line));
        l.setPadding(dp(16), dp(16), dp(16), dp(16));
        return l;
    }

    static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    static LinearLayout.LayoutParams fill(float tm) {
        // The view is full width and as tall as its content.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(tm);
        return lp;
    }

    static LinearLayout.LayoutParams weight() {
        // A zero width with weight 1 shares the leftover width equally among all weighted
        // siblings.
        return new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
    }

    static TextView button(Context c, String label, boolean filled) {
        TextView b = text(c, label, 15, filled ? onPrimary : primary, bold);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(52));
        b.setPadding(dp(18), dp(10), dp(18), dp(10));
        // A filled button sits on solid primary; an outlined one has a primary border at 45% alpha
        // over the card colour. Both get the same 16dp ripple.
        b.setBackground(ripple(filled ? shape(primary, 16)
                : outline(card, 16, alpha(primary, .45f)), 16));
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    static EditText input(Context c, String hint, boolean numeric) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setHintTextColor(alpha(muted, .7f));
        e.setTextColor(text);
        e.setTextSize(17);
        e.setTypeface(semi);
        e.setBackground(outline(field, 14, line));
        e.setPadding(dp(14), dp(12), dp(14), dp(12));
        e.setMinHeight(dp(52));
        // From API 23, text with no strong character, such as digits only, is laid out right to
        // left.
        e.setTextDirection(Build.VERSION.SDK_INT >= 23
                ? View.TEXT_DIRECTION_FIRST_STRONG_RTL : View.TEXT_DIRECTION_FIRST_STRONG);
        e.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // No full-screen extract editor opens in landscape, and the IME action key moves to the
        // next field.
        e.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        if (numeric) {
            // The phone input class gives a dial-pad style keyboard.
            e.setInputType(InputType.TYPE_CLASS_PHONE);
            e.setSingleLine(true);
        } else {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        e.setTypeface(semi);
        return e;
    }

    static LinearLayout field(Context c, String label, View input) {
        LinearLayout b = col(c);
        TextView l = text(c, label, 13, muted, semi);
        l.setPadding(dp(2), 0, dp(2), dp(6));
        b.addView(l);
        b.addView(input, lp(MATCH_PARENT, WRAP_CONTENT));
        return b;
    }

    /** Single-choice chips. pick receives the index. */
    static View chips(Context c, String[] labels, int selected, Pick pick) {
        LinearLayout box = row(c);
        // Every listener captures this array, so a click can repaint all chips, not only the one
        // tapped.
        TextView[] views = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            TextView t = text(c, labels[i], 14, text, semi);
            t.setGravity(Gravity.CENTER);
            t.setPadding(dp(16), dp(9), dp(16), dp(9));
            t.setMinHeight(dp(42));
            LinearLayout.LayoutParams lp = lp(WRAP_CONTENT, WRAP_CONTENT);
            lp.setMarginEnd(dp(8));
            box.addView(t, lp);
            final int idx = i;
            views[i] = t;
            t.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The chips are repainted before the callback runs, so the callback sees the
                    // new selection already shown.
                    paint(views, idx);
                    pick.on(idx);
                }
            });
        }
        // If selected is outside 0..length-1, for example -1, no chip is highlighted at first.
        paint(views, selected);
        // The chips scroll sideways instead of wrapping when they are wider than the screen.
        HorizontalScrollView scroll = new HorizontalScrollView(c);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(box);
        return scroll;
    }

    private static void paint(TextView[] views, int selected) {
        for (int i = 0; i < views.length; i++) {
            // A radius of 21dp is half the 42dp minimum chip height, which gives fully rounded
            // pill ends.
            views[i].setBackground(i == selected
                    ? shape(primary, 21) : outline(card, 21, line));
            views[i].setTextColor(i == selected ? onPrimary : text);
            // The selected state is also set so state-based drawables and accessibility can see
            // which chip is chosen.
            views[i].setSelected(i == selected);
        }
    }

    /**
     * Called with the index of the tapped chip, in label order.
     */
    interface Pick {
        void on(int index);
    }

    /** A vertically scrolling container hosting one column of content. */
    static ScrollView scroll(Context c, View content) {
        ScrollView s = new ScrollView(c);
        // Stretches short content to fill the viewport height.
        s.setFillViewport(true);
        s.setVerticalScrollBarEnabled(false);
        s.addView(content, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return s;
    }

    /* ---- actions ----------------------------------------------------- */

    static void toast(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
    }

    static void copy(Context c, String s) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is plain text labelled "dallevik", and a confirmation toast follows.
        cm.setPrimaryClip(ClipData.newPlainText("dallevik", s));
        toast(c, "کپی شد");
    }

    static void share(Context c, String s) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, s);
        // The chooser has no title, so the system shows its default chooser title.
        c.startActivity(Intent.createChooser(i, null));
    }

    /**
     * Adapter that ignores the before and during events and passes the full text to changed once
     * each edit is done.
     */
    abstract static class Watch implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        public void onTextChanged(CharSequence s, int a, int b, int c) {}
        public void afterTextChanged(Editable e) { changed(e.toString()); }
        abstract void changed(String value);
    }

    /** Limits the view to the given number of lines, ellipsised at the end. */
    static void ellipsis(TextView t, int lines) {
        t.setMaxLines(lines);
        t.setEllipsize(TextUtils.TruncateAt.END);
    }
}
