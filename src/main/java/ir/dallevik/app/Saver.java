/*
 * Streams bytes into a new file under the public Download/DalleVik folder, through a MediaStore
 * Downloads entry on API 29 and later and through a plain file on older releases. A save runs
 * begin(), any number of write() calls, then end() on success or abort() on failure, and save()
 * wraps that sequence for one byte array. The fields hold the state of the single save in
 * progress, and a non-null out is what marks it busy.
 */
package ir.dallevik.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Saves data to Download/DalleVik. Accepts repeated write() calls between
 * begin() and end(). One save in flight at a time.
 */
final class Saver {

    final Activity activity;
    private OutputStream out;
    private Uri uri;            // API 29+
    private File file;          // API < 29
    private String name;

    Saver(Activity activity) { this.activity = activity; }

    /** True between a begin() and the matching end()/abort(). */
    boolean busy() { return out != null; }

    /**
     * Open a new output file. Returns false if one is already in progress or
     * the storage permission had to be requested first.
     */
    boolean begin(String rawName, String mime) throws Exception {
        if (out != null) return false;
        // Reserved characters, path separators and control characters become underscores, then
        // leading dots are stripped; for example "../a:b" becomes ".._a_b" and then "_a_b".
        name = rawName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("^\\.+", "");
        if (name.isEmpty()) name = "file";
        // Keeps the last 100 characters so a trailing extension survives.
        if (name.length() > 100) name = name.substring(name.length() - 100);
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
            // Drops MIME parameters, so "text/plain; charset=utf-8" is stored as "text/plain".
            cv.put(MediaStore.Downloads.MIME_TYPE, mime.split(";")[0]);
            cv.put(MediaStore.Downloads.RELATIVE_PATH, "Download/DalleVik");
            // The entry stays pending until end() sets this flag back to 0.
            cv.put(MediaStore.Downloads.IS_PENDING, 1);
            uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            out = activity.getContentResolver().openOutputStream(uri);
        } else {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Returning false means nothing is written now, and the caller must call begin()
                // again after the permission is granted.
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                return false;
            }
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "DalleVik");
            dir.mkdirs();
            file = new File(dir, name);
            int i = 1;
            while (file.exists()) file = new File(dir, (i++) + "-" + name);
            // end()'s toast names the file as written, numbered or not.
            name = file.getName();
            out = new FileOutputStream(file);
        }
        return true;
    }

    /**
     * Only valid after begin() returned true; otherwise out is null.
     */
    void write(byte[] chunk) throws Exception { out.write(chunk); }

    /** Finish the file and tell the user where it landed. */
    void end() throws Exception {
        out.close();
        out = null;
        if (uri != null) {
            ContentValues done = new ContentValues();
            done.put(MediaStore.Downloads.IS_PENDING, 0);
            activity.getContentResolver().update(uri, done, null, null);
            uri = null;
        } else if (file != null) {
            MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, null, null);
            file = null;
        }
        Ui.toast(activity, "ذخیره شد: Download/DalleVik/" + name);
    }

    /** Abort an in-progress save and clean up any partial file. */
    void abort() {
        try {
            if (out != null) out.close();
            // Removes the pending entry so a partial download is not left behind.
            if (uri != null) activity.getContentResolver().delete(uri, null, null);
            if (file != null) file.delete();
        } catch (Exception ignored) {}
        out = null; uri = null; file = null;
        Ui.toast(activity, "ذخیره\u200cی فایل ممکن نشد.");
    }

    /** Convenience: one-shot save of a whole byte array. */
    void save(String rawName, String mime, byte[] data) {
        try {
            // Any exception from begin(), write() or end() goes to abort(), which closes the
            // stream and deletes the partial entry or file.
            if (begin(rawName, mime)) { write(data); end(); }
        } catch (Exception e) {
            abort();
        }
    }
}
