/*
 * Unlike an HTTP/1.1 server, which keeps connections open by default, this one answers a single
 * GET per connection and then closes it. A request with any other method, or a request line it
 * cannot parse, gets 404 where HTTP expects 501 or 400.
 */
package com.renvolia.swissbase.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the radio's servers, which can't be had here: one HTTP server on localhost at the
 * port that src/main/assets/config.json names, serving from stubs/:
 * - /feed/{lang}/{station}.json: the playout feed. The station's tracks of stubs/playlist.tsv lie
 *   end to end on the clock, looping from the epoch: the ten before the one on the clock are
 *   PLAYED, it is PLAYING, the two after it NEXT.
 * - /stream/{station}.mp3 and /stream/{station}-hq.mp3: the live stream, an endless loop of
 *   stubs/media/tone.mp3 at its bitrate; with "Icy-MetaData: 1" the answer carries icy-metaint
 *   and, at that interval, "StreamTitle='TITLE - ARTIST';" of the track on the clock.
 * - /preview/{station}/{n}.mp3: the preview clip of track n (tone.mp3); tracks without one have
 *   no previewUrl in the feed.
 * - /art/{file}.png: artwork from stubs/media; /musicians/{lang}.html and /website/{lang}.html:
 *   the pages of stubs/www.
 * Headers are written by hand, in lower case: HttpURLConnection misses "Icy-metaint".
 * Run alone: java stubs/host/com/renvolia/swissbase/host/RadioServer.java (from the project root).
 */
public class RadioServer {

    public static final int PORT = 18080;

    private static final int PLAYED = 10;
    private static final int NEXT = 2;
    private static final int META_INTERVAL = 8192;
    private static final int BURST_MS = 2000;
    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final Pattern REQUEST = Pattern.compile("GET (/[^/?]*)/([^?]*?)(?:\\.(\\w+))?(?:\\?(\\S*))? HTTP/1\\.[01]");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneId.of("GMT"));

    /** The paths asked for, in order: the server's access log. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final Path dir;
    private final Map<String, List<Track>> playlists = new LinkedHashMap<>();
    private final byte[] mp3;
    private final int mp3BytesPerSecond;

    private static class Track {
        String title, artist, art;
        int seconds, number;
        boolean preview;
        long startMs;
    }

    public RadioServer(Path dir) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(dir.resolve("playlist.tsv"))) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 6) continue;
            Track t = new Track();
            t.title = f[1];
            t.artist = f[2];
            t.seconds = Integer.parseInt(f[3]);
            t.preview = f[4].equals("yes");
            t.art = f[5];
            List<Track> list = playlists.computeIfAbsent(f[0], k -> new ArrayList<>());
            t.number = list.size();
            list.add(t);
        }
        mp3 = Files.readAllBytes(dir.resolve("media/tone.mp3"));
        // a constant bitrate: the first frame header's (MPEG-1 layer III)
        mp3BytesPerSecond = MPEG1_LAYER3_KBPS[(mp3[2] & 0xF0) >> 4] * 1000 / 8;
    }

    /** Starts serving on its own thread; false when the port is taken (already serving). */
    public boolean start() {
        final ServerSocket server;
        try {
            server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return false;
        }
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "RadioServer");
        accept.setDaemon(true);
        accept.start();
        return true;
    }

    public static void main(String[] args) throws Exception {
        if (!new RadioServer(Path.of("stubs")).start()) throw new IOException("port " + PORT + " is taken");
        System.out.println("http://localhost:" + PORT + "/");
        Thread.currentThread().join();
    }

    /**
     * The tracks around the time: PLAYED before the one on the clock, then it, then NEXT.
     */
    private List<Track> tracksAround(List<Track> playlist, long nowMs) {
        long cycleMs = 0;
        for (Track t : playlist) cycleMs += t.seconds * 1000L;
        int i = 0;
        long start = nowMs - Math.floorMod(nowMs, cycleMs);
        while (start + playlist.get(i).seconds * 1000L <= nowMs) start += playlist.get(i++).seconds * 1000L;
        List<Track> around = new ArrayList<>();
        long s = start;
        for (int k = 0; k <= PLAYED; k++) {
            Track t = copy(playlist.get(Math.floorMod(i - k, playlist.size())));
            if (k > 0) s -= t.seconds * 1000L;
            t.startMs = s;
            around.add(0, t);
        }
        s = start;
        for (int k = 1; k <= NEXT; k++) {
            s += playlist.get(Math.floorMod(i + k - 1, playlist.size())).seconds * 1000L;
            Track t = copy(playlist.get(Math.floorMod(i + k, playlist.size())));
            t.startMs = s;
            around.add(t);
        }
        return around;
    }

    private static Track copy(Track t) {
        Track c = new Track();
        c.title = t.title;
        c.artist = t.artist;
        c.art = t.art;
        c.seconds = t.seconds;
        c.number = t.number;
        c.preview = t.preview;
        return c;
    }

    private String feed(String station, String host, long nowMs) {
        StringBuilder json = new StringBuilder("{\"nowplaying\": [");
        List<Track> around = tracksAround(playlists.get(station), nowMs);
        for (int k = 0; k < around.size(); k++) {
            Track t = around.get(k);
            json.append(k == 0 ? "\n" : ",\n")
                    .append("{\"title\": ").append(quote(t.title))
                    .append(", \"artist\": ").append(quote(t.artist))
                    .append(", \"time\": \"").append(TIME.format(Instant.ofEpochMilli(t.startMs).atZone(ZoneId.systemDefault()))).append('"')
                    .append(", \"duration\": ").append(t.seconds)
                    .append(", \"status\": \"").append(k < PLAYED ? "PLAYED" : k == PLAYED ? "PLAYING" : "NEXT").append('"')
                    .append(", \"imageUrl\": \"http://").append(host).append("/art/").append(t.art).append('"');
            if (t.preview) {
                json.append(", \"previewUrl\": \"http://").append(host).append("/preview/").append(station).append('/').append(t.number).append(".mp3\"");
            }
            json.append('}');
        }
        return json.append("\n]}\n").toString();
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private void serve(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String host = "localhost:" + PORT;
            boolean icy = false;
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                String lower = h.toLowerCase(Locale.ROOT);
                if (lower.startsWith("host:")) host = h.substring(5).trim();
                if (lower.startsWith("icy-metadata:")) icy = h.substring(13).trim().equals("1");
            }
            Matcher m = REQUEST.matcher(requestLine == null ? "" : requestLine);
            if (!m.matches()) {
                answer(out, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = m.group(1) + "/" + m.group(2) + (m.group(3) == null ? "" : "." + m.group(3));
            requests.add(path);
            String[] name = m.group(2).split("/");
            String query = m.group(4) == null ? "" : m.group(4);
            switch (m.group(1)) {
                case "/feed":
                    if (name.length == 2 && name[0].matches("en|de|fr|it") && playlists.containsKey(name[1])) {
                        answer(out, 200, "application/json", feed(name[1], host, System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    break;
                case "/stream":
                    String station = name[0].replace("-hq", "");
                    if (playlists.containsKey(station)) {
                        stream(out, playlists.get(station), icy);
                        return;
                    }
                    break;
                case "/preview":
                    if (name.length == 2 && playlists.containsKey(name[0])) {
                        answer(out, 200, "audio/mpeg", mp3);
                        return;
                    }
                    break;
                case "/art":
                    Path art = dir.resolve("media").resolve(name[0] + ".png");
                    if (name[0].matches("\\w+") && Files.exists(art)) {
                        answer(out, 200, "image/png", Files.readAllBytes(art));
                        return;
                    }
                    break;
                case "/musicians":
                case "/website":
                    if (name[0].matches("en|de|fr|it")) {
                        int page = query.matches("page=\\d+") ? Integer.parseInt(query.substring(5)) : 1;
                        String html = Files.readString(dir.resolve("www").resolve(m.group(1).substring(1) + ".html"))
                                .replace("#LANG#", name[0]).replace("#NEXT#", String.valueOf(page + 1));
                        answer(out, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    break;
            }
            answer(out, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private static void answer(OutputStream out, int status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                + "date: " + HTTP_DATE.format(Instant.now()) + "\r\n"
                + "content-type: " + type + "\r\n"
                + "content-length: " + body.length + "\r\n"
                + "connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * The endless loop of the MP3 at its bitrate, after a head start of BURST_MS; with icy, the
     * title on the clock after every META_INTERVAL bytes of audio.
     */
    private void stream(OutputStream out, List<Track> playlist, boolean icy) throws IOException, InterruptedException {
        out.write(("HTTP/1.1 200 OK\r\n"
                + "content-type: audio/mpeg\r\n"
                + (icy ? "icy-metaint: " + META_INTERVAL + "\r\n" : "")
                + "connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        long begin = System.currentTimeMillis();
        long sent = 0;
        int pos = 0;
        int untilMeta = META_INTERVAL;
        while (true) {
            // The byte budget runs BURST_MS ahead of real time: at 16000 bytes per second, 32000
            // bytes are due at once and then 16000 more each second.
            long due = (System.currentTimeMillis() - begin + BURST_MS) * mp3BytesPerSecond / 1000;
            if (sent >= due) {
                out.flush();
                Thread.sleep(50);
                continue;
            }
            int n = (int) Math.min(Math.min(due - sent, mp3.length - pos), icy ? untilMeta : Integer.MAX_VALUE);
            out.write(mp3, pos, n);
            sent += n;
            pos = (pos + n) % mp3.length;
            untilMeta -= n;
            if (icy && untilMeta == 0) {
                List<Track> around = tracksAround(playlist, System.currentTimeMillis());
                Track now = around.get(PLAYED);
                byte[] text = ("StreamTitle='" + now.title + " - " + now.artist + "';").getBytes(StandardCharsets.UTF_8);
                // As in the ICY protocol, the length byte counts 16-byte blocks and the unused
                // tail stays zero. For example, a 40-byte title gives 3 blocks, so 49 bytes are
                // written.
                int blocks = (text.length + 15) / 16;
                byte[] meta = new byte[1 + blocks * 16];
                meta[0] = (byte) blocks;
                System.arraycopy(text, 0, meta, 1, text.length);
                out.write(meta);
                untilMeta = META_INTERVAL;
            }
        }
    }
}
