/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a LocalBroadcastManager broadcast whose action starts with
 * ACTION_PREFIX. Each status change goes both to a volatile field and to private
 * SharedPreferences, so other components can check progress through readStatus and the
 * isExpanding-style helpers without binding. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which later EXPAND and SAVE intents read. A cancel arrives through
 * onStartCommand on the main thread and flags whatever loader or expander is running.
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

public class Shoutcastradio_App_PlaylistManager extends IntentService {

	// prefix of the playlist actions and broadcasts
	private static final String ACTION_PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525565_29a8cfa812.PlaylistManager.";
	// prefix of the extras
	private static final String EXTRA_PREFIX = "com.tellera.radio.guatemala.PlaylistManager.";

	// playlist actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// playlist broadcasts
	public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// extras
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// a day (in milliseconds)
	static final long DAY = 24 * 60 * 60 * 1000;
	
	private static final String PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525565_29a8cfa812.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String CATEGORY = "android.intent.category.DEFAULT";
	
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never reset, so after it every LOAD, and
	 * every EXPAND with a current playlist, ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Loader and expander of the running job are kept in fields so that a cancel from the main
	 * thread can reach them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives the service instance; loads, expansions and setCurrentPlaylist set
	 * it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Shoutcastradio_App_PlaylistManager() {
		super("Shoutcastradio_1581525565_29a8cfa812_PlaylistManager");
	}

	/**
	 * Puts a max age of 0 on the intent, which turns off the staleness check in loadPlaylist; a
	 * LOAD intent without this extra defaults to DAY.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_App_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when loading succeeds and is fresh enough, otherwise null, with the
	 * status telling why. A cancel without failure sets no status, so the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSec) { 
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// now is taken before the load, so time spent loading is not counted in the age.
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Example: with maxAge DAY (86,400,000 ms), a file stamped 90,000,000 ms before
				// now is STALE. A future timestamp gives a negative delta and is also STALE. A
				// maxAge of 0 or less skips both checks.
				long deltaTime = now - playlistFile.timestamp;
				if (maxAgeMilliSec > 0
						&& (deltaTime < 0 || deltaTime > maxAgeMilliSec)) {
					this.setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH); 
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		} 
		return status;
	}

	public static String getActionPrefix() { 
		return ACTION_PREFIX; 
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		String filename = playlistFilename;
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) return;
			try {
				playlistFile.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} 
		}
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(CATEGORY); 
		// Reads the status the caller has just set, so receivers learn which failure led to the
		// error.
		broadcast.putExtra(EXTRA_STATUS, status.name()); 
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(CATEGORY);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Updates the field first, then writes the name synchronously with commit, so a readStatus
	 * from another component right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) { 
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last status written, even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) { 
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	static boolean isSavingOrExpanding(ContextWrapper context) { 
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not flagged, so a save runs on; otherwise a
		// loader still loading or saving is marked CANCELLED. The expander is cancelled in either
		// case.
		if (status != PlaylistStatus.SAVING)  {
			// if still loading the playlist, 
			// cancel it by flagging the cancel member variable
			// so that the loading thread can stop loading if it can
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
			} 
		}
		
		// if still expanding the playlist, 
		// cancel it by flagging the cancel member variable
		// so that the expanding thread can stop loading if it can
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isExpanding())) {
			playlistExpander.cancel();
		}


		super.onDestroy();
	}

	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra defaults to one DAY; intents from createLoadIntent carry
				// 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = null;

					playlist = loadPlaylist(filename, maxAge);
					
					// Checked after loading returns, so a cancel made during the load overrides
					// any result, even a playlist that loaded successfully.
					if (cancelled
							|| playlistFile != null && playlistFile.isCancelled() 
							|| playlistExpander != null && playlistExpander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static currentPlaylist, which a LOAD or
				// setCurrentPlaylist must already have set; otherwise ERROR_EXPANDING is broadcast
				// with no ids.
				Playlist playlist = currentPlaylist;
				String playlistID = playlist != null ? playlist.id : "";
				if (playlist != null) {
					// The four resource ids default to 0 when absent; getStringArray throws
					// Resources.NotFoundException for an id that names no array.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME); 
					// An empty filename turns off saving after expansion. A null filename does
					// not, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								// Header fields of the source playlist are copied onto the
								// expander before expand and build run.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.version = playlist.version;
								expander.creationDate = playlist.creationDate;
								expander.title = playlist.title;
								expander.listCounter = playlist.listCounter;
								expandedPlaylist = expander
										.expand(files, titles, descriptions, trackTypes) 
										.build(); 
							}
						}
					}
					
					// A cancel that arrives during expand discards any built playlist and reports
					// CANCELLED_EXPANDING instead.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// Order: AudioService is notified first, then the broadcast goes out,
						// which also replaces currentPlaylist, then the optional save runs. The
						// save's SAVING and SAVED statuses overwrite EXPANDED.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				}
			 } else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist, so an onDestroy during the write does not
				// flag the loader.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
			
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_LOADED);
			broadcast.addCategory(CATEGORY);
			// currentPlaylist is assigned before sending, so receivers of PLAYLIST_LOADED can read
			// it through getCurrentPlaylist.
			currentPlaylist = playlist; 
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_NOT_LOADED);
			broadcast.addCategory(CATEGORY);
			// Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING,
			// so receivers can tell the causes apart.
			broadcast.putExtra(EXTRA_STATUS, status.name()); 
			broadcast.putExtra(EXTRA_FILENAME, filename); // filename
			broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_EXPANDED);
			broadcast.addCategory(CATEGORY);
			currentPlaylist = playlist; 
			broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent takes queued intents one at a
			// time and would see the cancel only after the running job had ended.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf without a start id stops the service whatever else is queued, which
				// leads to onDestroy.
				stopSelf(); 
			}
		}
		// super still queues the intent, so ACTION_CANCEL later reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startID);
	}
}
