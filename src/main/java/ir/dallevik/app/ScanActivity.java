/*
 * Shows a full-screen camera preview and passes frames to a ZXing MultiFormatReader on a
 * background HandlerThread. It also decodes images picked from the gallery, and both paths end in
 * show, which builds a result sheet on the UI thread. The camera opens only once three things
 * hold: the surface exists (ready), the activity is resumed (paused false) and CAMERA permission
 * is granted. So start is called from onResume, surfaceCreated and the permission callback, and it
 * returns early until the last of these arrives. The flags decoding and found keep at most one
 * frame in flight and stop decoding while a result is shown.
 */
package ir.dallevik.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// QR / barcode scanner using the android.hardware.Camera preview callbacks; frames are decoded
// on a background thread.
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * CAM is the permission request code and PICK the gallery chooser code; onActivityResult acts
     * only on PICK.
     */
    static final int CAM = 7, PICK = 8;

    SurfaceView surface;
    FrameLayout root;
    View sheet;
    /**
     * Shared by the camera and gallery paths; read is synchronized so only one decode uses it at a
     * time.
     */
    final MultiFormatReader reader = new MultiFormatReader();
    Camera camera;
    HandlerThread thread;
    Handler worker;

    /**
     * Set and cleared from the preview callback, the worker thread and the UI thread, hence
     * volatile; decoding is true while a frame is queued or decoding, and found is true from a
     * result until the sheet is dismissed.
     */
    volatile boolean found, decoding;
    /**
     * paused starts true so a surfaceCreated arriving before onResume cannot open the camera;
     * light is reset by close, so after a reopen the next toggle turns the torch on.
     */
    boolean paused = true, ready, light;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this);
        Data.load(this);

        // TRY_HARDER makes ZXing spend more time per image in exchange for finding harder codes.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Added after the surface and before the bars, so the overlay draws over the preview but
        // under the controls.
        root.addView(new Frame(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Black status and navigation bars.
        getWindow().setStatusBarColor(0xFF000000);
        getWindow().setNavigationBarColor(0xFF000000);

        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(8), Ui.dp(8), Ui.dp(8), Ui.dp(8));
        bar.addView(circle(R.drawable.ic_arrow_right, "بازگشت", new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        }));
        TextView title = Ui.text(this, "اسکن کیو آر و بارکد", 17, 0xFFFFFFFF, Ui.bold);
        title.setPaddingRelative(Ui.dp(10), 0, 0, 0);
        bar.addView(title, Ui.weight());
        bar.addView(circle(R.drawable.ic_flashlight, "چراغ", new View.OnClickListener() {
            public void onClick(View v) { torch(!light); }
        }));
        root.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottom = Ui.row(this);
        bottom.setGravity(Gravity.CENTER);
        bottom.setPadding(Ui.dp(20), 0, Ui.dp(20), Ui.dp(28));
        TextView gallery = Ui.text(this, "انتخاب از گالری", 15, 0xFFFFFFFF, Ui.bold);
        gallery.setGravity(Gravity.CENTER);
        gallery.setBackground(Ui.ripple(Ui.shape(0x33FFFFFF, 26), 26));
        gallery.setPadding(Ui.dp(26), Ui.dp(15), Ui.dp(26), Ui.dp(15));
        gallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                try { startActivityForResult(Intent.createChooser(i, "انتخاب عکس"), PICK); }
                catch (ActivityNotFoundException e) {
                    Ui.toast(ScanActivity.this, "برنامه‌ای برای انتخاب عکس نیست.");
                }
            }
        });
        bottom.addView(gallery);
        root.addView(bottom, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);
        // When permission is already granted, nothing starts here; onResume or surfaceCreated
        // opens the camera once the surface exists.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAM);
    }

    /**
     * Builds the round white icon buttons of the top bar on a translucent dark ripple.
     */
    ImageView circle(int icon, String desc, View.OnClickListener click) {
        ImageView v = Ui.icon(this, icon, 0xFFFFFFFF, 46);
        v.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(12), Ui.dp(12));
        v.setBackground(Ui.ripple(Ui.shape(0x44000000, 23), 23));
        v.setContentDescription(desc);
        v.setOnClickListener(click);
        return v;
    }

    /**
     * A new HandlerThread is made on every resume because onPause quits the previous one; start
     * opens the camera now only if the surface already exists.
     */
    @Override protected void onResume() {
        super.onResume();
        paused = false;
        // A frame still queued when onPause quit the old worker was dropped with it.
        decoding = false;
        thread = new HandlerThread("scan");
        thread.start();
        worker = new Handler(thread.getLooper());
        start();
    }

    @Override protected void onPause() {
        super.onPause();
        // paused is set before close so a later surfaceCreated cannot reopen the camera; the
        // camera is released before the worker thread quits.
        paused = true;
        close();
        thread.quit();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (req == PICK && res == RESULT_OK && data != null && data.getData() != null) {
            String got = null;
            try {
                // Downscale large images before decoding to save memory.
                BitmapFactory.Options so = new BitmapFactory.Options();
                // The first pass reads only the dimensions and allocates no bitmap.
                so.inJustDecodeBounds = true;
                InputStream is = getContentResolver().openInputStream(data.getData());
                BitmapFactory.decodeStream(is, null, so);
                is.close();
                // Integer division of the longer side by 1600, at least 1: a 4000x3000 photo gives
                // 2 and decodes at 2000x1500, while anything up to 3199 on its longer side keeps
                // full size.
                so.inSampleSize = Math.max(1, Math.max(so.outWidth, so.outHeight) / 1600);
                so.inJustDecodeBounds = false;
                is = getContentResolver().openInputStream(data.getData());
                Bitmap bmp = BitmapFactory.decodeStream(is, null, so);
                is.close();
                int[] px = new int[bmp.getWidth() * bmp.getHeight()];
                bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
                // got stays null when nothing decodes or when any step above throws, and both
                // cases end in the no-code toast.
                got = read(new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px));
            } catch (Exception ignored) {}
            if (got != null) show(got);
            else Ui.toast(this, "در این عکس کدی پیدا نشد.");
        }
    }

    // ---- camera ----
    @Override public void surfaceCreated(SurfaceHolder h) { ready = true; start(); }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {}
    /**
     * ready false keeps start from reopening the camera until a new surface is created.
     */
    @Override public void surfaceDestroyed(SurfaceHolder h) { ready = false; close(); }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        // Only the first result is checked since only CAMERA is requested; an empty array, from an
        // interrupted request, shows nothing.
        if (r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) start();
        else if (r.length > 0) Ui.toast(this, "بدون دوربین هم می‌توانید از گالری اسکن کنید.");
    }

    void start() {
        // The camera != null check makes repeated calls harmless.
        if (camera != null || !ready || paused) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            // Camera.open returns null when the device has no back-facing camera.
            camera = Camera.open();
            if (camera == null) return;
            Camera.Parameters p = camera.getParameters();
            if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            // Pick the largest 16:9 preview size that is at most 1920 wide.
            List<Camera.Size> sizes = p.getSupportedPreviewSizes();
            Camera.Size best = null;
            for (Camera.Size s : sizes) {
                // A size counts as 16:9 when width*9 and height*16 differ by less than 64:
                // 1920x1080 gives 17280 against 17280, while 1280x960 gives 11520 against 15360
                // and is skipped.
                boolean ok = Math.abs(s.width * 9 - s.height * 16) < 64;
                if (s.width > 1920 || !ok) continue;
                if (best == null || s.width > best.width) best = s;
            }
            // If no size qualifies, the camera keeps its default preview size.
            if (best != null) p.setPreviewSize(best.width, best.height);
            camera.setParameters(p);

            // Rotate the preview to match the display rotation.
            Camera.CameraInfo ci = new Camera.CameraInfo();
            Camera.getCameraInfo(0, ci);
            int rot = getWindowManager().getDefaultDisplay().getRotation();
            int deg = rot == android.view.Surface.ROTATION_90 ? 90
                    : rot == android.view.Surface.ROTATION_180 ? 180
                    : rot == android.view.Surface.ROTATION_270 ? 270 : 0;
            // Example: sensor orientation 90 on a portrait display (rotation 0) gives (90 - 0 +
            // 360) % 360 = 90, and ROTATION_90 gives 0; adding 360 keeps the result non-negative.
            camera.setDisplayOrientation((ci.orientation - deg + 360) % 360);

            // Fill the screen while keeping the preview's aspect ratio.
            Camera.Size s = camera.getParameters().getPreviewSize();
            // root has no size before its first layout; in that case the surface keeps its
            // full-screen params.
            int vw = root.getWidth(), vh = root.getHeight();
            if (vw > 0 && vh > 0) {
                float ratio = (float) s.width / s.height;
                // The surface grows to cover the root on both axes and is centered, cropping the
                // overflow. For 1920x1080 (ratio 1.778) on a 1080x2340 root: w = max(1080,
                // round(2340/1.778)) = 1316 and h = max(2340, round(1.778*1080)) = 2340.
                int w = Math.max(vw, Math.round(vh / ratio)), h = Math.max(vh, Math.round(ratio * vw));
                surface.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
            }

            camera.setPreviewDisplay(surface.getHolder());
            // Each preview frame is delivered to onPreviewFrame.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // The partly opened camera is released but the flags stay as they are, so the next
            // resume or surface creation tries again.
            close();
            Ui.toast(this, "دوربین باز نشد.");
        }
    }

    void close() {
        if (camera != null) {
            // Callbacks are detached before stopping so no frame arrives during release;
            // stopPreview failures are ignored so release still runs.
            camera.setPreviewCallback(null);
            try { camera.stopPreview(); } catch (Exception ignored) {}
            camera.release();
            camera = null;
            light = false;
        }
    }

    /**
     * Does nothing without an open camera; light changes only when setParameters succeeds, so a
     * device without torch mode keeps light unchanged and shows a toast.
     */
    void torch(boolean on) {
        if (camera == null) return;
        try {
            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
            light = on;
        } catch (Exception e) {
            Ui.toast(this, "این گوشی چراغ ندارد.");
        }
    }

    @Override public void onPreviewFrame(final byte[] data, Camera cam) {
        // Frames arriving while one is decoding, or after a result, are dropped, so the worker
        // queue never holds more than one frame.
        if (decoding || found) return;
        decoding = true;
        // Read here and captured, so the worker uses the size of the frame it was given.
        final Camera.Size s = cam.getParameters().getPreviewSize();
        worker.post(new Runnable() {
            public void run() {
                // The first try uses the whole frame; PlanarYUVLuminanceSource reads only the
                // leading width*height luminance bytes.
                String got = read(new PlanarYUVLuminanceSource(data, s.width, s.height,
                        0, 0, s.width, s.height, false));
                if (got == null) {
                    // Retry on a copy of the luminance plane rotated by 90 degrees.
                    byte[] r = new byte[s.width * s.height];
                    for (int y = 0; y < s.height; y++)
                        for (int x = 0; x < s.width; x++)
                            r[x * s.height + s.height - 1 - y] = data[y * s.width + x];
                    got = read(new PlanarYUVLuminanceSource(r, s.height, s.width,
                            0, 0, s.height, s.width, false));
                }
                // Cleared whether or not a code was read; after a hit, found (set by show) blocks
                // further frames.
                decoding = false;
                if (got != null) show(got);
            }
        });
    }

    /**
     * The worker thread and the UI thread (gallery results) share one reader. reset in finally
     * clears its state after success or failure, and any decode exception becomes null.
     */
    synchronized String read(LuminanceSource src) {
        try { return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(src))).getText(); }
        catch (Exception e) { return null; }
        finally { reader.reset(); }
    }

    void show(final String value) {
        // found is set at once on the calling thread, so frames are dropped even before the sheet
        // is built.
        found = true;
        runOnUiThread(new Runnable() {
            public void run() { sheet(value); }
        });
    }

    // Result sheet. "Open" only appears for http(s), tel, mailto, geo and sms links.
    void sheet(final String value) {
        // A gallery result can arrive while a sheet is showing; the old sheet is removed so only
        // one is attached.
        if (sheet != null) root.removeView(sheet);
        LinearLayout s = Ui.col(this);
        s.setBackground(Ui.shape(Ui.card, 28));
        s.setPadding(Ui.dp(22), Ui.dp(22), Ui.dp(22), Ui.dp(26));
        // Clickable so touches on the sheet do not reach the views beneath it.
        s.setClickable(true);

        s.addView(Ui.text(this, "نتیجه‌ی اسکن", 13.5f, Ui.muted, Ui.semi));
        TextView body = Ui.text(this, value, 17, Ui.text, Ui.bold);
        body.setPadding(0, Ui.dp(8), 0, 0);
        body.setTextIsSelectable(true);
        Ui.ellipsis(body, 6);
        s.addView(body);

        final Uri uri = Uri.parse(value);
        // The whole value must match, case-insensitively: a listed scheme, a colon, then only
        // non-whitespace. For example, "tel:123 456" fails because of the space.
        final boolean web = value.matches("(?i)(https?|tel|mailto|geo|sms|smsto):\\S+");
        if (web) {
            TextView warn = Ui.text(this, "پیش از باز کردن، نشانی را بررسی کنید.", 12.5f, Ui.muted, Ui.regular);
            warn.setPadding(0, Ui.dp(6), 0, 0);
            s.addView(warn);
            View open = Ui.button(this, "باز کردن", true);
            open.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                    catch (ActivityNotFoundException e) { Ui.toast(ScanActivity.this, "برنامه‌ای برای باز کردن آن نیست."); }
                }
            });
            s.addView(open, Ui.fill(16));
        }

        LinearLayout row = Ui.row(this);
        String[] labels = {"کپی", "اشتراک", "اسکن دوباره"};
        // The index picks the action: 0 copies, 1 shares, 2 removes the sheet and clears found so
        // decoding resumes.
        for (int i = 0; i < labels.length; i++) {
            View b = Ui.button(this, labels[i], false);
            b.setPadding(0, 0, 0, 0);
            final int idx = i;
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (idx == 0) Ui.copy(ScanActivity.this, value);
                    else if (idx == 1) Ui.share(ScanActivity.this, value);
                    else { root.removeView(sheet); sheet = null; found = false; }
                }
            });
            LinearLayout.LayoutParams lp = Ui.weight();
            // Every button but the last gets an end margin, so gaps fall only between buttons.
            if (i < labels.length - 1) lp.setMarginEnd(Ui.dp(8));
            row.addView(b, lp);
        }
        s.addView(row, Ui.fill(web ? 10 : 18));

        sheet = s;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        lp.setMargins(Ui.dp(12), 0, Ui.dp(12), Ui.dp(12));
        root.addView(s, lp);
        // Starts 300 dp below its resting place and slides up over 220 ms.
        s.setTranslationY(Ui.dp(300));
        s.animate().translationY(0).setDuration(220).start();
    }

    @Override public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        // Full screen while scanning.
        if (has) Ui.immersive(this, false);
    }

    /**
     * Clearing found here also lets preview frames be decoded again.
     */
    @Override public void onBackPressed() {
        // Back first dismisses the sheet rather than leaving the scanner.
        if (sheet != null) { root.removeView(sheet); sheet = null; found = false; }
        else super.onBackPressed();
    }

    /**
     * Overlay whose square window is 70% of the shorter side, centered horizontally and set above
     * center because the spare height is divided by 2.4, not 2. On a 1080x2340 view: size 756,
     * left 162, top (2340-756)/2.4 = 660, leaving 924 below.
     */
    class Frame extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Frame() { super(ScanActivity.this); }
        @Override protected void onDraw(Canvas c) {
            float size = Math.min(getWidth(), getHeight()) * 0.7f;
            float l = (getWidth() - size) / 2f;
            float t = (getHeight() - size) / 2.4f;
            float r = Ui.dp(26);

            // Dim everything outside the scan window.
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x80000000);
            // The side strips span only the window's height, so the four rectangles never overlap
            // and no area is dimmed twice.
            c.drawRect(0, 0, getWidth(), t, p);
            c.drawRect(0, t + size, getWidth(), getHeight(), p);
            c.drawRect(0, t, l, t + size, p);
            c.drawRect(l + size, t, getWidth(), t + size, p);

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Ui.dp(4));
            p.setColor(0xFF2DD4BF);
            // The 4 dp outline straddles the window edge with corner radius r.
            c.drawRoundRect(new RectF(l, t, l + size, t + size), r, r, p);
        }
    }
}
