/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Load, expand and save record each
 * PlaylistStatus change in memory and under the "STATUS" preference key. Other components can
 * therefore query progress through readStatus and the is... helpers, and broadcastError copies the
 * in-memory status into its error broadcast. A successful load or expansion replaces the static
 * current playlist, which later expand and save requests read, so an expand normally follows a
 * load. Cancel requests skip the queue in onStartCommand and set flags that the worker checks
 * between steps.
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

/**
 * A service that loads, expands and saves playlists in the background.
 */
public class Shoutcastradio_1581525567_973ba9e65f_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; within this class it is replaced only after a
     * successful load or expansion.
     */
    private static Playlist _currentPlaylist;

    /**
     * Created in onCreate; every broadcast in this class goes through it, so none can be sent
     * before onCreate has run.
     */
    private LocalBroadcastManager _broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark it cancelled
     * while the worker thread uses it; each load and each save replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader _loader;
    /**
     * Replaced on each expansion with a current playlist, and cancelled from the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander _expander;

    /**
     * Set only in onStartCommand on a cancel request and never cleared in this class. Once set,
     * every later load on this instance ends as CANCELLED_LOADING, and every later expand that has
     * a current playlist ends as CANCELLED_EXPANDING.
     */
    private volatile boolean _cancelled;
    /**
     * In-memory copy of the last status written by setStatus. broadcastError and the not-loaded
     * broadcast send its name, so setStatus must be called before either of them.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;

    public static String getPreferencesName() {
        return "com.tellera.radio.guatemala.Shoutcastradio_1581525567_973ba9e65f.PlaylistManager.";
    }

    // ================
    // Playlist loading
    // ================

    /** Action that causes the loading of a playlist. */
    private static final String ACTION_LOAD =
        "com.tellera.radio.guatemala.Shoutcastradio_1581525567_973ba9e65f.PlaylistManager.action.LOAD";

    /**
     * Shared by load, expand-and-save and save requests, and echoed back in loaded, not-loaded,
     * saved and error broadcasts.
     */
    private static final String EXTRA_FILENAME =
        "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds; 0 turns off the age check, and when the extra is
     * absent onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Creates an intent for this service that loads the given playlist file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Shoutcastradio_1581525567_973ba9e65f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist skip its staleness check, so a saved playlist of
        // any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.tellera.radio.guatemala.Shoutcastradio_1581525567_973ba9e65f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.tellera.radio.guatemala.Shoutcastradio_1581525567_973ba9e65f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carried by loaded and expanded broadcasts and by error broadcasts raised during expansion.
     */
    static final String EXTRA_PLAYLIST_ID =
        "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds the PlaylistStatus name current when an error or not-loaded broadcast was sent.
     */
    static final String EXTRA_STATUS =
        "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_ERROR =
        "com.tellera.radio.guatemala.Shoutcastradio_1581525567_973ba9e65f.PlaylistManager.broadcast.ERROR";

    /** Loads a playlist from internal storage. */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Every failure path returns null: a cancelled or unfinished load, a stale or missing
        // file, or a read error. The caller can tell them apart only through _status, which each
        // path sets except the cancelled or unfinished one.
        Playlist playlist = null;

        _loader = new Playlist.PlaylistLoader();
        if (_loader == null) return playlist;

        try {
            // Taken before loading, so the time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();

            // Start loading the playlist.
            _loader.load(this, filename);
            // A loader that was cancelled from the main thread or did not finish leaves the status
            // at LOADING and yields null.
            if (_loader.isCancelled() || !_loader.isDone()) return playlist;

            // Reject a playlist that is older than the allowed age.
            long playlistAge = now - _loader.loadedAt;
            // Example: with the default limit of 86,400,000 ms, a file stamped two days earlier
            // has an age of 172,800,000 and is STALE. A loadedAt in the future gives a negative
            // age and is rejected as well, while a maxAge of 0 or less accepts any age.
            if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Get the loaded playlist.
            playlist = _loader.getPlaylist(this);

            // The audio service is told of the playlist here, before onHandleIntent checks for
            // cancellation, so it can receive a playlist whose load is then broadcast as
            // cancelled.
            setStatus(PlaylistStatus.FRESH);

            // Tell the audio service that the playlist has been loaded.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException ex) {
            // A missing file is reported as NOT_FOUND with no stack trace; onHandleIntent then
            // sends PLAYLIST_NOT_LOADED carrying that status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /** Read the status of the playlist loader from the shared preferences */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when nothing has been stored yet. Otherwise valueOf converts the stored
        // name back, and it accepts only exact PlaylistStatus names such as those storeStatus
        // writes.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Must name the same preference file as storeStatus, or the status written by the service
        // is not seen here.
        SharedPreferences settings = contextWrapper.getSharedPreferences(
            "com.tellera.radio.guatemala.Shoutcastradio_1581525567_973ba9e65f.PlaylistManager", 0);

        if (settings != null && settings.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }


    // ================
    // Playlist saving
    // ================

    /** Action that causes the saving of a playlist. */
    private static final String ACTION_SAVE =
        "com.tellera.radio.guatemala.Shoutcastradio_1581525567_973ba9e65f.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.tellera.radio.guatemala.Shoutcastradio_1581525567_973ba9e65f.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Read by expand and save requests; it is null until a load or expansion succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return _currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        _currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast, before anything is written. Otherwise a new loader wraps the playlist and writes
     * it: success sets SAVED and sends PLAYLIST_SAVED, while an IOException sets ERROR_SAVING and
     * sends an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null );
            return;
        }

        // While SAVING is stored, onDestroy leaves the loader alone, so a save under way is not
        // marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        
        _loader = new Playlist.PlaylistLoader(playlist);
        if (_loader == null) return;

        try {
            _loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // Notify any listeners that the playlist has been saved.
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        _broadcastManager.sendBroadcast(broadcast);
    }

    // ==================
    // Playlist expanding
    // ==================

    /** Action that causes the expansion of the current playlist. */
    private static final String ACTION_EXPAND =
        "com.tellera.radio.guatemala.Shoutcastradio_1581525567_973ba9e65f.PlaylistManager.action.EXPAND";
    
    // Extra information:

    /** Resource id of the string array with the track files. */
    private static final String EXTRA_FILES_RES_ID =
        "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";

    /** Resource id of the string array with the track titles. */
    private static final String EXTRA_TITLES_RES_ID =
        "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";

    /** Resource id of the string array with the track descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Resource id of the string array with the track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Indicates whether the expanded playlist should be saved afterwards */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.tellera.radio.guatemala.Shoutcastradio_1581525567_973ba9e65f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // ======================
    // Playlist cancellation
    // ======================

    /** Action that causes:
     *    1. Any background worker thread to be cancelled.
     *    2. Any queued operations to be abandoned.
     */
    private static final String ACTION_CANCEL =
        "com.tellera.radio.guatemala.Shoutcastradio_1581525567_973ba9e65f.PlaylistManager.action.CANCEL";

    // =================
    // Utility functions
    // =================

    /** Store playlist status in the shared preferences */
    private void storeStatus(String key, PlaylistStatus value) {
        // commit writes synchronously on the calling thread, so readStatus elsewhere in the app
        // sees the new value once setStatus returns.
        SharedPreferences settings = this.getSharedPreferences(
            "com.tellera.radio.guatemala.Shoutcastradio_1581525567_973ba9e65f.PlaylistManager", 0);

        if (settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null ) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change in this class goes through here, keeping the in-memory and persisted
     * copies equal.
     */
    private void setStatus(PlaylistStatus event) {
        String key = "STATUS";
        _status = event;
        storeStatus(key, event);
    }

    /**
     * A null filename or playlistId is left out of the broadcast, while the status extra always
     * comes from _status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Shoutcastradio_1581525567_973ba9e65f_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Shoutcastradio_1581525567_973ba9e65f_PlaylistManager.EXTRA_STATUS, _status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        _broadcastManager.sendBroadcast(broadcast);
    }



    // ================
    // Natural methods
    // ================

     public Shoutcastradio_1581525567_973ba9e65f_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Shoutcastradio_1581525567_973ba9e65f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast path uses
        // _broadcastManager.
        _broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any work that is still in progress.
        if (_status != PlaylistStatus.SAVING
            && _loader != null && (_loader.isLoading() || _loader.isSaving()) ) {
            // The SAVING check lets a save that is under way finish rather than being cancelled
            // when the service is destroyed.
            _loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // The expander is cancelled when it is running or already done.
        if (_expander != null && (_expander.isRunning() || _expander.isDone())) {
            _expander.cancel();
       }
       super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation, so isLoadingOrExpanding reports the request
            // while it runs.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 1000*60*60*24 = 86,400,000 ms, one day;
            // createLoadIntent always sends 0 instead.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            // A missing or empty filename fails with ERROR_LOADING before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null );
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load, because onStartCommand can set these flags on the main
            // thread while loadPlaylist runs; a playlist already handed to AudioService is not
            // withdrawn.
            if (_cancelled || (_loader != null && _loader.isCancelled()) || (_expander != null && _expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                // Notify any listeners that the playlist has been loaded.
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before broadcasting, so receivers that call
                    // getCurrentPlaylist see the new one.
                    _currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    _broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // Notify any listeners that the playlist was not loaded.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status was set by loadPlaylist and gives receivers the reason, for example
                // STALE or NOT_FOUND.
                broadcast.putExtra(Shoutcastradio_1581525567_973ba9e65f_PlaylistManager.EXTRA_STATUS, _status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                _broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on the static current playlist, so a load or setCurrentPlaylist must
            // come first; with none, it ends as ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = currentPlaylist.id;

            // A missing resource id extra reads as 0, which Android never assigns to a resource,
            // so callers must send all four ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving afterwards needs both the flag and a filename that is not empty. A null
            // filename still passes this test and then fails in savePlaylist with ERROR_SAVING.
            final boolean saveAfter = !"".equals(filename)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;

            // A cancel received earlier stops the expansion before any resources are read.
            if (_cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                Resources res = getResources();

                if (res != null) {
                    _expander  = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                    if (_expander != null) {
	                    // The expander takes two inputs: its fields get the current playlist's
	                    // source arrays, and the arrays read from the request's resource ids pass
	                    // through withArrays before build produces the expanded playlist.
	                    String[] files = res.getStringArray(filesResId);
	                    String[] titles = res.getStringArray(titlesResId);
	                    String[] description = res.getStringArray(descriptionsResId);
	                    String[] trackType = res.getStringArray(trackTypesResId);
	                    _expander.files = currentPlaylist.sourceFiles;
	                    _expander.descriptions = currentPlaylist.sourceDescriptions;
	                    _expander.titles = currentPlaylist.sourceTitles;
	                    _expander.trackTypes = currentPlaylist.sourceTrackTypes;
	                    playlist = _expander.withArrays(files, titles, description, trackType).build();
                    }
                }
            }

            // A cancel that arrives during build outranks a built playlist, so the result is
            // discarded.
            if (_expander != null && _expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                // The optional save below then moves the status on to SAVING, and to SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                // Tell the audio service that the playlist has been expanded.
                AudioService.onPlaylistExpanded(playlist);
                
                // Notify any listeners that the playlist has been expanded.
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // As with loading, the static playlist is replaced before receivers are told.
                    _currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    _broadcastManager.sendBroadcast(broadcast);
                }

                // Save the expanded playlist if that was asked for.
                if (saveAfter ) {
                    // The expanded playlist is saved directly rather than read back from the
                    // static field.
                    savePlaylist(playlist, filename);
                }
            } else {
                // Reached when no playlist was built, such as when getResources returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist; the save writes whatever playlist
            // is current when this intent is dequeued.
            setStatus(PlaylistStatus.SAVING);

            final Playlist currentPlaylist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(Shoutcastradio_1581525567_973ba9e65f_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    // =======================
    // Wait and interrupt code 
    // =======================

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // the work in progress instead of waiting behind it; the worker's checks after loading and
        // around expansion see these flags.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            _cancelled = true;
            if (_loader != null) {
                _loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (_expander != null) {
                _expander.cancel();
            }
            // Give up on the commands that aren't currently being executed.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These helpers read the persisted status, so any component with a ContextWrapper can query
     * progress without reaching the service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An unfinished load that was not cancelled leaves LOADING stored, so this keeps returning
     * true until another status is written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }
}
