/*
 * Runs playlist loading, expanding and saving as an IntentService. onHandleIntent takes LOAD,
 * EXPAND and SAVE intents one at a time on its worker thread, while onStartCommand sees CANCEL on
 * the main thread and flags the running loader or expander at once. Each action records a
 * PlaylistStatus both in a field and in SharedPreferences, where the static status helpers read
 * it, and reports its outcome through local broadcasts. The static currentPlaylist links the
 * actions: a successful load or expansion stores it, and EXPAND and SAVE read it, so EXPAND needs
 * a prior load or a setCurrentPlaylist call.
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

public class Shoutcastradio_1581525566_6b41eb8ecb_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any single service instance for as long as the process lives; it is
     * written from the worker thread and read through getCurrentPlaylist without synchronization.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and
     * onDestroy, on the main thread, read them to cancel work.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status passed to setStatus; the error broadcasts read this field,
     * not the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so after a cancel this instance rejects later
     * LOAD and EXPAND work.
     */
    private volatile boolean cancelled;
    /**
     * Not a compile-time constant, so it must stay declared above the names built from it: those
     * initializers call ACTION_PREFIX() during class initialization and would otherwise get null,
     * giving names such as "nullaction.LOAD".
     */
    private static String ACTION_PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_6b41eb8ecb.PlaylistManager.";
    public static String ACTION_PREFIX() {
        return ACTION_PREFIX;
    }
    /**
     * Each name is the prefix plus a suffix; for example LOAD is the prefix followed by
     * "action.LOAD".
     */
    private static final String LOAD = ACTION_PREFIX() + "action.LOAD";
    private static final String EXPAND = ACTION_PREFIX() + "action.EXPAND";
    private static final String SAVE = ACTION_PREFIX() + "action.SAVE";
    private static final String CANCEL = ACTION_PREFIX() + "action.CANCEL";
    private static final String PLAYLIST_LOADED = ACTION_PREFIX() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR = ACTION_PREFIX() + "broadcast.ERROR";
    // Extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The name given to super names the IntentService worker thread; a public no-argument
     * constructor lets Android create the service itself.
     */
    public Shoutcastradio_1581525566_6b41eb8ecb_PlaylistManager ()
    {
        super("Shoutcastradio_1581525566_6b41eb8ecb_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the freshness
     * check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context a_c, String filename)
    {
        Intent i = new Intent(LOAD, null, a_c, Shoutcastradio_1581525566_6b41eb8ecb_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; onCreate runs before any intent is handled, so
        // it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // Every intent, CANCEL included, still goes to super, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default is 24 × 60 × 60 × 1000 = 86,400,000 ms,
                // one day; createLoadIntent always sends 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                Playlist playlist = null;
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast that carries the filename only if it is non-null.
                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // Cancellation outranks the result: even a playlist that was read is dropped and
                // reported as CANCELLED_LOADING, although loadPlaylist has already passed it to
                // AudioService by then.
                if (cancelled
                        || ( playlistLoader != null && playlistLoader.isCancelled() )
                        || ( playlistExpander != null && playlistExpander.isCancelled() )) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // A null result sends NOT_LOADED with whatever status loadPlaylist left, for
                // example STALE or NOT_FOUND.
                if (playlist != null) {
                    sendLoadedBroadcast(playlist, filename);
                } else {
                    sendNotLoadedBroadcast(status, filename);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the shared currentPlaylist; with none set it ends at once with
                // ERROR_EXPANDING and an error broadcast carrying no filename or id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // A missing resource extra defaults to 0, which is not a valid resource id, so
                // getStringArray throws Resources.NotFoundException for it; all four arrays must
                // be supplied.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // The save flag is honoured for any filename except the empty string; a null
                // filename still reaches savePlaylist, which reports ERROR_SAVING.
                if (! "".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist expandedPlaylist = null;
                // This checks for a CANCEL that arrived before expansion began, so no expander is
                // built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title, copies its
                        // description, author, image and genre, and then builds tracks from four
                        // string arrays passed in files, titles, descriptions, track types order.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] filesArray = resources.getStringArray(filesId);
                            String[] titlesArray = resources.getStringArray(titlesId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.image = playlist.image;
                            playlistExpander.genre = playlist.genre;
                            expandedPlaylist = playlistExpander
                                    .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                    .getPlaylist();
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlist.id);
                            return;
                        }
                    }
                }
                // Checked again after addTracks because a CANCEL from the main thread can arrive
                // while the tracks are being built.
                if ((playlistExpander != null
                        && playlistExpander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the broadcast and currentPlaylist all get the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    sendExpandedBroadcast(expandedPlaylist);
                    // The save writes the expanded playlist under the intent's filename, and its
                    // SAVING and SAVED statuses replace EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Also reached when getResources() returned null, since expandedPlaylist then
                    // stays null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds; a null playlist or missing filename
                // becomes ERROR_SAVING inside savePlaylist.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL.equals(action)) {
                // Cancellation is handled separately by onStartCommand()
            }
        }
    }

    /**
     * Returns null on cancel, load failure, stale file, missing file or I/O error, and the status
     * left behind tells which. Each call stores a new loader in the field so CANCEL and onDestroy
     * can reach it.
     */
    private Playlist loadPlaylist(String a_filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return result;
        }
        try {
            // The time is taken before loading. Example with the one-day default: a file dated
            // 90,000,000 ms earlier has age 90,000,000, which is above 86,400,000, so the result
            // is STALE and null.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, a_filename);
            // A cancel without failure leaves the status at LOADING; only a failure writes
            // ERROR_LOADING.
            if (playlistLoader.isCancelled()
                || playlistLoader.isFailed()) {
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
            long fileTime = playlistLoader.fileTime;
            long fileAge = now - fileTime;
            // A positive max age rejects files that are older or dated in the future
            if (maxAgeMillisecs <= 0L
                    || (fileAge >= 0L && fileAge <= maxAgeMillisecs)) {
                // Only a fresh file is parsed and passed to AudioService; currentPlaylist is set
                // later, when onHandleIntent sends the loaded broadcast.
                result = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Writes the playlist through a new loader wrapping it, replacing the loader field. While the
     * status is SAVING, onDestroy leaves that loader alone, so a save in progress is not
     * cancelled.
     */
    private void savePlaylist(Playlist a_playlist, String a_filename) {
        if (a_playlist == null
                || a_filename == null || "".equals(a_filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(a_filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(a_playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, a_filename);

            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(a_filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(a_filename, null);
        }
    }

    /**
     * These static checks read the stored status, so any component can call them; a status written
     * before the service stopped remains until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper a_c) {
        PlaylistStatus status = getStatus(a_c);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper a_c) {
        PlaylistStatus status = getStatus(a_c);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper a_c) {
        PlaylistStatus status = getStatus(a_c);
        return (status == PlaylistStatus.EXPANDING);
    }

    private static final String PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_6b41eb8ecb.PlaylistManager";

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored text comes from name(), so
     * valueOf maps it back; any other text would throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper a_c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = a_c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains("STATUS")) {
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Updates the field, used by the error broadcasts, and the preference, used by the static
     * checks, together.
     */
    private void setStatus(PlaylistStatus crt_status) {
        status = crt_status;
        putStatus("STATUS", crt_status);
    }

    private void putStatus(String key, PlaylistStatus val) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit() writes synchronously, so the status is stored before the broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Sets currentPlaylist before broadcasting, so a receiver that calls getCurrentPlaylist on
     * PLAYLIST_LOADED sees the new playlist.
     */
    private void sendLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * As with the loaded broadcast, currentPlaylist is set first so receivers of PLAYLIST_EXPANDED
     * read the expanded playlist.
     */
    private void sendExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status extra comes from the field, so setStatus must run before this is called; the
     * filename and id extras are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The parameter shadows the status field; onHandleIntent passes that field, so both hold the
     * same value.
     */
    private void sendNotLoadedBroadcast(PlaylistStatus status, String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Lets other code install a playlist so EXPAND and SAVE can run without a prior LOAD.
     */
    static void setCurrentPlaylist(Playlist a_p) {
        currentPlaylist = a_p;
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only while it is loading or saving and the status is not SAVING;
        // an expander is cancelled while it is running or pending.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null) {
            if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
}
