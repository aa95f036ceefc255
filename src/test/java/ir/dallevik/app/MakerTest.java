/*
 * Tests the QR and barcode generators by decoding what they show or save with ZXing, then the
 * emergency dialer and the checklist's stored ticks. Saves go through the MediaStore Downloads
 * collection. downloads() registers an output stream for each row id the shadow resolver will hand
 * out, so the k-th save lands in the k-th stream. saved() lists the display names inserted so far.
 * decode() turns a bitmap or saved PNG back into text and gives null when no code is found.
 */
package ir.dallevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The QR and barcode makers, the emergency numbers and the pilgrim checklist; Saver under them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakerTest {

    /** Streams that receive the next n saves, which MediaStore numbers from 1. */
    static ByteArrayOutputStream[] downloads(Activity a, int n) {
        // The resolver opens streams by exact URI, so these must be registered before any save.
        // Ids i+1 match numbering from 1.
        ByteArrayOutputStream[] out = new ByteArrayOutputStream[n];
        for (int i = 0; i < n; i++) {
            out[i] = new ByteArrayOutputStream();
            shadowOf(a.getContentResolver()).registerOutputStream(
                    ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, i + 1), out[i]);
        }
        return out;
    }

    /** The file names of the saves so far, in order. */
    static List<String> saved(Activity a) {
        List<String> names = new ArrayList<>();
        // One name per recorded insert, in insert order.
        for (var s : shadowOf(a.getContentResolver()).getInsertStatements())
            names.add(s.getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        return names;
    }

    /** The text of the code in an image, or null. */
    static String decode(Bitmap b) {
        // Copies every ARGB pixel row by row into the array ZXing's luminance source reads.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        try {
            // TRY_HARDER makes the reader search more thoroughly. Any failure, including no code
            // found, becomes null so a test can assert on it.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
                    Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (Exception e) {
            return null;
        }
    }

    static String decode(ByteArrayOutputStream png) {
        // Decodes the PNG bytes first through PhotoTest.bitmap.
        return decode(PhotoTest.bitmap(png));
    }

    static String clip(Context c) {
        // Reads the first item of the primary clip. It throws if nothing has been copied.
        return ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test public void qrCodesOfEveryKindScanBackAndSave() {
        ToolActivity a = WebTest.tool("qr-code-generator");
        View root = a.findViewById(android.R.id.content);
        // Five streams, one for each kind below, since each loop pass saves once.
        ByteArrayOutputStream[] png = downloads(a, 5);
        // Each row holds the chip label, the expected payload, then the values typed into the
        // fields. In the Wi-Fi payload ';' and ':' in the name and password are escaped with a
        // backslash, and in the vCard the comma is escaped. The phone is typed in Persian digits
        // with spaces but encoded as tel: with ASCII digits.
        String[][] kinds = {
                {"لینک", "https://dallevik.ir/fa", "dallevik.ir/fa"},
                {"متن", "سلام دنیا", "سلام دنیا"},
                {"وای‌فای", "WIFI:T:WPA;S:Home\\;Net;P:p\\:1;;", "Home;Net", "p:1"},
                {"تلفن", "tel:09121234567", "۰۹۱۲ ۱۲۳ ۴۵۶۷"},
                {"کارت ویزیت", "BEGIN:VCARD\nVERSION:3.0\nN:Ali\\, Rezaei;;;;\nFN:Ali\\, Rezaei\nTEL;TYPE=CELL:0912\nEND:VCARD",
                        "Ali, Rezaei", "۰۹۱۲"},
        };
        for (int k = 0; k < kinds.length; k++) {
            Screens.tap(root, kinds[k][0]);
            // Typing starts at index 2, skipping the label and the expected payload.
            Screens.type(root, java.util.Arrays.copyOfRange(kinds[k], 2, kinds[k].length));
            Screens.tap(root, "کپی متن");
            assertEquals(kinds[k][1], clip(a));
            Screens.tap(root, "ذخیره‌ی PNG");
            // The k-th save goes to png[k], and scanning it must give the same payload as the
            // copied text.
            assertEquals(kinds[k][1], decode(png[k]));
        }
        // Wi-Fi without a password is an open network
        Screens.tap(root, "وای‌فای");
        Screens.type(root, "Cafe");
        Screens.tap(root, "کپی متن");
        // With no password the network type is nopass.
        assertEquals("WIFI:T:nopass;S:Cafe;;", clip(a));

        // the saves went to Download/DalleVik through MediaStore and were finished
        var resolver = shadowOf(a.getContentResolver());
        // The first insert carries the file's name, its folder under Downloads and the PNG type.
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("qr-app.png", row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/DalleVik", row.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals("image/png", row.getAsString(MediaStore.Downloads.MIME_TYPE));
        // A later update sets IS_PENDING to 0, which on MediaStore marks the file as finished.
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.Downloads.IS_PENDING));
    }

    @Test public void barcodesOfEachFormatCheckTheirDigits() {
        ToolActivity a = WebTest.tool("barcode-generator");
        View root = a.findViewById(android.R.id.content);
        // Only the last format is saved, so one stream is enough.
        ByteArrayOutputStream[] png = downloads(a, 1);
        // Each row holds the chip, the typed text and the expected decoded content, with the check
        // digit appended where it is missing. EAN-13 590123412345 weighted 1,3,1,3… sums to 83, so
        // its check is 7. EAN-8 1234567 weighted 3,1… sums to 60, giving 0. UPC-A 03600029145
        // gives 3·14 + 16 = 58, so 2. Code 39 is uppercased.
        String[][] formats = {
                {"Code 128", "Ab-12/x", "Ab-12/x"}, {"EAN-13", "590123412345", "5901234123457"},
                {"EAN-8", "1234567", "12345670"}, {"UPC-A", "03600029145", "036000291452"},
                {"Code 39", "abc-1", "ABC-1"}, {"ITF", "12345678", "12345678"},
        };
        for (String[] f : formats) {
            Screens.tap(root, f[0]);
            Screens.type(root, f[1]);
            // a.extra.bar is the bitmap being shown, and the format name serves as the failure
            // message.
            assertEquals(f[0], f[2], decode(a.extra.bar));
        }
        Screens.tap(root, "ذخیره‌ی PNG");
        // The saved file is the last format shown, ITF.
        assertEquals("12345678", decode(png[0]));

        Screens.tap(root, "EAN-13");
        Screens.type(root, "5901234123458");
        // A wrong 13th digit is refused with the digit it should be, and nothing is drawn.
        assertTrue(Screens.texts(root).contains("رقم کنترل درست نیست؛ رقم آخر باید ۷ باشد."));
        assertNull(a.extra.bar);
        Screens.type(root, "59012");
        // Five digits is neither 12 nor 13.
        assertTrue(Screens.texts(root).contains("۱۲ یا ۱۳ رقم وارد کنید."));
        Screens.tap(root, "ITF");
        Screens.type(root, "123");
        // ITF encodes digits in pairs, so three digits are refused.
        assertTrue(Screens.texts(root).contains("این محتوا برای این بارکد درست نیست."));
        Screens.tap(root, "Code 39");
        Screens.type(root, "سلام");
        // Code 39 has no Persian letters.
        assertTrue(Screens.texts(root).contains("فقط حروف و ارقام انگلیسی پذیرفته می‌شود."));
    }

    @Test public void emergencyNumbersDial() {
        ToolActivity a = WebTest.tool("emergency-numbers");
        View root = a.findViewById(android.R.id.content);
        assertTrue(Screens.texts(root).containsAll(List.of("اورژانس پزشکی", "۱۱۵", "۹۱۱")));
        Screens.tap(root, "۹۱۱");
        // Tapping a number starts ACTION_DIAL with it in ASCII digits, which opens the dialer
        // without placing the call.
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:911", dial.getDataString());
    }

    @Test public void checklistTicksLastAcrossAReopen() {
        ToolActivity a = WebTest.tool("pilgrim-checklist");
        // The tick survives finishing this activity and opening a new one, so it is stored outside
        // the view. Unticking is stored the same way.
        firstCheck(a).performClick();
        a.finish();
        CheckBox again = firstCheck(WebTest.tool("pilgrim-checklist"));
        assertTrue(again.isChecked());
        again.performClick();
        assertFalse(firstCheck(WebTest.tool("pilgrim-checklist")).isChecked());
    }

    static CheckBox firstCheck(Activity a) {
        // The first CheckBox in layout order.
        return Screens.all(a.findViewById(android.R.id.content), CheckBox.class).get(0);
    }
}
