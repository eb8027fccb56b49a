/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. Successful results
 * go into the static lastPlaylist, which EXPAND reads as its source and SAVE writes out, so a LOAD
 * or EXPAND has to succeed before the later steps have anything to work on. Progress is kept in
 * the volatile status field and, through setStatus, in private SharedPreferences that the static
 * query helpers read from other components. A CANCEL request acts at once in onStartCommand on the
 * main thread: it sets a flag and cancels the live loader or expander.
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

public class ShoutcastradioPlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_bb870c8928.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_bb870c8928.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_bb870c8928.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_bb870c8928.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_bb870c8928.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_bb870c8928.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_bb870c8928.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_bb870c8928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_bb870c8928.PlaylistManager.broadcast.ERROR";
	private static final String STATUS = "STATUS";
	private static final String PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_bb870c8928.PlaylistManager";
	private static final String prefix = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_bb870c8928.PlaylistManager.";
	/**
	 * Extra keys use a shorter prefix than the action and broadcast names, so they cannot be built
	 * from getPrefix().
	 */
	private static final String EXTRA_PREFIX = "com.tellera.radio.guatemala.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age used for a LOAD intent that carries no
	 * max-age extra.
	 */
	private static final int MILLISECS_IN_A_DAY = 24 * 60 * 60 * 1000;
	/**
	 * Static, so the latest loaded or expanded playlist outlives this service instance and is
	 * shared with callers of getLastPlaylist and setLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	/**
	 * These volatile fields are written on the worker thread in onHandleIntent, and are read or
	 * changed on the main thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Outside code can rebuild any action or broadcast name as this prefix plus its suffix, e.g.
	 * getPrefix() + "broadcast.PLAYLIST_LOADED".
	 */
	public static String getPrefix() {
		return prefix;
	}
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, ShoutcastradioPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns null when the file is missing, stale, failed, cancelled or unreadable. Status is set
	 * to match, except on cancel after open, where it stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// now is read before open. With the one-day default, a timestamp 3,600,000 ms
					// old is FRESH, while a timestamp later than now gives a negative age and is
					// STALE.
					final long age = now - loader.timestamp;
					if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
						// AudioService hears about the playlist here, before onHandleIntent checks
						// for cancellation or sends any broadcast.
						playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end as
	 * ERROR_SAVING with an error broadcast; the exception only prints its trace before that.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (final IOException e) {
					e.printStackTrace();
				}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	/**
	 * Storing every change lets readStatus and the is... helpers see the state from any component,
	 * and commit() writes before returning.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise the stored enum name is turned
	 * back into a value with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((sp != null) && sp.contains(STATUS))
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	private void sendSavedBroadcast(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * The extra carries the current status, so callers call setStatus before this to report the
	 * right cause.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	public ShoutcastradioPlaylistManager() {
		super("Shoutcastradio_1581525564_bb870c8928_PlaylistManager");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager=LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone so that a save in progress is not marked
		// cancelled; otherwise a pending or running load, and any pending or running expansion, is
		// cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over any result: even a playlist returned by loadPlaylist is
				// neither broadcast nor stored in lastPlaylist once cancelRequested or a cancelled
				// loader or expander is seen.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist is replaced only after a successful load that was not
						// cancelled.
						lastPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// The broadcast carries the status loadPlaylist left behind, such as
					// NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell why nothing was
					// loaded.
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// lastPlaylist is read once into current, so this whole request works from one
				// playlist even if setLastPlaylist is called meanwhile.
				final Playlist current = lastPlaylist;
				if (current != null) {
					final String playlistId = current.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the boolean extra set to true and a filename
					// that is not empty.
					final boolean isSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL that arrived before expansion starts ends the request here, before
					// any expander is built.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, current.id);
						return;
					} else {
						if (current != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander is stored in the field before expand runs, so a
								// CANCEL or onDestroy on the main thread can reach it during
								// expansion.
								expander = new Playlist.PlaylistExpander(current.id, current.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.creator = current.creator;
									expander.image = current.image;
									expander.annotation = current.annotation;
									expander.info = current.info;
									playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
								}
							}
						}
					}
					// Checked after expand returns, so a cancel that came during expansion throws
					// away any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
					// On success the steps run in this order: status EXPANDED, AudioService
					// notified, lastPlaylist replaced and broadcast, then the optional save, which
					// moves the status to SAVING and then SAVED or ERROR_SAVING.
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (isSaveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					// lastPlaylist held no playlist to expand, so the error broadcast carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever lastPlaylist holds; if nothing was loaded or expanded it is null,
				// and savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action))
				;
		}
	}
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while a
		// worker job is still running; the intent still goes to super and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelRequested = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which runs its own cancellation checks
				// again.
				stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}
}
