/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with ACTION_PREFIX. Each
 * step records a PlaylistStatus both in the volatile status field and in private shared
 * preferences, so the static helpers readStatus, isLoading, isSaving and isExpanding can answer
 * from any context. A load reads a file through Playlist.PlaylistLoader, checks its age, hands it
 * to AudioService and keeps it in the static currentPlaylist. Save and expand work from that
 * stored playlist, so a load or setCurrentPlaylist must come first. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the loader, the expander and the cancelled field
 * that the worker checks.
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

public class Shoutcastradio_1581525571_f429fa536d_PlaylistManager extends IntentService
{
    /**
     * In-memory copy of the last status. setStatus keeps it in step with the stored preference,
     * and broadcastError and the NOT_LOADED broadcast send its name. It is volatile because
     * onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by ACTION_CANCEL on the main thread and read by the worker. Nothing here
     * resets it, so every later load or expand handled by the same instance takes its cancelled
     * branch.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, and kept in a field so onStartCommand and onDestroy can
     * flag the one in flight.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Shared by every instance of the service. A successful load or expand sets it, and SAVE and
     * EXPAND read it.
     */
    private static Playlist currentPlaylist;

    private static final String PREF_KEY = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_f429fa536d.PlaylistManager";

    private static final String ACTION_PREFIX = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_f429fa536d.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras use a shorter prefix than actions, so a key built from ACTION_PREFIX will not match;
     * senders and receivers must use these constants.
     */
    private static final String EXTRA_PREFIX = "com.tellera.radio.guatemala.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String PREF_KEY_STATUS = "STATUS";

    // Default maximum playlist age: one day
    private static final long EXPIRES_IN_MILLISECS = 86400000L;

    public Shoutcastradio_1581525571_f429fa536d_PlaylistManager()
    {
        super("Shoutcastradio_1581525571_f429fa536d_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted. An intent without this extra would get the one-day default instead.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Shoutcastradio_1581525571_f429fa536d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist)
    {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not the name of a current constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS))
        {
            String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * commit() writes synchronously, so a readStatus call made anywhere after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus theStatus)
    {
        status = theStatus;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void saveStatus(String prefKey, PlaylistStatus prefVal)
    {
        SharedPreferences prefs = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(prefKey, prefVal.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers tell failures apart by the status name. Filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist, or a null or empty filename, fails before anything is written. Otherwise
     * the status goes SAVING, then SAVED with a broadcast, or ERROR_SAVING on IOException. The new
     * loader replaces the field, so a cancel during a save flags this writer.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        if (playlistToSave == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null)
        {
            return;
        }

        try
        {
            loader.write(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
        }
    }

    /**
     * Also true while expanding, so during an expand isSaving and isLoading both report true.
     */
    static boolean isSaving(ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the read is cancelled, fails, is stale or throws. Only a fresh read is
     * passed to AudioService. A cancelled read leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return playlist;
        }

        try
        {
            // Taken before the read, so the time the read itself takes does not count toward the
            // playlist's age.
            final long ingestedTime = System.currentTimeMillis();

            loader.read(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed())
            {
                // A max age of zero or less disables the staleness check
                final long age = ingestedTime - loader.timestamp;
                // Example: with maxAgeMillisecs 86400000 and loader.timestamp 86400001 ms before
                // ingestedTime, age is 86400001 and the playlist is STALE. A timestamp later than
                // ingestedTime gives a negative age and is also STALE.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent checks for cancellation, so it can
                // receive a playlist whose load is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
            }
            else if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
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

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is running the loader is not flagged, so its write is not marked cancelled.
        // A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
        // the worker is still busy. The intent is still passed to super, which queues it, and
        // onHandleIntent has no branch for it.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // Set before the filename is checked, so isLoading reports true as soon as the worker
            // starts this request.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent the one-day default applies; createLoadIntent passes 0
            // instead.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRES_IN_MILLISECS);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, (String) null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Any of three cancel signals turns the result into CANCELLED_LOADING, even when a
            // playlist was read. An expander left cancelled by an earlier expand in this instance
            // also counts.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
            {
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    if (playlist != null)
                    {
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only a load that succeeds and is not cancelled replaces the shared
                        // playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Carries whatever loadPlaylist left in status, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, (String) null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever currentPlaylist holds at this moment. A null playlist ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Taken once, so a later change to the static field does not affect this expand.
            final Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
                return;
            }
            final String playlistId = playlistToExpand.id;

            // These ids default to 0 when absent, which is not a valid resource id, so callers
            // must supply all four.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save is requested only when the flag is set and filename is not empty. A null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist = null;

            // Checked once, before the expand starts. A cancel that arrives during the expand is
            // caught afterwards through expander.isCancelled().
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistId);
                return;
            }
            else
            {
                if (playlistToExpand != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null)
                        {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The expander constructor takes only id and title, so the remaining
                            // metadata is copied across from the source playlist.
                            expander.creator = playlistToExpand.creator;
                            expander.info = playlistToExpand.info;
                            expander.annotation = playlistToExpand.annotation;
                            expander.image = playlistToExpand.image;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // A cancelled expander wins even if a playlist was built. That playlist is then
            // neither stored nor broadcast.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistId);
                return;
            }
            else if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is given the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Later SAVE and EXPAND requests work on the expanded playlist.
                    currentPlaylist = expandedPlaylist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding)
                {
                    // Status moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    // The EXPANDED broadcast has already gone out.
                    savePlaylist(expandedPlaylist, filename);
                    return;
                }
            } else
            {
                // Reached when no playlist was built and nothing was cancelled, for example when
                // getResources() returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, playlistId);
            }
        }
    }
}
