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
 * Loads, saves and expands {@link Playlist}s in a worker thread.
 */
public class Shoutcastradio_1581525572_8619f8c557_PlaylistManager extends IntentService {
    /**
     * Static so the most recent playlist outlives each service instance for as long as the process
     * lives. Lines 366 and 464 only assign non-null values, so only setCurrentPlaylist can clear
     * it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread. It
     * mirrors the value saved under "STATUS".
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Nothing here sets it
     * back to false, so it stays true for the life of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Creates an Intent that will load a given playlist.
     * @param context a {@link android.content.Context} for sending the Intent.
     * @param filename the playlist name to load.
     * @return the Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Construct an Intent that will be used to load a playlist.
        Intent intent = new Intent("com.tellera.radio.guatemala.Shoutcastradio_1581525572_8619f8c557.PlaylistManager.action.LOAD",
                null, context, Shoutcastradio_1581525572_8619f8c557_PlaylistManager.class);

        // Add the filename and a max age of 0, which turns off the age check.
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
        // Without this extra, onHandleIntent falls back to 86400000 ms (24 h) and treats older
        // files as stale.
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

        return intent;
    }


    /**
     * The default constructor.
     */
    public Shoutcastradio_1581525572_8619f8c557_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Shoutcastradio_1581525572_8619f8c557_PlaylistManager");
    }

    /**
     * Loads a {@link Playlist} from internal storage.
     * @param filename the playlist filename.
     * @param maxAgeMillisecs the maximum age (in milliseconds) of the stored playlist. If the
     *                        stored playlist is older than this, it is treated as stale and a
     *                        null Playlist is returned. A value of 0 turns off the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in a field rather than a local so that onStartCommand and onDestroy can cancel this
        // load from the main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                
                // A cancelled or interrupted load returns null without changing the status. An
                // interrupted but uncancelled load therefore leaves LOADING in place when the
                // caller broadcasts PLAYLIST_NOT_LOADED.
                if (loader.isCancelled() || loader.isInterrupted()) {
                    // The load was cancelled or interrupted, return null.
                }
                else {
                    // Example: maxAgeMillisecs 86400000 and a file stamped 25 h ago give 90000000,
                    // which is stale. A negative age, from a timestamp later than now, is also
                    // stale. Neither check applies when maxAgeMillisecs is 0 or less.
                    long ageMillisecs = now - loader.timestamp;
                    if (0 < maxAgeMillisecs && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // The playlist is stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // This is the only path that returns a playlist. STALE, NOT_FOUND and
                        // ERROR_LOADING all return null.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
                        AudioService.playlistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay ahead of IOException. FileNotFoundException is a subclass
                // of IOException, so the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the stored status from SharedPreferences.
     * @param contextWrapper a {@link ContextWrapper} to get the SharedPreferences.
     * @return the stored status if it exists; otherwise returns PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one in saveStatus, or the status read here is always
        // UNKNOWN.
        SharedPreferences prefs = contextWrapper.
                getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525572_8619f8c557.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Sets the {@link Playlist} that was loaded or expanded most recently.
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the current Playlist.
     * @param playlist the {@link Playlist} to save.
     * @param filename the playlist file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, fails before any loader is made.
        // broadcastError leaves out the filename extra when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // SAVING must be set before the loader field is replaced. onDestroy leaves the loader
            // alone while the status is SAVING, so a write in progress is not cancelled.
            setStatus(PlaylistStatus.SAVING);

            // Create a PlaylistLoader instance using the given Playlist as the template.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                if (loader != null) {
                    loader.save(this, filename);
                    // SAVED is set only when save() returns without an exception.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
             } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the current playlist loading/expanding status, and stores it to SharedPreferences.
     * @param status the new status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before it is saved, so broadcastError, which reads the field, sends the
        // same status that readStoredStatus returns.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts the PLAYLIST_SAVED action to notify the application that the given playlist
     * was saved.
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525572_8619f8c557.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);

        // This is a LocalBroadcastManager, so the broadcast reaches receivers in this process
        // only.
        broadcastManager.sendBroadcast(intent);        
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Store the status in SharedPreferences so that Activitys can access it.
        SharedPreferences prefs = getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525572_8619f8c557.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Put the new status.
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the caller's next
                // broadcast. Every setStatus call runs on the worker thread, so the UI thread does
                // not wait on it.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     */
    private void broadcastError(String filename, String playlistId) {
        // The STATUS extra reflects the latest setStatus call. Callers set the error status first.
        Intent intent = new Intent();
        intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525572_8619f8c557.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include the loading status; this allows the receiver to determine if it was the loading
        // or expanding action that failed and handle accordingly.
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", status.name());

        // Include the filename if there is one.
        if (filename != null) {
            intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
        }

        // Include the playlist ID if there is one.
        if (playlistId != null) {
            intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the {@link Playlist} that was loaded or expanded most recently.
     * @return the {@link Playlist}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the playlist is currently being expanded.
     * @param contextWrapper a {@link ContextWrapper} for reading the playlist status from
     *                       SharedPreferences.
     * @return true if it is being expanded; otherwise returns false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the saved status rather than the field, so it works from an Activity with no
        // service instance.
        boolean expanding = false;
        PlaylistStatus status = readStoredStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * Checks if the playlist is currently being loaded or expanded.
     * @param contextWrapper a {@link ContextWrapper} for reading the playlist status from
     *                       SharedPreferences.
     * @return true if it is being loaded or expanded; otherwise returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = readStoredStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    /**
     * Checks if the playlist is currently being saved or expanded.
     * 
     * @param contextWrapper a {@link ContextWrapper} for reading the
     *                       playlist status from SharedPreferences.
     * @return true if it is being saved or expanded; otherwise returns
     * false.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = readStoredStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    /**
     * Notifies system that the service is being first created.
     * This method is called before either {@link #onStart} or
     * {@link #onStartCommand}.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled. onCreate runs before onStartCommand and
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Notifies the service that it is being shut down.
     */
    @Override
    public void onDestroy() {
        // Cancel loading if it's still in progress, unless the playlist is being saved.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The state is set directly, and only when the status is not SAVING. During a save,
            // loader holds the saving loader, and it is left to finish.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // Cancel expanding if it's still in progress.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the cancel action as soon as it arrives, before queued intents are handled;
     * all other intents are passed on to the {@link IntentService}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents skip the cancel check but are still passed to IntentService.
        if (intent != null) {
            // Check for the cancel action. If so, cancel the loader and the expander.
            if ("com.tellera.radio.guatemala.Shoutcastradio_1581525572_8619f8c557.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // onStartCommand runs on the main thread, so this flag and the cancel calls below
                // take effect while the worker is still handling an earlier intent.
                cancelled = true;

                // Cancel loading if it's still in progress.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                // Cancel expanding if its still in progress.
                if (expander != null) {
                    expander.cancel();
                }

                // Stop the PlaylistManager; a running load or expand sees the cancel flags and
                // reports CANCELLED_LOADING or CANCELLED_EXPANDING.
                stopSelf();
            }
        }

        // CANCEL is also passed on and queued, so onHandleIntent sees it too, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads, expands or saves a {@link Playlist} in a background thread, depending on the
     * Intent action. The results are reported through local broadcasts; a cancelled load or
     * expand is reported with the status CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Do the work represented by an Intent in a background thread
        if (intent != null) {
            String action = intent.getAction();

            // Check for the load and expand actions, and handle them accordingly.
            if ("com.tellera.radio.guatemala.Shoutcastradio_1581525572_8619f8c557.PlaylistManager.action.LOAD".equals(action)) {   // Load a playlist
                // LOADING is saved first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
                // createLoadIntent always sends 0. The 24 h default applies only to intents built
                // some other way.
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // If the loader has not been cancelled, broadcast an Intent that indicates
                    // loading was completed and include the loaded playlist name and ID.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Loading/expanding was cancelled. Set status and send an error broadcast
                        // to indicate it happened.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            // Broadcast that loading has finished; include the loaded filename
                            // and playlist id.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525572_8619f8c557.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Updated before the broadcast, so receivers that call
                                // getCurrentPlaylist get this playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // loadPlaylist didn't return a playlist (it was stale, not found or
                            // failed to load). Broadcast an Intent with the status.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525572_8619f8c557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING after an uncancelled interrupt.
                            broadcastIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // No filename was passed. Report an error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null or empty filename ends up here. No load is attempted.
                    broadcastError(filename, null);
                }
            }
            else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525572_8619f8c557.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local snapshot, so a later change to the static field does not affect this
                // expand.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    // All four resource ids must be supplied. 0 is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int fileNamesId = intent.getIntExtra(
                            "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra(
                            "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra(
                            "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra(
                            "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra(
                            "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpand = true;
                    // The save happens only when the boolean extra is true and the filename is not
                    // empty. A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    if ("".equals(saveFilename) || !intent.getBooleanExtra(
                            "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpand = false;
                    }
                    if (cancelled) {
                        // Expanding was cancelled before it started.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expanding, so onStartCommand and
                                // onDestroy can cancel it.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {
                                    String[] fileNames = resources.getStringArray(fileNamesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);

                                    // Copy the playlist's settings into the PlaylistExpander.
                                    Playlist.PlaylistExpander currentExpander = expander;
                                    currentExpander.description = oldPlaylist.description;
                                    currentExpander.category = oldPlaylist.category;
                                    currentExpander.author = oldPlaylist.author;
                                    currentExpander.image = oldPlaylist.image;
                                    playlist = currentExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // If the expander has not been cancelled, broadcast an Intent that
                    // indicates expanding was completed and include the expanded playlist ID.
                    if (expander != null && expander.isCancelled()) {
                        // Expanding was cancelled. Set status and send an error broadcast
                        // to indicate it happened.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is given the expanded playlist.
                            AudioService.playlistExpanded(playlist);

                            if (playlist != null) {
                                // Broadcast that expanding has finished; include the expanded
                                // playlist id.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.tellera.radio.guatemala.Shoutcastradio_1581525572_8619f8c557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Update the cached playlist.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(
                                        "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Save the expanded playlist if requested.
                            if (saveAfterExpand) {
                                // Saving replaces the stored EXPANDED status with SAVING, then
                                // SAVED or ERROR_SAVING.
                                savePlaylist(playlist, saveFilename);
                            }
                        }
                        else {
                            // No playlist.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // No playlist was previously loaded; broadcast an error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525572_8619f8c557.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist replaces this with ERROR_SAVING when there is no current playlist
                // or no filename.
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525572_8619f8c557.PlaylistManager.action.CANCEL".equals(action)) {
               // Nothing to do here, cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * @return the IntentService's action prefix.
     */
    public static String getActionPrefix() {
        // Action and broadcast names are this prefix followed by "action." or "broadcast.". Extra
        // keys use a different prefix and do not start with this one.
        return "com.tellera.radio.guatemala.Shoutcastradio_1581525572_8619f8c557.PlaylistManager.";
    }
}
