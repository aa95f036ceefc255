package ir.dallevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The photo tools: pick, options, run, output saved. The PDF tools run on stubs/'s PdfDocument and
 * PdfRenderer shadows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /** A PNG whose left half is red and right half blue. */
    static byte[] image(int w, int h) {
        // The two halves make orientation visible after a rotation or crop, because red must end
        // up where the left side went.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setPixel(x, y, x < w / 2 ? Color.RED : Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Picks the files as the chooser would hand them back, several in ClipData. */
    static void pick(ToolActivity a, byte[]... files) {
        Uri[] uris = new Uri[files.length];
        for (int i = 0; i < files.length; i++) {
            final byte[] f = files[i];
            // Each file gets its own URI. The supplier makes a new stream each time the URI is
            // opened, so a tool may read a file more than once.
            uris[i] = Uri.parse("content://media/picked/" + i);
            shadowOf(a.getContentResolver()).registerInputStreamSupplier(uris[i], () -> new ByteArrayInputStream(f));
        }
        // The PDF builder opens its chooser from a different button than the other photo tools.
        choose(a, a.photo.is("image-to-pdf") ? "ساخت PDF" : "ذخیره", uris);
        // the preview decodes on a worker thread
        Screens.until(() -> a.photo.preview.getDrawable() != null);
    }

    /** Taps the button that opens the chooser and hands the URIs back; returns what it asked for. */
    static Intent choose(Activity a, String button, Uri... uris) {
        Screens.tap(a.findViewById(android.R.id.content), button);
        // The request the tap started for a result, whose request code the reply must carry back.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent data = new Intent().setData(uris[0]);
        // A single URI goes in data alone. Several also go in ClipData, with the first one
        // repeated there.
        if (uris.length > 1) {
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        // Delivering RESULT_OK hands these URIs to the activity's result handling.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, data);
        // The chooser wraps the real request in EXTRA_INTENT, and returning it lets a test check
        // the asked MIME type and flags.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /** Serves picked PDFs under content://files/ with their names, as a file manager does. */
    public static class Picked extends ContentProvider {
        /**
         * The bytes served for every URI. The field is static because Robolectric creates the
         * provider, so it is set before each pick.
         */
        static byte[] bytes;

        @Override public boolean onCreate() { return true; }

        /**
         * Every query gets one row whose display name is the URI's last segment, whatever columns
         * were asked for.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }

        /**
         * Each open writes the bytes to a new temporary file and opens it read-only. A write
         * failure is rethrown as FileNotFoundException, the only checked exception openFile may
         * declare.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File f = File.createTempFile("picked", ".pdf");
                Files.write(f.toPath(), bytes);
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override public String getType(Uri uri) { return "application/pdf"; }
        /**
         * Writes are not supported: insert gives null, and delete and update change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Picks a file of the given bytes for pdf-to-images. */
    static Intent pickPdf(ToolActivity a, String name, byte[] bytes) {
        Picked.bytes = bytes;
        Robolectric.setupContentProvider(Picked.class, "files");
        return choose(a, "ذخیره‌ی همه‌ی صفحه‌ها", Uri.parse("content://files/" + name));
    }

    /** A PDF whose pages are filled with the given colours, A4 standing then turned. */
    static byte[] pdf(int... colours) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < colours.length; i++) {
                // Even pages are A4 upright, 595 × 842 points, and odd pages are the same turned.
                // The sizes therefore show which page a rendering came from.
                PDPage page = new PDPage(i % 2 == 0 ? new PDRectangle(595, 842) : new PDRectangle(842, 595));
                doc.addPage(page);
                try (PDPageContentStream c = new PDPageContentStream(doc, page)) {
                    // This java.awt.Color constructor reads only the RGB bits of the Android
                    // colour int and ignores its alpha byte.
                    c.setNonStrokingColor(new java.awt.Color(colours[i]));
                    // Fills the whole media box, so any sampled point shows the page colour.
                    c.addRect(0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
                    c.fill();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** Taps the run button and waits for its message. */
    static String run(ToolActivity a, String button) {
        Screens.tap(a.findViewById(android.R.id.content), button);
        // Polls until the tool's working flag drops. The first text of the output area is the
        // result message.
        Screens.until(() -> !a.photo.working);
        return Screens.texts(a.photo.out).get(0);
    }

    static Bitmap bitmap(ByteArrayOutputStream out) {
        byte[] b = out.toByteArray();
        // Gives null if the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    static ToolActivity open(String id, String... chips) {
        ToolActivity a = WebTest.tool(id);
        // Chips are tapped in order before any file is picked.
        for (String c : chips) Screens.tap(a.findViewById(android.R.id.content), c);
        return a;
    }

    @Test public void compressorShrinksEveryPickedPhoto() {
        // The 800 chip caps the longer side at 800 pixels.
        ToolActivity a = open("image-compressor", "۸۰۰", "کم‌حجم");
        ByteArrayOutputStream[] out = MakerTest.downloads(a, 2);
        pick(a, image(1600, 1200), image(1200, 1600));
        assertEquals("۲ فایل انتخاب شد", a.photo.info.getText().toString());
        assertNotNull(a.photo.preview.getDrawable());
        String message = run(a, "ذخیره");
        assertTrue(message, message.contains(" به "));
        // 1600×1200 scales by 0.5 to 800×600. 1200×1600 scales by 0.5 to 600×800, so there the
        // capped side is the height.
        Bitmap first = bitmap(out[0]), second = bitmap(out[1]);
        assertEquals(800, first.getWidth());
        assertEquals(600, first.getHeight());
        assertEquals(800, second.getHeight());
        assertEquals((byte) 0xFF, out[0].toByteArray()[0]);   // JPEG
        // The name's extension matches the JPEG bytes.
        assertEquals("file-dallevik.jpg", MakerTest.saved(a).get(0));
    }

    @Test public void converterWritesTheChosenFormat() {
        ToolActivity a = open("image-converter", "WebP");
        ByteArrayOutputStream[] out = MakerTest.downloads(a, 1);
        pick(a, image(300, 200));
        assertEquals("ذخیره شد.", run(a, "ذخیره"));
        byte[] webp = out[0].toByteArray();
        // A WebP file starts with RIFF, then a 4-byte size, then WEBP.
        assertEquals("RIFF", new String(webp, 0, 4));
        assertEquals("WEBP", new String(webp, 8, 4));
        // Converting keeps the pixel size.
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
        // 113 rows are cut from the middle of 400, starting at row 143. Row 10 of the crop is row
        // 153, in the red top half, and row 100 is row 243, in the blue half.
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
        // Scans the middle row across the central half. Pure red and blue have no green, so pixels
        // with green above 120 belong to the text.
        for (int x = 150; x < 450; x++) {
            int p = b.getPixel(x, 140);
            if (Color.green(p) > 120) changed++;   // the white text over red and blue
        }
        assertTrue("text pixels " + changed, changed > 10);
        // Corners away from the centred text keep their pure colours.
        assertTrue(Color.green(b.getPixel(10, 10)) < 60 && Color.green(b.getPixel(590, 290)) < 60);
    }

    @Test public void imageToPdfTurnsA4ToEachPhotoOrFitsThePage() throws IOException {
        ToolActivity a = open("image-to-pdf");
        ByteArrayOutputStream[] out = MakerTest.downloads(a, 2);
        // One landscape photo and one portrait photo.
        pick(a, image(400, 200), image(200, 400));
        assertEquals("۲ فایل انتخاب شد", a.photo.info.getText().toString());
        assertTrue(run(a, "ساخت PDF").startsWith("PDF با ۲ صفحه ساخته شد"));
        assertEquals("photos-dallevik.pdf", MakerTest.saved(a).get(0));
        try (PDDocument doc = Loader.loadPDF(out[0].toByteArray())) {
            assertEquals(2, doc.getNumberOfPages());
            // With the default A4 page, each page turns to match its photo: landscape 842 × 595,
            // then portrait 595 × 842.
            assertEquals(new PDRectangle(842, 595).toString(), doc.getPage(0).getMediaBox().toString());
            assertEquals(new PDRectangle(595, 842).toString(), doc.getPage(1).getMediaBox().toString());
        }

        // The fit-to-photo option gives each page the photo's shape with the long side at 595
        // points. 400×200 becomes 595 × 297.5, rounded to 298.
        Screens.tap(a.findViewById(android.R.id.content), "هم‌اندازه‌ی عکس");
        // The second build is the second save, so it lands in out[1].
        run(a, "ساخت PDF");
        try (PDDocument doc = Loader.loadPDF(out[1].toByteArray())) {
            assertEquals(new PDRectangle(595, 298).toString(), doc.getPage(0).getMediaBox().toString());
            assertEquals(new PDRectangle(298, 595).toString(), doc.getPage(1).getMediaBox().toString());
        }
    }

    @Test public void pdfToImagesSavesEveryPageAsJpeg() throws IOException {
        ToolActivity a = open("pdf-to-images");
        ByteArrayOutputStream[] out = MakerTest.downloads(a, 2);
        Intent get = pickPdf(a, "report.pdf", pdf(Color.RED, Color.BLUE));
        // The request asks for PDFs only and for a single file.
        assertEquals("application/pdf", get.getType());
        assertFalse(get.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        Screens.until(() -> a.photo.preview.getDrawable() != null);
        // The info line shows the file name without .pdf.
        assertEquals("report", a.photo.info.getText().toString());
        Bitmap preview = ((android.graphics.drawable.BitmapDrawable) a.photo.preview.getDrawable()).getBitmap();
        // The preview is rendered 900 pixels wide, and its centre shows the red first page.
        assertEquals(900, preview.getWidth());
        assertEquals(Color.RED, preview.getPixel(450, 600));

        assertEquals("۲ صفحه ذخیره شد.", run(a, "ذخیره‌ی همه‌ی صفحه‌ها"));
        // Each page is saved as name-page.jpg, numbered from 1.
        assertEquals(List.of("report-1.jpg", "report-2.jpg"), MakerTest.saved(a));
        Bitmap first = bitmap(out[0]), second = bitmap(out[1]);
        // Pages render 1600 pixels wide. Upright A4 gives 1600·842/595 ≈ 2264.2, so 2264 high, and
        // turned A4 gives 1600·595/842 ≈ 1130.6, so 1131.
        assertEquals(1600, first.getWidth());
        assertEquals(2264, first.getHeight());
        assertEquals(1600, second.getWidth());
        assertEquals(1131, second.getHeight());
        // Each page keeps its colour through JPEG within a small tolerance.
        assertTrue(Color.red(first.getPixel(800, 1000)) > 240 && Color.blue(first.getPixel(800, 1000)) < 20);
        assertTrue(Color.blue(second.getPixel(800, 500)) > 240 && Color.red(second.getPixel(800, 500)) < 20);
    }

    @Test public void aFileThatIsNotAPdfIsNotOpened() {
        ToolActivity a = open("pdf-to-images");
        // Plain text bytes under a .pdf name.
        pickPdf(a, "notes.pdf", "just some text".getBytes());
        // Waits for the opening to fail and be reported in the info line.
        Screens.until(() -> "این فایل باز نشد.".equals(a.photo.info.getText().toString()));
        Screens.tap(a.findViewById(android.R.id.content), "ذخیره‌ی همه‌ی صفحه‌ها");
        // With no document open, the save button starts no work and writes nothing.
        assertFalse(a.photo.working);
        assertTrue(MakerTest.saved(a).isEmpty());
    }
}
