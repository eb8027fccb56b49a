/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a local broadcast. onHandleIntent dispatches on the intent action:
 * a load reads a file through a PlaylistLoader and checks its age, an expand adds resource string
 * arrays to the current playlist with a PlaylistExpander and may then save the result, and a save
 * writes the current playlist. Every status change goes through setStatus, which keeps it in a
 * field and in shared preferences, so the static is-helpers can read it from other components. The
 * current playlist sits in a static field shared with callers. A cancel request is handled in
 * onStartCommand before it is queued: it flags the running job and stops the service.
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

public class PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_9f1232e5dd.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLIS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared preferences file name; loadStatus and storeStatus must both use it, or persisted
	 * status would not be found.
	 */
	private static final String PROPS_PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_9f1232e5dd.PlaylistManager";
	private static final String PROP_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach into these
	 * objects while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Latest value from setStatus; the broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a single service instance; loads and expansions set it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public PlaylistManager() {
		super("Shoutcastradio_1581525566_9f1232e5dd_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the age check in loadPlaylist, whereas an intent without the extra gets
	 * one day (86400000 ms).
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);

		return loadIntent;
	}

	/**
	 * Returns null when the loader ends cancelled or unfinished, or when the file is stale,
	 * missing or unreadable. Example: with maxage 3600000 and a loader timestamp two hours back,
	 * age is 7200000, which is over the limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// Time is taken before the load, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// If the loader ends cancelled or not done, nothing is read and null is returned.
				if (!loader.isCancelled() && loader.isDone()) {
					long age = now - loader.timestamp;

					// A negative age, meaning the timestamp is ahead of now, counts as stale
					// unless maxage disables the check.
					if (maxage <= 0 || (age >= 0 && age <= maxage)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus loadStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PROPS_PREFIX, MODE_PRIVATE);

		if(prefs != null && prefs.contains(PROP_STATUS)) {
			String name = prefs.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name());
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

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Otherwise the
	 * status moves to SAVING, and then to SAVED with a saved broadcast, or to ERROR_SAVING with an
	 * error broadcast if an IOException is thrown.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// This return keeps a successful save from falling through to the error status
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Field and preferences are updated together, so in-process broadcasts and other components
	 * see the same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PROP_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PROPS_PREFIX, MODE_PRIVATE);

		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if(edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so a loadStatus call right after setStatus sees the
				// new value.
				edit.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return loadStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Read from preferences, so the answer reflects the last status any instance stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = loadStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = loadStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active load or save is marked cancelled unless the status says a save is under way,
		// so a save is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the default accepts files up to one day old.
			final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxage);
				// Cancellation is checked after the load returns. Any of the three flags wins over
				// a result, so a playlist read just before a cancel is dropped.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else
				if(playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// The status extra carries what loadPlaylist left, for example STALE or
					// NOT_FOUND.
					Intent i = new Intent();
					i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist current = getCurrentPlaylist();

			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The id is kept so the final error broadcasts can name the playlist.
			String playlistId = current.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving happens only when the extra is true and the filename is not the empty string.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				playlist = null;
				return;
			} else if (current != null) {
				Resources resources = getResources();

				if (resources != null) {
					expander = new Playlist.PlaylistExpander(current.id, current.name);

					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descResId);
						String[] types = resources.getStringArray(typesResId);
						// The expander starts from the current playlist's files, titles,
						// descriptions and track types, and expand then takes the four resource
						// arrays.
						expander.files = current.files;
						expander.titles = current.titles;
						expander.descriptions = current.descriptions;
						expander.trackTypes = current.trackTypes;
						playlist = expander.expand(files, titles, descriptions, types).build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			}

			// A cancel during expansion takes priority over a built playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if(playlist != null) {
				broadcastPlaylistExpanded(current, playlist, filename, save);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, and then SAVED or an error status.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
		} else
		if(ACTION_CANCEL.equals(action)) {}
	}

	// The audio service and the listeners get the expanded playlist.
	private void broadcastPlaylistExpanded(Playlist source, Playlist playlist, String filename, boolean save) {
		// EXPANDED is set first. The expanded playlist becomes current before the broadcast, so
		// receivers calling getCurrentPlaylist see it. An optional save runs afterwards and moves
		// the status on to SAVED or ERROR_SAVING.
		setStatus(PlaylistStatus.EXPANDED);
		AudioService.onPlaylistExpanded(playlist);
		if(playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
		if(save) {
			savePlaylist(playlist, filename);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is made current before the broadcast, so receivers can fetch it by the
			// id sent.
			setCurrentPlaylist(playlist);
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a job that
		// is already running; the queued cancel itself does nothing in onHandleIntent.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}

			if(expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
