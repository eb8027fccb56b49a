/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and persists the latest status in shared
 * preferences, so other components can query it through readStatus and the is* helpers. A
 * successful load or expand goes to AudioService and into the static playlist, which later expand
 * and save requests read. Cancel intents are acted on in onStartCommand on the main thread while a
 * request may still be running, which is why the fields shared between the two threads are
 * volatile.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Shoutcastradio_1581525568_934e87edc8_PlaylistManager extends IntentService
{
	// Intent actions.
	// ---------------
	// All actions start with getActionPrefix().
	private static final String ACTION_LOAD = "com.tellera.radio.guatemala.Shoutcastradio_1581525568_934e87edc8.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.tellera.radio.guatemala.Shoutcastradio_1581525568_934e87edc8.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.tellera.radio.guatemala.Shoutcastradio_1581525568_934e87edc8.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.tellera.radio.guatemala.Shoutcastradio_1581525568_934e87edc8.PlaylistManager.action.CANCEL";

	// Intent broadcasts.
	// ------------------
	public static final String BROADCAST_PLAYLIST_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525568_934e87edc8.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525568_934e87edc8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.tellera.radio.guatemala.Shoutcastradio_1581525568_934e87edc8.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.tellera.radio.guatemala.Shoutcastradio_1581525568_934e87edc8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.tellera.radio.guatemala.Shoutcastradio_1581525568_934e87edc8.PlaylistManager.broadcast.ERROR";

	// Intent extras.
	// --------------
	private static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";

	/**
	 * Resource ids of the four string arrays passed to Playlist.Expander.expand; each is read with
	 * getIntExtra and defaults to 0 when the intent lacks it.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// These are returned along with the above BROADCAST actions.
	public static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";

	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist; an intent without this
	 * extra gets one day, 86400000 ms, in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; see the saveAfterExpanding test
	 * in onHandleIntent.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_KEY = "STATUS";
	private static final String PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525568_934e87edc8.PlaylistManager";

	/**
	 * Static, so the current playlist outlives one service instance; broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded replace it, ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist playlist;

	/**
	 * Mirror of the persisted status; the broadcast methods copy its name into EXTRA_STATUS, so
	 * setStatus has to run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Set only by a cancel intent; once true it stays true for this instance, so later load and
	 * expand requests handled by it are reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Shoutcastradio_1581525568_934e87edc8_PlaylistManager()
	{
		super("Shoutcastradio_1581525568_934e87edc8_PlaylistManager");
	}

	/**
	 * Builds the intent that queues an ACTION_LOAD request for the given file when passed to
	 * startService.
	 */
	static Intent getLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581525568_934e87edc8_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// No maximum age: any local copy is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static Playlist getPlaylist()
	{
		return playlist;
	}

	static void setPlaylist(Playlist value)
	{
		playlist = value;
	}

	/**
	 * Returns the last status written by persistStatus, or UNKNOWN when none is stored; valueOf
	 * throws IllegalArgumentException on a stored string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

		if (settings != null && settings.contains(STATUS_KEY))
		{
			result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Use the status obtained using readStatus.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean result;
		PlaylistStatus status = readStatus(context);

		result = status == PlaylistStatus.EXPANDING;

		return result;
	}

	/**
	 * isLoading and isSaving also return true during EXPANDING, so while an expansion runs all
	 * three checks report activity.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		boolean result;
		PlaylistStatus status = readStatus(context);

		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

		return result;
	}

	static boolean isSaving(ContextWrapper context)
	{
		boolean result;
		PlaylistStatus status = readStatus(context);

		result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

		return result;
	}

	/**
	 * Prefix shared by the action and broadcast names of this service.
	 *
	 * @return the prefix, ending with a dot
	 */
	public static String getActionPrefix()
	{
		return "com.tellera.radio.guatemala.Shoutcastradio_1581525568_934e87edc8.PlaylistManager.";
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
		if (intent != null)
		{
			String action = intent.getAction();

			// Applied here on the main thread because the worker thread may still be inside
			// loadPlaylist or the expander; the running loader and expander are marked cancelled,
			// and the cancelled flag makes onHandleIntent discard whatever result they return.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.Loader.State.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// The intent still reaches super.onStartCommand below and is queued, but
				// onHandleIntent ignores ACTION_CANCEL.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not marked cancelled while the status is SAVING, so a save started by
		// savePlaylist is left alone when the service stops.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isLoading() || loader.isPaused())
			{
				loader.state = Playlist.Loader.State.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isExpanding() || expander.isPaused())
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
				// LOADING is persisted before any work, so isLoading answers true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A missing or empty filename goes straight to ERROR_LOADING; broadcastError omits
				// the filename extra when it is null.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// The result is kept only if no cancel reached this instance and neither the
					// loader nor an expander left from an earlier request reports cancelled;
					// otherwise the status becomes CANCELLED_LOADING even though loadPlaylist may
					// already have set FRESH.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(filename, playlist);
						} else
						{
							// loadPlaylist returned null, so the status it set, such as STALE or
							// NOT_FOUND, is sent in EXTRA_STATUS.
							broadcastPlaylistNotLoaded(filename);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Copied once, so every later step of this request works on the same playlist even
				// if setPlaylist replaces the static one meanwhile.
				Playlist playlistToBeExpanded = playlist;
				String expandedPlaylistId = null;

				if (playlistToBeExpanded != null)
				{
					expandedPlaylistId = playlistToBeExpanded.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the extra set to true savePlaylist
					// is still called and ends in ERROR_SAVING; only an empty filename disables
					// the save.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Read once, so the branch below and the outcome check after it agree even if
					// a cancel arrives between them.
					boolean cancelledBeforeExpanding = cancelled;

					if ((!cancelledBeforeExpanding))
					{
						if (playlistToBeExpanded != null)
						{
							Resources resources = getResources();

							if (resources != null)
							{
								expander = new Playlist.Expander(playlistToBeExpanded.id, playlistToBeExpanded.name);

								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.url = playlistToBeExpanded.url;
									expander.description = playlistToBeExpanded.description;
									expander.trackType = playlistToBeExpanded.trackType;
									expander.title = playlistToBeExpanded.title;

									result = expander.expand(files, titles, descriptions, trackTypes).getResult();
								}
							}
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToBeExpanded.id);
					}

					if (cancelledBeforeExpanding)
					{
						// Already reported as CANCELLED_EXPANDING above.
					} else if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToBeExpanded.id);
					} else
					{
						if (result != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.updatePlaylist(result);

							// The broadcast also replaces the static playlist with the expanded
							// result, after AudioService has been given the same result.
							broadcastPlaylistExpanded(playlistToBeExpanded, result);

							// savePlaylist then moves the status from EXPANDED to SAVING and on to
							// SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(result, filename);
							}
						} else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandedPlaylistId);
						}
					}
				} else
				{
					// There is no playlist to expand, and expandedPlaylistId is still null, so the
					// error broadcast carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status
	 * records which, except that a cancel leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;

		loader = new Playlist.Loader();

		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMilliSecs = now - loader.timestamp;
					// Age is now minus the loader's timestamp. With a max age of 86400000 ms, a
					// file 90000000 ms old is STALE, and so is a timestamp in the future, whose
					// age is negative; either way the result stays null.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						result = loader.load(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService receives the playlist here, before onHandleIntent checks
						// for cancellation.
						AudioService.setPlaylist(result);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex)
			{
				// This clause must stay ahead of the IOException clause, since
				// FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Writes the static field, so the loaded playlist becomes what getPlaylist returns and
			// what expand and save use next.
			this.playlist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always attached; filename and playlist id are added only when non-null, so
		// receivers must allow for either to be missing.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status)
	{
		// Field and preference change together; commit writes synchronously, so readStatus
		// elsewhere sees the new value once this returns.
		this.status = status;
		persistStatus(STATUS_KEY, status);
	}

	private void persistStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean exceptionOccurred = false;

		if (playlist == null || filename == null || "".equals(filename))
		{
			exceptionOccurred = true;
		} else
		{
			setStatus(PlaylistStatus.SAVING);

			// This replaces the loader field while the status is SAVING, which keeps onDestroy
			// from marking it cancelled.
			loader = new Playlist.Loader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				} catch (IOException ex)
				{
					ex.printStackTrace();
					exceptionOccurred = true;
				}
			}
		}

		if (exceptionOccurred)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist oldPlaylist, Playlist newPlaylist)
	{
		if (newPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before the broadcast, so a receiver calling getPlaylist gets the expanded
			// playlist.
			playlist = newPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
}
