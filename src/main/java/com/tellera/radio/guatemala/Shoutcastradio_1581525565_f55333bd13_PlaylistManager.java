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
 * Manages the task of loading playlist files, expanding playlists and saving playlist
 * files on a background thread.
 * 
 * Upon a successful load, expansion or save, the manager issues a local broadcast of 
 * playlist load, expansion or save, respectively. An error during loading, expansion or saving
 * will issue an error broadcast. An error broadcast is also issued when the task is cancelled.
 * A cancel request for an ongoing task is made by starting the service with the cancel action.
 * 
 * Callers can check whether the manager is currently working on loading, expansion or saving
 * using one of the static is...() methods.
 */
public class Shoutcastradio_1581525565_f55333bd13_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Default max age, used when a load intent carries no max-age extra: 1000 * 3600 * 24 =
	 * 86,400,000 ms, one day.
	 */
	private static final long MAX_AGE_TO_USE_CACHED_SAVAAN_PL_MILLISECS = 1000L*3600*24; // 24 hrs.
	// Keys to be used for storing in the intent's extras bundle
	private static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
	// actions that the IntentService can do. 
	private static final String ACTION_LOAD = "com.tellera.radio.guatemala.Shoutcastradio_1581525565_f55333bd13.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.tellera.radio.guatemala.Shoutcastradio_1581525565_f55333bd13.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.tellera.radio.guatemala.Shoutcastradio_1581525565_f55333bd13.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.tellera.radio.guatemala.Shoutcastradio_1581525565_f55333bd13.PlaylistManager.action.CANCEL";	
	// All results are sent as local broadcasts.
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.tellera.radio.guatemala.Shoutcastradio_1581525565_f55333bd13.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.tellera.radio.guatemala.Shoutcastradio_1581525565_f55333bd13.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525565_f55333bd13.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525565_f55333bd13.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_ERROR = "com.tellera.radio.guatemala.Shoutcastradio_1581525565_f55333bd13.PlaylistManager.broadcast.ERROR";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread, and both sides read them.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile boolean cancelled;
	/**
	 * Static, so the loaded or expanded playlist outlives one service instance. Later expand and
	 * save intents read it through getLoadedPlaylist().
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the value stored under PREF_STATUS. setStatus updates both, and the broadcasts send
	 * this in-memory copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/*
	 * Shared prefs are used to persist across service instantiations
	 */
	private static final String PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525565_f55333bd13.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";	
	
	public Shoutcastradio_1581525565_f55333bd13_PlaylistManager() {
		super("Shoutcastradio_1581525565_f55333bd13_PlaylistManager");
	}

	/**
	 * Returns an intent with appropriate filename set in it, that should be used with 
	 * startService() to initiate the task of loading the locally stored playlist.
	 * 
	 * A max age of 0 is passed, so the stored playlist is loaded regardless of how old it is. 
	 * 
	 * @param context the context the intent is created for.
	 * @param sourceFilename Name of the playlist to load, including extension.
	 * @return the intent.
	 */
	static Intent createLoadIntent( Context context, String sourceFilename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581525565_f55333bd13_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, sourceFilename);

		// Zero turns off the age check in loadPlaylist, which only applies when the max age is
		// positive.
		long maxAge = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);

		return intent;

	}
	
	/*
	 * Loads a playlist from the stored file plId. Returns null if loading was cancelled,
	 * the stored playlist is not valid, is older than maxCachedMillis (when positive)
	 * or could not be read.
	 */
	private Playlist loadPlaylist( String plId, long maxCachedMillis) {
		
		Playlist playlist = null;
		PlaylistStatus exception = null;
		// A new loader per load, so onStartCommand and onDestroy cancel the loader of the task now
		// running.
		playlistStore = new Playlist.PlaylistLoader();
		
		if(playlistStore != null) {
			try {
				
				long timeNow = System.currentTimeMillis();
				
				playlistStore.open(this, plId);
				
				// A cancel from onStartCommand can land during open(). Returning here skips the
				// age check and the load, and leaves the status unchanged.
				if(playlistStore.isCancelled()
				   || playlistStore.isInvalid()) {
					// If load was cancelled or the loaded playlist is not valid, then return null
					return playlist;
				}
				
				/*
				 * Check the age of the playlist before loading it.
				 */
				long age = timeNow - playlistStore.timestamp;
				
				// A non-positive maxCachedMillis accepts any age. A negative age, with the
				// timestamp later than now, counts as stale. Example: with a max of 86,400,000 ms,
				// a file saved 25 hours ago has age 90,000,000 and is STALE.
				if(maxCachedMillis > 0
						&& (age < 0 
						    || age > maxCachedMillis)) {
					
					// If item is stale, then don't load it, so return null
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = playlistStore.load(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException e) {
				// A missing file sets NOT_FOUND and returns null. onHandleIntent then broadcasts
				// PLAYLIST_NOT_LOADED carrying this status.
				exception = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e) {
				e.printStackTrace();
				exception = PlaylistStatus.ERROR_LOADING;
			}
	
		}
		
		if(exception != null) {
			setStatus(exception);
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = readStatus(contextWrapper, PREF_STATUS);
		
		if(prefs != null) {
			status = PlaylistStatus.valueOf(
				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Returns the prefs only when they hold key, so a missing entry comes back as null rather than
	 * a default.
	 */
	private static SharedPreferences readStatus(ContextWrapper contextWrapper, String key) {
		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null
		   && prefs.contains(key)) {
			return prefs;
		}
		else {
			return null;
		}
	}
	/**
	 * Differs from the preferences name used in this class by the trailing dot.
	 */
	public static String getPrefsName() {
		return PREFS_NAME + '.';
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	private void savePlaylist( Playlist toSave, String destFilePath) {
		
		PlaylistStatus exception = null;
		// With no playlist or no destination, no save is attempted. Status becomes ERROR_SAVING
		// and an error broadcast follows.
		if(toSave == null
		   || destFilePath == null
		   || "".equals(destFilePath)) {
			exception = PlaylistStatus.ERROR_SAVING;
		}
		else {

			// SAVING is set before the loader exists, so onDestroy leaves this save running.
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistLoader(toSave);
			
			if(playlistStore == null) {
				return;
			}
	
			try {
				playlistStore.save(this, destFilePath);
				
				setStatus(PlaylistStatus.SAVED);
	
				broadcastPlaylistSaved(destFilePath);
				// Success returns here. Every other path reaches the error broadcast at the end.
				return;
			}
			catch(IOException e) {
				// Failure to save, therefore broadcast error.
				e.printStackTrace();
				exception = PlaylistStatus.ERROR_SAVING;
			}
		}
		
		if(exception != null) {
			setStatus(exception);
		}
		broadcastError(destFilePath, null);
	}

	/**
	 * These helpers read the stored status rather than the instance field, so no service instance
	 * is needed.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING
			   || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING
			   || status == PlaylistStatus.EXPANDING;
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// Every change goes to both the field and shared prefs, so the static is...() helpers see
		// it.
		putStatus(PREF_STATUS, newStatus);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 *  This object will not be used anymore, so cancel the loading and expanding tasks to save resources.
		 *  A saving task is not cancelled.
		 */
		if(status != PlaylistStatus.SAVING
		   && playlistStore != null		   
		   && (playlistStore.isPending()
			   || playlistStore.isRunning())) {
			
			// The loader is marked cancelled only while it is pending or running and the status is
			// not SAVING. The expander below is cancelled whatever the status.
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null
		   && (playlistExpander.isPending()
			   || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day. createLoadIntent always passes 0, so its
				// loads ignore age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_TO_USE_CACHED_SAVAAN_PL_MILLISECS);
				Playlist loadedPlaylist = null;
				// A null or empty file name gives ERROR_LOADING and an error broadcast, with no
				// load attempted.
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				/* 
				 * Load playlist, and only if it has not been cancelled by another task, 
				 * then issue the result broadcast.
				 */
				loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
				// A result is broadcast only if neither the cancel flag nor either helper reports
				// cancellation. Otherwise the status becomes CANCELLED_LOADING and an error is
				// broadcast.
				if(!cancelled
				   && (playlistStore == null
				   	   || !playlistStore.isCancelled())
				   && (playlistExpander == null
				   	   || !playlistExpander.isCancelled())) {
					if(loadedPlaylist != null) {
						// Remember the loaded playlist and broadcast.
						if(loadedPlaylist!= null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            
				            // Stored before the broadcast, so receivers calling getLoadedPlaylist
				            // get this playlist.
				            setLoadedPlaylist(loadedPlaylist);
				        	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				            broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					/*
					 * If nothing was loaded and the task was not cancelled, then broadcast
					 * that the playlist is not loaded, together with the current status.
					 */
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
			        	// LOADING when the file was invalid.
			        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			            broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion uses the playlist left by the last load or expansion. Without one, the
				// status is ERROR_EXPANDING with no playlist id.
				Playlist sourcePlaylist = getLoadedPlaylist();
				String savaanId = null;
				if(sourcePlaylist != null) {
					savaanId = sourcePlaylist.id;
				
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String fileName = null;
					
					boolean save = false;
					
					// The ids default to 0. getStringArray(0) throws Resources.NotFoundException,
					// so all four extras must be supplied.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name also passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					if(!"".equals(fileName)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;
					// A cancel received earlier in this instance skips expansion.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if(sourcePlaylist != null) {
						/* 
						 * Expand the source playlist with the tracks listed in the
						 * given string array resources.
						 */
						Resources res = getResources();
						if(res != null) {
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, 
																			 sourcePlaylist.title);
							if(playlistExpander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copies the source metadata onto the expander before setTracks
								// and expand run.
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.category = sourcePlaylist.category;
								playlistExpander.artworkUrl = sourcePlaylist.artworkUrl;
								playlistExpander.subtitle = sourcePlaylist.subtitle;

								expandedPlaylist = playlistExpander.setTracks(filenames, titles, descriptions, trackTypes).expand();
							}
						}
					}
					// Cancellation is checked first, so a cancel during expand() wins over a
					// returned playlist.
					if((playlistExpander != null) 
					   && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						/*
						 * Expanding was successful, so notify the AudioService.
						 */
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Remember the expanded playlist and broadcast.
						if(expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				            // Replaces the static playlist, so a later ACTION_SAVE writes the
				            // expanded version.
				            setLoadedPlaylist(expandedPlaylist);
				        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				            broadcastManager.sendBroadcast(broadcastIntent);
						}
						// If save is required, then save the just expanded playlist.
						if(save) {
							// Runs on the same worker thread after the expanded broadcast. It sets
							// SAVED or ERROR_SAVING and sends its own broadcast.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						// Playlist expansion failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, savaanId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, savaanId);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist toSave = getLoadedPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(toSave, fileName);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId) {	
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the task already running instead of waiting behind it. The cancel flag is never reset in
		// this instance.
		if(intent != null
		   && ACTION_CANCEL.equals(intent.getAction())) {
			/*
			 * Cancel any ongoing loading, saving and expanding tasks, then stop the service.
			 */
			cancelled = true;
			if(playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Broadcast that the playlist was saved to the given file.
	 */
    private void broadcastPlaylistSaved( String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
	/**
	 * Broadcast an error together with the current status.
	 */
    private void broadcastError( String filename, String savaanId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Sends the in-memory status, so callers set the status before calling this.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if(savaanId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, savaanId);
    	}
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	// Save a given key-value pair in the shared preferences.
    private void putStatus( String key, PlaylistStatus value) {
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus right after sees the new value.
				editor.commit();
			}
		}    	
    }
}
