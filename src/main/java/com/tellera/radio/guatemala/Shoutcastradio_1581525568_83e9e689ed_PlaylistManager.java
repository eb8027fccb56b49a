/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and, synchronously, in shared preferences, where the static status queries read it. Error
 * and not-loaded broadcasts carry that status name, so the status must be set before they are
 * sent. A loaded or expanded playlist becomes the static current playlist, which EXPAND builds on
 * and SAVE writes out. CANCEL is caught in onStartCommand on the main thread, which flags the
 * cancelled field and the active loader or expander so the worker sees it between steps.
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

public class Shoutcastradio_1581525568_83e9e689ed_PlaylistManager extends IntentService
{
	public static final String PACKAGE = "com.tellera.radio.guatemala.Shoutcastradio_1581525568_83e9e689ed";
	public static final String PREFS_NAME = PACKAGE + ".PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	public static final String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered inside this app
	 * process get them.
	 */
	public static final String BROADCAST_ERROR = PACKAGE + ".PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Used as the max age when a LOAD intent carries no EXTRA_MAX_AGE_MILLISECS extra.
	 */
	public static final int MAX_PLAYLIST_AGE_MILLISECS = 86400000;	// 1 day

	/**
	 * Mirror of the last status passed to setStatus, read by onDestroy and by the broadcast
	 * methods for EXTRA_STATUS; volatile because onDestroy runs on the main thread while the
	 * worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL in onStartCommand and never cleared in this code, so every later LOAD or
	 * EXPAND in this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader of the latest request, reading in loadPlaylist or writing in savePlaylist; it is kept
	 * after the request so cancel and onDestroy can still reach it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Kept after its EXPAND finishes, so if it was cancelled, a later LOAD also reports
	 * CANCELLED_LOADING.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives one service instance; it is assigned only in setCurrentPlaylist, and
	 * EXPAND reads it as its base while SAVE reads it as the playlist to write.
	 */
	private static Playlist currentPlaylist;

	public Shoutcastradio_1581525568_83e9e689ed_PlaylistManager()
	{
		super("Shoutcastradio_1581525568_83e9e689ed_PlaylistManager");
	}

	public static String getPrefix()
	{
		return PREFS_NAME + '.';
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status stored by saveStatus, so code without the service instance sees the latest
	 * value; gives UNKNOWN when none is stored, and valueOf throws IllegalArgumentException if the
	 * stored string matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences mgrPrefs = wrapper.getSharedPreferences(PREFS_NAME,
			0);
		if ((mgrPrefs != null) && (mgrPrefs.contains(PREF_STATUS)))
		{
			String statusName = mgrPrefs.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}	

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/*
	 * Create the Intent used to load a playlist from the given file.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is used
		// however old it is; without the extra, the default would be one day.
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Shoutcastradio_1581525568_83e9e689ed_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,
			filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
			0L);

		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is not marked cancelled, so a write under way is left alone;
		// otherwise a loader still reading or writing is flagged CANCELLED.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			((loader.isReading()) ||
			 (loader.isWriting())))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null)
		{
			if ((expander.isPending()) ||
			    (expander.isRunning()))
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
				// loadPlaylist may then replace LOADING with FRESH, STALE, NOT_FOUND or
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					MAX_PLAYLIST_AGE_MILLISECS);
				// A null or empty filename is rejected with ERROR_LOADING before any loader is
				// created.
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
					// Cancellation from the service flag, the loader or the last expander wins
					// over the result; a null playlist without any of these means STALE, NOT_FOUND
					// or an error, whose name goes out with the not-loaded broadcast.
					if ((!cancelled) &&
						((loader == null) || (!loader.isCancelled())) &&
						((this.expander == null) || (!this.expander.isCancelled())))
					{
						if (playlist != null)
						{
							notifyPlaylistLoaded(playlist, filename);
						}
						else
						{
							notifyPlaylistNotLoaded(filename);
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
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				// With no current playlist, EXPAND ends with ERROR_EXPANDING and an error
				// broadcast that carries neither a filename nor an id.
				if (oldPlaylist != null)
				{
					Playlist playlist = null;
					// The id is captured first so that every later error broadcast names the
					// playlist being expanded.
					String oldPlaylistId = oldPlaylist.playlistId;
					// Each of the four ids must name a string array resource; a missing extra
					// defaults to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = ((!"".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					/*
					 * Check for cancellation.
					 */
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.playlistId);
						return;
					}
					else
					{
						/*
						 * Make sure we have a previously loaded playlist.
						 */
						if (oldPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								/*
								 * Expand the loaded Playlist into a new one.
								 */
								expander = new Playlist.PlaylistExpander(oldPlaylist.playlistId, oldPlaylist.name);

								if (expander != null)
								{
									/*
									 * Get the list of filenames and other info.
									 */
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									/*
									 * Add the files, etc. and expand the playlist.
									 */
									expander.audioFiles = oldPlaylist.audioFiles;
									expander.titles = oldPlaylist.titles;
									expander.descriptions = oldPlaylist.descriptions;
									expander.trackTypes = oldPlaylist.trackTypes;

									playlist = expander.add(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel that reached the expander is reported as CANCELLED_EXPANDING even
					// if build returned a playlist.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before notifyPlaylistExpanded makes
						// it current.
						AudioService.onPlaylistExpanded(playlist);
						notifyPlaylistExpanded(playlist);

						// The save runs in this same worker call after the playlist has become
						// current, moving the status through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		/*
		 * Check for Intents we can handle immediately. Otherwise they end up in the
		 * startup queue, which only starts when other, longrunning processes complete.
		 */
		if (intent != null)
		{
			/*
			 * Cancel any ongoing activity and stop the service.
			 */
			final String action = intent.getAction();
			// The CANCEL intent is still passed to super and queued afterwards; onHandleIntent
			// then ignores it.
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

	/**
	 * Call this before broadcastError or notifyPlaylistNotLoaded, since both read the status field
	 * for EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String prefKey, PlaylistStatus status)
	{
		SharedPreferences mgrPrefs = getSharedPreferences(PREFS_NAME,
			0);
		if (mgrPrefs != null)
		{
			SharedPreferences.Editor mgrEditor = mgrPrefs.edit();
			if (mgrEditor != null)
			{
				mgrEditor.putString(prefKey, status.name());
				// commit writes synchronously, so the stored status is in place before the next
				// broadcast and a receiver calling getStatus sees it.
				mgrEditor.commit();
			}
		}
	}

	/*
	 * Read a playlist file. A file older than the given maximum age is not used.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				/*
				 * Read the playlist.
				 */
				long startTime = System.currentTimeMillis();
				loader.read(this, filename);

				/*
				 * Quit now if cancelled or failed.
				 */
				if ((!loader.isCancelled()) &&
					(!loader.isFailed()))
				{
					// Age is measured from when reading began: with the one-day default, a file
					// stamped 25 hours earlier gives 90,000,000 > 86,400,000 and is STALE, and a
					// future timestamp gives a negative age, also STALE.
					long playlistAge = startTime - loader.timestamp;
					// A max age of zero or less skips the check.
					if (maxPlaylistAge > 0)
					{
						if ((playlistAge < 0) || (playlistAge > maxPlaylistAge))
						{
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
	
					// If the loader was cancelled without throwing, status stays LOADING and null
					// is returned.
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before notifyPlaylistLoaded makes
					// it current.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a writer for this playlist, so cancel and onDestroy
			// now act on the write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					notifyPlaylistSaved(filename);
					// The return skips the failure tail below, which is reached by a null
					// playlist, a null or empty filename, or an IOException.
					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/*
	 * Broadcast messages
	 */
	private void notifyPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			final Intent evtIntent = new Intent();
			evtIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			evtIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before the broadcast is sent, so a receiver calling
			// getCurrentPlaylist gets the new one.
			setCurrentPlaylist(playlist);
			evtIntent.putExtra(EXTRA_FILENAME, filename);
			evtIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcastManager.sendBroadcast(evtIntent);
		}
	}

	private void notifyPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent evtIntent = new Intent();
			evtIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			evtIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same order as for a load: the playlist is made current before receivers are told.
			setCurrentPlaylist(playlist);
			evtIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcastManager.sendBroadcast(evtIntent);
		}
	}

	private void notifyPlaylistSaved(String filename)
	{
		final Intent evtIntent = new Intent();
		evtIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		evtIntent.addCategory(Intent.CATEGORY_DEFAULT);
		evtIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(evtIntent);
	}

	private void notifyPlaylistNotLoaded(String filename)
	{
		final Intent evtIntent = new Intent();
		evtIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		evtIntent.addCategory(Intent.CATEGORY_DEFAULT);
		evtIntent.putExtra(EXTRA_STATUS, status.name());
		evtIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(evtIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent evtIntent = new Intent();
		evtIntent.setAction(BROADCAST_ERROR);
		evtIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so it reflects the last setStatus; the filename and id
		// are added only when they are non-null.
		evtIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			evtIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			evtIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(evtIntent);
	}
}
