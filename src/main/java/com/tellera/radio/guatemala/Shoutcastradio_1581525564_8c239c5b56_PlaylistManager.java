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
 * PlaylistManager
 * 
 * Handles loading, expanding, and saving playlists.
 * 
 * This task is executed in a separate thread to avoid blocking the UI thread.
 * When done, it broadcasts a PlaylistManager.broadcast.PLAYLIST_LOADED or
 * PlaylistManager.broadcast.PLAYLIST_SAVED action to notify any activities
 * holding references that the playlist is ready to display.
 * 
 */
public class Shoutcastradio_1581525564_8c239c5b56_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives each service instance. IntentService stops itself when its
     * queue empties, and LOAD, EXPAND and SAVE all read or replace this one shared reference.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never reset. Once it is set, every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Shoutcastradio_1581525564_8c239c5b56_PlaylistManager() {
        super(Shoutcastradio_1581525564_8c239c5b56_PlaylistManager.class.getSimpleName());
    }

    /**
     * Create a new Intent to execute a LOAD action
     * 
     * @param c Context to use.
     * @param filename Filename to load playlist from.
     * @return An Intent object to pass to startService(Intent).
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent("com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56.PlaylistManager.action.LOAD", null, c,
                Shoutcastradio_1581525564_8c239c5b56_PlaylistManager.class);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the age check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to 24 hours.
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Load a saved playlist from a file. Sets the NOT_FOUND status if the file is not found.
     * 
     * @param filename Filename to load from.
     * @param maxAgeMillisecs Maximum acceptable age of playlist in milliseconds. (Only age based on
     *            last update timestamp.)
     * @return A Playlist object representing the saved playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The timestamp is taken before open, so the time spent opening does not count
                // toward the playlist's age.
                long ts = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled open returns null and leaves the status the caller set.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = ts - loader.lastUpdated;
                    // A max age of zero or less accepts any age. Otherwise a negative age, meaning
                    // the last update is later than now, counts as stale. Example: with a max of
                    // 86400000 (24 h), a file updated 25 h ago gives STALE and null.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist here, before onHandleIntent checks
                        // for cancellation and before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the status of the PlaylistManager service from the shared preferences.
     * 
     * @param c Context to use for shared preferences.
     * @return PlaylistStatus object indicating current status of PlaylistManager.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This must match the preferences name in putStatus, or status queries from other
        // components read nothing. valueOf throws IllegalArgumentException if the stored name is
        // not a PlaylistStatus constant.
        SharedPreferences prefs = c.getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56.PlaylistManager.";
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Save a playlist to a file.
     * 
     * @param playlist Playlist to save.
     * @param filename Filename to save playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast,
        // and no file is written.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Store a PlaylistStatus object to the shared preferences.
     * 
     * @param status PlaylistStatus object to store.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Broadcast a PLAYLIST_SAVED action, when the playlist has been successfully saved.
     * 
     * @param filename Filename that the playlist was saved to.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Store a status key and value in the shared preferences.
     * 
     * @param key Key to store value with.
     * @param status Value to store.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that follows. A receiver calling getStatus then sees it.
                edit.commit();
            }
        }
    }

    /**
     * Send an error broadcast intent with STATUS extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before this call, so receivers learn which failure occurred,
        // such as ERROR_LOADING or CANCELLED_LOADING.
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Check if the PlaylistManager service is currently expanding.
     * 
     * @param c Context to use for shared preferences.
     * @return True if expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if the PlaylistManager service is currently loading or expanding.
     * 
     * @param c Context to use for shared preferences.
     * @return True if loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Check if the PlaylistManager service is currently saving or expanding.
     * 
     * @param c Context to use for shared preferences.
     * @return True if saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * onCreate() is called when the service is created. Initialize the broadcaster field.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onDestroy() is called just before the service is destroyed. Cancels a running load or
     * expansion; a running save is not interrupted.
     */
    @Override
    public void onDestroy() {
        // The SAVING check comes first, so a loader in the middle of a save keeps running. The
        // state is set directly rather than through a method.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && ((expander.isExpanding()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Load, expand, or save a playlist.
     * 
     * @param intent Intent holding actions and data requesting service is receiving.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
                // The 86400000 ms (24 hour) default applies only when the extra is absent.
                // createLoadIntent always passes 0.
                long maxage = intent.getLongExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxage);

                    // Checked after the load returns. A CANCEL that arrives during the load is
                    // reported as CANCELLED_LOADING even if a playlist was read, and
                    // currentPlaylist is left unchanged.
                    if ((cancelled)
                            || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Covers STALE, NOT_FOUND, ERROR_LOADING and a cancelled or failed open. The
                    // STATUS extra tells receivers which one.
                    if (playlist == null) {
                        Intent reply = new Intent();
                        reply.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", status.name());
                        reply.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(reply);
                    } else { // playlist != null
                        if (playlist != null) {
                            {
                                Intent reply = new Intent();
                                reply.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                reply.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so a receiver handling PLAYLIST_LOADED
                                // can fetch the playlist with getCurrentPlaylist.
                                currentPlaylist = playlist;
                                reply.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
                                reply.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(reply);
                            }
                        }
                    }
                }
            } else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56.PlaylistManager.action.EXPAND".equals(action)) {
                PlaylistStatus status = PlaylistStatus.EXPANDING;
                setStatus(status);
                // EXPAND works from the static currentPlaylist. A LOAD must have succeeded, or
                // setCurrentPlaylist been called, earlier in the same process.
                Playlist playlist = currentPlaylist;
                Playlist expanded_playlist = null;
                if ( playlist != null )
                {
                    String playlistId = playlist.id;
                    // Each of the four ids must name a string-array resource. A missing extra
                    // defaults to 0, and getStringArray throws Resources.NotFoundException for an
                    // id that does not exist.
                    int files_res_id = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_res_id = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_res_id = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test and then ends as ERROR_SAVING in savePlaylist.
                    boolean save_after_expanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] track_types = res.getStringArray(track_types_res_id);
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                Playlist.PlaylistExpander expanderBuilder = expander.addTracks(files, titles, descriptions,
                                        track_types);
                                expanded_playlist = expanderBuilder.build();
                            }
                        }
                    }

                    // Checked after build. A CANCEL during expansion reports CANCELLED_EXPANDING,
                    // and currentPlaylist keeps the unexpanded playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded_playlist != null) {
                        status = PlaylistStatus.EXPANDED;
                        setStatus(status);
                        AudioService.onPlaylistExpanded(expanded_playlist);
                        if (expanded_playlist != null) {
                            Intent reply = new Intent();
                            reply.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers of PLAYLIST_EXPANDED read
                            // the expanded playlist.
                            currentPlaylist = expanded_playlist;
                            reply.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
                            broadcaster.sendBroadcast(reply);
                        }
                        if (save_after_expanding) {
                            // Runs on the same worker thread, so SAVED or ERROR_SAVING replaces
                            // EXPANDED as the stored status.
                            savePlaylist(expanded_playlist, filename);
                        }
                    } else {
                        status = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlistId);
                    }
                }
                else // playlist == null
                {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                }
            } else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. A null playlist is reported
                // as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
                savePlaylist( currentPlaylist, filename );
            } else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread. IntentService handles intents one at a time
        // on its worker thread, so onHandleIntent would only see CANCEL after the running load or
        // expansion had finished.
        if ((intent != null) && ("com.tellera.radio.guatemala.Shoutcastradio_1581525564_8c239c5b56.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // onDestroy then cancels any loader or expander that is still running.
            stopSelf();
        }
        // CANCEL is still passed on, so it is also queued. onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
