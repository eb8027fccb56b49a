/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving it back to a file.
 * Results reach the Activity as local broadcasts. Each status change is also written to private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read progress
 * without holding the service. The static currentPlaylist is the handoff point: a successful load
 * or expand stores its result there, and save and expand read it, so a playlist must be loaded or
 * set before either runs. A cancel request is caught in onStartCommand on the main thread so it
 * reaches loader and expander objects that are already running.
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

//IntentService that works in the background to load and save playlists
public class Shoutcastradio_1581525567_4a116eae30_PlaylistManager extends IntentService
{
	// IntentService can perform, e.g. ACTION_LOAD
	private static final String ACTION_LOAD = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.action.CANCEL";

	// Broadcasts that the PlaylistManager may send
	private static final String BROADCAST_PLAYLIST_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.broadcast.ERROR";

	// Data passed into and out of the PlaylistManager through Intents and
	// Broadcasts
	private static final String EXTRA_MAX_AGE_IN_MILLISECONDS =
	    "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
	    "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
	    "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
	    "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it is shared by every instance of the service and by the Activity through the
	 * getter and setter, and it keeps its value after a service instance is destroyed.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent uses them on the worker thread; loadPlaylist and savePlaylist each replace
	 * playlistLoader with a new loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request and never cleared in this instance, so any load or expand handled
	 * later by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	// Support class for communicating with the Activity
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last status given to setStatus; broadcasts copy its name, so it must be set before each
	 * broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Shoutcastradio_1581525567_4a116eae30_PlaylistManager() {
		super("Shoutcastradio_1581525567_4a116eae30_PlaylistManager");
	}

	// Builds an Intent that loads the given file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
		    Shoutcastradio_1581525567_4a116eae30_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so the file is parsed
		// however old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, 0L);
		return intent;
	}

	// Provides the prefix of the PlaylistManager's names
	public static String getPrefix() {
		return "com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.";
	}

	// Stores a Playlist at PlaylistManager level
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Permits the Activity to access the Playlist built by the PlaylistManager
	// to be able to adjust and save back changes.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Captures subset of PlaylistStatus values to permit the Activity to
	// determine when
	// a PlaylistManager Intent is still busy
	static boolean isLoading(ContextWrapper wrapper) {
		// LOADING and EXPANDING both count as busy here, and isSaving also counts EXPANDING,
		// because an expand job can end with a save.
		PlaylistStatus status = loadStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return loadStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = loadStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING; otherwise a busy or waiting loader
		// gets the same CANCELLED mark that a cancel request sets.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isBusy() || playlistLoader.isWaiting()) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	//Processes calls from the Activity that this Service can service, 
	// i.e. ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE, ACTION_CANCEL
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Intents are handled one after another to completion; ACTION_CANCEL also arrives here
			// but was already acted on in onStartCommand, so its branch does nothing.
			String action = intent.getAction();
			if (this.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(
				    EXTRA_MAX_AGE_IN_MILLISECONDS, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					// With the default of 86400000 ms, a file whose stored timestamp is 90000000
					// ms old is reported STALE and is not parsed.
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, through the flag, the loader's
					// state or an expander left from an earlier expand job, so a cancelled job
					// reports CANCELLED_LOADING even if a playlist was parsed.
					if (cancelled
					    || (playlistLoader != null
					        && playlistLoader.state == Playlist.PlaylistLoader.State.CANCELLED)
					    || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// This also stores the playlist in currentPlaylist before the broadcast
						// goes out.
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// Failed to load the playlist: broadcast the status and
						// filename to the Activity for decision
						Intent brc = new Intent();
						brc.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						brc.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is the one loadPlaylist() left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader was cancelled after
						// open().
						brc.putExtra(EXTRA_STATUS, status.name());
						brc.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(brc);
					}
				} else {
					// A null or empty filename fails here without opening any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (this.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The source is read once into a local, so a setCurrentPlaylist call from the
				// Activity after this point does not change which playlist is expanded.
				Playlist source = currentPlaylist;
				if (source != null) {
					final String playlistId = source.id;
					// Missing extras give 0; all four array ids must be supplied, since each is
					// passed to getStringArray, which throws Resources.NotFoundException for an id
					// that names no resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the flag and a filename other than the empty string.
					final boolean saveHereafter = !"".equals(filename)
					    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					// A cancel that arrived before this point ends the job before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expansion starts so onStartCommand or
							// onDestroy can cancel it while it runs.
							playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander expander = playlistExpander;
								// The expander is built from id and title only; these stream
								// properties are copied from the source playlist onto it before
								// expand() and build() run.
								expander.source = source.source;
								expander.special = source.special;
								expander.streamType = source.streamType;
								expander.streamFormat = source.streamFormat;

								playlist = expander.expand(files, titles, descriptions,
								    trackTypes).build();
							}
						}
					}
					// A cancel during expand() takes priority over a built playlist and gives
					// CANCELLED_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, and currentPlaylist is replaced before the
						// broadcast, so a receiver calling getCurrentPlaylist gets the expanded
						// playlist.
						AudioService.notifyPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent brc = new Intent();
							brc.setAction(BROADCAST_PLAYLIST_EXPANDED);
							brc.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							brc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(brc);
						}
						// The save runs in this same worker call, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with its own
						// broadcast.
						if (saveHereafter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (this.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now; with no playlist set or a null or
				// empty filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (this.ACTION_CANCEL.equals(action)) {
			}
		}
	}

	//Handles cancel requests from the Activity.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the job it targets.
		if (intent != null && this.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The cancel intent is still passed to the superclass below, which queues it for
			// onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	//Reads the last stored status so the Activity can tell which
	// PlaylistManager job is still busy.
	static PlaylistStatus loadStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(
		    "com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager",
		    Context.MODE_PRIVATE);
		if (settings != null) {
			String setting = "STATUS";
			if (settings.contains(setting)) {
				// The preferences name and key match saveStatus, which stores status.name(), and
				// valueOf maps that exact name back to the enum value.
				status = PlaylistStatus.valueOf(settings.getString(setting,
				    PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The current time is taken before open(), so time spent opening does not add to
				// the file's age.
				long fileTimestamp = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// If the loader was cancelled during open(), null is returned and status stays
				// LOADING. A failed open sets ERROR_LOADING.
				if (playlistLoader.state != Playlist.PlaylistLoader.State.CANCELLED && !playlistLoader.isFailed()) {
					long ageInMilliseconds = fileTimestamp - playlistLoader.timestamp;
					// A negative age, where the file's timestamp is later than now, also counts as
					// stale; with maxAge 0 neither test runs.
					if (maxAge > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file is parsed, and AudioService is told about the result
						// before it is returned.
						playlist = playlistLoader.parse(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field while the status is SAVING keeps onDestroy from marking
			// this save cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached when the playlist or filename is unusable or save() throws; the successful path
		// returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so the stored status matches the field as soon as
		// setStatus returns.
		saveStatus("STATUS", status);
	}

	
	//Sends a Broadcast to the Activity to make it aware of a new Playlist.
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		// Nothing is sent when either argument is null; otherwise the playlist becomes
		// currentPlaylist before the Activity is told its id.
		if (filename != null && playlist != null) {
			Intent brc = new Intent();
			brc.setAction(BROADCAST_PLAYLIST_LOADED);
			brc.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			brc.putExtra(EXTRA_FILENAME, filename);
			brc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(brc);
		}
	}

	// Sends a Broadcast to to inform Activity that the Playlist it asked for has
	// been Saved.
	private void broadcastPlaylistSaved(String filename) {
		Intent brc = new Intent();
		brc.setAction(BROADCAST_PLAYLIST_SAVED);
		brc.addCategory(Intent.CATEGORY_DEFAULT);
		brc.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(brc);
	}

	// Sends a Broadcast to inform the status, filename and/or playlist ID to
	// the Activity logic.
	private void broadcastError(String filename, String playlistId) {
		// The status sent is whatever setStatus stored last, so callers set the specific error
		// status before calling this.
		Intent brc = new Intent();
		brc.setAction(BROADCAST_ERROR);
		brc.addCategory(Intent.CATEGORY_DEFAULT);
		brc.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			brc.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			brc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(brc);
	}

	//Stores the Status enum for retrieval by the Status routine so that the 
	//Activity can track the progress.
	private void saveStatus(String statusName, PlaylistStatus status) {
		// Uses the same preferences name and key as loadStatus, which reads this value back for
		// the Activity.
		SharedPreferences settings = getSharedPreferences(
		    "com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager",
		    Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(statusName, status.name());
				editor.commit();
			}
		}
	}
}
