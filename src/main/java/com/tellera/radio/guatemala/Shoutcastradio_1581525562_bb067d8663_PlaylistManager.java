/*
 * Loads, expands and saves playlists one request at a time on an IntentService worker thread and
 * reports each result through local broadcasts. Every step's outcome is stored as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences under STATUS, so the
 * static status queries can read it from any component. A static currentPlaylist links the steps:
 * a load or an expand replaces it, and a save writes it out. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the service and stops the active loader or
 * expander while the worker is still busy.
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

public class Shoutcastradio_1581525562_bb067d8663_PlaylistManager extends IntentService
{

    private static final String ACTION_CANCEL = "com.tellera.radio.guatemala.Shoutcastradio_1581525562_bb067d8663.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND = "com.tellera.radio.guatemala.Shoutcastradio_1581525562_bb067d8663.PlaylistManager.action.EXPAND";
    private static final String STATUS = "STATUS";
    private static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.tellera.radio.guatemala.Shoutcastradio_1581525562_bb067d8663.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525562_bb067d8663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.tellera.radio.guatemala.Shoutcastradio_1581525562_bb067d8663.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER = "com.tellera.radio.guatemala.Shoutcastradio_1581525562_bb067d8663.PlaylistManager";
    /**
     * 24 × 60 × 60 × 1000 milliseconds; this is the maximum age used when a load intent has no age
     * extra.
     */
    private static final long ONE_DAY = 86400000L;
    private static final String ACTION_SAVE = "com.tellera.radio.guatemala.Shoutcastradio_1581525562_bb067d8663.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.tellera.radio.guatemala.Shoutcastradio_1581525562_bb067d8663.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_TITLES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * A static field, shared by every instance and by the static accessors, so it keeps its value
     * within the process after the service is destroyed.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_LOAD = "com.tellera.radio.guatemala.Shoutcastradio_1581525562_bb067d8663.PlaylistManager.action.LOAD";
    private static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525562_bb067d8663.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; it is checked after a load and before an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Mirrors the persisted status; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Shoutcastradio_1581525562_bb067d8663_PlaylistManager()
    {
        super("Shoutcastradio_1581525562_bb067d8663_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // A maximum age of 0 makes loadPlaylist accept a saved copy of any age, unlike the one-day
        // default used when the extra is missing.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Shoutcastradio_1581525562_bb067d8663_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file opened, the loader was not cancelled and the copy is
     * fresh enough. Every other path returns null with the status set to say why, except a
     * cancelled load without error, which leaves the status at LOADING for onHandleIntent to
     * handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
            try
            {
                // The clock is read before opening, so time spent opening does not count toward
                // the age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasError())
                {
                    long age = currentTimeMillis - loader.timestamp;
                    // a non-positive maximum age accepts a saved copy of any age
                    if ((maxAgeMilliseconds > 0L) && ((age < 0L) || (age > maxAgeMilliseconds)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent broadcasts the load result.
                    AudioService.playlistLoaded(playlist);
                }
                else if (loader.hasError())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Reads the persisted value, so it reflects the latest setStatus of any instance. With no
     * stored value it returns UNKNOWN; a stored string that is not a constant name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && (sharedPrefs.contains(STATUS)))
        {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix()
    {
        return PLAYLIST_MANAGER + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast carrying the filename. Only a successful save returns
     * early, with SAVED and the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String aFilename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // The status extra is whatever the field holds now, so callers set the failure status
        // before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (aFilename != null)
        {
            intent.putExtra(EXTRA_FILENAME, aFilename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not an instance field, so static callers with any
     * ContextWrapper can use them.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone, so a save in progress is not
        // flagged as cancelled. Otherwise a loader that is loading or saving is flagged CANCELLED,
        // and a busy expander is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving())))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && ((expander.isExpanding()) || (expander.isBuilding())))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before any work starts, so isLoadingOrExpanding returns true
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested first, through the service flag, the loader or the
                    // expander, so a cancelled load reports CANCELLED_LOADING even if a playlist
                    // was read.
                    if ((this.cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                    } else if (loadedPlaylist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // This status was set by loadPlaylist, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else
                {
                    // A null or empty filename fails without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by the last load or expand. With none, it
                // fails with ERROR_EXPANDING and an error broadcast that carries neither a
                // filename nor an id.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    // The four resource ids are read as string arrays and passed to addTracks in
                    // this order; the expander also copies the playlist's id, title, description,
                    // cover, author and creation time.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save after expanding needs the extra set to true and a filename that is
                    // not empty.
                    boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist2 = null;
                    // A cancel that arrived before this request started stops expansion before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.coverUrl = playlist.coverUrl;
                                expander.author = playlist.author;
                                expander.created = playlist.created;
                                playlist2 = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // cancellation was already reported above
                    } else if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist2 != null)
                    {
                        // On success the order is: status EXPANDED, AudioService notified,
                        // currentPlaylist replaced, expanded broadcast sent, then the optional
                        // save, whose status overwrites EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.playlistExpanded(playlist2);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist2;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist2, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                // SAVING is stored first so isSavingOrExpanding is true at once. savePlaylist uses
                // whatever currentPlaylist holds, so a save with no earlier load or expand ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService calls this on the main thread for each intent before queueing it, so a
        // cancel takes effect while the worker is still busy with an earlier request instead of
        // waiting behind it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            this.cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf stops the service, which leads to onDestroy. The cancel intent is still
            // passed to super and reaches onHandleIntent, which ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
