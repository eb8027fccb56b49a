/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request moves a PlaylistStatus that
 * setStatus keeps both in a field and in private SharedPreferences, so static queries such as
 * isLoading can read it from any ContextWrapper without a service instance. A loaded or expanded
 * playlist is kept in a static field. Expand and save requests use that field, so something must
 * fill it first: a load, an expand or setCurrentPlaylist. A cancel request is handled on the main
 * thread before it reaches the queue, and it sets flags that the worker checks.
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

public class Shoutcastradio_1581525565_708c3f48b8_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525565_708c3f48b8.PlaylistManager.";
	
	/* main intent actions */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/* main intent extra fields */
	private static final String EXTRA_PREFIX = "com.tellera.radio.guatemala.PlaylistManager.";
	/* name of playlist file to load or save */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/* max. age of playlist file (up until last modified date) */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/* broadcast fields */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Carries the PlaylistStatus name on error and not-loaded broadcasts, so a receiver can tell,
	 * for example, STALE from NOT_FOUND.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	//shared preferences
	private static final String SHARED_PREF_FIELD = "com.tellera.radio.guatemala.Shoutcastradio_1581525565_708c3f48b8.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist outlives this service instance, which stops itself once its queue is
	 * empty; expand and save requests and getCurrentPlaylist read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read or write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Shoutcastradio_1581525565_708c3f48b8_PlaylistManager()
	{
		super("Shoutcastradio_1581525565_708c3f48b8_PlaylistManager");
	}

	/**
	 * Sets max age 0, which makes loadPlaylist skip the age check; without this extra
	 * onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_1581525565_708c3f48b8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. A loader
	 * cancel sets no status here, so LOADING from the handler remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist ret = null;
		// Stored in the field so a cancel arriving on the main thread can mark this loader
		// CANCELLED while it is in use.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before open, so the age below does not include the time spent opening the
				// file.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled())
				{
					if (!loader.hasFailed())
					{
						/* if max age was specified, check modification date */
						boolean skip = false;
						if (maxAgeMillis > 0)
						{
							// Example: with a limit of 86400000 ms and a file modified 25 hours
							// (90000000 ms) ago, age exceeds the limit and STALE is set; a
							// negative age, from a modification time after now, is also stale.
							long age = now - loader.lastModified;
							if (age < 0 || age > maxAgeMillis)
							{
								// too old
								setStatus(PlaylistStatus.STALE);
								skip = true;
							}
						}
						if (!skip)
						{
							ret = loader.read(this);
							// FRESH is set and AudioService told before onHandleIntent checks for
							// a cancel, which can still replace the status with CANCELLED_LOADING.
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(ret);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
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
		return ret;
	}

	/**
	 * Returns the last status stored by any instance, or UNKNOWN when none has been stored;
	 * valueOf throws if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				SHARED_PREF_FIELD, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(SHARED_PREF_STATUS))
			{
				ret = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The writing loader also goes into the shared field; onDestroy leaves it alone while
			// status is SAVING, so the write is not cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					saved = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here, so the field used in broadcasts and the stored copy
	 * read by the static queries stay in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(SHARED_PREF_STATUS, status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		prefs = getSharedPreferences(SHARED_PREF_FIELD, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the failure status before calling
	 * this; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading too, so during an expand isExpanding, isLoading and isBusy all
	 * return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService queues each intent behind the one being handled, so a cancel is acted on
		// here, on the main thread, where it can reach a load or expand already running.
		if (intent != null)
		{
			String action = intent.getAction();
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
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader field holds the writer, so it is left to finish; otherwise a
		// pending or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			// is loading playlist and didn't start saving
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first, so isLoading is true while the file is read;
				// loadPlaylist replaces it unless the loader was cancelled.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 1
																						// day
				boolean show_error = false;
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only on success, so a failed, stale or
						// cancelled load keeps the previous one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								currentPlaylist.id);
						broadcaster.sendBroadcast(
								broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(
								broadcastIntent);
					}
				}
				else
				{
					show_error = true;
				}
				if (show_error)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean show_error = false;
				// Without a current playlist the request ends with ERROR_EXPANDING and an error
				// broadcast that carries no ids.
				Playlist toBeExpanded = currentPlaylist;
				if (toBeExpanded != null)
				{
					Playlist playlist = null;
					String playlist_id = toBeExpanded.id;
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descs_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test and reaches savePlaylist, which then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point ends the request before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toBeExpanded.id);
						return;
					}
					else if (toBeExpanded != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander gets the current playlist's id, title and metadata, so
							// the expanded playlist keeps them while its tracks come from the four
							// string arrays.
							expander = new Playlist.PlaylistExpander(toBeExpanded.id,
									toBeExpanded.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descs = res.getStringArray(descs_res_id);
								String[] track_types = res.getStringArray(track_types_res_id);

								expander.author = toBeExpanded.author;
								expander.info = toBeExpanded.info;
								expander.description = toBeExpanded.description;
								expander.location = toBeExpanded.location;

								playlist = expander.expand(files, titles, descs,
										track_types).build();
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so a receiver calling
							// getCurrentPlaylist gets the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(
									broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							// Saving runs in the same request, after EXPANDED and its broadcast,
							// and moves the status on to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}

				}
				else
				{
					show_error = true;
				}
				if (show_error)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
}
