/*
 * Tests the Voice component inside ToolActivity for text to speech and speech to text, against the
 * stub server whose address comes from the "voice.server" system property. Each request runs off
 * the main thread while `working` is true, so the tests turn the main looper until it clears and
 * then read the status text, the result views or the mp3 bytes. Audio arrives either as a picked
 * content URI served by the shadow resolver, or as a mic recording, with the "mic" property
 * pointing at a WAV file. Recordings that are too short and files that are too large are refused
 * before anything is sent.
 */
package ir.dallevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Voice to text and text to voice against stubs/voice/VoiceServer.java (see the README). */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    @Before public void server() {
        // Read again before each test, so every test uses the same server address.
        Voice.server = System.getProperty("voice.server");
        // Robolectric's MediaPlayer plays any file it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Runs the main thread until the server's reply has been handled. */
    static void reply(Voice v) {
        // `working` is the in-flight flag, and waiting fails after 30 s.
        Screens.until(() -> !v.working);
    }

    /** Picks an audio file with the given bytes, as the chooser's result would. */
    static void pick(ToolActivity a, String name, byte[] audio) {
        Uri uri = Uri.parse("content://files/" + name);
        // One registered stream, so the picked file can be read only once.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(audio));
        PhotoTest.choose(a, "انتخاب ویس یا فایل صوتی", uri);
    }

    @Test public void textToSpeechMakesAndPlaysMp3() throws Exception {
        ToolActivity a = WebTest.tool("text-to-speech");
        Screens.tap(a.findViewById(android.R.id.content), "ساخت صدا");
        assertFalse(a.voice.working);   // an empty text sends nothing
        ((EditText) Screens.find(a.findViewById(android.R.id.content), "متن فارسی را بنویسید…"))
                .setText("سلام، حال شما چطور است؟");
        Screens.tap(a.findViewById(android.R.id.content), "ساخت صدا");
        reply(a.voice);
        byte[] mp3 = a.voice.mp3;
        // Accepts an MP3 that opens with an ID3 tag or with an MPEG frame sync (first byte 0xFF
        // and the top three bits of the second set, e.g. 0xFF 0xFB), and that is over 1000 bytes.
        assertTrue(mp3.length > 1000 && (mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3'
                || (mp3[0] & 0xFF) == 0xFF && (mp3[1] & 0xE0) == 0xE0));
        assertTrue(Screens.texts(a).containsAll(List.of("صدای شما آماده است", "ذخیره‌ی MP3")));
        assertNotNull(a.voice.player);
        // A successful reply leaves the status line empty.
        assertEquals("", a.voice.status.getText().toString());
    }

    /** 2 KB that start as a WAV file does. */
    static byte[] wav() {
        // Holds 2048 bytes: "RIFF", four zero size bytes and "WAVE" fill the first 12, and the
        // rest stay zero. The transcripts therefore report 2 KB.
        byte[] wav = new byte[2048];
        System.arraycopy("RIFF\0\0\0\0WAVE".getBytes(StandardCharsets.ISO_8859_1), 0, wav, 0, 12);
        return wav;
    }

    @Test public void speechToTextShowsTheTranscriptInTheChosenLanguage() throws Exception {
        ToolActivity a = WebTest.tool("speech-to-text");
        // The language is chosen before the file is picked, so the stub replies in Arabic.
        Screens.tap(a.findViewById(android.R.id.content), "عربی");
        pick(a, "voice.wav", wav());
        reply(a.voice);
        assertTrue(Screens.texts(a).toString(), Screens.texts(a).containsAll(List.of(
                "تم استلام صوت WAV بحجم 2 كيلوبايت.", "کپی", "اشتراک", "ذخیره‌ی متن")));
    }

    @Test public void aRecordingFromTheMicIsSentUnlessItIsTooShort() throws Exception {
        File heard = File.createTempFile("heard", ".wav");
        Files.write(heard.toPath(), wav());
        // Points the "mic" property at the WAV. It is cleared in `finally` so that later tests do
        // not see it.
        System.setProperty("mic", heard.getPath());
        try {
            ToolActivity a = WebTest.tool("speech-to-text");
            shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            Screens.tap(a.findViewById(android.R.id.content), "ضبط صدا");
            // `rec` is set while a recording is in progress.
            assertNotNull(a.voice.rec);
            Thread.sleep(800);   // Voice sends only recordings longer than 0.7 s, by the wall clock
            Screens.tap(a.findViewById(android.R.id.content), "ضبط صدا");
            reply(a.voice);
            assertTrue(Screens.texts(a).toString(), Screens.texts(a).containsAll(List.of(
                    "صدای WAV به حجم ۲ کیلوبایت دریافت شد.", "کپی", "اشتراک", "ذخیره‌ی متن")));
            // The cached recording file is gone once it has been sent.
            assertFalse(new File(a.getCacheDir(), "voice.m4a").exists());

            // Two taps in a row make a recording far shorter than 0.7 s, so nothing is sent and
            // the status explains why.
            Screens.tap(a.findViewById(android.R.id.content), "ضبط صدا");
            Screens.tap(a.findViewById(android.R.id.content), "ضبط صدا");
            assertFalse(a.voice.working);
            assertEquals("ضبط خیلی کوتاه بود.", a.voice.status.getText().toString());
        } finally {
            System.clearProperty("mic");
        }
    }

    @Test public void serverErrorsAndOversizedFilesShowTheirMessages() throws Exception {
        ToolActivity a = WebTest.tool("speech-to-text");
        // Bytes that are not audio still go to the server, and the server's error message is
        // shown.
        pick(a, "notes.txt", "not a sound at all".getBytes(StandardCharsets.UTF_8));
        reply(a.voice);
        assertEquals("این فایل صوتی خوانده نشد یا صدایی ندارد.", a.voice.status.getText().toString());

        // One byte over `Voice.MAX` is refused before any request, so `working` never turns on.
        pick(a, "long.wav", new byte[Voice.MAX + 1]);
        assertFalse(a.voice.working);
        assertEquals("حجم فایل بیش از ۱۲ مگابایت است.", a.voice.status.getText().toString());
    }
}
