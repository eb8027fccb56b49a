/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file and
 * checks its age. An EXPAND intent rebuilds the current playlist from string-array resources and
 * can then save it, and a SAVE intent writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can poll it
 * through the static isLoading, isExpanding and isSaving helpers, and each outcome is announced
 * with a local broadcast. The static current playlist links the actions, so EXPAND or SAVE with no
 * playlist set ends in an error status. CANCEL is acted on in onStartCommand, since queued intents
 * reach onHandleIntent only after the running one returns.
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

public class Shoutcastradio_1581525566_f44bc75313_PlaylistManager extends IntentService
{
	/**
	 * Static, so it survives across service instances within the process; it is set by a
	 * successful LOAD or EXPAND and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, mark this task cancelled
	 * while the worker thread runs it.
	 */
	private volatile Playlist.FileTask fileTask;

	/**
	 * Kept after an EXPAND finishes, so a later LOAD on this instance still checks whether this
	 * expander was cancelled.
	 */
	private volatile Playlist.Expander expander;

	/**
	 * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
	 * handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last status written to preferences; the error and not-loaded broadcasts read it
	 * to report why.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Shoutcastradio_1581525566_f44bc75313_PlaylistManager()
	{
		super("Shoutcastradio_1581525566_f44bc75313_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with maximum age 0, which turns off the age check in loadPlaylist;
	 * without that extra, onHandleIntent would default to one day (86400000 ms).
	 */
	static Intent createLoadIntent(final Context context, final String s)
	{
		final Intent intent = new Intent("com.tellera.radio.guatemala.Shoutcastradio_1581525566_f44bc75313.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1581525566_f44bc75313_PlaylistManager.class);
		intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", s);
		intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Stores a new FileTask in fileTask so CANCEL can reach it, then returns the playlist only
	 * when the task ends neither cancelled nor failed and passes the age check; every other path
	 * returns null. Example: with a maximum age of 86400000 and a file stamped 90000000 ms ago, n
	 * exceeds l and the status becomes STALE.
	 */
	private Playlist loadPlaylist(final String s, final long l)
	{
		fileTask = new Playlist.FileTask();
		final Playlist.FileTask task = fileTask;
		Playlist playlist = null;
		if (task != null)
		{
			PlaylistStatus failure;
			try
			{
				// Taken before the file is opened, so the age is measured from the start of the
				// load.
				final long currentTimeMillis = System.currentTimeMillis();
				fileTask.open(this, s);
				// A cancelled task returns null without setting a status, leaving LOADING for
				// the caller to report.
				if (!fileTask.isCancelled() && !fileTask.isFailed())
				{
					// A positive maximum age rejects playlists that are too old or dated in the future
					final long n = currentTimeMillis - fileTask.timestamp;
					if (l > 0L && (n < 0L || n > l))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = fileTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Handed to AudioService here, before onHandleIntent stores it as current and
					// broadcasts it.
					AudioService.playlistLoaded(playlist);
				}
				else if (fileTask.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (FileNotFoundException ex)
			{
				// A missing file gets its own status; this catch must come before the one for its
				// parent IOException.
				failure = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex2)
			{
				ex2.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the two catch blocks, because the try block always returns.
			setStatus(failure);
		}
		return playlist;
	}

	/**
	 * Reads the status from preferences rather than the field, so callers need only a context and
	 * no reference to the service. A stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525566_f44bc75313.PlaylistManager", 0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	/**
	 * Prefix shared by this class's action and broadcast names; the extra keys do not use it.
	 */
	public static String getPrefix()
	{
		return "com.tellera.radio.guatemala.Shoutcastradio_1581525566_f44bc75313.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		Shoutcastradio_1581525566_f44bc75313_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist with a new FileTask and broadcasts PLAYLIST_SAVED on success. A null
	 * playlist, a null or empty file name, or an IOException ends in ERROR_SAVING and an error
	 * broadcast, which carries the file name only when it is non-null.
	 */
	private void savePlaylist(final Playlist playlist, final String s)
	{
		if (playlist != null && s != null && !"".equals(s))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileTask lets CANCEL reach the save, while onDestroy leaves it running as
			// long as the status is SAVING.
			fileTask = new Playlist.FileTask(playlist);
			if (fileTask == null)
				return;
			try
			{
				fileTask.save(this, s);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(s);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(s, (String)null);
	}

	/**
	 * Both copies change together: the field feeds this instance's broadcasts and the preference
	 * feeds the static queries.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		this.putStatus("STATUS", status);
	}

	private void broadcastSaved(final String s)
	{
		final Intent intent = new Intent();
		intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525566_f44bc75313.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", s);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(final String s, final PlaylistStatus playlistStatus)
	{
		final SharedPreferences sharedPreferences = getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525566_f44bc75313.PlaylistManager", 0);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(s, playlistStatus.name());
				// commit() writes synchronously, so a getStatus call after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status first; the file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String s, final String s2)
	{
		final Intent intent = new Intent();
		intent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525566_f44bc75313.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", this.status.name());
		if (s != null)
			intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", s);
		if (s2 != null)
			intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", s2);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return Shoutcastradio_1581525566_f44bc75313_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expand can finish with savePlaylist.
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must exist before any intent is handled, because every broadcast goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled, so it can finish writing; other running or pending
		// tasks are marked CANCELLED directly.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending()))
			fileTask.state = Playlist.FileTask.State.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Each branch sets its starting status first so pollers see the work in progress, then
		// broadcasts its outcome.
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		if ("com.tellera.radio.guatemala.Shoutcastradio_1581525566_f44bc75313.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String stringExtra = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
			// A missing age extra defaults to one day; createLoadIntent passes 0, which skips the
			// check.
			final long longExtra = intent.getLongExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (stringExtra != null && !"".equals(stringExtra))
			{
				final Playlist playlist = this.loadPlaylist(stringExtra, longExtra);
				// The load counts as cancelled if a CANCEL ever reached this instance, or if the
				// task, or an expander left from an earlier EXPAND, is marked cancelled.
				if (!this.cancelled && (this.fileTask == null || !this.fileTask.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent intent2 = new Intent();
							intent2.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525566_f44bc75313.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory("android.intent.category.DEFAULT");
							// Stored as current before the broadcast, so receivers can fetch it
							// with getCurrentPlaylist.
							Shoutcastradio_1581525566_f44bc75313_PlaylistManager.currentPlaylist = playlist;
							intent2.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", stringExtra);
							intent2.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						return;
					}
					// The status carried here may be STALE, NOT_FOUND or ERROR_LOADING.
					final Intent intent2 = new Intent();
					intent2.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525566_f44bc75313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory("android.intent.category.DEFAULT");
					intent2.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", this.status.name());
					intent2.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", stringExtra);
					broadcastManager.sendBroadcast(intent2);
					return;
				}
				// Cancellation wins over a result: even a loaded playlist is dropped and not
				// stored.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(stringExtra, (String)null);
				return;
			}
			// A null or empty file name fails without opening anything.
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(stringExtra, (String)null);
			return;
		}
		if ("com.tellera.radio.guatemala.Shoutcastradio_1581525566_f44bc75313.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the current playlist, so it needs a prior LOAD, EXPAND or
			// setCurrentPlaylist.
			final Playlist source = Shoutcastradio_1581525566_f44bc75313_PlaylistManager.currentPlaylist;
			if (source != null)
			{
				// Kept so error broadcasts still name the source playlist.
				final String playlistId = source.id;
				boolean saveAfterExpanding = false;
				// Each resource id defaults to 0 when absent; 0 is not a valid resource id, so
				// getStringArray would throw Resources.NotFoundException.
				final int intExtra = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID", 0);
				final int intExtra2 = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int intExtra3 = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int intExtra4 = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String stringExtra2 = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
				// A null file name passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(stringExtra2) && intent.getBooleanExtra("com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
				{
					saveAfterExpanding = true;
				}
				Playlist playlist;
				// A CANCEL received earlier ends the expand before any resources are read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, source.id);
					playlist = null;
					return;
				}
				else if (source != null)
				{
					final Resources resources = this.getResources();
					if (resources != null)
					{
						this.expander = new Playlist.Expander(source.id, source.name);
						if (this.expander != null)
						{
							final String[] stringArray = resources.getStringArray(intExtra);
							final String[] stringArray2 = resources.getStringArray(intExtra2);
							final String[] stringArray3 = resources.getStringArray(intExtra3);
							final String[] stringArray4 = resources.getStringArray(intExtra4);
							final Playlist.Expander expander = this.expander;
							// The id and name go to the constructor; these four fields are carried
							// over from the source.
							expander.creator = source.creator;
							expander.imageUri = source.imageUri;
							expander.info = source.info;
							expander.category = source.category;
							playlist = expander.setTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
				}
				else
				{
					playlist = null;
				}
				// A cancel that reached the expander while it was building takes precedence over
				// its result.
				if (this.expander != null && this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistId);
					return;
				}
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(playlist);
					if (playlist != null)
					{
						final Intent intent4 = new Intent();
						intent4.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525566_f44bc75313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent4.addCategory("android.intent.category.DEFAULT");
						// Stored as current before the broadcast, so a following SAVE writes the
						// expanded playlist.
						Shoutcastradio_1581525566_f44bc75313_PlaylistManager.currentPlaylist = playlist;
						intent4.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intent4);
					}
					if (saveAfterExpanding)
					{
						// savePlaylist sends its own PLAYLIST_SAVED or error broadcast after the
						// expanded one.
						savePlaylist(playlist, stringExtra2);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, playlistId);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError((String)null, (String)null);
			return;
		}
		if ("com.tellera.radio.guatemala.Shoutcastradio_1581525566_f44bc75313.PlaylistManager.action.SAVE".equals(action))
		{
			// Set here as well, so pollers see SAVING even before savePlaylist checks its input.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Shoutcastradio_1581525566_f44bc75313_PlaylistManager.currentPlaylist, intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME"));
			return;
		}
		// Cancellation is handled in onStartCommand
		"com.tellera.radio.guatemala.Shoutcastradio_1581525566_f44bc75313.PlaylistManager.action.CANCEL".equals(action);
	}

	@Override
	public int onStartCommand(final Intent intent, final int n, final int n2)
	{
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL can stop
		// work already running. It sets the flag, marks the current task and expander cancelled,
		// and asks the service to stop. The CANCEL intent is still passed to the superclass and
		// queued, and onHandleIntent ignores it.
		if (intent != null && "com.tellera.radio.guatemala.Shoutcastradio_1581525566_f44bc75313.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (fileTask != null)
			{
				fileTask.state = Playlist.FileTask.State.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, n, n2);
	}
}
