/*
 * Runs playlist work on a background worker queue: LOAD reads a playlist file and checks its age,
 * EXPAND builds a longer playlist from the shared one plus string-array resources, and SAVE writes
 * the shared playlist to a file. Each step records a status both in a volatile field and in shared
 * preferences, so other components can poll it through the static readers. Results go out as local
 * broadcasts whose action names share one prefix. The loaded or expanded playlist is kept in a
 * static field that later EXPAND and SAVE intents read. A CANCEL intent is caught before it is
 * queued and flags the running loader and expander.
 */
package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Shoutcastradio_1581525566_273fb9885b_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND replace it before
	 * broadcasting, and EXPAND and SAVE read it, so a prior LOAD or setSharedPlaylist call is a
	 * precondition for both.
	 */
	private static Playlist sharedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile. setStatus keeps it in step with the stored copy; the constructor's UNKNOWN
	 * is not stored.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared. Later LOAD and EXPAND intents in this
	 * instance therefore end on their cancelled paths.
	 */
	private volatile boolean cancelled;

	public Shoutcastradio_1581525566_273fb9885b_PlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent one intent at a time.
		super("Shoutcastradio_1581525566_273fb9885b_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as accepting a playlist
	 * of any age; without that extra the default would be one day.
	 */
	static Intent newLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD",
				null,
				context,
				Shoutcastradio_1581525566_273fb9885b_PlaylistManager.class);
		intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filePath);
		intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, too old, or when the loader ends
	 * cancelled or failed. In the cancelled case no status is set here.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMilliSecs) {
		PlaylistStatus errorStatus = null;
		Playlist playlist = null;

		// Each load gets a new loader, stored in the field so CANCEL and onDestroy can flag it
		// while load runs.
		loader = new Playlist.PlaylistLoader();

		if(null != loader) {
			try {

				// The clock is read before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long currentTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, filePath);
				if(!loader.isCancelled() && !loader.isFailed()) {
					// Example: with the default of 86,400,000 ms, a timestamp 3,600,000 ms old
					// gives an age of 3,600,000 and passes. A timestamp in the future gives a
					// negative age and is STALE unless the max age is zero or less.
					long playlistAge = currentTimeMilliSecs - loader.timestamp;
					// a max age of zero or less accepts a playlist of any age
					if(maxAgeMilliSecs <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMilliSecs)) {

						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// The fresh playlist reaches AudioService here, before onHandleIntent
						// stores it as the shared playlist and broadcasts it.
						AudioService.setPlaylist(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);

						playlist = null;
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(java.io.FileNotFoundException exception) {
				errorStatus = PlaylistStatus.NOT_FOUND;
				playlist = null;
			} catch(java.io.IOException exception) {
				exception.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
				playlist = null;
			}


			if(null != errorStatus) {
				setStatus(errorStatus);
			}
		}

		return playlist;
	}

	/**
	 * Static so any component can poll the status the service last stored; with no stored value it
	 * returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs =
				context.getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525566_273fb9885b.PlaylistManager", 0);
		if(null != sharedPrefs) {
			if(sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Judged from the stored status, not from any running instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR, so a receiver must build names the same way.
	 */
	public static String getActionPrefix() {
		return "com.tellera.radio.guatemala.Shoutcastradio_1581525566_273fb9885b.PlaylistManager.";
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * If the playlist is null or the path is null or empty, it skips SAVING and goes straight to
	 * ERROR_SAVING with an error broadcast. Otherwise the outcome depends only on whether the
	 * loader's save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		boolean success = false;
		if(playlist != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so a CANCEL or onDestroy arriving mid-save can reach it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) return;

			try {
				loader.save(this, filePath);

				success = true;
			} catch(java.io.IOException exception) {
				exception.printStackTrace();
			}
		}

		if(success) {
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filePath);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filePath, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here because every broadcast below uses it, and intents are handled only after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone; otherwise a loader still loading or
		// saving is flagged cancelled.
		if(this.status != PlaylistStatus.SAVING) {
			if(null != loader && (loader.isLoading() || loader.isSaving())) {

				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// An expander that is pending or running is cancelled whatever the status.
		if(null != expander && (expander.isPending() || expander.isRunning())) {

			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(null == intent) {
			return;
		}

		String action = intent.getAction();

		if(("" + getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filePath = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
			// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) when the intent lacks the
			// extra; newLoadIntent always sets 0.
			long maxAgeMilliSecs = intent.getLongExtra(
					"com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24L * 60L * 60L * 1000L);


			Playlist playlist = null;

			if(null == filePath || "".equals(filePath)) {
				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filePath, null);
				return;
			} else {
				playlist = loadPlaylist(filePath, maxAgeMilliSecs);
			}

			// Checked after the load finishes. The cancelled flag, a loader flagged by CANCEL or
			// onDestroy, or a cancelled expander left from an earlier EXPAND in this instance each
			// turn the result into CANCELLED_LOADING and drop any loaded playlist.
			if(cancelled || (null != loader && loader.isCancelled()) ||
					(null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(filePath, null);
				return;
			}

			if(playlist != null) {
				if(null != playlist) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The shared playlist is set before the broadcast is sent, so receivers
					// calling getSharedPlaylist see the new one. The broadcast itself carries only
					// the path and the playlist id.
					sharedPlaylist = playlist;
					resultIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME",
							filePath);
					resultIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);

					broadcastManager.sendBroadcast(resultIntent);
				}
				return;
			}

			// The STATUS extra holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
			if(null == playlist) {
				Intent resultIntent = new Intent();
				resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

				resultIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", status.name());
				resultIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME",
						filePath);

				broadcastManager.sendBroadcast(resultIntent);
				return;
			}
		} else if(("" + getActionPrefix() + "action.EXPAND").equals(action)) {
			// EXPAND works on the shared playlist, so it ends in ERROR_EXPANDING when no LOAD or
			// setSharedPlaylist has supplied one.
			setStatus(PlaylistStatus.EXPANDING);

			Playlist shortPlaylist = sharedPlaylist;
			if(null == shortPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);
				return;
			}
			String shortPlaylistId = shortPlaylist.id;

			Playlist longPlaylist = null;
			Resources resources;
			// The four resource ids name the string arrays fed to the expander; each defaults to 0
			// when absent.
			int filesResId = intent.getIntExtra(
					"com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filePath = intent.getStringExtra(
					"com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
			// Saving is requested only when the flag is set and the path is not empty. A null path
			// passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding =
					!"".equals(filePath) &&
					intent.getBooleanExtra("com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, shortPlaylistId);
				return;
			} else if(null != shortPlaylist) {
				resources = getResources();

				if(resources != null) {
					// Stored in the field so CANCEL and onDestroy can cancel it while expand runs.
					expander = new Playlist.PlaylistExpander(shortPlaylist.id, shortPlaylist.name);

					if(null != expander) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);


						// Copies the short playlist's owner, date, count and track list onto the
						// expander; tracks is assigned by reference.
						expander.owner = shortPlaylist.owner;
						expander.date = shortPlaylist.date;
						expander.count = shortPlaylist.count;
						expander.tracks = shortPlaylist.tracks;
						longPlaylist =
							expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}


			// A cancel that lands during expand is reported with the short playlist's id, and
			// nothing is stored or saved.
			if(null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, shortPlaylistId);
				return;
			}

			if(longPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.setExpandedPlaylist(longPlaylist);

				if(null != longPlaylist) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The expanded playlist replaces the shared one before the broadcast, so a
					// following SAVE writes the long version.
					sharedPlaylist = longPlaylist;
					resultIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID",
							longPlaylist.id);

					broadcastManager.sendBroadcast(resultIntent);
				}

				// Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
				// first and then PLAYLIST_SAVED or ERROR.
				if(saveAfterExpanding) {
					savePlaylist(longPlaylist, filePath);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, shortPlaylistId);
			}
		} else if(("" + getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// SAVE writes whatever the shared playlist is at the moment this intent is handled.
			Playlist playlist = sharedPlaylist;
			String filePath = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, filePath);
		}
	}

	/**
	 * Every stored status change goes through here. broadcastError and the not-loaded broadcast
	 * read the field, so the status must be set before they run.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs =
				getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525566_273fb9885b.PlaylistManager", 0);
		if(null == sharedPrefs) return;

		SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
		if(null == prefsEdit) return;

		prefsEdit.putString(key, status.name());
		// commit writes synchronously on the worker thread, so a readStatus call made after it
		// returns sees the new value.
		prefsEdit.commit();
	}

	private void broadcastPlaylistSaved(String filePath) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

		resultIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filePath);

		broadcastManager.sendBroadcast(resultIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(null != intent) {
			String action = intent.getAction();

			// CANCEL is handled here on the main thread because the worker thread may still be
			// busy with the intent being cancelled. The flags are set first, then stopSelf asks
			// the service to stop, which leads to onDestroy. The intent is still passed to super,
			// but no branch of onHandleIntent matches it.
			if(("" + getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;

				if(null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(null != expander) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The STATUS extra holds the current status, so each caller sets the failure status first. The
	 * path and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filePath, String shortPlaylistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

		resultIntent.putExtra(
				"com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", status.name());
		if(null != filePath) {
			resultIntent.putExtra(
					"com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filePath);
		}
		if(null != shortPlaylistId) {
			resultIntent.putExtra(
					"com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", shortPlaylistId);
		}

		broadcastManager.sendBroadcast(resultIntent);
	}
}
