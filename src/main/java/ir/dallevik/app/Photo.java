/*
 * Runs six on-device image and PDF tools that share one screen and one pipeline, picking the
 * behaviour by comparing the tool id. view builds the screen and fills the option chips, whose
 * taps write into the index fields and call show again. Picked URIs land in files through result,
 * and show decodes the first one on a background thread for the preview. run copies the list and
 * processes it on a worker thread, through load, edit and encode for images or through PdfDocument
 * and PdfRenderer for PDFs. Each output goes through save, which hands the bytes to the activity's
 * saver on the main thread and blocks the worker until that has finished.
 */
package ir.dallevik.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Photo tools: compress, convert, crop, rotate, watermark, PDF from images and
 * export every pdf page. Decoded and re-encoded entirely on device through
 * Android's own BitmapFactory, ExifInterface and PdfRenderer/PdfDocument.
 */
final class Photo {
    final ToolActivity activity;
    final String id;
    final Handler ui = new Handler(Looper.getMainLooper());
    final List<Uri> files = new ArrayList<>();
    ImageView preview;
    TextView info;
    LinearLayout options, out;
    ProgressBar busy;
    EditText mark;
    /** The watermark text as last typed, copied on the main thread for edit's worker threads. */
    volatile String markText = "";
    /** Counts show calls, so only the newest preview thread's result is shown. */
    int previews;
    /**
     * True while run's worker thread is busy; pick and run return early while it is set, and the
     * worker's final UI callback clears it.
     */
    boolean working;
    /**
     * Once true, show and the posted UI callbacks stop touching the views; working is still
     * cleared before that check.
     */
    boolean dead;

    /**
     * Indices into the option lists built in options(): quality picks from {55, 75, 90}, side from
     * SIDE, format from FORMATS, ratio from RATIO, turns counts quarter turns, place picks the
     * watermark position (3 means tiled) and page picks A4 (0) or image-sized pages (1).
     */
    int quality = 1, side = 0, format = 0, ratio = 0, turns = 0, place = 0, page = 0;
    boolean flip;

    Photo(ToolActivity a, String id) {
        activity = a;
        this.id = id;
    }

    /**
     * A substring test of id against one space-joined string holding the six tool ids.
     */
    static boolean handles(String id) {
        return "image-compressor image-converter image-crop-rotate image-watermark image-to-pdf pdf-to-images".contains(id);
    }

    boolean is(String id) {
        return this.id.equals(id);
    }

    /**
     * The run button opens the picker when nothing is chosen yet; otherwise it starts processing.
     * options() must run after the options column is added so the chips have a parent.
     */
    View view() {
        LinearLayout v = Ui.col(activity);
        v.setPadding(Ui.dp(18), Ui.dp(6), Ui.dp(18), Ui.dp(32));

        FrameLayout card = new FrameLayout(activity);
        card.setBackground(Ui.ripple(Ui.outline(Ui.card, 24, Ui.line), 24));
        LinearLayout prompt = Ui.col(activity);
        prompt.setGravity(Gravity.CENTER);
        prompt.addView(Ui.icon(activity, R.drawable.ic_image, Ui.primary, 44));
        TextView hint = Ui.text(activity, is("pdf-to-images") ? "انتخاب فایل PDF" :
                is("image-to-pdf") || is("image-compressor") || is("image-converter") ? "انتخاب یک یا چند عکس" : "انتخاب عکس", 16, Ui.text, Ui.bold);
        hint.setPadding(0, Ui.dp(12), 0, 0);
        prompt.addView(hint, Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
        card.addView(prompt, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        preview = new ImageView(activity);
        preview.setPadding(Ui.dp(8), Ui.dp(8), Ui.dp(8), Ui.dp(8));
        card.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        card.setOnClickListener(x -> pick());
        v.addView(card, Ui.lp(MATCH_PARENT, Ui.dp(250)));

        info = Ui.text(activity, "", 13, Ui.muted, Ui.semi);
        v.addView(info, Ui.fill(8));

        options = Ui.col(activity);
        v.addView(options);
        options();

        TextView run = Ui.button(activity, is("image-to-pdf") ? "ساخت PDF" :
                is("pdf-to-images") ? "ذخیره‌ی همه‌ی صفحه‌ها" : "ذخیره", true);
        run.setOnClickListener(x -> {
            if (files.isEmpty()) pick();
            else run();
        });
        v.addView(run, Ui.fill(20));

        LinearLayout state = Ui.row(activity);
        busy = new ProgressBar(activity);
        busy.setVisibility(View.GONE);
        state.addView(busy, Ui.lp(Ui.dp(28), Ui.dp(28)));
        out = Ui.col(activity);
        out.setPaddingRelative(Ui.dp(8), 0, 0, 0);
        state.addView(out, Ui.weight());
        v.addView(state, Ui.fill(12));

        TextView note = Ui.text(activity, "همه‌چیز روی گوشی شما انجام می‌شود و فایلی ارسال نمی‌شود. خروجی در Download/DalleVik ذخیره می‌شود.", 12.5f, Ui.muted, Ui.regular);
        v.addView(note, Ui.fill(16));
        return Ui.scroll(activity, v);
    }

    /**
     * Each chip tap first stores the new index through pick, then calls show so the preview is
     * rebuilt with the new setting.
     */
    void chips(String hint, String[] labels, int selected, Ui.Pick pick) {
        options.addView(Ui.field(activity, hint, Ui.chips(activity, labels, selected, i -> {
            pick.on(i);
            show();
        })), Ui.fill(16));
    }

    /**
     * Request code passed to startActivityForResult; result ignores any callback whose code
     * differs.
     */
    static final int PICK = 41;
    static final String[] RATIOS = {"آزاد", "۱:۱", "۴:۳", "۳:۴", "۱۶:۹", "۹:۱۶"};
    /**
     * Width-to-height ratios used by edit; index 0 is 0, and edit only crops when ratio > 0. For
     * example 16:9 gives about 1.778.
     */
    static final float[] RATIO = {0, 1, 4 / 3f, 3 / 4f, 16 / 9f, 9 / 16f};
    static final String[] SIDES = {"اندازه‌ی اصلی", "۱۹۲۰", "۱۲۸۰", "۸۰۰"};
    /**
     * Longest-side limits passed to load by the compressor, in the same order as the SIDES labels.
     */
    static final int[] SIDE = {4096, 1920, 1280, 800};
    static final String[] FORMATS = {"JPG", "WebP", "PNG"};

    void options() {
        if (is("image-compressor") || is("image-converter"))
            chips("قالب خروجی", FORMATS, 0, i -> format = i);
        if (is("image-compressor")) {
            chips("کیفیت", new String[]{"کم‌حجم", "متعادل", "بالا"}, 1, i -> quality = i);
            chips("بلندترین ضلع (پیکسل)", SIDES, 0, i -> side = i);
        }
        if (is("image-crop-rotate")) {
            chips("نسبت برش (از وسط)", RATIOS, 0, i -> ratio = i);
            chips("چرخش", new String[]{"۰°", "۹۰°", "۱۸۰°", "۲۷۰°"}, 0, i -> turns = i);
            chips("آینه", new String[]{"خیر", "بله"}, 0, i -> flip = i == 1);
        }
        if (is("image-watermark")) {
            mark = Ui.input(activity, "مثلاً © آوین تولز", false);
            mark.setSingleLine(true);
            mark.addTextChangedListener(new Ui.Watch() {
                @Override
                void changed(String t) {
                    markText = t;
                    show();
                }
            });
            options.addView(Ui.field(activity, "متن واترمارک", mark), Ui.fill(16));
            chips("جای متن", new String[]{"پایین راست", "پایین چپ", "وسط", "تکرار در همه‌جا"}, 0, i -> place = i);
        }
        if (is("image-to-pdf"))
            chips("اندازه‌ی صفحه", new String[]{"A4", "هم‌اندازه‌ی عکس"}, 0, i -> page = i);
    }

    /**
     * Only the PDF tool asks for application/pdf. Multiple selection is only requested by the
     * three tools that loop over every file.
     */
    void pick() {
        if (working) return;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(is("pdf-to-images") ? "application/pdf" : "image/*");
        if (is("image-to-pdf") || is("image-compressor") || is("image-converter"))
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            activity.startActivityForResult(Intent.createChooser(i, "انتخاب فایل"), PICK);
        } catch (android.content.ActivityNotFoundException e) {
            Ui.toast(activity, "برنامه‌ای برای انتخاب فایل نیست.");
        }
    }

    /**
     * With multiple selection the URIs come in ClipData, and at most MAX_FILES are taken. A single
     * pick arrives in getData. Earlier output messages are cleared, and the preview is redrawn for
     * the new set.
     */
    void result(int code, int result, Intent data) {
        if (code != PICK || result != Activity.RESULT_OK || data == null) return;
        files.clear();
        if (data.getClipData() != null)
            for (int i = 0; i < Math.min(MAX_FILES, data.getClipData().getItemCount()); i++)
                Web.add(files, data.getClipData().getItemAt(i).getUri());
        else
            Web.add(files, data.getData());
        out.removeAllViews();
        show();
    }

    /**
     * Reads DISPLAY_NAME from the content provider and falls back to "file". The extension is cut
     * at the last dot, but only when dot > 0, so "photo.jpg" gives "photo" while ".hidden" stays
     * whole.
     */
    String name(Uri uri) {
        String n = null;
        try {
            Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) n = c.getString(0);
                c.close();
            }
        } catch (Exception ignored) {
        }
        if (n == null) n = "file";
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    static final int MAX_SIDE = 4096;
    static final int MAX_FILES = 30;

    /**
     * Decode with sample-down for memory safety, then honour the EXIF
     * orientation so phone photos aren't saved rotated.
     */
    Bitmap load(Uri uri, int max) throws Exception {
        // The whole file is read once into memory so it can be decoded twice (bounds, then pixels)
        // and also parsed for EXIF.
        byte[] raw = read(uri);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
        if (o.outWidth <= 0) throw new Exception("decode");
        int span = Math.max(o.outWidth, o.outHeight);
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (span / (o.inSampleSize * 2) >= max) o.inSampleSize *= 2;
        Bitmap bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
        if (bmp == null) throw new Exception("decode");

        android.graphics.Matrix m = new android.graphics.Matrix();
        // Orientation is applied first and the downscale is post-concatenated after it. In the
        // 1500 px example, shrink = 1000/1500 ≈ 0.667, so the output's longest side is 1000.
        // Images already under max keep scale 1.
        if (Build.VERSION.SDK_INT >= 24) orient(raw, m);
        float shrink = Math.min(1f, max / (float) Math.max(bmp.getWidth(), bmp.getHeight()));
        m.postScale(shrink, shrink);
        // An identity matrix means no EXIF turn and no shrink, so the decoded bitmap is returned
        // as is and no copy is made.
        return m.isIdentity() ? bmp : Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }

    /**
     * The ExifInterface(InputStream) constructor is looked up reflectively.
     */
    static void orient(byte[] raw, android.graphics.Matrix m) {
        try {
            // Any failure of the reflective lookup, or of reading EXIF, is swallowed, and the
            // matrix is left unchanged.
            int o = android.media.ExifInterface.class.getConstructor(java.io.InputStream.class)
                    .newInstance(new java.io.ByteArrayInputStream(raw))
                    .getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
                            android.media.ExifInterface.ORIENTATION_NORMAL);
            // Follows the EXIF orientation tag values: 2 and 4 are mirrors, 3 is a half turn, 6
            // and 8 are quarter turns, and 5 and 7 combine a quarter turn with a horizontal
            // mirror. Value 1 and unknown values add nothing.
            switch (o) {
                case 2: m.postScale(-1, 1); break;
                case 3: m.postRotate(180); break;
                case 4: m.postScale(1, -1); break;
                case 5: m.postRotate(90); m.postScale(-1, 1); break;
                case 6: m.postRotate(90); break;
                case 7: m.postRotate(270); m.postScale(-1, 1); break;
                case 8: m.postRotate(270); break;
            }
        } catch (Exception ignored) {
        }
    }

    byte[] read(Uri uri) throws Exception {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        // Copies in 64 KiB chunks and aborts with an exception once more than 60 MiB has been
        // buffered.
        try {
            while ((n = in.read(buf)) > 0) {
                b.write(buf, 0, n);
                if (b.size() > 60 * 1024 * 1024) throw new Exception("big");
            }
        } finally {
            in.close();
        }
        return b.toByteArray();
    }

    /** Apply crop/rotate or watermark edits for the selected tool. */
    Bitmap edit(Bitmap src) {
        Bitmap bmp = src;
        if (is("image-crop-rotate")) {
            android.graphics.Matrix m = new android.graphics.Matrix();
            // Rotation and mirroring go into one matrix so the bitmap is copied at most once. The
            // crop below then works on the rotated size, so the ratio applies to the image as it
            // will be saved.
            m.postRotate(turns * 90);
            if (flip) m.postScale(-1, 1);
            if (!m.isIdentity())
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // Takes the largest centred box with the chosen ratio. For 4000×3000 at 1:1: cw =
            // min(4000, 3000) = 3000 and ch = min(3000, 4000) = 3000, so the crop starts at (500,
            // 0). For 3000×4000 at 16:9: cw = 3000, ch = round(3000/1.778) = 1688, and the top
            // edge is at 1156.
            if (ratio > 0) {
                int w = bmp.getWidth(), h = bmp.getHeight();
                int cw = Math.min(w, Math.round(h * RATIO[ratio]));
                int ch = Math.min(h, Math.round(w / RATIO[ratio]));
                bmp = Bitmap.createBitmap(bmp, (w - cw) / 2, (h - ch) / 2, Math.max(1, cw), Math.max(1, ch));
            }
        }
        if (is("image-watermark") && markText.trim().length() > 0) {
            String text = markText.trim();
            // A mutable ARGB_8888 copy is needed because the source may be immutable or use
            // another config, and Canvas can only draw into a mutable bitmap.
            bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
            Canvas cv = new Canvas(bmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setTypeface(Ui.bold);
            // Scale with the image, and shrink the text to at most 80% of the width.
            float size = Math.max(bmp.getWidth(), bmp.getHeight()) / 22f;
            p.setTextSize(size);
            float width = p.measureText(text);
            if (width > bmp.getWidth() * .8f) {
                // Example: on a 2200×1000 image the size is 100. If the text measured 2000 px it
                // would be scaled by 1760/2000 to 88, which brings the width to about 80% of the
                // image.
                size *= bmp.getWidth() * .8f / width;
                p.setTextSize(size);
                width = p.measureText(text);
            }
            // Tiled text uses a lighter alpha (0x66) than a single mark (0xD9), because it covers
            // the whole picture. The dark shadow keeps the white text readable on light areas.
            p.setColor(place == 3 ? 0x66FFFFFF : 0xD9FFFFFF);
            p.setShadowLayer(size / 8f, 0, 0, 0x99000000);

            if (place == 3) {
                /* Tile the mark across the whole frame, turned by -30 degrees. */
                cv.save();
                cv.rotate(-30, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
                // The loops span from minus one to two times each dimension, so the grid still
                // covers every corner after the canvas is rotated about its centre. Rows are
                // 4×size apart, and columns are one text width plus 3×size apart.
                for (float y = -bmp.getHeight(); y < bmp.getHeight() * 2; y += size * 4)
                    for (float x = -bmp.getWidth(); x < bmp.getWidth() * 2; x += width + size * 3)
                        cv.drawText(text, x, y, p);
                cv.restore();
            } else {
                // Positions: 0 is bottom-right, 1 is bottom-left and 2 is centred. A margin of one
                // text size is kept from the edge, and y is the text baseline.
                float x = place == 0 ? bmp.getWidth() - width - size :
                        place == 1 ? size : (bmp.getWidth() - width) / 2f;
                float y = place == 2 ? bmp.getHeight() / 2f : bmp.getHeight() - size;
                cv.drawText(text, x, y, p);
            }
        }
        return bmp;
    }

    void show() {
        if (files.isEmpty() || dead) return;
        info.setText(files.size() > 1 ? Num.fa(files.size()) + " فایل انتخاب شد" : name(files.get(0)));
        // The preview shows only the first file, decoded at 1000 px (PDF page 0 at 900 px wide)
        // off the main thread. The same edit as the final output is applied, so the preview
        // reflects the current options.
        final Uri source = files.get(0);
        final int ticket = ++previews;
        new Thread() {
            public void run() {
                Bitmap bmp = null;
                try {
                    bmp = is("pdf-to-images") ? pdfPage(source, 0, 900) : edit(load(source, 1000));
                } catch (Throwable ignored) {
                }
                final Bitmap result = bmp;
                ui.post(new Runnable() {
                    public void run() {
                        // An older preview that finishes after a newer one is dropped.
                        if (dead || ticket != previews) return;
                        // A failed decode, including an OutOfMemoryError, empties files, so the
                        // next tap on run opens the picker instead of processing an unreadable
                        // file.
                        if (result == null) {
                            files.clear();
                            info.setText("این فایل باز نشد.");
                            preview.setImageBitmap(null);
                            preview.setBackgroundColor(0);
                            return;
                        }
                        preview.setImageBitmap(result);
                        preview.setBackground(Ui.shape(Ui.card, 24));
                    }
                });
            }
        }.start();
    }

    /**
     * Opens the descriptor and renderer just for one page, then closes both whether or not
     * rendering throws.
     */
    Bitmap pdfPage(Uri uri, int index, int width) throws Exception {
        android.os.ParcelFileDescriptor fd = activity.getContentResolver().openFileDescriptor(uri, "r");
        PdfRenderer r;
        // Before Android 15 a renderer that fails to open leaves the descriptor open.
        try { r = new PdfRenderer(fd); } catch (Exception e) { fd.close(); throw e; }
        try {
            return page(r, index, width);
        } finally {
            r.close();
            fd.close();
        }
    }

    static Bitmap page(PdfRenderer r, int index, int target) {
        PdfRenderer.Page page = r.openPage(index);
        try {
            // Height keeps the page's aspect ratio at the requested width. An A4 page (595×842
            // points) at 900 px wide gives 1274 px. The bitmap is erased to white first, because
            // rendering only draws the page content.
            Bitmap b = Bitmap.createBitmap(target, Math.max(1, Math.round((float) target * page.getHeight() / page.getWidth())), Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.WHITE);
            page.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
            return b;
        } finally {
            page.close();
        }
    }

    /**
     * format follows FORMATS: 0 JPEG, 1 WebP, 2 PNG. For PNG the Android compressor ignores
     * quality.
     */
    static byte[] encode(Bitmap src, int format, int quality) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Bitmap bmp = src;
        // JPEG has no alpha channel - flatten onto white instead of black.
        if (format == 0 && src.hasAlpha()) {
            bmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.WHITE);
            new Canvas(bmp).drawBitmap(src, 0, 0, null);
        }
        Bitmap.CompressFormat cf = format == 0 ? Bitmap.CompressFormat.JPEG :
                format == 1 ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.PNG;
        // The flattened copy is only made for JPEG sources with alpha; all other inputs are
        // compressed directly.
        bmp.compress(cf, quality, b);
        return b.toByteArray();
    }

    /**
     * Posts the write to the main thread and blocks the calling thread on lock until that runnable
     * has run. It must therefore be called from a worker thread, because a call on the main thread
     * would wait for a runnable that can never start. The loop around wait guards against spurious
     * wakeups.
     */
    void save(final String name, final String mime, final byte[] bytes) throws Exception {
        final Object lock = new Object();
        final boolean[] done = {false};
        ui.post(new Runnable() {
            public void run() {
                activity.saver.save(name, mime, bytes);
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }
        });
        synchronized (lock) {
            while (!done[0]) lock.wait();
        }
    }

    /**
     * Sizes under 1 MiB are shown in whole kilobytes; larger ones in megabytes with two decimals,
     * e.g. 1,536,000 bytes shows as 1.46 MB.
     */
    static String size(long bytes) {
        return bytes < 1024 * 1024 ? Num.format(bytes / 1024.0, 0) + " کیلوبایت" :
                Num.format(bytes / (1024.0 * 1024), 2) + " مگابایت";
    }

    void run() {
        if (working) return;
        working = true;
        busy.setVisibility(View.VISIBLE);
        out.removeAllViews();
        // The selection is copied so that the worker's loop does not share the list that result
        // and show clear.
        final List<Uri> src = new ArrayList<>(files);
        new Thread() {
            public void run() {
                String message;
                try {
                    if (is("image-to-pdf")) {
                        message = pdf(src);
                    } else if (is("pdf-to-images")) {
                        message = pages(src.get(0));
                    } else {
                        long before = 0, after = 0;
                        for (Uri u : src) {
                            boolean compressing = is("image-compressor");
                            // The original bytes are read only by the compressor, to total the
                            // before size. Crop and watermark always write JPEG at quality 92, and
                            // the converter keeps quality 92 but uses the chosen format.
                            byte[] original = compressing ? read(u) : null;
                            Bitmap bmp = edit(load(u, compressing ? SIDE[side] : MAX_SIDE));
                            int f = compressing || is("image-converter") ? format : 0;
                            int q = compressing ? new int[]{55, 75, 90}[quality] : 92;
                            byte[] encoded = encode(bmp, f, q);
                            if (compressing) {
                                before += original.length;
                                after += encoded.length;
                            }
                            String suffix = new String[]{"jpg", "webp", "png"}[f];
                            String mime = new String[]{"image/jpeg", "image/webp", "image/png"}[f];
                            save(name(u) + "-dallevik." + suffix, mime, encoded);
                        }
                        // Example: 2,000,000 bytes before and 500,000 after gives 100 − 25 = 75%
                        // less. If the result is not smaller, a different message is shown instead
                        // of a negative percentage.
                        message = is("image-compressor") ? size(before) + " به " + size(after) +
                                (after < before ? " رسید (" + Num.format(100 - after * 100.0 / before, 0) + "٪ کمتر)"
                                        : " — این عکس از قبل فشرده بود") : "ذخیره شد.";
                    }
                } catch (OutOfMemoryError e) {
                    message = "حافظه‌ی گوشی برای این فایل کافی نبود.";
                } catch (Exception e) {
                    message = "پردازش این فایل ممکن نشد.";
                }
                final String result = message;
                ui.post(new Runnable() {
                    public void run() {
                        working = false;
                        if (dead) return;
                        busy.setVisibility(View.GONE);
                        out.addView(Ui.text(activity, result, 15, Ui.text, Ui.bold));
                    }
                });
            }
        }.start();
    }

    /**
     * Each image becomes one page, numbered from 1. Images are decoded to at most 2000 px to bound
     * memory, and each bitmap is recycled once its page is finished.
     */
    String pdf(List<Uri> uris) throws Exception {
        PdfDocument doc = new PdfDocument();
        try {
            int index = 1;
            for (Uri u : uris) {
                Bitmap bmp = load(u, 2000);
                int w, h;
                // Page sizes are in PDF points, where A4 is 595×842, and landscape images get the
                // turned sheet. In image-sized mode the longest side becomes 595, so 2000×1500
                // gives a 595×446 page with no margin.
                if (page == 1) {
                    float scale = 595f / Math.max(bmp.getWidth(), bmp.getHeight());
                    w = Math.max(1, Math.round(bmp.getWidth() * scale));
                    h = Math.max(1, Math.round(bmp.getHeight() * scale));
                } else if (bmp.getWidth() > bmp.getHeight()) {
                    w = 842;
                    h = 595;
                } else {
                    w = 595;
                    h = 842;
                }
                PdfDocument.Page pg = doc.startPage(new PdfDocument.PageInfo.Builder(w, h, index++).create());
                float margin = page == 1 ? 0 : 24;
                // The image is fitted inside a 24-point margin and centred. For 2000×1500 on
                // 842×595: min(794/2000, 547/1500) ≈ 0.365, so it is drawn at about 729×547.
                float scale = Math.min((w - margin * 2) / bmp.getWidth(), (h - margin * 2) / bmp.getHeight());
                float dw = bmp.getWidth() * scale, dh = bmp.getHeight() * scale;
                pg.getCanvas().drawBitmap(bmp, null, new RectF((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
                doc.finishPage(pg);
                bmp.recycle();
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            doc.writeTo(b);
            save("photos-dallevik.pdf", "application/pdf", b.toByteArray());
            return "PDF با " + Num.fa(uris.size()) + " صفحه ساخته شد (" + size(b.size()) + ").";
        } finally {
            doc.close();
        }
    }

    String pages(Uri uri) throws Exception {
        android.os.ParcelFileDescriptor fd = activity.getContentResolver().openFileDescriptor(uri, "r");
        PdfRenderer r;
        // Before Android 15 a renderer that fails to open leaves the descriptor open.
        try { r = new PdfRenderer(fd); } catch (Exception e) { fd.close(); throw e; }
        try {
            // At most 100 pages are exported.
            int total = Math.min(r.getPageCount(), 100);
            for (int i = 0; i < total; i++)
                save(name(uri) + "-" + (i + 1) + ".jpg", "image/jpeg", encode(page(r, i, 1600), 0, 90));
            return Num.fa(total) + " صفحه ذخیره شد." ;
        } finally {
            r.close();
            fd.close();
        }
    }
}
