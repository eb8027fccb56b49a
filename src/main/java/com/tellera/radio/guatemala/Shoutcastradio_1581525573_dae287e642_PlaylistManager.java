package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.tellera.radio.guatemala.Playlist.PlaylistExpander;
import com.tellera.radio.guatemala.Playlist.PlaylistLoader;
import com.tellera.radio.guatemala.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the Playlist one request at a time on its worker
 * thread. Progress is kept both in a field and in SharedPreferences, so the static readers can see
 * it without a running instance. Results go out as local broadcasts.
 */
public class Shoutcastradio_1581525573_dae287e642_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525573_dae287e642.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Broadcasts share ACTION_PREFIX, so getActionPrefix() matches both actions and broadcasts.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/** Extras use a shorter prefix than the actions and broadcasts. */
	private static final String EXTRA_PREFIX = "com.tellera.radio.guatemala.PlaylistManager.";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/** Name of the SharedPreferences file holding the status. */
	private static final String PREFERENCES_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525573_dae287e642.PlaylistManager";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening. This is the default
	 * max age when a load intent carries none.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000; // 86400000

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	/** Broadcast Manager to use when broadcasting Intents. */
	private LocalBroadcastManager broadcastManager;
	
	/** The loaded Playlist. */
	private static Playlist playlist;

	/** The preference key where the status is stored. */
	private static final String STATUS_KEY = "STATUS";

	public Shoutcastradio_1581525573_dae287e642_PlaylistManager() {
		super("Shoutcastradio_1581525573_dae287e642_PlaylistManager");
	}

	/** Returns the prefix shared by all actions and broadcasts of this service. */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/** Returns the statically loaded Playlist. */
	static Playlist getPlaylist(){
		return playlist;
	}

	/** Replaces the statically loaded Playlist. */
	static void setPlaylist(Playlist playlist) {
		Shoutcastradio_1581525573_dae287e642_PlaylistManager.playlist = playlist;
	}

	/**
	 * Peeks into the SharedPreferences to determine if we are currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Peeks into the SharedPreferences to determine if we are currently expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Peeks into the SharedPreferences to determine if we are currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Reads the PlaylistStatus from the SharedPreferences. */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// A missing key reads as UNKNOWN.
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException for a stored name that is no longer a
			// constant of PlaylistStatus. Renaming a constant therefore breaks values already
			// stored.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Create an Intent to load a Playlist. */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581525573_dae287e642_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// Force the Playlist to be loaded regardless of its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS * 0);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Cancel any running loader or expander. */
	@Override
	public void onDestroy() {

		// Special case for Save - don't cancel if it's running
		if (status != PlaylistStatus.SAVING) {

			// For long running loaders we set the state to cancelled
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				// A running loader is stopped by setting its state. This is skipped while the
				// status is SAVING, so a save in progress is not cut short.
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}

		// Cancel long running expanders
		if (playlistExpander != null && (playlistExpander.isLoading() || playlistExpander.isExpanding())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			Resources resources = null;

			if (ACTION_LOAD.equals(action)) {
				// Set before any work, so isLoadingOrExpanding() reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Ensure the Playlist is not stale
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

				// A null or empty filename is reported as ERROR_LOADING without opening anything.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and wins over any result, even a
					// loaded playlist.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static playlist. If none is loaded, the result
				// is ERROR_EXPANDING.
				Playlist playlist = null, original = Shoutcastradio_1581525573_dae287e642_PlaylistManager.playlist;
				String id = null;
				boolean saveAfterExpanding = false;
				if (original != null) {
					id = original.id;
					// All four array ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException. Callers must supply each one.
					final int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						playlist = null;
						return;
					} else if (original != null) {
						resources = this.getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// the main thread.
							playlistExpander = new PlaylistExpander(original.id, original.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(fileRes);
								final String[] titles = resources.getStringArray(titleRes);
								final String[] descriptions = resources.getStringArray(descriptionRes);
								final String[] trackTypes = resources.getStringArray(trackTypesRes);
								// Read once into a local, so every call below uses the same
								// expander.
								final PlaylistExpander expander = playlistExpander;
								expander.title = original.title;
								expander.author = original.author;
								expander.description = original.description;
								expander.image = original.image;
								// The result carries the original's id, name and metadata, plus
								// tracks built from the four arrays.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).expand(); // get expanded
							}
						}
					}
					// A cancel during expand wins even if a playlist came back. These early
					// returns skip both the expanded broadcast and the save.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (playlist != null) {
						// AudioService is passed the expanded result.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify service
						AudioService.onPlaylistExpanded(playlist);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}
				} else {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}

				// Broadcast the fact that the Playlist was expanded
				broadcastPlaylistExpanded(playlist);

				// Now let's save the playlist if this was requested
				if (saveAfterExpanding) {
					// This is the same extra that was read at 199.
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(playlist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist. A null playlist or filename ends as ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/** Loads a single Playlist from a file. */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Returns null when cancelled, failed, stale, not found or on an I/O error. All but a
		// cancel set a status here. Otherwise the caller's status stays.
		Playlist loaded = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before open, so age is measured from the start of the request.
				long before = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					// Example: a max age of 86,400,000 with a file written 90,000,000 ms earlier
					// gives age 90,000,000, which is STALE. A negative age, meaning a timestamp in
					// the future, is also STALE.
					final long age = before - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Notify service
						AudioService.onPlaylistLoaded(loaded);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the IOException catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/** Saves a Playlist to a file. */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Any outcome other than a completed save ends as ERROR_SAVING with an error broadcast.
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a cancel can reach it. onDestroy leaves it alone while the
			// status is SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Set and store the status in the SharedPreferences. */
	private void setStatus(final PlaylistStatus status) {
		// The field feeds EXTRA_STATUS and onDestroy. The preference copy serves the static
		// readers.
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	/** Stores the status in the SharedPreferences. */
	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the new status is stored
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/** Broadcast an Intent to notify listeners that a single precached Playlist has been loaded. */
	private void broadcastPlaylistLoaded(final String filename, final Playlist load) {
		if (load != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			playlist = load; // Set this here so the Playlist is immediately available to listeners
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, load.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast an error Intent to notify listeners that a Playlist could not be loaded, saved or expanded. This contains
	 * the name of the current PlaylistStatus (e.g. "ERROR_LOADING").
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so setStatus must be called before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		// LocalBroadcastManager delivers only within this app's process.
		broadcastManager.sendBroadcast(intent);
	}

	/** Broadcast an Intent to notify listeners that a Playlist could not be loaded. */
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Broadcast an Intent to notify listeners that a Playlist has been saved. */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast an Intent to notify listeners that a Playlist has been expanded.
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Shoutcastradio_1581525573_dae287e642_PlaylistManager.playlist = playlist; // Set this here so the Playlist is immediately available to listeners
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// earlier work is still running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = LoaderState.CANCELLED; // Ensure we interrupt long-running loaders
			}
			if (playlistExpander != null) {
				playlistExpander.cancel(); // Make sure we let the expander know that it should stop processing
			}
			// stopSelf() without a start id stops the service, which also runs onDestroy.
			stopSelf(); // Terminate where we're at
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
