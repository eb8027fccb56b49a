/*
 * Runs playlist work on one background worker thread: each request intent carries a LOAD, EXPAND,
 * SAVE or CANCEL action, and onHandleIntent sends it to loadPlaylist, expandPlaylist or
 * savePlaylist. Each step records a PlaylistStatus through setStatus. That call sets the volatile
 * field and also writes the status name to private shared preferences, so static helpers such as
 * readStatus and isExpanding can report progress from anywhere in the process. Results go out as
 * local broadcasts carrying the file name, playlist id or status. The loaded or expanded playlist
 * is kept in a static field that EXPAND and SAVE read, so those need an earlier load or a
 * setSharedPlaylist call. Cancel requests arrive through onStartCommand on the main thread and set
 * flags that the worker checks after loading or expanding.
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
 * A background service that loads, expands and saves playlists. Requests are
 * queued and processed serially in a background worker thread.
 */
public class Shoutcastradio_1581525566_398c9de5e2_PlaylistManager extends IntentService {
	
	/**
	 * Used as the name of the shared preferences file that holds the status, and, with a trailing
	 * dot, as the prefix returned by getPackagePrefix.
	 */
	private static final String ACTIVITY_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_398c9de5e2.PlaylistManager";
	
	/**
	 * Request actions are handled in onHandleIntent, except CANCEL, which takes effect earlier in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_398c9de5e2.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_398c9de5e2.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_398c9de5e2.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_398c9de5e2.PlaylistManager.action.CANCEL";
	
	/**
	 * Result actions are sent through the local broadcast manager, so only receivers in this
	 * process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_398c9de5e2.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_398c9de5e2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_398c9de5e2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_398c9de5e2.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_398c9de5e2.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys are shared by request intents and result broadcasts; FILENAME and STATUS are used
	 * in both directions.
	 */
	private static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Key under which setStatus saves the status name and readStatus reads it back.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Set in onCreate, and every broadcast helper uses it, so no request can be answered before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The currently loaded playlist, shared within the same process.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * In-memory copy of the saved status; it is volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy can mark a running
	 * load or expansion cancelled from the main thread; savePlaylist reuses loader for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never reset within this instance, so any load or expand request
	 * that this instance handles afterwards reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Shoutcastradio_1581525566_398c9de5e2_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Shoutcastradio_1581525566_398c9de5e2_PlaylistManager");
	}
	
	/**
	 * @param context
	 * @param playlistFileName
	 * @return an intent to load the specified playlist file
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started with
		// this intent is never reported STALE; an intent without this extra falls back to one day
		// in onHandleIntent.
		return new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581525566_398c9de5e2_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, playlistFileName)
				.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	}
	
	/**
	 * Loads synchronously on the worker thread. Returns the playlist only when the load was
	 * neither cancelled nor failed and was not too old; otherwise it returns null and leaves the
	 * reason in status.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (loader != null) {
			try {
				// Note the start time before loading
				long startTime = System.currentTimeMillis();
				
				// Load file synchronously
				loader.load(this, playlistFileName);
				
				// A load that is cancelled without throwing leaves the status at LOADING and
				// returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = startTime - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before the
					// start, age is 90000000, which exceeds the limit, so status becomes STALE. A
					// timestamp later than the start gives a negative age, which is also STALE.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist before onHandleIntent stores it in
						// sharedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (loader.hasFailed()) {
					// Covers a load that reports failure without throwing an exception.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it. It lets the NOT_LOADED broadcast carry NOT_FOUND instead of
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Reads the stored status.
	 * 
	 * @param context
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(ACTIVITY_NAME, ContextWrapper.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getPackagePrefix() {
		return ACTIVITY_NAME + ".";
	}
	
	/**
	 * @param playlist the playlist to share within the process
	 */
	static void setSharedPlaylist(Playlist playlist) {
		// Lets other code supply the playlist that EXPAND and SAVE requests work on, without going
		// through LOAD.
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty file name, gives ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a new loader and saved synchronously, and
	 * PLAYLIST_SAVED is broadcast on success. While status is SAVING, onDestroy does not mark this
	 * loader cancelled.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					// Save file synchronously
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates the status.
	 * 
	 * @param stat
	 */
	private void setStatus(PlaylistStatus stat) {
		// The field is set first because broadcastError reads it; other components read the
		// preferences copy through readStatus.
		status = stat;
		saveStatus(PREF_STATUS, stat);
	}
	
	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Saves the specified state variable.
	 * 
	 * @param stateName
	 */
	private void saveStatus(String stateName, PlaylistStatus stateValue) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(ACTIVITY_NAME, ContextWrapper.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(stateName, stateValue.name());
				// commit writes synchronously, so the status is on disk before the worker moves on
				// to the next step.
				editor.commit();
			}
		}
	}
	
	/**
	 * @param playlistId
	 * @param playlistFileName
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * @return the currently loaded playlist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * @param context
	 * @return true if a playlist is expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the saved status rather than the field, so they work from any context
		// in the process without a service instance.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Intents are delivered only after onCreate, so this is in place before any handler runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Make sure to cancel any pending operations, except saving
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handle actions passed in via the Intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time. Each branch first sets an in-progress
		// status, so readStatus callers see LOADING, EXPANDING or SAVING while the work runs.
		if (intent != null) {
			String action = intent.getAction();
			if (Shoutcastradio_1581525566_398c9de5e2_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Also covers a cancel request received while loading or expanding
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent returnIntent = new Intent();
								returnIntent.setAction(ACTION_PLAYLIST_LOADED);
								returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so a receiver that responds by
								// sending EXPAND or SAVE finds this playlist.
								sharedPlaylist = loadedPlaylist;
								returnIntent.putExtra(EXTRA_FILENAME, filename);
								returnIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(returnIntent);
							}
						}
						else {
							Intent returnIntent = new Intent();
							returnIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING after a silent cancel.
							returnIntent.putExtra(EXTRA_STATUS, status.name());
							returnIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(returnIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion builds a new playlist from the shared one plus entries taken from four
				// string-array resources whose ids come from the intent.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					Playlist loadedPlaylist;
					// Kept so the error broadcast can name the playlist even when expansion
					// returns null.
					String guid = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;

					String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion is considered only when the file name is not the
					// empty string; savePlaylist still turns a null name into ERROR_SAVING.
					if (!"".equals(playlistFileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// A cancel that arrived before this request skips expansion entirely and
					// reports CANCELLED_EXPANDING with the playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						loadedPlaylist = null;
					}
					else {
						loadedPlaylist = expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, playlist);
					}
					
					// Also covers a cancel request received while expanding
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when expansion was skipped
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, guid);
					}
					else {
						if (loadedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told before the broadcast is sent and before
							// sharedPlaylist is replaced.
							AudioService.onPlaylistExpanded(loadedPlaylist);

							// Notify listeners of the expanded playlist
							if (loadedPlaylist != null) {
								Intent returnIntent = new Intent();
								returnIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the shared playlist, so a later SAVE writes the
								// expanded version.
								sharedPlaylist = loadedPlaylist;
								returnIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(returnIntent);
							}
							
							// Runs in the same worker pass, so status goes from EXPANDED to
							// SAVING, then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, guid);
						}
					}
				}
				else {
					// No playlist has been loaded or set, so there is nothing to expand; the error
					// broadcast carries neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds at this moment, whether it was loaded,
				// expanded or set directly.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion that is still running instead of waiting its turn. It sets the cancelled flag,
		// marks the current loader and expander cancelled, and stops the service; the CANCEL
		// intent is still queued, and onHandleIntent ignores it.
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
	
	/**
	 * Copies id, title, creator, info, annotation and location from the source playlist into a new
	 * expander, adds entries from the four resource arrays and builds the result. The expander is
	 * stored in the field before the arrays are read, so a cancel can reach it.
	 */
	private Playlist expandPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, Playlist playlist) {
		Playlist loadedPlaylist = null;
		Resources res = getResources();
		if (res != null) {
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			if (expander != null) {
				// Load the entry arrays from the given resources
				String[] entryFiles = res.getStringArray(filesResId);
				String[] entryTitles = res.getStringArray(titlesResId);
				String[] entryDescriptions = res.getStringArray(descriptionsResId);
				
				String[] entryTypes = res.getStringArray(trackTypesResId);
				
				expander.creator = playlist.creator;
				expander.info = playlist.info;
				expander.annotation = playlist.annotation;
				expander.location = playlist.location;
				loadedPlaylist = expander.addEntries(entryFiles, entryTitles, entryDescriptions, entryTypes).build();
			}
		}
		
		return loadedPlaylist;
	}

}
