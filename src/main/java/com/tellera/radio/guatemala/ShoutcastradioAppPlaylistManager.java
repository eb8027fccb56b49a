/*
 * Runs playlist work on the service's background thread: load intents read a saved playlist and
 * may reject it as stale, expand intents build a larger playlist from four string-array resources
 * and may save it, and save intents write the current playlist. Results are shared through the
 * static current playlist, which other components read with getCurrentPlaylist. Each step is
 * recorded by setStatus, both in a volatile field and in shared preferences, where the static
 * readStatus helpers query it. Outcomes go out as local broadcasts whose actions start with
 * getActionPrefix, and cancel intents are caught early in onStartCommand so the running loader or
 * expander can be stopped.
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
 * An {@link IntentService} subclass for managing playlist loading, expanding, and saving.
 */
public class ShoutcastradioAppPlaylistManager extends IntentService {
    /**
     * Shared by instances and static callers, and replaced only through setCurrentPlaylist, which
     * runs when a load or expand succeeds or when another component calls it. Expand and save both
     * read it, so something must have set it first.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class resets it to false.
     */
    private volatile boolean cancelled;

    /**
     * The last value passed to setStatus; broadcastError and broadcastPlaylistNotLoaded copy it
     * into their extras, so setStatus must run before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save, and cancelled from onStartCommand or onDestroy on a
     * different thread than the one using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public ShoutcastradioAppPlaylistManager() {
        super("Shoutcastradio_1581525567_69fe4fffba_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.tellera.radio.guatemala.Shoutcastradio_1581525567_69fe4fffba.PlaylistManager.";
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, ShoutcastradioAppPlaylistManager.class);
        intent.setAction(getActionPrefix() + "action.LOAD");
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check, because loadPlaylist compares ages only
        // when the limit is above zero.
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
                // Intents without this extra get a one-day limit (86400000 ms is 24 hours);
                // loadPlaylist shows how the limit is applied.
                final long maxAgeMilliSeconds = intent.getLongExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename != null && ! "".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSeconds);

                    // A cancel from onStartCommand can arrive while loadPlaylist runs; any of
                    // these three flags wins over a loaded result, so a playlist finished just as
                    // the cancel came is still reported as cancelled and is never made current.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null) {
                        // Inform other components that the playlist has been loaded.
                        broadcastPlaylistLoaded(newPlaylist, filename);
                    }
                    else {
                        // Inform other components that the playlist couldn't be loaded.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else { // No filename specified.
                    // A null or empty filename is rejected before any file access, and the error
                    // broadcast then carries no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;

                // A local copy that shadows the static field, so the whole expand works on one
                // snapshot even if the static field changes meanwhile.
                Playlist currentPlaylist = ShoutcastradioAppPlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Each resource ID defaults to 0, which names no resource, so getStringArray
                    // below throws Resources.NotFoundException unless the caller supplied all four
                    // IDs.
                    filesResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so saving then depends only on
                    // the flag, and savePlaylist turns the null name into ERROR_SAVING.
                    saveAfterExpanding = (! ("".equals(filename))) &&
                            intent.getBooleanExtra("com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before the resources are read ends the expand here,
                    // before any arrays are loaded.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.name);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's metadata; the
                                // four arrays are then passed in the order files, titles,
                                // descriptions, track types.
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.category = currentPlaylist.category;
                                expander.baseUrl = currentPlaylist.baseUrl;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }

                    }
                }
                else {
                    // With no current playlist there is nothing to expand; playlistId is still
                    // null, so the error carries no ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Cancellation is checked before the result, so a playlist built while a cancel
                // arrived is not published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Inform other components that the playlist has been expanded.
                    broadcastPlaylistExpanded(currentPlaylist, newPlaylist);

                    // The save runs only after the expanded playlist became current and was
                    // broadcast, so a save failure does not undo the expansion.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the intent is handled, not when it was
                // sent; a null playlist or empty filename ends in ERROR_SAVING.
                final Playlist playlist = ShoutcastradioAppPlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // IntentService handles intents one at a time on its worker thread, so a cancel queued
            // behind a running job would wait; checking here on the main thread flags the running
            // loader or expander at once. The intent still goes to super below and is queued like
            // any other.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander
                    // has its own cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the loaded playlist, or null when cancelled, failed, stale or missing; every outcome
     * but cancellation sets a status, and success also hands the playlist to AudioService before
     * onHandleIntent makes it current.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus;

        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the data's age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (! loader.isCancelled() && ! loader.isFailed()) {
                    final long ageMillis = now - loader.timestamp;

                    // A timestamp in the future gives a negative age and also counts as stale.
                    // Example: limit 86400000 and data saved 25 hours ago gives age 90000000,
                    // above the limit, so STALE is set and null returned; onHandleIntent then
                    // broadcasts PLAYLIST_NOT_LOADED carrying STALE.
                    if (maxAgeMilliSeconds > 0L && (ageMillis < 0L || ageMillis > maxAgeMilliSeconds)) {
                        // Data is older than allowed.
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }

                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return result;
            }
            catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(errorStatus);
        }

        return result;
    }

    /**
     * Success sets SAVED and sends PLAYLIST_SAVED; a null playlist, a null or empty filename, or
     * an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;

        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared loader field so a cancel or onDestroy can see the save in
            // progress.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (! success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Keeps the status in memory and in the shared preferences, where readStatus() reads it.
    private void setStatus(PlaylistStatus stat) {
        status = stat;

        saveStatus("STATUS", stat);
    }

    private void saveStatus(String key, PlaylistStatus stat) {
        // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, so a readStatus call made
        // after setStatus returns sees the new value.
        SharedPreferences p = getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525567_69fe4fffba.PlaylistManager", 0);

        if (p != null) {
            SharedPreferences.Editor editor = p.edit();

            if (editor != null) {
                editor.putString(key, stat.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        ShoutcastradioAppPlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Lets other components check the service's progress without binding to it, returning UNKNOWN
     * when nothing has been stored yet. valueOf throws IllegalArgumentException if the stored text
     * is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences p = cw.getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525567_69fe4fffba.PlaylistManager", 0);

        if (p != null) {
            if (p.contains("STATUS")) {
                result = PlaylistStatus.valueOf(p.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus stat = readStatus(cw);

        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus stat = readStatus(cw);

        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist becomes current before the broadcast goes out, so receivers that call
        // getCurrentPlaylist see the new one.
        setCurrentPlaylist(playlist);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that loadPlaylist set, for example STALE or NOT_FOUND, so receivers
        // can tell why nothing was loaded.
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only the new playlist's ID is sent, and nothing at all is broadcast when newPlaylist is
     * null.
     */
    private void broadcastPlaylistExpanded(final Playlist oldPlaylist, final Playlist newPlaylist) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (newPlaylist != null) {
            // AudioService gets the new playlist before the current one is replaced.
            AudioService.onPlaylistExpanded(newPlaylist);
            setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null filename or playlistId leaves that extra out; the status extra is always present and
     * reflects the last setStatus call.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs;
        // the service lifecycle calls onCreate first, and local broadcasts stay inside this app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel a playlist that is being saved.
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is reading or writing is marked cancelled; an idle or finished
            // loader is left as it is.
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
