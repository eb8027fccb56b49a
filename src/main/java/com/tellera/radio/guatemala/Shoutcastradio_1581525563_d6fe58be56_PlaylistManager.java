/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the volatile field and in shared preferences, so the static query helpers can read progress from
 * other components. Loading reads a file through a PlaylistLoader and can reject it as stale;
 * expanding builds a new playlist from the current one plus four string-array resources and can
 * save the result afterwards. The last loaded or expanded playlist is held in a static field that
 * SAVE and EXPAND work on. Cancel requests are acted on in onStartCommand, on the main thread,
 * before any queued work reaches onHandleIntent.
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

public class Shoutcastradio_1581525563_d6fe58be56_PlaylistManager extends IntentService {
    /**
     * Broadcast sent after a successful load, carrying the filename and the new playlist's id.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_d6fe58be56.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set from the main thread in onStartCommand and read on the worker thread, hence volatile; it
     * is checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; it is replaced only after a successful
     * load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Held in a field rather than a local so onStartCommand and onDestroy can cancel an expansion
     * that is still running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    // Values used to save status of loading performed in background and to request specific
    // loading actions.
    public static final String PLAYLIST_MANAGER_FILE = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_d6fe58be56.PlaylistManager";
    /**
     * Requests a load; the filename and maximum-age extras are read in onHandleIntent.
     */
    protected static final String LOAD_ACTION = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_d6fe58be56.PlaylistManager.action.LOAD";
    protected static final String SAVE_ACTION = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_d6fe58be56.PlaylistManager.action.SAVE";
    /**
     * Requests an expansion of currentPlaylist; it reads the four resource-id extras, the filename
     * and the save-after-expanding flag.
     */
    protected static final String EXPAND_ACTION = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_d6fe58be56.PlaylistManager.action.EXPAND";
    /**
     * Handled in onStartCommand; onHandleIntent deliberately does nothing for it.
     */
    protected static final String CANCEL_LOADING_ACTION = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_d6fe58be56.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_d6fe58be56.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_d6fe58be56.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_ACTION = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_d6fe58be56.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_SAVED_ACTION="com.tellera.radio.guatemala.Shoutcastradio_1581525563_d6fe58be56.PlaylistManager.broadcast.PLAYLIST_SAVED";   
    /**
     * Key under which the status name is written in the PLAYLIST_MANAGER_FILE preferences.
     */
    static final String STATUS_KEY="STATUS";
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public static final String STATUS_BROADCAST_INTENT_EXTRA = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
    public static final String FILENAME_BROADCAST_INTENT_EXTRA = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds; when the extra is absent onHandleIntent uses one day,
     * and a value of 0 or less disables the age check.
     */
    public static final String MAX_AGE_BROADCAST_INTENT_EXTRA = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_ID_BROADCAST_INTENT_EXTRA = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
    public static final String FILES_RES_ID_EXTRA = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra; saving after expansion also requires a non-empty filename.
     */
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    
    public Shoutcastradio_1581525563_d6fe58be56_PlaylistManager(){
    	// The string passed to super becomes the name of the IntentService worker thread.
    	super("Shoutcastradio_1581525563_d6fe58be56_PlaylistManager");    	
    }
    
    /**
     * Builds an explicit LOAD intent for this service; max age 0 makes the loaded playlist
     * acceptable however old its saved timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename){
    	Intent loadIntent = new Intent(LOAD_ACTION, null, context, Shoutcastradio_1581525563_d6fe58be56_PlaylistManager.class);
    	loadIntent.putExtra(FILENAME_BROADCAST_INTENT_EXTRA, filename);
    	loadIntent.putExtra(MAX_AGE_BROADCAST_INTENT_EXTRA, 0L);
    	return loadIntent;
    }
    
    /**
     * Loads a playlist from a file.
     * @param filename
     *            Name of the file from which to load the playlist.
     * @param playlistAgeMs
     *            Maximum accepted age of the saved playlist; 0 or less means no limit.
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long playlistAgeMs) {
    	Playlist playlist = null;
    	// Stored in the field before loading so a cancel arriving mid-load can set this loader's
    	// state to CANCELLED.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null){
    		try {
    			// Captured before the load, so age is measured from when the request started, not
    			// from when reading finished.
    			long now = System.currentTimeMillis();
    			
    			// Load playlist
    			loader.load(this, filename);
    			
    			// Do not refresh current playlist if loading has been cancelled.
    			if (loader.isCancelled()){
    				// Returns null without changing the status; onHandleIntent then sees the
    				// cancelled loader and records CANCELLED_LOADING.
    				return playlist;
    			}
    			
    			if (loader.isFailed()){
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				return playlist;
    			}
    			
    			// Check if playlist is too old
    			long playlistAge = now - loader.timestamp;
    			// Example: with playlistAgeMs 86,400,000 and a timestamp 90,000,000 ms before now,
    			// the age exceeds the limit, so STALE is set and null returned; a timestamp later
    			// than now gives a negative age and is also treated as stale.
    			if (playlistAgeMs > 0 && (playlistAge < 0 || playlistAge > playlistAgeMs)){
    				setStatus(PlaylistStatus.STALE);
    			}
    			else {	
    				playlist = loader.getPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);
    				
    				// AudioService is told before onHandleIntent replaces currentPlaylist and
    				// broadcasts the load.
    				AudioService.onPlaylistLoaded(playlist);
    			}
    		} 
    		catch (FileNotFoundException e) {
    			// Null is returned, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED carrying
    			// NOT_FOUND.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    /**
     * Gets the status last saved to the playlist manager preferences.
     * @param context Context used to retrieve the preferences
     * @return Status saved to preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
    	// Stays UNKNOWN when the key has never been written.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_FILE, 0);
		if (playlistManagerPrefs != null && playlistManagerPrefs.contains(STATUS_KEY)){
			String statusString = playlistManagerPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// The stored string must be a PlaylistStatus constant name, as saveStatus writes it;
			// any other string makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusString);
		}
    	return status;
    }
    
    public static String getPreferencesName(){
    	// Appends a dot to PLAYLIST_MANAGER_FILE; status itself is read and written under the name
    	// without the dot.
    	return PLAYLIST_MANAGER_FILE + ".";
    }
    
    /**
     * Replaces the shared playlist that later SAVE and EXPAND requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
    }
	
    /**
     * Succeeds only with a non-null playlist and a non-empty filename; any of those missing, or an
     * IOException while writing, ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename){
    	boolean playlistSaved = false;
    	if (playlist != null && filename != null && !"".equals(filename)){
    		setStatus(PlaylistStatus.SAVING);
    		// The loader field is reassigned so cancellation can reach the saving loader;
    		// onDestroy leaves it alone while the status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null){
    			try {
    				loader.save(this, filename);
    				playlistSaved = true;
    				setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(filename);
    			}
    			catch (IOException e){
    				e.printStackTrace();
    			}
    		}
    	}
    	if (!playlistSaved){
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }

    /**
     * Updates the field used by broadcasts and also persists it, so isLoadingOrExpanding and the
     * other static checks see the same value.
     */
    private void setStatus(PlaylistStatus status){
    	this.status = status;
    	saveStatus(STATUS_KEY, status);
    }
	
	private void broadcastPlaylistSaved(String filename){
		Intent message = new Intent();
		message.setAction(PLAYLIST_SAVED_ACTION);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(FILENAME_BROADCAST_INTENT_EXTRA, filename);
		broadcastManager.sendBroadcast(message);
	}
	
	/**
	 * Receivers can tell the failure apart by the status name, which is always included; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent message = new Intent();
		message.setAction(ERROR_ACTION);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(STATUS_BROADCAST_INTENT_EXTRA, status.name());
		if (filename != null){
			message.putExtra(FILENAME_BROADCAST_INTENT_EXTRA, filename);
		}
		if (playlistId != null){
			message.putExtra(PLAYLIST_ID_BROADCAST_INTENT_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(message);
	}
    
    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }
    
    /**
     * commit writes synchronously before returning; the callers here run on the IntentService
     * worker thread.
     */
    private void saveStatus(String key, PlaylistStatus newStatus){
		SharedPreferences playlistManagerPrefs = getSharedPreferences(PLAYLIST_MANAGER_FILE, 0);
		if (playlistManagerPrefs != null){
			SharedPreferences.Editor preferencesEditor = playlistManagerPrefs.edit();
			if (preferencesEditor != null){
				preferencesEditor.putString(key, newStatus.name());
				preferencesEditor.commit();
			}
		}
    }
    
    /**
     * Checks if its being expanded.
     * 
     * @param context
     *            Context used to retrieve the status of the playlist manager.
     * @return true if its being expanded, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
    	// Reads the persisted status, so the result reflects the last setStatus call in any
    	// instance of this service.
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if there is a task loading or expanding.
     * 
     * @param context
     *            Context used to retrieve the status of the playlist manager.
     * @return true if there is a task loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }	
    
    /**
     * Checks if there is a task saving or expanding.
     * 
     * @param context
     *            Context used to retrieve the status of the playlist manager.
     * @return true if there is a task saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
    	
        super.onCreate(); 
        // Every broadcast helper uses this manager, so it must be obtained here before any intent
        // is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Marks an active load or save as cancelled when the service is torn down, except while
    	// the status is SAVING so a save in progress is left to finish.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())){
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// A pending or running expansion is cancelled so its result is not published after
    	// destruction.
    	if (expander != null && (expander.isRunning() || expander.isPending())){
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is recorded first so isLoadingOrExpanding reports true for the whole
                // request, including the filename check below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_BROADCAST_INTENT_EXTRA);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long fileAge = intent.getLongExtra(MAX_AGE_BROADCAST_INTENT_EXTRA, 24 * 60 * 60 * 1000);
                // A missing or empty filename fails fast with ERROR_LOADING and an error
                // broadcast, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, fileAge);

                // Do not refresh current playlist if loading has been cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null) {
                	if (playlist != null){
                    	Intent message = new Intent();
                    	message.setAction(PLAYLIST_LOADED_ACTION);
                    	message.addCategory(Intent.CATEGORY_DEFAULT);
                    	// currentPlaylist is replaced before the broadcast so receivers calling
                    	// getCurrentPlaylist see the new playlist.
                    	currentPlaylist = playlist;
                    	message.putExtra(FILENAME_BROADCAST_INTENT_EXTRA, filename);
                    	message.putExtra(PLAYLIST_ID_BROADCAST_INTENT_EXTRA, playlist.id);
                    	broadcastManager.sendBroadcast(message);
                    }
                }
                else {
                	// The status carried here is the one loadPlaylist left, such as STALE,
                	// NOT_FOUND or ERROR_LOADING.
                	Intent message = new Intent();
                	message.setAction(PLAYLIST_NOT_LOADED_ACTION);
                	message.addCategory(Intent.CATEGORY_DEFAULT);
                	message.putExtra(STATUS_BROADCAST_INTENT_EXTRA, status.name());
                	message.putExtra(FILENAME_BROADCAST_INTENT_EXTRA, filename);
                	broadcastManager.sendBroadcast(message);
                }
            } 
            else if (EXPAND_ACTION.equals(action)) {
                // EXPANDING is persisted first so isExpanding and isSavingOrExpanding report it
                // while the work runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    // A missing resource id extra defaults to 0, which is not a valid resource id,
                    // so getStringArray would throw; callers must supply all four.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_BROADCAST_INTENT_EXTRA);
    				// A null filename passes this check, but savePlaylist then rejects it and
    				// reports ERROR_SAVING.
    				boolean mustSave = !"".equals(filename)
    						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
    				
                    if (!cancelled){
                    	if (oldPlaylist != null){
                    		Resources res = getResources();
                    		if (res != null) {
                    			// The expander keeps the old id and name, and the copied title,
                    			// author, description and version carry the old metadata into the
                    			// expanded playlist.
                    			expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                    			if (expander != null) {
                    				String[] files = res.getStringArray(filesResId);
                    				String[] titles = res.getStringArray(titlesResId);
                    				String[] descriptions = res.getStringArray(descriptionsResId);
                    				String[] trackTypesNames = res.getStringArray(trackTypesResId);
                    				expander.title = oldPlaylist.title;
                    				expander.author = oldPlaylist.author;
                    				expander.description = oldPlaylist.description;
                    				expander.version = oldPlaylist.version;
                    				// The four arrays are passed to expand in the same order they
                    				// were read; build then produces the new playlist.
                    				playlist = expander.expand(files, titles, descriptions,
                    						trackTypesNames).build();
                    			}
                    		}
                    	}
                    }
                    else {
                    	// A cancel that arrived before expansion started ends the request without
                    	// touching resources.
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    
                    // Do not refresh current playlist if loading has been cancelled.
                    if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, oldPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	
                    	// AudioService learns of the expanded playlist before currentPlaylist is
                    	// replaced and the broadcast goes out.
                    	AudioService.onPlaylistExpanded(playlist);
                    	
                    	if (playlist != null){
                        	Intent message = new Intent();
                        	message.setAction(PLAYLIST_EXPANDED_ACTION);
                        	message.addCategory(Intent.CATEGORY_DEFAULT);
                        	currentPlaylist = playlist;
                        	message.putExtra(PLAYLIST_ID_BROADCAST_INTENT_EXTRA, playlist.id);
                        	broadcastManager.sendBroadcast(message);
                        }
                    	// Saving runs after the EXPANDED broadcast, so the persisted status then
                    	// moves on to SAVING and then SAVED or ERROR_SAVING.
                    	if (mustSave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                	// With no current playlist there is nothing to expand, so the error broadcast
                	// carries neither filename nor playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_BROADCAST_INTENT_EXTRA);
                // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL_LOADING_ACTION.equals(action)){
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel loading now because onHandleIntent will be called only after the current
        // loading is finished, which can take ages, so we have no time to wait.
        if (intent != null){
    		final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, so the flags reach the loader
            // and expander even while onHandleIntent is busy with earlier work.
            if (CANCEL_LOADING_ACTION.equals(action)) {
            	cancelled = true;
            	if (loader != null){
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null){
            		expander.cancel();
            	}
            	// Requests the service stop; onDestroy then runs its own cancellation checks.
            	stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, so a CANCEL intent also reaches
        // that method, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }    

}
