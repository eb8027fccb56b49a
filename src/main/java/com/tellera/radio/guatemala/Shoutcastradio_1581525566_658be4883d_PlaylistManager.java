/*
 * Runs playlist work as an IntentService, handling one intent at a time on a worker thread by its
 * action: load a saved playlist file, expand the held playlist from string-array resources, or
 * save it. Each step writes its status to a private SharedPreferences file, so the static helpers
 * can report progress without a service instance. Results go out as local broadcasts, and loads
 * and expansions also call the AudioService hooks. Load and expand store their result in one
 * static field, and expand and save act on that field, so a load (or setLoadedPlaylist) must come
 * first. Cancel intents are caught in onStartCommand on the main thread and flag the volatile
 * fields that the worker reads.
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

public class Shoutcastradio_1581525566_658be4883d_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives the service instance. A successful load or expansion replaces it, and
	 * expand and save read it.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set only by a cancel intent, and nothing in this class clears it, so it holds for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value setStatus persisted; the static helpers read the persisted copy
	 * instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Also serves as the SharedPreferences file name that holds the status.
	 */
	private static final String uniquePrefix = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_658be4883d.PlaylistManager";
	public static final String ACTION_PREFIX = uniquePrefix + ".";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_PREFIX = "com.tellera.radio.guatemala.PlaylistManager.extra.";
	public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 or less accepts a saved playlist of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String BROADCAST_PREFIX = uniquePrefix + ".broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Assigned in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Sets the max age to 0, so the load accepts the saved file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581525566_658be4883d_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}
	/**
	 * Returns null when the loader is cancelled or failed, when the playlist is stale, when the
	 * file is missing, or on an I/O error. A cancelled loader leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so the age counts from the request. For
				// example, timestamp 1000 and now 5000 give an age of 4000, which is accepted when
				// the max age is at least 4000.
				long currentSystemTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					// A negative age, from a timestamp later than now, is rejected unless the max
					// age is 0 or less.
					long loaderAge = currentSystemTime - playlistLoader.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if ((maxAgeMillisecs <= 0) || ((loaderAge >= 0) && (loaderAge <= maxAgeMillisecs)))
					{
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.isFailed())
				{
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
	/**
	 * Returns UNKNOWN when nothing was ever saved. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPreferences = context.getSharedPreferences(uniquePrefix, Context.MODE_PRIVATE);
		if ((statusPreferences != null) && statusPreferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	/**
	 * Replaces the shared playlist that expand and save act on.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		Shoutcastradio_1581525566_658be4883d_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	/**
	 * A null or empty filename, or an IOException, ends in ERROR_SAVING plus an error broadcast.
	 * Success ends in SAVED plus a saved broadcast. The status is always set before broadcasting,
	 * so receivers calling getStatus see the new value.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if ((playlist != null) && (filename != null) &&
				!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					saved = true;
				} catch (IOException e) {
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
	 * Because commit writes synchronously, the status can be read through getStatus before the
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", this.status);
	}
	private void broadcastSaved(String filenameSaved)
	{
		Intent toPlaylistSaved = new Intent();
		toPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		toPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		toPlaylistSaved.putExtra(EXTRA_FILENAME, filenameSaved);
		broadcastManager.sendBroadcast(toPlaylistSaved);
	}
	private void saveStatus(String statusKey, PlaylistStatus status)
	{
		SharedPreferences statusPreferences = getSharedPreferences(uniquePrefix, Context.MODE_PRIVATE);
		if (statusPreferences != null)
		{
			SharedPreferences.Editor prefEditor = statusPreferences.edit();
			if (prefEditor != null)
			{
				prefEditor.putString(statusKey, status.name());
				prefEditor.commit();
			}
		}
	}
	/**
	 * The broadcast carries the current status, so callers set the status first. The filename and
	 * id are added only when they are not null.
	 */
	private void broadcastError(String filenameCancelled, String playlistId)
	{
		Intent toError = new Intent();
		toError.setAction(BROADCAST_ERROR);
		toError.addCategory(Intent.CATEGORY_DEFAULT);
		toError.putExtra(EXTRA_STATUS, status.name());
		if (filenameCancelled != null)
		{
			toError.putExtra(EXTRA_FILENAME, filenameCancelled);
		}
		if (playlistId != null)
		{
			toError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(toError);
	}
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	static boolean isExpanding(ContextWrapper context)
	{
		return Shoutcastradio_1581525566_658be4883d_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Counts EXPANDING as loading too. isBusy instead counts SAVING and EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	public Shoutcastradio_1581525566_658be4883d_PlaylistManager()
	{
		super("Shoutcastradio_1581525566_658be4883d_PlaylistManager");
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Bound to this service's context; every broadcast goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	@Override
	public void onDestroy()
	{
		// A loader is cancelled only when no save is in progress, so a save is never marked
		// cancelled. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isWaiting() || playlistLoader.isLoading())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isWaiting() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String filename;
			long maxAgeMillisecs;
			String action;
			Resources resources;
			String expandedPlayListId;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			boolean saveAfterExpand;
			Playlist playlist;
			action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				Playlist loadedPlaylist = null;
				// Persisted before the extras are read, so isLoading is already true during the
				// load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 86400000 ms (24 hours) when the extra is absent.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename))
				{
					Intent broadcastIntent;
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loadPlaylist returns. A cancel flag, or a cancelled loader or
					// expander, overrides whatever status loadPlaylist set.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else
					{
						if (loadedPlaylist != null)
						{
							if (loadedPlaylist != null)
							{
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared field is set before AudioService and the receivers
								// are told, so they can read it through getLoadedPlaylist.
								Shoutcastradio_1581525566_658be4883d_PlaylistManager.loadedPlaylist = loadedPlaylist;
								AudioService.onPlaylistLoaded(loadedPlaylist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else
						{
							// The broadcast carries the status that loadPlaylist left, for example
							// STALE when the file is older than the max age or NOT_FOUND when it
							// is missing.
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else
				{
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else
				if (ACTION_EXPAND.equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					Playlist loadedPlaylist = Shoutcastradio_1581525566_658be4883d_PlaylistManager.loadedPlaylist;
					if (loadedPlaylist != null)
					{
						expandedPlayListId = loadedPlaylist.id;
						filesResId = 0;
						titlesResId = 0;
						descriptionsResId = 0;
						trackTypesResId = 0;
						filename = null;
						saveAfterExpand = false;
						playlist = null;
						// Reports a cancel that arrived before this intent was handled, without
						// touching resources.
						if (cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, loadedPlaylist.id);
						} else
							if (loadedPlaylist != null)
							{
								// Each resource-id extra must name a string array for
								// getStringArray to return one.
								filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
								titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
								descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
								trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
								filename = intent.getStringExtra(EXTRA_FILENAME);
								// A null filename passes this test, so saveAfterExpand is still
								// read; savePlaylist then rejects the null name with ERROR_SAVING.
								if (!"".equals(filename))
								{
									saveAfterExpand = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
								}
								resources = getResources();
								if (resources != null)
								{
									// The expander takes the loaded playlist's id and name, plus
									// the metadata copied just below.
									playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
									if (playlistExpander != null)
									{
										String[] expandedFiles = null;
										String[] expandedTitles = null;
										String[] expandedDescriptions = null;
										String[] expandedTrackTypes = null;
										expandedFiles = resources.getStringArray(filesResId);
										expandedTitles = resources.getStringArray(titlesResId);
										expandedDescriptions = resources.getStringArray(descriptionsResId);
										expandedTrackTypes = resources.getStringArray(trackTypesResId);
										playlistExpander.description = loadedPlaylist.description;
										playlistExpander.artwork = loadedPlaylist.artwork;
										playlistExpander.author = loadedPlaylist.author;
										playlistExpander.link = loadedPlaylist.link;
										playlist = playlistExpander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
									}
								}
							}
						if (cancelled)
						{
							// The cancellation has already been reported above
						} else
						if ((playlistExpander != null) && playlistExpander.isCancelled())
						{
							// Reports the id of the playlist that was being expanded.
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, expandedPlayListId);
						} else
							if (playlist != null)
							{
								// The expanded playlist replaces the shared one, so a later
								// ACTION_SAVE writes the expanded form.
								setStatus(PlaylistStatus.EXPANDED);
								AudioService.onPlaylistExpanded(playlist);
								if (playlist != null)
								{
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									Shoutcastradio_1581525566_658be4883d_PlaylistManager.loadedPlaylist = playlist;
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									broadcastManager.sendBroadcast(broadcastIntent);
								}
								// The save runs after the expanded broadcast, so receivers see
								// EXPANDED and then SAVING and SAVED or ERROR_SAVING.
								if (saveAfterExpand)
								{
									savePlaylist(playlist, filename);
								}
							} else
							{
								// Reached when resources were unavailable or the build returned no
								// playlist.
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, expandedPlayListId);
							}
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// With no playlist held, the error carries neither a filename nor an id.
						broadcastError(null, null);
					}
				} else
					if (ACTION_SAVE.equals(action))
					{
						// Saves the shared playlist; if none is held, savePlaylist reports
						// ERROR_SAVING.
						setStatus(PlaylistStatus.SAVING);
						Playlist loadedPlaylist = Shoutcastradio_1581525566_658be4883d_PlaylistManager.loadedPlaylist;
						filename = intent.getStringExtra(EXTRA_FILENAME);
						savePlaylist(loadedPlaylist, filename);
					} else
						if (ACTION_CANCEL.equals(action))
						{
							// Cancellation is handled in onStartCommand
						}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion that is still running. The cancel intent is still queued through super and
		// does nothing in onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// With no start id, this asks the service to stop even while other intents are still
			// queued.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
