/*
 * Runs playlist load, expand and save jobs as a queued background service, one intent at a time on
 * a worker thread, and reports each outcome through local broadcasts. A LOAD reads a file into the
 * static shared playlist, an EXPAND builds a new playlist from it using four string-array
 * resources and can chain a save, and a SAVE writes the shared playlist to a file, so EXPAND and
 * SAVE depend on an earlier LOAD or setSharedPlaylist call. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so other components can poll progress through the
 * static status helpers. A CANCEL intent is acted on in onStartCommand on the main thread, where
 * it flags the running loader or expander instead of waiting in the queue.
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

public class PlaylistManager extends IntentService
{
    // Actions
    private static final String ACTION_PREFIX = 
        "com.tellera.radio.guatemala.Shoutcastradio_1581525565_04ddc8dd36.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras
    private static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
    /**
     * Preferences file holding the last status under PREFS_STATUS as the enum's name, so it can be
     * read without a reference to the service instance.
     */
    private static final String PREFS_NAME = 
        "com.tellera.radio.guatemala.Shoutcastradio_1581525565_04ddc8dd36.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so the playlist produced by one intent is still there for later intents and for
     * other components through getSharedPlaylist; LOAD and EXPAND replace it only on success, and
     * SAVE reads it.
     */
    private static Playlist sharedPlaylist;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read on the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; LOAD and EXPAND check it so they end with a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("Shoutcastradio_1581525565_04ddc8dd36_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist; without this extra,
     * onHandleIntent would use 24 hours, that is 86,400,000 ms.
     */
    static Intent loadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Falls back to UNKNOWN when the key was never written; the stored string must be a
     * PlaylistStatus name for valueOf to succeed.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            ctx.getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * commit writes the change synchronously before returning, so a getStatus call right after
     * setStatus sees the new value.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = 
            getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving here, so during an expand isLoading and isSaving
     * are both true.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here; every broadcast helper below needs it set before onHandleIntent
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When status is SAVING the loader field holds the saver, and it is left running so a save
        // in progress is not marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect at
        // once instead of waiting behind the job onHandleIntent is running.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the field and the preferences in step; broadcastError and the not-loaded broadcast
     * read the field.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name lets a receiver tell which kind of failure happened; file name and playlist
     * id are added only when known.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null on cancel, loader failure, stale file, missing file or IO error. On cancel the
     * status is left as it was.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from when the load began.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                // A cancelled loader returns null with status still LOADING; onHandleIntent then
                // sees the cancelled loader and sets CANCELLED_LOADING.
                if (loader.isCancelled()) {
                    return playlist;
                }

                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                // now, age is 90,000,000 and the result is STALE; a max age of 0 or less skips the
                // test.
                long age = now - loader.timestamp;

                // A positive max age rejects files older than it, or dated in the future
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // AudioService is told about the playlist before onHandleIntent stores it as
                // shared and broadcasts it.
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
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
     * Ends either in SAVED with a saved broadcast or in ERROR_SAVING with an error broadcast; a
     * null playlist, a null or empty file name, or an IOException all take the error path.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the saver, so a CANCEL marks it cancelled, while
            // onDestroy leaves it alone during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) return;

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, (String)null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                // A null or empty name fails at once, before any loader is created.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Cancellation is checked before the result, so a playlist that did load is
                // dropped and sharedPlaylist keeps its old value.
                if (cancelled || ((loader != null) && loader.isCancelled()) || 
                    ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached with no playlist and no cancel; EXTRA_STATUS carries what
                    // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever the shared playlist holds, so it needs a prior
                // successful LOAD or a setSharedPlaylist call.
                Playlist playlist = sharedPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id defaults to 0 when its extra is absent; callers must supply all four
                    // array resources for getStringArray to find them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty test, so with the save flag set it reaches
                    // savePlaylist and ends in ERROR_SAVING.
                    boolean saveAfterExpanding = 
                        (!"".equals(fileName)) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander takes the source playlist's id and name, and the lines
                            // below copy its title, author, description and category before
                            // expanding.
                            expander = 
                                new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion discards any
                    // result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist makes a later SAVE write the expanded
                            // version.
                            sharedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The chained save runs on the same worker thread after the expanded
                        // broadcast, moving status to SAVING and then SAVED or ERROR_SAVING with
                        // its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No shared playlist, so the error broadcast carries neither a playlist id nor
                    // a file name.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and does all the checks, including a missing
                // shared playlist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = PlaylistManager.sharedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
}
