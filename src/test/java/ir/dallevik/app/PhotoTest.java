package ir.dallevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The photo tools: pick, options, run, output saved. Robolectric 4.18.1 runs neither PdfDocument
 * nor PdfRenderer (their native parts are missing), so the two PDF tools are followed up to the
 * pick and the options.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /** A PNG whose left half is red and right half blue. */
    static byte[] image(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setPixel(x, y, x < w / 2 ? Color.RED : Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Picks the files as the chooser would hand them back, several in ClipData. */
    static void pick(ToolActivity a, byte[]... files) {
        Uri[] uris = new Uri[files.length];
        for (int i = 0; i < files.length; i++) {
            final byte[] f = files[i];
            uris[i] = Uri.parse("content://media/picked/" + i);
            shadowOf(a.getContentResolver()).registerInputStreamSupplier(uris[i], () -> new ByteArrayInputStream(f));
        }
        Screens.tap(a.findViewById(android.R.id.content), a.photo.is("image-to-pdf") ? "ساخت PDF" : "ذخیره");
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent data = new Intent().setData(uris[0]);
        if (files.length > 1) {
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, data);
        // the preview decodes on a worker thread
        Screens.until(() -> a.photo.preview.getDrawable() != null);
    }

    /** Taps the run button and waits for its message. */
    static String run(ToolActivity a, String button) {
        Screens.tap(a.findViewById(android.R.id.content), button);
        Screens.until(() -> !a.photo.working);
        return Screens.texts(a.photo.out).get(0);
    }

    static Bitmap bitmap(ByteArrayOutputStream out) {
        byte[] b = out.toByteArray();
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    static ToolActivity open(String id, String... chips) {
        ToolActivity a = WebTest.tool(id);
        for (String c : chips) Screens.tap(a.findViewById(android.R.id.content), c);
        return a;
    }

    @Test public void compressorShrinksEveryPickedPhoto() {
        ToolActivity a = open("image-compressor", "۸۰۰", "کم‌حجم");
        ByteArrayOutputStream[] out = MakerTest.downloads(a, 2);
        pick(a, image(1600, 1200), image(1200, 1600));
        assertEquals("۲ فایل انتخاب شد", a.photo.info.getText().toString());
        assertNotNull(a.photo.preview.getDrawable());
        String message = run(a, "ذخیره");
        assertTrue(message, message.contains(" به "));
        Bitmap first = bitmap(out[0]), second = bitmap(out[1]);
        assertEquals(800, first.getWidth());
        assertEquals(600, first.getHeight());
        assertEquals(800, second.getHeight());
        assertEquals((byte) 0xFF, out[0].toByteArray()[0]);   // JPEG
        assertEquals("file-dallevik.jpg", shadowOf(a.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(android.provider.MediaStore.Downloads.DISPLAY_NAME));
    }

    @Test public void converterWritesTheChosenFormat() {
        ToolActivity a = open("image-converter", "WebP");
        ByteArrayOutputStream[] out = MakerTest.downloads(a, 1);
        pick(a, image(300, 200));
        assertEquals("ذخیره شد.", run(a, "ذخیره"));
        byte[] webp = out[0].toByteArray();
        assertEquals("RIFF", new String(webp, 0, 4));
        assertEquals("WEBP", new String(webp, 8, 4));
        assertEquals(300, bitmap(out[0]).getWidth());
    }

    @Test public void cropRotateTurnsThenCropsFromTheMiddle() {
        ToolActivity a = open("image-crop-rotate", "۹۰°", "۱۶:۹");
        ByteArrayOutputStream[] out = MakerTest.downloads(a, 1);
        pick(a, image(400, 200));
        run(a, "ذخیره");
        Bitmap b = bitmap(out[0]);
        // a quarter turn clockwise puts the red half on top: 200×400, then 16:9 keeps 200×113
        assertEquals(200, b.getWidth());
        assertEquals(113, b.getHeight());
        assertTrue(Color.red(b.getPixel(100, 10)) > 200 && Color.blue(b.getPixel(100, 10)) < 60);
        assertTrue(Color.blue(b.getPixel(100, 100)) > 200 && Color.red(b.getPixel(100, 100)) < 60);
    }

    @Test public void watermarkDrawsTheTextWhereChosen() {
        ToolActivity a = open("image-watermark", "وسط");
        ByteArrayOutputStream[] out = MakerTest.downloads(a, 1);
        pick(a, image(600, 300));
        ((android.widget.EditText) Screens.find(a.findViewById(android.R.id.content), "مثلاً © آوین تولز")).setText("DALLEVIK");
        run(a, "ذخیره");
        Bitmap b = bitmap(out[0]);
        int changed = 0;
        for (int x = 150; x < 450; x++) {
            int p = b.getPixel(x, 140);
            if (Color.green(p) > 120) changed++;   // the white text over red and blue
        }
        assertTrue("text pixels " + changed, changed > 10);
        assertTrue(Color.green(b.getPixel(10, 10)) < 60 && Color.green(b.getPixel(590, 290)) < 60);
    }

    @Test public void imageToPdfTakesSeveralPhotos() {
        ToolActivity a = open("image-to-pdf", "هم‌اندازه‌ی عکس");
        pick(a, image(200, 100), image(100, 200), image(50, 50));
        assertEquals("۳ فایل انتخاب شد", a.photo.info.getText().toString());
        assertEquals(1, a.photo.page);
        assertNotNull(a.photo.preview.getDrawable());
    }

    @Test public void pdfToImagesAsksForOnePdf() {
        ToolActivity a = open("pdf-to-images");
        Screens.tap(a.findViewById(android.R.id.content), "ذخیره‌ی همه‌ی صفحه‌ها");
        Intent get = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/pdf", get.getType());
        assertFalse(get.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
    }
}
