/*
 * Shows one screen for a tool, a bundled text document or a web page, chosen from the intent
 * extras that open, doc and page set. onCreate picks a single body in a fixed order: the document
 * as styled lines, a form for Java calculators or json-spec tools, a dedicated helper view, or
 * else a web view. Form tools rebuild their fields for each mode and recompute on every edit,
 * drawing results through show, where a first label of "!" marks an error. Helpers made in
 * onCreate stay in fields so lifecycle, activity-result and permission callbacks reach whichever
 * one exists.
 */
package ir.dallevik.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// screen for one tool, a text document or a site page: native forms for the calculators and the
// json-driven tools, dedicated views for photo, extra, qr and voice tools, the site otherwise.
public class ToolActivity extends Activity {

    /**
     * Request code used by need; permission results with any other code go to the web helper
     * instead.
     */
    static final int PERM = 50;

    /**
     * Null when the screen shows a document or a page rather than a tool.
     */
    Data.Tool tool;
    String url, title;
    Saver saver;
    Web web;
    Photo photo;
    Voice voice;
    Extra extra;
    /**
     * Incremented for each js run; an answer whose captured number no longer matches is discarded.
     */
    int turn;
    /**
     * The action held by need while its permission request is pending, cleared as soon as the
     * result arrives.
     */
    Runnable afterPermission;

    /**
     * Records the use with Data.used before starting; the two scanner ids go to ScanActivity,
     * every other tool comes here with its id. A null tool does nothing.
     */
    static void open(Context ctx, Data.Tool t) {
        if (t == null) return;
        Data.used(ctx, t.id);
        if (t.id.equals("qr-scanner") || t.id.equals("barcode-reader")) {
            ctx.startActivity(new Intent(ctx, ScanActivity.class));
        } else {
            ctx.startActivity(new Intent(ctx, ToolActivity.class).putExtra("id", t.id));
        }
    }

    /**
     * The name is given without extension; onCreate appends ".txt" when reading the asset.
     */
    static void doc(Context ctx, String name, String title) {
        ctx.startActivity(new Intent(ctx, ToolActivity.class).putExtra("doc", name).putExtra("title", title));
    }

    static void page(Context ctx, String url, String title) {
        ctx.startActivity(new Intent(ctx, ToolActivity.class).putExtra("url", url).putExtra("title", title));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this);
        Data.load(this);
        saver = new Saver(this);
        // String.valueOf turns a missing extra into the text "null", so the lookup never gets a
        // null key; tool stays null unless that key is a tool id.
        tool = Data.TOOLS.get(String.valueOf(getIntent().getStringExtra("id")));
        url = getIntent().getStringExtra("url");
        // a tool uses its own name; a document or page uses the title it was opened with
        title = tool != null ? tool.name : getIntent().getStringExtra("title");
        String doc = getIntent().getStringExtra("doc");
        // Nothing to show: no tool, no document, and an address that Web.ours does not accept.
        if (tool == null && doc == null && !Web.ours(url)) { finish(); return; }

        LinearLayout col = Ui.col(this);
        Ui.window(this, col);
        col.addView(bar(), Ui.lp(MATCH_PARENT, Ui.dp(58)));

        View body;
        // Branches are tried in order, so a document wins over any tool and a Java calculator wins
        // over a js spec with the same id.
        if (doc != null) {
            LinearLayout sheet = Ui.col(this);
            sheet.setPadding(Ui.dp(20), Ui.dp(8), Ui.dp(20), Ui.dp(32));
            // A line starting with "# " is a heading, drawn larger and bold without its prefix and
            // spaced 22 instead of 8; blank lines are skipped.
            for (String line : Data.asset(this, doc + ".txt").split("\n")) {
                boolean head = line.startsWith("# ");
                if (line.trim().isEmpty()) continue;
                sheet.addView(Ui.text(this, head ? line.substring(2) : line,
                        head ? 17 : 14.5f, head ? Ui.text : Ui.muted, head ? Ui.bold : Ui.regular),
                        Ui.fill(head ? 22 : 8));
            }
            body = Ui.scroll(this, sheet);
        } else if (tool != null && Calc.ALL.containsKey(tool.id)) {
            body = calc(Calc.ALL.get(tool.id));
        } else if (tool != null && Js.spec(this, tool.id) != null) {
            // A null calculator tells calc and form to read modes, fields and results from the js
            // spec.
            body = calc(null);
        } else if (tool != null && Photo.handles(tool.id)) {
            photo = new Photo(this, tool.id);
            body = photo.view();
        } else if (tool != null && Extra.handles(tool.id)) {
            extra = new Extra(this);
            body = extra.view(tool.id);
        } else if (tool != null && tool.id.equals("qr-code-generator")) {
            body = new QrMaker(this).view();
        } else if (tool != null && (tool.id.equals("speech-to-text") || tool.id.equals("text-to-speech"))) {
            voice = new Voice(this);
            body = tool.id.equals("speech-to-text") ? voice.listen() : voice.speak();
        } else {
            // the site: the embed for a tool that runs in the browser, the full tool page for a
            // server tool, or the given address when there is no tool
            web = new Web(this);
            // The second argument is true only for a tool that runs in the browser, the case that
            // loads the embed address.
            body = web.view(tool == null ? url
                    : "https://dallevik.ir" + (tool.server
                            ? "/fa/tools/" + tool.slug : "/embed/fa/" + tool.id), tool != null && !tool.server);
        }
        // Zero height with weight 1 lets the body take whatever the 58dp bar leaves.
        col.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(col);
    }

    View bar() {
        // Back action, then the title held to one line and given the remaining width, then
        // favourite and share for tools.
        LinearLayout b = Ui.row(this);
        b.setPadding(Ui.dp(6), 0, Ui.dp(6), 0);
        b.setBackgroundColor(Ui.bg);
        b.addView(action(R.drawable.ic_arrow_right, "بازگشت", Ui.text, v -> finish()));
        TextView t = Ui.text(this, title, 17, Ui.text, Ui.bold);
        Ui.ellipsis(t, 1);
        t.setPaddingRelative(Ui.dp(6), 0, Ui.dp(6), 0);
        b.addView(t, Ui.weight());
        if (tool != null) {
            // favourite and share only exist for a tool
            ImageView fav = action(R.drawable.ic_star, "علاقه‌مندی",
                    Data.isFav(this, tool.id) ? 0xFFF59E0B : Ui.muted, null);
            fav.setOnClickListener(v -> {
                // toggleFav returns the new state, which picks the tint, amber when on, and the
                // toast text.
                boolean on = Data.toggleFav(this, tool.id);
                fav.setImageTintList(ColorStateList.valueOf(on ? 0xFFF59E0B : Ui.muted));
                Ui.toast(this, on ? "به ذخیره‌ها اضافه شد" : "از ذخیره‌ها حذف شد");
            });
            b.addView(fav);
            b.addView(action(R.drawable.ic_share2, "اشتراک‌گذاری", Ui.muted,
                    v -> Ui.share(this, tool.name + "\nhttps://dallevik.ir/fa/tools/" + tool.slug)));
        }
        return b;
    }

    /**
     * The 48dp icon with 13dp padding on each side keeps a large touch area; a null listener is
     * allowed, as the favourite sets its own afterwards.
     */
    ImageView action(int icon, String desc, int tint, View.OnClickListener click) {
        ImageView i = Ui.icon(this, icon, tint, 48);
        i.setPadding(Ui.dp(13), Ui.dp(13), Ui.dp(13), Ui.dp(13));
        i.setBackground(Ui.ripple(null, 24));
        i.setContentDescription(desc);
        i.setOnClickListener(click);
        return i;
    }

    // two-pane: modes, inputs, then the result card.
    View calc(Calc calc) {
        // Header with icon and description, then optional mode chips, the form, the result area
        // and an optional note.
        LinearLayout c = Ui.col(this);
        c.setPadding(Ui.dp(18), Ui.dp(8), Ui.dp(18), Ui.dp(32));

        LinearLayout head = Ui.row(this);
        head.addView(Ui.tile(this, tool.icon, Data.color(tool), 52));
        TextView d = Ui.text(this, tool.desc, 13.5f, Ui.muted, Ui.regular);
        d.setPaddingRelative(Ui.dp(14), 0, 0, 0);
        head.addView(d, Ui.weight());
        c.addView(head);

        LinearLayout form = Ui.col(this), out = Ui.col(this);
        // modes and note come from the java calculator, or from the js tool's spec
        final JSONObject spec = calc != null ? null : Js.spec(this, tool.id);
        // strings gives an empty array when the spec has no "modes", so no chips are added.
        final String[] modes = calc != null ? calc.modes() : strings(spec.optJSONArray("modes"));
        final String note = calc != null ? calc.note() : spec.optString("note");
        // a tool without modes gets no chips
        if (modes.length > 0)
            c.addView(Ui.chips(this, modes, 0, i -> form(calc, i, form, out)), Ui.fill(18));
        c.addView(form, Ui.fill(6));
        c.addView(out, Ui.fill(0));
        if (note != null && !note.isEmpty())
            c.addView(Ui.text(this, note, 12.5f, Ui.muted, Ui.regular), Ui.fill(16));
        // The first build uses mode 0, matching the chip preselected at index 0.
        form(calc, 0, form, out);
        return Ui.scroll(this, c);
    }

    // a json array as plain strings; a missing array gives an empty one
    static String[] strings(JSONArray a) {
        // A null array gives length 0; otherwise each element becomes its string, so ["a","b"]
        // yields {"a","b"}.
        String[] s = new String[a == null ? 0 : a.length()];
        for (int i = 0; i < s.length; i++) s[i] = a.optString(i);
        return s;
    }

    void form(Calc calc, int mode, LinearLayout form, LinearLayout out) {
        // Both are cleared so inputs and results from the previous mode never remain.
        form.removeAllViews(); out.removeAllViews();
        final JSONObject spec = calc != null ? null : Js.spec(this, tool.id);
        // the fields for this mode, each as [label, placeholder or options, kind]
        String[][] all;
        if (calc != null) all = calc.fields(mode);
        else {
            // "fields" holds one array per mode, each field being a string array; fields[1][0] is
            // the first field of mode 1.
            JSONArray g = spec.optJSONArray("fields").optJSONArray(mode);
            all = new String[g.length()][];
            for (int i = 0; i < all.length; i++) {
                JSONArray f = g.optJSONArray(i);
                all[i] = strings(f);
            }
        }
        // Option fields leave their ins slot null and record the chosen option index in sel.
        EditText[] ins = new EditText[all.length];
        final int[] sel = new int[all.length];
        // java tools compute inline; js tools answer asynchronously and a stale answer is dropped
        Runnable run = new Runnable() { public void run() {
            String[] v = new String[ins.length];
            for (int i = 0; i < v.length; i++)
                v[i] = ins[i] == null ? String.valueOf(sel[i]) : ins[i].getText().toString().trim();
            if (calc != null) show(out, calc.run(mode, v));
            else {
                // If runs 5 and 6 are in flight and the answer to 5 arrives after 6 started, t is
                // 5 against turn 6 and that answer is ignored.
                final int t = ++turn;
                Js.get(ToolActivity.this).run(tool.id, mode, v, res -> {
                    if (t != turn || isFinishing()) return;   // the answer is for a form already replaced
                    String[][] rows = Js.rows(res);
                    show(out, rows);
                    // a button that runs the tool once more
                    if (rows != null && !rows[0][0].equals("!")
                            && !spec.optString("again").isEmpty()) {
                        View again = Ui.button(ToolActivity.this, spec.optString("again"), false);
                        again.setOnClickListener(x -> run());
                        out.addView(again, Ui.fill(12));
                    }
                });
            }
        }};
        LinearLayout row = null;
        int n = all.length;
        for (int i = 0; i < all.length; i++) {
            // Kind "o" is a chip group whose options are separated by "|", "t" multi-line text and
            // "s" single-line text; any other kind passes true as the third argument of Ui.input.
            String label = all[i][0], ph = all[i][1], kind = all[i][2];
            final int idx = i;
            if (kind.equals("o")) {
                // An option field closes any open pair row, so the next paired field starts a new
                // one.
                row = null;
                String[] opts = ph.split("\\|");
                form.addView(Ui.field(this, label, Ui.chips(this, opts, 0,
                        x -> { sel[idx] = x; run.run(); })), Ui.fill(14));
                continue;
            }
            boolean ta = kind.equals("t"), single = kind.equals("s");
            ins[i] = Ui.input(this, ph, !ta && !single);
            if (single) ins[i].setSingleLine(true);
            if (ta) {
                // Multi-line inputs get one line for Java calculators, but four for word-counter
                // and for every js tool.
                int min = calc != null && !tool.id.equals("word-counter") ? 1 : 4;
                ins[i].setMinLines(min);
                ins[i].setGravity(Gravity.TOP | Gravity.START);
            }
            // Every edit recomputes the result immediately.
            ins[i].addTextChangedListener(new Ui.Watch() {
                @Override void changed(String t) { run.run(); }
            });
            LinearLayout f = Ui.field(this, label, ins[i]);
            // pack fields in two columns where the form is long enough
            boolean pair = calc == null
                    ? n >= 4 && !ta && !single && n % 2 == 0 && !all[0][2].equals("o") || tool.id.equals("expense-split")
                    : n >= 4;
            if (!pair) { form.addView(f, Ui.fill(14)); continue; }
            // An even index opens a new row, and an odd one does too when no row is open; four
            // paired fields give rows {0,1} and {2,3}, the even one carrying a 12dp end margin.
            if (i % 2 == 0 || row == null) {
                row = new LinearLayout(this);
                form.addView(row, Ui.fill(14));
            }
            LinearLayout.LayoutParams p = Ui.weight();
            if (i % 2 == 0) p.setMarginEnd(Ui.dp(12));
            row.addView(f, p);
        }
        // Computes once at build time so a result shows for the starting values.
        run.run();
    }

    // a result card on its gradient, labelled rows under it, errors in red.
    void show(LinearLayout out, String[][] rows) {
        // A null result simply leaves the area empty.
        out.removeAllViews();
        if (rows == null) return;
        // A first label of "!" makes its value a red message shown on its own.
        if (rows[0][0].equals("!")) {
            TextView e = Ui.text(this, rows[0][1], 14, 0xFFDC2626, Ui.semi);
            e.setBackground(Ui.shape(0x1FDC2626, 14));
            e.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12));
            out.addView(e, Ui.fill(18));
            return;
        }
        // the headline value
        LinearLayout card = Ui.col(this);
        card.setBackground(Ui.gradient(Ui.BRAND, 0xFF134E4A, 22));
        card.setPadding(Ui.dp(20), Ui.dp(18), Ui.dp(12), Ui.dp(18));
        LinearLayout r0 = Ui.row(this);
        LinearLayout stack = Ui.col(this);
        stack.addView(Ui.text(this, rows[0][0], 13.5f, 0xCCFFFFFF, Ui.semi));
        // A value over 60 characters is drawn at 15.5, one of 27 to 60 at 18, anything shorter at
        // 26; a 30-character value gets 18.
        TextView big = Ui.text(this, rows[0][1], rows[0][1].length() > 60 ? 15.5f
                : rows[0][1].length() > 26 ? 18 : 26, 0xFFFFFFFF, Ui.bold);
        big.setPadding(0, Ui.dp(6), 0, 0);
        big.setTextIsSelectable(true);
        stack.addView(big);
        r0.addView(stack, Ui.weight());
        r0.addView(action(R.drawable.ic_copy, "کپی", 0xFFFFFFFF, v -> Ui.copy(this, rows[0][1])));
        card.addView(r0);
        out.addView(card, Ui.fill(20));

        // The remaining rows go into a card box with a divider before every row after the first.
        if (rows.length == 1) return;
        LinearLayout box = Ui.cardBox(this);
        box.setPadding(Ui.dp(16), Ui.dp(4), Ui.dp(16), Ui.dp(4));
        for (int i = 1; i < rows.length; i++) {
            final int ii = i;
            if (i > 1) { View line = new View(this); line.setBackgroundColor(Ui.line); box.addView(line, Ui.lp(MATCH_PARENT, 1)); }
            // a long label or value stacks under its label instead of sharing the row
            boolean wide = rows[i][1].length() > 34 || rows[i][0].length() > 34;
            LinearLayout line = wide ? Ui.col(this) : Ui.row(this);
            line.setGravity(Gravity.CENTER_VERTICAL);
            if (wide) line.setPadding(0, Ui.dp(12), 0, Ui.dp(4));
            line.setMinimumHeight(Ui.dp(52));
            line.addView(Ui.text(this, rows[i][0], 14, Ui.muted, Ui.regular));
            TextView v = Ui.text(this, rows[i][1], 15, Ui.text, Ui.bold);
            v.setPaddingRelative(wide ? 0 : Ui.dp(12), Ui.dp(8), 0, Ui.dp(8));
            v.setGravity(wide ? Gravity.START : Gravity.END);
            v.setTextIsSelectable(false);
            line.addView(v, wide ? Ui.lp(MATCH_PARENT, WRAP_CONTENT) : Ui.weight());
            // Tapping a row copies its value; ii is the loop index captured for the lambda.
            line.setOnClickListener(w -> Ui.copy(this, rows[ii][1]));
            box.addView(line);
        }
        out.addView(box, Ui.fill(12));
    }

    // ---- runtime permissions ----

    void need(String perm, Runnable then) {
        // If already granted, the action runs at once; otherwise it waits for the result, and a
        // second call before then replaces it.
        if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) { then.run(); return; }
        afterPermission = then;
        requestPermissions(new String[]{perm}, PERM);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] g) {
        if (code == PERM) {
            Runnable next = afterPermission;
            afterPermission = null;
            // An empty result array, as when the request is interrupted, runs nothing and shows no
            // toast.
            if (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED && next != null) next.run();
            else if (g.length > 0) Ui.toast(this, "بدون این اجازه، این کار ممکن نیست.");
        } else if (web != null) web.permission(code, g);
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        // Every helper that exists receives each result along with its request code.
        if (web != null) web.result(code, result, data);
        if (voice != null) voice.result(code, result, data);
        if (photo != null) photo.result(code, result, data);
    }

    @Override public void onWindowFocusChanged(boolean f) {
        super.onWindowFocusChanged(f);
        // Immersive mode is reapplied whenever the window regains focus.
        if (f) Ui.immersive(this, !Ui.dark);
    }

    /**
     * Back is first offered to the web helper; only when it returns false does the screen close.
     */
    @Override public void onBackPressed() { if (web == null || !web.back()) super.onBackPressed(); }

    @Override protected void onPause() {
        super.onPause();
        // The web helper is paused here and resumed in onResume; voice is stopped, extra paused.
        if (web != null) web.pause(true);
        if (voice != null) voice.stop();
        if (extra != null) extra.pause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (web != null) web.pause(false);
        if (extra != null) extra.resume();
    }

    @Override protected void onDestroy() {
        if (web != null) web.destroy();
        if (voice != null) voice.destroy();
        // The photo helper is only flagged dead rather than destroyed.
        if (photo != null) photo.dead = true;
        super.onDestroy();
    }
}
