/*
 * Loads, expands and saves playlists as an IntentService, handling one request at a time on its
 * worker thread and reporting each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll progress
 * through readStatus and the is… helpers. LOAD reads the saved playlist's header, rejects it if
 * too old, then loads it into the static currentPlaylist. EXPAND builds a new playlist from that
 * current one plus four string-array resources, optionally saving it. A CANCEL intent is
 * intercepted in onStartCommand on the main thread, which flags the loader and expander the worker
 * thread may be using.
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

public class Shoutcastradio_1581525569_5e35cfdc53_PlaylistManager extends IntentService {
	/**
	 * Ends with a dot so the action and broadcast names can simply be appended to it.
	 */
	public static final String		PACKAGE_PREFIX							= "com.tellera.radio.guatemala.Shoutcastradio_1581525569_5e35cfdc53.PlaylistManager.";

	public static final String		ACTION_LOAD								= PACKAGE_PREFIX + "action.LOAD";
	public static final String		ACTION_SAVE								= PACKAGE_PREFIX + "action.SAVE";
	public static final String		ACTION_EXPAND							= PACKAGE_PREFIX + "action.EXPAND";
	public static final String		ACTION_CANCEL							= PACKAGE_PREFIX + "action.CANCEL";
	/**
	 * Extra keys use their own prefix, not PACKAGE_PREFIX.
	 */
	public static final String		EXTRA_PREFIX							= "com.tellera.radio.guatemala.PlaylistManager.extra.";
	public static final String		EXTRA_FILENAME							= EXTRA_PREFIX + "FILENAME";
	public static final String		EXTRA_MAX_AGE_MILLISECS					= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String		EXTRA_PLAYLIST_ID						= EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String		EXTRA_FILES_RES_ID						= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String		EXTRA_TITLES_RES_ID						= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String		EXTRA_DESCRIPTIONS_RES_ID				= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String		EXTRA_TRACK_TYPES_RES_ID				= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String		EXTRA_SAVE_AFTER_EXPANDING				= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String		EXTRA_STATUS							= EXTRA_PREFIX + "STATUS";

	public static final String		BROADCAST_PREFIX						= PACKAGE_PREFIX + "broadcast.";
	public static final String		BROADCAST_PLAYLIST_LOADED				= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String		BROADCAST_PLAYLIST_NOT_LOADED			= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String		BROADCAST_PLAYLIST_EXPANDED				= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String		BROADCAST_PLAYLIST_SAVED				= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String		BROADCAST_ERROR							= BROADCAST_PREFIX + "ERROR";

	/**
	 * The preferences file name is PACKAGE_PREFIX without its trailing dot.
	 */
	private static final String		APP_STATUS_PREFS_NAME					= PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
	public static final String		APP_STATUS_PREFS_STATUS					= "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus	status									= PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread. It is never reset,
	 * so it stays true for the rest of this instance's life.
	 */
	private volatile boolean		cancelled;
	private LocalBroadcastManager	broadcaster;
	/**
	 * Replaced for each load or save and kept in a field, so that onStartCommand and onDestroy can
	 * mark whichever loader is current as cancelled.
	 */
	private volatile Playlist.PlaylistLoader		storage;
	private volatile Playlist.PlaylistExpander		expander;
	/**
	 * Static, so it is shared across service instances. LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it as their input.
	 */
	private static Playlist			currentPlaylist;

	/**
	 * A max age of 0 makes loadPlaylist skip the age check (expiry > 0 is false), so a saved copy
	 * of any age is loaded. The one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581525569_5e35cfdc53_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	public Shoutcastradio_1581525569_5e35cfdc53_PlaylistManager() {
		super("Shoutcastradio_1581525569_5e35cfdc53_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
	 * constant name, which is what persistStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(APP_STATUS_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(APP_STATUS_PREFS_STATUS)) {
				String s = prefs.getString(APP_STATUS_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so it reflects the last setStatus of any
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader is left alone, so destroying the service does not flag an
		// in-progress write as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				// cancel any I/O operations
				if (storage.isLoading()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				else if (storage.isSaving()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				// cancel
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Returns null when the saved copy is stale, missing, failed or cancelled, with the reason
	 * left in status. Example: with expiry 86400000 and savedAt 25 hours ago, diff is 90000000,
	 * which exceeds expiry, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String playlistFileName, long expiry) {
		Playlist playlist = null;

		// Stored in the field before any I/O so a CANCEL arriving mid-read can reach it.
		storage = new Playlist.PlaylistLoader();

		if (storage != null) {
			try {
				// now is taken before readInfo, so time spent reading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				storage.readInfo(this, playlistFileName);

				// If readInfo was cancelled, neither branch runs: status stays LOADING and null is
				// returned, and the caller then sees storage.isCancelled().
				if (!storage.isCancelled() && !storage.hasFailed()) {
					boolean okToLoadFromDisk = true;
					if (expiry > 0) {
						long diff = now - storage.savedAt;
						// A negative diff means savedAt lies in the future; it is treated as stale
						// too.
						if (diff < 0 || diff > expiry) {
							// it's too old
							okToLoadFromDisk = false;
							setStatus(PlaylistStatus.STALE);
						}
					}

					if (okToLoadFromDisk) {
						playlist = storage.load(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error
	 * broadcast. Otherwise SAVING is set before the loader exists, so onDestroy will not cancel
	 * the write.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFileName);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (Shoutcastradio_1581525569_5e35cfdc53_PlaylistManager.ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String playlistFileName = intent.getStringExtra(Shoutcastradio_1581525569_5e35cfdc53_PlaylistManager.EXTRA_FILENAME);
			// allow 1 day by default
			long maxAgeMillisecs = intent.getLongExtra(Shoutcastradio_1581525569_5e35cfdc53_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (playlistFileName == null || "".equals(playlistFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
			}
			else {
				Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);

				// A result is reported only if neither the service, the loader nor an expander
				// left over from an earlier EXPAND has been cancelled. Otherwise the load is
				// reported as CANCELLED_LOADING.
				if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
					// Receivers learn why through EXTRA_STATUS, e.g. STALE, NOT_FOUND or
					// ERROR_LOADING as set by loadPlaylist.
					if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers can fetch the playlist through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// haven't finished so treat as cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
				}

			}
		}
		else if (Shoutcastradio_1581525569_5e35cfdc53_PlaylistManager.ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on whatever LOAD or an earlier EXPAND left in currentPlaylist. When
			// it is null, the error broadcast carries neither file name nor id.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				// Captured now because currentPlaylist may be replaced before the error paths need
				// the id.
				final String playlistId = playlist.id;

				// Absent extras become 0, so the caller must supply all four resource ids for
				// getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Requires the flag and a file name other than "". A null file name still passes
				// this test, but savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist outputPlaylist = null;
				// Cancellation is checked here only before building; a cancel during the build is
				// caught further down.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								// The four arrays are handed to setTracks together with the
								// metadata copied from the source playlist.
								outputPlaylist = expander.setTracks(files, titles, descs, trackTypes).build();
							}

						}
					}
				}
				// A cancel during the build wins even when build() returned a playlist.
				if (expander != null && expander.isCancelled()) {
					// haven't finished so treat as cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (outputPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Order matters: AudioService is told first, then currentPlaylist is
						// replaced and the broadcast sent, and only then is the expanded playlist
						// saved under the caller's file name.
						AudioService.onPlaylistExpanded(outputPlaylist);
						if (outputPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = outputPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(outputPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
		}
		else if (Shoutcastradio_1581525569_5e35cfdc53_PlaylistManager.ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; savePlaylist reports an error if it is null.
			savePlaylist(currentPlaylist, intent.getStringExtra(Shoutcastradio_1581525569_5e35cfdc53_PlaylistManager.EXTRA_FILENAME));
		}
		else if (Shoutcastradio_1581525569_5e35cfdc53_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Shoutcastradio_1581525569_5e35cfdc53_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the status field, so callers set the failure status first. File name and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String playlistFileName, String relatedPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Shoutcastradio_1581525569_5e35cfdc53_PlaylistManager.EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			broadcastIntent.putExtra(Shoutcastradio_1581525569_5e35cfdc53_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		}
		if (relatedPlaylistId != null) {
			broadcastIntent.putExtra(Shoutcastradio_1581525569_5e35cfdc53_PlaylistManager.EXTRA_PLAYLIST_ID, relatedPlaylistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Shoutcastradio_1581525569_5e35cfdc53_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit() writes synchronously on the calling thread, so readStatus elsewhere sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(APP_STATUS_PREFS_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(APP_STATUS_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
