package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
  A service that manages the loading, expansion, and saving of playlists.
  Clients send it Intents with the actions in {@link Action}.
  The PlaylistManager stores its status in shared preferences (see {@link #readStatus})
  and notifies clients with local broadcasts.
  
  The {@link Action#LOAD} action loads a playlist
  and broadcasts {@link Action#PLAYLIST_LOADED} on success.
  On failure, it broadcasts {@link Action#PLAYLIST_NOT_LOADED}.
  
  The {@link Action#EXPAND} action expands the current playlist with the tracks
  given by string array resources.
  On success, it broadcasts {@link Action#PLAYLIST_EXPANDED}.
  
  The {@link Action#SAVE} action saves a playlist
  and broadcasts {@link Action#PLAYLIST_SAVED} on success.
*/
public class Shoutcastradio_1581525563_618da98b55_PlaylistManager extends IntentService
{   
    /**
     * Names the shared-preferences file that holds the status, and is the base of every action
     * string via getPrefix. Changing it loses stored status and changes the actions clients listen
     * for.
     */
    private final static String PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525563_618da98b55.PlaylistManager";

    /** The playlist manager's current playlist. */
    private static Playlist currentPlaylist;

    // Volatile for reading/wriiting on multiple threads.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * loader and expander are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, so both are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by CANCEL and never cleared, so every later LOAD or EXPAND in this service instance
     * reports itself cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Shoutcastradio_1581525563_618da98b55_PlaylistManager()
    {
        // The name becomes the IntentService worker thread's name.
        super(Shoutcastradio_1581525563_618da98b55_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns an intent that will load a playlist.
     * 
     * @param context the context in which to work
     * @param file the filename to load
     * @return an intent that will load a playlist.
     */
    static Intent createLoadIntent(Context context, String file)
    {
        // The cast picks the Intent(String, Uri, Context, Class) constructor.
        Intent intent = new Intent(Action.LOAD, (Uri)null, context, Shoutcastradio_1581525563_618da98b55_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, file);
        // 0 accepts a playlist of any age; without this extra, LOAD falls back to a 24-hour limit.
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
      Loads the playlist from the given file unless it is older than maxAgeMillis
      (a non-positive maxAgeMillis accepts any age).
      @return the playlist, or null if it was not loaded
    */
    private Playlist loadPlaylist(String file, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Replaces the field on each call so a CANCEL reaches the loader now in use.
        loader = new Playlist.PlaylistLoader();

        if ((loader != null))
        {
            try
            {
                // Taken before loading so the time spent loading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();

                loader.load(this, file);
                // This local shadows the cancelled field. On loader cancel the status stays
                // LOADING for the caller to report; on failure it becomes ERROR_LOADING.
                boolean cancelled = loader.isCancelled() || loader.isFailed();

                if (! cancelled)
                {
                    long delta = now - loader.timestamp;

                    // A negative delta (timestamp later than now) is stale unless any age is
                    // allowed. Example: maxAgeMillis 86,400,000 with a 25-hour-old file gives
                    // delta 90,000,000, so STALE.
                    if (maxAgeMillis <= 0 || (delta >= 0 && delta <= maxAgeMillis))
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before it becomes the current
                        // playlist in sendPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /** Reads the playlist status from whatever context you're in. */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = cw.getSharedPreferences(PREFIX, 0);

        if ((prefs != null) && prefs.contains(Key.STATUS))
        {
            // valueOf throws IllegalArgumentException for a stored name no PlaylistStatus constant
            // has, for example after a constant is renamed.
            rc = PlaylistStatus.valueOf(prefs.getString(Key.STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return rc;
    }

    public static String getPrefix()
    {
        // Ends with a dot so the action names read PREFIX + ".action.X".
        return PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String file)
    {
        boolean saved = false;

        // A null file produces an error broadcast with no FILENAME extra.
        if ((playlist == null) || (file == null) || "".equals(file))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so CANCEL marks this loader too. onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, file);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(file);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // saved stays false only when save threw an IOException.
            if (! saved)
            {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(file, null);
            }
        }
    }

    /** Broadcasts an error. */
    private void broadcastError(String file, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Action.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends this instance's status at send time, which setStatus has just set.
        intent.putExtra(Extra.STATUS, status.name());

        if ((file != null))
        {
            intent.putExtra(Extra.FILENAME, file);
        }

        if ((playlistId != null))
        {
            intent.putExtra(Extra.PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts the playlist saved event. */
    private void broadcastPlaylistSaved(String file)
    {
        Intent intent = new Intent();
        intent.setAction(Action.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    /** Gets the current playlist. */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /** Returns true if an expansion is in progress. */
    static boolean isExpanding(ContextWrapper cw)
    {
        // These checks read the stored value, so they work from any component. After the process
        // ends mid-request, the stored value can stay LOADING, EXPANDING or SAVING.
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /** Returns true if a playlist is in the process of being loaded or expanded. */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /** Returns true if a playlist is in the process of being saved or expanded. */
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader in use for saving is not cancelled, so a file write is not cut short.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if (loader.isStarted() || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isStarted() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ((intent != null))
        {
            final String action = intent.getAction();

            if (Action.LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String file = intent.getStringExtra(Extra.FILENAME);
                // The default is 24 h = 86,400,000 ms. createLoadIntent always sends 0 instead.
                long maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                Playlist playlist = null;

                if ((file == null) || "".equals(file))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
                else
                {
                    playlist = loadPlaylist(file, maxAgeMillis);
                    
                    // expander can remain from an earlier EXPAND in this instance. If it was
                    // cancelled, this load is reported cancelled as well.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    }
                    else if (playlist != null)
                    {
                        // Also makes the loaded playlist the current one.
                        sendPlaylistLoaded(playlist, file);
                    }
                    else
                    {
                        // The STATUS extra is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                        // the loader cancelled itself.
                        sendPlaylistNotLoaded(file);
                    }
                }
            }
            else if (Action.EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;
                boolean saved = false;

                if ((playlist != null))
                {
                    playlistId = playlist.id;
                    // With a missing extra the id is 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Extra.FILENAME);
                    // Only an empty filename blocks saving. A null one passes here, and
                    // savePlaylist then reports ERROR_SAVING.
                    saved = (! "".equals(filename)) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        if ((playlist != null))
                        {
                            final Resources resources = getResources();

                            if ((resources != null))
                            {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                if (expander != null)
                                {
                                    // The four arrays are handed to addTracks in this order and
                                    // read in parallel.
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.creator = playlist.creator;
                                    expander.info = playlist.info;
                                    expander.annotation = playlist.annotation;
                                    expander.image = playlist.image;

                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).getPlaylist();
                                }
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if ((expandedPlaylist != null))
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and the current playlist all get the
                        // expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        sendPlaylistExpanded(expandedPlaylist);
                        
                        // Saving starts only after the EXPANDED broadcast, so status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saved)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist: playlistId is null, so the error carries no
                    // PLAYLIST_ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (Action.SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again, or ERROR_SAVING for a null playlist or filename.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Extra.FILENAME));
            }
            else if (Action.CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so CANCEL takes effect at once instead of waiting its turn. The intent still
            // reaches onHandleIntent, where it does nothing.
            if (Action.CANCEL.equals(action))
            {
                cancelled = true;

                if ((loader != null))
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if ((expander != null))
                {
                    expander.cancel();
                }

                // Stops the service even with other intents still queued.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /** Stores the specified status value. */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first because the broadcasts read status from it.
        this.status = status;
        putStatus(Key.STATUS, status);
    }
    
    /** Stores the specified status value. */
    private void putStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFIX, 0);

        if ((prefs != null))
        {
            final SharedPreferences.Editor editor = prefs.edit();
        
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value once setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /** Sends the playlist loaded broadcast. */
    private void sendPlaylistLoaded(Playlist playlist, String file)
    {
        Intent intent = new Intent();
        intent.setAction(Action.PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers calling getCurrentPlaylist get the new playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(Extra.FILENAME, file);
        intent.putExtra(Extra.PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /** Sends the playlist not loaded broadcast. */
    private void sendPlaylistNotLoaded(String file)
    {
        Intent intent = new Intent();
        intent.setAction(Action.PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.STATUS, status.name());
        intent.putExtra(Extra.FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    /** Sends the playlist expanded broadcast. */
    private void sendPlaylistExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(Action.PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers calling getCurrentPlaylist get the expanded playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(Extra.PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Actions sent to the playlist manager service to request it do something (IN) or 
     * broadcast by it to notify clients of status occurrences (OUT).
     */
    public static class Action
    {
        /** Loads the playlist file named by {@link Extra#FILENAME} (IN). */
        public static final String LOAD = getPrefix() + "action.LOAD";

        /** Notification that a playlist has been loaded (OUT). */
        public static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

        /** Notification that a playlist has unable to be loaded (OUT). */
        public static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

        /** Expands the current playlist to load all items (IN). */
        public static final String EXPAND = getPrefix() + "action.EXPAND";

        /** Notification that a playlist has been expanded (OUT). */
        public static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

        /** Saves the current playlist to the file named by {@link Extra#FILENAME} (IN). */
        public static final String SAVE = getPrefix() + "action.SAVE";

        /** Notification that a playlist has been saved (OUT). */
        public static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

        /** Cancels any currently outstanding request (IN). */
        public static final String CANCEL = getPrefix() + "action.CANCEL";

        
        /** Notification that an error occurred (OUT). */
        public static final String ERROR = getPrefix() + "broadcast.ERROR";
    }

    /** Keys for shared preferences. */
    public static class Key
    {
        /** Playlist status. (string). */
        public static final String STATUS= "STATUS";
    }

    /** Keys for extras carried by intents. */
    public static class Extra
    {
        // Extras use a shorter prefix than the actions.
        private static final String EXTRA_PREFIX = "com.tellera.radio.guatemala.PlaylistManager.";

        /** Status of the playlist (OUT). */
        public static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
        
        /** A playlist filename. (IN/OUT). */
        public static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
        
        /** The max age of the playlist when loading (milliseconds). */
        public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
        
        /** Playlist id (OUT). */
        public static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
        
        /** Resource ID of a files array (a string array resource). */
        public static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

        /** Resource ID of a titles array (a string array resource). */
        public static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

        /** Resource ID of a descriptions array (a string array resource). */
        public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

        /** Resource ID of a track types array (a string array resource). */
        public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

        /** Indicates whether to save the playlist after it is expanded. */
        public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    }
}
