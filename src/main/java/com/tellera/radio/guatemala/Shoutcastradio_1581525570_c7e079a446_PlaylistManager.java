/*
 * Runs playlist work on a background queue: LOAD reads a playlist file, EXPAND builds a fuller
 * playlist from the shared one plus four string-array resources, and SAVE writes the shared
 * playlist to a file. onHandleIntent dispatches each queued intent by action. Each action records
 * its progress through setStatus, which keeps the status in a volatile field and also commits it
 * to private shared preferences, so static helpers such as readStatus and isLoading can query it
 * from other components. Results go out as local broadcasts carrying the file name, playlist id or
 * status name. Loaded or expanded playlists are kept in the static sharedPlaylist for later EXPAND
 * and SAVE requests. CANCEL is handled in onStartCommand, which sets volatile flags that the
 * worker thread checks after loading or expanding.
 */
package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1581525570_c7e079a446_PlaylistManager
extends IntentService {
    /**
     * Holds the last loaded or expanded playlist. It is static, so it outlives a single service
     * instance and is returned to callers of getSharedPlaylist. EXPAND and SAVE read it as their
     * input.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. Both cancel whichever loader or expander the worker last stored
     * here.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL in onStartCommand. The worker checks it after loading and before expanding.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    public Shoutcastradio_1581525570_c7e079a446_PlaylistManager() {
        super("Shoutcastradio_1581525570_c7e079a446_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist. Without this extra, onHandleIntent would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.tellera.radio.guatemala.Shoutcastradio_1581525570_c7e079a446.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1581525570_c7e079a446_PlaylistManager.class);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Opens the file through a new loader and rejects it if the loader was cancelled, failed or
     * the file is out of date. Otherwise it reads the file, marks the status FRESH and tells
     * AudioService before returning the playlist. Every rejection or exception returns null and
     * leaves the reason in status: NOT_FOUND, STALE, ERROR_LOADING, or LOADING still set when the
     * loader was only cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before opening, so a CANCEL arriving on the main thread can mark
        // this loader cancelled while it runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) return null;
        try {
            // Taken before open, so the age is measured from the start of the request rather than
            // from after the file was opened.
            long now = System.currentTimeMillis();
            this.loader.open(this, fileName);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: with the default limit of 86400000 ms, a file stamped 90000000 ms before
            // now is STALE. A limit of 0 or less skips the check entirely.
            long age = now - this.loader.timestamp;
            // a positive maximum age rejects playlists that are too old or dated in the future
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = this.loader.read(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, inside loadPlaylist, before onHandleIntent runs its
            // cancel check or sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus from any context, or UNKNOWN if none was ever
     * stored. Mode 0 is MODE_PRIVATE, and the preferences name must match the one used in
     * saveStatus. A stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525570_c7e079a446.PlaylistManager", 0);
        if (sharedPreferences == null) return playlistStatus;
        if (!sharedPreferences.contains("STATUS")) return playlistStatus;
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
    }

    public static String getPrefix() {
        return "com.tellera.radio.guatemala.Shoutcastradio_1581525570_c7e079a446.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader wrapping it and announces the outcome: PLAYLIST_SAVED
     * on success. A null playlist, a null or empty file name, or an IOException instead sets
     * ERROR_SAVING and sends an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field, but onDestroy does not cancel the loader while status is
        // SAVING, so a write in progress is left to finish.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
    }

    /**
     * Updates both the field and the preferences copy, so the worker's broadcasts and the static
     * readStatus queries agree. Because saveStatus uses commit, the write is synchronous and the
     * new value is in place once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.saveStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525570_c7e079a446.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * If the preferences or the editor are unavailable, nothing is persisted and only the
     * in-memory status changes.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525570_c7e079a446.PlaylistManager", 0);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString(key, playlistStatus.name());
        editor.commit();
    }

    /**
     * Sends ERROR with the current status name, so receivers can tell failure kinds apart by
     * STATUS. The file name and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525570_c7e079a446.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Shoutcastradio_1581525570_c7e079a446_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too, so this returns true for either LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Shoutcastradio_1581525570_c7e079a446_PlaylistManager.readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING) return true;
        if (playlistStatus != PlaylistStatus.EXPANDING) return false;
        return true;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Shoutcastradio_1581525570_c7e079a446_PlaylistManager.readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING) return true;
        if (playlistStatus != PlaylistStatus.EXPANDING) return false;
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast path sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance((Context)this);
    }

    @Override
    public void onDestroy() {
        // A running loader is cancelled by setting its state directly, except while saving, so a
        // write is not cut off. A running expander is cancelled through cancel().
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isStarted() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.tellera.radio.guatemala.Shoutcastradio_1581525570_c7e079a446.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
            // Intents built without this extra get a one-day limit of 86400000 ms.
            long maxAgeMillis = intent.getLongExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // Cancellation wins over the load result: even a playlist that was read successfully
            // is dropped and reported as CANCELLED_LOADING when CANCEL arrived meanwhile.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                if (playlist == null) return;
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525570_c7e079a446.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Published before the broadcast is sent, so receivers that call getSharedPlaylist
                // see this playlist.
                Shoutcastradio_1581525570_c7e079a446_PlaylistManager.setSharedPlaylist(playlist);
                loadedIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            // Reached when loadPlaylist returned null without a cancel. STATUS then gives the
            // reason, for example NOT_FOUND for a missing file or STALE for an out-of-date one.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525570_c7e079a446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        } else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525570_c7e079a446.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the playlist left by a previous LOAD or EXPAND. Without one,
            // it fails at once with ERROR_EXPANDING.
            Playlist source = sharedPlaylist;
            if (source == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // All four resource ids must be supplied. Each defaults to 0, which getStringArray
            // cannot resolve and answers with Resources.NotFoundException.
            int filesResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFileName = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
            // Saving needs the flag and a file name other than the empty string. A missing (null)
            // name passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, source.id);
                playlist = null;
                return;
            } else if (source != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // Keeps the source's id and title, and the lines below copy its author,
                    // description, image URL and genre. The expanded playlist therefore carries
                    // the source metadata, while its tracks come from the four arrays.
                    this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        playlistExpander.author = source.author;
                        playlistExpander.description = source.description;
                        playlistExpander.imageUrl = source.imageUrl;
                        playlistExpander.genre = source.genre;
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }
            // Checked after expand returns, so a cancel delivered during expansion discards the
            // result.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService hears of the playlist before the shared copy is replaced and
                // PLAYLIST_EXPANDED is sent.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent playlistExpanded = new Intent();
                    playlistExpanded.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525570_c7e079a446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistExpanded.addCategory("android.intent.category.DEFAULT");
                    Shoutcastradio_1581525570_c7e079a446_PlaylistManager.setSharedPlaylist(playlist);
                    playlistExpanded.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(playlistExpanded);
                }
                if (saveAfterExpanding) {
                    // Runs in the same worker call, so the status moves from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    this.savePlaylist(playlist, saveFileName);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        } else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525570_c7e079a446.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is currently shared. If none has been loaded or expanded,
            // savePlaylist reports ERROR_SAVING.
            this.savePlaylist(Shoutcastradio_1581525570_c7e079a446_PlaylistManager.getSharedPlaylist(), intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME"));
        } else {
            "com.tellera.radio.guatemala.Shoutcastradio_1581525570_c7e079a446.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread, before the intent is queued, because
        // onHandleIntent would only reach it after the current job finished. The queued copy later
        // passes through onHandleIntent without effect.
        if (intent != null && "com.tellera.radio.guatemala.Shoutcastradio_1581525570_c7e079a446.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // After stopSelf, onDestroy runs its own cancellation of any loader or expander still
            // started or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
