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
 * Service for managing loading, expanding and saving of playlists.
 * 
 * Intents are handled one at a time on the worker thread of the IntentService. 
 * 
 * A CANCEL intent is handled in onStartCommand(), which cancels the currently running load or expand operation
 * and stops the service.
 * 
 * Results are reported through local broadcasts.
 */
public class Shoutcastradio_1581525571_282f1e0172_PlaylistManager extends IntentService {
  
  /**
   * Current status for the service. Only one operation can run concurrently, so we can use this for the overall status.
   */  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Used only to build ACTION_PREFIX, so the action strings and this prefix can never drift apart.
   */
  public static String getActionPrefix() {
    return "com.tellera.radio.guatemala.Shoutcastradio_1581525571_282f1e0172.PlaylistManager.";
  }
  /**
   * Static fields initialise in source order, so this must stay above every constant built from
   * it; moved below them, they would begin with "null".
   */
  private static final String ACTION_PREFIX = getActionPrefix();
  
  // actions for this service
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // actions broadcast by this service
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";  
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; 
  
  // extras for incoming actions
  private static final String EXTRA_PREFIX = "com.tellera.radio.guatemala.PlaylistManager.extra.";
  /**
   * Extras use EXTRA_PREFIX, not ACTION_PREFIX, so senders and receivers must share these
   * constants rather than rebuild the strings.
   */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING"; 
   
  // extras for outgoing broadcasts from this service
  private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";  
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
  
  private static final String PREF_KEY_STATUS = "STATUS";
  
  // name of the preferences file holding the last status
  private static final String PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_282f1e0172.PlaylistManager";
  
  // default max age of the local copy of a playlist
  static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
  
  /**
   * loader instance used to load the current playlist from a file or to save a playlist to a file.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  /**
   *  Keep a reference to the currently active expander so that it can be cancelled if necessary. 
   */
  private volatile Playlist.PlaylistExpander expander;
  
  // local broadcaster for the results
  private LocalBroadcastManager broadcaster;
  
  /**
   * Set to true when this service is cancelled.
   */
  private volatile boolean cancelled;
  
  /**
   * Current loaded and expanded playlist.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Creates an IntentService. Invoked by your subclass's constructor.
   
   */
  public Shoutcastradio_1581525571_282f1e0172_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Shoutcastradio_1581525571_282f1e0172_PlaylistManager");
  }
  
  /**
   * Create a new LOAD intent for the given file.
   * The local playlist is loaded regardless of its age.  
   * @param context
   * @param filename
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581525571_282f1e0172_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Must be a long (0L): getLongExtra ignores an int extra and falls back to the 24-hour
    // default. 0 loads the file whatever its age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any intent is handled, since every broadcast below goes through it.
    broadcaster = LocalBroadcastManager.getInstance(this);    
  }  
    
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A CANCEL intent cancels the currently executing operation.
    if (intent != null) {
      String action = intent.getAction();
      // CANCEL is acted on here, on the main thread, because a queued intent would wait behind the
      // very operation it should stop. The flag is never reset, so every later intent in this
      // instance sees it.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // signal playlist loading that we are being cancelled
        }
        if (expander != null) {
          expander.cancel(); // signal playlist expanding that we are being cancelled
        }
        stopSelf();
      }    
    }
    // CANCEL intents are still queued by super; onHandleIntent treats them as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Signal that we're being destroyed.
   */
  @Override
  public void onDestroy() {
    // we can't stop a save operation that is in progress
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // signal playlist loading that we are being cancelled
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel(); // signal playlist expanding that we are being cancelled
    }  
    
    // Cancel signals go out before super, which shuts down the worker.
    super.onDestroy();
  }
  
  /**
   * Process a playlist manager Intent: LOAD, EXPAND or SAVE.
   * 
   * Note this is called asynchronously from a queue.  
   * Only one of these will be running at any time.
   * 
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent == null) {
      return;
    }

    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Stored before work starts so isLoadingOrExpanding, which reads the saved preference,
      // reports LOADING for the whole load.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Without this extra the default applies: 24 * 60 * 60 * 1000 = 86,400,000 ms, which still
      // fits in an int before widening.
      long maxAgeMilliseconds = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      Playlist playlist = null;
      // don't try and load with no filename
      if (filename != null && !"".equals(filename)) {
        playlist = loadPlaylist(filename, maxAgeMilliseconds);
      }else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      // only update the current playlist if we haven't been cancelled
      if (cancelled || (loader != null  && loader.isCancelled()) || (this.expander != null && expander.isCancelled())) {
        // A playlist read before cancellation is dropped and currentPlaylist keeps its previous
        // value.
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null) {
        if (playlist != null) {
          Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Static, so it outlives this service instance; later EXPAND or SAVE intents, even in a
          // new instance, act on it.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      }else {
        Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status left by loadPlaylist, e.g. STALE or NOT_FOUND.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
      }
    }else if (ACTION_EXPAND.equals(action)) {  
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      // This local shadows the static field; the qualified assignment further down is what updates
      // the static.
      Playlist currentPlaylist = getCurrentPlaylist();
      if(currentPlaylist != null){
        String currentPlaylistId = currentPlaylist.id;
        boolean saveAfterExpanding = false;
        // 0 is never a valid resource id and getStringArray(0) throws, so callers must supply all
        // four ids.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns off saving after expansion.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
        // only expand the current playlist if we haven't been cancelled
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        } else if (currentPlaylist != null) {
          // expand the current playlist
          Resources resources = getResources();
          if (resources != null) {
            // Stored in the field before expand() runs so onStartCommand and onDestroy can cancel
            // it mid-expansion.
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
            if (expander != null) {
              String[] trackFileNames = resources.getStringArray(filesResId);
              String[] trackTitles = resources.getStringArray(titlesResId);
              String[] trackDescriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.creator = currentPlaylist.creator;
              expander.info = currentPlaylist.info;
              expander.annotation = currentPlaylist.annotation;
              expander.image = currentPlaylist.image;
              playlist = expander.setTracks(trackFileNames, trackTitles, trackDescriptions, trackTypes).expand();
            }
          }
        }
        // Checked after expand() returns, so a cancelled result is discarded even when non-null.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistId);
          return;
        }
        if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            // broadcast this event               
            Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Qualified to reach the static field past the local of the same name.
            Shoutcastradio_1581525571_282f1e0172_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);  
            broadcaster.sendBroadcast(broadcastIntent);
          }          
          // Save the playlist if necessary
          if (saveAfterExpanding) {
            // Runs after the EXPANDED broadcast; the saved status then moves on to SAVED or
            // ERROR_SAVING.
            savePlaylist(playlist, filename);
          }        
        }else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylistId);
          return;
        }    
      }else{
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      
    }else if (ACTION_SAVE.equals(action)){
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saves the static playlist; if none is loaded this reports ERROR_SAVING.
      savePlaylist(currentPlaylist, filename);
    }else if (ACTION_CANCEL.equals(action)) {
      // Nothing to do here, cancelling is handled in onStartCommand().
    }
  }

  /**
   * Save the supplied playlist to a file. 
   * @param playlist
   * @param filename - a null or empty filename is reported as an error
   */
  private void savePlaylist(Playlist playlist, String filename) {
    Playlist.PlaylistLoader playlistWriter = null;
    if (playlist != null && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the loader field so onDestroy, seeing SAVING, leaves this write running.
      loader = new Playlist.PlaylistLoader(playlist);
      playlistWriter = loader;
      if (playlistWriter == null) {
        return;
      }else {
        try {
          if (playlistWriter != null) {
            playlistWriter.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
          }
        }catch (IOException e) {
          e.printStackTrace();
        }
      }
    }    
    // Reached for a null playlist, a null or empty filename, or an IOException from save.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Returns the current and expanded playlist, or null if not currently loaded.
   * @return
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
   
  /**
   * Try to load a local playlist. 
   * 
   * @param filename for the playlist
   * @param maxAgeMilliseconds - pass 0 to load the local file regardless of the age; 
   * otherwise a playlist older than this is reported as stale and not loaded.
   * 
   * @return the loaded playlist, or null if it was not loaded
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    // Replaces any earlier loader, so cancellation only ever targets the latest load or save.
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {      
      try {
        // Age is measured against the time before opening. With the default max age, a file
        // modified 25 h ago gives age 90,000,000 > 86,400,000, so STALE.
        long now = System.currentTimeMillis();        
        // Cancellation and failure are reported through loader state, not exceptions; both leave
        // playlist null.
        loader.open(this, filename);
        // only read the playlist if opening it was neither cancelled nor failed
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.lastModified;
          // a max age of 0 loads the local playlist regardless of age        
          if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
            setStatus(PlaylistStatus.STALE);          
          }else{
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }catch (FileNotFoundException fnf) {
        // This catch must stay ahead of the IOException catch; as its subclass it would otherwise
        // be unreachable and fail to compile.
        setStatus(PlaylistStatus.NOT_FOUND);
      }catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }      
    }
    return playlist;
  }
  
  /**
   * Sets the current status and saves it to the preferences.
   * @param status
   */
  private void setStatus(PlaylistStatus status) {
    // Volatile field: written on the worker thread, read by onDestroy on the main thread.
    this.status = status;
    saveStatus(PREF_KEY_STATUS, status);
    
  }
  
  /**
   * Save the current status to Preferences.
   * 
   * @param statusKey
   * @param status
   */
  private void saveStatus(String statusKey, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(statusKey, status.name());
        // commit() writes synchronously, so getSavedStatus in another component sees the new value
        // at once; this runs on the worker thread, not the main one.
        editor.commit();
      }
    }
  }
  
  static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    // The value outlives the process, so after the process dies mid-operation it can still read
    // LOADING, EXPANDING or SAVING.
    if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
      // Stored as the enum name; valueOf throws IllegalArgumentException if a saved name no longer
      // matches a PlaylistStatus constant.
      status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING ? true : false;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getSavedStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getSavedStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
  }
  
  /**
   * Broadcast the playlist having been saved.
   * Attaches a filename as an extra to indicate which playlist has been saved.    
   * @param filename
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcastIntent);
  }
  
  /**
   * Broadcast the currently set status as an error, with an optional filename and playlist id.
   * @param filename
   * @param message the playlist id
   */
  private void broadcastError(String filename, String message) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the status field, so callers must call setStatus before this.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (message != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, message);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }
}
