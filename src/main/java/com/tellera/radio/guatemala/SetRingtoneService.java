/*
 * Runs on the IntentService worker thread: reads the item, asset folder and sound type from the
 * intent, creates a media-store entry flagged for that type, copies the audio bytes into it and
 * makes it the default sound. Android 10 and later let the content resolver create the file from a
 * relative path; older versions write the file in the public directory and register its absolute
 * path. Any IOException or RuntimeException on the way, including one from a missing item, ends in
 * the ERROR broadcast instead of RINGTONE_SET.
 */
package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset under the audio folder, or the file at its URL) into the MediaStore's
 * public ringtones, notifications or alarms folder and makes it the default sound of
 * RINGTONE_TYPE (RingtoneManager's TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 or TYPE_ALARM 4). Reports
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra name and broadcast action the service uses.
     */
    private static final String PREFIX = "com.tellera.radio.guatemala.SetRingtoneService.";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent nothing runs and no broadcast is sent.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            // Any type other than notification or alarm, including an unknown one, goes to the
            // ringtones directory.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = item.uri.split("[?#]")[0];
            name = name.substring(name.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // At most one of the three flags is true, and none is for a type outside 1, 2 and 4.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10 the media store writes the file; before, the app writes it in the
            // public folder and gives its path.
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? this.getContentResolver().openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                uri = this.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Either step can yield null; the stream is closed before the IOException so it is not
            // left open, and the catch below turns it into ERROR.
            if (uri == null || out == null) {
                if (out != null) {
                    out.close();
                }
                throw new IOException("not added to the media store: " + item.uri);
            }
            InputStream in = null;
            try {
                in = item.isAsset()
                        ? this.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                        : new URL(item.uri).openStream();
                byte[] buffer = new byte[16384];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The output is closed even when opening or reading the source fails.
                out.close();
                if (in != null) {
                    in.close();
                }
            }
            // Reached only after the whole copy succeeded, so a failed copy never becomes the
            // default sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        // LocalBroadcastManager matches categories as IntentFilter does, so only receivers whose
        // filter lists CATEGORY_DEFAULT get this.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
