/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action to
 * loadPlaylist, an inline expand step or savePlaylist. Each step records a PlaylistStatus through
 * setStatus, which also writes it to shared preferences so the static getStatus helpers can read
 * it from other components. The result of a load or expand is kept in the static loadedPlaylist,
 * which later expand and save requests work from and which receivers fetch with getLoadedPlaylist.
 * Cancel requests are handled in onStartCommand and flag the running loader or expander.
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

public class Shoutcastradio_1581525563_07ae7559f2_PlaylistManager extends
		IntentService {

	/**
	 * Shared by the request actions and the broadcast actions; the extras use a separate namespace
	 * without the class segment, so callers should use these constants rather than build the
	 * strings.
	 */
	public static final String PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_07ae7559f2.PlaylistManager.";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
	 * them; each carries CATEGORY_DEFAULT.
	 */
	public static final String ACTION_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * Private, so within this class only createLoadIntent sets it; when it is absent, ACTION_LOAD
	 * uses a one-day default.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";

	private static final String PREF_STATUS = "STATUS";

	// Set by a cancel request and checked after each operation.
	private volatile boolean cancelled;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read or replace these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Following used to save the loaded playlist and return it when requested.
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Called before each loaded or expanded broadcast is sent, so a receiver calling
	 * getLoadedPlaylist gets the playlist named by that broadcast's EXTRA_PLAYLIST_ID.
	 */
	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Shoutcastradio_1581525563_07ae7559f2_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	public Shoutcastradio_1581525563_07ae7559f2_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Shoutcastradio_1581525563_07ae7559f2_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_1581525563_07ae7559f2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means a saved file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled, because every broadcast helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a running loader or expander unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// The expander is cancelled whatever the status, including SAVING after an expand that
		// saves its result.
		if (expander != null) {
			if (expander.isStarted() || expander.isExpanding()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because that queue runs one intent at a
			// time, so a cancel waiting there would only run after the load or expand it is meant
			// to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so getStatus reports LOADING while the file is read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms is one day.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);

				// A missing or empty filename fails at once with ERROR_LOADING; the error
				// broadcast carries the filename only when it is not null.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				else {
					final Playlist thePlaylist = this.loadPlaylist(filename,
							maxAge);

					// Cancelled by a request, the loader or the expander.
					final boolean wasCancelled = cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled());

					// A cancel takes precedence over a result: even when loadPlaylist returned a
					// playlist and already passed it to AudioService, only the error broadcast is
					// sent and loadedPlaylist is left unchanged.
					if (wasCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					else {

						// Only the filename and playlist id travel in the broadcast; receivers get
						// the playlist itself from getLoadedPlaylist.
						if (thePlaylist != null) {
							if (thePlaylist != null) {
								final Intent locIntent = new Intent();
								locIntent
										.setAction(Shoutcastradio_1581525563_07ae7559f2_PlaylistManager.ACTION_PLAYLIST_LOADED);
								locIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setLoadedPlaylist(thePlaylist);
								locIntent.putExtra(EXTRA_FILENAME, filename);
								locIntent.putExtra(EXTRA_PLAYLIST_ID,
										thePlaylist.id);
								broadcastManager.sendBroadcast(locIntent);
							}

							return;

						}

						final Intent locIntent = new Intent();
						locIntent
								.setAction(Shoutcastradio_1581525563_07ae7559f2_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						locIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
						locIntent.putExtra(EXTRA_STATUS, status.name());
						locIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(locIntent);
					}
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist kept from the last load or expand; with none,
				// the request fails with ERROR_EXPANDING and an error broadcast carrying only the
				// status.
				final Playlist currentPlaylist = loadedPlaylist;

				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = currentPlaylist.id;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAferExpanding = false;

				// Each id should name a string-array resource; the arrays are read with
				// getStringArray and passed to expand in the order files, titles, descriptions,
				// track types.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs the flag and a filename other than ""; a null
				// filename is rejected later by savePlaylist with ERROR_SAVING.
				saveAferExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				Playlist expandedPlaylist = null;

				// A cancel that arrived before this point skips the resource reads; the error
				// broadcast carries the playlist id.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}

				else {
					final Resources res = getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.name);

						if (this.expander != null) {
							final String[] sFiles = res
									.getStringArray(filesResId);

							final String[] sTitles = res
									.getStringArray(titlesResId);
							final String[] sDescriptions = res
									.getStringArray(descriptionsResId);
							final String[] sTrackTypes = res
									.getStringArray(trackTypesResId);

							// The constructor receives only id and name, so the remaining metadata
							// is copied onto the expander before expand builds the new playlist.
							this.expander.source = currentPlaylist.source;
							this.expander.author = currentPlaylist.author;
							this.expander.description = currentPlaylist.description;
							this.expander.hints = currentPlaylist.hints;

							expandedPlaylist = expander.expand(sFiles, sTitles,
									sDescriptions, sTrackTypes).toPlaylist();
						}
					}
				}

				// Checked before the result, so an expansion cancelled part way is reported as
				// CANCELLED_EXPANDING even if it produced a playlist.
				if (this.expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}

				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then loadedPlaylist is replaced and the expanded
					// broadcast sent, and only then does the save run, so its SAVED or error
					// broadcast follows the expanded one.
					AudioService
							.playlistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						final Intent locIntent = new Intent();
						locIntent
								.setAction(Shoutcastradio_1581525563_07ae7559f2_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
						locIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(expandedPlaylist);
						locIntent
								.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
						broadcastManager.sendBroadcast(locIntent);
					}

					if (saveAferExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}

				}

				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING here makes onDestroy leave the loader running. The save works
				// from whatever loadedPlaylist holds, and savePlaylist reports ERROR_SAVING when
				// it is null.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	// Returns the status of the playlist operation in progress or the last one.
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences saved;

		// Must match the preferences name in saveStatus, or the stored key is never found and
		// UNKNOWN is returned.
		saved = context.getSharedPreferences(
				"com.tellera.radio.guatemala.Shoutcastradio_1581525563_07ae7559f2.PlaylistManager",
				Context.MODE_PRIVATE);

		if (saved != null) {
			// The stored value outlives the service, so the last recorded status can still be read
			// after the service has stopped.
			if (saved.contains(PREF_STATUS)) {
				return PlaylistStatus.valueOf(saved.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return playlistStatus;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	private void setStatus(final PlaylistStatus theStatus) {
		// The field feeds the broadcasts and the stored copy feeds getStatus, so callers set the
		// status before broadcasting.
		status = theStatus;
		saveStatus(PREF_STATUS, theStatus);
	}

	/**
	 * These helpers read the persisted status, not the service field, so they work without a
	 * reference to a running service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus loadStatus = getStatus(context);
		return (loadStatus == PlaylistStatus.LOADING)
				|| (loadStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus loadStatus = getStatus(context);
		return (loadStatus == PlaylistStatus.SAVING)
				|| (loadStatus == PlaylistStatus.EXPANDING);
	}

	private void savePlaylist(final Playlist thePlaylist,
			final String filename) {
		// A null playlist or a missing or empty filename gives ERROR_SAVING and an error broadcast
		// without touching any file.
		if ((thePlaylist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

		else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a cancel can reach it; onDestroy leaves it alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(thePlaylist);

			if (loader == null) {
				return;
			}

			try {
				loader.write(this, filename);

				// SAVED is stored before the broadcast so a receiver calling getStatus sees it.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		// Replaces the field so a cancel arriving during open or read flags this loader.
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		}

		try {
			// Taken before open, so time spent opening counts toward the file's age.
			final long currentTimeMillis = System.currentTimeMillis();

			loader.open(this, filename);

			if (!loader.isCancelled() && !loader.isFailed()) {
				final long age = currentTimeMillis - loader.timestamp;

				// A non-positive maximum age disables the staleness check.
				if ((maxAgeMillis > 0)
						&& ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// The file is read only after it passes the age check, and AudioService gets the
				// playlist before the caller broadcasts.
				final Playlist thePlaylist = loader.read(this);

				setStatus(PlaylistStatus.FRESH);
				AudioService
						.playlistLoaded(thePlaylist);

				return thePlaylist;
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		} catch (final FileNotFoundException fnfe) {
			// Must stay before the IOException catch because it is a subclass; a missing file is
			// reported as NOT_FOUND, with no stack trace.
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (final IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// Also reached when the loader is cancelled (the status then stays LOADING) or failed.
		return null;
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, which callers have already set to the outcome being
		// reported.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String element,
			final PlaylistStatus status) {
		SharedPreferences saved;
		SharedPreferences.Editor ed;

		saved = getSharedPreferences(
				"com.tellera.radio.guatemala.Shoutcastradio_1581525563_07ae7559f2.PlaylistManager",
				Context.MODE_PRIVATE);

		if (saved != null) {
			ed = saved.edit();
			if (ed != null) {
				ed.putString(element, status.name());
				// commit writes synchronously, so the stored status is in place before the
				// broadcast that follows.
				ed.commit();
			}
		}
	}

}
