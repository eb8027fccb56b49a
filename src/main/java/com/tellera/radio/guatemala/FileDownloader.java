/*
 * Runs one download per request on the IntentService worker and reports each stage by a local
 * broadcast built from the request. Cancels are recorded on the main thread as they arrive, in a
 * map of URI to cancel time that the worker checks before, during and after the transfer. Bytes go
 * to a .part file that is renamed onto the target only once complete; a failure or a cancel
 * deletes it instead.
 */
package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time, reporting DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR. Every report carries the request's AUDIO_CACHE_FILENAME. A
 * CANCEL stops the running or queued downloads of its URI that were asked for before it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.tellera.radio.guatemala.FileDownloader.action.CANCEL";
    private static final String PREFIX = "com.tellera.radio.guatemala.extra.";

    /**
     * Time of the last cancel, by URI; written on the main thread, read on the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so the cancel is recorded
        // while an earlier download still runs instead of waiting in the queue behind it. A cancel
        // without TIMESTAMP takes the current time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelTimes.put(intent.getStringExtra(PREFIX + "FROM_URI"), intent.getLongExtra(PREFIX + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = this.cancelTimes.get(from);
        // A cancel counts for every request of that URI stamped at or before it: a cancel at 1500
        // stops requests stamped 1000 or 1500, but not one stamped 2000. Requests without
        // TIMESTAMP read 0, so any recorded cancel stops them.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already recorded in onStartCommand and reach the queue only to be ignored.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(PREFIX + "FROM_URI");
        String to = intent.getStringExtra(PREFIX + "TO_PATH");
        long timestamp = intent.getLongExtra(PREFIX + "TIMESTAMP", 0);
        File target = new File(to);
        // Cancelled before starting: only CANCELLED is sent, with no DOWNLOADING before it.
        if (this.isCancelled(from, timestamp)) {
            this.send(this.broadcast(intent, "CANCELLED"));
            return;
        }
        this.send(this.broadcast(intent, "DOWNLOADING").putExtra(PREFIX + "TO_PATH", to));
        // An existing target is reported as downloaded without any network access, unless
        // OVERWRITE is set.
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "OVERWRITE", false)) {
            this.sendDownloaded(intent, to);
            return;
        }
        File part = new File(to + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(from).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            String accept = intent.getStringExtra(PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
            }
            // Parameters are cut off before the comparison, so "audio/mpeg; charset=x" matches
            // "audio/mpeg"; a missing header gives the empty string.
            String type = conn.getContentType() != null ? conn.getContentType().split(";")[0].trim() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 for an unknown length, and that value is sent as
            // TOTAL_BYTES as it is.
            long total = conn.getContentLength();
            long done = 0;
            long lastReport = 0;
            target.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    // Checked once per 16 KB chunk; breaking here leaves a partial .part file,
                    // which the check after the loop deletes.
                    if (this.isCancelled(from, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // lastReport starts at 0, so the first chunk reports at once; after that,
                    // PROGRESS goes out at most every 500 ms.
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        lastReport = System.currentTimeMillis();
                        this.send(this.broadcast(intent, "PROGRESS").putExtra(PREFIX + "TO_PATH", to)
                                .putExtra(PREFIX + "TOTAL_BYTES", total).putExtra(PREFIX + "PROGRESS_BYTES", done));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again after the streams close, because the loop can also end normally after
            // a cancel has arrived.
            if (this.isCancelled(from, timestamp)) {
                part.delete();
                this.send(this.broadcast(intent, "CANCELLED"));
            } else if (part.renameTo(target)) {
                this.sendDownloaded(intent, to);
            } else {
                throw new IOException("can't write " + to);
            }
        } catch (IOException e) {
            // HTTP errors, rejected types, I/O failures and a failed rename all end here: the
            // partial file is removed and ERROR carries the exception message.
            part.delete();
            this.send(this.broadcast(intent, "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void sendDownloaded(Intent request, String to) {
        // AUTOPLAY and AUTOPLAY_INTENT are copied from the request so that the receiver gets them
        // back with the result.
        this.send(this.broadcast(request, "DOWNLOADED").putExtra(PREFIX + "TO_PATH", to)
                .putExtra(PREFIX + "AUTOPLAY", request.getBooleanExtra(PREFIX + "AUTOPLAY", false))
                .putExtra(PREFIX + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(PREFIX + "AUTOPLAY_INTENT")));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private Intent broadcast(Intent request, String name) {
        // The action is this class's broadcast prefix plus the stage name; every broadcast echoes
        // FROM_URI and AUDIO_CACHE_FILENAME so receivers can match it to their request.
        Intent broadcast = new Intent("com.tellera.radio.guatemala.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "FROM_URI", request.getStringExtra(PREFIX + "FROM_URI"));
        broadcast.putExtra(PREFIX + "AUDIO_CACHE_FILENAME", request.getStringExtra(PREFIX + "AUDIO_CACHE_FILENAME"));
        return broadcast;
    }
}
