/*
 * Runs playlist operations, one intent at a time, on the IntentService worker thread:
 * onHandleIntent dispatches load, expand and save requests to loadPlaylist, the expander and
 * savePlaylist. Each step records its progress through setStatus, which updates the volatile field
 * and persists the value to shared preferences, so the static isLoading, isSaving and isExpanding
 * queries work from any context, even when the service is not running. Results go out as local
 * broadcasts through the broadcaster created in onCreate. The static currentPlaylist is shared
 * state: a successful load or expand replaces it, and expand and save read it. A cancel intent is
 * intercepted in onStartCommand on the main thread, so it can stop the loader or expander that the
 * worker thread is using.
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

/**
 * PlaylistManager. This class manages the current playlist and performs different operations on it,
 * like 'loading' a playlist from a file, 'expanding' a playlist with the tracks listed in string array
 * resources or 'saving' a playlist to a local file. An operation can be started through an intent using the
 * 'startService()' method. PlaylistManager runs the operations on its own worker thread, so UI thread
 * operations are not blocked. Results are reported through local broadcasts.
 */
public class Shoutcastradio_1581525572_3bc599c108_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a single service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist; expand uses it as its base and save writes it out.
   */
  private static Playlist currentPlaylist;
  /**
   * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
   * hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by an ACTION_CANCEL intent in onStartCommand and checked by the load and expand
   * branches.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last setStatus call; the error and not-loaded broadcasts report its name as
   * EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
  /**
   * Assigned in onCreate, so every broadcast helper relies on onCreate having run first.
   */
  private LocalBroadcastManager broadcaster;
  
  // Name of the shared preferences file where the status is stored
  private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525572_3bc599c108.PlaylistManager";

  // Broadcast identifiers for the different events supported by the service 
  public  static final String BROADCAST_PREFIX = PLAYLIST_MANAGER_PREFS_NAME + "."; 
  /**
   * LOADED carries filename and playlist id, SAVED carries filename, EXPANDED carries playlist id,
   * NOT_LOADED carries status and filename, and ERROR carries status plus filename or playlist id
   * when known.
   */
  public  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
  public  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
  public  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public  static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
  
  // Extras for broadcast events
  public  static final String EXTRA_PREFIX = "com.tellera.radio.guatemala.PlaylistManager.extra.";
  /**
   * EXTRA_FILENAME is read from incoming intents as well as put on outgoing broadcasts.
   */
  public  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  // PlaylistManager can be started from an intent with any of these actions. 
  public  static final String ACTION_PREFIX  = BROADCAST_PREFIX + "action."; 
  /**
   * CANCEL is acted on in onStartCommand; the other three are handled in onHandleIntent.
   */
  public  static final String ACTION_LOAD   = ACTION_PREFIX + "LOAD";
  public  static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  public  static final String ACTION_SAVE   = ACTION_PREFIX + "SAVE";
  public  static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

  // Extras for intents
  public  static final String INTENT_EXTRA_PREFIX = EXTRA_PREFIX;  
  /**
   * When absent, loads use the one-day default; a value of 0 or below turns the age check off.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  /**
   * These four are resource ids of string arrays that feed the expander; each defaults to 0 when
   * absent, so an expand request needs all four set.
   */
  private static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  /**
   * Checked together with the filename: saving after expanding happens only if this flag is true
   * and the filename is not "".
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";  
  
  // Default maximum age of a loaded playlist file (one day)
  private static final long DEFAULT_MAX_LIVE_TIME_MILLISECS = 86400000L;

  /**
   * Key under which setStatus stores the status name in the preferences file.
   */
  private static final String STATUS_FIELD_ID   = "STATUS";

  public Shoutcastradio_1581525572_3bc599c108_PlaylistManager() 
  {
    // The name given to super is the name IntentService uses for its worker thread.
    super("Shoutcastradio_1581525572_3bc599c108_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581525572_3bc599c108_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 skips the age check in loadPlaylist, so a saved file loads however old it
    // is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }
  
  /**
   * Loads a playlist from a file, unless it is older than the given maximum age (a non-positive age means no limit).
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    try
    {
      if (loader != null)
      {
        // The clock is read before opening the file, so the age is measured against the moment the
        // load started.
        long currentMillis = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // For example, with a maximum of 86400000 and a file saved 90000000 ms earlier, the age
          // exceeds the limit and the status becomes STALE. A saved time in the future gives a
          // negative age and is also STALE. In both cases the method returns null.
          long ageMillis = currentMillis - loader.savedAtMillis;
          if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs))
            setStatus(PlaylistStatus.STALE);
          else {
            // On success the status becomes FRESH and AudioService is told before the caller
            // broadcasts the result.
            playlist = loader.load(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
    }
    catch (FileNotFoundException e)
    { 
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    { 
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
    
  /**
   * Reads the persisted status rather than the instance field, so it works without a running
   * service; it returns UNKNOWN if no status has ever been written.
   */
  static PlaylistStatus readStatus(ContextWrapper c)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = c.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(STATUS_FIELD_ID))
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_FIELD_ID, PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  public static String getPrefix()
  {
    // Yields the same string as BROADCAST_PREFIX.
    return PLAYLIST_MANAGER_PREFS_NAME + ".";
  }
  
  static void setCurrentPlaylist(Playlist p)
  {
    currentPlaylist = p;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean success = false;
    // A null playlist, a null filename or an empty filename skips the save and falls through to
    // ERROR_SAVING with an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
        
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        success = true;
      }
      catch (IOException e)
      {
        // A failed write is only printed here; success stays false, so the block below reports
        // ERROR_SAVING.
        e.printStackTrace();
      }
    }
    if (!success)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  private void setStatus(PlaylistStatus status)
  {
    // The field and the stored value are updated together, so broadcastError and readStatus agree
    // on the latest status.
    this.status = status;
    saveStatus(STATUS_FIELD_ID, status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void saveStatus(String id, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
    SharedPreferences.Editor editor = (prefs != null)? prefs.edit() : null;
    if (editor != null)
    {
      editor.putString(id, status.name());
      // commit writes synchronously on the worker thread, so a readStatus call made after
      // setStatus returns already sees the new value.
      editor.commit();
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers tell failure causes apart by this status (for example CANCELLED_LOADING or
    // ERROR_SAVING), so callers set the status before broadcasting.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper c)
  {
    // Reads the persisted status, so the answer reflects the last operation even after the service
    // has stopped.
    return (readStatus(c) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoading(ContextWrapper c)
  {
    PlaylistStatus status = readStatus(c); 
    // EXPANDING counts as loading here and as saving in isSaving, so both return true during an
    // expand.
    return ((status == PlaylistStatus.LOADING) || 
            (status == PlaylistStatus.EXPANDING));
  }
  
  static boolean isSaving(ContextWrapper c)
  {
    PlaylistStatus status = readStatus(c); 
    return ((status == PlaylistStatus.SAVING) || 
            (status == PlaylistStatus.EXPANDING));
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader's state is left as it is; a pending or running
    // expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null && (loader.isPending() || loader.isRunning()))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      Playlist playlist = null;
      final String action = intent.getAction();
  
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored before the filename is checked, so isLoading is true for the whole
        // load.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing max-age extra falls back to the one-day default, unlike createLoadIntent,
        // which passes 0.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_LIVE_TIME_MILLISECS);
        if (filename != null && !"".equals(filename))
        {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // A cancel from the flag, the loader or the expander takes precedence over the result
          // and becomes CANCELLED_LOADING with an error broadcast.
          if (!this.cancelled && (loader == null || !loader.isCancelled()) 
                              && (expander == null || !expander.isCancelled()))
          {
            if (playlist == null)
            {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING, for example)
              // tells receivers why nothing was loaded.
              i.putExtra(EXTRA_STATUS, status.name());
              i.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(i);
            }
            else
            {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced only when a load succeeds.
              currentPlaylist = playlist;
              i.putExtra(EXTRA_FILENAME, filename);
              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(i);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          // A null or empty filename is reported as ERROR_LOADING without touching the file
          // system.
          setStatus(PlaylistStatus.ERROR_LOADING); 
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The shared playlist is copied to a local variable so the whole expand works on one base,
        // even if setCurrentPlaylist runs meanwhile.
        final Playlist candidate = currentPlaylist;
        if (candidate != null)
        {
          String playlistId = candidate.id;
          int filesResId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, because it is not equal to ""; savePlaylist then
          // rejects it and reports ERROR_SAVING.
          boolean saveAferExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
    
          // A cancel that arrived before this point stops the expand before any resources are
          // read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);  
            broadcastError(null, candidate.id);
            return;
          }
          else if (candidate != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The expander takes the base playlist's id and name, and the copied fields below
              // carry its metadata over to the built playlist.
              expander = new Playlist.PlaylistExpander(candidate.id, candidate.name);
              if (expander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.description = candidate.description;
                expander.genre = candidate.genre;
                expander.author = candidate.author;
                expander.copyright = candidate.copyright;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel raised during expansion wins over any built playlist, so that playlist is
          // neither stored nor broadcast.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);  
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            // The order here is: status EXPANDED first, then AudioService is told, then the shared
            // playlist is replaced and broadcast, and only then is the optional save run.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(i);
            }
            if (saveAferExpanding)
              savePlaylist(playlist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no current playlist there is no id to report, so the error broadcast carries
          // neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current; if there is none, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches the
    // operation now running instead of waiting behind it in the queue.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      this.cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The cancel intent is still forwarded to super and queued, so it later reaches
    // onHandleIntent, whose CANCEL branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
