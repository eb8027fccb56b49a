/*
 * Background service that loads, expands and saves a playlist, handling one queued intent at a
 * time on a worker thread and reporting each outcome through in-process broadcasts. LOAD reads a
 * file through a PlaylistLoader and checks its age. EXPAND builds a new playlist from the shared
 * current playlist plus four string-array resources, and may then save it. SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, and the static is... helpers read the stored copy. A CANCEL intent is acted on in
 * onStartCommand, which sets a flag and cancels the live loader or expander.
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

public class Shoutcastradio_1581525572_9c7f1c50af_PlaylistManager
  extends IntentService
{
  /**
   * Written on the worker thread and read from onDestroy and broadcastError, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on each load or save; onStartCommand may cancel it from the main thread while the
   * worker is using it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Assigned in onCreate, so any broadcast before onCreate has run would find it null.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  
  /**
   * Static, so it is shared by every service instance and by callers of
   * getCurrentPlaylist/setCurrentPlaylist. EXPAND and SAVE work on whatever it holds.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set only by a CANCEL intent and checked between steps of LOAD and EXPAND.
   */
  private volatile boolean cancelled;
  
  public Shoutcastradio_1581525572_9c7f1c50af_PlaylistManager()
  {
    // The name labels the IntentService worker thread.
    super("Shoutcastradio_1581525572_9c7f1c50af_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.tellera.radio.guatemala.Shoutcastradio_1581525572_9c7f1c50af.PlaylistManager.action.LOAD", null, paramContext, Shoutcastradio_1581525572_9c7f1c50af_PlaylistManager.class);
    
    localIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", paramString);
    
    // A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp. The one-day
    // default in onHandleIntent applies only when this extra is absent.
    localIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return localIntent;
  }
  
  /**
   * Returns the built playlist only when the load succeeded, was not cancelled and passed the age
   * check. In every other case it returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try
      {
        long l = System.currentTimeMillis();
        
        // A cancelled loader skips both branches below, so status stays LOADING and the caller's
        // cancellation check takes over.
        loader.load(this, paramString);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // Age is now minus the file's timestamp. For example, with a maximum age of 86400000, a
          // timestamp 1000 ms old gives 1000 and loads as FRESH, while one 90000000 ms old gives
          // STALE.
          long l2 = l - loader.timestamp;
          long l1 = l2;
          // A positive maximum age makes an older (or future-dated) playlist stale
          if ((paramLong <= 0L) || ((l1 >= 0L) && (l1 <= paramLong)))
          {
            localPlaylist = loader.toPlaylist(this);
            
            setStatus(PlaylistStatus.FRESH);
            
            // The audio service is told before the caller broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(localPlaylist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  /**
   * Reads the status persisted by writeStatus, so it reflects the last step of any instance rather
   * than the in-memory field. It returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    SharedPreferences localSharedPreferences = null;
    
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    localSharedPreferences = paramContextWrapper.getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525572_9c7f1c50af.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  /**
   * The preferences file name used by readStatus and writeStatus, with a trailing dot appended.
   */
  public static String getPrefsPrefix()
  {
    return "com.tellera.radio.guatemala.Shoutcastradio_1581525572_9c7f1c50af.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
   * broadcast; a null name simply leaves out the filename extra.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      
      // The loader is replaced by one wrapping the playlist, and onDestroy leaves it running while
      // status is SAVING.
      loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, paramString);
        
        setStatus(PlaylistStatus.SAVED);
        
        broadcastPlaylistSaved(paramString);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        
        broadcastError(paramString, null);
      }
    }
  }
  
  /**
   * Keeps the field and the stored copy in step. Call it before broadcastError, which sends the
   * field's current value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    status = paramPlaylistStatus;
    writeStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525572_9c7f1c50af.PlaylistManager.broadcast.PLAYLIST_SAVED");
    
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", paramString);
    broadcastManager.sendBroadcast(localIntent);
  }
  
  private void writeStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = null;
    
    localSharedPreferences = getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525572_9c7f1c50af.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525572_9c7f1c50af.PlaylistManager.broadcast.ERROR");
    
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Receivers learn why the operation failed from this status name.
    localIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    boolean bool = false;
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    if (localPlaylistStatus == PlaylistStatus.EXPANDING) {
      bool = true;
    }
    return bool;
  }
  
  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    boolean bool = false;
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    if ((localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
      bool = true;
    }
    return bool;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    boolean bool = false;
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    if ((localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
      bool = true;
    }
    return bool;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Broadcasts are local to this process.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Cancellation is skipped while saving, so a save in progress runs to completion during
    // shutdown.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isStarted()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isStarted()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the IntentService worker thread, one intent after another. A CANCEL therefore takes
   * effect through onStartCommand and not here.
   */
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    Playlist localPlaylist = null;
    
    String str1 = null;
    long l1 = 0L;
    if (paramIntent != null)
    {
      String str2 = paramIntent.getAction();
      Resources localResources;
      if ("com.tellera.radio.guatemala.Shoutcastradio_1581525572_9c7f1c50af.PlaylistManager.action.LOAD".equals(str2))
      {
        // Status is LOADING before the file name is validated, so observers polling isLoading see
        // the work start.
        setStatus(PlaylistStatus.LOADING);
        
        str1 = paramIntent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
        
        // The default 86400000 ms is 24 hours and applies only when the extra is missing.
        l1 = paramIntent.getLongExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str1 == null) || ("".equals(str1)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          
          broadcastError(str1, null);
        }
        else
        {
          localPlaylist = loadPlaylist(str1, l1);
          // Cancellation wins over any result. A playlist that was built is discarded if the flag
          // or either worker was cancelled meanwhile.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            
            broadcastError(str1, null);
          }
          else if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525572_9c7f1c50af.PlaylistManager.broadcast.PLAYLIST_LOADED");
              
              localIntent.addCategory("android.intent.category.DEFAULT");
              
              // The loaded playlist becomes the shared current playlist, which later EXPAND and
              // SAVE intents use.
              currentPlaylist = localPlaylist;
              
              localIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", str1);
              
              localIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              
              broadcastManager.sendBroadcast(localIntent);
            }
          }
          else
          {
            // Reached for stale, missing or unreadable files. The status extra tells receivers
            // which of these occurred.
            Intent localIntent = new Intent();
            localIntent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525572_9c7f1c50af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", status.name());
            localIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", str1);
            broadcastManager.sendBroadcast(localIntent);
          }
        }
      }
      else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525572_9c7f1c50af.PlaylistManager.action.EXPAND".equals(str2))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // The source is read once so the whole expansion uses one playlist even if the static
        // field changes.
        Playlist sourcePlaylist = currentPlaylist;
        String[] arrayOfString1;
        String[] arrayOfString2;
        String[] arrayOfString3;
        boolean bool;
        if (sourcePlaylist != null)
        {
          String str4 = sourcePlaylist.id;
          
          int i1 = 0;int i2 = 0;int i3 = 0;
          
          // All four resource ids are required: the default 0 is not a valid resource, so
          // getStringArray would throw for a missing extra.
          i1 = paramIntent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID", 0);
          
          i2 = paramIntent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID", 0);
          
          i3 = paramIntent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          
          int i4 = paramIntent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          String str5 = paramIntent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
          
          // Saving is requested only when the flag is set and the name is not empty. A null name
          // passes this test and then fails inside savePlaylist with ERROR_SAVING.
          bool = false;
          if ((!"".equals(str5)) && 
            (paramIntent.getBooleanExtra("com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            bool = true;
          }
          // A cancel that arrived before expansion started stops here and reports the source
          // playlist's id.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            
            broadcastError(null, sourcePlaylist.id);
            
            return;
          }
          else if (sourcePlaylist != null)
          {
            localResources = getResources();
            if (localResources != null)
            {
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (expander != null)
              {
                arrayOfString1 = localResources.getStringArray(i1);
                arrayOfString2 = localResources.getStringArray(i2);
                arrayOfString3 = localResources.getStringArray(i3);
                String[] arrayOfString4 = localResources.getStringArray(i4);
                
                // Author, image URL, description and link are copied from the source, because the
                // expander's constructor takes only the id and title.
                Playlist.PlaylistExpander localPlaylistExpander = expander;
                
                localPlaylistExpander.author = sourcePlaylist.author;
                localPlaylistExpander.imageUrl = sourcePlaylist.imageUrl;
                localPlaylistExpander.description = sourcePlaylist.description;
                localPlaylistExpander.link = sourcePlaylist.link;
                
                localPlaylist = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
            }
          }
          // A cancel during expand() discards the built playlist and reports the source id.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            
            broadcastError(null, str4);
            
            return;
          }
          if (localPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            // The audio service gets the expanded playlist before it becomes current and before
            // PLAYLIST_EXPANDED is broadcast.
            AudioService.onPlaylistExpanded(localPlaylist);
            if (localPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.tellera.radio.guatemala.Shoutcastradio_1581525572_9c7f1c50af.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              
              localIntent.addCategory("android.intent.category.DEFAULT");
              
              currentPlaylist = localPlaylist;
              
              localIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              
              broadcastManager.sendBroadcast(localIntent);
            }
            // Saving runs after the EXPANDED broadcast and moves status on to SAVING and then
            // SAVED or ERROR_SAVING.
            if (bool) {
              savePlaylist(localPlaylist, str5);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            
            broadcastError(null, str4);
          }
        }
        else
        {
          // With no current playlist there is nothing to expand, so the error broadcast carries
          // neither file name nor playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          
          broadcastError(null, null);
        }
      }
      else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525572_9c7f1c50af.PlaylistManager.action.SAVE".equals(str2))
      {
        // A null current playlist falls through to ERROR_SAVING inside savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        
        localPlaylist = currentPlaylist;
        
        str1 = paramIntent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
        
        savePlaylist(localPlaylist, str1);
      }
      // Cancellation is handled in onStartCommand
      else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525572_9c7f1c50af.PlaylistManager.action.CANCEL".equals(str2)) {}
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued. This lets a CANCEL reach work that is
   * already running on the worker thread instead of waiting behind it.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.tellera.radio.guatemala.Shoutcastradio_1581525572_9c7f1c50af.PlaylistManager.action.CANCEL".equals(str))
      {
        // Each live worker is marked as well, so loops running inside it can stop, not only the
        // checks in onHandleIntent.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
