/*
 * Stand-in for the app's voice server, for the tests and tries on this machine. It speaks the
 * protocol Voice.post expects. Start it with the port on the command line:
 *   java stubs/voice/VoiceServer.java 8765
 * POST /api/voice/tts {"text","voice":"ganji"|"amir","speed"} answers MP3 bytes, spoken for real by
 * Debian's espeak-ng (Persian, one variant per voice, speed scaling the rate) and encoded by lame.
 * POST /api/voice/stt?language=fa|ar|en answers {"text"}. No served package transcribes Persian
 * speech, so that text is only a description computed from the language and the audio received;
 * an empty or unrecognised body is bad_audio. Errors are {"error": code} with a non-200 status.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceServer {
    static final int MAX = 12 * 1024 * 1024;
    static final int CHARS = 1200;

    /** A reply with a status other than 200 and its error code. */
    static class Fail extends Exception {
        final int status;
        Fail(int status, String code) { super(code); this.status = status; }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", VoiceServer::handle);
        server.start();
        System.out.println("voice server on port " + args[0]);
    }

    static void handle(HttpExchange x) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            if (!x.getRequestMethod().equals("POST")) throw new Fail(405, "failed");
            byte[] body = read(x.getRequestBody());
            String path = x.getRequestURI().getPath();
            if (path.equals("/api/voice/tts")) {
                out = speak(new String(body, StandardCharsets.UTF_8));
                type = "audio/mpeg";
            } else if (path.equals("/api/voice/stt")) {
                out = ("{\"text\":" + quote(transcribe(x.getRequestURI().getQuery(), body)) + "}")
                        .getBytes(StandardCharsets.UTF_8);
            } else throw new Fail(404, "failed");
        } catch (Fail f) {
            status = f.status;
            out = ("{\"error\":\"" + f.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = "{\"error\":\"failed\"}".getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
            if (b.size() > MAX) throw new Fail(413, "too_big");
        }
        return b.toByteArray();
    }

    /** Text to MP3: espeak-ng writes a WAV file, lame encodes it. */
    static byte[] speak(String json) throws Exception {
        String text = field(json, "\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
        if (text == null) throw new Fail(400, "failed");
        text = unescape(text).trim();
        if (text.isEmpty()) throw new Fail(400, "bad_audio");
        if (text.length() > CHARS) throw new Fail(400, "too_long");
        String voice = "amir".equals(field(json, "\"voice\"\\s*:\\s*\"(\\w+)\"")) ? "fa+m3" : "fa+m1";
        String speed = field(json, "\"speed\"\\s*:\\s*([0-9.]+)");
        double rate = 160 * (speed == null ? 1 : Math.max(0.5, Math.min(2, Double.parseDouble(speed))));
        Path dir = Files.createTempDirectory("tts");
        try {
            Files.write(dir.resolve("in.txt"), text.getBytes(StandardCharsets.UTF_8));
            run("espeak-ng", "-v", voice, "-s", String.valueOf(Math.round(rate)),
                    "-f", dir.resolve("in.txt").toString(), "-w", dir.resolve("out.wav").toString());
            run("lame", "--quiet", dir.resolve("out.wav").toString(), dir.resolve("out.mp3").toString());
            return Files.readAllBytes(dir.resolve("out.mp3"));
        } finally {
            for (String f : new String[]{"in.txt", "out.wav", "out.mp3"}) Files.deleteIfExists(dir.resolve(f));
            Files.delete(dir);
        }
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new Fail(500, "failed");
    }

    /** The stand-in's transcript: what was heard, by container and size, in the asked language. */
    static String transcribe(String query, byte[] audio) throws Fail {
        String lang = query == null ? null : field(query, "(?:^|&)language=(\\w+)");
        String kind = container(audio);
        if (kind == null) throw new Fail(400, "bad_audio");
        String kb = String.valueOf((audio.length + 1023) / 1024);
        if ("fa".equals(lang)) return "صدای " + kind + " به حجم " + fa(kb) + " کیلوبایت دریافت شد.";
        if ("ar".equals(lang)) return "تم استلام صوت " + kind + " بحجم " + kb + " كيلوبايت.";
        if ("en".equals(lang)) return "Received " + kb + " KB of " + kind + " audio.";
        throw new Fail(400, "failed");
    }

    /** The audio container named by the body's first bytes, or null. */
    static String container(byte[] a) {
        if (a.length < 12) return null;
        String head = new String(a, 0, 12, StandardCharsets.ISO_8859_1);
        if (head.startsWith("RIFF") && head.startsWith("WAVE", 8)) return "WAV";
        if (head.startsWith("ftyp", 4)) return "M4A";
        if (head.startsWith("OggS")) return "OGG";
        if (head.startsWith("ID3") || (a[0] & 0xFF) == 0xFF && (a[1] & 0xE0) == 0xE0) return "MP3";
        if (head.startsWith("#!AMR")) return "AMR";
        if (head.startsWith("fLaC")) return "FLAC";
        return null;
    }

    static String field(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) { b.append(c); continue; }
            char e = s.charAt(++i);
            if (e == 'u' && i + 4 < s.length()) { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
        }
        return b.toString();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String fa(String digits) {
        StringBuilder b = new StringBuilder();
        for (char c : digits.toCharArray()) b.append((char) ('۰' + c - '0'));
        return b.toString();
    }
}
