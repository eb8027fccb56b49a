/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from string-array resources, and saving the current playlist, with each
 * outcome sent as a local broadcast. Each step records a PlaylistStatus in a volatile field and
 * also in shared preferences under "STATUS", so the static helpers can report progress from any
 * context. A successful load or expand stores the playlist in a static field, and later expand and
 * save requests act on that field, so one of those must come first. Cancel requests are handled in
 * onStartCommand on the main thread, which sets flags that the worker checks after each step.
 */
package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * loads, expands and saves playlists in the background
 * and broadcasts the results
 */
public class Shoutcastradio_1581525563_773b5cddac_PlaylistManager extends IntentService {
	/**
	 * PREFIX is also the name of the shared preferences file that saveStatus writes and readStatus
	 * reads.
	 */
	static final String PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_773b5cddac.PlaylistManager";
	
	static public String getPrefix() { return PREFIX + "."; }
	public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILE_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLE_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTION_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPE_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so it outlives a service instance. It is written by a successful load, a successful
	 * expand, or setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist; 

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Holds the last status written to preferences; its name is the EXTRA_STATUS of error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	

	public Shoutcastradio_1581525563_773b5cddac_PlaylistManager() {
		super("Shoutcastradio_1581525563_773b5cddac_PlaylistManager");
	}

	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist. Without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent( Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Shoutcastradio_1581525563_773b5cddac_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	/**
	 * Returns null unless the file loads and is fresh enough, leaving the reason in status. The
	 * loader is kept in the field so a cancel or onDestroy can reach it.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs ) {
		Playlist playlist = null;
		
		if( (loader = new Playlist.PlaylistLoader()) != null ) {
			try {
				// The time is taken before the load, so the time spent reading does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);					
				
				if( !loader.isCancelled() && !loader.hasFailed()){
					long timediff = now - loader.timestamp;
					// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, timediff exceeds the limit, so the status is STALE and null is
					// returned. A timestamp in the future gives a negative timediff and is also
					// stale.
					if( maxAgeMilliSecs > 0 && (timediff < 0 || timediff > maxAgeMilliSecs)) {
						//'stale' - i.e. timestamp too old
						setStatus(PlaylistStatus.STALE);					
					}
					else{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);		
						
						// AudioService hears of the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist );
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}				
		}
		
		return playlist;
	}


	/**
	 * Reads the persisted status rather than the field, so any context can call it, and it gives
	 * UNKNOWN when nothing is stored yet.
	 */
	static PlaylistStatus readStatus( ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if( prefs != null && prefs.contains("STATUS")) {
			// valueOf needs an enum constant name, which saveStatus writes via name().
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
			
		
	}

	static void setCurrentPlaylist( Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * save a playlist to internal storage with specified filename
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so cancel and onDestroy see the saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if( loader != null ) {
				
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);					
					broadcastPlaylistSaved( filename);
					
					// Returning here skips the error path below; an IOException falls through to
					// it.
					return;				
										
				} catch (IOException e) {
					e.printStackTrace();						
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError( filename, null );
	}

	private void setStatus( PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", value);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus( String key, PlaylistStatus value) {
		
		SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
		if( prefs != null ) {
			Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Extras for filename and playlist id are added only when not null; status is always included.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		if( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * check to see if any playlist is currently being expanded
	 * @param ctx
	 * @return true if currently expanding, false otherwise
	 */
	static boolean isExpanding( ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * check to see if any playlist is currently being loaded or expanded
	 * @param ctx
	 * @return true if currently loading or expanding, false otherwise
	 */
	static boolean isLoading( ContextWrapper ctx) {
		// EXPANDING counts as loading here and as saving in isSaving.
		PlaylistStatus readStatus = readStatus(ctx);
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}
	 
	
	/**
	 * check to see if any playlist is currently being saved or expanded
	 * @param ctx
	 * @return true if currently saving or expanding, false otherwise
	 */
	static boolean isSaving( ContextWrapper ctx) {
		PlaylistStatus readStatus = readStatus(ctx);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		//get the broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//cancel any loading, as long as the playlist isn't being saved
		if( status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		//cancel any expanding
		if( expander != null && (expander.isPending() || expander.isExpanding()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms (one day) applies only when the extra is missing.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1L * 24L * 60L * 60L * 1000L);
				if( filename != null && !"".equals(filename)) {					
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel seen after loading wins over a playlist that did load.
					if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);					
						broadcastError(filename, null);
					}
					else if( playlist != null ) {
						//broadcast the fact that it is loaded
						
						if( playlist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id );
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The status gives the reason. It stays LOADING if the loader was
						// cancelled without throwing.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}				
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError( filename, null);
				}
				
				
			}
			else if( ACTION_EXPAND.equals(action)) {
				// Expanding always starts from currentPlaylist; when it is null, the error
				// broadcast below carries no playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				//expand the current playlist
				Playlist playlist = currentPlaylist;
				if( playlist != null ) {
					playlistId = playlist.id;
					// The four ids name string arrays that are passed together to addTracks.
					final int fileResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
					final int streamTitleResId = intent.getIntExtra(EXTRA_TITLE_RES_ID, 0);
					final int streamDescResId = intent.getIntExtra(EXTRA_DESCRIPTION_RES_ID, 0);
					final int streamTrackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPE_RES_ID, 0 );
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Resources res = null;
					
					// A cancel that arrived before expanding returns early without building
					// anything.
					if( cancelled ) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}					
					else {
						if(  playlist != null && (res = getResources()) != null ) {						
	
							if( (expander = new Playlist.PlaylistExpander( playlist.id, playlist.name)) != null ) {
								String[] files = res.getStringArray(fileResId);
								String[] titles = res.getStringArray(streamTitleResId);
								String[] descriptions = res.getStringArray(streamDescResId);
								String[] trackTypes = res.getStringArray(streamTrackTypeResId);
								
								expander.genre = playlist.genre;
								expander.homepage = playlist.homepage;
								expander.description = playlist.description;
								expander.logo = playlist.logo;
								// build gives the expanded playlist, which replaces the local one
								// for the checks below.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();							
							}
						}
					}
					
					// A cancel during expansion wins over a built playlist.
					if( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if( playlist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						if( playlist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; 
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
	
						
						// The save runs on the same worker thread, so status goes from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if( saveAfterExpanding ){
							savePlaylist( playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError( null, playlistId);
				}
			}
			else if( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled.
				savePlaylist( currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			 
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread so it takes effect while the worker is still busy
			// with an earlier intent.
			if( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				//cancel loading and expanding
				if( loader != null ) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
	    // The cancel intent still goes to super and is queued, but onHandleIntent matches no
	    // action for it.
	    return super.onStartCommand(intent, flags, startId);
	}
	

}
