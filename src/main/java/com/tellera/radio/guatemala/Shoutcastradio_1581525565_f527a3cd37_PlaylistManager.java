/*
 * Background service that loads, expands and saves a playlist in response to action intents,
 * handling each queued intent in turn on the IntentService worker thread. LOAD reads a file
 * through a Playlist.PlaylistLoader and keeps the result in the static loadedPlaylist. EXPAND
 * builds a new playlist from that stored one plus four string-array resources and can then save
 * it, while SAVE writes the stored playlist to a file. Every step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so the static readStatus helpers can report progress
 * to other components. Results and failures go out as local broadcasts carrying the current status
 * name, and CANCEL is acted on in onStartCommand so it can reach work already running.
 */
package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1581525565_f527a3cd37_PlaylistManager extends IntentService {
    /**
     * In-process broadcast sender obtained in onCreate; every broadcast method uses it, so it must
     * be set before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile;
     * nothing in this class clears it again, so later LOAD or EXPAND results in the same instance
     * are reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Current expander, created on the worker thread and possibly cancelled from onStartCommand or
     * onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Loader for the latest load or save; savePlaylist overwrites it, and CANCEL and onDestroy
     * mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance; EXPAND and
     * SAVE read it, LOAD and EXPAND replace it on success, and getLoadedPlaylist and
     * setLoadedPlaylist expose it to other classes.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the last status set; the broadcasts read it, while readStatus reads the
     * persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525565_f527a3cd37.PlaylistManager.action.LOAD");
        intent.setClass(context, com.tellera.radio.guatemala.
                Shoutcastradio_1581525565_f527a3cd37_PlaylistManager.class);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the expiry test in loadPlaylist, which only applies when
        // maxAgeMillisecs > 0, so a load started from this intent accepts a playlist of any age.
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Opens the file, checks its age against maxAgeMillisecs and reads it only when not expired;
     * it returns null on cancel, failure, missing file or expiry, leaving the reason in the status
     * rather than throwing it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        final Playlist.PlaylistLoader thisLoader;
        Playlist localPlaylist;

        localPlaylist = null;
        // Assigned to the shared field before opening, so a concurrent CANCEL or onDestroy can
        // mark this loader cancelled while open runs.
        loader = new Playlist.PlaylistLoader();
        thisLoader = loader;
        if (thisLoader != null) {
            try {
                long elapsedTimeMillisecs;
                final long now;
                boolean expired;

                // Taken before open, so the age is measured from when loading began.
                now = System.currentTimeMillis();
                loader.open(this, filename);
                // open reports cancellation and failure through the loader's state instead of
                // exceptions; a cancel leaves the status at LOADING for onHandleIntent to change
                // to CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return localPlaylist;
                }
                elapsedTimeMillisecs = now - loader.timestamp;
                // Example: with maxAgeMillisecs 86400000 (24 hours) and a timestamp two days old,
                // elapsed is 172800000, above the limit, so the status becomes STALE and nothing
                // is read; a timestamp later than now gives a negative elapsed time and also
                // counts as expired.
                expired = (maxAgeMillisecs > 0 &&
                        (elapsedTimeMillisecs < 0 || elapsedTimeMillisecs > maxAgeMillisecs));
                if (!expired) {
                    localPlaylist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist here, before onHandleIntent
                    // broadcasts it and stores it in the static field.
                    AudioService.onPlaylistLoaded(localPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return localPlaylist;
    }

    public Shoutcastradio_1581525565_f527a3cd37_PlaylistManager() {
        super("Shoutcastradio_1581525565_f527a3cd37_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action;
            Playlist playlist;
            Resources res;

            playlist = null;
            res = null;
            action = intent.getAction();
            if ("com.tellera.radio.guatemala.Shoutcastradio_1581525565_f527a3cd37.PlaylistManager.action.LOAD".equals(action)) {
                final long maxAgeMillisecs;
                final String filename;

                // Persisted before any work, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
                // When the extra is absent the age limit defaults to 86400000 ms (24 hours);
                // createLoadIntent always supplies 0, which turns the limit off.
                maxAgeMillisecs = intent.getLongExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
                // An empty or missing filename fails at once without creating a loader, and the
                // error broadcast omits the filename when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation takes precedence over the load result: the service flag, the
                    // loader or a leftover expander being cancelled turns the outcome into
                    // CANCELLED_LOADING even if a playlist was read.
                    if (this.cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result here means not found, stale or a load error; the status
                        // set by loadPlaylist travels in the not-loaded broadcast to tell them
                        // apart.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525565_f527a3cd37.PlaylistManager.action.EXPAND".equals(action)) {
                final String dstFilename;
                String[] fileArray;
                String[] titleArray;
                String[] descArray;
                String[] trackTypeArray;
                final String playlistId;
                int filesArrayId;
                int titlesArrayId;
                int descsArrayId;
                int trackTypesArrayId;
                final boolean saveAfterExpanding;
                final Playlist originalPlaylist;

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist already held in the static field, so a LOAD
                // or setLoadedPlaylist must have succeeded first.
                originalPlaylist = loadedPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlist = originalPlaylist;
                playlistId = playlist.playlistId;
                fileArray = null;
                titleArray = null;
                descArray = null;
                trackTypeArray = null;
                // Each resource id defaults to 0 when its extra is missing and is passed straight
                // to Resources.getStringArray.
                filesArrayId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesArrayId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID", 0);
                descsArrayId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesArrayId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                dstFilename = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
                // An empty destination name turns saving off; a null name does not, and
                // savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpanding =
                        !("".equals(dstFilename)) &&
                                intent.getBooleanExtra("com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Checked before any resources are read, so a CANCEL that arrived earlier stops
                // the expansion without building an expander.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    playlist = null;
                    return;
                } else {
                    if (playlist != null) {
                        res = getResources();
                        if (res != null) {
                            // Stored in the shared field before expanding so onStartCommand or
                            // onDestroy can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
                            if (expander != null) {
                                fileArray = res.getStringArray(filesArrayId);
                                titleArray = res.getStringArray(titlesArrayId);
                                descArray = res.getStringArray(descsArrayId);
                                trackTypeArray = res.getStringArray(trackTypesArrayId);
                                // The expander starts from the current playlist's tracks; expand
                                // then receives the four resource arrays and toPlaylist turns its
                                // result into the new Playlist.
                                expander.files = playlist.files;
                                expander.descriptions = playlist.descriptions;
                                expander.titles = playlist.titles;
                                expander.trackTypes = playlist.trackTypes;
                                playlist = expander.expand(fileArray, titleArray, descArray, trackTypeArray).toPlaylist();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                }

                // A cancelled expander wins over a non-null result, so a cancelled expansion never
                // replaces loadedPlaylist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // On success AudioService is told about the old playlist before the static
                    // field is overwritten, and the PLAYLIST_EXPANDED broadcast carries only the
                    // new playlist id.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        /*
                         * Notify the AudioService about the old loaded
                         * Playlist object that is being replaced.
                         */
                        AudioService.onPlaylistReplaced(originalPlaylist);
                        /*
                         * Broadcast that the new expanded playlist
                         * has been created.
                         */
                        if (playlist != null) {
                            /*
                             * Keep the newly-expanded Playlist in the
                             * static field of this class, and broadcast
                             * that the Playlist has been created.
                             */
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(
                                    "com.tellera.radio.guatemala.Shoutcastradio_1581525565_f527a3cd37.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so receivers of the broadcast can fetch the
                            // playlist with getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            playlistLoadedIntent.putExtra(
                                    "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.playlistId);
                            broadcaster.sendBroadcast(playlistLoadedIntent);
                        }
                        // Saving runs after the broadcast, so listeners see the expansion first
                        // and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, dstFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525565_f527a3cd37.PlaylistManager.action.SAVE".equals(action)) {
                final String filename;

                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field currently holds; a null playlist or filename
                // ends in ERROR_SAVING inside savePlaylist.
                playlist = loadedPlaylist;
                savePlaylist(playlist, filename);
            } else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525565_f527a3cd37.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }

        return;
    }

    /**
     * Writes saveMe to filename through a PlaylistLoader built around it and reports SAVED or
     * ERROR_SAVING by status and broadcast; it replaces the shared loader field, which onDestroy
     * and CANCEL then act on.
     */
    private void savePlaylist(final Playlist saveMe, final String filename) {
        final boolean localPlaylistNotNull;
        final boolean filenameGood;

        localPlaylistNotNull = (saveMe != null);
        filenameGood = (filename != null && !"".equals(filename));
        if (!localPlaylistNotNull || !filenameGood) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            try {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(saveMe);
                if (loader == null) {
                    return;
                }
                // The status stays SAVING during the write, which is what stops onDestroy from
                // cancelling this loader.
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void setStatus(final PlaylistStatus _status) {
        status = _status;
        saveStatus("STATUS", _status);
    }

    private void saveStatus(final String statusKey,
                            final PlaylistStatus statusValue) {
        final SharedPreferences prefs =
                this.getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525565_f527a3cd37.PlaylistManager",
                    MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(statusKey, statusValue.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows and readStatus in other components sees it.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works without a running service instance; a missing key
     * gives UNKNOWN, otherwise the stored enum name is parsed back with valueOf.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status;
        SharedPreferences prefs;

        prefs = null;
        status = PlaylistStatus.UNKNOWN;
        prefs =
                ctx.getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525565_f527a3cd37.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here as well as LOADING.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        PlaylistStatus status;

        status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        PlaylistStatus status;

        status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand request may end with a save.
     */
    static boolean isSaving(final ContextWrapper ctx) {
        PlaylistStatus status;

        status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code install the playlist that EXPAND and SAVE will work on.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Sent when LOAD ended without a playlist and without cancellation; the STATUS extra tells
     * NOT_FOUND, STALE and ERROR_LOADING apart.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent;

        intent = new Intent();
        intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525565_f527a3cd37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the status name current at call time, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent;

        intent = new Intent();
        intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525565_f527a3cd37.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Needs a non-null playlist, since its id is read for the PLAYLIST_ID extra.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        final Intent intent;

        intent = new Intent();
        intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525565_f527a3cd37.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        /*
         * Keep the newly-loaded Playlist in the static
         * field of this class, and broadcast that
         * the Playlist has been loaded.
         */
        loadedPlaylist = playlist;
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);

        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent;

        intent = new Intent();
        intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525565_f527a3cd37.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);

        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, except while the status
        // is SAVING, so a save's loader is left alone at shutdown.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which is why CANCEL is handled here:
     * onHandleIntent would only see it after the running request finished.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            final String action;

            action = intent.getAction();
            if ("com.tellera.radio.guatemala.Shoutcastradio_1581525565_f527a3cd37.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag covers the time before a loader or expander exists; setting the loader
                // state directly marks one already in progress.
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * Returns the prefix shared by this service's action and broadcast strings; extra keys start
     * with com.tellera.radio.guatemala.PlaylistManager.extra. instead.
     */
    public static String getActionPrefix() {
        return "com.tellera.radio.guatemala.Shoutcastradio_1581525565_f527a3cd37.PlaylistManager.";
    }
}
