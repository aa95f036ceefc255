/*
 * Turns speech into text and text into speech by posting to a remote server. listen and speak each
 * build one screen, and both share the status line, spinner and output column that tail creates.
 * Audio for transcription comes from one of two places: a microphone recording saved to a cached
 * m4a file, which ends on a tap or when tick reaches 115 seconds, or a file picked through an
 * ACTION_GET_CONTENT chooser whose result the activity must forward to result. Either source is
 * read up to MAX bytes and passed to send, which calls post. post runs the HTTP request on a new
 * thread and reports back on the main thread through ui. The working flag blocks new requests
 * while one is running, and destroy sets dead so late replies are dropped.
 */
package ir.dallevik.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * STT (microphone or a picked audio file) and TTS, both done by the server.
 */
final class Voice {

    /** Largest audio body read into memory: 12 MiB. */
    static final int MAX = 12 * 1024 * 1024;
    /**
     * Request code that the pick button passes to startActivityForResult; result ignores any other
     * code.
     */
    static final int PICK = 31;

    /**
     * Server language codes indexed by lang, in the same order as the three chips in listen, so
     * choosing the second chip sends language=ar.
     */
    static final String[] LANG = {"fa", "ar", "en"};

    /** The voice server's origin; the tests and the start point it at this machine's stand-in. */
    static String server = "https://narvan.example";

    final ToolActivity activity;
    /**
     * Index into LANG, written by the chips; it starts at 0, matching the 0 passed to those chips.
     */
    int lang;

    /**
     * tail creates status and busy again on each call, so they belong to whichever of listen or
     * speak ran last; only listen creates clock.
     */
    TextView clock, status;
    FrameLayout mic;
    ImageView micIcon;
    ProgressBar busy;
    LinearLayout out;
    /**
     * Non-null while a recording runs; the mic click, the pick button, tick and stop all treat it
     * as the recording flag.
     */
    MediaRecorder rec;
    /**
     * Wall-clock start of the recording in milliseconds, used by the timer and by the 700 ms
     * minimum.
     */
    long started;
    /**
     * working is true from the start of post until its reply is handled on the main thread; dead
     * is set by destroy and makes that handler return early.
     */
    boolean working, dead;
    /**
     * Last speech reply, kept so that play and the save button can reuse it without another
     * request.
     */
    byte[] mp3;
    MediaPlayer player;
    /**
     * Main-thread handler that runs the recording timer and carries post's results back to the UI
     * thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());

    Voice(ToolActivity activity) {
        this.activity = activity;
    }

    View listen() {
        LinearLayout col = Ui.col(activity);
        col.setPadding(Ui.dp(18), Ui.dp(6), Ui.dp(18), Ui.dp(32));

        col.addView(Ui.chips(activity,
                new String[]{"فارسی", "عربی", "انگلیسی"}, 0, new Ui.Pick() {
            @Override public void on(int which) { lang = which; }
        }));

        LinearLayout card = Ui.cardBox(activity);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(Ui.dp(16), Ui.dp(30), Ui.dp(16), Ui.dp(24));

        mic = new FrameLayout(activity);
        mic.setBackground(Ui.ripple(Ui.gradient(0xFF14A394, Ui.BRAND, 52), 52));
        mic.setElevation(Ui.dp(6));
        mic.setContentDescription("ضبط صدا");
        micIcon = Ui.icon(activity, R.drawable.ic_mic, 0xFFFFFFFF, 42);
        mic.addView(micIcon, new FrameLayout.LayoutParams(
                Ui.dp(42), Ui.dp(42), Gravity.CENTER));
        card.addView(mic, Ui.lp(Ui.dp(104), Ui.dp(104)));

        clock = Ui.text(activity, "برای ضبط لمس کنید",
                16, Ui.text, Ui.bold);
        clock.setGravity(Gravity.CENTER);
        card.addView(clock, Ui.fill(18));

        TextView cap = Ui.text(activity, "تا ۲ دقیقه", 12.5f, Ui.muted, Ui.regular);
        cap.setGravity(Gravity.CENTER);
        card.addView(cap, Ui.fill(4));

        mic.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Taps are ignored while a request runs; otherwise a running recording is finished
                // and sent, and when none is running record is passed to activity.need with the
                // record-audio permission.
                if (working) return;
                if (rec != null) finishRecording();
                else activity.need(Manifest.permission.RECORD_AUDIO,
                        new Runnable() { @Override public void run() { record(); } });
            }
        });
        col.addView(card, Ui.fill(16));

        View pick = Ui.button(activity, "انتخاب ویس یا فایل صوتی", false);
        pick.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Blocked while recording or waiting, so a picked file cannot start a request on
                // top of a running one.
                if (working || rec != null) return;
                Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                it.addCategory(Intent.CATEGORY_OPENABLE);
                // Any type is offered; nothing in this class checks that the picked file is audio.
                it.setType("*/*");
                try {
                    activity.startActivityForResult(
                            Intent.createChooser(it, "انتخاب فایل صوتی"), PICK);
                } catch (ActivityNotFoundException e) {
                    Ui.toast(activity, "برنامه‌ی انتخاب فایل نیست.");
                }
            }
        });
        col.addView(pick, Ui.fill(14));

        tail(col, "صدا برای تبدیل به سرور نارون فرستاده و بلافاصله پس از پاسخ پاک "
                + "می‌شود. متن را پیش از استفاده بازبینی کنید.");
        return Ui.scroll(activity, col);
    }

    /** Everything under the input card. */
    void tail(LinearLayout col, String hint) {
        LinearLayout row = Ui.row(activity);
        // busy and status are replaced on each call, so post always updates the views of the
        // screen built most recently.
        busy = new ProgressBar(activity);
        busy.setVisibility(View.GONE);
        row.addView(busy, Ui.lp(Ui.dp(30), Ui.dp(30)));
        status = Ui.text(activity, "", 14, Ui.muted, Ui.semi);
        status.setPaddingRelative(Ui.dp(10), 0, 0, 0);
        row.addView(status, Ui.weight());
        col.addView(row, Ui.fill(16));

        // Each post clears out, and showText or showAudio fills it.
        out = Ui.col(activity);
        col.addView(out, Ui.fill(4));

        col.addView(Ui.text(activity, hint, 12.5f, Ui.muted, Ui.regular), Ui.fill(18));
    }

    // ── recording ────────────────────────────────────────────────────────

    File cache(String name) {
        // Files go in the app cache directory; voice.m4a and tts.mp3 keep the same names and are
        // overwritten by each new recording or playback.
        return new File(activity.getCacheDir(), name);
    }

    void record() {
        try {
            // MediaRecorder requires source, format and encoder to be set before prepare. At 64
            // kbps AAC the file grows about 8000 bytes a second, so 115 seconds makes about 920
            // KB, well under MAX.
            rec = new MediaRecorder();
            rec.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            rec.setAudioSamplingRate(16000);
            rec.setAudioEncodingBitRate(64000);
            rec.setOutputFile(cache("voice.m4a").getPath());
            rec.prepare();
            rec.start();
            started = System.currentTimeMillis();
            // Keeps the screen on during recording; dropRecorder clears the flag on every way out.
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mic.setBackground(Ui.ripple(Ui.gradient(0xFFEF4444, 0xFFB91C1C, 52), 52));
            micIcon.setImageResource(R.drawable.ic_square);
            tick();
        } catch (Exception e) {
            // Releases the half-built recorder and sets rec back to null, so the next tap tries
            // again from scratch.
            dropRecorder();
            status.setText("میکروفون در دسترس نیست.");
        }
    }

    void tick() {
        // Ends the chain of reposted timers once the recorder is dropped, since one queued tick
        // may still run afterwards.
        if (rec == null) return;
        // Elapsed whole seconds; for 75 s the format gives 1:15, which Num.fa then converts.
        long s = (System.currentTimeMillis() - started) / 1000;
        clock.setText(Num.fa(String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60))
                + "  برای پایان لمس کنید");
        if (s >= 115) finishRecording(); // stop before the two-minute limit
        else ui.postDelayed(new Runnable() { @Override public void run() { tick(); } }, 300);
    }

    void dropRecorder() {
        activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (rec != null) {
            // stop throws when no audio was captured yet, so the error is swallowed and release
            // still runs.
            try { rec.stop(); } catch (RuntimeException ignored) { }
            rec.release();
            rec = null;
            mic.setBackground(Ui.ripple(Ui.gradient(0xFF14A394, Ui.BRAND, 52), 52));
            micIcon.setImageResource(R.drawable.ic_mic);
            clock.setText("برای ضبط لمس کنید");
        }
    }

    void finishRecording() {
        // Checked before dropRecorder stops the recorder; a 600 ms tap fails the check and nothing
        // is sent, while 800 ms passes.
        boolean longEnough = System.currentTimeMillis() - started > 700;
        dropRecorder();
        if (!longEnough) { status.setText("ضبط خیلی کوتاه بود."); return; }
        // The whole file is read into memory first, so deleting it right after send does not
        // affect the upload, and it is deleted even when reading failed.
        try { send(bytes(new FileInputStream(cache("voice.m4a")))); }
        catch (Exception e) { status.setText("صدا خوانده نشد."); }
        cache("voice.m4a").delete();
    }

    static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        // Copies in 16 KB chunks and throws with the message too_big as soon as the total passes
        // MAX, so a 13 MiB file stops after just over 12 MiB rather than loading fully.
        try {
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > MAX) throw new Exception("too_big");
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /** Result of the file picker started from {@link #listen()}. */
    void result(int request, int result, Intent data) {
        // Returns early on other request codes, cancelled picks and empty results, so the activity
        // can forward every result here.
        if (request != PICK || result != Activity.RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        try { send(bytes(activity.getContentResolver().openInputStream(uri))); }
        catch (Exception e) {
            // Only the too_big marker from bytes gets its own message; every other read error
            // shows a generic one.
            status.setText("too_big".equals(e.getMessage())
                    ? message("too_big") : "این فایل خوانده نشد.");
        }
    }

    // ── server ───────────────────────────────────────────────────────────

    static String message(String code) {
        // Maps error codes from the server or from this class to user messages; unknown codes,
        // including failed, get the generic retry text.
        if ("rate_limited".equals(code)) return "سقف استفاده‌ی امروز پر شده است؛ فردا دوباره امتحان کنید.";
        if ("busy".equals(code)) return "سرویس شلوغ است؛ چند دقیقه بعد دوباره امتحان کنید.";
        if ("bad_audio".equals(code)) return "این فایل صوتی خوانده نشد یا صدایی ندارد.";
        if ("too_long".equals(code)) return "صدا بلندتر از ۲ دقیقه است.";
        if ("too_big".equals(code)) return "حجم فایل بیش از ۱۲ مگابایت است.";
        if ("network".equals(code)) return "اتصال اینترنت برقرار نشد.";
        return "انجام نشد؛ دوباره امتحان کنید.";
    }

    /**
     * Runs on the main thread; in every case exactly one of body and error is non-null.
     */
    interface Done { void on(byte[] body, String error); }

    void post(final String path, final String type, final byte[] body, final Done done) {
        // Set on the main thread before the worker starts, so a second tap cannot begin an
        // overlapping request; earlier results are cleared at the same time.
        working = true;
        busy.setVisibility(View.VISIBLE);
        out.removeAllViews();
        new Thread() {
            @Override public void run() {
                byte[] bytes = null;
                String error = null;
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(server + path).openConnection();
                    // 20 s to connect but up to five minutes to read the reply.
                    con.setConnectTimeout(20_000);
                    con.setReadTimeout(300_000);
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    // Sends a fixed Content-Length and streams the body instead of buffering it in
                    // the connection.
                    con.setFixedLengthStreamingMode(body.length);
                    con.setRequestProperty("Content-Type", type);
                    con.setRequestProperty("User-Agent", "NarvanApp/2.0 (Android)");
                    OutputStream stream = con.getOutputStream();
                    stream.write(body);
                    stream.close();
                    // A 200 body is also capped at MAX; any other status is read from the error
                    // stream as JSON, and its error field becomes the code, defaulting to failed.
                    if (con.getResponseCode() == 200) bytes = bytes(con.getInputStream());
                    else {
                        error = new JSONObject(new String(bytes(con.getErrorStream()), "UTF-8"))
                                .optString("error", "failed");
                    }
                } catch (IOException e) { error = "network"; }
                catch (Exception e) { error = "failed"; }
                finally { if (con != null) con.disconnect(); }
                // IO errors became network and any other failure, such as an error body that is
                // not JSON, became failed; the results are copied to finals for the main-thread
                // runnable.
                final byte[] fb = bytes;
                final String fe = error;
                ui.post(new Runnable() {
                    @Override public void run() {
                        // After destroy the reply is dropped entirely, leaving working true and
                        // the spinner shown.
                        if (dead) return;
                        working = false;
                        busy.setVisibility(View.GONE);
                        // Errors are shown here for every caller, so each Done only has to handle
                        // success.
                        status.setText(fe == null ? "" : message(fe));
                        done.on(fb, fe);
                    }
                });
            }
        }.start();
    }

    void send(byte[] audio) {
        status.setText("در حال تبدیل… ممکن است یک دقیقه طول بکشد.");
        // The language is read at send time, so the chip selected at that moment applies even to a
        // recording started earlier.
        post("/api/voice/stt?language=" + LANG[lang],
                "application/octet-stream", audio, new Done() {
            @Override public void on(byte[] body, String error) {
                // post has already shown the error message.
                if (error != null) return;
                // A reply without text gives an empty string through optString, which showText
                // reports as no speech found.
                try { showText(new JSONObject(new String(body, "UTF-8")).optString("text")); }
                catch (Exception e) { status.setText(message("failed")); }
            }
        });
    }

    void showText(String text) {
        if (text.isEmpty()) { status.setText("گفتاری در این صدا پیدا نشد."); return; }

        LinearLayout box = Ui.cardBox(activity);
        // The result stays editable, and each button reads the edited text at click time, not the
        // original.
        final EditText edit = Ui.input(activity, "", false);
        edit.setBackground(null);
        edit.setPadding(0, 0, 0, 0);
        edit.setLineSpacing(0, 1.4f);
        edit.setText(text);
        box.addView(edit);
        out.addView(box, Ui.fill(6));

        LinearLayout row = Ui.row(activity);
        String[] labels = {"کپی", "اشتراک", "ذخیره‌ی متن"};
        // Button 0 copies, 1 shares and 2 saves voice.txt as UTF-8; the first two get an end
        // margin, so three equal weights leave 8 dp gaps.
        for (int i = 0; i < 3; i++) {
            final int k = i;
            View b = Ui.button(activity, labels[i], i == 0);
            b.setPadding(0, 0, 0, 0);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String now = edit.getText().toString();
                    if (k == 0) Ui.copy(activity, now);
                    else if (k == 1) Ui.share(activity, now);
                    else try { activity.saver.save("voice.txt", "text/plain",
                            now.getBytes("UTF-8")); } catch (UnsupportedEncodingException ignored) { }
                }
            });
            LinearLayout.LayoutParams lp = Ui.weight();
            if (i < 2) lp.setMarginEnd(Ui.dp(8));
            row.addView(b, lp);
        }
        out.addView(row, Ui.fill(12));
    }

    // ── speak ────────────────────────────────────────────────────────────

    View speak() {
        LinearLayout col = Ui.col(activity);
        col.setPadding(Ui.dp(18), Ui.dp(6), Ui.dp(18), Ui.dp(32));

        final EditText in = Ui.input(activity, "متن فارسی را بنویسید…", false);
        in.setMinLines(6);
        in.setGravity(Gravity.START | Gravity.TOP);
        in.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1200)});
        col.addView(Ui.field(activity, "متن (تا ۱۲۰۰ نویسه)", in));

        // A one-element holder is needed because the anonymous listeners cannot assign locals:
        // pick[0] is the voice index and pick[1] the speed index, starting at 0 and 1 like their
        // chips.
        final int[] pick = {0, 1};
        col.addView(Ui.field(activity, "گوینده", Ui.chips(activity,
                new String[]{"گنجی (واضح‌تر)", "امیر"}, 0, new Ui.Pick() {
            @Override public void on(int which) { pick[0] = which; }
        })), Ui.fill(16));

        col.addView(Ui.field(activity, "سرعت", Ui.chips(activity,
                new String[]{"آرام", "معمولی", "تند"}, 1, new Ui.Pick() {
            @Override public void on(int which) { pick[1] = which; }
        })), Ui.fill(16));

        View go = Ui.button(activity, "ساخت صدا", true);
        go.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String text = in.getText().toString().trim();
                if (working || text.isEmpty()) return;
                try {
                    status.setText("در حال ساخت صدا…");
                    // Speed index 0, 1 or 2 maps to 0.8, 1.0 or 1.2, and voice index 0 maps to
                    // ganji while any other maps to amir.
                    byte[] body = new JSONObject()
                            .put("text", text)
                            .put("voice", pick[0] == 0 ? "ganji" : "amir")
                            .put("speed", (new double[]{0.8, 1.0, 1.2})[pick[1]])
                            .toString().getBytes("UTF-8");
                    post("/api/voice/tts", "application/json", body, new Done() {
                        @Override public void on(byte[] mp3, String error) {
                            // Only a successful reply builds the player.
                            if (error == null) showAudio(mp3);
                        }
                    });
                } catch (Exception e) { status.setText(message("failed")); }
            }
        });
        col.addView(go, Ui.fill(20));

        tail(col, "متن برای ساخت صدا به سرور نارون فرستاده می‌شود و ذخیره نمی‌شود. "
                + "صدا مصنوعی است.");
        return Ui.scroll(activity, col);
    }

    void showAudio(byte[] mp3) {
        // Stored in the field so later play taps and the save button use the newest reply.
        this.mp3 = mp3;

        LinearLayout row = Ui.row(activity);
        row.setBackground(Ui.gradient(Ui.BRAND, 0xFF134E4A, 22));
        row.setPadding(Ui.dp(16), Ui.dp(16), Ui.dp(16), Ui.dp(16));

        FrameLayout play = new FrameLayout(activity);
        play.setBackground(Ui.ripple(Ui.shape(0x33FFFFFF, 28), 28));
        play.setContentDescription("پخش");
        play.addView(Ui.icon(activity, R.drawable.ic_play, 0xFFFFFFFF, 26),
                new FrameLayout.LayoutParams(Ui.dp(26), Ui.dp(26), Gravity.CENTER));
        play.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { play(); }
        });
        row.addView(play, Ui.lp(Ui.dp(56), Ui.dp(56)));

        TextView cap = Ui.text(activity, "صدای شما آماده است", 16, 0xFFFFFFFF, Ui.bold);
        cap.setPaddingRelative(Ui.dp(14), 0, 0, 0);
        row.addView(cap, Ui.weight());
        out.addView(row, Ui.fill(6));

        View save = Ui.button(activity, "ذخیره‌ی MP3", false);
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Reads the field at click time, so it saves whatever reply is current.
                activity.saver.save("narvan-voice.mp3", "audio/mpeg", Voice.this.mp3);
            }
        });
        out.addView(save, Ui.fill(12));
        // Playback starts as soon as the audio arrives.
        play();
    }

    void play() {
        // Any earlier player is released first, so repeated taps restart playback instead of
        // overlapping.
        stopPlayer();
        try {
            File file = cache("tts.mp3");
            // MediaPlayer is given a file path here, so the bytes are first written to tts.mp3,
            // replacing the previous one.
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(mp3);
            stream.close();
            player = new MediaPlayer();
            player.setDataSource(file.getPath());
            player.prepare();
            player.start();
        } catch (Exception e) { status.setText("پخش نشد."); }
    }

    void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void stop() {
        // Dropping the recorder also resets the mic button and clears the keep-screen-on flag.
        if (rec != null) dropRecorder();
        stopPlayer();
    }

    /** Leaving the Voice tab must not leave a hot microphone or a playing file behind. */
    void destroy() {
        // Set before stop so a reply still in flight is ignored when it arrives.
        dead = true;
        stop();
    }
}
