/*
 * Runs playlist loading, expanding and saving as queued background requests, and reports each
 * outcome through local broadcasts and a status stored in shared preferences. Callers start it
 * with an ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intent, and onHandleIntent handles these one
 * at a time on the worker thread. ACTION_CANCEL is caught earlier, in onStartCommand, so it can
 * interrupt the step that is running. A successful load or expand stores its result in the static
 * currentPlaylist, which EXPAND and SAVE then read, so a playlist has to be in place first. Each
 * error broadcast is preceded by setStatus, because that broadcast copies the current status into
 * its extras.
 */
package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1581525568_2a719da235_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Holds the loader of the latest load or save and is replaced on each call. onStartCommand and
     * onDestroy mark it cancelled from the main thread while the worker is using it, hence
     * volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Holds the expander of the latest expand so that a cancel request or onDestroy can reach it.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Static, so the playlist outlives single intents and service instances in the process. The
     * loaded and expanded broadcasts and setCurrentPlaylist set it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; setStatus also writes it to preferences, and the error
     * and not-loaded broadcasts read this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request on the main thread and checked by the worker; nothing in this class
     * clears it.
     */
    private volatile boolean cancelled;

    private static final String TAG = "com.tellera.radio.guatemala.Shoutcastradio_1581525568_2a719da235.PlaylistManager";
    private static final String EXTRA_PREFIX =   "com.tellera.radio.guatemala.PlaylistManager.extra";
    private static final String BROADCAST_PREFIX =   TAG + ".broadcast";
    private static final String ACTION_PREFIX =   TAG + ".action";

    public static final String ACTION_LOAD               = ACTION_PREFIX + ".LOAD";
    public static final String ACTION_SAVE               = ACTION_PREFIX + ".SAVE";
    public static final String ACTION_EXPAND             = ACTION_PREFIX + ".EXPAND";
    public static final String ACTION_CANCEL             = ACTION_PREFIX + ".CANCEL";

    public static final String BROADCAST_ERROR           = BROADCAST_PREFIX + ".ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    public static final String EXTRA_STATUS              = EXTRA_PREFIX + ".STATUS";
    public static final String EXTRA_FILENAME            = EXTRA_PREFIX + ".FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + ".PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS               = "STATUS";

    /**
     * Equals 86,400,000 ms, and the int arithmetic does not overflow because this is below 2^31.
     */
    public static final long DAY_MILLIS            = 1000 * 60 * 60 * 24;
    public static final long MAX_AGE_DEFAULT_MILLISECS     = DAY_MILLIS;

    public Shoutcastradio_1581525568_2a719da235_PlaylistManager() {
        super("Shoutcastradio_1581525568_2a719da235_PlaylistManager");
    }

    public static String getPreferencesName() {
    	return TAG + ".";
    }
    
    /**
     * Reads the status persisted by setStatus, so other components can query it without binding to
     * the service. Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus getPlaylistStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, status.name()));
            }
        }
        return status;
    }

    /**
     * Counts EXPANDING as loading too, so callers see a busy state during both steps.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getPlaylistStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getPlaylistStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean expanding(ContextWrapper context) {
    	PlaylistStatus status = getPlaylistStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader is left alone; in other states an active load or save is marked
        // cancelled, and a running or pending expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliseconds
                    = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_MILLISECS);
                // An absent or empty filename fails at once without touching storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Checked after the load returns, so a cancel that arrived in the meantime
                    // turns even a loaded playlist into CANCELLED_LOADING, and no loaded broadcast
                    // is sent.
                    if (!cancelled && (playlistStorage == null || !playlistStorage.isCancelled())
                        && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null result carries the status loadPlaylist set, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, which a failed loader also sets.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist kept from an earlier load or expand; without one
                // it ends in ERROR_EXPANDING, with no id in the broadcast.
                playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id defaults to 0 when its extra is missing. expandPlaylist passes the
                    // ids to getStringArray, which throws Resources.NotFoundException for an id it
                    // cannot find, so callers must supply all four.
                    final int filesResId
                        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId
                        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename
                        = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an explicitly empty filename turns saving off here. A null filename
                    // still reaches savePlaylist when the flag is set, and savePlaylist reports
                    // that as ERROR_SAVING.
                    final boolean saveAfterExpanding
                        = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came before expansion started skips it entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        playlist = null;
                        return;
                    } else {
                        playlist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // The builder's cancelled flag takes precedence over a built result, so a
                    // cancel during expansion never ends in EXPANDED.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) { // There were no errors
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // Save the playlist if option was selected
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else { // There was an error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; savePlaylist reports a null playlist as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing. The cancelled boolean has already been set in onStartCommand
            }
        }
    }

    /**
     * IntentService queues intents for onHandleIntent, so a cancel handled there would wait behind
     * the running job. Catching it here on the main thread flags the live loader and expander at
     * once. The intent is still passed to super, so it is also queued and later reaches the empty
     * CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistStorage != null) {
            		playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistBuilder != null) {
            	    playlistBuilder.cancel();
            	}
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the file through a fresh loader and applies the age limit. On success it sets FRESH
     * and notifies AudioService. Otherwise it returns null with STALE for a file that is too old
     * or dated in the future, NOT_FOUND or ERROR_LOADING on failure, and an unchanged status on
     * cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
    	playlistStorage = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	if (playlistStorage != null) {
	        try {
	        	// The clock is read before loading, so the time spent loading does not count
	        	// toward the file's age.
	        	long timeNow = System.currentTimeMillis();
	        	playlistStorage.load(this, filename);
	            // A cancelled load returns null without changing status, and a failed one sets ERROR_LOADING.
	            if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
		            long ageInMilliseconds = timeNow - playlistStorage.timestamp;
		            // A max age of 0 or less disables the check, which is what buildLoadIntent
		            // requests. With the one-day default, a file saved 25 hours earlier has an age
		            // of 90,000,000 ms, which is above 86,400,000, so it is STALE.
		            if (maxAgeInMilliseconds > 0) {
		            	if (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds) {
		            		setStatus(PlaylistStatus.STALE);
		            		return playlist;
		            	}
		            }
		            playlist = playlistStorage.getPlaylist(this);
		            setStatus(PlaylistStatus.FRESH);
		            AudioService.onPlaylistLoaded(playlist);
		        } else if (!playlistStorage.isCancelled()) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
	        } catch (FileNotFoundException fnf) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
        return playlist;
    }
    
    /**
     * Saves through a new loader that wraps the playlist. Success sets SAVED and broadcasts the
     * filename. A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, filename);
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
     * Builds a new playlist with the same id and title, copies the description, location, creator
     * and image, and adds tracks from the four string-array resources. Returns null when there is
     * no playlist or no Resources.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
    	Playlist expandedPlaylist = null;
    	if (playlist != null) {
    		Resources resources = getResources();
    		if (resources != null) {
    			playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
    			if (playlistBuilder != null) {
    				// Get string array resources
    				String[] fileNames = resources.getStringArray(filesResId);
    				String[] titles = resources.getStringArray(titlesResId);
    				String[] descriptions = resources.getStringArray(descriptionsResId);
    				String[] trackTypes = resources.getStringArray(trackTypesResId);
    				// Set other playlist properties
    				playlistBuilder.description = playlist.description;
    				playlistBuilder.location = playlist.location;
    				playlistBuilder.creator = playlist.creator;
    				playlistBuilder.image = playlist.image;
    				expandedPlaylist = playlistBuilder.addTracks(fileNames, titles, descriptions, trackTypes).build();
    			}
    		}
    	}
        return expandedPlaylist;
    }

    /**
     * The field is updated before the value is persisted, so a broadcast sent right after sees the
     * new value.
     */
    private void setStatus(PlaylistStatus statusToSet) {
        status = statusToSet;
        saveStatus(PREF_STATUS, statusToSet);
    }

    private void saveStatus(String prefsKey, PlaylistStatus statusToSave) {
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefsKey, statusToSave.name());
                // commit writes synchronously, so getPlaylistStatus sees the new status as soon as
                // this returns.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so it is already in place whenever a receiver
            // reacts by starting EXPAND or SAVE.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the reason only from this status extra; no playlist id is sent.
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(notLoadedIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must allow either to
     * be missing; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
    
    /**
     * A max age of 0 turns off the staleness check, so a load started from this intent accepts a
     * file of any age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // Build intent
        Intent serviceIntent = new Intent(Shoutcastradio_1581525568_2a719da235_PlaylistManager.ACTION_LOAD, (Uri) null, context, Shoutcastradio_1581525568_2a719da235_PlaylistManager.class);
        serviceIntent.putExtra(Shoutcastradio_1581525568_2a719da235_PlaylistManager.EXTRA_FILENAME, filename);
        serviceIntent.putExtra(Shoutcastradio_1581525568_2a719da235_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return serviceIntent;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Lets callers supply the shared playlist for EXPAND or SAVE without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
}
