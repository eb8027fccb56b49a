/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. LOAD reads a file's header,
 * accepts the file only if it is fresh enough, and then reads the whole playlist. EXPAND builds a
 * new playlist from the current one plus four string-array resources, and SAVE writes the current
 * playlist. Each step is recorded both in a volatile field and in shared preferences, so other
 * components can poll the status through the static helpers. CANCEL is caught in onStartCommand,
 * outside the queue, so it can reach a loader or expander that is still working.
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

public class Shoutcastradio_1581525572_0c1f3018c8_PlaylistManager extends IntentService {
   /**
    * Prefix of every action string; getActionPrefix exposes it so callers can build or match these
    * actions.
    */
   private static final String PRE = "com.tellera.radio.guatemala.Shoutcastradio_1581525572_0c1f3018c8.PlaylistManager.";
   /**
    * Shared preferences file that holds the persisted status under PREF_STATUS_KEY.
    */
   private static final String PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525572_0c1f3018c8.PlaylistManager";
   private static final String PREF_STATUS_KEY = "STATUS";
   // Inbound actions
   public static final String ACTION_LOAD = PRE+"action.LOAD";
   public static final String ACTION_SAVE = PRE+"action.SAVE";
   public static final String ACTION_EXPAND = PRE+"action.EXPAND";
   public static final String ACTION_CANCEL = PRE+"action.CANCEL";
   // Outbound actions.
   public static final String BROADCAST_PLAYLIST_EXPANDED = PRE+"broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = PRE+"broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_PLAYLIST_LOADED = PRE+"broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = PRE+"broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_ERROR = PRE+"broadcast.ERROR";
   // Extras for inbound intents
   public static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
   /**
    * Read only by LOAD. When absent it defaults to 86400000 ms (24 hours), and a value of zero or
    * less accepts a file of any age.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * The four resource ids below name string arrays that EXPAND passes together to the expander;
    * each defaults to 0 when the extra is missing.
    */
   public static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   // Extras for outbound intents
   public static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
   // The current status of the playlist manager.
   private volatile PlaylistStatus status;
   // The currently loaded playlist.
   private static Playlist currentPlaylist;
   // The local broadcast manager.
   private LocalBroadcastManager broadcastManager;
   // Whether loading or expanding has been cancelled.
   private volatile boolean cancelled;
   /**
    * Holds the loader of the latest load or save, so that onStartCommand and onDestroy can mark it
    * cancelled; savePlaylist replaces it with a writing loader.
    */
   private volatile Playlist.PlaylistLoader fileLoader;
   /**
    * The expander of the latest EXPAND, kept so the same cancellation paths can reach it.
    */
   private volatile Playlist.PlaylistExpander expander;

   /* Interface */

   public Shoutcastradio_1581525572_0c1f3018c8_PlaylistManager() {
      // The name passed to super names the worker thread. The status starts as UNKNOWN until the
      // first setStatus.
      super("Shoutcastradio_1581525572_0c1f3018c8_PlaylistManager");
      status = PlaylistStatus.UNKNOWN;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Replaces the shared playlist directly; no status is written and nothing is broadcast.
    */
   static void setCurrentPlaylist(Playlist currentPlaylist) {
      Shoutcastradio_1581525572_0c1f3018c8_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   /**
    * Returns true if the playlist is being saved or expanded.
    *
    * @param context The context wrapper.
    * @return Whether the stored status is SAVING or EXPANDING.
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Returns true if the playlist is being loaded or expanded.
    *
    * @param context The context wrapper.
    * @return Whether the stored status is LOADING or EXPANDING.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Returns true if the playlist is being expanded.
    *
    * @param context The context wrapper.
    * @return Whether the stored status is EXPANDING.
    */
   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   /**
    *
    * Returns the action prefix for messages sent to the playlist manager.
    *
    * @return The action prefix.
    */
   public static String getActionPrefix() {
      return PRE;
   }

   /**
    * Retrieves the status of the playlist.
    *
    * @param context A ContextWrapper wrapping a Context.
    *
    * @return The playlist status.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      // UNKNOWN is returned when the preferences or the key are missing.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
      if (prefs != null) {
         if (prefs.contains(PREF_STATUS_KEY)) {
            // valueOf needs the stored text to be an exact PlaylistStatus name, which saveStatus
            // guarantees by writing name(); any other text makes it throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY,PlaylistStatus.UNKNOWN.name()));
         }
      }

      return status;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created before any intent is handled, because every broadcast method depends on it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy () {
      // The loader is flagged cancelled only when the status is not SAVING, so a loader that is
      // writing a save is not flagged, while one still reading a load is.
      if (status != PlaylistStatus.SAVING && fileLoader !=null && (fileLoader.isReading() || fileLoader.isWriting())) {
         fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      // A started or running expander is told to cancel so that its work ends together with the
      // service.
      if (expander != null && (expander.isStarted() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      // Runs on the worker thread, where queued intents are handled one after another in arrival
      // order.
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
               86400000L);

            Playlist playlist = null;
            // A null or empty file name skips loading and reports ERROR_LOADING. The file name
            // extra is added to the error only when the name is not null.
            if (fileName != null && !"".equals(fileName)) {
               playlist = loadPlaylist(fileName, maxAgeMillis);

               // Checked after loadPlaylist returns, because a cancel that arrives during the read
               // leaves the status at LOADING and the result at null.
               if (cancelled
                  || (fileLoader != null && fileLoader.isCancelled())
                  || (expander != null && expander.isCancelled())
                  ) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName,null);
                  return;
               }

               // A null result means the file was stale, missing, unreadable or failed.
               // loadPlaylist has already stored which one, and the not-loaded broadcast carries
               // that status.
               if (playlist != null) {
                  broadcastPlaylistLoaded(fileName, playlist);
               }
               else {
                  broadcastPlaylistNotLoaded(fileName);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName,null);
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the static field once, so the rest of this branch works on a single playlist.
            Playlist playlist = null, loadedPlaylist = currentPlaylist;
            if (loadedPlaylist != null) {
               final String playlistId = loadedPlaylist !=null?loadedPlaylist.id:null;
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descripResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String fileName = intent.getStringExtra(EXTRA_FILENAME);
               // Only an empty name blocks saving here. A null name with the flag set still
               // reaches savePlaylist, which then stores ERROR_SAVING and broadcasts an error with
               // no file name.
               final boolean saveAfterExpanding = !"".equals(fileName) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // A cancel that arrived before expansion ends the branch here, before any expander
               // is built.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, loadedPlaylist.id);
                  return;
               }
               else if (loadedPlaylist != null) {
                  final Resources res = getResources();
                  if (res != null) {
                     // The expander receives the id and name, then the description, version,
                     // author and language copied from the loaded playlist, so the expanded
                     // playlist keeps that metadata.
                     expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                     if (expander != null) {
                        // getStringArray throws Resources.NotFoundException for an id that names
                        // no array, including the default 0, so callers must supply all four ids.
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descripResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = loadedPlaylist.description;
                        expander.version = loadedPlaylist.version;
                        expander.author = loadedPlaylist.author;
                        expander.language = loadedPlaylist.language;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                     }
                  }
               }

               // Checked before the result is used, so a cancelled expansion reports
               // CANCELLED_EXPANDING even if a playlist came back.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }

               if (playlist != null) {
                  // The status is set before AudioService is notified and the broadcast goes out,
                  // so a receiver calling readStatus sees EXPANDED.
                  setStatus(PlaylistStatus.EXPANDED);

                  // Notify the audio service that there is a new playlist.
                  AudioService.onPlaylistExpanded(playlist);

                  if (playlist != null) {
                     // broadcastPlaylistExpanded also makes this the shared current playlist.
                     broadcastPlaylistExpanded(playlist);
                  }

                  // Saving follows the broadcast, so listeners learn of the expanded playlist
                  // before the file is written; savePlaylist then moves the status on to SAVED or
                  // ERROR_SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(playlist,fileName);
                  }
               }
               else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null,playlistId);
               }
            }
            else {
               // With no current playlist there is nothing to expand, so no extras are read and
               // the error has neither a file name nor a playlist id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null,null);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            // Also set again inside savePlaylist. A null current playlist or a null or empty name
            // turns it into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist,fileName);
         }
         else if(ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
         }
      }
   }

   @Override
   public int onStartCommand (Intent intent, int flags, int startId) {
      // Runs on the main thread as each intent is delivered, before it is queued, so a cancel
      // takes effect while an earlier intent is still being handled.
      if (intent != null) {
         if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Cancel loading and/or expanding
            if (fileLoader != null) {
               // Marks the loader through its state field; loadPlaylist and onHandleIntent notice
               // it through isCancelled.
               fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }

            // Asks the system to stop this service, which leads to onDestroy cancelling anything
            // still active.
            stopSelf();
         }
      }
      // The cancel intent is still passed on and queued, and onHandleIntent then does nothing for
      // it.
      return super.onStartCommand(intent, flags, startId);
   }

   /* Implementation */

   private void setStatus(PlaylistStatus status) {
      // Keeps the field and the preferences entry in step; every status change goes through here.
      this.status = status;
      saveStatus(PREF_STATUS_KEY, status);
   }

   /**
    * Save the playlist status in the shared preferences file.
    */
   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key,status.name());
            // commit writes synchronously, so the new status is stored before the next step or
            // broadcast runs.
            editor.commit();
         }
      }
   }

   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Uses the current status field, so the error broadcast tells receivers which phase failed
      // or was cancelled.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (fileName != null) {
         intent.putExtra(EXTRA_FILENAME, fileName);
      }
      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Published before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
      broadcastManager.sendBroadcast(intent);

   }

   private void broadcastPlaylistNotLoaded(String fileName) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status here is one that loadPlaylist stored, such as STALE, NOT_FOUND or
      // ERROR_LOADING.
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, fileName);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded(Playlist playlist) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending for the same reason as in the loaded broadcast.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, fileName);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Creates a new intent to load a playlist file.
    * @param context The context creating the intent.
    * @param fileName The filename of the playlist.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      // Accepts a file of any age: a maximum age of 0 passes the maxAgeMillis <= 0 test in
      // loadPlaylist.
      Intent intent =  new Intent(ACTION_LOAD, null,
         context, Shoutcastradio_1581525572_0c1f3018c8_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
      return intent;
   }

   /**
    * Loads the playlist from the given file. Returns null if the file
    * is stale, missing or can't be read.
    * 
    * @param fileName The filename of the playlist.
    * @param maxAgeMillis Maximum time in milliseconds that the playlist
    *    file is valid for.
    * @return The playlist.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      fileLoader = new Playlist.PlaylistLoader();
      Playlist loadedPlaylist = null;

      if (fileLoader != null) {
         try {
            long t0 = System.currentTimeMillis();
            // readHeader sets the timestamp and the loader's failed or cancelled state; the body
            // is read only if the header passes.
            fileLoader.readHeader(this, fileName);
            if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {

                  // For example, with maxAgeMillis 86400000 a dt of 3600000 counts as fresh, while
                  // a dt of 90000000 counts as stale. A negative dt, from a timestamp later than
                  // t0, is also stale.
                  long dt = t0 - fileLoader.timestamp;
                  if ((maxAgeMillis <= 0) || ((dt >= 0) && (dt <= maxAgeMillis))) {
                     loadedPlaylist = fileLoader.readPlaylist(this);
                     // FRESH is stored only after readPlaylist returns without throwing.
                     setStatus(PlaylistStatus.FRESH);

                     // Notify the audio service that there's a new playlist.
                     AudioService.onPlaylistLoaded(loadedPlaylist);
                  }
               else {
                  setStatus(PlaylistStatus.STALE);
               }
            } else if (fileLoader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return loadedPlaylist;
   }

   private void savePlaylist(Playlist playlist,String fileName) {
      // A null playlist, null name or empty name is rejected before any loader is made.
      if (playlist == null || fileName == null || "".equals(fileName)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);
      // The loader now wraps the playlist for writing; storing it in the field lets a cancel or
      // onDestroy reach it.
      fileLoader = new Playlist.PlaylistLoader(playlist);
      if (fileLoader == null) {
         return;
      }
      try {
         fileLoader.write(this,fileName);
         // SAVED is stored before the broadcast, so receivers reading the status see it.
         setStatus(PlaylistStatus.SAVED);
         broadcastPlaylistSaved(fileName);
      }
      catch (IOException ex) {
         ex.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
      }
   }
}
