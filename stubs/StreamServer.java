/*
 * Stand-in for the radio stations' Shoutcast servers, which can't be had here. It does their work
 * on one port: /; and /stream send an endless MP3 stream (silent frames at 128 kbit/s) and count
 * its listeners; /7.html is the Shoutcast status page the app reads (current listeners, status,
 * peak, max, unique, bitrate, song title), computed from this server's own state;
 * /admin.cgi?mode=updinfo&song=TITLE sets the song title, as a station's source would;
 * /listen.pls is a playlist file that points at this server's own stream; /files/NAME serves the
 * plain files of FILES_DIR for the app's downloader.
 *
 * Run: java stubs/StreamServer.java PORT [FILES_DIR]   (FILES_DIR defaults to stubs/files)
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StreamServer {
    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 32;
    /** One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, mono, with empty (silent) audio data. */
    static final byte[] FRAME = new byte[417];
    static final long FRAME_NANOS = 1152L * 1_000_000_000L / 44100;

    static int listeners;
    static int peakListeners;
    static final Set<InetAddress> uniqueListeners = ConcurrentHashMap.newKeySet();
    static volatile String songTitle = "";
    static Path filesDir;

    public static void main(String[] args) throws IOException {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC0;
        filesDir = Paths.get(args.length > 1 ? args[1] : "stubs/files").toAbsolutePath().normalize();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("StreamServer listening on port " + server.getLocalPort());
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    static void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            String host = "localhost";
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("host:")) {
                    host = line.substring(5).trim();
                }
            }
            OutputStream out = socket.getOutputStream();
            String target = request.length > 1 ? request[1] : "/";
            String path = target.split("\\?")[0];
            if (path.startsWith("/stream") || path.equals("/;")) {
                stream(socket, out);
            } else if (path.equals("/7.html")) {
                String status;
                synchronized (StreamServer.class) {
                    // The status field is always 1 here, so the page reports the stream as up even
                    // when nothing feeds it, unlike a Shoutcast server, which reports 0 while no
                    // source is connected.
                    status = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + "," + songTitle;
                }
                reply(out, "200 OK", "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/admin.cgi") && target.contains("mode=updinfo")) {
                for (String param : target.substring(target.indexOf('?') + 1).split("&")) {
                    if (param.startsWith("song=")) {
                        songTitle = URLDecoder.decode(param.substring(5), "UTF-8");
                    }
                }
                reply(out, "200 OK", "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/listen.pls")) {
                String pls = "[playlist]\nNumberOfEntries=1\nFile1=http://" + host + "/stream\nTitle1=StreamServer\nLength1=-1\nVersion=2\n";
                reply(out, "200 OK", "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                Path file = filesDir.resolve(URLDecoder.decode(path.substring(7), "UTF-8")).normalize();
                if (file.startsWith(filesDir) && Files.isRegularFile(file)) {
                    reply(out, "200 OK", contentType(file.toString()), Files.readAllBytes(file));
                } else {
                    reply(out, "404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                reply(out, "404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Sends frames at the stream's bitrate until the listener disconnects. */
    static void stream(Socket socket, OutputStream out) throws IOException {
        synchronized (StreamServer.class) {
            if (listeners >= MAX_LISTENERS) {
                reply(out, "503 Service Unavailable", "text/plain", "server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(socket.getInetAddress());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: StreamServer\r\nicy-br: " + BITRATE + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            long next = System.nanoTime();
            while (true) {
                out.write(FRAME);
                out.flush();
                next += FRAME_NANOS;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (StreamServer.class) {
                listeners--;
            }
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html";
        } else if (lower.endsWith(".txt")) {
            return "text/plain";
        }
        return "application/octet-stream";
    }

    static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
