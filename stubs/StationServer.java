/*
 * Stand-in for the radio stations' servers (stubs/, not part of the app). Run it with
 *     java stubs/StationServer.java [PORT]   (default 8931, the port the station arrays name)
 * or start it from a test with new StationServer(port).start().
 *
 * For every station NN (131531 ... 131557) it serves
 *   /NN/live          a live audio stream (endless 8 kHz 8-bit mono WAV, sent in real time),
 *   /NN/morning.wav   recorded audio files (a few seconds of tone),
 *   /NN/evening.wav
 *   /NN/live.pls      a .pls playlist naming /NN/live on this server,
 * and /7.html, the Shoutcast v1 status line built from the server's own state: current
 * listeners, status, peak listeners, maximum listeners, unique listeners, bitrate, song title.
 * Like such servers it answers /7.html only to a browser-like User-Agent.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StationServer {

    public static final int DEFAULT_PORT = 8931;
    static final int SAMPLE_RATE = 8000;
    static final int MAX_LISTENERS = 32;
    private static final Pattern PATH = Pattern.compile("/(1315[3-5][0-9])/(live|live\\.pls|morning\\.wav|evening\\.wav)");

    private final HttpServer server;
    private int listeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();
    private String songTitle = "";

    public StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    public StationServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The status line of /7.html, without the surrounding tags. */
    public synchronized String statusLine() {
        return listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size() + ","
                + (SAMPLE_RATE * 8 / 1000) + "," + songTitle;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                String agent = ex.getRequestHeaders().getFirst("User-Agent");
                if (agent == null || !agent.contains("Mozilla")) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
                } else {
                    send(ex, 200, "text/html", ("<html><body>" + statusLine() + "</body></html>")
                            .getBytes(StandardCharsets.ISO_8859_1));
                }
                return;
            }
            Matcher m = PATH.matcher(path);
            if (!m.matches()) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String station = m.group(1);
            switch (m.group(2)) {
                case "live.pls":
                    String host = ex.getRequestHeaders().getFirst("Host");
                    send(ex, 200, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=http://" + host + "/"
                            + station + "/live\nTitle1=Radio " + station + " live\nLength1=-1\nVersion=2\n")
                            .getBytes(StandardCharsets.UTF_8));
                    break;
                case "live":
                    stream(ex, station);
                    break;
                default:
                    send(ex, 200, "audio/wav", wav(m.group(2).startsWith("morning") ? 440 : 660, 3));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** Sends tone in real time until the listener goes away. */
    private void stream(HttpExchange ex, String station) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenerAddresses.add(ex.getRemoteAddress().getAddress().getHostAddress());
            songTitle = "Radio " + station + " live";
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("icy-name", "Radio " + station);
            ex.getResponseHeaders().set("icy-br", String.valueOf(SAMPLE_RATE * 8 / 1000));
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(header(Integer.MAX_VALUE - 44));
            byte[] second = tone(330, SAMPLE_RATE);
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener closed the connection.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    static byte[] wav(int hz, int seconds) {
        byte[] samples = tone(hz, SAMPLE_RATE * seconds);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header(samples.length), 0, 44);
        out.write(samples, 0, samples.length);
        return out.toByteArray();
    }

    private static byte[] tone(int hz, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            b[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE));
        }
        return b;
    }

    /** The 44-byte header of an 8-bit mono PCM WAV file with dataLength bytes of samples. */
    private static byte[] header(int dataLength) {
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return h.array();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StationServer(port).start();
        System.out.println("Station stand-in on http://localhost:" + port + "/");
    }
}
