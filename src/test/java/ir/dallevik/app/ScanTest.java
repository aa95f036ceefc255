/*
 * Robolectric tests drive ScanActivity as the shell's Scan tab launches it, using a back camera
 * registered with ShadowCamera. Codes are made with ZXing's MultiFormatWriter and reach the
 * scanner in one of two ways: as a synthetic NV21 preview frame, or as a PNG returned through the
 * gallery chooser. The decoded result appears on a sheet that the activity builds from a worker
 * thread, so each test waits for `a.sheet` before it reads or taps the sheet's buttons.
 */
package ir.dallevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** The scanner, started from the Scan tab, with Robolectric's Camera as the phone's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {

    /**
     * Runs before every test: the camera permission is granted up front, and camera 0 is
     * registered as a back-facing camera mounted at 90 degrees.
     */
    @Before public void camera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** ScanActivity as the Scan tab starts it, its surface created. */
    static ScanActivity scanner() {
        MainActivity m = CatalogueTest.shell().get();
        Screens.tap(m.nav, "اسکن");
        Intent i = CatalogueTest.started(m);
        assertEquals(ScanActivity.class.getName(), i.getComponent().getClassName());
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class, i).setup().get();
        // The surface callback is invoked by hand here, and the tests then read `a.camera` from
        // the activity.
        a.surfaceCreated(a.surface.getHolder());
        return a;
    }

    static BitMatrix code(String text, BarcodeFormat format, int w, int h) throws Exception {
        // The UTF-8 hint matters for non-ASCII payloads such as the Persian text encoded in the
        // gallery test.
        return new MultiFormatWriter().encode(text, format, w, h,
                java.util.Map.of(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
    }

    /** Waits for the worker thread's result sheet. */
    static void sheet(ScanActivity a) {
        Screens.until(() -> a.sheet != null);
    }

    /**
     * Renders each module as one pixel, black when set and white when clear, and saves the bitmap
     * as a lossless PNG. It registers the PNG under a content URI keyed by the matrix hash, then
     * returns that URI as the gallery choice.
     */
    static void pick(ScanActivity a, BitMatrix m) {
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) b.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/" + m.hashCode());
        // A supplier hands out a fresh stream on every open, so the image can be read more than
        // once.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        PhotoTest.choose(a, "انتخاب از گالری", uri);
    }

    @Test public void previewFrameWithQrShowsTheResult() throws Exception {
        ScanActivity a = scanner();
        Camera.Size s = a.camera.getParameters().getPreviewSize();
        // NV21: a luminance plane holding the code, then neutral chroma
        byte[] frame = new byte[s.width * s.height * 3 / 2];
        // Sets every byte to 128; the chroma half keeps this neutral value, while the loop below
        // overwrites the luminance plane.
        Arrays.fill(frame, (byte) 128);
        // The QR is as tall as the preview and just as wide, so it fits inside the frame when the
        // preview is wider than it is tall.
        BitMatrix qr = code("https://dallevik.ir/fa", BarcodeFormat.QR_CODE, s.height, s.height);
        // Dark modules become luma 20 and light modules 230. Columns at or past the QR width, for
        // example x = 500 with a 480-wide code, stay light at 230.
        for (int y = 0; y < s.height; y++)
            for (int x = 0; x < s.width; x++)
                frame[y * s.width + x] = (byte) (x < qr.getWidth() && qr.get(x, y) ? 20 : 230);
        // Passes the frame to the activity's preview callback as if the camera had delivered it.
        shadowOf(a.camera).invokePreviewCallback(frame);
        sheet(a);
        // A link result offers open, copy and share as well as showing the text.
        assertTrue(Screens.texts(a.sheet).containsAll(Arrays.asList("https://dallevik.ir/fa", "باز کردن", "کپی", "اشتراک")));
        Screens.tap(a.sheet, "کپی");
        assertEquals("https://dallevik.ir/fa", MakerTest.clip(a));
        Screens.tap(a.sheet, "باز کردن");
        assertEquals("https://dallevik.ir/fa", shadowOf(a).getNextStartedActivity().getDataString());
        Screens.tap(a.sheet, "اشتراک");
        // Share goes through a chooser, so the real send intent is carried inside EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://dallevik.ir/fa", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Each tap on the torch button flips the flash mode between torch and off.
     */
    @Test public void torchTogglesTheFlash() {
        ScanActivity a = scanner();
        Screens.tap(a.root, "چراغ");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, a.camera.getParameters().getFlashMode());
        Screens.tap(a.root, "چراغ");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, a.camera.getParameters().getFlashMode());
    }

    @Test public void galleryImagesDecodeOrSayThereIsNoCode() throws Exception {
        ScanActivity a = scanner();
        pick(a, code("5901234123457", BarcodeFormat.EAN_13, 600, 200));
        sheet(a);
        assertTrue(Screens.texts(a.sheet).contains("5901234123457"));
        // not a link: no open button
        assertTrue(!Screens.texts(a.sheet).contains("باز کردن"));
        Screens.tap(a.sheet, "اسکن دوباره");
        // Scanning again drops the sheet, which lets the next pick build a new one.
        assertEquals(null, a.sheet);
        pick(a, code("سلام", BarcodeFormat.QR_CODE, 300, 300));
        sheet(a);
        assertTrue(Screens.texts(a.sheet).contains("سلام"));
        // A fresh 300×300 matrix is all clear, so it becomes a blank white image, and the scanner
        // answers with a toast instead of a sheet.
        pick(a, new BitMatrix(300));
        assertEquals("در این عکس کدی پیدا نشد.", ShadowToast.getTextOfLatestToast());
    }
}
