/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are acted on at once in onStartCommand, before they reach the queue. Each step
 * records a PlaylistStatus in the volatile field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks work from any context. Results go out as local
 * broadcasts. A loaded or expanded playlist becomes the static currentPlaylist, which expand
 * starts from and save writes out.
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
 * Service for loading and saving a playlist, and for expanding a playlist from
 * string array resources. Messages are broadcast locally for errors, and upon
 * successfully loading, expanding or saving a playlist.
 */
public class Shoutcastradio_1581525565_408cce3ee1_PlaylistManager extends IntentService {
	public Shoutcastradio_1581525565_408cce3ee1_PlaylistManager() {
		super("Shoutcastradio_1581525565_408cce3ee1_PlaylistManager");
	}

	/**
	 * Prefix of every ACTION_ and BROADCAST_ACTION_ string below; the EXTRA_ keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.tellera.radio.guatemala.Shoutcastradio_1581525565_408cce3ee1.PlaylistManager.";
	}

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it
	 * through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and read by the worker thread. Nothing in this
	 * class resets it, so once set, every later load or expand in this instance reports a
	 * cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save and kept in a field so a cancel or onDestroy can mark it
	 * CANCELLED while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it is shared across service instances; the loaded and expanded broadcasts and
	 * setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Builds an explicit LOAD intent for this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_1581525565_408cce3ee1_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero disables the age check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status rather than the field, so it needs no running service; EXPANDING
	 * also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, like isLoading.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed.
	 * Cancelled loads set no status here, so the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: with maxLoadAge 86400000, a playlist stamped 90000000 ms before
					// startTime is STALE. A timestamp after startTime gives a negative age, which
					// is also STALE unless the limit is off.
					long loadAge = startTime - loader.timestamp;

					// A non-positive maximum age accepts a playlist of any age
					if ((maxLoadAge <= 0)
							|| ((loadAge >= 0) && (loadAge <= maxLoadAge))) {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent broadcasts the result.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);

		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				// Stored values come only from putStatus, which writes name(), so valueOf maps
				// them back to the same constant.
				result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Null or empty input is reported as ERROR_SAVING with a broadcast and no file access.
	 * Otherwise the status goes SAVING, then SAVED or ERROR_SAVING, and the matching broadcast
	 * follows.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null)
				|| ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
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
		}
	}

	/**
	 * Keeps the field, used for broadcast extras, and the persisted copy, used by the static
	 * checks, in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so intents can only be handled after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to run; only loading or saving loaders and pending or running
		// expanders are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than 86400000 ms (24 hours) are STALE;
				// createLoadIntent passes 0, which accepts any age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				Playlist playlist = null;

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);

					// A cancel can arrive while loadPlaylist runs, so it is checked after it
					// returns and overrides any result.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The status tells receivers why loading failed: STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename, status);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion builds a new playlist from the current one plus four string array
				// resources named by the intent's resource ids, which default to 0.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				String id = null;
				Playlist newPlaylist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descResId = 0;
				int typesResId = 0;
				boolean saveAfterExpanding = false;
				String filenameToSaveTo = null;

				// With no current playlist there is nothing to expand, so the else branch reports
				// ERROR_EXPANDING with no id.
				if (oldPlaylist != null) {
					id = oldPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
					descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descResId);
					typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, typesResId);
					filenameToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, and savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filenameToSaveTo)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion started stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (oldPlaylist != null) {
						Resources r = getResources();

						if (r != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id,
									oldPlaylist.name);

							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r
										.getStringArray(descResId);
								String[] trackTypes = r
										.getStringArray(typesResId);
								// The album, description, artist and artwork of the old playlist
								// carry over to the expanded one.
								expander.album = oldPlaylist.album;
								expander.description = oldPlaylist.description;
								expander.artist = oldPlaylist.artist;
								expander.artwork = oldPlaylist.artwork;
								newPlaylist = expander
										.expand(files, titles,
												descriptions, trackTypes)
										.build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Cancellation takes priority over a built playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the new playlist. The broadcast that follows replaces
					// currentPlaylist with it.
					AudioService.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null) {
						broadcastPlaylistExpanded(newPlaylist);
					}

					// Saving runs only after the expanded broadcast has made newPlaylist the
					// current playlist.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filenameToSaveTo);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles queued intents one at a time, so a cancel left in the queue would
		// wait for the work it should stop. It is therefore acted on here, on the main thread,
		// before being queued.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The intent is still queued, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit() writes synchronously, so a readStatus right after setStatus sees the new value.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast goes out, so receivers calling
			// getCurrentPlaylist get the new playlist.
			currentPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the reason as the enum's name string.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * The status extra comes from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(i);
	}

	/**
	 * Private preferences file that holds only the status under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525565_408cce3ee1.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager."
			+ "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager."
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager."
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager."
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager."
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager."
			+ "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager."
			+ "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager."
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager."
			+ "extra.MAX_AGE_MILLISECS";
}
