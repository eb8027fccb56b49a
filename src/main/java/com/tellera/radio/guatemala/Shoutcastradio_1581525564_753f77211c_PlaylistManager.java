/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a saved playlist
 * file, an EXPAND intent builds a bigger playlist from four string-array resources on top of the
 * current one, and a SAVE intent writes the current playlist to a file. Each step records its
 * PlaylistStatus both in the status field and in shared preferences, so other components can poll
 * it through readStatus, isLoading, isExpanding and isBusy. Results go out as local broadcasts.
 * The static currentPlaylist links the steps: EXPAND and SAVE read what a LOAD, an earlier EXPAND
 * or setCurrentPlaylist left there.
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

public class Shoutcastradio_1581525564_753f77211c_PlaylistManager
  extends IntentService
{
  static final String ACTION_CANCEL = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_753f77211c.PlaylistManager.action.CANCEL";
  static final String ACTION_EXPAND = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_753f77211c.PlaylistManager.action.EXPAND";
  public static final String ACTION_LOAD = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_753f77211c.PlaylistManager.action.LOAD";
  public static final String ACTION_PREFIX_BROADCAST_ERROR = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_753f77211c.PlaylistManager.broadcast.ERROR";
  public static final String ACTION_PREFIX_BROADCAST_EXPANDED = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_753f77211c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PREFIX_BROADCAST_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_753f77211c.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PREFIX_BROADCAST_NOT_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_753f77211c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PREFIX_BROADCAST_SAVED = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_753f77211c.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String ACTION_SAVE = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_753f77211c.PlaylistManager.action.SAVE";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
  static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Shared-preferences file holding the last status under the key STATUS; saveStatus writes it and
   * readStatus reads it, so the status outlives each service instance.
   */
  static final String PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525564_753f77211c.PlaylistManager";
  /**
   * Static so it survives from one service instance to the next; successful LOAD and EXPAND
   * replace it, and EXPAND and SAVE read it, reporting ERROR_EXPANDING or ERROR_SAVING when it is
   * null.
   */
  private static Playlist currentPlaylist;
  /**
   * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile; nothing in this class resets it, so it stays true for the rest of this
   * instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Held in fields rather than locals so onStartCommand and onDestroy can cancel work that is
   * running on the worker thread; playlistFile holds the loader for both loading and saving.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader playlistFile;
  /**
   * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast send its name as the
   * status extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Shoutcastradio_1581525564_753f77211c_PlaylistManager()
  {
    super("Shoutcastradio_1581525564_753f77211c_PlaylistManager");
  }
  
  /**
   * Sets max age 0, which loadPlaylist treats as no limit, so any timestamp is accepted; an intent
   * without this extra would get the one-day default in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(Shoutcastradio_1581525564_753f77211c_PlaylistManager.ACTION_LOAD, null, paramContext, Shoutcastradio_1581525564_753f77211c_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }
  
  /**
   * Returns null on stale, missing, unreadable files or a failed load, each with its own status.
   * On a cancelled load it returns null and leaves the status as the caller set it.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistFile = new Playlist.PlaylistLoader();
    if (this.playlistFile == null) {
      return (Playlist)null;
    }
    try
    {
      // The time is taken before loading, so a file's age is measured against the moment the load
      // began.
      long l = System.currentTimeMillis();
      this.playlistFile.load(this, paramString);
      if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.isFailed()))
      {
        // A positive max age rejects files saved too long ago or dated in the future
        long l2 = l - this.playlistFile.timestamp;
        // With the default 86400000 ms, a file stamped 90000000 ms before the load gives l2 =
        // 90000000 > 86400000 and is STALE, while one stamped after l gives a negative l2 and is
        // STALE as well.
        if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return (Playlist)null;
        }
        Playlist localPlaylist = this.playlistFile.buildPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears of the playlist here, before onHandleIntent checks for a cancel and
        // decides whether to store it in currentPlaylist.
        AudioService.onPlaylistLoaded(localPlaylist);
        return localPlaylist;
      }
      else if (this.playlistFile.isFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      // A cancelled load reaches this point without a status change, so the status stays LOADING
      // until onHandleIntent sets CANCELLED_LOADING.
      return (Playlist)null;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      // This handler must come before the IOException one: FileNotFoundException is its subclass,
      // and Java rejects a subclass catch after its superclass.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
   * the stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PREFS_NAME, 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  /**
   * Leading part shared by every ACTION_ constant, so a receiver can match all of this service's
   * actions and broadcasts by prefix.
   */
  public static String getActionPrefix()
  {
    return "com.tellera.radio.guatemala.Shoutcastradio_1581525564_753f77211c.PlaylistManager.";
  }
  
  /**
   * Lets other code supply the playlist that EXPAND and SAVE work on without going through LOAD.
   */
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty filename fails before any file work, with ERROR_SAVING and
   * an error broadcast carrying the filename if there is one.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The saving loader replaces playlistFile while the status is SAVING, so onDestroy leaves it
    // running instead of cancelling it.
    this.playlistFile = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.playlistFile == null) {
      return;
    }
    try
    {
      this.playlistFile.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(paramString);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }
  
  /**
   * Every status change in this class goes through here, so the in-memory field and the persisted
   * copy that the static readers use stay in step.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_PREFIX_BROADCAST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  /**
   * commit writes synchronously on the worker thread, so by the time the following broadcast goes
   * out, readStatus already returns the new value.
   */
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences(PREFS_NAME, 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * The status extra tells receivers which step failed or was cancelled; filename and playlist id
   * are added only when non-null, e.g. expand errors pass just the id.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_PREFIX_BROADCAST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra(EXTRA_FILENAME, paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // EXPANDING counts as loading too, so a caller waiting for a load also waits for an expansion
    // to finish.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isBusy(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // LOADING is not counted here: only saving and expanding make the service busy.
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set before any intent is handled; every broadcast in onHandleIntent and its helpers uses it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; only a pending or running load is marked cancelled
    // when the service is torn down.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isPending()) || (this.playlistFile.isRunning()))) {
      this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str1 = paramIntent.getAction();
    if (ACTION_LOAD.equals(str1))
    {
      setStatus(PlaylistStatus.LOADING);
      String str5 = paramIntent.getStringExtra(EXTRA_FILENAME);
      // When the extra is missing, the max age defaults to 86400000 ms, which is one day.
      long l = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((str5 == null) || ("".equals(str5)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str5, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str5, l);
      // Checked after loadPlaylist returns, since a CANCEL during the load only sets flags; a
      // cancel wins over any result, even a playlist that did load.
      if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str5, null);
        return;
      }
      if (localPlaylist == null)
      {
        // The status extra tells receivers why the load produced nothing: STALE, NOT_FOUND or
        // ERROR_LOADING.
        Intent localIntent2 = new Intent();
        localIntent2.setAction(ACTION_PREFIX_BROADCAST_NOT_LOADED);
        localIntent2.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent2.putExtra(EXTRA_STATUS, this.status.name());
        localIntent2.putExtra(EXTRA_FILENAME, str5);
        this.broadcastManager.sendBroadcast(localIntent2);
        return;
      }
      if (localPlaylist != null)
      {
        Intent localIntent1 = new Intent();
        localIntent1.setAction(ACTION_PREFIX_BROADCAST_LOADED);
        localIntent1.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before the broadcast, so a receiver calling getCurrentPlaylist
        // sees the new playlist.
        currentPlaylist = localPlaylist;
        localIntent1.putExtra(EXTRA_FILENAME, str5);
        localIntent1.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
        this.broadcastManager.sendBroadcast(localIntent1);
      }
      return;
    }
    if (ACTION_EXPAND.equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = currentPlaylist;
      Playlist localPlaylist2 = null;
      if (localPlaylist1 != null)
      {
        String str4 = localPlaylist1.id;
        // All four resource ids must be supplied: a missing extra reads as 0, and getStringArray
        // throws Resources.NotFoundException for an id that does not exist.
        int i = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int j = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int k = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int m = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String str5 = paramIntent.getStringExtra(EXTRA_FILENAME);
        // Saving after expansion can only be requested when the filename is not empty; a null name
        // gets through here and savePlaylist then reports ERROR_SAVING.
        boolean bool = false;
        if (!"".equals(str5)) {
          bool = paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
        if (!this.cancelled)
        {
          if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // The expander is stored in the field before building, so a CANCEL arriving during
              // the build can reach it; it starts from the current playlist's id, name and
              // metadata.
              this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                this.expander.author = localPlaylist1.author;
                this.expander.genre = localPlaylist1.genre;
                this.expander.description = localPlaylist1.description;
                this.expander.artwork = localPlaylist1.artwork;
                localPlaylist2 = this.expander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
            }
          }
        }
        else
        {
          // A cancel seen before expansion starts ends the request with CANCELLED_EXPANDING and an
          // error naming the current playlist.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
          localPlaylist2 = null;
          return;
        }
        // A cancel during the build is caught here, and the built playlist, if any, is dropped.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str4);
          return;
        }
        if (localPlaylist2 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told first; then currentPlaylist is replaced and receivers get the new
          // playlist's id.
          AudioService.onPlaylistExpanded(localPlaylist2);
          if (localPlaylist2 != null)
          {
            Intent localIntent4 = new Intent();
            localIntent4.setAction(ACTION_PREFIX_BROADCAST_EXPANDED);
            localIntent4.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = localPlaylist2;
            localIntent4.putExtra(EXTRA_PLAYLIST_ID, localPlaylist2.id);
            this.broadcastManager.sendBroadcast(localIntent4);
          }
          if (bool)
          {
            // The status then moves from EXPANDED on to SAVING and ends at SAVED or ERROR_SAVING,
            // each with its own broadcast.
            savePlaylist(localPlaylist2, str5);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str4);
        }
        return;
      }
      // No current playlist to expand.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if (ACTION_SAVE.equals(str1))
    {
      // savePlaylist sets SAVING again on success, or ERROR_SAVING when there is no current
      // playlist or no filename.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    // Cancelling has already happened in onStartCommand, so the queued CANCEL intent has nothing
    // left to do here.
    if (ACTION_CANCEL.equals(str1)) {}
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a CANCEL reaches work that is already
   * running on the worker thread instead of waiting behind it.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Cancel requests take effect here, before the intent is queued for onHandleIntent
    if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null) {
        this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // The CANCEL intent is still handed to super below; when it comes up in onHandleIntent it
      // does nothing.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
