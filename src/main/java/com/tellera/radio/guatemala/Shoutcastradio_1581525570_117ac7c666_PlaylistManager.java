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
 * IntentService that loads, expands and saves the shared current playlist, one intent at a time on
 * a worker thread. Every status change is also committed to shared preferences, so the static
 * checkers can read it from outside the service.
 */
public class Shoutcastradio_1581525570_117ac7c666_PlaylistManager extends IntentService
{

	// current status of the manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// the current playlist
	private static Playlist currentPlaylist;

	// object to manage the I/O when saving/loading
	private volatile Playlist.PlaylistLoader playlistIo;

	// object to expand a playlist
	private volatile Playlist.PlaylistExpander expander;

	// local broadcast manager
	private LocalBroadcastManager broadcastManager;

	
	// INTENT ACTIONS:

		// action to load a playlist
		public static final String ACTION_LOAD
		= "com.tellera.radio.guatemala.Shoutcastradio_1581525570_117ac7c666.PlaylistManager.action.LOAD";	

		// action to expand a playlist
		public static final String ACTION_EXPAND
			= "com.tellera.radio.guatemala.Shoutcastradio_1581525570_117ac7c666.PlaylistManager.action.EXPAND";		

		// action to save a playlist
		public static final String ACTION_SAVE
			= "com.tellera.radio.guatemala.Shoutcastradio_1581525570_117ac7c666.PlaylistManager.action.SAVE";	

		// action to cancel loading or expanding a playlist
		public static final String ACTION_CANCEL
			= "com.tellera.radio.guatemala.Shoutcastradio_1581525570_117ac7c666.PlaylistManager.action.CANCEL";		
	
	// EXTRAS:

		// extra for the name of the playlist file
		public static final String EXTRA_FILENAME
			= "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";

		// extra for the maximum age, in milliseconds, of the loaded playlist
		public static final String EXTRA_MAX_AGE_MILLISECS
			= "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";		

		// extra for the resource ID of the array of files
		public static final String EXTRA_FILES_RES_ID
			= "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";		
	
		// extra for the resource ID of the array of titles
		public static final String EXTRA_TITLES_RES_ID
			= "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";

		// extra for the resource ID of the array of track descriptions
	public static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";		
	
		// extra for the resource ID of the array of track types
		public static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";		
	
		// extra to notify whether to save a playlist after expanding it
		public static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

		// extra for the status of the manager
		public static final String EXTRA_STATUS
			= "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";

		// extra for the playlist ID
		public static final String EXTRA_PLAYLIST_ID
			= "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";			
	
	
	// BROADCAST ACTIONS:

		// action to broadcast in order to notify listeners that a playlist has been loaded
		public static final String BROADCAST_PLAYLIST_LOADED
			= "com.tellera.radio.guatemala.Shoutcastradio_1581525570_117ac7c666.PlaylistManager.broadcast.PLAYLIST_LOADED";

		// action to broadcast in order to notify listeners that a playlist has been expanded
		public static final String BROADCAST_PLAYLIST_EXPANDED
			= "com.tellera.radio.guatemala.Shoutcastradio_1581525570_117ac7c666.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	

		// action to broadcast in order to notify listeners that a playlist has been saved
		public static final String BROADCAST_PLAYLIST_SAVED
			= "com.tellera.radio.guatemala.Shoutcastradio_1581525570_117ac7c666.PlaylistManager.broadcast.PLAYLIST_SAVED";		
	
		// action to broadcast in order to notify listeners that a playlist has NOT been loaded
		public static final String BROADCAST_PLAYLIST_NOT_LOADED
			= "com.tellera.radio.guatemala.Shoutcastradio_1581525570_117ac7c666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";			

		// action to broadcast in order to notify listeners that an error has occurred
		public static final String BROADCAST_ERROR
			= "com.tellera.radio.guatemala.Shoutcastradio_1581525570_117ac7c666.PlaylistManager.broadcast.ERROR";		

		
	public Shoutcastradio_1581525570_117ac7c666_PlaylistManager() 
	{
		// This name becomes the name of the worker thread that runs onHandleIntent.
		super("Shoutcastradio_1581525570_117ac7c666_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();

		// obtain the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING, the loader is left running. Otherwise a load, or an append or
	 * complete on the expander, is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// cancel any loading or saving still in progress, unless the manager is saving
		if(status != PlaylistStatus.SAVING && playlistIo != null &&
			 (playlistIo.isLoading() || playlistIo.isSaving()))
			playlistIo.state = Playlist.PlaylistLoader.State.CANCELLED;

		// cancel any expansion still in progress
		if(expander != null && (expander.isAppending() || expander.isCompleting()))
			expander.cancel();

		super.onDestroy();
	}

	/*
		Called by Android to give a start command to this service.
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(intent != null)
		{
			String action = intent.getAction();
			// cancel loading or expanding in progress
			if(ACTION_CANCEL.equals(action))
			{
				// cancel current action
				cancelled = true;

				if(playlistIo != null)
					playlistIo.state = Playlist.PlaylistLoader.State.CANCELLED;

				if(expander != null)
					expander.cancel();

				// destroy service
				stopSelf();
			}
		}
		
		// The cancel intent is still queued to onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Written on the main thread and read on the worker thread, hence volatile. The shown code
	 * never sets it back to false, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/*
		Called by Android to handle an intent.
	*/
	@Override
	protected void onHandleIntent(Intent i)
	{
		if(i != null)
		{
			String action = i.getAction();
		
			if(ACTION_LOAD.equals(action))
			{
				// loading playlist
				setStatus(PlaylistStatus.LOADING);

				// get file name
				String filename = i.getStringExtra(EXTRA_FILENAME);
				
				// get maximum allowed age of the playlist to load (one day by default)
				long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty file name reports ERROR_LOADING without creating a loader.
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Checked after the load returns because a cancel can arrive while it runs. A
					// cancel wins even if a playlist was loaded, and currentPlaylist is then left
					// unchanged.
					if(cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// The error broadcast carries the status set just before it, so setStatus
						// must come first here and on every error path.
						sendErrorBroadcast(filename, null);
					}
					else
						// broadcast the result of playlist loading
						if(playlist != null)
						{
							notifyPlaylistLoaded(filename, playlist);
						}
						else
						{
							notifyPlaylistNotLoaded(filename);
						}
				}
				else
				{
					// no file name to load from
					setStatus(PlaylistStatus.ERROR_LOADING);

					sendErrorBroadcast(filename, null);
				}
			}
			else
				if(ACTION_EXPAND.equals(action))
				{
					// expanding current playlist
					setStatus(PlaylistStatus.EXPANDING);

					// current playlist
					Playlist inputPlaylist = currentPlaylist;

					if(inputPlaylist != null)
					{
						String playlistID = inputPlaylist.id;
					
						// resource IDs with the information of all the tracks to play
						int filesResID = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResID = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResID = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResID = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

						// file name (and path) of the resulting playlist
						String filename = i.getStringExtra(EXTRA_FILENAME);
		
						// whether the playlist must be saved after expanding it
						boolean mustSave = false;

						// A null file name passes this check; savePlaylist then rejects it and
						// reports ERROR_SAVING.
						if(!"".equals(filename))
						{
							mustSave = i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						}

						Playlist expandedPlaylist = null;
						if(cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);

							// the cancellation is reported once, below
						}
						else
							if(inputPlaylist != null)
							{
								// get Resources to obtain tracks
								Resources resources = getResources();
			
								if(resources != null)
								{
									// create playlist expander
									expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);

									if(expander != null)
									{
										// get tracks information
										String[] files = resources.getStringArray(filesResID);
										String[] titles = resources.getStringArray(titlesResID);
										String[] descriptions = resources.getStringArray(descriptionsResID);
										String[] trackTypes = resources.getStringArray(trackTypesResID);
	
										// set parameters for the expander
										expander.image = inputPlaylist.image;
										expander.author = inputPlaylist.author;
										expander.description = inputPlaylist.description;
										expander.date = inputPlaylist.date;

										expandedPlaylist = expander.appendTracks(files, 
																																titles,
																																descriptions, 
																																trackTypes).complete();					
									}
								}
							}
		
						// notify completion of expansion
						if(cancelled || (expander != null && expander.isCancelled()))
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);

							sendErrorBroadcast(null, playlistID);
						}
						else
							if(expandedPlaylist != null)
							{
								// The status is committed before the broadcasts, so a receiver
								// calling getStatus already sees EXPANDED.
								setStatus(PlaylistStatus.EXPANDED);

								// notify AudioService
								AudioService.onPlaylistExpanded(expandedPlaylist);

								// send broadcast to receivers within the app
								notifyPlaylistExpanded(expandedPlaylist);

								// save the playlist if required
								if(mustSave)
								{
									// Saving moves the status on to SAVING and then to SAVED or
									// ERROR_SAVING, after the expanded broadcast has gone out.
									savePlaylist(expandedPlaylist, filename);
								}
							}
							else
							{
								setStatus(PlaylistStatus.ERROR_EXPANDING);

								sendErrorBroadcast(null, playlistID);
							}
					}
					else
					{
						// there is no playlist to expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						sendErrorBroadcast(null, null);
					}
				}
				else
					if(ACTION_SAVE.equals(action))
					{
						// saving playlist
						setStatus(PlaylistStatus.SAVING);

						// get file name
						String filename = i.getStringExtra(EXTRA_FILENAME);
		
						// save current playlist
						savePlaylist(currentPlaylist, filename);
					}
					else
						if(ACTION_CANCEL.equals(action))
						{
							// ignore the intent in this method, because it was processed 
							// in onStartCommand()
						}
		}
	}

	/**
	 * Makes the playlist current before broadcasting, so receivers calling getCurrentPlaylist get
	 * the new one. A null playlist sends nothing.
	 */
	private void notifyPlaylistLoaded(String filename,
																		Playlist playlist)
	{
		if(playlist != null)
		{
			// broadcast Intent to receivers in this app
			Intent loadedIntent = new Intent();

			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);

			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// set the new current playlist
			currentPlaylist = playlist;

			loadedIntent.putExtra(EXTRA_FILENAME, filename);			

			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(loadedIntent);
		}
	}	

	private void notifyPlaylistExpanded(Playlist playlist)
	{
		if(playlist != null)
		{
			// broadcast Intent to receivers in this app
			Intent expandedIntent = new Intent();

			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// the result is the new current playlist
			currentPlaylist = playlist;

			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(expandedIntent);
		}
	}

	/**
	 * EXTRA_STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING, or
	 * still LOADING when the loader reported that it was expanding.
	 */
	private void notifyPlaylistNotLoaded(String filename)
	{
		// broadcast Intent to receivers in this app
		Intent notLoadedIntent = new Intent();

		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);			

		broadcastManager.sendBroadcast(notLoadedIntent);
	}
	
	/*
		Loads a playlist, optionally checking whether it's no older than "maxAgeMillisecs".
	*/
	private Playlist loadPlaylist(String filename,
																long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// create the object used to load the playlist
		playlistIo = new Playlist.PlaylistLoader();

		if(playlistIo != null)
		{
			// The clock is read before the load, so time spent reading the file doesn't count
			// toward the age.
			try
			{
				// get current time
				long currentMillisecs = System.currentTimeMillis();

				// load the playlist
				playlistIo.load(this, filename);

				// A negative age, from a file stamped ahead of the clock, also counts as too old.
				// Example: with the one-day default, a file modified 25 hours earlier has age
				// 90000000 > 86400000, so the status becomes STALE.
				if(!playlistIo.isCancelled() &&
					 !playlistIo.isExpanding())
				{
					// check whether the playlist is too old
					if(maxAgeMillisecs <= 0 ||
						 checkMaximumAge(maxAgeMillisecs,
													 currentMillisecs - playlistIo.lastModifiedMillisecs))
					{
						// load it
						playlist = playlistIo.loadPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// notify AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// the playlist is too old to be used
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// playlist file not found
				setStatus(PlaylistStatus.NOT_FOUND);			}
			catch(IOException e)
			{
				// Reached for I/O errors other than FileNotFoundException. That catch must stay
				// first because FileNotFoundException is a subclass of IOException.
				e.printStackTrace();

				// error loading playlist file
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null on every path except the one that sets FRESH.
		return playlist;
	}

	/**
	 * Example: a maximum of 86400000 with an age of 3600000 gives true; an age of -5000 gives
	 * false.
	 */
	private static boolean checkMaximumAge(long maxAgeMillisecs,
																				 long currentAgeMillisecs)
	{
		// a non-positive maximum accepts any age; otherwise the current age
		// must be non-negative and no greater than the maximum
		return maxAgeMillisecs <= 0 ||(currentAgeMillisecs >= 0 && 
																	 currentAgeMillisecs <= maxAgeMillisecs);			
	}

	/**
	 * Reads the status stored by setStatus, so it works without a running service. valueOf throws
	 * IllegalArgumentException if the stored name is no longer a PlaylistStatus constant, so
	 * renaming a constant breaks values already stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// default status
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(NAME, 0);

		// get status
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
				retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", retVal.name()));
		}

		return retVal;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// NAME

	public static final String NAME
		= "com.tellera.radio.guatemala.Shoutcastradio_1581525570_117ac7c666.PlaylistManager";

	/**
	 * Returns NAME plus a trailing dot, whereas the status is kept in the preferences file named
	 * NAME without the dot.
	 */
	public static String getPrefsName()
	{
		return NAME + ".";
	}

	// INTENT FACTORIES

		static Intent createLoadIntent(Context context,
																	 String playlistFilename)
		{
			// create intent
			Intent intent = new Intent(ACTION_LOAD, null, context, 
																Shoutcastradio_1581525570_117ac7c666_PlaylistManager.class);

			intent.putExtra(EXTRA_FILENAME, playlistFilename);				

			// tell the manager not to discard the playlist based on its age
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);				

			return intent;
		}	

	// STATUS CHECKERS

		/*
			Returns true if the playlist is currently being expanded.
		*/
		static boolean isExpanding(ContextWrapper contextWrapper)
		{
			// These checkers read the stored status, so they reflect the last step taken, even
			// after the service has stopped.
			PlaylistStatus status = getStatus(contextWrapper);

			return status == PlaylistStatus.EXPANDING;
		}

		static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
		{
			PlaylistStatus status = getStatus(contextWrapper);

			return (status == PlaylistStatus.LOADING) ||
						 (status == PlaylistStatus.EXPANDING);
		}		

		/*
			Indicates whether the playlist is being saved or expanded.
		*/
		static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
		{
			PlaylistStatus status = getStatus(contextWrapper);

			return (status == PlaylistStatus.SAVING) ||
						(status == PlaylistStatus.EXPANDING);
		}	

	// I/O HELPERS

		private void saveStatusPref(String prefKey,
																PlaylistStatus value)
		{
			// open app's preferences
			SharedPreferences prefs = getSharedPreferences(NAME, 0);

			if(prefs != null)
			{
				// commit() writes synchronously, so the status is stored before the broadcast that
				// follows each setStatus.
				SharedPreferences.Editor editor = prefs.edit();

				// if the editor object could be obtained
				if(editor != null)
				{
					editor.putString(prefKey, value.name());

					// save changes
					editor.commit();
				}
			}			
		}

		/**
		 * Keeps the in-memory copy, used by onDestroy and the broadcasts, in step with the stored
		 * copy read by getStatus.
		 */
		private void setStatus(PlaylistStatus status)
		{
			// save the new status
			this.status = status;

			// save status in preferences
			saveStatusPref("STATUS", this.status);
		}		

		private void sendPlaylistSavedBroadcast(String filename)
		{
			Intent saveIntent = new Intent();

			saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);

			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);

			saveIntent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(saveIntent);
		}

		/**
		 * The file name and playlist ID are added only when they are not null.
		 */
		private void sendErrorBroadcast(String filename,
																		String playlistID)
		{
			// send error broadcast to UI
			Intent errIntent = new Intent();

			errIntent.setAction(BROADCAST_ERROR);

			errIntent.addCategory(Intent.CATEGORY_DEFAULT);

			errIntent.putExtra(EXTRA_STATUS, status.name());

			if(filename != null)
				errIntent.putExtra(EXTRA_FILENAME, filename);

			if(playlistID != null)
				errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

			broadcastManager.sendBroadcast(errIntent);
		}

		/**
		 * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING. The SAVING
		 * status keeps onDestroy from cancelling the save, but ACTION_CANCEL still cancels it.
		 */
		private void savePlaylist(Playlist playlist,
															String filename)
		{
			if(playlist != null && 
				 filename != null && !"".equals(filename))
			{
				// saving playlist
					setStatus(PlaylistStatus.SAVING);

					// Replaces the loader field, so any cancel from here on targets this save.
					playlistIo = new Playlist.PlaylistLoader(playlist);

				if(playlistIo != null)
				{
					try
					{
						playlistIo.save(this, filename);

						// notify UI
						setStatus(PlaylistStatus.SAVED);

						sendPlaylistSavedBroadcast(filename);

						// Skips the error path below. Every other path, including a caught
						// IOException, ends in ERROR_SAVING.
						return;
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			// notify UI
			setStatus(PlaylistStatus.ERROR_SAVING);

			sendErrorBroadcast(filename, null);
		}	
}
