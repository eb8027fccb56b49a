package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Cancel
 * requests are caught earlier, in onStartCommand. The status lives both in a field and in shared
 * preferences, so the static query methods can read it without a service instance.
 */
public class Shoutcastradio_1581525572_8c9a562a13_PlaylistManager extends IntentService {
	
	/**
	 * The prefix used for each of the actions the PlaylistManager listens for.
	 */
	private final static String ACTION_PREFIX = 
		"com.tellera.radio.guatemala.Shoutcastradio_1581525572_8c9a562a13.PlaylistManager.";

	/**
	 * Status is stored in this preferences file under the key "STATUS". getStatus reads the same
	 * file and key, so both must change together.
	 */
	private final static String PREFERENCES_NAME = 
		"com.tellera.radio.guatemala.Shoutcastradio_1581525572_8c9a562a13.PlaylistManager";

	/**
	 * The prefix used for each of the broadcasts this component sends.
	 */
	private final static String BROADCAST_PREFIX = 
		"com.tellera.radio.guatemala.Shoutcastradio_1581525572_8c9a562a13.PlaylistManager.broadcast.";

	/**
	 * The prefix used for any extra data that accompanies the actions listened for or the broadcasts this component sends.
	 */
	private final static String EXTRA_DATA_PREFIX = 
		"com.tellera.radio.guatemala.PlaylistManager.extra.";

	/**
	 * The action that triggers PlaylistManager to load a playlist.
	 */
	private final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * The action that triggers PlaylistManager to expand a playlist.
	 */
	private final static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

	/**
	 * The action that triggers PlaylistManager to save a playlist.
	 */
	private final static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * The action that triggers PlaylistManager to cancel loading, expanding or saving a playlist.
	 */
	private final static String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";

	/**
	 * The broadcast type this component sends to announce the successful loading of a playlist.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * The broadcast type this component sends to announce the loading of a playlist was unsuccessful.
	 */
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * The broadcast type this component sends to announce the successful expanding of a playlist.
	 */
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * The broadcast type this component sends to announce the successful saving of a playlist.
	 */
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * The broadcast type this component sends to announce something went wrong while processing the user's request.
	 */
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * An extra field containing the ID of the playlist. 
	 */
	private final static String EXTRA_PLAYLIST_ID = EXTRA_DATA_PREFIX + "PLAYLIST_ID";

	/**
	 * An extra field containing the status of 
	 * PlaylistManager or the playlist it's working with.
	 */
	private final static String EXTRA_STATUS = EXTRA_DATA_PREFIX + "STATUS";

	/**
	 * An extra field that will be passed along with the intent to PlaylistManager when the 
	 * {@link #ACTION_LOAD_PLAYLIST} or {@link #ACTION_SAVE_PLAYLIST} actions are broadcast and will
	 * contain the full filename of the playlist file.
	 */
	private final static String EXTRA_FILENAME = EXTRA_DATA_PREFIX + "FILENAME";

	/**
	 * An extra field that will be passed along with the intent to PlaylistManager when the 
	 * {@link #ACTION_EXPAND_PLAYLIST} action is broadcast and will
	 * contain the resourceId of the string-array resource listing the files.
	 */
	private final static String EXTRA_FILES_RESID = EXTRA_DATA_PREFIX + "FILES_RES_ID";

	/**
	 * An extra field that will be passed along with the intent to PlaylistManager when the 
	 * {@link #ACTION_EXPAND_PLAYLIST} action is broadcast and will
	 * contain the resourceId of the string-array resource listing the track titles.
	 */
	private final static String EXTRA_TITLES_RESID = EXTRA_DATA_PREFIX + "TITLES_RES_ID";

	/**
	 * An extra field that will be passed along with the intent to PlaylistManager when the 
	 * {@link #ACTION_EXPAND_PLAYLIST} action is broadcast and will
	 * contain the resourceId of the string-array resource listing the track descriptions.
	 */
	private final static String EXTRA_DESCRIPTIONS_RESID = EXTRA_DATA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/**
	 * An extra field that will be passed along with the intent to PlaylistManager when the 
	 * {@link #ACTION_EXPAND_PLAYLIST} action is broadcast and will
	 * contain the resourceId of the string-array resource listing the track types.
	 */
	private final static String EXTRA_TRACK_TYPES_RESID = EXTRA_DATA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * An extra field that will contain a boolean value stating whether the user wants to save the playlist 
	 * once it's finished expanding or not.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_DATA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * An extra field that will be passed along with the intent to PlaylistManager when the
	 * {@link #ACTION_LOAD_PLAYLIST} action is broadcast and will contain the "age" of the playlist in ms.
	 * If this is non-zero PlaylistManager will decline the request to load the playlist if the last time playlist
	 * was modified was longer ago than this value.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_DATA_PREFIX + "MAX_AGE_MILLISECS";
	
    /**
     * a reference to PlaylistLoader or PlaylistExpander - that's the part of the service that does all
     * the playlist loading and expanding work.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
	
    /**
     * references to the currentPlaylist that has been loaded and/or expanded.
     */
    private static Playlist currentPlaylist;


    /**
     * pointer to the broadcast manager used for communication with service and activity.
     * This is where the service sends broadcast about its statuses and results.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * current status of the playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * whether the user has requested a playlist service cancel.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Creates the appropriate intent to load a playlist and returns it to the calling app.  
	 * @param c Interface to global information about an application environment
	 * @param filename name of the file containing the playlist
	 * @return the created intent.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		// The component is set explicitly, so the intent is delivered only to this service.
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, c, 
			Shoutcastradio_1581525572_8c9a562a13_PlaylistManager.class);
		// A null or empty filename is accepted here but rejected in onHandleIntent with
		// ERROR_LOADING.
		i.putExtra(EXTRA_FILENAME, filename);

		// As this creator method only creates an "immediate" intent the max age is 0 (this ensures it 
		// always gets executed regardless of how old the playlist is).
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}

	/**
	 * Loads the playlist identified by filename argument.
	 * @param filename the name of the playlist file
	 * @param maxAgeMillisecs the maximum age a playlist can be.
	 * @return A loaded playlist object if the playlist was loaded, otherwise null (i.e. playlist too old)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// This local shadows the static currentPlaylist. The static field is assigned only by
		// onHandleIntent, after the cancel checks pass.
		Playlist currentPlaylist = null;
        // A new loader is made on every call, so a cancel from onStartCommand reaches the loader
        // currently working.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
	
	        try {
	        	
	        	// retrieve playlist
	        	long currentTime = System.currentTimeMillis();
	        	loader.load(this, filename);
	
				// if the user has cancelled the loading of the playlist
				// or if the playlist has not been loaded then return 
				// without doing anything else.
				if (!loader.isCancelled() && !loader.isFailed()) {
		        	// Example: currentTime 90,000,000 and lastModified 1,000,000 give an age of
		        	// 89,000,000 ms, which is stale against the default of 86,400,000. A negative
		        	// age, meaning modified after currentTime, also counts as stale. A maxAge of
		        	// zero or less skips the check.
		        	long age = currentTime - loader.lastModified;
		        	if (maxAgeMillisecs>0 && (age<0 || age>maxAgeMillisecs)) {
		        		// A stale playlist returns null, so onHandleIntent sends
		        		// PLAYLIST_NOT_LOADED with status STALE.
		        		setStatus(PlaylistStatus.STALE);
		        		
		        	} else {
			        	
			        	currentPlaylist = loader.getPlaylist(this);
		
			            // success
			            setStatus(PlaylistStatus.FRESH);
			            // AudioService hears about the playlist before the PLAYLIST_LOADED
			            // broadcast is sent.
			            AudioService.onPlaylistLoaded(currentPlaylist);
			            
		        	}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
	        } catch (FileNotFoundException fnfe) {
	            // error loading playlist
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException errors) {
	        	// error loading playlist
	            errors.printStackTrace();
	            // FileNotFoundException is a subclass of IOException, so its catch must stay first
	            // or NOT_FOUND is never reported.
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    }
		// Returns null when the load was cancelled, failed, was stale or threw.
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, which can outlive the service instance that wrote it. valueOf
	 * throws IllegalArgumentException if the stored name no longer matches a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 0);
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		if (prefs!=null && prefs.contains("STATUS")) { 
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX; 
	}

	/**
	 * The playlist is static, so it survives the service being destroyed and recreated between
	 * intents.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Shoutcastradio_1581525572_8c9a562a13_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    /**
     * Saves a given playlist.
     * @param currentPlaylist the playlist to be saved
     * @param filename the file to save it to.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
    	// Empty input gives an error broadcast. A null filename is left out of that intent.
    	if (currentPlaylist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            
    	} else {
	        // The expand path reaches here without onHandleIntent having set SAVING, so it is set
	        // again.
	        setStatus(PlaylistStatus.SAVING);
	        // initialize the playlist loader
	        loader = new Playlist.PlaylistLoader(currentPlaylist);
	
	        // sanity check
	        if (loader == null) {
	            return;
	        }
	        
	        try {
	            // write playlist to file
	            loader.save(this, filename);
	
	            // announce successful playlist save
	            setStatus(PlaylistStatus.SAVED);
	            // Sent only after save returns without throwing.
	            broadcastPlaylistSaved(filename);
	            
	        } catch (IOException write_error) {
	            // error saving playlist
	            write_error.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	        }
    	}
    }

    /** set the module's internal playlist status variable. */
    private void setStatus(PlaylistStatus status){
        /* save data in object */
        this.status = status;
        /* ... and in the preferences */
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts that a playlist has just been saved.
     * @param filename Full filename of the playlist
     */
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);

    	broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a status value in the shared preferences under the given key.
     */
    private void saveStatus(String key, PlaylistStatus status) {
    	// Mode 0 is MODE_PRIVATE.
    	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
    	if (preferences!=null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor!=null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so a getStatus call made right after sees the new
    			// value. This is acceptable because it runs off the main thread.
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Broadcasts that something went wrong either when loading, expanding or saving a playlist.
     * @param filename the name of the file for which there was an error, or null
     * @param playlistId the ID of the playlist for which there was an error, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field. Callers must call setStatus before broadcastError, or
        // the wrong status is sent.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorIntent);
    }

	/**
     * @return a reference to the playlist the user has currently loaded or null if none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context Interface to global information about an application environment
     * @return whether the status of the Playlist manager module is EXPANDING or not.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (Shoutcastradio_1581525572_8c9a562a13_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context Interface to global information about an application environment
     * @return whether the status of the Playlist manager module is LOADING or EXPANDING or not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Shoutcastradio_1581525572_8c9a562a13_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context Interface to global information about an application environment
     * @return whether the status of the Playlist manager module is SAVING or EXPANDING or not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Shoutcastradio_1581525572_8c9a562a13_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * when creating the service the only thing we do is initialize
	 * a link to the broadcastManager
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go only to receivers in this app's process.
		broadcastManager = LocalBroadcastManager
	     .getInstance(this);
	}
	
	/**
	 * The name labels the worker thread. Android needs this no-argument constructor to create the
	 * service.
	 */
	public Shoutcastradio_1581525572_8c9a562a13_PlaylistManager() {
		super("Shoutcastradio_1581525572_8c9a562a13_PlaylistManager");
	}

	/**
	 * when destroying the module we check if we are saving. If we are not and
	 * if we are loading or expanding (and the loader has actually been initialized)
	 * we alert the loader/expander that the task has been cancelled.
	 */
	@Override
	public void onDestroy() {
		// destroy module
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isLoading() || loader.isParsing())){
			// A save in progress is left to finish. Only loading or parsing is marked cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
    	if (expander!=null && (expander.isExpanding() || expander.isResolving())) {
			expander.cancel();
    	}
		super.onDestroy();
	}

	/**
	 * handles the intents sent to this service. 
	 * THIS is where most of the work is done.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent!=null) {
        	// check the type of Intent
        	String action = intent.getAction();
	    	
        	// ACTION_LOAD_PLAYLIST
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day (86,400,000 ms).
                // createLoadIntent always sends 0, which disables the age check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // if we didn't receive a filename process goes into error state
                if (filename==null || "".equals(filename)) {
                	// setStatus comes before broadcastError so the error carries ERROR_LOADING.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	
                } else {

                	// load playlist
                	Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
	
	                // Any of the three cancel signals, including one raised during the load, turns
	                // the result into CANCELLED_LOADING.
	                if (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
                    	// notify listeners we succeeded in loading a playlist
	                	if (loadedPlaylist!=null) {
			                Intent housekeeper = new Intent();
			                housekeeper.setAction(BROADCAST_PLAYLIST_LOADED);
			                housekeeper.addCategory(Intent.CATEGORY_DEFAULT);
			                // The shared playlist is replaced only on a successful, uncancelled
			                // load.
			                currentPlaylist = loadedPlaylist;
			                housekeeper.putExtra(EXTRA_FILENAME, filename);
			                housekeeper.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			                
			                broadcastManager.sendBroadcast(housekeeper);
	                	} else {
		                	// if we failed to load a playlist we send a broadcast to notify whoever might be listening
			                Intent housekeeper = new Intent();
			                housekeeper.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			                housekeeper.addCategory(Intent.CATEGORY_DEFAULT);
			                // This is the status loadPlaylist left: STALE, NOT_FOUND
			                // or ERROR_LOADING.
			                housekeeper.putExtra(EXTRA_STATUS, status.name());
			                housekeeper.putExtra(EXTRA_FILENAME, filename);
			                
			                broadcastManager.sendBroadcast(housekeeper);
	                	}
	
	                } else {
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
	                }
            	}
	
        	// ACTION_EXPAND_PLAYLIST
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // we refresh the playlist's status
                setStatus(PlaylistStatus.EXPANDING);
               	Playlist expandedPlaylist = null; 

               	// we need to already have a playlist loaded
                Playlist originalPlaylist = currentPlaylist;
        	    // Expanding requires a playlist already loaded or set through setCurrentPlaylist.
        	    // Otherwise ERROR_EXPANDING is sent with no id.
        	    if (originalPlaylist!=null) {
        	    	
        	    	// whether we are saving the expanded playlist
        	    	boolean saveExpandedPlaylist = false;
        	    	
        	    	// the playlist ID
        	    	String playlistID = originalPlaylist.id;
        	    	
                    // we unbundle the rest of the arguments
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    // Missing extras default to 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    
                    // finally we retrieve the filename of the playlist
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
	                    saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
	
                    // the user has cancelled the expansion
                    if (cancelled) {
		                // Reports the cancel before any resources are read or an expander is
		                // built.
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, originalPlaylist.id);
		                return;
		                
                    // as the original must be currentPlaylist this is just a sanity check 
                    } else if (originalPlaylist != null) {

	            	    /*************************************/
	            	    /* Construct the playlist expander   */
	            	    /*************************************/
            	    	Resources r = getResources();
						if (r!=null) {
			                // The new expander is stored in the field so onStartCommand and
			                // onDestroy can cancel it while expand runs.
			                this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (this.expander!=null) {
			            	    String[] files = r.getStringArray(filesResID);
			            	    String[] titles = r.getStringArray(titlesResID);
			            	    String[] descriptions = r.getStringArray(descriptionsResID);
			            	    String[] trackTypes = r.getStringArray(trackTypesResID);
			
			            	    // Metadata is copied before expand so the result keeps the
			            	    // original playlist's details.
			            	    expander.title = originalPlaylist.title;
			            	    expander.author = originalPlaylist.author;
			            	    expander.description = originalPlaylist.description;
		                        expander.location = originalPlaylist.location;
	                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
                    }
	
                    // if we cancelled the expansion
                    if (expander!=null && expander.isCancelled()) {

			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlistID);
			            
		            // if we have a successfully expanded playlist
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                        	// we notify listeners the playlist has been expanded
                            Intent housekeeper = new Intent();
                            housekeeper.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            housekeeper.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast so receivers
                            // calling getCurrentPlaylist see the expanded one.
                            currentPlaylist = expandedPlaylist;	
                            housekeeper.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            
                            broadcastManager.sendBroadcast(housekeeper);
                        }
                        
                        // The save runs after the expanded broadcast. Status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
	                        savePlaylist(expandedPlaylist, filename);
                        }
                        
                    } else {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlistID);
                    }
                } else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
                }

            // ACTION_SAVE_PLAYLIST
		    } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
		    	// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
		    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

       	    // ACTION_CANCEL_PLAYLIST
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            	// cancelling is handled in onStartCommand
	    	}
        }
	}

	/**
	 * intercepts cancel requests as soon as they arrive, before they are queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// if we are handling a ACTION_CANCEL_PLAYLIST intent
		if (intent!=null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			// This runs on the main thread as soon as the cancel arrives, not after the queued
			// work. Nothing in this class resets the flag, so it stays true for the rest of this
			// instance's life.
			cancelled = true;
			if (loader!=null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;;
			}
			if (expander!=null) {
				expander.cancel();;
			}
			stopSelf();
		}
		// The cancel intent still goes to super, which queues it. onHandleIntent then ignores it.
		return super.onStartCommand(intent,flags,startId);
	}
}
