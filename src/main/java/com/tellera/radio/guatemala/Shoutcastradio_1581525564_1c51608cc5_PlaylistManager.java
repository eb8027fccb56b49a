package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands, saves, or cancels loading or expanding a playlist in an IntentService.
 */
public class Shoutcastradio_1581525564_1c51608cc5_PlaylistManager extends IntentService
{
	// Current playlist that was most recently loaded or expanded
	private static Playlist currentPlaylist = null;
	
	/**
	 * These action strings are matched with equals() in onHandleIntent, so senders must use these
	 * constants rather than retyped copies.
	 */
	public static final String ACTION_LOAD = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_1c51608cc5.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_1c51608cc5.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_1c51608cc5.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_1c51608cc5.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions are private, so receivers elsewhere have to match these exact strings.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_1c51608cc5.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_1c51608cc5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_1c51608cc5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_1c51608cc5.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_1c51608cc5.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the action strings. Senders and readers must share
	 * these constants.
	 */
	public static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Current status of this service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Whether we've been cancelled
	private volatile boolean cancelled;
	
	// Loader and expander that are used to actually do the work
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	// Broadcast manager to send broadcasts with
	private android.support.v4.content.LocalBroadcastManager broadcaster = null;

	public Shoutcastradio_1581525564_1c51608cc5_PlaylistManager() {
        super("Shoutcastradio_1581525564_1c51608cc5_PlaylistManager");
    }
	
	/**
	 * Create an intent to load a playlist from the given filename.
	 * 
	 * @param context		Context to use
	 * @param filename		Filename to load
	 * @return				An intent to load a playlist
	 */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Shoutcastradio_1581525564_1c51608cc5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a load started from
		// this intent never reports STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// This is the same preferences file that putStatus writes. valueOf throws
    	// IllegalArgumentException if the stored string is not a current PlaylistStatus constant
    	// name, for example after a constant is renamed.
    	SharedPreferences prefs = context.getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525564_1c51608cc5.PlaylistManager", 0);
    	if ( prefs != null && prefs.contains("STATUS") ) {
    		String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusStr);
    	}
    	return status;
    }
    
    /**
     * This is the preferences file name with a trailing dot added.
     */
    public static String getPreferenceKeyPrefix() {
    	return "com.tellera.radio.guatemala.Shoutcastradio_1581525564_1c51608cc5.PlaylistManager.";
    }
    
    /**
     * Return the most-recently loaded or expanded playlist.
     * 
     * @return Most-recently loaded or expanded playlist
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Set the current playlist to save for future broadcasts.
     */
    static void setCurrentPlaylist(Playlist pl) {
    	// The field is static, so it outlives individual service instances within the process.
    	currentPlaylist = pl;
    }
    
    /**
     * This reads the last persisted status, not whether a worker is actually running right now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING
    		|| status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING
    		|| status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	// Create a broadcast manager to send broadcasts with
    	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// A loader in use for saving is not cancelled, so an in-progress save is not marked
    	// CANCELLED. A pending or running expander is always cancelled.
    	if ( status != PlaylistStatus.SAVING
    			&& loader != null && (loader.isPending() || loader.isRunning()) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			
		if ( expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel(); }
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {	
    	// Null intents are ignored and leave the status unchanged.
    	if ( intent == null ) return;
    	
    	final String action = intent.getAction();
    	
    	if ( ACTION_LOAD.equals(action) ) {
    		setStatus(PlaylistStatus.LOADING);
    		
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// The 86,400,000 ms (24 hour) default applies only when the extra is absent.
    		// createLoadIntent always puts 0.
    		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    		
    		// A null or empty filename is reported as ERROR_LOADING. When it is null, the error
    		// broadcast carries no filename.
    		if ( filename == null || "".equals(filename) ) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
    		// Try to load the playlist specified
    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    		// Check if we were cancelled
        	if ( cancelled
    			|| (loader != null && loader.isCancelled())
    			|| (expander != null && expander.isCancelled()) ) {
    			// Cancellation wins over a successful load, so a playlist loaded just before the
    			// cancel is discarded. The expander field lives across intents in one service
    			// instance, so a cancelled earlier expander also makes this load report
    			// CANCELLED_LOADING.
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return; }    		
    		
    		// Null means loadPlaylist set the reason (STALE, NOT_FOUND, ERROR_LOADING). The
    		// broadcast carries whichever status is current.
    		if ( playlist == null ) {
    			broadcastPlaylistNotLoaded(filename);
    			return; }
    		
    		broadcastPlaylistLoaded(playlist, filename);
    	} else if ( ACTION_EXPAND.equals(action) ) {
    		setStatus(PlaylistStatus.EXPANDING);
			// Work on a local copy so that a setCurrentPlaylist call during expansion cannot swap
			// the playlist partway through.
			Playlist currentPlaylistCopy = currentPlaylist;
			if ( currentPlaylistCopy == null ) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return; }
			
    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		
			String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// A null filename passes this check. If the flag is set, savePlaylist then reports
    		// ERROR_SAVING.
    		boolean saveAfterExpanding = !"".equals(filename)
    				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// A cancel reports once and returns here
			Playlist expanded = null;
			// Once set by onStartCommand, the cancelled flag is never reset for this service
			// instance.
			if ( cancelled ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, currentPlaylistCopy.id);
				return;
			} else if ( currentPlaylistCopy != null ) {
				Resources resources = getResources();
				if ( resources != null ) {
					expander = new Playlist.PlaylistExpander(
							currentPlaylistCopy.id,
							currentPlaylistCopy.title);
					if ( expander != null ) {
						// All four resource ids are required. A missing extra defaults to 0, which
						// getStringArray rejects with Resources.NotFoundException.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expander starts from only id and title, so the remaining metadata is
						// copied over.
						expander.webUrl = currentPlaylistCopy.webUrl;
						expander.fileDateLong = currentPlaylistCopy.fileDateLong;
						expander.fileDate = currentPlaylistCopy.fileDate;
						expander.autoArt = currentPlaylistCopy.autoArt;
						
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked after expand() because cancel() can arrive from onStartCommand on the main
			// thread while expansion runs.
			if ( expander != null && expander.isCancelled() ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, currentPlaylistCopy.id);
    			return; }
			
    		if ( expanded == null ) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, currentPlaylistCopy.id);
    			return; }
    		
    		setStatus(PlaylistStatus.EXPANDED);
    		// AudioService receives the expanded playlist. The broadcast that
    		// follows replaces the current playlist with the expanded one.
    		AudioService.onPlaylistExpanded(expanded);
    		broadcastPlaylistExpanded(expanded);
    		
    		// The save runs after the EXPANDED broadcast, so receivers see EXPANDED before the
    		// status moves to SAVING.
    		if ( saveAfterExpanding )
    			savePlaylist(expanded, filename);
    	} else if ( ACTION_SAVE.equals(action) ) {
    		setStatus(PlaylistStatus.SAVING);
			// This saves whatever playlist is current when the intent is handled. A null playlist
			// yields ERROR_SAVING.
			savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
    	} else if ( ACTION_CANCEL.equals(action) ) {
    		// Cancelling is handled in onStartCommand
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if ( intent != null
    			&& ACTION_CANCEL.equals(intent.getAction()) ) {
    		// onStartCommand runs on the main thread before the intent is queued, so a cancel
    		// takes effect while onHandleIntent is busy. The CANCEL intent itself does nothing
    		// when it is handled.
    		cancelled = true;
	    		
	    		if ( loader != null ) { 
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
	    		if ( expander != null ) {
	    			expander.cancel(); }
	    		// Stopping the service leads to onDestroy, which cancels any loader or expander
	    		// that is still pending or running.
	    		stopSelf();
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Broadcast that the current playlist has been loaded.
     * 
     * @param playlist	The playlist that has been loaded
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    	// Make sure we have a playlist to broadcast
    	if ( playlist == null ) return;
    	
    	// Create an intent for the broadcast
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	// The current playlist is set before sending so that receivers calling getCurrentPlaylist
    	// see this playlist.
    	setCurrentPlaylist(playlist);
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	
	    	broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Broadcast that the current playlist could not be loaded.
     * 
     * @param filename	Filename of the playlist to load
     */
    private void broadcastPlaylistNotLoaded(String filename) {
    	// Create an intent for the broadcast
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	// This carries the reason that loadPlaylist set, e.g. STALE or NOT_FOUND.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	intent.putExtra(EXTRA_FILENAME, filename);
    	
    	broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Broadcast that the current playlist has been expanded.
     * 
     * @param playlist	The playlist that has been expanded
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
    	// Make sure we have a playlist to broadcast
    	if ( playlist == null ) return;
    	
    	// Create an intent for the broadcast
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	setCurrentPlaylist(playlist);
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	
	    	broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Broadcast that the current playlist has been saved.
     * 
     * @param filename	The playlist filename that was saved
     */
    private void broadcastPlaylistSaved(String filename) {
    	// Create an intent for the broadcast
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	intent.putExtra(EXTRA_FILENAME, filename);
    	
    	broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Broadcast that an error has occurred.
     * 
     * @param filename		The filename that caused the error (if any)
     * @param playlistID	The ID of the playlist that caused the error (if any)
     */
    private void broadcastError(String filename, String playlistID) {
    	// Create an intent for the broadcast
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	// Receivers tell error kinds apart by the status. Filename and playlist id are added only
    	// when non-null.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	
    	if ( filename != null ) {
    		intent.putExtra(EXTRA_FILENAME, filename); }
    	if ( playlistID != null ) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistID); }
    	
    	broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Load a playlist from the specified filename.
     * 
     * If an error occurs, it will be
     * available from the $status property.
     * 
     * @param filename			Filename of the playlist to load
     * @param maxAgeMillisecs	Max age in milliseconds above which the playlist is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if ( loader == null ) return null;
    	
    	try {
	    	// The time is taken before loading, so load time does not count toward age. With a max
	    	// age of 86,400,000 and a file 25 hours old, age is 90,000,000, which exceeds the max
	    	// age, so the result is STALE. A negative age (file time in the future) also counts as
	    	// stale.
	    	long now = System.currentTimeMillis();
	    	loader.load(this, filename);
	    	// Cancelled loads return null without changing the status; failed loads set ERROR_LOADING.
	    	if ( loader.isCancelled() || loader.hasFailed() ) {
	    		if ( loader.hasFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
	    		return null; }
	    	
	    	// Make sure that playlist is fresh (not stale)
	    	long age = now - loader.fileTime;
	    	if ( maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs) ) {
	    		setStatus(PlaylistStatus.STALE);
	    		return null;
	    	}
	    	
	    	playlist = loader.getPlaylist(this);
	    	setStatus(PlaylistStatus.FRESH);
	    	// AudioService is notified only about fresh playlists.
	    	AudioService.onPlaylistLoaded(playlist);
    	} catch (FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	
    	return playlist;
    }
    
    /**
     * Save the playlist to a file with the specified filename.
     * @param playlist	The playlist to save
     * @param filename	The name of the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A missing playlist or filename is reported as ERROR_SAVING, with the filename included
    	// when it is non-null.
    	if ( playlist == null || filename == null || "".equals(filename) ) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return; }
    	
    	setStatus(PlaylistStatus.SAVING);
    	// This replaces the loader field. onDestroy leaves it uncancelled while the status is
    	// SAVING.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if ( loader == null ) return;
    	
    	try {
    		loader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
    		broadcastPlaylistSaved(filename);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * Set the status of this service.
     * 
     * @param status	The new status to set
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// Every change is persisted with commit() on the worker thread, so readStatus sees it
    	// immediately. The result of commit() is ignored.
    	putStatus("STATUS", status);
    }
    
    /**
     * Save the PlaylistStatus enum for later retrieval.
     * 
     * @param value		Preference key to save the status under
     * @param status	The status to save
     */
    private void putStatus(String value, PlaylistStatus status) {
    	// Save in shared preference
    	SharedPreferences prefs = getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525564_1c51608cc5.PlaylistManager", 0);
    	if ( prefs != null ) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if ( editor != null ) {
    			// The key must match the "STATUS" key read by readStatus.
    			editor.putString(value, status.name());
    			editor.commit();
    		}
    	}
    }
}
