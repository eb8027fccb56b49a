/*
 * An IntentService that loads a playlist file, expands the most recent playlist from string-array
 * resources, and saves it, handling one queued intent at a time on its worker thread. Each step
 * records a PlaylistStatus both in the volatile status field and in private SharedPreferences, so
 * other components can poll it through readStatus and the isExpanding-style helpers even when no
 * instance is running. Outcomes go out as local broadcasts carrying the file name, the playlist id
 * or the status name. The static lastPlaylist links the actions: LOAD and EXPAND store into it,
 * and EXPAND and SAVE read from it, so one of them or setLastPlaylist must run first. Cancellation
 * arrives through onStartCommand on the main thread and sets flags that the worker checks after
 * each long step.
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

public class Shoutcastradio_1581525563_734b88be28_PlaylistManager
	extends IntentService
{


	/**
	 * Key under which the status name is stored in the preferences file named by NAME.
	 */
	private static final String STATUS = "STATUS";
	private static final String NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_734b88be28.PlaylistManager";
	/**
	 * Each action and broadcast name in this class begins with this prefix, unlike the extra keys;
	 * getActionPrefix exposes it.
	 */
	private static final String ACTION_PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_734b88be28.PlaylistManager.";
	private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_734b88be28.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_734b88be28.PlaylistManager.action.SAVE";
	public static final String ACTION_PLAYLIST_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_734b88be28.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_734b88be28.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_734b88be28.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPAND = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_734b88be28.PlaylistManager.action.EXPAND";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_734b88be28.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_734b88be28.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_CANCEL = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_734b88be28.PlaylistManager.action.CANCEL";
	/**
	 * Set in onCreate; every broadcast helper sends through it.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Replaced by loadPlaylist and savePlaylist on the worker thread and read on the main thread
	 * by onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created per EXPAND and held here so onStartCommand and onDestroy can cancel it while expand
	 * runs.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; the LOAD and EXPAND branches check it to report
	 * CANCELLED_LOADING or CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with callers of getLastPlaylist
	 * and setLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	/**
	 * In-memory copy of the last status written; broadcastError and the NOT_LOADED broadcast send
	 * its name, and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * One day, 24 × 60 × 60 × 1000 = 86400000; it is used only when a LOAD intent has no max-age
	 * extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	
	public Shoutcastradio_1581525563_734b88be28_PlaylistManager() {
		
		super("Shoutcastradio_1581525563_734b88be28_PlaylistManager");
		
	}
	
	
	/**
	 * Builds an explicit LOAD intent aimed at this service for the given file name.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		
		// create intent
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581525563_734b88be28_PlaylistManager.class);
		
		// add extras
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// max age 0: the loaded file is never treated as stale
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		// return intent
		return loadIntent;
		
	}
	
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		// use local broadcast manager for sending/receiving messages
		broadcaster = LocalBroadcastManager.getInstance(this);
		
	}
	
	
	/**
	 * Runs on the main thread before IntentService queues the intent, so a CANCEL can reach a load
	 * or expansion that the worker thread is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// if this is a cancel command
		if ((intent != null)
			&& ACTION_CANCEL.equals(intent.getAction())) {
			
			// set 'cancelled' flag
			cancelled = true;
			// cancel all processes
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// now that all processes are cancelled, stop service
			stopSelf();
			
		}
		
		// Every intent, CANCEL included, is still handed to IntentService, which queues it for
		// onHandleIntent; a queued CANCEL does nothing there.
		return super.onStartCommand(intent, flags, startId);
		
	}


	/**
	 * These three helpers read the persisted status rather than the field, so they reflect the
	 * last status written by any instance, or UNKNOWN if none was written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
		
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING));
		
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING));
		
	}
	
	
	static Playlist getLastPlaylist() {
		
		return lastPlaylist;
		
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// sanity check
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to one day; createLoadIntent always sends 0, which skips
			// the age check.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// if filename empty
			if ((filename == null)
				|| "".equals(filename)) {
				
				// A null or empty name is reported as ERROR_LOADING; broadcastError leaves out the
				// filename extra when the name is null.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
			}
			else {
				
				// load playlist from file
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// if loading was cancelled
				if ((cancelled)
					|| ((loader != null)
						&& (loader.isCancelled()))
					|| ((expander != null)
						&& (expander.isCancelled()))) {
					
					// Cancellation is checked after loadPlaylist returns, so a CANCEL that came in
					// during loading wins even if a playlist was read, and lastPlaylist is left
					// unchanged.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
				}
				// if playlist could not be loaded
				else if (playlist == null) {
					
					Intent playlistManagerMessage;
					
					// broadcast 'playlist not loaded' message
					playlistManagerMessage = new Intent();
					playlistManagerMessage.setAction(ACTION_PLAYLIST_NOT_LOADED);
					playlistManagerMessage.addCategory(CATEGORY_DEFAULT);
					// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					playlistManagerMessage.putExtra(EXTRA_STATUS, status.name());
					playlistManagerMessage.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(playlistManagerMessage);
					
				}
				// if playlist loaded successfully
				else {
					
					Intent playlistManagerMessage;
					
					// broadcast 'playlist loaded' message
					
					if (playlist != null) {
						playlistManagerMessage = new Intent();
						playlistManagerMessage.setAction(ACTION_PLAYLIST_LOADED);
						playlistManagerMessage.addCategory(CATEGORY_DEFAULT);
						// Stored before sending, since receivers may call getLastPlaylist as soon
						// as the message arrives.
						setLastPlaylist(playlist);
						playlistManagerMessage.putExtra(EXTRA_FILENAME, filename);
						playlistManagerMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(playlistManagerMessage);
						
					}
					
				}
				
			}
			
			return;
			
		}
		else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			Resources resources;
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			// Read once into a local so a setLastPlaylist call from another thread cannot swap the
			// playlist midway.
			final Playlist playlistToExpand = lastPlaylist;
			// if there is no playlist to expand
			if (playlistToExpand == null) {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
				
			}
			final String playlistToExpandId = playlistToExpand.id;
			// A missing extra leaves 0, and getStringArray(0) throws Resources.NotFoundException,
			// so callers must pass all four ids.
			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// "".equals(null) is false, so a null name with the flag set still requests a save,
			// which savePlaylist then reports as ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			// create playlist to expand
			Playlist expandedPlaylist = null;
			// if expanding was cancelled
			if (cancelled) {
				
				expandedPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
				
			}
			else if (playlistToExpand != null) {
				
				resources = getResources();
				if (resources != null) {
					
					// create playlist expander
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					if (expander != null) {
						
						// get resource arrays and expand playlist object
						files = resources.getStringArray(filesResourceId);
						titles = resources.getStringArray(titlesResourceId);
						descriptions = resources.getStringArray(descriptionsResourceId);
						trackTypes = resources.getStringArray(trackTypesResourceId);
						Playlist.PlaylistExpander playlistExpander = expander;
						// Metadata that the expander's constructor does not take is copied over
						// from the source playlist.
						playlistExpander.description = playlistToExpand.description;
						playlistExpander.author = playlistToExpand.author;
						playlistExpander.category = playlistToExpand.category;
						playlistExpander.language = playlistToExpand.language;
						// The result replaces lastPlaylist only if it is non-null and the expander
						// was not cancelled.
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						
					}
					
				}
				
			}
			// if expansion was cancelled
			if ((expander != null)
				&& (expander.isCancelled())) {
				
				// A cancel() from onStartCommand during expand lands here; the result is discarded
				// and lastPlaylist keeps the unexpanded playlist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpandId);
				
			}
			else {
				
				// if playlist expanded successfully
				if (expandedPlaylist != null) {
					
					Intent playlistManagerMessage;
					
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, which becomes lastPlaylist below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// broadcast 'playlist expanded message'
					if (expandedPlaylist != null) {
						
						playlistManagerMessage = new Intent();
						playlistManagerMessage.setAction(ACTION_PLAYLIST_EXPANDED);
						playlistManagerMessage.addCategory(CATEGORY_DEFAULT);
						// Stored before sending, as in the LOAD branch.
						setLastPlaylist(expandedPlaylist);
						playlistManagerMessage.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(playlistManagerMessage);
						
					}
					
					// save playlist if needed
					if (saveAfterExpanding) {
						
						// savePlaylist overwrites the status, so after a save the persisted status
						// is SAVED or ERROR_SAVING rather than EXPANDED.
						savePlaylist(expandedPlaylist, filename);
						
					}
					
				}
				// if playlist not expanded successfully
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpandId);
					
				}
				
			}
			
			return;
			
		}
		else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever lastPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
			savePlaylist(lastPlaylist, filename);
			
			return;
			
		}
		else if (ACTION_CANCEL.equals(action)) {
			
			// Already handled in onStartCommand.
			return;
			
		}
		else {
			
			return;
			
		}
		
	}
	
	
	/**
	 * Writes through a PlaylistLoader that wraps the playlist; the status goes SAVING then SAVED
	 * with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		
		// if unable to save
		if ((playlistToSave == null)
			|| (filename == null)
			|| ("".equals(filename))) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		}
		// if able to save
		else {
			
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means onDestroy sees the save loader, which it leaves
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null)
				return;
			
			// save playlist to file
			try {
				
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast 'playlist saved message'
				broadcastPlaylistSaved(filename);
				
			}
			catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
				
			}
			
		}
		
	}
	
	
	/**
	 * Returns the playlist only when the file opens, is neither cancelled nor in error, and passes
	 * the age check; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * still LOADING when the loader was cancelled without error.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist;
		
		playlist = null;
		
		// create playlist loader
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			
			try {
				
				// set start time to now
				long startTime = System.currentTimeMillis();
							
				// open the playlist file
				loader.open(this, filename);
				// if loading wasn't cancelled and didn't fail
				if ((!loader.isCancelled()) && (!loader.hasError())) {
					// Example: with maxAge 86400000 and a file modified 3600000 ms before
					// startTime, the age is 3600000 and the file is fresh; a lastModified after
					// startTime gives a negative age and counts as stale.
					long ageMillis = startTime - loader.lastModified;
					// if file isn't stale
					if ((maxAge <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAge))) {
					
						// load playlist from input stream
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
						
					}
					// if file is stale
					else {
						
						setStatus(PlaylistStatus.STALE);
						
					}
					
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			}
			catch (FileNotFoundException e) {
				
				// Caught before IOException, of which FileNotFoundException is a subclass, so a
				// missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			}
			catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
			
		}
		
		return playlist;
		
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent messageIntent = new Intent();
		messageIntent.setAction(ACTION_PLAYLIST_SAVED);
		messageIntent.addCategory(CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(messageIntent);
		
	}
	
	
	/**
	 * Sends ACTION_ERROR with the current status name, adding the filename and playlist id extras
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent errorMessage = new Intent();
		errorMessage.setAction(ACTION_ERROR);
		errorMessage.addCategory(CATEGORY_DEFAULT);
		errorMessage.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorMessage.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorMessage);
		
	}
	
	
	/**
	 * Keeps the field and the persisted value in step; writeStatus commits synchronously before
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		writeStatus(STATUS, newStatus);
		
	}
	
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(NAME, MODE_PRIVATE);
		if ((preferences != null)
			&& (preferences.contains(STATUS))) {
			
			// The stored string must be a PlaylistStatus constant name, or valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			
		}
		return status;
		
	}
	
	
	private void writeStatus(String key, PlaylistStatus status) {
		
		SharedPreferences preferences = getSharedPreferences(NAME, MODE_PRIVATE);
		// if we have saved preferences
		if (preferences != null) {
			
			SharedPreferences.Editor editor;
			
			// get preferences editor
			editor = preferences.edit();
			if (editor != null) {
				
				// save status
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
				
			}
			
		}
		
	}
	
	
	/**
	 * Lets other classes replace the playlist that EXPAND and SAVE work on.
	 */
	static void setLastPlaylist(Playlist playlist) {
		
		lastPlaylist = playlist;
		
	}
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	/**
	 * Leaves the loader alone while status is SAVING, so only an open or read in progress is
	 * cancelled; a running expansion is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		
		// if saving isn't happening and the loader is still busy
		if (((status != PlaylistStatus.SAVING))
			&& (loader != null)
			&& (((loader.isOpening()) || (loader.isReading())))) {
			
			// cancel loading
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		}
		
		// if expanding is happening
		if ((expander != null)
			&& ((expander.isStarted()) || (expander.isRunning()))) {
			
			// cancel expanding
			expander.cancel();
			
		}
		
		super.onDestroy();
		
	}
	
	
}
