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
 * IntentService that handles load, expand and save intents one at a time on its worker thread.
 * Cancel requests act at once in onStartCommand on the main thread. Status is kept in shared
 * preferences so other components can read it with getStatus without binding, and results go out
 * as local broadcast intents.
 */
public class Shoutcastradio_1581525572_ca5b469888_PlaylistManager extends IntentService {

    /** Action for loading a playlist. */
    private static final String ACTION_LOAD = "com.tellera.radio.guatemala.Shoutcastradio_1581525572_ca5b469888.PlaylistManager.action.LOAD";

    /** Action for expanding a playlist. */
    private static final String ACTION_EXPAND = "com.tellera.radio.guatemala.Shoutcastradio_1581525572_ca5b469888.PlaylistManager.action.EXPAND";

    /** Action for saving a playlist. */
    private static final String ACTION_SAVE = "com.tellera.radio.guatemala.Shoutcastradio_1581525572_ca5b469888.PlaylistManager.action.SAVE";

    /** Action for cancelling loading or expanding a playlist. */
    private static final String ACTION_CANCEL = "com.tellera.radio.guatemala.Shoutcastradio_1581525572_ca5b469888.PlaylistManager.action.CANCEL";

    /** Extra data containing the unique identifier of the playlist. */
    public static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";

    /** Extra data containing the filename of the playlist. */
    private static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";

    /** Extra data containing the maximum age of a valid playlist, in milliseconds. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Extra data containing the resource id of a string array containing files. */
    private static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";

    /** Extra data containing the resource id of a string array containing titles. */
    private static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra data containing the resource id of a string array containing descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra data containing the resource id of a string array containing track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Extra data containing a flag to indicate whether the playlist should be saved after expanding. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The prefix of the broadcast action names. */
    private static final String PREFS_PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525572_ca5b469888.PlaylistManager.";

    /** The name of the preferences in which the status is persisted. */
    private static final String PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525572_ca5b469888.PlaylistManager";

    /** The key for the status value in the preferences. */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /** The status of the current or last playlist task. */
    private volatile PlaylistStatus status;

    /** The broadcaster used to send status update messages. */
    private LocalBroadcastManager broadcaster;

    /** The playlist loader or saver, kept so that it can be cancelled. */
    private volatile Playlist.PlaylistLoader loader;

    /** The playlist expander, kept so that it can be cancelled. */
    private volatile Playlist.PlaylistExpander expander;

    /** Set when a cancel request has been received. */
    private volatile boolean cancelled;

    /** The current playlist. */
    private static Playlist currentPlaylist;

    /**
     * Persists the playlist status in the preferences.
     * 
     * @param key
     *            The preferences key
     * @param newStatus
     *            The playlist status
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        // commit() writes synchronously, so a getStatus call made after setStatus returns sees the
        // new value.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
                e.putString(key, newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Gets the playlist status.
     * 
     * @param context
     *            The context used to read the preferences
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has ever been stored. A stored value must be a
        // PlaylistStatus constant name, because valueOf throws IllegalArgumentException for any
        // other string.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFS_KEY_STATUS)) {
                currentStatus = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN
                                .name()));
            }
        }
        return currentStatus;
    }

    /**
     * Updates the playlist status.
     * 
     * @param newStatus
     *            The playlist status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory field is what broadcastError and the not-loaded broadcast report in
        // EXTRA_STATUS, so it is set along with the stored copy.
        status = newStatus;
        saveStatus(PREFS_KEY_STATUS, newStatus);
    }

    /**
     * Creates an intent to load the specified file.
     * 
     * @param fromContext
     *            Context
     * @param filename
     *            The pathname of the playlist file
     * @return The intent
     */
    static Intent createLoadIntent(Context fromContext, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, so a file loaded through this
        // intent is never reported STALE.
        Intent intent = new Intent(ACTION_LOAD, null, fromContext,
                Shoutcastradio_1581525572_ca5b469888_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Gets the prefix.
     * 
     * @return The prefix
     */
    public static String getPrefix() {
        // The same prefix starts every broadcast action below, so receivers can match on it.
        return PREFS_PREFIX;
    }

    /** The action identifier for loading completion broadcasts. */
    public static final String ACTION_PLAYLIST_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** The action identifier for failure to load broadcasts. */
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFS_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    /** The action identifier for expansion completion broadcasts. */
    static final String ACTION_PLAYLIST_EXPANDED = PREFS_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    /** The action identifier for saving completion broadcasts. */
    static final String ACTION_PLAYLIST_SAVED = PREFS_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** The action identifier for error broadcasts. */
    public static final String ACTION_ERROR = PREFS_PREFIX + "broadcast.ERROR";

    /** The extra data identifier for the status of a broadcast. */
    public static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";

    /**
     * Sets the current playlist.
     * 
     * @param playlist
     *            The playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives each service instance within the process and is what
        // the expand and save actions work on.
        currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist.
     * 
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether a playlist is being loaded or expanded.
     * 
     * @param fromContext
     *            The context
     * @return <code>true</code> if a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper fromContext) {
        // Reads the persisted status rather than the field, so it works from any context even when
        // the service is not running.
        PlaylistStatus status = getStatus(fromContext);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether a playlist is currently expanding.
     * 
     * @param fromContext
     *            The context
     * @return <code>true</code> if a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper fromContext) {
        PlaylistStatus status = getStatus(fromContext);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether a playlist is being saved or expanded.
     * 
     * @param fromContext
     *            The context
     * @return <code>true</code> if a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper fromContext) {
        PlaylistStatus status = getStatus(fromContext);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * IntentService needs a no-argument constructor, and the name is used for its worker thread.
     * The in-memory status starts UNKNOWN; the stored status is left alone until the first
     * setStatus.
     */
    public Shoutcastradio_1581525572_ca5b469888_PlaylistManager() {
        super("Shoutcastradio_1581525572_ca5b469888_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done here rather than in the constructor because getInstance needs a usable Context.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is terminated.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled. Loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Process load a playlist
            if (ACTION_LOAD.equals(action)) {
                // Set before reading, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms (one day) when the extra is absent.
                // createLoadIntent always puts 0, which skips the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty filename reports ERROR_LOADING without touching the loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals makes the result count as cancelled, even if
                    // a playlist was loaded. CANCELLED_LOADING then replaces whatever status
                    // loadPlaylist set.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the intent is handed to broadcaster, so a
                                // receiver calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // A null playlist here leaves the reason in status: STALE, NOT_FOUND
                            // or ERROR_LOADING. Receivers read it from EXTRA_STATUS.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                }
                // Process expand a playlist
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a setCurrentPlaylist call during expansion does not change which
                // playlist this run expands.
                Playlist currentPlaylist = Shoutcastradio_1581525572_ca5b469888_PlaylistManager.currentPlaylist;
                String currentPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                    // Each of the four ids must name a string-array resource. getStringArray
                    // throws Resources.NotFoundException for one that does not, including the
                    // default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename still reads the flag. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(newFilename)) {
                        // A save flag must be set, and filename must be set to save the expanded playlist
                        saveAfterExpanding = intent
                                .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this intent was handled skips the expansion
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy the original playlist info for the expanded playlist
                                expander.description = currentPlaylist.description;
                                expander.notes = currentPlaylist.notes;
                                expander.summary = currentPlaylist.summary;
                                expander.extras = currentPlaylist.extras;
                                // Expand the playlist with the tracks from the resource arrays
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).toPlaylist();
                            }
                        }
                    }
                    // Cancellation seen after expand returns takes precedence over any result.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the expansion was skipped.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist. The static current playlist is replaced
                        // with the expanded one just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Shoutcastradio_1581525572_ca5b469888_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Runs on this same worker thread after the expanded broadcast, so the
                        // status moves from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, newFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, currentPlaylistId);
                    }
                } else {
                    // No current playlist means nothing to expand, so no filename or id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
                // Process save a playlist
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist holds. A null playlist ends in
                // ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
                // Process cancel loading or expanding
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do...the cancel is actioned in onStartCommand() calling stopSelf()
            }
        }
    }

    /**
     * Loads a playlist.
     * 
     * @param jsonFilename
     *            The pathname of the playlist file
     * @param maxAge  maximum age in milliseconds of a valid, non-expired playlist, or 0 to ignore age
     * @return The loaded playlist, or null
     */
    private Playlist loadPlaylist(String jsonFilename, long maxAge) {
        Playlist playlist = null;
        long now;
        // Kept in the field so onStartCommand and onDestroy can cancel it while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // FileNotFoundException must be caught before IOException, its superclass, or
            // NOT_FOUND would never be set.
            try {
                // Taken before load(), so the time spent reading does not count toward the age.
                // Example: maxAge 86,400,000 and a timestamp 25 hours old gives age 90,000,000, so
                // the status is STALE and null is returned. A timestamp in the future (age < 0) is
                // also STALE.
                now = System.currentTimeMillis();
                loader.load(this, jsonFilename);
                // A cancelled or failed load returns null. A cancelled one leaves the status at
                // LOADING; a failed one sets ERROR_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist.
     * 
     * @param playlist
     *            The playlist to be saved
     * @param filename
     *            The pathname of the file in which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Shares the loader field with loading, so a cancel during the save reaches this
            // loader too.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                // The early return means the error path below runs only after a rejected argument
                // or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, (String) null);
    }

    /**
     * Broadcasts a 'playlist saved' message.
     * 
     * @param filename
     *            The filename of the playlist that was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error message.
     * 
     * @param filename
     *            The filename of the playlist
     * @param playlistId
     *            The playlist identifier
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the in-memory status, so callers set the failure status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are added only when non-null, so receivers must allow either to be
        // missing.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /*
     * Called by the system each time a client starts the service by calling startService(Intent)
     * passing the argument in its intent parameter.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the load or
        // expansion already in progress. cancelled is never cleared, so any later load or expand
        // handled by this instance counts as cancelled.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel right away instead of waiting for the queued intents to be handled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels again. Queued intents not yet started
                // are not handled.
                this.stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, and must be called for every action, cancel
        // included.
        return super.onStartCommand(intent, flags, startId);
    }
}
