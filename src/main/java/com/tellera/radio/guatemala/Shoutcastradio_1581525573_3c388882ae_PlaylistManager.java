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
 * This class manages audio playlists within the application. Playlists are
 * loaded from and saved to files.
 */
public class Shoutcastradio_1581525573_3c388882ae_PlaylistManager extends IntentService {

	/**
	 * Possible playlist manager actions
	 */
	public static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	
	/**
	 * Communication with main activity and service
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Constants for working with Intent extras
	 */
	public static final String EXTRA_FILENAME =
			"com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is used only when a load intent has no max-age
	 * extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
	public static final String EXTRA_PLAYLIST_ID =
			"com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS =
			"com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Constants for SharedPreferences
	 */
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * The current status of the playlist manager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The current playlist
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The playlist loader
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The playlist expander
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Track cancellation status of the manager
	 */
	private volatile boolean cancelled;
	
	/**
	 * Broadcasting results back to consumers
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Constructor
	 */
	public Shoutcastradio_1581525573_3c388882ae_PlaylistManager() {
		// The name passed to IntentService becomes the name of its worker thread.
		super(Shoutcastradio_1581525573_3c388882ae_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Initialize the service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager. onCreate runs before any intent reaches
		// onHandleIntent, so it is never null there.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Clean up.
	 */
	@Override
	public void onDestroy() {
		// While SAVING, a writing loader is left to finish when the service is destroyed. In any
		// other status, a loader that is reading or writing is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handle requests for loading, expanding and saving of the current
	 * playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				/**
				 * Load intent handling
				 */
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a 24-hour limit. A value of 0 or less turns the age check
				// in loadPlaylist off.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// Check that we have a valid file name
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
					
				// Load the playlist
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation can be set from the main thread while loadPlaylist runs, so it
					// is checked again after loading. Any result is then dropped.
					if (cancelled
							|| loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					// If no playlist was found, just return
					if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
					
					// Broadcast the playlist back to the application
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so a receiver
						// calling getCurrentPlaylist sees the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

				}
			} else if (ACTION_EXPAND.equals(action)) {
				/**
				 * Expand intent handling
				 */
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Each id defaults to 0 when missing. Resources.getStringArray throws
				// NotFoundException for an unknown id, so callers must pass all four.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs both the flag and a non-empty filename. A null
				// filename passes this test but is then refused by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Resources resources;
				String[] files, titles, descriptions, trackTypesStr;
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				} else if ((resources = getResources()) == null) {
					expandedPlaylist = null;
				} else {
					this.expander = new Playlist.PlaylistExpander(
							playlist.id,
							playlist.title);
					if (this.expander != null) {
						files = resources.getStringArray(filesResourceId);
						titles = resources.getStringArray(titlesResourceId);
						descriptions = resources.getStringArray(descriptionsResourceId);
						trackTypesStr = resources.getStringArray(trackTypesResourceId);
						this.expander.description = playlist.description;
						this.expander.creator = playlist.creator;
						this.expander.imageUrl = playlist.imageUrl;
						this.expander.infoUrl = playlist.infoUrl;
						Playlist.PlaylistExpander expanderResult = this.expander.addTracks(
								files,
								titles,
								descriptions,
								trackTypesStr);
						expandedPlaylist = expanderResult.build();
					}
				}
				// A cancel can arrive while tracks are being added, so this is checked after
				// build. The built playlist is then discarded.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, so
						// receivers read it through getCurrentPlaylist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				/**
				 * Save intent handling
				 */
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is current. If there is none, or the filename is
				// null or empty, the result is ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// There's a separate onStartCommand handler for this action
			}
		}
	}
	
	/**
	 * Handle cancel intent, stop the App Service
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread even while onHandleIntent is busy, so cancel
		// takes effect at once. cancelled is never reset for this instance. The cancel intent
		// still reaches super and is queued, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Returns the prefix used when constructing action names for the 
	 * playlist manager.
	 */
	public static String getActionPrefix() {
		// The static action constants call this during class initialization, so it must not touch
		// instance state. Receivers must register with the same prefix.
		return "com.tellera.radio.guatemala.Shoutcastradio_1581525573_3c388882ae.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Determines if we are currently expanding a playlist or not.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		// This reads from SharedPreferences rather than the field. It works from other components
		// without the service instance and reports the last written status even after the service
		// stopped.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines if we are currently loading or expanding a playlist or not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines if we are currently saving or expanding a playlist or not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the last stored status of the playlist manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		// The preferences name must match the one in saveStatus.
		SharedPreferences preferences = cw.getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525573_3c388882ae.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
			// name. Only saveStatus writes this key, using name().
			s = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	/**
	 * Creates a new intent for loading the playlist with the name passed in.
	 * 
	 * @param playlistFilename
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Shoutcastradio_1581525573_3c388882ae_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 turns the age check off, so the file loads however old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Attempts to load a playlist.
	 * 
	 * @param filename
	 * @param maxAgeMilliSecs
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the time before open.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A failed or cancelled open ends loading here; a failure sets ERROR_LOADING and the
				// caller reports a cancel.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = now - loader.lastModified;
				// A modification time in the future counts as stale. Example: with a limit of
				// 86,400,000 and a file 25 hours old, age is 90,000,000, so the status becomes
				// STALE and nothing is read.
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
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
	 * Attempts to save the playlist passed in.
	 * 
	 * @param playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the field used by onDestroy. Since the status is SAVING, onDestroy leaves
		// this loader running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the state of the playlist manager.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field feeds the broadcasts, and the stored copy feeds the static readers.
		saveStatus(PREF_STATUS, status);
	}
	
	/**
	 * Broadcast back to the app that the playlist has been saved.
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcast an error back to the app, together with the current status.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes in the broadcast, so setStatus must come before every broadcastError
		// call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Attempts to save the given key and status to the service's
	 * SharedPreferences.
	 * 
	 * @param key
	 * @param status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				"com.tellera.radio.guatemala.Shoutcastradio_1581525573_3c388882ae.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}
	
}
