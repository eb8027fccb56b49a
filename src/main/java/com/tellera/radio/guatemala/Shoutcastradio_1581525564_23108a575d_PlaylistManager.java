/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers start the service with an action
 * intent (createLoadIntent builds the load one); onHandleIntent dispatches on the action,
 * loadPlaylist and savePlaylist drive a Playlist.PlaylistLoader, and expansion drives a
 * Playlist.PlaylistExpander. Status changes made through setStatus are also committed to shared
 * preferences, so the static isLoading, isExpanding and isSavingOrExpanding checks can read them
 * without a service instance. The static currentPlaylist is shared between requests: a successful
 * load or expand replaces it, and expand and save both start from it. A cancel intent is handled
 * in onStartCommand, so it can flag the loader or expander while a request is running.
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

public class Shoutcastradio_1581525564_23108a575d_PlaylistManager extends IntentService {

    /**
     * Request actions; CANCEL_ACTION is acted on in onStartCommand, while the other three are
     * handled in onHandleIntent.
     */
    private static final String LOAD_PLAYLIST_ACTION   = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_23108a575d.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_23108a575d.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION   = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_23108a575d.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION          = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_23108a575d.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions sent through LocalBroadcastManager, so only receivers registered with it in
     * this app process get them; each broadcast also carries CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED       = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_23108a575d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED   = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_23108a575d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED     = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_23108a575d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED        = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_23108a575d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_BROADCAST_ERROR  = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_23108a575d.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_PLAYLIST_FILENAME names the stored file, while EXTRA_PLAYLIST_ID carries the
     * Playlist's own playlistId field, a separate value.
     */
    public static final String EXTRA_PLAYLIST_FILENAME   = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID        = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID       = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_MERGING  = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS              = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
    /**
     * Age limit in milliseconds for a load: 0 or less turns the staleness check off, and if the
     * extra is absent the limit defaults to one day (86400000 ms).
     */
    public static final String EXTRA_MAX_PL_AGE          = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID         = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference file that holds the persisted status under STATUS_KEY; getKeyPrefix returns this
     * name with a trailing dot.
     */
    private static final String PREFS_NAME  = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_23108a575d.PlaylistManager";
    private static final String STATUS_KEY  = "STATUS";

    // The playlist most recently loaded or expanded.
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy read and write them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    public Shoutcastradio_1581525564_23108a575d_PlaylistManager() {
        super("Shoutcastradio_1581525564_23108a575d_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(LOAD_PLAYLIST_ACTION, null, c, Shoutcastradio_1581525564_23108a575d_PlaylistManager.class);
        i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        i.putExtra(EXTRA_MAX_PL_AGE, 0L);
        return i;
    }

    /*
     * Loads the named playlist file. Returns null if the file is stale,
     * missing, unreadable, or loading was cancelled.
     */
    private Playlist loadPlaylist(String playlistId, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (loader != null) {
            try {
                // The time is taken before the read, and the age is measured from it against
                // loader.savedAt.
                long now = System.currentTimeMillis();
                loader.read(this, playlistId);
                // If the loader ends cancelled without throwing, no status is set here and null is
                // returned; if it ends failed, ERROR_LOADING is set.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.savedAt;
                    // The file is stale when a limit is set and its save time is in the future
                    // (negative age) or older than maxAge. For example, with maxAge 86400000 and a
                    // file saved 25 hours ago, age is 90000000, so the status becomes STALE and p
                    // stays null.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch yields a non-null result; AudioService gets the
                        // playlist before onHandleIntent stores it in currentPlaylist.
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the persisted status, so it shows the last setStatus made by any instance of this
     * service; it is UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            s = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    public static String getKeyPrefix() {
        return PREFS_NAME + ".";
    }

    /*
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist pl) {
        // Sets the playlist that the next expand or save request starts from.
        currentPlaylist = pl;
    }

    /**
     * Wraps pl in a Playlist.PlaylistLoader and writes it under playlistId. On success it
     * broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty id, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pl, String playlistId) {
        if (pl != null && playlistId != null && !"".equals(playlistId)) {
            setStatus(PlaylistStatus.SAVING);
            // While this write runs the status is SAVING, which makes onDestroy leave this loader
            // unflagged.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.write(this, playlistId);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistId);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistId, null);
    }

    /**
     * Updates the field and commits it synchronously, so the static status checks see the new
     * value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String playlistId) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PLAYLIST_FILENAME, playlistId);
        broadcaster.sendBroadcast(i);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, value.name());
                e.commit();
            }
        }
    }
    /**
     * The broadcast carries the current status name, so callers call setStatus first to say which
     * failure happened; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String playlistId, String reference) {

        Intent i = new Intent();
        i.setAction(PLAYLIST_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_FILENAME, playlistId);
        }
        if (reference != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, reference);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus s = getStatus(context);
        if (s == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Both LOADING and EXPANDING count as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus s = getStatus(context);
        if (s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Both SAVING and EXPANDING count here.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus s = getStatus(context);
        if (s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so the broadcaster is ready for
        // every handler path.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On shutdown, a pending or running loader is marked cancelled unless the status is
        // SAVING, so a loader that is writing is not flagged; a pending or running expander is
        // always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && 
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Intent handler.
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A null or empty id is reported as ERROR_LOADING. Otherwise the result is reported as
            // cancelled, loaded or not loaded, checked in that order.
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_PL_AGE, 86400000L);
                if (playlistId != null && !"".equals(playlistId)) {
                    Playlist p = loadPlaylist(playlistId, maxAge);
                    // Cancellation is checked first, so a cancel that arrives from onStartCommand
                    // during the load reports CANCELLED_LOADING even if p is non-null.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistId, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current one before receivers
                            // are told.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_PLAYLIST_FILENAME, playlistId);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        // status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.setAction(PLAYLIST_NOT_LOADED);  
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_PLAYLIST_FILENAME, playlistId);  
                        broadcaster.sendBroadcast(i);
                    }          
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistId, null);
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                // The expander starts from the current playlist and receives the tracks named by
                // four string-array resource ids. If requested, the result is then saved under the
                // filename extra.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                Playlist expanded = null;
                p = currentPlaylist;
                String playlistId = null;
                if (p != null) {
                    playlistId = p.playlistId;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries neither the filename extra nor the id extra.
                    broadcastError(null, playlistId);
                    return;
                }
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean save = false;
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // An empty filename turns saving off; otherwise EXTRA_SAVE_AFTER_MERGING decides.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_MERGING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.playlistId);
                    return;
                } else if (p != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The expander first takes the current playlist's own track arrays;
                        // addTracks then receives the resource arrays, and expand produces the new
                        // playlist.
                        expander = new Playlist.PlaylistExpander(p.playlistId, p.name);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            expander.files = p.files;
                            expander.titles = p.titles;
                            expander.descriptions = p.descriptions;
                            expander.trackTypes = p.trackTypes;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).expand();
                        }
                    }
                }
                // Cancellation is read from the expander itself, because onStartCommand and
                // onDestroy cancel it directly.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, which becomes currentPlaylist just below.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        i.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                        broadcaster.sendBroadcast(i);
                    }  
                    // The save happens after the EXPANDED broadcast, so receivers may get
                    // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or an error.
                    if (save) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                // Saves the current playlist under the filename extra; savePlaylist treats a null
                // playlist or a null filename as an error.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(currentPlaylist, playlistId);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy, instead of waiting behind the running request.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super and queued, but onHandleIntent has no
                // branch for its action and ignores it.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
