/*
 * Builds an on-device QR code screen: a chip row picks the content kind and rebuilds the input
 * form, and every edit or color pick calls draw(). draw() builds the payload string from the
 * inputs, encodes it into a bitmap, and fades the preview and buttons when there is nothing valid.
 * The mutable fields kind, color, inputs and bitmap are shared by these callbacks. view() must
 * create preview and actions before the first form() call, because form() ends by drawing.
 */
package ir.dallevik.app;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.Map;

/** QR generator — live preview, color choice, save as PNG and copy of the encoded text. */
final class QrMaker {
    /**
     * The order must match the rows in form() and the cases in content(): link, text, Wi-Fi,
     * phone, vCard.
     */
    static final String[] KINDS = {"لینک", "متن", "وای‌فای", "تلفن", "کارت ویزیت"};
    static final int[] COLORS = {0xFF111827, 0xFF0F766E, 0xFF1D4ED8, 0xFF7C3AED, 0xFFBE123C, 0xFFB45309};

    final ToolActivity activity;
    int kind;
    int color = COLORS[0];
    /**
     * Empty until form() runs, so content() returns null instead of indexing missing inputs.
     */
    EditText[] inputs = new EditText[0];
    ImageView preview;
    View actions;
    /**
     * Null whenever the inputs give no payload or encoding failed; the save button checks this.
     */
    Bitmap bitmap;

    QrMaker(ToolActivity activity) { this.activity = activity; }

    View view() {
        LinearLayout root = Ui.col(activity);
        root.setPadding(Ui.dp(18), Ui.dp(6), Ui.dp(18), Ui.dp(32));

        FrameLayout frame = new FrameLayout(activity);
        frame.setBackground(Ui.outline(0xFFFFFFFF, 26, Ui.line));
        preview = new ImageView(activity);
        preview.setPadding(Ui.dp(18), Ui.dp(18), Ui.dp(18), Ui.dp(18));
        frame.addView(preview, new FrameLayout.LayoutParams(Ui.dp(240), Ui.dp(240), Gravity.CENTER));
        LinearLayout.LayoutParams fl = Ui.lp(Ui.dp(240), Ui.dp(240));
        fl.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(frame, fl);

        LinearLayout form = Ui.col(activity);
        // The chip row starts on index 0, matching the default kind.
        root.addView(Ui.chips(activity, KINDS, 0, new Ui.Pick(){ public void on(int i){
            kind = i; form(form);} }), Ui.fill(18));
        root.addView(form, Ui.fill(0));

        root.addView(Ui.text(activity, "رنگ", 13, Ui.muted, Ui.semi), Ui.fill(18));
        LinearLayout sw = Ui.row(activity);
        root.addView(sw, Ui.fill(8));
        colors(sw);

        LinearLayout btns = Ui.row(activity);
        View save = Ui.button(activity, "ذخیره‌ی PNG", true);
        View copy = Ui.button(activity, "کپی متن", false);
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (bitmap == null) return;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            activity.saver.save("qr-app.png", "image/png", bos.toByteArray());
        }});
        copy.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (content() != null) Ui.copy(activity, content());
        }});
        LinearLayout.LayoutParams saveLp = Ui.weight();
        saveLp.setMarginEnd(Ui.dp(10));
        btns.addView(save, saveLp);
        btns.addView(copy, Ui.weight());
        actions = btns;
        root.addView(btns, Ui.fill(22));

        root.addView(Ui.text(activity, "روی گوشی شما ساخته می‌شود و تاریخ انقضا ندارد. پیش از چاپ، کد را با گوشی دیگری اسکن کنید.",
                12.5f, Ui.muted, Ui.regular), Ui.fill(14));
        View stats = Ui.button(activity, "کیو آر پویا با آمار اسکن، لوگو و قاب", false);
        stats.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            ToolActivity.page(activity, "https://dallevik.ir/fa/tools/qr-code-generator", "کیو آر پیشرفته");
        }});
        // The link to the hosted generator is added only when Data.store is false.
        if (!Data.store) root.addView(stats, Ui.fill(14));

        // Runs last so that the draw() at the end of form() finds both preview and actions set.
        form(form);
        return Ui.scroll(activity, root);
    }

    void colors(LinearLayout sw) {
        // Every swatch is rebuilt on each pick so the check mark follows the selected color.
        sw.removeAllViews();
        for (final int c : COLORS) {
            FrameLayout sample = new FrameLayout(activity);
            sample.setBackground(Ui.shape(c, 21));
            if (c == color) sample.addView(Ui.icon(activity, R.drawable.ic_check, 0xFFFFFFFF, 20),
                    new FrameLayout.LayoutParams(Ui.dp(20), Ui.dp(20), Gravity.CENTER));
            sample.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                color = c; colors(sw); draw(); }});
            LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(42), Ui.dp(42));
            lp.setMarginEnd(Ui.dp(12));
            sw.addView(sample, lp);
        }
    }

    void form(LinearLayout form) {
        form.removeAllViews();
        String[][] fields = {
            {"نشانی اینترنتی|https://"}, {"متن|متن دلخواه"},
            {"نام شبکه (SSID)|نام وای‌فای", "رمز|خالی = بدون رمز"},
            {"شماره|۰۹۱۲…"}, {"نام|نام و نام خانوادگی", "موبایل|۰۹۱۲…", "ایمیل|اختیاری", "شرکت|اختیاری"}
        };
        inputs = new EditText[fields[kind].length];
        for (int i = 0; i < inputs.length; i++) {
            // Each entry is "label|hint", split on the pipe.
            String[] parts = fields[kind][i].split("\\|");
            // The third argument is true only for the phone number and the vCard mobile field.
            inputs[i] = Ui.input(activity, parts[1], kind == 3 || (kind == 4 && i == 1));
            // Only the free-text kind may span several lines.
            if (kind != 1) inputs[i].setSingleLine(true);
            inputs[i].setTypeface(Ui.semi);
            inputs[i].addTextChangedListener(new Ui.Watch() {
                @Override void changed(String s) { draw(); } });
            form.addView(Ui.field(activity, parts[0], inputs[i]), Ui.fill(14));
        }
        draw();
    }

    String inputText(int i) { return inputs[i].getText().toString().trim(); }

    /**
     * Backslash-escapes the characters with special meaning in Wi-Fi and vCard payloads: a;b
     * becomes a\;b.
     */
    static String esc(String s) { return s.replaceAll("([\\\\;,:\"])", "\\\\$1"); }

    String content() {
        // An empty first field means no code, so Wi-Fi needs an SSID and a vCard needs a name.
        if (inputs.length == 0 || inputText(0).isEmpty()) return null;
        switch (kind) {
            case 0: return inputText(0).matches("(?i)[a-z][a-z0-9+.-]*:.*") ? inputText(0) : "https://" + inputText(0);
            // An empty password gives T:nopass and leaves out P; the payload always ends with
            // ";;".
            case 2: return "WIFI:T:" + (inputText(1).isEmpty() ? "nopass" : "WPA") + ";S:" + esc(inputText(0)) + ";"
                    + (inputText(1).isEmpty() ? "" : "P:" + esc(inputText(1)) + ";") + ";";
            // latin() also drops spaces and commas, so "۰۹۱۲ ۱۲۳" becomes "tel:0912123".
            case 3: return "tel:" + Num.latin(inputText(0));
            case 4: return "BEGIN:VCARD\nVERSION:3.0\nN:" + esc(inputText(0)) + ";;;;\nFN:" + esc(inputText(0))
                    + (inputText(1).isEmpty() ? "" : "\nTEL;TYPE=CELL:" + Num.latin(inputText(1)))
                    + (inputText(2).isEmpty() ? "" : "\nEMAIL:" + esc(inputText(2)))
                    + (inputText(3).isEmpty() ? "" : "\nORG:" + esc(inputText(3))) + "\nEND:VCARD";
            default: return inputText(0);
        }
    }

    void draw() {
        String c = content();
        bitmap = null;
        // Encoding throws when the payload exceeds QR capacity; bitmap then stays null and a toast
        // says the text is too long.
        if (c != null) try {
            bitmap = encode(c, color, 1024);
        } catch (Exception e) {
            Ui.toast(activity, "متن برای یک کیو آر کد بیش از حد بلند است.");
        }
        preview.setAlpha(bitmap == null ? 0.18f : 1f);
        try {
            // Without valid input a faded sample code is shown instead.
            Bitmap shown = bitmap != null ? bitmap : encode("https://app.example", 0xFF94A3A3, 512);
            preview.setImageBitmap(shown);
        } catch (Exception e) {
            preview.setImageBitmap(null);
        }
        // The null check guards any draw() that runs before the button row exists.
        if (actions != null) actions.setAlpha(bitmap == null ? 0.45f : 1f);
    }

    static Bitmap encode(String content, int color, int size) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 lets Persian text encode; the margin is a two-module quiet zone and level M sets
        // the error correction.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 2);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        int w = m.getWidth(), h = m.getHeight();
        int[] px = new int[w * h];
        // Dark modules take the chosen color and light ones opaque white, in row-major order as
        // createBitmap expects.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = m.get(x, y) ? color : 0xFFFFFFFF;
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }
}
