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
 * Service that loads, expands and saves the playlist in the background.
 */
public class Shoutcastradio_1581525573_6243241ce3_PlaylistManager extends IntentService
{



  /**
   * Volatile because onDestroy and onStartCommand read it on the main thread while onHandleIntent
   * writes it on the worker thread. It holds the value most recently passed to setStatus.
   */
  private volatile PlaylistStatus      status            = PlaylistStatus.UNKNOWN;

  /**
   * Set on the main thread by onStartCommand and read by the worker thread. Once set, it stays
   * true for this service instance.
   */
  private volatile boolean             cancelled         = false;

  private volatile Playlist.PlaylistLoader   fileTask    = null;

  private volatile Playlist.PlaylistExpander expander    = null;

  /**
   * Static, so a SAVE or EXPAND handled by a later instance in the same process still sees the
   * list loaded earlier.
   */
  private static Playlist              lastPlaylist      = null;

  private LocalBroadcastManager broadcaster = null;


  /**
   * Passes the worker thread name to {@link IntentService}.
   */
  public Shoutcastradio_1581525573_6243241ce3_PlaylistManager()
  {
    // Name of the worker thread that IntentService creates.
    super("Shoutcastradio_1581525573_6243241ce3_PlaylistManager");
  }


  private static final String ACTION_PREFIX = "com.tellera.radio.guatemala.";


  /**
   * Convenience method for getting App-specific action prefixed with the
   * App package name. ACTION_PREFIX ensures uniqueness.
   */
  public static String getActionPrefix()
  {
    // Yields "com.tellera.radio.guatemala.Shoutcastradio_1581525573_6243241ce3.PlaylistManager.". The
    // trailing dot lets callers append "action.LOAD" and similar directly.
    return ACTION_PREFIX + "Shoutcastradio_1581525573_6243241ce3" + ".PlaylistManager.";
  }


  /** Name of the SharedPreferences file holding the status */
  private static final String PREFS_NAME = ACTION_PREFIX + "Shoutcastradio_1581525573_6243241ce3"
                                             + ".PlaylistManager";

  /**
   * Calling getActionPrefix during static init works only because ACTION_PREFIX is a compile-time
   * constant and is already set.
   */
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

  private static final String EXTRA_PREFIX = "com.tellera.radio.guatemala.PlaylistManager.";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
                                                             + "extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when the intent lacks
   * EXTRA_MAX_AGE_MILLISECS.
   */
  private static final long   MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000L; // 1 day

  /** Broadcast sent when the playlist is loaded */
  private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

  /** Broadcast sent when the playlist is expanded */
  private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  /** Broadcast sent when the playlist fails to load */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  /** Broadcast sent when there is a problem */
  private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


  /**
   * Convenience method for sending an Intent to load the playlist.
   * 
   * @param context The Activity or Context that is sending the Intent
   * @param filename The filename to use to load the playlist
   * @return The Intent
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    // An explicit component, so only this service receives the intent.
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Shoutcastradio_1581525573_6243241ce3_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 turns off the staleness check in loadPlaylist.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Load the {@link Playlist} from the file storage.
   * 
   * @param filename Filename to use
   * @param maxAgeMillis Playlists older than this are treated as stale; 0 disables the check
   * @return The {@link Playlist}
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Stored in a field so onDestroy and onStartCommand can mark it CANCELLED while load runs.
    fileTask = new Playlist.PlaylistLoader();
    Playlist theList = null;
    if (fileTask != null)
    {
      try
      {
        // used to check the age of the saved playlist
        long startMillis = System.currentTimeMillis();
        fileTask.load(this, filename);

        if (!fileTask.isCancelled() && !fileTask.hasFailed())
        {
          // loaded
          long durationMillis = startMillis - fileTask.timestamp;
          if (maxAgeMillis > 0 && (durationMillis < 0 || durationMillis > maxAgeMillis))
          {
            // too old
            setStatus(PlaylistStatus.STALE);
            // Returns null without notifying AudioService.
            return theList;
          }

          theList = fileTask.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);

          // AudioService is told only about a fresh load.
          AudioService.onPlaylistLoaded(theList);
        }
        else if (fileTask.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // Caught ahead of its superclass IOException, so a missing file gives NOT_FOUND rather
        // than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    // Null when the load was cancelled, failed, stale or missing.
    return theList;
  }


  /**
   * Get current status.
   * @param contextWrapper A {@link ContextWrapper} object
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // read the last set status
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    // A missing key leaves UNKNOWN.
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
    {
      String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored text is not a constant name.
      result = PlaylistStatus.valueOf(statusString);
    }
    return result;
  }


  /**
   * Set the last loaded Playlist.
   * 
   * @param playlist The Playlist to set as last loaded
   */
  static void setLastPlaylist(Playlist playlist)
  {
    lastPlaylist = playlist;
  }

  /**
   * Get the last loaded Playlist.
   * 
   * @return The last loaded Playlist
   */
  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }


  /**
   * Save the {@link Playlist} to the file storage.
   * 
   * @param theList The playlist
   * @param filename Filename to use
   */
  private void savePlaylist(Playlist theList, String filename)
  {
    // A null list, or a null or empty filename, skips saving and falls through to ERROR_SAVING.
    if (theList != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      fileTask = new Playlist.PlaylistLoader(theList);
      if (fileTask == null)
      {
        return;
      }
      try
      {
        fileTask.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached on invalid arguments or an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }


  /**
   * Save the status
   * 
   * @param newStatus Status constant
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    // The status is persisted so other components can read it through readStatus.
    saveStatus("STATUS", newStatus);
  }

  /**
   * Send a {@link #BROADCAST_PLAYLIST_SAVED} broadcast
   * to anyone listening
   */
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }


  /**
   * Save data to the preferences, using SharedPreferences.
   * 
   * @param name The name to save
   * @param status The value to save
   */
  private void saveStatus(String name, PlaylistStatus status)
  {
    SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, 0);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(name, status.name());
        // commit writes synchronously, so the new value is visible as soon as setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * Send a {@link #BROADCAST_ERROR} broadcast to anyone listening
   * 
   * @param filename The filename, if not successful
   * @param playlistId The playlist ID, if not successful
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This reads the current status, so callers must call setStatus before broadcastError.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  }


  /**
   * Checks if the playlist is being expanded
   * 
   * @param contextWrapper A {@link ContextWrapper} object
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * Checks if the playlist is being loaded
   * 
   * @param contextWrapper A {@link ContextWrapper} object
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus s = readStatus(contextWrapper);
    // EXPANDING counts as both loading and saving.
    return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
  }

  /**
   * Checks if the playlist is being saved
   * 
   * @param contextWrapper A {@link ContextWrapper} object
   */
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus s = readStatus(contextWrapper);
    return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
  }


  @Override
  public void onCreate()
  {
    super.onCreate();

    // This must be set before any broadcast. onCreate runs before onHandleIntent.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }


  @Override
  public void onDestroy()
  {
    // While SAVING, the loader is left running; only a load is cancelled here.
    if (status != PlaylistStatus.SAVING)
    {
      if (fileTask != null)
      {
        // cancel file loading
        if (fileTask.isRunning() || fileTask.isPending())
        {
          fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }

    if (expander != null)
    {
      // cancel expander
      if (expander.isRunning() || expander.isPending())
      {
        expander.cancel();
      }
    }
    super.onDestroy();
  }


  /**
   * {@inheritDoc} This service runs in a separate thread so you
   * are safe to continue using the Intent for processing the command.
   * Cancelling is flagged in {@link #onStartCommand}.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        // Load action
        setStatus(PlaylistStatus.LOADING);

        // load the playlist
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // createLoadIntent always puts 0, so the one-day default applies only to intents built
        // elsewhere.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            MAX_AGE_MILLISECS_DEFAULT);
        // The status was set to LOADING above and now moves to ERROR_LOADING.
        if (filename == null || "".equals(filename))
        {
          // needs a filename
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist list = loadPlaylist(filename, maxAgeMillis);
        // Checked after the load returns. An expander left cancelled by an earlier EXPAND in this
        // instance also counts.
        if (cancelled
            || (fileTask != null && fileTask.isCancelled())
            || (expander != null && expander.isCancelled()))
        {
          // cancelled
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (list != null)
        {
          if (list != null)
          {
            // send the broadcast and set the last loaded playlist
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getLastPlaylist see this list.
            setLastPlaylist(list);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);

            broadcaster.sendBroadcast(broadcastIntent);

          }
          return;
        }
        else
        {
          // send the broadcast
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Tells receivers why nothing loaded, e.g. STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);

        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        // Expand action
        setStatus(PlaylistStatus.EXPANDING);
        Playlist list = null;

        // Expanding needs a playlist that was already loaded or expanded.
        Playlist l = getLastPlaylist();
        if (l != null)
        {
          // expand the playlist
          String listId = l.id;

          // All four ids must be supplied. A missing extra gives 0, and getStringArray throws
          // Resources.NotFoundException for an invalid id.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          String filename = intent.getStringExtra(EXTRA_FILENAME);

          boolean saveAfterExpanding = false;
          // For a null filename this test is true, so a save can be requested; savePlaylist then
          // reports ERROR_SAVING.
          if (!"".equals(filename))
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled)
          {
            // cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, l.id);
            return;
          }
          else
          {
            if (l != null)
            {
              // expand
              Resources res = getResources();
              if (res != null)
              {
                expander = new Playlist.PlaylistExpander(l.id, l.name);
                if (expander != null)
                {
                  String[] filenames = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] types = res.getStringArray(trackTypesResId);

                  // copy playlist settings
                  expander.lastId = l.lastId;
                  expander.position = l.position;
                  expander.playMode = l.playMode;
                  expander.repeatMode = l.repeatMode;

                  // expand
                  list = expander.expand(filenames, titles, descriptions, types).build();
                }
              }
            }
          }

          // Cancellation is detected only after expand returns.
          if (expander != null && expander.isCancelled())
          {
            // cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, listId);
            return;
          }

          if (list != null)
          {
            // set the expanded playlist
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(list);
            if (list != null)
            {
              // send the broadcast
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so receivers see the expanded list.
              setLastPlaylist(list);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }

            // The save happens after the EXPANDED broadcast, so listeners get EXPANDED before
            // SAVED or ERROR.
            if (saveAfterExpanding)
            {
              savePlaylist(list, filename);
            }
          }
          else
          {
            // failed
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, listId);
          }
        }
        else
        {
          // failed
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      }
      else if (ACTION_SAVE.equals(action))
      {
        // Save action
        setStatus(PlaylistStatus.SAVING);

        // save the last loaded / expanded playlist
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no playlist loaded yet, this ends in ERROR_SAVING.
        savePlaylist(lastPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancel action handled by onStartCommand
      }

    }
  }


  /**
   * {@inheritDoc}
   * 
   * @param intent if the ACTION_CANCEL action is specified, the current load is
   *          cancelled.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // flag the cancellation
        cancelled = true;
        if (fileTask != null)
          fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        // Without a start id this stops the service even with intents still queued, and onDestroy
        // runs.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued; onHandleIntent treats it as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }

}
