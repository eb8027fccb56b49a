/*
 * Runs playlist loading, expanding and saving as queued work on one background thread, and reports
 * each outcome through local broadcasts. Callers start it with an action intent. onHandleIntent
 * dispatches on the action, records a PlaylistStatus through setStatus and then broadcasts, so
 * listeners and the static status queries see the same state. A load stores its result in the
 * static loadedPlaylist, which a later expand reads and replaces and a save writes out, so expand
 * and save depend on an earlier load or on setCurrentPlaylist. Cancel requests skip the queue in
 * onStartCommand and flag the running loader or expander.
 */
package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.tellera.radio.guatemala.Playlist.PlaylistExpander;
import com.tellera.radio.guatemala.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager extends IntentService {
    /**
     * Action strings for incoming intents. They and the broadcast strings below begin with the
     * getActionPrefix value, while the extra keys use a shorter prefix.
     */
    private static final String ACTION_LOAD = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file where setStatus keeps the status under PREFS_STATUS, so
     * static callers holding any ContextWrapper can read it without a service instance.
     */
    private static final String PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Written in onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Only onStartCommand sets it, to true, and no code here sets it back to false, so it stays
     * true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced on each load, save and expand. They are kept in fields so onStartCommand and
     * onDestroy, on the main thread, can reach the one the worker is using.
     */
    private volatile PlaylistLoader fileLoader;
    private volatile PlaylistExpander expander;

    public Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager() {
        super(Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.class.getSimpleName());
    }

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is shared
     * with callers of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;

    @Override
    public void onDestroy() {
        // When the status is SAVING the loader is left to finish. Any other load or save still in
        // progress is marked CANCELLED as the service goes away.
        if (status != PlaylistStatus.SAVING && fileLoader != null
                && (fileLoader.isLoading() || fileLoader.isSaving())) {
            fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is still preparing or expanding is cancelled whatever the status.
        if (expander != null &&
                (expander.isPreparing() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread one intent at a time, so loads, expands and
        // saves never overlap. Only a cancel reaches the service out of turn, through
        // onStartCommand.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day. createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L /* 1 day in ms */);

                if (filename != null && !filename.equals("")) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns. A cancel flag, or a cancelled loader or
                    // expander still held in the fields, turns the result into CANCELLED_LOADING
                    // even if a playlist was read.
                    if (!cancelled && (fileLoader == null || !fileLoader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null result leaves the status at STALE, NOT_FOUND or
                            // ERROR_LOADING, or at LOADING if the loader failed without throwing.
                            // The broadcast carries that status name so receivers can tell the
                            // cases apart.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works only on the playlist left by an earlier load or by
                // setCurrentPlaylist. With none, the final else reports ERROR_EXPANDING with a
                // null id.
                Playlist unexpandedPlaylist = loadedPlaylist ;
                String playlistId = null;

                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    int filesResId = 0;
                    int tracksResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // Each id must name a string array resource. The 0 default names none, and
                    // Resources.getStringArray throws NotFoundException for it, so callers must
                    // supply all four.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    tracksResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Saving needs the flag plus a non-empty filename. A null filename passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Unlike the load path, a pending cancel stops expansion here, before any
                    // resources are read.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] fileNames  = res.getStringArray(filesResId);
                                String[] titles     = res.getStringArray(tracksResId);
                                String[] descriptions
                                        = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist takes the base URL and the default album,
                                // artist and image from the unexpanded one.
                                expander.baseUrl = unexpandedPlaylist.baseUrl;
                                expander.defaultAlbum = unexpandedPlaylist.defaultAlbum;
                                expander.defaultArtist = unexpandedPlaylist.defaultArtist;
                                expander.defaultImage = unexpandedPlaylist.defaultImage;
                                playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrived while tracks were being added takes precedence over a
                    // playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist, before
                        // broadcastPlaylistExpanded replaces loadedPlaylist with it.
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        // The save runs on the same worker thread right after the broadcast, so
                        // its SAVING and SAVED statuses follow EXPANDED.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment. A null playlist or a missing
                // or empty filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // From here on, later save and expand intents use the expanded playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only a successful load updates loadedPlaylist. A stale or missing file leaves the
            // previous playlist in place.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Builds a load that accepts the saved file however old it is, because a max age of 0 turns
     * off the freshness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent after loadPlaylist has set the status, so the name tells receivers why nothing was
        // loaded.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        fileLoader = new PlaylistLoader();
        Playlist playlist = null;
        if (fileLoader != null) {
            PlaylistStatus newStatus;
            try {
                // use the saved file only if it is fresh enough
                long startTime = System.currentTimeMillis();
                fileLoader.open(this, filename);

                // If the loader cancels or fails without throwing, nothing is read, the status
                // stays LOADING and null is returned.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // This is the file's age when the load began. For example, a file written two
                    // hours earlier gives 7,200,000 ms, which is under the 86,400,000 ms default,
                    // so the file is read. A modification time in the future gives a negative age
                    // and counts as stale.
                    long timeDiff = startTime - fileLoader.lastModified;
                    //A max age of zero or less accepts the saved file whatever its age
                    if (maxAgeMillis > 0 && (timeDiff < 0 || timeDiff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = fileLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the PLAYLIST_LOADED broadcast, because
                    // onHandleIntent broadcasts only after this method returns.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error, and no
                // stack trace is printed.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = true;

        // A null playlist, a null filename and an empty filename each skip saving and fall through
        // to the error report below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping this playlist replaces the previous one, so a cancel from now
            // on targets this save.
            fileLoader = new PlaylistLoader(playlist);

            if (fileLoader == null) {
                return;
            }

            try {
                fileLoader.save(this, filename);
                // SAVED is recorded before the broadcast so receivers that call getStatus already
                // see it.
                this.setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                saved = false;
            }
        } else {
            saved = false;
        }

        if (!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status sent is whatever setStatus stored last, so each caller sets the error status
     * first. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit is synchronous, so the status is on disk before the broadcast that follows.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so getStatus can turn it back into a constant with
                // valueOf.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Updates both the in-memory field used by this instance's broadcasts and the preferences copy
     * read by the static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    /**
     * Returns UNKNOWN when no status has been written yet. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Reads the static field directly, so it returns null before any load or after
     * setCurrentPlaylist(null).
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus even after the
     * service has stopped. A status left at LOADING by a failed load still counts as loading.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Shared start of the action and broadcast strings above, so receivers can match them by
     * prefix. The extra keys do not begin with it.
     */
    public static String getActionPrefix() {
        return "com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a load or
        // expand that the worker is busy with.
        if (intent != null) {
            String action = intent.getAction();
            if (intent != null && ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, a cancel included, is handed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because IntentService calls onCreate before handling any intent, and every
        // broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
}
