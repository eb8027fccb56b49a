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

/**
 * PlaylistManager is used to load or expand a playlist. It can also save an expanded playlist to a file.
 *
 * Actions are sent with names built from {@link #getActionPrefix()}: "action.LOAD", "action.EXPAND",
 * "action.SAVE" and "action.CANCEL". Cancelling is handled in {@link #onStartCommand(Intent, int, int)}.
 *
 * PlaylistManager communicates via local broadcasts with the activities that interact with the expansion,
 * saving or loading of a playlist: "broadcast.PLAYLIST_LOADED", "broadcast.PLAYLIST_EXPANDED",
 * "broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_NOT_LOADED" and "broadcast.ERROR".
 * The current status is also stored in the shared preferences, see {@link #readStatus(ContextWrapper)}.
 */
public class Shoutcastradio_1581525565_ac275f371e_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread in onDestroy() and
     * broadcastError(), hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Current status of the file/playlist loading, expansion or saving.
    /**
     * Only ever set to true, in onStartCommand(). It stays true for the life of this service
     * instance, so every later LOAD or EXPAND handled by it reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster; // Broadcaster for UI interaction via local intents

    private volatile Playlist.PlaylistLoader loader; // Volatile since it can be accessed by onDestroy or main tread
    private volatile Playlist.PlaylistExpander expander; // Volatile since it can be accessed by onDestroy or main tread

    /**
     * Static, so it is shared by all callers and outlives a single service instance for as long as
     * the process lives.
     */
    private static Playlist currentPlaylist;

    public Shoutcastradio_1581525565_ac275f371e_PlaylistManager() {
        super("Shoutcastradio_1581525565_ac275f371e_PlaylistManager");
    }

    /**
     * Action strings are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL"; broadcasts use "broadcast.*".
     */
    public static String getActionPrefix() {
        return "com.tellera.radio.guatemala.Shoutcastradio_1581525565_ac275f371e.PlaylistManager.";
    }

    /**
     * MAX_AGE_MILLISECS is 0 here, which turns off the age check in loadPlaylist(). A LOAD intent
     * without this extra gets the 24 hour default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("com.tellera.radio.guatemala.Shoutcastradio_1581525565_ac275f371e.PlaylistManager.action.LOAD",
                null, context, Shoutcastradio_1581525565_ac275f371e_PlaylistManager.class);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Also true while EXPANDING. All these checks read the last value persisted by setStatus(),
     * which survives a process restart.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // SAVING and EXPANDING both count as saving.
        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.tellera.radio.guatemala.Shoutcastradio_1581525565_ac275f371e.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf() throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Load the play list from the specified file.
     * @param filename Name of the file to read.
     * @param maxAgeMillisecs Maximum allowed age of the file.
     * @return The playlist read from the file or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before open(), so the age is measured from the start of the load.
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was cancelled, null is returned and the status stays as the
                // caller left it (LOADING).
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = currentTime - loader.lastModified;
                    // A non-positive maxAgeMillisecs skips the check. Example: with max 86,400,000
                    // (24 h) and a file modified 25 h ago, age 90,000,000 is over the max, so it
                    // is STALE. A negative age (modified in the future) is also stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // stale file
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // file is new enough
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before any broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save a playlist to file.
     * @param playlist The playlist to be saved.
     * @param filename   The file to save to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // On null or empty input no loader is created. The error broadcast may carry no filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader lets CANCEL reach the saving loader. onDestroy() leaves it running
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // succeeded
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves this instance; the preference serves readStatus() callers in other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /** Notifies the caller that PlaylistManager has saved the specified playlist file. */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525565_ac275f371e.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Save the playlist status.
     * @param tag   Name of the setting to save.
     * @param value Value of the setting to save.
     */
    private void saveStatus(String tag, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                "com.tellera.radio.guatemala.Shoutcastradio_1581525565_ac275f371e.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(tag, value.name());
                // commit() writes synchronously, which this worker thread can afford. The status
                // is on disk before the following broadcast.
                editor.commit();
            }
        }
    }

    /** Notifies the caller that an error has occurred during loading, expanding or saving a playlist.
     * The caller should first check the status and then the playlist id.
     * @param filename The playlist file that PlaylistManager could not load or save to.
     * @param playlistId The playlist that PlaylistManager could not expand.
     * */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525565_ac275f371e.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells the receiver which step failed (e.g. NOT_FOUND, ERROR_SAVING,
        // CANCELLED_EXPANDING).
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so an in-progress save runs to the end.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called from the worker thread to handle each incoming Intent.
     * Take play list actions from the Intent and process them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.tellera.radio.guatemala.Shoutcastradio_1581525565_ac275f371e.PlaylistManager.action.LOAD".equals(action)) {
                // read the playlist from file
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
                // The default 24 * 3600 * 1000 = 86,400,000 ms (24 h) fits in an int before
                // widening. It applies only when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after the load, so a cancelled load sends ERROR, not
                // PLAYLIST_LOADED, even when the file was read.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Null covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader. The STATUS
                // extra tells which.
                if (playlist == null) {
                    Intent notloadedIntent = new Intent();
                    notloadedIntent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525565_ac275f371e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notloadedIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", status.name());
                    notloadedIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
                    // Send status not the list to the UI so the UI can act accordingly.
                    broadcaster.sendBroadcast(notloadedIntent);
                    return;
                }

                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525565_ac275f371e.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting, so receivers calling getCurrentPlaylist() get the
                    // new list.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                    // notify main thread about current playlist
                    broadcaster.sendBroadcast(loadedIntent);
                }
            } else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525565_ac275f371e.PlaylistManager.action.EXPAND".equals(action)) {
                // expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot so a concurrent setCurrentPlaylist() cannot change the base
                // mid-expansion.
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.playlistId;
                    // A missing resource id extra defaults to 0, which is not a valid resource id,
                    // so getStringArray() below throws Resources.NotFoundException.
                    final int filesId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist() then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.playlistId);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Expand the list
                            expander = new Playlist.PlaylistExpander(basePlaylist.playlistId, basePlaylist.key);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(typesId);
                                // Copy playlist attributes from the base to the new list
                                expander.name = basePlaylist.name;
                                expander.description = basePlaylist.description;
                                expander.url = basePlaylist.url;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expandedPlaylist = expander.
                                        setTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                    // Checked after build(), so a cancel during expansion sends an error instead
                    // of PLAYLIST_EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525565_ac275f371e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded list via
                            // getCurrentPlaylist().
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                            // Send status not the list to the UI so the UI can act accordingly.
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving follows the broadcast, so the status goes EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525565_ac275f371e.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist() turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525565_ac275f371e.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand by the calling thread.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
     * waiting behind queued work. stopSelf() without an id stops the service even with intents
     * still queued, and those are not handled. The CANCEL intent itself still reaches
     * onHandleIntent(), where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set cancelled from the calling thread
        if (intent != null && "com.tellera.radio.guatemala.Shoutcastradio_1581525565_ac275f371e.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Signal the loader/expander that its started work should be cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
