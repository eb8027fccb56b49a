/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * shares the result through a static current playlist, and reports each outcome with local
 * broadcasts. Every state change goes through setStatus, which also writes the status name to
 * shared preferences so the static isLoading, isExpanding and isBusy checks work from any context.
 * Cancel requests are caught in onStartCommand on the main thread, which sets volatile flags and
 * cancels the active loader or expander while queued work is still running. Loading accepts a
 * stored file only within a maximum cache age. Expanding adds tracks from string-array resources
 * and can save the result afterwards.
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

public class PlaylistManager extends IntentService   {

    // intent actions
    // load a playlist from a file
    private static final String ACTION_LOAD = "com.tellera.radio.guatemala.Shoutcastradio_1581525570_a6facc721b.PlaylistManager.action.LOAD";
    // expand the currently loaded playlist
    private static final String ACTION_EXPAND = "com.tellera.radio.guatemala.Shoutcastradio_1581525570_a6facc721b.PlaylistManager.action.EXPAND";
    // cancel the current load or expansion operation
    private static final String ACTION_CANCEL = "com.tellera.radio.guatemala.Shoutcastradio_1581525570_a6facc721b.PlaylistManager.action.CANCEL";
    // saves the current playlist to a file
    private static final String ACTION_SAVE = "com.tellera.radio.guatemala.Shoutcastradio_1581525570_a6facc721b.PlaylistManager.action.SAVE";

    // intent extras
    // file name
    private static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
    // playlist id
    private static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
    // local status of the PlaylistManager
    private static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
    /**
     * Resource ids of the four string arrays (files, titles, descriptions, track types) read by
     * ACTION_EXPAND; each one defaults to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Expand saves afterwards only when this is true and the filename differs from the empty
     * string; a missing filename still passes that test and ends in ERROR_SAVING from
     * savePlaylist.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // cache freshness period
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525570_a6facc721b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED carries the status name (for example STALE or NOT_FOUND) and the filename; ERROR
     * carries the status name plus whichever of filename and playlist id is known.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525570_a6facc721b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.tellera.radio.guatemala.Shoutcastradio_1581525570_a6facc721b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.tellera.radio.guatemala.Shoutcastradio_1581525570_a6facc721b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.tellera.radio.guatemala.Shoutcastradio_1581525570_a6facc721b.PlaylistManager.broadcast.ERROR";

    // preferences file used to store the local status of the PlaylistManager
    private static final String PLAYLIST_MANAGER_CACHE_KEY = "com.tellera.radio.guatemala.Shoutcastradio_1581525570_a6facc721b.PlaylistManager";
    /**
     * Key inside that preferences file under which setStatus writes the enum name.
     */
    private static final String PLAYLIST_MANAGER_STATUS_CACHE_KEY = "STATUS";

    /**
     * volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives one service instance and is shared with callers of
     * getCurrentPlaylist; it is replaced before each loaded or expanded broadcast is sent.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Shoutcastradio_1581525570_a6facc721b_PlaylistManager");
    }

    /**
     * Returns a playlist only when the file loaded without cancellation or error and its age is
     * acceptable; every other path returns null with the reason in status, except a cancelled
     * load, which leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        try {
            // Taken before loading, so age is measured from the time of the request against
            // loader.timestamp.
            long time = System.currentTimeMillis();
            loader.load(this, filename);

            if (!loader.isCancelled()&&
                    !loader.hasError()) {
                long age = time - loader.timestamp;
                // A maxCacheAge of zero or less accepts any age; otherwise age must lie in [0,
                // maxCacheAge], so a timestamp in the future counts as STALE. Example: time
                // 1,000,000 and timestamp 940,000 give age 60,000, which is fresh under the
                // 86,400,000 default.
                if ((maxCacheAge <= 0) ||
                    (age >= 0) && (age <= maxCacheAge)) {

                    playlist = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent makes it
                    // currentPlaylist and sends the broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Prefix shared by the action and broadcast strings; the extras use a shorter prefix and do
     * not start with it.
     */
    public static String getActionPrefix() {
        return "com.tellera.radio.guatemala.Shoutcastradio_1581525570_a6facc721b.PlaylistManager.";
    }

    /**
     * Max age 0 makes loadPlaylist accept the stored file whatever its age.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist  playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The only place status changes, which keeps the field and the stored copy in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PLAYLIST_MANAGER_STATUS_CACHE_KEY, status);
    }

    /**
     * Reads shared preferences, not an instance field, so any context can call it. It returns
     * UNKNOWN when nothing is stored, and a stored name that matches no enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = c.getSharedPreferences(PLAYLIST_MANAGER_CACHE_KEY, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(PLAYLIST_MANAGER_STATUS_CACHE_KEY)) {
                status = PlaylistStatus.valueOf(
                        sharedPref.getString(PLAYLIST_MANAGER_STATUS_CACHE_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStoredStatus(c);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStoredStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Unlike isLoading, this counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isBusy(ContextWrapper c) {
        PlaylistStatus status = readStoredStatus(c);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so a status read right after setStatus returns already sees the
     * new value.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_MANAGER_CACHE_KEY, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public  void onCreate() {
        super.onCreate();

        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left running: the loader is marked cancelled only when status is
        // not SAVING and it is loading or saving. A pending or running expander is cancelled
        // either way.
        if ((status != PlaylistStatus.SAVING)) {
            if ((loader != null) &&
                    (loader.isLoading() ||
                            loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) &&
                (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // earlier work is still running on the worker. The intent still goes to super, so
        // onHandleIntent later receives it and does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf ends the service, and onDestroy then checks the loader and expander
                // again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a null or empty name ends as
                // ERROR_LOADING with an error broadcast.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, stored files up to 86,400,000 ms (24 hours) old are accepted.
                final long maxCacheAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename != null) &&
                        !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxCacheAge);
                    // Cancellation wins over any result: the flag, a cancelled loader or a
                    // cancelled expander each turn the load into CANCELLED_LOADING, even when a
                    // playlist was built.
                    if (cancelled||
                            ((loader != null) &&
                                    loader.isCancelled()) ||
                            ((expander != null) &&
                                    expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reached with STALE, NOT_FOUND or ERROR_LOADING as status, and the
                            // status name goes into the broadcast so receivers can tell these
                            // apart.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Expansion needs a current playlist; without one it ends as ERROR_EXPANDING with
                // neither filename nor id in the broadcast.
                if (currentPlaylist != null) {
                    // Captured before expansion so that the later error broadcasts carry the id of
                    // the playlist being expanded.
                    String id = currentPlaylist.id;
                    // get the files name array id
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips building altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the current playlist's id and title, and its
                            // description, image URL, author and category are copied onto it
                            // before building.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // Each of the four ids must name an existing string array;
                                // getStringArray throws Resources.NotFoundException otherwise, and
                                // 0 is never a valid resource id.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // As on the load path, a cancelled expander takes priority over a built
                    // playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expanded playlist before currentPlaylist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs on the same worker after the expanded broadcast, so
                        // receivers get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the call so that onDestroy leaves the loader alone during
                // the save; a null currentPlaylist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Saves through a new loader that wraps the playlist and replaces the loader field, so cancel
     * requests reach it. Success gives SAVED and a saved broadcast; null or empty input or an
     * IOException falls through to ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each error broadcast carries the current status name, so receivers can tell which operation
     * failed or was cancelled; filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename!= null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (id!= null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {


        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);

    }
}
