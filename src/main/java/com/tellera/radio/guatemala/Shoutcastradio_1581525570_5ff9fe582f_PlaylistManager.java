/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through LocalBroadcastManager broadcasts that carry the filename, the
 * playlist id or the status name. Every step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so the static readStatus, isLoading, isExpanding and isBusy
 * helpers can report progress from elsewhere. The static currentPlaylist links the steps: a load
 * stores it, an expand uses it as its template and replaces it, and a save writes it out, so
 * expand and save depend on an earlier load or setCurrentPlaylist. Cancel intents are caught in
 * onStartCommand on the main thread, outside the queue, and flag the running loader or expander.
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

public class Shoutcastradio_1581525570_5ff9fe582f_PlaylistManager extends IntentService
{
	/**
	 * Also names the SharedPreferences file once its trailing dot is cut off, and getPrefix hands
	 * it to other code.
	 */
	private static final String PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525570_5ff9fe582f.PlaylistManager.";
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.tellera.radio.guatemala.PlaylistManager.";

	private static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_RSS_FEED = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED  = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED  = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED  = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Replaced on each load and save, and kept in fields so onStartCommand and onDestroy, which
	 * run on the main thread, can flag the job running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
	 * of this service instance's life.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value persisted by setStatus; error and not-loaded broadcasts read it for
	 * their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives any one service instance; shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public static String getPrefix()
	{
		return PREFIX;
	}

	public Shoutcastradio_1581525570_5ff9fe582f_PlaylistManager()
	{
		super("Shoutcastradio_1581525570_5ff9fe582f_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service that carries the filename; the load itself runs
	 * once onHandleIntent receives it.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Shoutcastradio_1581525570_5ff9fe582f_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		// a max age of 0 disables the staleness check
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Both writes are needed: the field feeds this instance's broadcasts, and the preference feeds
	 * readStatus in other components. Because commit writes synchronously on the worker thread,
	 * the preference is updated before the broadcast that follows.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREFS_STATUS_KEY, status);
	}

	/**
	 * Reads the same file putStatus writes, since both drop the prefix's last character, the
	 * trailing dot. Returns UNKNOWN when nothing has been stored; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String prefsName = getPrefix().substring(0, getPrefix().length() - 1);
		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS_KEY))
			{
				String statusStr = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}

		return status;
	}

	private void putStatus(final String key, final PlaylistStatus status)
	{
		String prefsName = getPrefix().substring(0, getPrefix().length() - 1);
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name so receivers can tell which step failed or was cancelled. The
	 * filename and playlist id are added only when known, so receivers must allow for either extra
	 * being absent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, the loader is left alone so a save in progress is not cut short; otherwise an
	 * active loader is flagged cancelled. An active expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isStarted() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isStarted() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread for each incoming intent before it is queued, which is how a cancel
	 * reaches a job already running on the worker thread. The cancel intent is still passed to
	 * super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which repeats the cancellation for a
				// loader or expander that is still active.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(PARAM_FILENAME);

				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);

				// An empty or missing filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading because a cancel can arrive from onStartCommand at any
				// point during the load; the expander is included because a cancel targets it as
				// well.
				if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent nextIntent = new Intent();
						nextIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored so a later expand or save intent works on this playlist.
						currentPlaylist = playlist;

						nextIntent.putExtra(PARAM_FILENAME, filename);
						nextIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(nextIntent);
					}
				}
				else
				{
					Intent nextIntent = new Intent();
					nextIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It stays
					// LOADING when the loader was cancelled.
					nextIntent.putExtra(PARAM_STATUS, status.name());
					nextIntent.putExtra(PARAM_FILENAME, filename);
					broadcastManager.sendBroadcast(nextIntent);
				}
			}
			else if (ACTION_EXPAND_RSS_FEED.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Expanding needs a playlist already held in currentPlaylist; without one it ends
				// with ERROR_EXPANDING and an error broadcast that carries no id.
				Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist != null)
				{
					String playlistId = templatePlaylist.id;

					// Each id must name a string-array resource; a missing extra gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PARAM_FILENAME);
					// Saving needs both a non-empty filename and the flag; a null filename still
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					}
					else if (templatePlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander takes the template's id and title, and the following
							// lines copy its author, image URL, description and link, so the
							// result keeps the template's metadata but takes its tracks from the
							// four arrays.
							expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);

							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.author = templatePlaylist.author;
								expander.imageUrl = templatePlaylist.imageUrl;
								expander.description = templatePlaylist.description;
								expander.link = templatePlaylist.link;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// An expander cancelled mid-expand ends as CANCELLED_EXPANDING, even if expand
					// still returned a playlist.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null)
					{
						// The status, AudioService and the static playlist are all updated before
						// the broadcast goes out, so a receiver that calls getCurrentPlaylist gets
						// the expanded playlist.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is passed the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent nextIntent = new Intent();
							nextIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							nextIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(nextIntent);
						}

						// Saving comes after the expanded broadcast, moving the status on through
						// SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylist.id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// Saves whatever currentPlaylist holds; if it holds nothing, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(PARAM_FILENAME);

				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a loader and writes it under the filename. The loader is stored in the
	 * field, but onDestroy leaves it alone while the status is SAVING. A null playlist or an empty
	 * filename ends in ERROR_SAVING before anything is written. The early return after a
	 * successful save leaves the error path below for IOException only.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);

			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns the playlist only when the loader finished without being cancelled or failing and
	 * the file is fresh enough; otherwise it returns null with the reason in status. A cancelled
	 * loader that did not fail leaves the status at LOADING. FileNotFoundException is caught ahead
	 * of its superclass IOException, so a missing file gives NOT_FOUND rather than ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Captured before loading, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if ((!loader.isCancelled()) && (!loader.isFailed()))
				{
					// For example, with the one-day default of 86400000 ms and a saved timestamp
					// 90000000 ms before now, age is 90000000, which is above the limit, so the
					// result is STALE and null. A negative age, from a timestamp later than now,
					// also counts as stale, and a max age of 0 or less skips the test.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0)
					{
						if ((age < 0) || (age > maxAgeMillisecs))
						{
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService receives the playlist before control returns to the broadcast
					// code in onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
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

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts an expand as loading too, so it returns true for LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while saving or expanding. Because the status lives in preferences, this reflects the
	 * last persisted value even when no service instance is running.
	 */
	static boolean isBusy(ContextWrapper contextWrapper)
	{
	    PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
