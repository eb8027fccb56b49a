/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action:
 * loading reads a saved file through PlaylistLoader and rejects it when older than a maximum age,
 * expanding feeds the current playlist plus string-array resources to PlaylistExpander, and saving
 * writes the current playlist through PlaylistLoader. Each step records a PlaylistStatus in a
 * field and in SharedPreferences, so the static status queries work from any context. Results are
 * handed off through a static field filled before the matching broadcast, and cancel intents are
 * caught in onStartCommand.
 */
package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.tellera.radio.guatemala.Playlist.PlaylistExpander;
import com.tellera.radio.guatemala.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1581525566_7a7607525c_PlaylistManager extends IntentService {
	
	//
	// Static members
	//
	
	private static final String BASE_INTENT_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_7a7607525c.PlaylistManager.";
	/**
	 * Name of the SharedPreferences file in which setStatus persists the last status under
	 * PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525566_7a7607525c.PlaylistManager";
	public static final String getBaseIntentName() { return BASE_INTENT_NAME; }
	public static final String ACTION_LOAD = BASE_INTENT_NAME + "action.LOAD";
	public static final String ACTION_EXPAND = BASE_INTENT_NAME + "action.EXPAND";
	public static final String ACTION_SAVE = BASE_INTENT_NAME + "action.SAVE";
	public static final String ACTION_CANCEL = BASE_INTENT_NAME + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = BASE_INTENT_NAME + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_INTENT_NAME + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BASE_INTENT_NAME + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BASE_INTENT_NAME + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BASE_INTENT_NAME + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The four *_RES_ID extras carry resource ids of string arrays that ACTION_EXPAND hands to the
	 * expander; a missing extra reads as 0.
	 */
	public static final String EXTRA_TAPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Maximum age in milliseconds of a loaded file; 0 or less disables the age check, and when the
	 * extra is absent ACTION_LOAD assumes one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name() on error and not-loaded broadcasts so receivers can tell why
	 * the request failed.
	 */
	public static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
	
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Playlist handed between this service and other classes; being static, it outlives any single
	 * service instance, and within this class it is assigned only through setCurrent.
	 */
	private static Playlist currentPlaylist = null;
	
	
	//
	// Static methods
	//
	
	// Intent to start this service with, e.g.
	//   c.startService( Shoutcastradio_1581525566_7a7607525c_PlaylistManager.createLoadIntent( c, file_name ) );
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent( ACTION_LOAD, null, c, Shoutcastradio_1581525566_7a7607525c_PlaylistManager.class );
		i.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 makes loadFile skip the staleness check, so a file of any age is
		// accepted.
		i.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return i;
	}
	
	static Playlist getCurrent() { return currentPlaylist; }
	
	static void setCurrent(Playlist cp) { currentPlaylist = cp; }
	
	/**
	 * Reads the persisted status rather than an instance field, so it answers from any
	 * ContextWrapper whether or not the service is running; expanding also counts as loading.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus s = readStatus( c );
		return ( s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING );
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return ( readStatus( c ) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus( c );
		return ( s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING );
	}
	
	
	//
	// Non-static members
	//
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by a cancel intent on the main thread and read by the worker thread in
	 * onHandleIntent; volatile makes the write visible across the two threads.
	 */
	private volatile boolean cancelRequested = false;
	/**
	 * The loader and expander of the current request stay in fields so onStartCommand and
	 * onDestroy can cancel them from the main thread.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	
	/**
	 * Assigned in onCreate, which the service lifecycle runs before any intent is handled, so the
	 * broadcast helpers can rely on it.
	 */
	private LocalBroadcastManager _lbm = null;
	
	public Shoutcastradio_1581525566_7a7607525c_PlaylistManager() { super( "Shoutcastradio_1581525566_7a7607525c_PlaylistManager" ); }
	
	/**
	 * Keeps the field used in broadcasts and the persisted copy read by the static queries in
	 * step.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		putStatus( PREF_STATUS, s );
	}
	
	private void putStatus(String key, PlaylistStatus s) {
		SharedPreferences p = getSharedPreferences( PREFS_NAME, 0 );
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString( key, s.name() );
				// commit writes synchronously, so a readStatus right after setStatus already sees
				// the new value.
				e.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException for a
	 * string that is not a constant name, so the stored value has to be a name() as putStatus
	 * writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences p = c.getSharedPreferences( PREFS_NAME, 0 );
		if (p != null && p.contains( PREF_STATUS ))
			s = PlaylistStatus.valueOf( p.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		return s;
	}
	
	/**
	 * Filename and id extras are added only when non-null, so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction( BROADCAST_ERROR );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_STATUS, status.name() );
		if (filename != null)
			i.putExtra( EXTRA_FILENAME, filename );
		if (id != null)
			i.putExtra( EXTRA_PLAYLIST_ID, id );
		_lbm.sendBroadcast( i );
	}
	
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction( BROADCAST_PLAYLIST_SAVED );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FILENAME, filename );
		_lbm.sendBroadcast( i );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		_lbm = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy() {
		// Unless a save is in progress, a running or busy loader is marked cancelled by writing
		// its state directly; a busy or running expander is cancelled as well.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isBusy()))
			loader.state = PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isBusy() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader and expander while onHandleIntent is still busy with an earlier request
		// instead of waiting its turn.
		if (intent != null && ACTION_CANCEL.equals( intent.getAction() )) {
			cancelRequested = true;
			if (loader != null)
				loader.state = PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent later treats it as a
		// no-op.
		return super.onStartCommand( intent, flags, startId );
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals( action )) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Defaults to one day
				final long age = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
				// A null or empty filename skips loading and falls through to ERROR_LOADING.
				if (filename != null && !"".equals( filename )) {
					final Playlist p = loadFile( filename, age );
					// A loader whose state is CANCELLED here is treated as a cancelled load, not
					// as a playlist that failed to load.
					if (cancelRequested || (loader != null && loader.state == PlaylistLoader.State.CANCELLED) || (expander != null && expander.isCancelled())) {
						// Cancellation is tested before the result because loadFile also returns
						// null for a cancelled load.
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else if (p != null) {
						if (p != null) {
							// Save the playlist object to a class static member to hand it off to other objects accessing this object.
							// Broadcast a message that the playlist has been loaded.
							Intent j = new Intent();
							j.setAction( BROADCAST_PLAYLIST_LOADED );
							j.addCategory( Intent.CATEGORY_DEFAULT );
							// setCurrent runs before the broadcast is sent, so a receiver calling
							// getCurrent finds this playlist.
							setCurrent( p );
							j.putExtra( EXTRA_FILENAME, filename );
							j.putExtra( EXTRA_PLAYLIST_ID, p.id );
							_lbm.sendBroadcast( j );
						}
					} else {
						// No playlist and no cancellation: the status left by loadFile, such as
						// STALE or NOT_FOUND, travels in EXTRA_STATUS.
						Intent j = new Intent();
						j.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						j.addCategory( Intent.CATEGORY_DEFAULT );
						j.putExtra( EXTRA_STATUS, status.name() );
						j.putExtra( EXTRA_FILENAME, filename );
						_lbm.sendBroadcast( j );
					}
					return;
				}
				// Reached only when the filename is null or empty.
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			if (ACTION_EXPAND.equals( action )) {
				setStatus( PlaylistStatus.EXPANDING );
				// Expansion works on the playlist left by an earlier load or expansion; with none,
				// the request ends in ERROR_EXPANDING with no id in the broadcast.
				final Playlist p1 = getCurrent();
				String ID = null;
				Playlist p2 = null;
				if (p1 != null) {
					ID = p1.id;
					final int tapesResID = intent.getIntExtra( EXTRA_TAPES_RES_ID, 0 );
					final int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// Only an empty string disables saving here; a null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfter = (!"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ));
					if (cancelRequested) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, p1.id );
						return;
					} else if (p1 != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander( p1.id, p1.baseUrl );
							if (expander != null) {
								final String[] tapes = res.getStringArray( tapesResID );
								final String[] titles = res.getStringArray( titlesResID );
								final String[] descriptions = res.getStringArray( descriptionsResID );
								final String[] trackTypes = res.getStringArray( trackTypesResID );
								// The expander starts from the current playlist's own arrays, the
								// resource arrays go to expand, and build yields the new Playlist.
								expander.items = p1.items;
								expander.titles = p1.titles;
								expander.descriptions = p1.descriptions;
								expander.trackTypes = p1.trackTypes;
								p2 = expander.expand( tapes, titles, descriptions, trackTypes ).build();
							}
						}
					}
					// Cancellation is tested first, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, ID );
					} else if (p2 != null) {
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService receives the expanded playlist, which also becomes the
						// current playlist.
						AudioService.onPlaylistExpanded( p2 );
						if (p2 != null) {
							Intent j = new Intent();
							j.setAction( BROADCAST_PLAYLIST_EXPANDED );
							j.addCategory( Intent.CATEGORY_DEFAULT );
							setCurrent( p2 );
							j.putExtra( EXTRA_PLAYLIST_ID, p2.id );
							_lbm.sendBroadcast( j );
						}
						// The save follows the expanded broadcast, so receivers learn of the
						// expansion before the save outcome.
						if (saveAfter)
							savePlaylist( p2, filename );
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, ID );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
				return;
			}
			if (ACTION_SAVE.equals( action )) {
				// savePlaylist reports ERROR_SAVING when there is no current playlist or the
				// filename is null or empty.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( getCurrent(), intent.getStringExtra( EXTRA_FILENAME ) );
				return;
			}
			if (ACTION_CANCEL.equals( action )) {
				return;
			}
		}
	}
	
	/**
	 * Returns the read playlist or null, leaving the reason in status: ERROR_LOADING on a loader
	 * error or IOException, NOT_FOUND for a missing file, STALE for an age outside the limit; a
	 * cancelled load without error returns null and keeps LOADING.
	 */
	private Playlist loadFile(String fileName, long maxAgeMillis) {
		Playlist p = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();
				loader.load( this, fileName );
				if (loader.state == PlaylistLoader.State.CANCELLED || loader.hasError()) {
					if (loader.hasError())
						setStatus( PlaylistStatus.ERROR_LOADING );
					return p;
				}
				// Age of the stored data: start 1,000,000 and timestamp 900,000 give 100,000 ms,
				// well under the one-day default of 86,400,000; a negative age means a timestamp
				// in the future and also counts as stale.
				final long loadTime = start - loader.timestamp;
				if (maxAgeMillis > 0 && (loadTime < 0 || loadTime > maxAgeMillis)) {
					setStatus( PlaylistStatus.STALE );
					return p;
				}
				p = loader.read( this );
				setStatus( PlaylistStatus.FRESH );
				// AudioService receives the playlist before onHandleIntent sets it as current and
				// broadcasts it.
				AudioService.onPlaylistLoaded( p );  // Send the playlist to AudioService.
			}
			catch (FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return p;
	}
	
	/**
	 * Wraps the playlist in a new PlaylistLoader, which replaces the loader field, and writes it
	 * under filename; success sets SAVED and broadcasts the filename, while missing input or an
	 * IOException sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean success = false;
		if (p != null && filename != null && !"".equals( filename )) {
			setStatus( PlaylistStatus.SAVING );
			loader = new PlaylistLoader( p );
			if (loader == null)
				return;
			try {
				loader.save( this, filename );
				success = true;
				setStatus( PlaylistStatus.SAVED );
				broadcastSaved( filename );
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}
}
