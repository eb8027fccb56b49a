/*
 * Runs playlist work off the main thread as an IntentService. LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a fuller playlist from string-array resources on top of the loaded
 * one, and SAVE writes the loaded playlist to a file. After construction, every status change goes
 * through setStatus, which keeps the status both in a field and in shared preferences, so the
 * static readStatus and is* helpers can query it from elsewhere. Each outcome goes out as a local
 * broadcast, and the current playlist is kept in a static field that EXPAND and SAVE read, so LOAD
 * or setLoadedPlaylist must come first.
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

public class Shoutcastradio_1581525566_78a0464909_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with getLoadedPlaylist and
     * setLoadedPlaylist; it holds the last playlist loaded or expanded.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy may mark this loader cancelled on the main
     * thread while onHandleIntent uses it on the worker thread; the same field holds the reader
     * and the writer.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Only ever set to true, by a CANCEL intent, and never reset, so every later LOAD or EXPAND on
     * this instance that reaches its cancel check is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every broadcast goes through it, so none can be sent before onCreate
     * has run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Shoutcastradio_1581525566_78a0464909_PlaylistManager() {
        super("Shoutcastradio_1581525566_78a0464909_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.tellera.radio.guatemala.Shoutcastradio_1581525566_78a0464909.PlaylistManager.action.LOAD",
                null, context, Shoutcastradio_1581525566_78a0464909_PlaylistManager.class);
        // Uses the same FILENAME key that onHandleIntent reads; a null or empty name makes the
        // load end with ERROR_LOADING.
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", fileName);
        // a max age of 0 accepts a saved playlist of any age
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the read neither failed nor was cancelled and the file is
     * young enough; otherwise it returns null and leaves the reason in status. Age is current time
     * minus the loader's timestamp: with maxAge 86400000, a file written 3600000 ms ago is FRESH,
     * while one written 90000000 ms ago is STALE, as is one with a future timestamp (negative age)
     * unless maxAge is 0 or less. A cancelled read sets no status here, so status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        long currentTime;
        long age;
        Playlist playlist = null;
        this.fileTask = new Playlist.PlaylistLoader();
        if (this.fileTask != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the measured
                // age.
                currentTime = System.currentTimeMillis();
                this.fileTask.readFile(this, fileName);
                if (!(this.fileTask.isCancelled() || this.fileTask.hasFailed())) {
                    age = currentTime - this.fileTask.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.fileTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED;
                        // loadedPlaylist itself is set only by the caller.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, or UNKNOWN when there are no preferences or no STATUS key; mode
     * 0 is private. saveStatus stores status.name(), which valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences shPref = contextWrapper.getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525566_78a0464909.PlaylistManager", 0);
        if (shPref != null && shPref.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(shPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Prefix that all of this service's action and broadcast strings start with, e.g. the prefix
     * plus "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.tellera.radio.guatemala.Shoutcastradio_1581525566_78a0464909.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reports the outcome both in status and as a broadcast: PLAYLIST_SAVED with the file name on
     * success, or ERROR with ERROR_SAVING when an argument is null or empty or the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader, so a cancel from onStartCommand now targets this writer,
        // while onDestroy leaves it alone as long as status is SAVING.
        this.fileTask = new Playlist.PlaylistLoader(playlist);
        if (this.fileTask != null) {
            try {
                this.fileTask.writeFile(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Keeps the field and the persisted copy in step: the field feeds the STATUS extra of
     * broadcasts, and the persisted copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525566_78a0464909.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences shPref = getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525566_78a0464909.PlaylistManager", 0);
        if (shPref != null) {
            SharedPreferences.Editor shPrefEditor = shPref.edit();
            if (shPrefEditor != null) {
                shPrefEditor.putString(key, status.name());
                // commit() writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns.
                shPrefEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status, so receivers learn which step failed or was
     * cancelled; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525566_78a0464909.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * Context can call them without holding this service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished loader cancelled unless a save is in progress, so destroying the
        // service does not cut off a write; an unfinished expander is cancelled through its own
        // cancel().
        if (this.status != PlaylistStatus.SAVING && this.fileTask != null && (this.fileTask.isPending() || this.fileTask.isRunning())) {
            this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time, so LOAD,
        // EXPAND and SAVE never overlap within one instance.
        if (intent != null) {
            String action = intent.getAction();
            Intent intent2;
            if ("com.tellera.radio.guatemala.Shoutcastradio_1581525566_78a0464909.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports true
                // while the read runs.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAge = intent.getLongExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is tested before the null result because a cancelled read also
                // returns null; receivers then get ERROR with CANCELLED_LOADING rather than
                // PLAYLIST_NOT_LOADED.
                if (this.cancelled || ((this.fileTask != null && this.fileTask.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist == null) {
                    intent2 = new Intent();
                    intent2.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525566_78a0464909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    // STATUS tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
                    // ERROR_LOADING as set by loadPlaylist.
                    intent2.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", this.status.name());
                    intent2.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(intent2);
                } else {
                    if (playlist != null) {
                        intent2 = new Intent();
                        intent2.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525566_78a0464909.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced only on success, so a failed load leaves
                        // the previous one in place for EXPAND and SAVE.
                        loadedPlaylist = playlist;
                        intent2.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", fileName);
                        intent2.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525566_78a0464909.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist kept by an earlier LOAD or setLoadedPlaylist; without one,
                // EXPAND fails at once with ERROR_EXPANDING.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured now so the error broadcasts below can name the playlist even when no
                // expanded playlist is built.
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
                // Saving afterwards needs both the flag and a non-empty name; a null name passes
                // this test, and savePlaylist then ends with ERROR_SAVING.
                boolean saveAfter = !"".equals(fileName)
                        && intent.getBooleanExtra("com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else if (playlist == null) {
                    expandedPlaylist = null;
                } else {
                    Resources res = getResources();
                    if (res == null) {
                        expandedPlaylist = null;
                    } else {
                        // The expander starts from the loaded playlist's id and title and copies
                        // its description, artwork, author and language; the tracks from the four
                        // resource arrays are then added, and build() makes the new playlist.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander == null) {
                            expandedPlaylist = null;
                        } else {
                            String[] filesArr = res.getStringArray(filesResId);
                            String[] titlesArr = res.getStringArray(titlesResId);
                            String[] descriptionsArr = res.getStringArray(descriptionsResId);
                            String[] trackTypesArr = res.getStringArray(trackTypesResId);
                            this.expander.description = playlist.description;
                            this.expander.artwork = playlist.artwork;
                            this.expander.author = playlist.author;
                            this.expander.language = playlist.language;
                            expandedPlaylist = this.expander.addTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
                        }
                    }
                }
                // Cancellation is checked first, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING whatever build() returned.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the new playlist replaces the static one and
                    // before PLAYLIST_EXPANDED goes out; the optional save comes last and sends
                    // its own broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        intent2 = new Intent();
                        intent2.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525566_78a0464909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        loadedPlaylist = expandedPlaylist;
                        intent2.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525566_78a0464909.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again; with no loaded playlist or an empty name it ends
                // as ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME"));
            } else {
                // cancelling is handled in onStartCommand
                "com.tellera.radio.guatemala.Shoutcastradio_1581525566_78a0464909.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // True only for a non-null intent whose action is CANCEL. This runs on the main thread
        // before the intent is queued, so it can reach a load or expansion the worker thread is
        // still running.
        if (!(intent == null || !"com.tellera.radio.guatemala.Shoutcastradio_1581525566_78a0464909.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.fileTask != null) {
                this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // A CANCEL intent is still handed to super and queued, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
