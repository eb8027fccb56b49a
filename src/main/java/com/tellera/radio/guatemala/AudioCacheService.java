/*
 * Runs the app's audio download cache as an Android service that is both started and bound, with
 * one AudioCacheMap current at a time under currentCacheKey and a static registry that finds maps
 * by cache filename. Requests come in as start intents or direct calls. Work goes out by starting
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, and their results come
 * back through four local receivers registered in onCreate. Every item status change stamps
 * lastChangeTime, and a save starts when downloads drain to zero or on destroy if that stamp is
 * newer than the last save.
 */
package com.tellera.radio.guatemala;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Registry from cache filename to map, shared by all instances and the nested receivers. It is
     * created lazily by the first registerCache call with a non-empty key, so getCache returns
     * null until then. ConcurrentHashMap rejects null keys and values, so both are screened before
     * put.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Adds, replaces or removes an entry. A null map removes the key, which makes
     * registerCache(name, null) the cleanup form used after a merge. A null or empty key is
     * ignored and does not create the registry.
     */
    public static void registerCache(String cacheKey, AudioCacheMap cacheMap) {
        if ((cacheKey != null) && (cacheKey.length() > 0)) {
            if (cacheMaps == null) {
                ConcurrentHashMap<String, AudioCacheMap> concurrentHashMap = new ConcurrentHashMap<>();
                cacheMaps = concurrentHashMap;
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(cacheKey, cacheMap);
                }
                else {
                    cacheMaps.remove(cacheKey);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, and when nothing is
     * registered under the key.
     */
    public static AudioCacheMap getCache(String cacheKey) {
        AudioCacheMap out = null;

        if ((cacheKey != null) && (cacheKey.length() > 0) && (cacheMaps != null)) {
            out = cacheMaps.get(cacheKey);
        }

        return out;
    }

    /**
     * Flags in private preferences that cacheKey has no file left to merge, under the prefix
     * notfound_ followed by the key. loadCacheFile reads the same flag and never starts a merge
     * load for a flagged key. apply updates the in-memory preferences at once and writes to disk
     * in the background.
     */
    private static void markNotFound(Context context, String cacheKey) {
        if ((cacheKey != null) && (cacheKey.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Filename of the map in use, empty until setCacheKey selects one. It is the default for
     * LOAD_CACHE and SAVE_CACHE requests and the tag sent with each download request.
     */
    private String currentCacheKey = "";
    /**
     * A cache filename waiting to load until the running save ends. Each saver outcome starts the
     * loader for it and clears it, and startLoader also clears it when that name is loaded
     * directly.
     */
    private String queuedCacheKey = "";
    /**
     * URLs whose download outcome is still expected here. The set is created lazily and set back
     * to null when it empties, so every reader must null-check it, as isPending does.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the save in progress, or empty. startSaving drops a second save for the same name,
     * and the saver receiver only acts on broadcasts for this name.
     */
    private String savingFilename;
    /**
     * Name of the plain load in progress, or empty. startLoader drops a repeat for it, and the
     * loader receiver reports cancels and errors only for this name.
     */
    private String loadingFilename;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Count of downloads behind the foreground notification. showForegroundNotification raises it
     * and each counted terminal outcome lowers it, clamped at zero. At zero the cache is saved and
     * the notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate before any receiver is registered, and used for every registration and
     * outgoing broadcast.
     */
    LocalBroadcastManager localBroadcastManager;
    private CacheStatusListener statusListener;

    /**
     * Registers the map under filename, so getCache(filename) returns it, then starts
     * AudioCacheSaver as a foreground service. A repeat for the name already saving is dropped
     * until a SAVED, CANCELLED or ERROR broadcast for it clears savingFilename. A different name
     * replaces savingFilename, so only the newest save is tracked.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && (!filename.equals(savingFilename))) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, cacheMap);
            saverIntent.putExtra("com.tellera.radio.guatemala.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Starts AudioCacheLoader in plain mode, without MERGE_AND_DELETE, and its outcome reaches
     * AudioCacheLoaderReceiver. A request for the name already loading is dropped. An empty or
     * null name does nothing.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.tellera.radio.guatemala.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);

            // The queued load is now running, so clearing it keeps the saver receiver from
            // starting it a second time.
            if (filename.equals(queuedCacheKey)) {
                queuedCacheKey = "";
            }
        }
    }

    /**
     * Given to each map this service uses. It turns a map's file deletion result into a DELETED
     * broadcast, or into an ERROR broadcast with the localized message naming the file.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
            @Override
            public final void onDeleted(String key, String file, boolean isSuccess) {
                if (isSuccess) {
                    broadcastDeleted(key, file);
                }
                else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
                }
            }
        };

    /**
     * Field initializers run in textual order, so deleteListener is already set here.
     * itemStatusListener is declared below and is still null, which is why onCreate attaches it.
     * onDestroy sets this field to null, so the public accessors check it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Attached as statusListener of every map made current. Each call stamps lastChangeTime, which
     * hasUnsavedChanges compares with lastSaveTime. It then sends a local STATUS_CHANGE broadcast
     * with the enum name and item key, and notifies statusListener if one is set.
     */
    private AudioCacheControl.CacheStatusListener itemStatusListener = new AudioCacheControl.CacheStatusListener() {
            @Override
            public final void onStatusChanged(String cacheKey, CacheItem.CacheStatus status) {
                lastChangeTime = System.currentTimeMillis();

                Intent intent = new Intent();

                intent.setAction("com.tellera.radio.guatemala.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.tellera.radio.guatemala.extra.STATUS", status.name());
                intent.putExtra("com.tellera.radio.guatemala.extra.FILE", cacheKey);

                localBroadcastManager.sendBroadcast(intent);

                if (statusListener != null) {
                    statusListener.onStatusChanged(cacheKey, status);
                }
            }
        };

    /**
     * Prepares the notification channel, makes sure a usable map has the status listener, and
     * registers the four receivers. Each receiver is registered only while its field is null, so
     * one registration exists per receiver until onDestroy clears them.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. The id audio_cache must match the one given to the
        // builder in getNotificationBuilder. Low importance with no lights, vibration or badge
        // keeps progress quiet, and secret visibility hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY instance with a fresh one before listeners
        // are attached to it.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }

        cacheMap.statusListener = itemStatusListener;

        // FileDownloader reports start, progress, completion, cancellation and errors, and all
        // five actions go to one receiver that branches on the action.
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.tellera.radio.guatemala.FileDownloader.broadcast.DOWNLOADED");

            fileDownloaderFilter.addAction("com.tellera.radio.guatemala.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.tellera.radio.guatemala.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.tellera.radio.guatemala.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.tellera.radio.guatemala.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.tellera.radio.guatemala.AudioCacheSaver.broadcast.SAVED");

            saverFilter.addAction("com.tellera.radio.guatemala.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.tellera.radio.guatemala.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save is in progress yet. An empty name never equals a real filename in the
                // receiver's checks.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.tellera.radio.guatemala.AudioCacheLoader.broadcast.LOADED");

            loaderFilter.addAction("com.tellera.radio.guatemala.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.tellera.radio.guatemala.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.tellera.radio.guatemala.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        // AudioCacheUpdater records downloads that finished for a cache file other than the
        // current one, and its results come back here.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.tellera.radio.guatemala.AudioCacheUpdater.broadcast.SAVED");

            updaterFilter.addAction("com.tellera.radio.guatemala.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.tellera.radio.guatemala.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches start requests by action. START and SET_ITEM only make sure the service runs.
     * DOWNLOAD and DELETE go to enqueueDownload and deleteCacheFile. An unknown action is accepted
     * and ignored. START_NOT_STICKY tells the system not to recreate the service after killing it
     * unless new start requests are pending.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();

        if (action.equals("com.tellera.radio.guatemala.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.tellera.radio.guatemala.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.tellera.radio.guatemala.extra.FILENAME");

            // Example: LOAD_CACHE without FILENAME while currentCacheKey is playlist_a loads
            // playlist_a. If both are empty, startLoader gets an empty name and does nothing.
            if (((filename == null) || (filename.length() == 0)) && (currentCacheKey != null) && (currentCacheKey.length() > 0)) {
                filename = currentCacheKey;
            }

            startLoader(filename);
        }
        else if (action.equals("com.tellera.radio.guatemala.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.tellera.radio.guatemala.extra.FILENAME");

            if (((filename == null) || (filename.length() == 0)) && (currentCacheKey != null) && (currentCacheKey.length() > 0)) {
                filename = currentCacheKey;
            }

            // With ONLY_IF_CHANGED the save runs only when lastChangeTime is later than
            // lastSaveTime. Without it, a save starts even if nothing changed, though startSaving
            // still drops an empty name or one already saving.
            boolean onlyIfChanged = intent.getBooleanExtra("com.tellera.radio.guatemala.extra.ONLY_IF_CHANGED", false);

            if (! onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.tellera.radio.guatemala.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.tellera.radio.guatemala.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.tellera.radio.guatemala.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.tellera.radio.guatemala.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.tellera.radio.guatemala.extra.AUTOPLAY", false);
            // The PendingIntent travels with the download and is sent when a completion broadcast
            // carries AUTOPLAY.
            PendingIntent pi = intent.getParcelableExtra("com.tellera.radio.guatemala.extra.AUTOPLAY_INTENT");

            enqueueDownload(fromUri, overwrite, autoplay, pi);
        }
        else if (action.equals("com.tellera.radio.guatemala.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.tellera.radio.guatemala.extra.FROM_URI");

            deleteCacheFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Unregisters the receivers, resets the in-progress names and starts a final save if anything
     * changed. The save must come before cacheMap is nulled, because startSaving needs the map.
     * The listeners are detached afterwards, so a map still held in the static registry no longer
     * calls into this service.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // saverReceiver was unregistered just above, so the outcome of this save reaches no
        // receiver here and does not advance lastSaveTime.
        saveCurrentCache();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Handles AudioCacheLoader outcomes for two kinds of load. Plain loads come from startLoader
     * and are matched against loadingFilename. Merge loads come from loadCacheFile, carry
     * MERGE_AND_DELETE, fold another cache file into the current map and then remove that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.tellera.radio.guatemala.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.tellera.radio.guatemala.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.tellera.radio.guatemala.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // a cache file other than the current one was loaded: merge it with the current cache

                        if ((filename != null) && (filename.length() > 0) && (! filename.equals(currentCacheKey))) {
                            // set current cache and merge with the older one that just was loaded
                            AudioCacheMap loadedMap = AudioCacheService.getCache(filename);

                            // The loaded map is looked up in the registry under the loaded
                            // filename, and nothing happens if none is registered there.
                            if (loadedMap != null) {
                                // The loaded map takes this service's listeners, so its changes
                                // stamp lastChangeTime and its deletions are broadcast.
                                loadedMap.deleteListener = deleteListener;
                                loadedMap.statusListener = itemStatusListener;

                                // The loaded map takes in the entries of the map it replaces,
                                // unless both are the same object. It then becomes current and is
                                // registered under currentCacheKey, so later lookups of the
                                // current key find the merged map.
                                if ((loadedMap != cacheMap) && (cacheMap != null)) {
                                    loadedMap.mergeFrom(cacheMap);
                                }

                                cacheMap = loadedMap;
                                AudioCacheService.registerCache(currentCacheKey, cacheMap);

                                // delete the cache file that was merged
                                File f = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background and its
                                // result is ignored.
                                final String path = f.getAbsolutePath();

                                if (f.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public final void onDeleteFinished(boolean success) {
                                            }
                                        });

                                    task.execute(path);
                                }

                                // Flagging the name keeps loadCacheFile from merging it again,
                                // even if the file delete above fails.
                                markNotFound(AudioCacheService.this, filename);
                                AudioCacheService.registerCache(filename, null); // just for cleanup, it's not supposed to be merged again

                                // The merge changed the current map, so it now counts as unsaved
                                // for the next saveCurrentCache.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // A plain load is applied only for the current key; a load for a key that
                        // has since been replaced is ignored.
                        if (filename.equals(currentCacheKey)) {
                            // selectCache with merge takes the map registered under this key and
                            // folds the current in-memory entries into it, so items added while
                            // the file was loading are kept.
                            selectCache(filename, true);

                            if (filename.equals(queuedCacheKey)) {
                                queuedCacheKey = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.tellera.radio.guatemala.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.tellera.radio.guatemala.extra.FILENAME");

                // Only the tracked plain load is reported. Merge loads never set loadingFilename,
                // so their cancellations are not broadcast.
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.tellera.radio.guatemala.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.tellera.radio.guatemala.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.tellera.radio.guatemala.extra.MERGE_AND_DELETE", false);

                // A merge source with no file is flagged so loadCacheFile skips it from now on.
                // Only a tracked plain load turns into an ERROR broadcast.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.tellera.radio.guatemala.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.tellera.radio.guatemala.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.tellera.radio.guatemala.extra.MERGE_AND_DELETE", false);

                // Errors in merge loads are dropped without marking the key, so a later
                // loadCacheFile tries that file again.
                if (! mergeAndDelete) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes for the save named in savingFilename, and ignores
     * broadcasts for any other name. Every outcome clears savingFilename and then starts the
     * queued load, if any, so that load waits until the save before it has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.tellera.radio.guatemala.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.tellera.radio.guatemala.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFilename))) {
                    // Only a confirmed save advances lastSaveTime, so after a cancel or error
                    // hasUnsavedChanges stays true and the next saveCurrentCache tries again.
                    // Example: a change stamped at 5000 ms and a save confirmed at 6000 ms leave
                    // nothing unsaved until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();

                    broadcast.setAction("com.tellera.radio.guatemala.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.tellera.radio.guatemala.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";

                    if ((queuedCacheKey != null) && (queuedCacheKey.length() > 0)) {
                        startLoader(queuedCacheKey);
                        queuedCacheKey = "";
                    }
                }
            }
            else if ("com.tellera.radio.guatemala.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.tellera.radio.guatemala.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if ((queuedCacheKey != null) && (queuedCacheKey.length() > 0)) {
                        startLoader(queuedCacheKey);
                        queuedCacheKey = "";
                    }
                }
            }
            else if ("com.tellera.radio.guatemala.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.tellera.radio.guatemala.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";

                    if ((queuedCacheKey != null) && (queuedCacheKey.length() > 0)) {
                        startLoader(queuedCacheKey);
                        queuedCacheKey = "";
                    }
                }
            }
        }
    }

    /**
     * Each call counts one more active download and posts the same notification id in the
     * foreground, so all downloads share one notification. The matching decrements happen in the
     * receivers' terminal branches.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Builds the downloading notification once and then reuses it. PROGRESS updates set text and
     * bar on this same builder. enqueueDownload resets only the text, so a newly shown
     * notification can still carry the last progress values.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * lastChangeTime is stamped by status changes and merges, and lastSaveTime by confirmed saves.
     * Both are wall-clock milliseconds starting at zero, so a fresh service has nothing unsaved
     * until something changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file, with the URL
     * in KEY and the file in PATH. SAVED sends the autoplay intent if requested and broadcasts
     * DOWNLOADED. For a URL pending here it also ends the pending entry and lowers
     * activeDownloads. CANCELLED and ERROR only do that bookkeeping, and only for pending URLs.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.tellera.radio.guatemala.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.tellera.radio.guatemala.extra.KEY");

                if ((url != null) && (url.length() > 0)) {
                    String file = intent.getStringExtra("com.tellera.radio.guatemala.extra.PATH");

                    // AUTOPLAY
                    boolean autoplay = intent.getBooleanExtra("com.tellera.radio.guatemala.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.tellera.radio.guatemala.extra.AUTOPLAY_INTENT");

                        if (pi != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException. It is
                                // swallowed so the bookkeeping below still runs.
                                pi.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }

                    // isPending is read before the entry is removed below, and it decides whether
                    // activeDownloads is lowered for this URL.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url, file);

                        activeDownloads -= 1;

                        // Example: with two downloads running, activeDownloads is 2. The first
                        // completion leaves 1 and the notification stays. The second reaches 0,
                        // which starts a save if anything changed and removes the foreground
                        // notification. Clamping at zero keeps an extra decrement from making the
                        // count negative.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(url, file);
                    }
                }
            }
            else if ("com.tellera.radio.guatemala.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.tellera.radio.guatemala.extra.KEY");

                if ((url != null) && (url.length() > 0) && isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads -= 1;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.tellera.radio.guatemala.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.tellera.radio.guatemala.extra.KEY");

                if ((url != null) && (url.length() > 0) && isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads -= 1;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles every FileDownloader broadcast. AUDIO_CACHE_FILENAME names the cache the request was
     * made for. An event is applied to the current map when that name is the current key or when
     * the current map already tracks the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            String target = intent.getStringExtra("com.tellera.radio.guatemala.extra.AUDIO_CACHE_FILENAME");
            // True when the request was made under the current key. Such events lower
            // activeDownloads even when the URL is not pending.
            boolean broadcastToActivities = ((target != null) && (target.equals(currentCacheKey)));

            if ("com.tellera.radio.guatemala.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.tellera.radio.guatemala.extra.FROM_URI");

                if ((from != null) && (from.length() > 0) && (broadcastToActivities || cacheMap.contains(from))) {
                    String to = intent.getStringExtra("com.tellera.radio.guatemala.extra.TO_PATH");

                    // A download started elsewhere becomes pending here too, so its terminal event
                    // updates the pending set. This branch does not raise activeDownloads.
                    cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(from);

                    Intent broadcast = new Intent();

                    broadcast.setAction("com.tellera.radio.guatemala.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.tellera.radio.guatemala.extra.FROM_URI", from);
                    broadcast.putExtra("com.tellera.radio.guatemala.extra.TO_PATH", to);

                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.tellera.radio.guatemala.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.tellera.radio.guatemala.extra.FROM_URI");

                if ((from != null) && (from.length() > 0)) {
                    if (broadcastToActivities || cacheMap.contains(from)) {
                        String to = intent.getStringExtra("com.tellera.radio.guatemala.extra.TO_PATH");

                        // The persisted flag is set before the status change, so the status
                        // listener fires after the item is already marked as persisted.
                        cacheMap.setPersisted(from, true);
                        cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);

                        // AUTOPLAY
                        boolean autoplay = intent.getBooleanExtra("com.tellera.radio.guatemala.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.tellera.radio.guatemala.extra.AUTOPLAY_INTENT");

                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }

                        // countRequest must be read before the URL leaves pendingDownloads below.
                        // Afterwards isPending would be false and the count would not be lowered.
                        boolean countRequest = (broadcastToActivities || isPending(from));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, to);

                        if (countRequest) {
                            activeDownloads -= 1;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs for every download not requested under the current key, including one
                    // the current map also tracks and that was just handled above. The extras are
                    // copied first and then KEY, PATH and the target filename are set explicitly,
                    // overriding any copied values. Results return through
                    // AudioCacheUpdaterReceiver.
                    if (! broadcastToActivities) {
                        // the download belongs to another cache file: let the updater record it there
                        String to = intent.getStringExtra("com.tellera.radio.guatemala.extra.TO_PATH");

                        if ((target != null) && (target.length() > 0) && (from != null) && (from.length() > 0) && (to != null) && (to.length() > 0)) {
                            Intent updaterIntent = new Intent("com.tellera.radio.guatemala.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.tellera.radio.guatemala.extra.AUDIO_CACHE_FILENAME", target);
                            updaterIntent.putExtra("com.tellera.radio.guatemala.extra.KEY", from);
                            updaterIntent.putExtra("com.tellera.radio.guatemala.extra.PATH", to);

                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.tellera.radio.guatemala.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.tellera.radio.guatemala.extra.FROM_URI");

                if ((from != null) && (from.length() > 0) && (broadcastToActivities || cacheMap.contains(from))) {
                    // Byte counts arrive as longs and are narrowed to int for setProgress, so
                    // values above Integer.MAX_VALUE wrap. A total of 0 with indeterminate false
                    // removes the progress bar.
                    int ofWhat = (int)intent.getLongExtra("com.tellera.radio.guatemala.extra.TOTAL_BYTES", 0);
                    int progress = (int)intent.getLongExtra("com.tellera.radio.guatemala.extra.PROGRESS_BYTES", 0);
                    String to = intent.getStringExtra("com.tellera.radio.guatemala.extra.TO_PATH");
                    // The label is the last path segment. Example: /data/cache/audio/track12.mp3
                    // gives track12.mp3, and dir\b.mp3 with only backslashes gives b.mp3. A path
                    // with neither separator keeps the whole string, and a null path gives an
                    // empty label.
                    String label = "";

                    if (to != null) {
                        label = to;
                        int pos = label.lastIndexOf('/');

                        if (pos < 0) {
                            pos = label.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            label = label.substring(pos + 1);
                        }
                    }

                    Notification n = getNotificationBuilder().setContentText(label).setProgress(ofWhat, progress, false).build();

                    // Posted under the foreground notification's id, so it updates that
                    // notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            else if ("com.tellera.radio.guatemala.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.tellera.radio.guatemala.extra.FROM_URI");

                if ((from != null) && (from.length() > 0)) {
                    if (broadcastToActivities || cacheMap.contains(from)) {
                        // Unlike DOWNLOADED, the pending entry is removed only when the request is
                        // counted. For other URLs only the status changes.
                        cacheMap.setStatus(from, CacheItem.CacheStatus.CANCELLED);

                        boolean countRequest = (broadcastToActivities || isPending(from));

                        if (countRequest) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads -= 1;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.tellera.radio.guatemala.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.tellera.radio.guatemala.extra.FROM_URI");

                if ((from != null) && (from.length() > 0)) {
                    if (broadcastToActivities || cacheMap.contains(from)) {
                        cacheMap.setStatus(from, CacheItem.CacheStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.tellera.radio.guatemala.extra.ERROR_MESSAGE");

                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcast = new Intent();

                            broadcast.setAction("com.tellera.radio.guatemala.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The message text goes under ERROR_MESSAGE and the URL under FILE, as
                            // in broadcastErrorMessage.
                            broadcast.putExtra("com.tellera.radio.guatemala.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.tellera.radio.guatemala.extra.FILE", from);

                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            // Without a message, the generic ERROR broadcast has an empty FILE
                            // extra, so listeners cannot tell from it which URL failed.
                            broadcastError();
                        }

                        boolean countRequest = (broadcastToActivities || isPending(from));

                        if (countRequest) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads -= 1;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes cacheKey current. An unknown key gets a new empty map (with merge, the current map is
     * kept), which is registered and then filled by a load. A known map gets this service's
     * listeners and, with merge, receives the entries of the map being replaced.
     */
    private void selectCache(String cacheKey, boolean merge) {
        AudioCacheMap cache = AudioCacheService.getCache(cacheKey);

        if (cache == null) {
            if ((! merge) || (cacheMap == null)) {
                cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            }
            cacheMap.statusListener = itemStatusListener;
            AudioCacheService.registerCache(cacheKey, cacheMap);
            startLoader(cacheKey);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = itemStatusListener;

            if ((merge) && (cacheMap != null) && (cache != cacheMap)) {
                cache.mergeFrom(cacheMap);
            }

            cacheMap = cache;
        }

        // Set on every path, so later downloads and saves use the new key even while its file is
        // still loading.
        currentCacheKey = cacheKey;
    }

    /**
     * Saves the current map under currentCacheKey only if something changed since the last
     * confirmed save. It runs when downloads drain to zero and from onDestroy.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            String filename = currentCacheKey;

            startSaving(filename, cacheMap);
        }
    }

    /**
     * Tells listeners that a download was skipped because the file already exists at path.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.tellera.radio.guatemala.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tellera.radio.guatemala.extra.FROM_URI", from);
        broadcast.putExtra("com.tellera.radio.guatemala.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Example: lastChangeTime 1500 and lastSaveTime 1200 give true. Equal values give false, so a
     * change stamped in the same millisecond as a save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        boolean changed = (lastChangeTime > lastSaveTime);

        return changed;
    }

    /**
     * Skips the hasUnsavedChanges check, leaving only startSaving's own guards. Used by SAVE_CACHE
     * and by setCacheKey before a switch.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Adding a URL twice keeps one entry, so a second terminal event for it finds nothing to
     * remove.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    ////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    ////////////////////////////////

    public final void setItemSize(String cacheKey, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(cacheKey, size);
        }
    }

    public final void setItemSizeAndStatus(String cacheKey, int size, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(cacheKey, size, status);
        }
    }

    /**
     * With no map, as after onDestroy, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String cacheKey) {
        return (cacheMap != null) ? cacheMap.getItem(cacheKey) : CacheItem.empty();
    }

    @Override
    public final void setCacheKey(String cacheKey) {
        // cacheKey must be non-null, an empty key is ignored, and selecting the current key again
        // does nothing. When no key was current, the new key takes over the existing map through a
        // merge, so items added before any key was chosen are kept. Otherwise the outgoing map is
        // registered and saved under its key, and the new key is selected without merge so the two
        // caches stay separate.
        if (cacheKey.length() > 0) {
            if (cacheMap != null) {
                if (cacheKey.equals(currentCacheKey)) {
                    return;
                }

                if ((currentCacheKey == null) || (currentCacheKey.length() <= 0)) {
                    selectCache(cacheKey, true);
                    return;
                }

                // Registering first keeps the outgoing map reachable by name. A later setCacheKey
                // back to it then reuses the map instead of creating a new one and loading the
                // file.
                AudioCacheService.registerCache(currentCacheKey, cacheMap);

                // saveCache ignores hasUnsavedChanges, so a switch always writes the outgoing
                // cache.
                saveCache(currentCacheKey);
            }

            selectCache(cacheKey, false);
        }
    }
    public final boolean isTracked(String cacheKey) {
        return (cacheMap != null) ? cacheMap.contains(cacheKey) : false;
    }

    public final boolean isCached(String cacheKey) {
        return (cacheMap != null) ? cacheMap.isCached(cacheKey) : false;
    }

    /**
     * Returns false for a null URL and when nothing is pending.
     */
    final boolean isPending(String url) {
        return ((pendingDownloads != null) && (url != null) && pendingDownloads.contains(url));
    }

    /**
     * Shorthand for a download without overwrite, autoplay or autoplay intent.
     */
    public final boolean download(String url) {
        return enqueueDownload(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or handed to the
     * downloader. It returns false for an empty URL, a missing map, or no connectivity. The
     * foreground notification is shown only when the URL is handed to the downloader.
     */
    public final boolean enqueueDownload(final String url, final boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent) {
        // A pending URL returns true at once, before the map is checked, so a repeat starts no
        // second download and does not raise activeDownloads.
        if (isPending(url)) {
            return true;
        }

        String fileLabel = "";

        boolean result = false;

        if ((cacheMap != null) && (url != null) && (url.length() > 0)) {
            if (! overwrite && cacheMap.isCached(url)) {
                // The same file was previously downloaded.
                String path = cacheMap.getFilePath(url);
                File file = new File(path);

                // A cached entry whose file is gone leaves result false, so the URL is downloaded
                // again below.
                if (file.exists()) {
                    // the file really exists
                    result = true;

                    // broadcast even if the download was skipped.
                    cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(url, path);
                }
            }

            if (! result) {
                // Without connectivity nothing is queued and the item status is left unchanged.
                if (! ConnectivityUtil.isAvailable()) {
                    result = false;
                }
                else {
                    cacheMap.setStatus(url, CacheItem.CacheStatus.QUEUED);

                    // The directory is created on demand. mkdirs does nothing if it already
                    // exists, and its result is not checked.
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();
                    // A new file name is generated and stored on the item before the path is read
                    // below, so TO_PATH points at that new name.
                    String file = cacheMap.createFileName(url);
                    cacheMap.setFileName(url, file);

                    Intent downloaderIntent = new Intent(this, FileDownloader.class);

                    downloaderIntent.putExtra("com.tellera.radio.guatemala.extra.FROM_URI", url);
                    downloaderIntent.putExtra("com.tellera.radio.guatemala.extra.TO_PATH", cacheMap.getFilePath(url));
                    downloaderIntent.putExtra("com.tellera.radio.guatemala.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.tellera.radio.guatemala.extra.AUTOPLAY", autoplay);
                    // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME extra of each
                    // downloader broadcast with the current key to decide whether an event belongs
                    // to the current cache.
                    downloaderIntent.putExtra("com.tellera.radio.guatemala.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                    downloaderIntent.putExtra("com.tellera.radio.guatemala.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        downloaderIntent.putExtra("com.tellera.radio.guatemala.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader always gets OVERWRITE false. The overwrite parameter only
                    // decides whether the already-cached shortcut above is skipped.
                    downloaderIntent.putExtra("com.tellera.radio.guatemala.extra.OVERWRITE", false);

                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");

                    downloaderIntent.putStringArrayListExtra("com.tellera.radio.guatemala.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                    // fileLabel is still empty here, and PROGRESS broadcasts fill in the file name
                    // later.
                    showForegroundNotification(getNotificationBuilder().setContentText(fileLabel).build());

                    startService(downloaderIntent);
                    result = true;

                    // Together with the raised count, this pending entry pairs with one decrement
                    // from the terminal broadcast for this URL.
                    addPendingDownload(url);
                }
            }
        }

        return result;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request, and other statuses are ignored. The
     * outcome arrives later as a FileDownloader CANCELLED broadcast, which updates the status and
     * counts.
     */
    public final void cancelDownload(String url) {
        if ((cacheMap != null) && (url != null) && (url.length() > 0)) {
            CacheItem.CacheStatus status = cacheMap.getStatus(url);

            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)){
                Intent intent = new Intent("com.tellera.radio.guatemala.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.tellera.radio.guatemala.extra.FROM_URI", url);

                intent.putExtra("com.tellera.radio.guatemala.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.tellera.radio.guatemala.extra.AUDIO_CACHE_FILENAME", currentCacheKey);

                startService(intent);
            }
        }
    }

    /**
     * Returns true once a delete is under way or the entry was already without a file. Returns
     * false when there is no map, the URL is empty, there is no connectivity, or the item is not
     * cached. The persisted flag and status change only after the background delete finishes,
     * followed by DELETED or ERROR. An entry whose file is already gone is updated at once with no
     * broadcast.
     */
    public final boolean deleteCacheFile(String url) {
        if ((cacheMap != null) && (url != null) && (url.length() > 0) && ConnectivityUtil.isAvailable() && cacheMap.isCached(url)) {
            final String path = cacheMap.getFilePath(url);

            // An empty path still leads to true below, without changing the item.
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);

                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onDeleteFinished(boolean success) {
                                if (success) {
                                    // set internal cache status

                                    cacheMap.setPersisted(url, false);
                                    cacheMap.setStatus(url, CacheItem.CacheStatus.READY);

                                    // broadcast the deletion
                                    broadcastDeleted(url, path);
                                }
                                else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                    task.execute(path);
                }
                else {
                    // file does not exist
                    cacheMap.setPersisted(url, false);
                    cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                }
            }

            return true;
        }

        return false;
    }

    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    public final String getFilePath(String url) {
        return (cacheMap != null) ? cacheMap.getFilePath(url) : "";
    }

    public final String getFileName(String url) {
        return (cacheMap != null) ? cacheMap.getFileName(url) : "";
    }

    public final void setItemStatus(String cacheKey, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(cacheKey, status);
        }
    }

    public final void setItemPersisted(String cacheKey, boolean persisted) {
        if (cacheMap != null) {
            cacheMap.setPersisted(cacheKey, persisted);
        }
    }

    /**
     * Starts a merge load of another cache file into the current map, and cacheKey must be
     * non-null. Skips the current key and keys flagged by markNotFound. It starts AudioCacheLoader
     * directly rather than through startLoader, so loadingFilename stays unset and only the
     * MERGE_AND_DELETE branches of the loader receiver react.
     */
    public final void loadCacheFile(String cacheKey) {
        if (cacheKey.length() > 0) {
            boolean notFound = false;

            if (cacheKey.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + cacheKey, false);
                }
            }

            if ((! notFound) && (! cacheKey.equals(currentCacheKey))) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

                loaderIntent.putExtra("com.tellera.radio.guatemala.extra.FILENAME", cacheKey);
                loaderIntent.putExtra("com.tellera.radio.guatemala.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Also sent through deleteListener when a map reports that it deleted an item's file.
     */
    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.tellera.radio.guatemala.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tellera.radio.guatemala.extra.FROM_URI", key);
        broadcast.putExtra("com.tellera.radio.guatemala.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.tellera.radio.guatemala.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tellera.radio.guatemala.extra.FROM_URI", key);
        broadcast.putExtra("com.tellera.radio.guatemala.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after a plain load of the current key and after a merge, with the loaded filename in
     * FILENAME.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.tellera.radio.guatemala.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tellera.radio.guatemala.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.tellera.radio.guatemala.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tellera.radio.guatemala.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error for failures that carry no message, with an empty FILE extra.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();

        broadcast.setAction("com.tellera.radio.guatemala.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tellera.radio.guatemala.extra.FILE", "");

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Uses the same action as broadcastError, so listeners tell the two apart by whether
     * ERROR_MESSAGE is present.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.tellera.radio.guatemala.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tellera.radio.guatemala.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.tellera.radio.guatemala.extra.FILE", key);

        localBroadcastManager.sendBroadcast(broadcast);
    }
}
