/*
 * Background service that loads, expands and saves a playlist. Each request arrives as an Intent
 * action and runs one at a time on IntentService's worker thread. Every step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so static helpers such as
 * isLoadingOrExpanding can read progress from any Context without an instance. Results go out as
 * local broadcasts. A successful load or expand also hands the playlist to AudioService and stores
 * it in the static currentPlaylist, which a later SAVE or EXPAND reads. CANCEL is acted on in
 * onStartCommand, before it is queued, by flagging the running loader or expander.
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

public class Shoutcastradio_1581525570_79ec57739f_PlaylistManager extends IntentService
{
	/**
	 * Shared prefix of the request actions and the broadcast actions; getActionPrefix returns it
	 * to callers outside the class.
	 */
	private static final String ACTION_PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525570_79ec57739f.PlaylistManager.";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PL_MNGR_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String P_MNGR_EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
	public static final String PL_MNGR_EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PL_MNGR_EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
	public static final String PL_MNGR_EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PL_MNGR_EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
	public static final String PL_MNGR_EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PL_MNGR_EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PL_MNGR_EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PL_MNGR_ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String PL_MNGR_EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PL_MNGR_ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String PL_MNGR_ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String PL_MNGR_ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Name of the SharedPreferences file that holds the persisted status under the key STATUS.
	 */
	private static final String PREF_PL_MNGR = "com.tellera.radio.guatemala.Shoutcastradio_1581525570_79ec57739f.PlaylistManager";
	private static final String PL_MNGR_PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance. It is set by the loaded and expanded
	 * broadcasts and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for every load and save; onStartCommand and onDestroy set its state to CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Shoutcastradio_1581525570_79ec57739f_PlaylistManager()
	{
		super("Shoutcastradio_1581525570_79ec57739f_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which turns off the freshness check in
	 * loadPlaylist, so an existing file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename)
	{
		final Intent intent = new Intent(PL_MNGR_ACTION_LOAD, null, context,
				Shoutcastradio_1581525570_79ec57739f_PlaylistManager.class);

		intent.putExtra(PL_MNGR_EXTRA_FILENAME, filename);
		intent.putExtra(PL_MNGR_EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, or the loader was cancelled or
	 * failed. A cancelled open leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before open, so the age compares the file's timestamp with the moment
				// loading began.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long age = now - loader.timestamp;

					// A maxAgeMillis of zero or less accepts any age; otherwise the age must lie
					// in 0..maxAgeMillis. With the 24-hour default of 86,400,000 ms, a file
					// stamped 25 hours earlier has age 90,000,000 and is STALE. A timestamp later
					// than now gives a negative age, which is also STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}

					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been written. The stored string must be a PlaylistStatus
	 * constant name, since valueOf throws IllegalArgumentException for any other.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = contextWrapper.getSharedPreferences(
				PREF_PL_MNGR, 0);

		if (pref != null && pref.contains(PL_MNGR_PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(pref.getString(PL_MNGR_PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist)
	{
		Shoutcastradio_1581525570_79ec57739f_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips writing and falls through to
	 * ERROR_SAVING and an error broadcast, as does an IOException from write. Only a completed
	 * write returns early with SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}

			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored preference in step; commit is synchronous, so the stored
	 * status is written before the next step runs.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		putStatus(PL_MNGR_PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PL_MNGR_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences pref = getSharedPreferences(PREF_PL_MNGR, 0);

		if (pref != null)
		{
			final SharedPreferences.Editor editor = pref.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, which tells receivers which operation failed or was
	 * cancelled; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PL_MNGR_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(P_MNGR_EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(PL_MNGR_EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(PL_MNGR_EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here because every broadcast method depends on it and it needs the service's
		// Context, which is usable once onCreate runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is not flagged while SAVING, so a write in progress is left alone; a running
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isStarted() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}

		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (PL_MNGR_ACTION_LOAD.equals(action))
			{
				// Set before the filename is checked, so an invalid request moves from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(PL_MNGR_EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; intents from
				// createLoadIntent carry 0 and skip the age check.
				final long maxAgeMillis = intent.getLongExtra(
						PL_MNGR_EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);

					// Any of the three cancel signals (the service flag, the loader state or the
					// expander state) turns the outcome into CANCELLED_LOADING, even when a
					// playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(filename, playlist);
						}
						else
						{
							// A null playlist here means missing, stale or failed to read; the
							// status extra of the broadcast tells which.
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (PL_MNGR_ACTION_EXPAND.equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so the rest of this request works on one playlist
				// even if setCurrentPlaylist replaces it meanwhile.
				final Playlist origPlaylist = currentPlaylist;

				if (origPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String origPlaylistId = origPlaylist.id;
				final int filesResId = intent.getIntExtra(
						PL_MNGR_EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						PL_MNGR_EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						PL_MNGR_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						PL_MNGR_EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(PL_MNGR_EXTRA_FILENAME);
				// A null filename passes this check when the flag is set; savePlaylist then
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								PL_MNGR_EXTRA_SAVE_AFTER_EXPANDING, false);

				// The cancel flag is checked once, before the resource arrays are read; a later
				// cancellation is seen through expander.isCancelled().
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				}
				else if (origPlaylist != null)
				{
					final Resources resources = getResources();

					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(origPlaylist.id,
								origPlaylist.title);

						if (expander != null)
						{
							// Each of the four ids must name a string-array resource, since
							// getStringArray throws Resources.NotFoundException for an id it
							// cannot find.
							final String[] files = resources
									.getStringArray(filesResId);
							final String[] titles = resources
									.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.description = origPlaylist.description;
							expander.version = origPlaylist.version;
							expander.author = origPlaylist.author;
							expander.date = origPlaylist.date;
							playlist = expander.expand(files, titles, descriptions,
									trackTypes).getPlaylist();
						}
					}
				}

				// Cancellation takes priority over a built playlist, so a playlist finished after
				// cancel() is neither published nor saved.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService, the broadcast and currentPlaylist all carry the expanded
					// playlist.
					AudioService.playlistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);

					// The save runs after the expanded broadcast, so receivers see EXPANDED before
					// the status moves to SAVING and then SAVED.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
			}
			else if (PL_MNGR_ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again only for valid input. It saves currentPlaylist as
				// last set by a load, an expand or setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(PL_MNGR_EXTRA_FILENAME));
			}
			else if (PL_MNGR_ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(P_MNGR_EXTRA_STATUS, status.name());
		intent.putExtra(PL_MNGR_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver that calls getCurrentPlaylist sees the new
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(PL_MNGR_EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistLoaded(final String filename,
			final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver that calls getCurrentPlaylist sees the loaded
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(PL_MNGR_EXTRA_FILENAME, filename);
			intent.putExtra(PL_MNGR_EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so cancel
			// reaches a load or expand still running on the worker thread. super still queues the
			// CANCEL intent, which onHandleIntent then ignores.
			if (PL_MNGR_ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
