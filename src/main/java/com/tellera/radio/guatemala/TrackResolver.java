package com.tellera.radio.guatemala;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's station: reads the Shoutcast status page /7.html on the stream's host
 * and port, whose body is "current listeners,status,peak,max,unique listeners,bitrate,song
 * title". Delivers TrackInfo2.empty() when the server can't be reached or answers anything else.
 */
public class TrackResolver extends BackgroundTask<String> {
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public TrackResolver(TrackInfoReceiver2 receiver) {
        super(receiver);
    }

    @Override
    protected TrackInfo2 doInBackground(String... uris) {
        HttpURLConnection conn = null;
        try {
            URL stream = new URL(uris[0]);
            conn = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Shoutcast serves the stream itself to clients that don't look like a browser.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0 && bytes.size() < 65536; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            Matcher body = BODY.matcher(bytes.toString("UTF-8"));
            String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
            if (fields.length < 7) {
                return TrackInfo2.empty();
            }
            TrackInfo2 info = new TrackInfo2();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.description = fields[6].trim();
            return info;
        } catch (Exception e) {
            return TrackInfo2.empty();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
