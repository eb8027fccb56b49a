/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * instance field and in private shared preferences. Static helpers such as getStatus and
 * isLoadingOrExpanding can therefore poll progress without a reference to the service. A loaded or
 * expanded playlist becomes the static currentPlaylist, which later expand and save requests work
 * on, so a load or setCurrentPlaylist must come first. Cancel requests are caught in
 * onStartCommand on the main thread, and they flag the running loader or expander.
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

public class Shoutcastradio_1581525572_b297a6ca50_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A cancel request sets this flag, and the load and expand paths check it after their
	 * long-running step.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared by every instance of the service and by the static getter and
	 * setter.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	private static final String ACTION_PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525572_b297a6ca50.PlaylistManager.";
	private static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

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
	 * This is 24 h, or 86,400,000 ms, and it applies only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private static final String SHARED_PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525572_b297a6ca50.PlaylistManager";
	private static final String SHARED_PREFS_STATUS = "STATUS";

	public Shoutcastradio_1581525572_b297a6ca50_PlaylistManager() {
		super("Shoutcastradio_1581525572_b297a6ca50_PlaylistManager");
	}

	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Shoutcastradio_1581525572_b297a6ca50_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Turns the file into a Playlist only when its stored timestamp is within maxAgeMillis of the
	 * moment reading began; otherwise it returns null. Example: with a max age of 86,400,000, a
	 * file written 1,800,000 ms earlier is FRESH, and one written 90,000,000 ms earlier is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {

			try {
				// The time is taken before the read, so time spent reading does not count toward
				// the file's age.
				long currentTimeMillis = System.currentTimeMillis();

				playlistFile.read(this, filename);

				// A cancelled read sets no status, so LOADING stays and null is returned. A failed
				// read sets ERROR_LOADING and null is returned.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {

					long playlistFileAgeMillis = currentTimeMillis - playlistFile.timestamp;

					// && binds tighter than ||. A negative age, meaning a timestamp ahead of the
					// clock, counts as stale unless maxAgeMillis <= 0 turns the age check off.
					if (maxAgeMillis <= 0 || playlistFileAgeMillis >= 0 && playlistFileAgeMillis <= maxAgeMillis) {

						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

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
	 * Returns the last persisted status from any instance, or UNKNOWN if none has been stored. The
	 * stored string is an enum name written by persistStatus, and valueOf maps it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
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
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the status moves from SAVING to SAVED and a saved broadcast follows; an
	 * IOException from the write ends in ERROR_SAVING instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistFile means cancel requests now reach this writer; onDestroy leaves it
		// alone while the status is SAVING.
		playlistFile = new Playlist.PlaylistLoader(playlist);

		if (playlistFile != null) {

			try {
				playlistFile.write(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Callers must set the status before broadcasting an error, because broadcastError copies this
	 * field into EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(SHARED_PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void persistStatus(String key, PlaylistStatus value) {

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id are attached only when they are non-null, so receivers must
	 * handle either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// The loader is not flagged while the status is SAVING, so a file write in progress is not
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist playlist;

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_PLAYLIST_LOAD.equals(action)) {

				// The status is set to LOADING before any checks so that pollers see the work has
				// started; a missing filename then ends in ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillis);

				// Each negated clause is true only when that object exists and reports itself
				// cancelled. Any of the three cancel signals produces CANCELLED_LOADING, even if a
				// playlist was read.
				if (cancelled || !(playlistFile == null || !playlistFile.isCancelled()) ||
						!(playlistExpander == null || !playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// At this point status holds the reason loadPlaylist set, such as STALE or
				// NOT_FOUND, and receivers get it in EXTRA_STATUS.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(broadcastIntent);
					return;
				} else {

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before sending, so a receiver reacting to the broadcast can read the
						// playlist through getCurrentPlaylist.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

						broadcaster.sendBroadcast(broadcastIntent);
					}
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				// Expansion works on the static currentPlaylist; if none is loaded, it fails with
				// ERROR_EXPANDING and an error broadcast that carries no id.
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.playlistId;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// All four ids must name string-array resources; with the default 0,
				// getStringArray throws Resources.NotFoundException.
				int albumFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename other than the empty string. A null
				// filename still passes here, and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;

				// a cancelled expansion stops here
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
					return;
				} else if (playlist != null) {

					Resources resources = getResources();

					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);

						if (playlistExpander != null) {
							String[] albumFileNames = resources.getStringArray(albumFilesResId);
							String[] names = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The source playlist's metadata is copied so the expanded result
							// keeps the same folder, source URL, tag and version.
							playlistExpander.folder = playlist.folder;
							playlistExpander.sourceUrl = playlist.sourceUrl;
							playlistExpander.tag = playlist.tag;
							playlistExpander.version = playlist.version;

							expandedPlaylist = playlistExpander.expand(albumFileNames, names, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel that arrives during expand is seen here, after expand returns, and it
				// discards any result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is replaced by the expanded playlist, so a later save
						// request writes the expanded form.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);

						broadcaster.sendBroadcast(broadcastIntent);
					}

					// The save moves the status on from EXPANDED to SAVED or ERROR_SAVING and
					// sends its own broadcast.
					if (saveAfterExpanding) {
						String savedFilename = filename;
						savePlaylist(expandedPlaylist, savedFilename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {

				// Saves currentPlaylist; savePlaylist replaces this status with ERROR_SAVING if
				// there is no playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches a load or expand that is
	 * already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stops the service once cancellation has been flagged; onDestroy then repeats the
				// cancel checks on the loader and the expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
