/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Progress is recorded in two places: the
 * volatile status field, which the broadcasts copy, and shared preferences, which the static
 * getStatus, isLoading, isExpanding and isBusy read from any context. The static currentPlaylist
 * links the steps. A successful load or expansion replaces it, and EXPAND and SAVE work on
 * whatever it holds, so a load or setCurrentPlaylist must come first. CANCEL is caught in
 * onStartCommand on the main thread, so it can interrupt work that is already running.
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

public class Shoutcastradio_1581525571_c19edd98cc_PlaylistManager extends IntentService {
	/**
	 * Replaces the playlist that later EXPAND and SAVE intents work on; nothing is loaded, saved
	 * or broadcast here.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist=p;
		}
	/**
	 * Preferences file that holds the status under PREFS_STATUS, so the status outlives any one
	 * service instance.
	 */
	private static final String PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_c19edd98cc.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private static final String CLASS_PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_c19edd98cc.PlaylistManager.";
	/**
	 * Extra keys use this shorter prefix, not CLASS_PREFIX, so they do not share the namespace of
	 * the action and broadcast names.
	 */
	private static final String EXTRA_PREFIX = "com.tellera.radio.guatemala.PlaylistManager.";

	private static final String ACTION_LOAD = CLASS_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = CLASS_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = CLASS_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = CLASS_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = CLASS_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = CLASS_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = CLASS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = CLASS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = CLASS_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Returns the prefix of the action and broadcast names only, not the prefix used for extra
	 * keys.
	 */
	public static String getPrefix() {
		return CLASS_PREFIX;
	}
	
	/**
	 * IntentService needs a name for its worker thread; the simple class name is used.
	 */
	public Shoutcastradio_1581525571_c19edd98cc_PlaylistManager() {
		super(Shoutcastradio_1581525571_c19edd98cc_PlaylistManager.class.getSimpleName());
	}
	
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581525571_c19edd98cc_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age
		// is accepted.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Static, so it is shared by every instance and by the static accessors; only
	 * setCurrentPlaylist and the loaded and expanded broadcasts replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only CANCEL sets it and nothing clears it, so from then on every LOAD or EXPAND handled by
	 * the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Each load and each save replaces it, so onDestroy and CANCEL only reach the most recent
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before onHandleIntent sends anything; the broadcasts stay inside the app
		// process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop a loader or expander that is still working, unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// No SAVING guard applies to the expander, so a pending or running expansion is cancelled
		// whatever the status.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect at once, even while the worker is busy with an earlier intent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		// The cancel intent is still handed to super, which queues it like any other intent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours; this default applies only when the sender leaves the
				// extra out.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				// A null or empty name fails before any loader exists; the error broadcast then
				// carries an empty name, or none at all when the name is null.
				if (fileName == null || "".equals(fileName) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
				// Checked after loadPlaylist returns, so a cancel that came during the load
				// replaces the FRESH, STALE or error status with CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// A null result covers stale, missing, failed and cancelled loads alike; the
				// not-loaded broadcast carries the status so receivers can tell them apart.
				if (loadedPlaylist != null) {
					broadCastPlaylistLoaded(fileName, loadedPlaylist);
				} else {
					broadCastPlaylistNotLoaded(fileName);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The intent supplies no playlist; expansion works on the static one left by an
				// earlier load, expansion or setCurrentPlaylist.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				String playlistId = playlistToExpand.id;
				// A missing id defaults to 0, and getStringArray throws
				// Resources.NotFoundException for it, so all four array ids must be supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name forces false. A null name still lets a save be requested, and
				// savePlaylist then ends in ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(fileName)? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							final String[] mediaFileUrls = resources.getStringArray(filesResId);
							final String[] mediaFileTitles = resources.getStringArray(titlesResId);
							final String[] mediaFileDescriptions = resources.getStringArray(descriptionsResId);
							final String[] mediaFileTrackTypes = resources.getStringArray(trackTypesResId);										
							// Hands the expander the current playlist's metadata arrays before
							// expand runs.
							expander.metadataTitles = playlistToExpand.metadataTitles;
							expander.metadataDescriptions = playlistToExpand.metadataDescriptions;
							expander.metadataImageUrls = playlistToExpand.metadataImageUrls;
							expander.metadataTrackTypes = playlistToExpand.metadataTrackTypes;
							expandedPlaylist = expander.expand(mediaFileUrls, mediaFileTitles, mediaFileDescriptions, mediaFileTrackTypes)
								.getResult();
						}
					}
				}
				
				// A cancel during expand wins over its result, even when expand produced a
				// playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
					return;
				}
				
				// AudioService is told first, then broadCastPlaylistExpanded replaces
				// currentPlaylist and notifies receivers; a requested save runs last, so SAVED
				// follows EXPANDED.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadCastPlaylistExpanded(expandedPlaylist);
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, fileName);					
					}

					return;					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist; a null playlist or a null or empty name ends
				// in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
			
			return;
		}
	}
	
	/**
	 * Returns a playlist only when the file loads, the loader is neither cancelled nor failed, and
	 * the saved copy is fresh enough. Otherwise it returns null, with status NOT_FOUND,
	 * ERROR_LOADING or STALE, or left at LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String playlistName, final long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when the request started and not
				// after a slow read.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistName);
				
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: saved 90000000 ms before now with maxAge 86400000 gives an age above
				// maxAge, so STALE. A negative age means the saved time is later than now and also
				// counts as stale; maxAge 0 skips the check.
				final long age = now - loader.savedTimeMillis;
								
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, but it only becomes currentPlaylist in
					// broadCastPlaylistLoaded, after the cancel check.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of the IOException clause, its superclass, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		
		return playlist;
	}
	
	/**
	 * Success sets SAVED and broadcasts the name. A null playlist, a null or empty name, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader; while status is SAVING, onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadCastPlaylistLoaded(final String fileName, final Playlist loadedPlaylist) {
		if (loadedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The only place a load sets currentPlaylist, and it runs after the cancel check, so a
			// cancelled load never becomes current.
			currentPlaylist = loadedPlaylist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadCastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status, for example STALE or NOT_FOUND, tells receivers why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadCastPlaylistExpanded(final Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The caller must set status first, because the error broadcast reports whatever status
		// currently holds.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Reads the persisted value, so it works from any context even when no service instance
	 * exists; a missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			return PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		} else {
			return PlaylistStatus.UNKNOWN;
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// Unlike isLoading, this covers SAVING and EXPANDING but not LOADING.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
}
