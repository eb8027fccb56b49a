/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action and extras use the prefixes below.
 * Every status change goes through setStatus, which keeps it in the volatile field for broadcast
 * extras and writes it to private shared preferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can query progress without a service instance. The static currentPlaylist
 * is the one playlist shared across requests: load and expand replace it, while expand and save
 * read it. Cancel intents skip the queue in onStartCommand and set volatile flags that the worker
 * checks after loading or expanding.
 */
package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1581525573_d05658dcf1_PlaylistManager extends IntentService {

	static private String s_SharedPreferencesName = "com.tellera.radio.guatemala.Shoutcastradio_1581525573_d05658dcf1.PlaylistManager";
	static private String s_ActionPrefix = "com.tellera.radio.guatemala.Shoutcastradio_1581525573_d05658dcf1.PlaylistManager.";
	static private String s_ExtraPrefix = "com.tellera.radio.guatemala.PlaylistManager.";
	static private String s_Action_Load = s_ActionPrefix + "action.LOAD";
	static private String s_Action_Expand = s_ActionPrefix + "action.EXPAND";
	static private String s_Action_Save = s_ActionPrefix + "action.SAVE";
	static private String s_Action_Cancel = s_ActionPrefix + "action.CANCEL";
	static private String s_Broadcast_Error = s_ActionPrefix + "broadcast.ERROR";
	static private String s_Broadcast_PlaylistLoaded = s_ActionPrefix + "broadcast.PLAYLIST_LOADED";
	static private String s_Broadcast_PlaylistExpanded = s_ActionPrefix + "broadcast.PLAYLIST_EXPANDED";
	static private String s_Broadcast_PlaylistNotLoaded = s_ActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	static private String s_Broadcast_PlaylistSaved = s_ActionPrefix + "broadcast.PLAYLIST_SAVED";

	static private String s_Extra_Filename = s_ExtraPrefix + "extra.FILENAME";
	static private String s_Extra_Status = s_ExtraPrefix + "extra.STATUS";
	static private String s_Extra_FilesResId = s_ExtraPrefix + "extra.FILES_RES_ID";
	static private String s_Extra_TitlesResId = s_ExtraPrefix + "extra.TITLES_RES_ID";
	static private String s_Extra_DescriptionsResId = s_ExtraPrefix + "extra.DESCRIPTIONS_RES_ID";
	static private String s_Extra_TrackTypesResId = s_ExtraPrefix + "extra.TRACK_TYPES_RES_ID";
	static private String s_Extra_SaveAfterExpanding = s_ExtraPrefix + "extra.SAVE_AFTER_EXPANDING";
	static private String s_Extra_PlaylistId = s_ExtraPrefix + "extra.PLAYLIST_ID";
	static private String s_Extra_MaxAgeMilliSecs = s_ExtraPrefix + "extra.MAX_AGE_MILLISECS";

	static private String s_Key_Status = "STATUS";

	/**
	 * Shared by every instance and thread; written by playlistLoad, expandedPlaylist and
	 * setCurrentPlaylist, and read by the expand and save branches.
	 */
	static private Playlist currentPlaylist = null;

	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	/**
	 * Mirrors the last status written to preferences; it supplies the status extra in
	 * broadcastError and playlistNotLoad and is checked by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	/**
	 * Set by a cancel intent; nothing in this class resets it, so it affects every later request
	 * this instance handles.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander expander = null;

	public Shoutcastradio_1581525573_d05658dcf1_PlaylistManager() {
		super("Shoutcastradio_1581525573_d05658dcf1_PlaylistManager");
	}

	/**
	 * Builds the explicit intent handled by the Load branch of onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(s_Action_Load, null, context, Shoutcastradio_1581525573_d05658dcf1_PlaylistManager.class);
		intent.putExtra(s_Extra_Filename, filename);
		// A max age of 0 makes loadPlaylist skip its staleness check entirely.
		intent.putExtra(s_Extra_MaxAgeMilliSecs, 0L); // Always get fresh copy
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is mapped
	 * back with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			contextWrapper.getSharedPreferences(s_SharedPreferencesName, Context.MODE_PRIVATE);
		if (   preferences != null
			&& preferences.contains(s_Key_Status)
		) {
			String statusString = preferences.getString(s_Key_Status, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	public static String getActionPrefix() {
		return s_ActionPrefix;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (   (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING) );
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (   (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING) );
	}

	@Override public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// Stop an unfinished load unless a save is in progress
		if (   (status != PlaylistStatus.SAVING)
			&& (playlistLoader != null)
			&& (   playlistLoader.isPending()
				|| playlistLoader.isRunning()
			   )
		) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Stop an unfinished expand
		if (   (expander != null)
			&& (   expander.isPending()
				|| expander.isRunning()
			   )
		) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intents arrive here serially on the worker thread; each branch first sets its in-progress
	 * status, so getStatus reports LOADING, EXPANDING or SAVING while it runs.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (s_Action_Load.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(s_Extra_Filename);
				// Without the extra, a stored playlist up to 86400000 ms (one day) old is
				// accepted.
				long maxAgeMilliSecs = intent.getLongExtra(s_Extra_MaxAgeMilliSecs,
														   86400000L);
				// A null or empty filename ends the request with ERROR_LOADING before any file
				// access.
				if (   filename != null
					&& ! "".equals(filename)
				) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A cancel request or a cancelled loader or expander ends the load
				if (   cancelled
					|| ( (playlistLoader != null) && playlistLoader.isCancelled() )
					|| ( (expander != null) && expander.isCancelled() )
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					playlistLoad(playlist, filename);
				}
				else {
					// The broadcast carries whatever status loadPlaylist left behind, such as
					// STALE, NOT_FOUND or ERROR_LOADING.
					playlistNotLoad(filename);
				}
			}

			else if (s_Action_Expand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist sourcePlaylist = currentPlaylist; // Work on a snapshot of the current playlist
				String playlistId = null;
				// Without a current playlist there is nothing to expand, so the error broadcast
				// carries neither filename nor playlist id.
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else {
					playlistId = sourcePlaylist.id;
				}
				// Missing resource IDs default to 0 and are passed straight to getStringArray.
				int resId_Files = intent.getIntExtra(s_Extra_FilesResId, 0);
				int resId_Titles = intent.getIntExtra(s_Extra_TitlesResId, 0);
				int resId_Descriptions = intent.getIntExtra(s_Extra_DescriptionsResId, 0);
				int resId_TrackTypes = intent.getIntExtra(s_Extra_TrackTypesResId, 0);
				String filename = intent.getStringExtra(s_Extra_Filename);
				// A null filename passes this test; savePlaylist later rejects it and reports
				// ERROR_SAVING.
				boolean shouldSaveAfterExpanding = ( ! "".equals(filename))
													&& intent.getBooleanExtra(s_Extra_SaveAfterExpanding, false);
				// A cancel that arrived before this point stops the request before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
															 sourcePlaylist.title);
						if (expander != null) {
							// The four arrays go to expand in this order, and the result inherits
							// id, title, description, author, category and artwork from the source
							// playlist.
							String[] files = resources.getStringArray(resId_Files);
							String[] titles = resources.getStringArray(resId_Titles);
							String[] descriptions = resources.getStringArray(resId_Descriptions);
							String[] trackTypes = resources.getStringArray(resId_TrackTypes);
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.category = sourcePlaylist.category;
							expander.artwork = sourcePlaylist.artwork;
							playlist = expander.expand(files,
												  titles,
												  descriptions,
												  trackTypes)
											.toPlaylist();
						}
					}
				}
				// A cancel during expansion takes precedence even if expand returned a playlist,
				// which is then dropped.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {

					// AudioService hears of the result before currentPlaylist is replaced and the
					// broadcast goes out; a save that follows moves the status on to SAVING and
					// then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(playlist);
					if (playlist != null) {
						expandedPlaylist(playlist);
					}
					if (shouldSaveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			else if (s_Action_Save.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared current playlist, not data carried by the intent; a null
				// playlist or filename ends in ERROR_SAVING.
				Playlist playlist = Shoutcastradio_1581525573_d05658dcf1_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(s_Extra_Filename);

				savePlaylist(playlist, filename);
			}
			else if (s_Action_Cancel.equals(action)) {
				// Don't do anything, it's handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when the intent is delivered, before it is queued, so a cancel
	 * reaches a load or expand already running on the worker. The intent is still passed to super,
	 * and the Cancel branch of onHandleIntent does nothing with it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (s_Action_Cancel.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which again cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status extra lets receivers tell which failure ended the request; filename and playlist
	 * id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
    	intent.setAction(s_Broadcast_Error);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(s_Extra_Status, status.name());
    	if (filename != null) {
    		intent.putExtra(s_Extra_Filename, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(s_Extra_PlaylistId, playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error. On cancel the
	 * status is left at LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Kept in the field rather than a local so onStartCommand and onDestroy can cancel it
		// while open or readPlaylist run.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			long startMillisecs = System.currentTimeMillis();
			Playlist playlist = null;
			playlistLoader.open(this, filename);
			if (   playlistLoader.isCancelled()
				|| playlistLoader.hasFailed()
			) {
				if (! playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Age is measured from the start of this call: with the one-day default, a timestamp
			// 3600000 ms earlier gives a delta of 3600000 and loads, while a timestamp after the
			// start gives a negative delta and counts as STALE.
			long deltaMillisecs = startMillisecs - playlistLoader.timestamp;
			if (   (maxAgeMillisecs > 0)
				&& (   (deltaMillisecs < 0)
					|| (deltaMillisecs > maxAgeMillisecs)
				   )
			) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// FRESH is set and AudioService notified here; the loaded broadcast is left to
			// playlistLoad in the caller.
			playlist = playlistLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.playlistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}


	}

	/**
	 * Status becomes SAVING before the new loader replaces playlistLoader, so onDestroy sees
	 * SAVING and leaves the save running. Null or empty input and an IOException fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (   playlist != null
			&& filename != null
			&& ! "".equals(filename)
		) {
			try {
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader == null) {
					return;
				}
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	/**
	 * currentPlaylist is replaced before the broadcast, so receivers calling getCurrentPlaylist
	 * see the loaded playlist.
	 */
	private void playlistLoad(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
	    	intent.setAction(s_Broadcast_PlaylistLoaded);
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
	    	intent.putExtra(s_Extra_Filename, filename);
	    	intent.putExtra(s_Extra_PlaylistId, playlist.id);
	    	broadcastManager.sendBroadcast(intent);
		}
	}

	private void playlistNotLoad(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(s_Broadcast_PlaylistNotLoaded);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(s_Extra_Status, status.name());
    	intent.putExtra(s_Extra_Filename, filename);
    	broadcastManager.sendBroadcast(intent);
	}

	/**
	 * As in playlistLoad, currentPlaylist is updated before the expanded broadcast is sent.
	 */
	private void expandedPlaylist(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
	    	intent.setAction(s_Broadcast_PlaylistExpanded);
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
	    	intent.putExtra(s_Extra_PlaylistId, playlist.id);
	    	broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
    	intent.setAction(s_Broadcast_PlaylistSaved);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(s_Extra_Filename, filename);
    	broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(PlaylistStatus status) {
		storeStatus(s_Key_Status, status);
	}

	/**
	 * commit writes synchronously, so the status is stored before any broadcast that follows
	 * setStatus.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences =
				this.getSharedPreferences(s_SharedPreferencesName, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The field feeds broadcast extras in this instance; the stored copy serves static queries
	 * such as getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(status);
	}

}
