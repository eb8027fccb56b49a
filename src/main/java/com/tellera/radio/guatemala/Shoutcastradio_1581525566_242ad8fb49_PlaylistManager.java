/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast built from the action and extra constants below.
 * Every step records a PlaylistStatus both in a volatile field and in a private SharedPreferences
 * file, so the static readStatus and is...ing helpers can check progress from other components
 * without binding. The last loaded or expanded playlist is kept in a static field shared by all
 * instances: a load writes it, an expand reads it as input and replaces it with the result, and a
 * save writes it to a file. A CANCEL intent is handled in onStartCommand on the main thread, which
 * flags cancellation and cancels the current loader or expander while the worker thread may still
 * be busy.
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
 * Loads and saves playlists. 
 * 
 * The service actions are loading, saving, and expanding a playlist. Optional
 * intent extras are used to specify individual operations in more detail.
 */
public class Shoutcastradio_1581525566_242ad8fb49_PlaylistManager extends IntentService {
	
	//
	// Actions and Extras
	//
	private static final String PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_242ad8fb49.PlaylistManager.";
	
	/**
	 * Request actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand
	 * before it is queued.
	 */
	public static final String ACTION_LOAD     = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND   = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE 	   = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL   = PREFIX + "action.CANCEL";

	/**
	 * Broadcast actions sent back through LocalBroadcastManager; receivers tell outcomes apart by
	 * action and read EXTRA_STATUS, EXTRA_FILENAME or EXTRA_PLAYLIST_ID where present.
	 */
	public static final String ACTION_PLAYLIST_LOADED  	   = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED  = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED    = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED	   = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	
	/**
	 * The extras use their own literal prefix rather than PREFIX, so getPrefix matches only the
	 * action strings.
	 */
	public static final String EXTRA_FILENAME 	  			   = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS  	   = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS   	  			   = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID 			   = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 	   = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Each of these four carries a string-array resource id used by ACTION_EXPAND; a missing one
	 * reads as 0.
	 */
	public static final String EXTRA_TITLES_RES_ID 			   = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID  			   = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID	       = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Private preferences file and key under which setStatus stores the status enum name and
	 * readStatus parses it back with valueOf.
	 */
	public static final String STATUS_PREFERENCES_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_242ad8fb49.PlaylistManager";
	public static final String STATUS_PREFERENCE_STATUS = "STATUS";
	
	//
	// Volatile Instance Fields
	// 
	private volatile PlaylistStatus status;
	/**
	 * cancelled is only ever set to true, so once a CANCEL arrives on this instance, any later
	 * load or expand it runs also ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * loader and expander hold the most recent worker so onStartCommand and onDestroy can cancel
	 * it from the main thread; they are not cleared after use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	//
	// Static Fields
	//
	private static Playlist loadedPlaylist;

	//
	// Instance Fields
	//
	private LocalBroadcastManager broadcastManager;


	//
	// Constructor
	//	

    public Shoutcastradio_1581525566_242ad8fb49_PlaylistManager() {
    	// The simple class name becomes the worker thread name; the UNKNOWN status is in memory
    	// only and nothing is persisted until setStatus runs.
    	super(Shoutcastradio_1581525566_242ad8fb49_PlaylistManager.class.getSimpleName());
    	status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an ACTION_LOAD intent
     * without this extra gets the one-day default of 86,400,000 ms.
     */
    static Intent createLoadIntent(Context ctx, String filepath) {
    	Intent i = new Intent(
    			ACTION_LOAD, null, ctx, 
    			Shoutcastradio_1581525566_242ad8fb49_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filepath);
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return i;
    }
    
    //
    // Methods
    //
    private Playlist loadPlaylist(String filepath, long maxAgeInMillisecs) {
		// Returns null when the load is cancelled, fails, is stale or throws. Only a success sets
		// FRESH and notifies AudioService. On cancel the status is left as it was.
		Playlist p = null;
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before the read, so the age is measured from the request rather
				// than from when loading finished.
				long now = System.currentTimeMillis();
	    		loader.load(this, filepath);
	    		if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return p;
				}
	    		// With a max age of 86,400,000 and a file timestamp 25 hours old, age is
	    		// 90,000,000 and the result is STALE; a negative age, a timestamp later than now,
	    		// is also STALE.
	    		long age = now - loader.timestamp;
	    		if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
	    			setStatus(PlaylistStatus.STALE);
	    			return p;
	    		}
	    		p = loader.getPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
	    		// AudioService gets the playlist here, before onHandleIntent decides whether to
	    		// broadcast it as loaded.
	    		AudioService.onPlaylistLoaded(p);
	    		return p;
			} 
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				s = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				s = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(s);
		}
		return p;
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	PlaylistStatus ps = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREFERENCE_STATUS)) {
				String s = prefs.getString(STATUS_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				ps = PlaylistStatus.valueOf(s);
			}
		}
		return ps;
	}

    public static String getPrefix() {
    	return PREFIX;
    }
    /**
     * Sets the loaded playlist. The playlist is kept in a static field, so it
     * stays available while the service is not running.
     * @param p The playlist to set as the loaded playlist. 
     */
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
    
	private void savePlaylist(Playlist p, String filepath) {
		// A null playlist or a null or empty path is reported as ERROR_SAVING with an error
		// broadcast, and the file system is not touched.
		if (p == null || filepath == null || "".equals(filepath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// When filepath is null, sendErrorBroadcast leaves the FILENAME extra out.
			sendErrorBroadcast(filepath, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field so a CANCEL can mark it cancelled; onDestroy leaves it alone
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (loader != null) {
			try {
				loader.save(this, filepath);
				setStatus(PlaylistStatus.SAVED);
		    	sendSavedBroadcast(filepath);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filepath, null);
			}
		}
	}
	
	/**
	 * The field and the preference are always updated together, so the in-memory status and
	 * readStatus agree after each call.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus(STATUS_PREFERENCE_STATUS, s);
	}
    
    private void sendSavedBroadcast(String filepath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filepath);
        broadcastManager.sendBroadcast(intent);
    }
	
	private void saveStatus(String k, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(k, s.name());
				// commit writes synchronously, so another component calling readStatus after this
				// returns sees the new value.
				editor.commit();
			}
		}
	}


	private void sendErrorBroadcast(String filepath, String playlistId) {
    	Intent i = new Intent();
    	i.setAction(ACTION_ERROR);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reports the current status, so each caller sets the failure status first and then sends
    	// this broadcast.
    	i.putExtra(EXTRA_STATUS, status.name());
    	if (filepath != null) {
    		i.putExtra(EXTRA_FILENAME, filepath);
    	}
    	if (playlistId != null) {
    		i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(i);
    }
    


	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * context, including when the service is not running, and report whatever setStatus last
	 * stored.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	//
	// Service Methods
	//
    @Override
    public void onCreate() {
		super.onCreate();
		// Every send path uses broadcastManager, which exists only after onCreate; the framework
		// calls onCreate before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled, but not while the status is SAVING; an expander that
		// has started or is expanding is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } 
    	if (expander != null && (expander.isStarted() || expander.isExpanding())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}
	
    @SuppressWarnings("unused")
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default of 24*60*60*1000 is 86,400,000 ms, one day.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            	// A null or empty filename skips loading and ends as ERROR_LOADING with an error
            	// broadcast.
            	if (filename != null && !"".equals(filename)) {
            		Playlist pl = loadPlaylist(filename, maxAge);
            		// Cancellation wins over a returned playlist: even one that loadPlaylist
            		// already passed to AudioService is neither stored nor broadcast as loaded.
            		if (cancelled || 
            			(loader != null && loader.isCancelled()) || 
            			(expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			
            			// send broadcast
            			sendErrorBroadcast(filename, null);
            		}
            		else if (pl != null) {
                		if (pl != null) {
                			// send broadcast
                	        Intent i = new Intent();
                	        i.setAction(ACTION_PLAYLIST_LOADED);
                	        i.addCategory(Intent.CATEGORY_DEFAULT);
                	        // The static playlist is replaced only on success, so a failed or
                	        // stale load leaves the previous one in place.
                	        loadedPlaylist = pl;
                	        i.putExtra(EXTRA_FILENAME, filename);
                	        i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                	        broadcastManager.sendBroadcast(i);
                		}
            		}
            		else {
            			// Playlist was not loaded - send broadcast with the current status
            			Intent i = new Intent();
            	        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
            	        i.addCategory(Intent.CATEGORY_DEFAULT);
            	        // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
            	        // ERROR_LOADING, or still LOADING after a loader cancel.
            	        i.putExtra(EXTRA_STATUS, status.name());
            	        i.putExtra(EXTRA_FILENAME, filename);
            	        broadcastManager.sendBroadcast(i);
            		}
            	}
            	else {
            		// send broadcast
            		setStatus(PlaylistStatus.ERROR_LOADING);
    				sendErrorBroadcast(filename, null);
            	}
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expands whatever was last loaded or expanded; with none, the request ends as
            	// ERROR_EXPANDING with a broadcast carrying only the status.
            	Playlist input = loadedPlaylist;
            	if (input != null) {
            		String plid = input.id;
            		// A missing id reads as 0, and getStringArray then throws
            		// Resources.NotFoundException on the worker thread.
            		int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filepath = intent.getStringExtra(EXTRA_FILENAME);
            		// A save is requested only when the path is not empty; a null path still
            		// passes this test because "".equals(null) is false, and savePlaylist then
            		// reports ERROR_SAVING.
            		boolean saveAfter = (!"".equals(filepath)) 
            				? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
            				: false;
                	Playlist p = null;
                	// A CANCEL received earlier ends the request here, before any resources are
                	// read.
                	if (cancelled)
				    {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	// send broadcast
				    	sendErrorBroadcast(null, input.id);
				    	return;
				    }
                	else if (input != null) {
                		Resources res = getResources();
                		if (res != null) {
		            		// Assigned to the field before expanding so that a CANCEL handled in
		            		// onStartCommand can reach it while expand runs.
		            		expander = new Playlist.PlaylistExpander(input.id, input.name);
		                	if (expander != null) {
		        				String[] files = res.getStringArray(filesId);
		        				String[] titles = res.getStringArray(titlesId);
		        				String[] descriptions = res.getStringArray(descriptionsId);
		        				String[] trackTypes = res.getStringArray(trackTypesId);
		        		 		expander.description = input.description;
		        		 		expander.language = input.language;
		        		 		expander.category = input.category;
		        		 		expander.artwork = input.artwork;
			        			// The arrays go in the order files, titles, descriptions, track
			        			// types, and the result of expand is built into the new playlist.
			        			p = expander.expand(files, titles, descriptions, trackTypes).build();
		                	}
		                }
                	}
	                // A cancel during expansion wins over a built playlist, which is then
	                // discarded.
	                if (expander != null && expander.isCancelled()) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	// send broadcast
				    	sendErrorBroadcast(null, plid);
	                }
	                else if (p != null) {
    			    	// Order matters: status EXPANDED, then AudioService, then the static
    			    	// playlist and the EXPANDED broadcast, then the optional save, so the save
    			    	// writes the expanded playlist and the persisted status ends as SAVED or
    			    	// ERROR_SAVING.
    			    	setStatus(PlaylistStatus.EXPANDED);
    			    	
    			    	// Hand the expanded playlist to the audio service and then send broadcast
    			    	AudioService.onPlaylistExpanded(p);
    			    	
    			    	if (p != null) {
    			    		// Expanded playlist available - send broadcast
				 	        Intent i = new Intent();
		            	    i.setAction(ACTION_PLAYLIST_EXPANDED);
		            	    i.addCategory(Intent.CATEGORY_DEFAULT);
		            	    loadedPlaylist = p;
		            	    i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		            	    broadcastManager.sendBroadcast(i);
    			    	}
    			    	if (saveAfter) {
    			    		savePlaylist(p, filepath);
    			    	}
                	}
                	else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	// send broadcast
	                	sendErrorBroadcast(null, plid);
                	}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, null);
                }
            } 
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves the playlist currently held in the static field; with none, savePlaylist
            	// reports ERROR_SAVING.
            	Playlist input = loadedPlaylist;
            	String filepath = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(input,  filepath);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Because this runs on the main thread while onHandleIntent may be busy, the flags are set
		// at once; stopSelf then ends the service, and onDestroy's own cancellation also runs.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
