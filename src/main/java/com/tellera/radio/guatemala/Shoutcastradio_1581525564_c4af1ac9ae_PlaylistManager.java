/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast that carries the status name and, when known, the
 * filename or playlist id. The current PlaylistStatus lives in the status field and is mirrored
 * into private SharedPreferences under the key "STATUS", so other components can poll it through
 * getStatus, isLoading, isExpanding and isSaving. Requests are chained through the static
 * lastPlaylist: a successful LOAD or EXPAND stores its playlist there, and EXPAND and SAVE work on
 * whatever it holds, so a LOAD must succeed first. A cancel request skips the queue in
 * onStartCommand, raising the cancelled flag and cancelling the current loader and expander, which
 * onHandleIntent checks around loading and expansion.
 */
package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling
 * asynchronous task requests in a service on a separate handler thread.
 */
public class Shoutcastradio_1581525564_c4af1ac9ae_PlaylistManager extends IntentService {

	// Broadcast Events
    
    public static final String PLAYLIST_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_c4af1ac9ae.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a LOAD ends without a playlist and without a cancel; it carries the filename, and
     * its EXTRA_STATUS tells why, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String PLAYLIST_NOT_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_c4af1ac9ae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_c4af1ac9ae.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_c4af1ac9ae.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for failed or cancelled requests; EXTRA_STATUS is always set, while EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID are added only when the value passed to broadcastError is non-null.
     */
    public static final String ERROR = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_c4af1ac9ae.PlaylistManager.broadcast.ERROR";
    
    // Service Actions
    
    public static final String ACTION_CANCEL = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_c4af1ac9ae.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_c4af1ac9ae.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_c4af1ac9ae.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_c4af1ac9ae.PlaylistManager.action.SAVE";
    
    // Service Extras
    
    public static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * This extra and the next two hold string-array resource ids that EXPAND reads and passes to
     * the expander along with the track-types array, so EXPAND needs all four.
     */
    public static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not empty; the expanded playlist is then saved under
     * that filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Age limit for LOAD in milliseconds; zero or less accepts a file of any age, and when the
     * extra is absent onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds the name() of the PlaylistStatus in effect when the broadcast was sent.
     */
    public static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";

    // Shared preferences file that holds the current status
    private static final String PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_c4af1ac9ae.PlaylistManager";
    
    /**
     * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread; onHandleIntent checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, as the expander is by each expansion, so onStartCommand
	 * and onDestroy can reach the one in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager 
    	broadcastManager;
	
    /**
     * Static, so a playlist from an earlier LOAD or EXPAND is still there for later EXPAND and
     * SAVE intents even if the service was destroyed in between, as long as the process lives.
     */
    private static Playlist 
		lastPlaylist;
    
	public Shoutcastradio_1581525564_c4af1ac9ae_PlaylistManager() {
        super(
        		"Shoutcastradio_1581525564_c4af1ac9ae_PlaylistManager");
    }

    public static String getPrefix() {
    	return "com.tellera.radio.guatemala.Shoutcastradio_1581525564_c4af1ac9ae.PlaylistManager.";
    }

    /**
     * commit() writes synchronously, so the new status is stored before the worker moves on to the
     * next step.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
        	SharedPreferences.Editor ed = sharedPrefs.edit();
        	if(ed != null) {
        		ed.putString(key, status.name());
        		ed.commit();
        	}
        }
	}

    /**
     * Falls back to UNKNOWN when the preferences hold no "STATUS" entry; a stored string that is
     * not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expansion may end with
     * a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loader work still in progress unless a save is under way,
        // and any expansion still in progress.
        if(status != PlaylistStatus.SAVING) {
            // The loader is cancelled by writing its state directly; a save in progress is left to
            // finish, because status stays SAVING throughout savePlaylist.
            if(loader != null && (loader.isLoading() || loader.isSaving())) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
		}
        super.onDestroy();
    }

    static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist lastPlaylist) {
		Shoutcastradio_1581525564_c4af1ac9ae_PlaylistManager.lastPlaylist = lastPlaylist;
	}

    /**
     * Creates an intent to call this IntentService.
     *
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// A max age of 0 turns off the staleness check, so a load started with this intent accepts
    	// a playlist file of any age.
    	Intent intent = new Intent(ACTION_LOAD, null, context, 
    			Shoutcastradio_1581525564_c4af1ac9ae_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to
     *   {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty name still passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                // Returns only when the loader has finished; loadPlaylist sets the resulting
                // status itself.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // a cancel request may have arrived while loading
                if(cancelled || (loader != null && loader.isCancelled()) || 
                		(expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                if(playlist == null) {
                    // nothing was loaded; the status set by the loader tells why
                	Intent notLoadedIntent = new Intent();
                	notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
        			return;
        		}
                else {
                    // worked, got playlist; broadcast its id
                    if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver can fetch it with
                        // getLastPlaylist and match its id; the status stays at the value
                        // loadPlaylist set.
                        setLastPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND brings no playlist of its own: it works on the one held in lastPlaylist
                // and fails with ERROR_EXPANDING if that is null.
                Playlist inputPlaylist = getLastPlaylist();
                if(inputPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                String inputPlaylistId = inputPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; with SAVE_AFTER_EXPANDING set, savePlaylist
                // then rejects it and ends in ERROR_SAVING.
                final boolean doSave = !"".equals(filename) && 
                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Resources resources;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                Playlist outputPlaylist = null;
                // Checked before the string arrays are read, so a cancel that arrived while
                // earlier intents were handled skips the expansion entirely.
                if(cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                }
                else if((resources = getResources()) != null) {
                    // Kept in the field so onStartCommand or onDestroy can cancel it while the
                    // expansion runs.
                    expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                    if(expander != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        expander.imageUri = inputPlaylist.imageUri;
                        expander.author = inputPlaylist.author;
                        expander.description = inputPlaylist.description;
                        expander.url = inputPlaylist.url;
                        outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                    }
                }
                // the expander may have been cancelled from onStartCommand()
                if(expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
        			return;
                }
                if(outputPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                	return;
                }
                else {
                    // AudioService is told before the broadcast, and the output replaces
                    // lastPlaylist, so a later SAVE writes the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(outputPlaylist);
                    if(outputPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setLastPlaylist(outputPlaylist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving moves the status through SAVING to SAVED or ERROR_SAVING and sends
                    // its own broadcast after PLAYLIST_EXPANDED.
                    if(doSave) {
                    	savePlaylist(outputPlaylist, filename);
            			return;
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // With no last playlist or no filename, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            }
        }
    }

	/**
	 * Returns the built playlist only when the loader neither failed nor was cancelled and the
	 * file is fresh enough; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * still LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
        	try {
        		// Taken before loading, so the time the load itself takes adds nothing to the
        		// measured age.
        		long now = System.currentTimeMillis();
				loader.load(this,
						filename);
        		if(!loader.isCancelled() && !loader.hasFailed()) {
            		long age = (now - loader.timestamp);
            		// Example: a one-day limit (86,400,000 ms) and a timestamp two days before now
            		// give an age of 172,800,000, which is over the limit, so STALE; a timestamp
            		// after now gives a negative age, also stale.
            		if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                		setStatus(PlaylistStatus.STALE);
                		return playlist;
            		}
            		playlist = loader.buildPlaylist(this);
            		setStatus(PlaylistStatus.FRESH);
                	// AudioService hears of the playlist before the PLAYLIST_LOADED broadcast goes
                	// out.
                	AudioService.onPlaylistLoaded(playlist);
        		}
        		else if(loader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
        		}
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
	 * Needs a playlist and a non-empty filename; otherwise, or if save throws IOException, the
	 * status becomes ERROR_SAVING and ERROR is broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            // Put in the shared loader field so a cancel request can reach it; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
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

	private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Reads the status field, so each caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
    	}
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Handles a cancel request as soon as it arrives, before queued
	 * intents reach {@link #onHandleIntent(Intent)}.
	 **/
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request before the intent is queued, so a cancel
		// takes effect while onHandleIntent is still busy; the intent is still passed to super,
		// which queues it as usual.
		if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                // Cancel the loader and expander, in case an action is in progress.
                if(loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
            	if(expander != null) {
            		expander.cancel();
        		}
                stopSelf();
			}
        }
        return super.onStartCommand(intent,
        		flags, startId);
	}
}
