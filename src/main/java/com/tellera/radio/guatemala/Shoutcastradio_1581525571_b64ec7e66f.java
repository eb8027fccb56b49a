/*
 * Plays a radio playlist in an Android screen through a bound AudioService and AudioCacheService,
 * and keeps the list, title, elapsed time and buttons in step with them. onCreate either builds
 * the playlist from resource arrays or asks the PlaylistManager service to load or expand it;
 * PlaylistManagerReceiver then adopts the manager's static current playlist. onStart binds both
 * services and registers three local receivers, and onStop saves the playlist and reverses those
 * steps. Commands go out as startService intents, and AudioServiceReceiver turns state, text,
 * position and error broadcasts into UI changes. CacheSyncTask brings cache entries in line off
 * the main thread after each cache connection.
 */
package com.tellera.radio.guatemala;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the play, pause and stop buttons and as the list adapter's
 * item-click and context-menu listener, so taps on the controls and on the rows both reach methods
 * of this class. Most state sits in instance fields shared by the lifecycle callbacks, the two
 * service connections and the inner receivers, which the framework calls on the main thread;
 * CacheSyncTask.doInBackground is the one place that reads these fields from a worker thread.
 */
public class Shoutcastradio_1581525571_b64ec7e66f extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
        {
    /**
     * Elapsed-time text shown when the service reports position -1 or has no current track, and
     * when playback is preparing or has stopped.
     */
    private static final String DEFAULT_TIME = "0:00";
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one reachability checker;
     * isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * Last swatch colour from onToolbarSwatchReady, used as the music controls' background. It
     * stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate replaces it with AppInfo.getAccentColor, and the share
     * fallbacks pass it to AppInfo.getDisplayName.
     */
    int accentColor;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and restored in onCreate. The
     * Stopped handling compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set when playbackConnection connects and cleared in onDestroy. onServiceDisconnected leaves
     * it set, so code that uses it tests it for null rather than testing serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True once bindService for the cache service succeeds in onStart, or once the connection
     * arrives. onStop unbinds only when it is true, and onServiceDisconnected clears it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created afresh on each cache-service connection and cancelled in onStop. Its loop checks
     * isCancelled between tracks.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track-info dialog, inflated each time dialog 2 is created. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved as "TrackInfoScrollY" and
     * applied again after the description is laid out; showTrackInfoDialog resets it to 0 for a
     * new item.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog. showTrackInfoDialog fills them and onPrepareDialog shows
     * each non-empty one. They are saved and restored so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. It is saved as "GettingTrackInfo", so that after
     * recreation onPrepareDialog can start the fetch again for it. It is cleared when the result
     * arrives, when the fetch fails or when it is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Fetch currently gathering track info. onDestroy cancels it, and so does cancelling the
     * progress dialog.
     */
    BackgroundTask infoTask;
    /**
     * URI of the last live item whose info came back empty. hasNewBadHtml compares against it, so
     * a repeat request for that stream opens an empty dialog at once instead of fetching again. It
     * is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) of a sound request that is waiting
     * on a permission. -1 here and in pendingTrackIndex means nothing is waiting. onActivityResult
     * and onRequestPermissionsResult resume from these values.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlaybackMode playbackMode;
    /**
     * One Toast reused by showToast, so a new message replaces the text already on screen instead
     * of queueing another toast.
     */
    private Toast toast;
    /**
     * Tint colours computed by applyThemeColors. primaryColor tints the control icons and the
     * title and time text.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * True after playbackConnection connects. bindRequested marks a bind call whose connection may
     * still be pending. onStop unbinds when either flag is set and then resets both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Together with the next three flags, gates the ringtone, notification, alarm and share
     * entries. onCreateContextMenu adds an entry only when its flag is set, and
     * onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When set, onCreateOptionsMenu keeps the share item as a toolbar action; otherwise it removes
     * the item from the menu.
     */
    private boolean shareMenuVisible;
    /**
     * Flipped by each run of blinkRunner, so successive runs alternate between showing and hiding
     * the elapsed-time text.
     */
    private boolean textVisible;
    /**
     * True when the PlaylistManager service builds the playlist rather than this class building it
     * from resource arrays. It decides whether onStop saves the playlist file and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Created in the constructor, which runs on the main thread, so the Runnables posted to it
     * (toasts and the track-info dialog) run there as well.
     */
    private final Handler handler;
    /**
     * Asks for track 0 to be played once both the service and the playlist are available. It is
     * set only for a fresh launch that did not come from the notification, and it is cleared after
     * the first attempt.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, that is, during a
     * restart for a configuration change.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Held only while the options menu contains a refresh item. startRefreshAnimation and
     * stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed, so
     * onCreateOptionsMenu starts it once the item is found. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Track to play from the "AutoPlayTrack" intent extra, or -1 when there is none. It takes
     * precedence over autoPlayPending and is reset to -1 after use.
     */
    private int autoPlayTrackIndex;
    /**
     * True while the track-info dialog should be shown. OK or cancel clears it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be a different object from the service's playlist.
     * isSameAs decides whether the two are the same list, and several paths either take the
     * service's instance or hand this one to the service.
     */
    private Playlist playlist;
    private AudioCacheControl cacheLoader;
    /**
     * Optional seek bar; the code handles it being null throughout. onStop clears it, and the
     * Stopped broadcast looks it up again.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText. It is also the view that the blink and progress loops
     * work on.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Makes the elapsed time blink while playback is paused. It starts on Paused and is cancelled,
     * with the text forced visible, on Preparing, Playing and Stopped.
     */
    private DelayedRunner blinkRunner;
    /**
     * Refreshes the elapsed time, and the seek bar when one exists, and posts itself again after
     * 1000 ms while the service reports isPlaying.
     */
    private Runnable progressUpdater;

    /**
     * Only sets defaults. The connections, the blink runner and the progress loop are created here
     * as anonymous classes so they can reach this instance's fields. No view or service is touched
     * until onCreate and onStart.
     */
    public Shoutcastradio_1581525571_b64ec7e66f() {
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playbackMode = PlaybackMode.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = false;
        this.shareMenuVisible = false;
        this.textVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrackIndex = -1;
        // Handles the playback-service binding. On connect it stores the service, refreshes the
        // now-playing UI and restarts blinking if the service is paused on this playlist. It then
        // reconciles the two playlists and carries out any pending auto-play.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Shoutcastradio_1581525571_b64ec7e66f.this.audioService = (AudioService) ((ServiceBinder) service).service.get();
                Shoutcastradio_1581525571_b64ec7e66f.this.serviceBound = true;
                // Called before the playlists are reconciled. updateNowPlayingUi acts only when
                // the service already holds a list that isSameAs this one.
                Shoutcastradio_1581525571_b64ec7e66f.this.updateNowPlayingUi();

                if (Shoutcastradio_1581525571_b64ec7e66f.this.audioService != null && Shoutcastradio_1581525571_b64ec7e66f.this.isPlayingCurrentPlaylist()
                        && Shoutcastradio_1581525571_b64ec7e66f.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Shoutcastradio_1581525571_b64ec7e66f.this.blinkRunner != null) {
                        Shoutcastradio_1581525571_b64ec7e66f.this.blinkRunner.start();
                    }
                }

                // There are three cases. If the service has no tracks, it takes this playlist. If
                // it holds the same list, the local copy is replaced by the service's instance so
                // the current index and state match what is playing, and the adapter gets that
                // instance too. If it holds a different list, the service is left alone.
                if (Shoutcastradio_1581525571_b64ec7e66f.this.playlist != null && Shoutcastradio_1581525571_b64ec7e66f.this.audioService != null) {
                    Playlist serviceList = Shoutcastradio_1581525571_b64ec7e66f.this.audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        Shoutcastradio_1581525571_b64ec7e66f.this.audioService.setPlaylist(Shoutcastradio_1581525571_b64ec7e66f.this.playlist);
                        Shoutcastradio_1581525571_b64ec7e66f.this.audioService.playerType = 3;
                        Shoutcastradio_1581525571_b64ec7e66f.this.audioService.setAutoStart(false);
                    } else if (Shoutcastradio_1581525571_b64ec7e66f.this.playlist.isSameAs(serviceList)) {
                        Shoutcastradio_1581525571_b64ec7e66f.this.playlist = serviceList;
                        Shoutcastradio_1581525571_b64ec7e66f.this.audioService.playerType = 3;
                        Shoutcastradio_1581525571_b64ec7e66f.this.audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) Shoutcastradio_1581525571_b64ec7e66f.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                    // An explicit track wins over the fresh-launch default. With "AutoPlayTrack" 2
                    // the service is told to play index 2; with no extra on a fresh launch, index
                    // 0 plays. Both flags are cleared so that a later reconnection does not start
                    // playback again.
                    if (Shoutcastradio_1581525571_b64ec7e66f.this.autoPlayTrackIndex >= 0) {
                        Shoutcastradio_1581525571_b64ec7e66f.this.playTrackAtIndex(Shoutcastradio_1581525571_b64ec7e66f.this.autoPlayTrackIndex);
                        Shoutcastradio_1581525571_b64ec7e66f.this.autoPlayTrackIndex = -1;
                        Shoutcastradio_1581525571_b64ec7e66f.this.autoPlayPending = false;
                    } else if (Shoutcastradio_1581525571_b64ec7e66f.this.autoPlayPending) {
                        Shoutcastradio_1581525571_b64ec7e66f.this.playTrackAtIndex(0);
                        Shoutcastradio_1581525571_b64ec7e66f.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only clears the flag. audioService keeps its last value, so callers null-check
                // the field rather than relying on this flag.
                Shoutcastradio_1581525571_b64ec7e66f.this.serviceBound = false;
            }
        };
        // Handles the cache-service binding. On connect it points the service at its key and cache
        // file, then starts a CacheSyncTask that brings cache entries in line with the playlist
        // and the playback state.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Shoutcastradio_1581525571_b64ec7e66f.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
                Shoutcastradio_1581525571_b64ec7e66f.this.cacheBound = true;
                Shoutcastradio_1581525571_b64ec7e66f.this.audioCacheService.setCacheKey("audio_cache.dat");
                Shoutcastradio_1581525571_b64ec7e66f.this.audioCacheService.loadCacheFile("Shoutcastradio_1581525571_b64ec7e66f_cache.dat");
                // The task reads its activity field from doInBackground, so the field is set
                // before execute is called.
                Shoutcastradio_1581525571_b64ec7e66f.this.cacheTask = new CacheSyncTask();
                Shoutcastradio_1581525571_b64ec7e66f.this.cacheTask.activity = Shoutcastradio_1581525571_b64ec7e66f.this;
                Shoutcastradio_1581525571_b64ec7e66f.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Shoutcastradio_1581525571_b64ec7e66f.this.cacheBound = false;
                Shoutcastradio_1581525571_b64ec7e66f.this.cacheLoader = null;
            }
        };
        // Each run shows or hides the time text and then flips textVisible, so the text appears on
        // one run and disappears on the next. The run returns early while the time view has not
        // been found.
        this.blinkRunner = new DelayedRunner(new Runnable() {
            @Override
            public final void run() {
                if (Shoutcastradio_1581525571_b64ec7e66f.this.currentTimeView == null) {
                    return;
                }

                if (Shoutcastradio_1581525571_b64ec7e66f.this.textVisible) {
                    Shoutcastradio_1581525571_b64ec7e66f.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Shoutcastradio_1581525571_b64ec7e66f.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Shoutcastradio_1581525571_b64ec7e66f.this.textVisible = !Shoutcastradio_1581525571_b64ec7e66f.this.textVisible;
            }
        });
        // Reads the service position and shows DEFAULT_TIME when it is -1. With a seek bar the
        // loop posts itself on the seek bar, otherwise on the time view. It posts again only while
        // isPlaying, so after a pause or stop it performs one more update and then ends.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Shoutcastradio_1581525571_b64ec7e66f.this.audioService == null) {
                    return;
                }

                if (Shoutcastradio_1581525571_b64ec7e66f.this.seekBar != null) {
                    int position = Shoutcastradio_1581525571_b64ec7e66f.this.audioService.getPosition();
                    if (position != -1) {
                        Shoutcastradio_1581525571_b64ec7e66f.this.seekBar.setProgress(position);
                        // The same position value sets the seek bar progress and, through
                        // TimeFormatter, the time text.
                        Shoutcastradio_1581525571_b64ec7e66f.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Shoutcastradio_1581525571_b64ec7e66f.this.seekBar.setProgress(position);
                        Shoutcastradio_1581525571_b64ec7e66f.this.setCurrentTimeText(DEFAULT_TIME);
                    }

                    if (Shoutcastradio_1581525571_b64ec7e66f.this.audioService.isPlaying()) {
                        Shoutcastradio_1581525571_b64ec7e66f.this.seekBar.postDelayed(Shoutcastradio_1581525571_b64ec7e66f.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Shoutcastradio_1581525571_b64ec7e66f.this.audioService.getPosition();
                    if (position != -1) {
                        Shoutcastradio_1581525571_b64ec7e66f.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Shoutcastradio_1581525571_b64ec7e66f.this.setCurrentTimeText(DEFAULT_TIME);
                    }

                    if (Shoutcastradio_1581525571_b64ec7e66f.this.audioService.isPlaying()) {
                        Shoutcastradio_1581525571_b64ec7e66f.this.currentTimeView.postDelayed(Shoutcastradio_1581525571_b64ec7e66f.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the radio options menu, then removes the share and refresh items unless they are
     * wanted. A refresh animation that was requested while the menu did not exist starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
        if (this.shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh item stays in the menu, so the animation
        // methods see null when there is no refresh item.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true when this method handled the item. The repeat items count only when a playlist
     * exists. The shuffle items leave success false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // Shows a fixed message and does not scroll the list.
            case R.id.goto_current_track:
                success = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the list position and playback state, then asks the manager to rebuild the
            // playlist. expandPlaylist also starts the refresh animation, which stops on
            // PLAYLIST_EXPANDED or on an ERROR_EXPANDING error.
            case R.id.refresh:
                success = true;
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    success = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    success = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    success = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            // Builds the share text in three tiers. First comes the service's current title
            // (unless it is the no_track text) plus the current item's URI. Failing that, the
            // local playlist's current track goes through buildNowPlayingText. Failing both, a
            // listening_to message uses the app's display name.
            case R.id.share:
                success = true;
                String messageText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String currentTitle = this.audioService.getCurrentTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        messageText = this.getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem playingItem = this.audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasUrl()) {
                        // With a title "Song" and a URL, the text becomes the listening_to message
                        // for "Song", then a space, then the URI. With no usable title, only the
                        // URI is sent.
                        if (messageText.length() > 0) {
                            messageText = messageText + " ";
                        }

                        messageText = messageText + playingItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    messageText = this.buildNowPlayingText(this.playlist.currentTrack());
                }

                if (messageText.length() == 0) {
                    messageText = this.getString(R.string.listening_to, AppInfo.getDisplayName(this, this.accentColor));
                }

                // Sends ACTION_SEND with plain text straight to startActivity, without a chooser.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", messageText);
                this.startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                success = true;
                // Without a service nothing is sent, but the item still counts as handled.
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }

    /**
     * The item id carries the list position and the group id carries the action, as set up in
     * onCreateContextMenu. Handled groups return true; id -1 and unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            // Group 6 stores the item and shows dialog 3, whose onPrepareDialog starts fetching
            // the item's details.
            if (groupId == 6) {
                AudioItem audioitem;
                if (this.playlist != null) {
                    audioitem = this.playlist.trackAt(index);
                    if (audioitem != null) {
                        this.pendingItem = audioitem;
                        this.showDialog(3);
                    }
                }

                return true;
            } else {
                Intent intent;
                // Labelled so each case can leave the switch with break groupAction and reach the
                // shared return true.
                groupAction:
                switch (groupId) {
                    case 1:
                        // Setting a sound needs two permissions in turn. WRITE_SETTINGS comes
                        // first, through requestWriteSettings and onActivityResult; the storage
                        // permission follows inside setRingtoneWithPermission.
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(1, index);
                            } else {
                                this.requestWriteSettings(1, index);
                            }
                        }
                        break groupAction;
                    case 2:
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(2, index);
                            } else {
                                this.requestWriteSettings(2, index);
                            }
                        }
                        break groupAction;
                    case 3:
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(3, index);
                            } else {
                                this.requestWriteSettings(3, index);
                            }
                        }
                        break groupAction;
                    case 4:
                        // Shares the selected track's text. Empty text falls back to the app's
                        // display name, and a missing playlist or item shows an error toast
                        // instead.
                        if (this.shareAllowed) {
                            intent = null;
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.trackAt(index);
                                if (track != null) {
                                    String messageText = this.buildNowPlayingText(track);
                                    if (messageText.length() == 0) {
                                        messageText = this.getString(R.string.listening_to, AppInfo.getDisplayName(this, this.accentColor));
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", messageText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break groupAction;
                    case 11:
                        // Download-then-play. A PLAY intent for the service is wrapped in a
                        // PendingIntent and handed to the cache service along with the download
                        // request. Live streams and non-downloadable tracks are skipped.
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.trackAt(index);
                            if (track != null && track.isDownloadable() && !track.type.isLive()) {
                                // Fresh request codes keep these PendingIntents apart from earlier
                                // ones for the same service. With flags 0, a matching existing
                                // PendingIntent would be returned unchanged, keeping its old
                                // extras.
                                int requestCode = IdGenerator.next();
                                Playlist playlist = this.playlist;
                                String title = track.title;
                                intent = new Intent("com.tellera.radio.guatemala.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.tellera.radio.guatemala.extra.TRACK_INDEX", index);
                                intent.putExtra("com.tellera.radio.guatemala.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    intent.putExtra("com.tellera.radio.guatemala.extra.PLAYLIST_ID", playlist.ownerClassName);
                                }

                                intent.putExtra("com.tellera.radio.guatemala.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.tellera.radio.guatemala.extra.TITLE", title);
                                }

                                // A second PendingIntent, carrying a load intent for this screen's
                                // playlist file, is placed inside the play intent.
                                Intent playlistLoadIntent = Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1581525571_b64ec7e66f_playlist.json");
                                PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                                intent.putExtra("com.tellera.radio.guatemala.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    // With the cache service bound, the download is queued
                                    // directly. Otherwise the same request goes out as a DOWNLOAD
                                    // intent with AUTOPLAY true and the play PendingIntent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                                    } else {
                                        Intent dlIntent = new Intent("com.tellera.radio.guatemala.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        dlIntent.putExtra("com.tellera.radio.guatemala.extra.FROM_URI", track.uri);
                                        dlIntent.putExtra("com.tellera.radio.guatemala.extra.AUTOPLAY", true);
                                        dlIntent.putExtra("com.tellera.radio.guatemala.extra.AUTOPLAY_INTENT", pendingIntent);
                                        this.startService(dlIntent);
                                    }

                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break groupAction;
                    // Download only: like group 11, but with autoplay false and no play intent.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.trackAt(index);
                            if (track != null && track.isDownloadable() && !track.type.isLive()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(track.uri);
                                } else {
                                    Intent dlIntent = new Intent("com.tellera.radio.guatemala.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.tellera.radio.guatemala.extra.FROM_URI", track.uri);
                                    dlIntent.putExtra("com.tellera.radio.guatemala.extra.AUTOPLAY", false);
                                    this.startService(dlIntent);
                                }
                            }
                        }
                        break groupAction;
                    case 13:
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem track = this.playlist.trackAt(index);
                            if (track != null) {
                                this.audioCacheService.cancelDownload(track.uri);
                            }
                        }
                        break groupAction;
                    // Both groups play the selected position, the same as tapping the row.
                    case 14:
                    case 15:
                        this.playTrackAtIndex(index);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break groupAction;
                    // Pause and stop are sent only when the service is on this same list and the
                    // position is available.
                    case 16:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isAvailable(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                        break groupAction;
                    case 17:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isAvailable(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                        break groupAction;
                    case 18:
                        // When the service is on this list, it reloads and the entry's cached size
                        // is reset to 0. Otherwise only the size is reset, which needs the cache
                        // service. The list is redrawn when either of these happened.
                        if (this.audioService != null && this.playlist != null) {
                            boolean cancelled;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isAvailable(index)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                this.audioService.reload();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemSize(this.playlist.keyAt(index), 0);
                                }

                                cancelled = true;
                            } else {
                                cancelled = false;
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemSize(this.playlist.keyAt(index), 0);
                                    cancelled = true;
                                }
                            }

                            if (cancelled) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break groupAction;
                    case 19:
                        // Deletes the track's cached file, either directly or through a DELETE
                        // intent when the cache service is not bound.
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.trackAt(index);
                            if (track != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCacheFile(track.uri);
                                } else {
                                    intent = new Intent("com.tellera.radio.guatemala.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.tellera.radio.guatemala.extra.FROM_URI", track.uri);
                                    this.startService(intent);
                                }
                            }
                        }
                        break groupAction;
                    default:
                        return super.onContextItemSelected(item);
                }

                return true;
            }
        }
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * base class tears the screen down.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Saves dialog and refresh state so onCreate can rebuild the screen. The scroll offset is read
     * from the live dialog only while it is showing; otherwise nothing is saved for it and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the playback mode again, binds the playback and cache services, registers the three
     * local receivers and refreshes the now-playing UI. The registrations depend on
     * broadcastManager having been set in onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);

        // bindRequested stops a second bindService while the first connection is still pending.
        // BIND_AUTO_CREATE creates the service if needed.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.tellera.radio.guatemala.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.tellera.radio.guatemala.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound takes the return value of bindService, so a failed bind is tried again on the
        // next onStart.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and
        // clears the field, so start/stop pairs do not stack registrations.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tellera.radio.guatemala.broadcast.STATE_CHANGED");
            filter.addAction("com.tellera.radio.guatemala.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tellera.radio.guatemala.broadcast.POSITION_CHANGED");
            filter.addAction("com.tellera.radio.guatemala.broadcast.TRACK_CHANGED");
            filter.addAction("com.tellera.radio.guatemala.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tellera.radio.guatemala.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tellera.radio.guatemala.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // On the first start the service has usually not connected yet, so this does nothing and
        // the connection callback runs it again.
        this.updateNowPlayingUi();
    }

    /**
     * Reverses onStart. It saves the playlist when the manager is idle, cancels the cache sync,
     * unbinds both services, unregisters the receivers and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding; expandPlaylist already asks the
        // manager to save after expanding.
        if (this.playlistExpandable && !Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // bindRequested also covers a bind whose connection has not arrived yet, and that bind
        // still has to be unbound.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the title view makes updateNowPlayingUi set the title again on the next start,
        // because it sets the title only when this field is null.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the spinner shown while that info is fetched.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog with OK or by cancelling clears showingTrackInfo, so
                        // the dialog is not saved as open.
                        Shoutcastradio_1581525571_b64ec7e66f.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1581525571_b64ec7e66f.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the fetch and removes dialog 3 so that it
                        // is built fresh next time. When no fetch is running, nothing is reset.
                        if (Shoutcastradio_1581525571_b64ec7e66f.this.infoTask != null) {
                            Shoutcastradio_1581525571_b64ec7e66f.this.infoTask.cancel(true);
                            Shoutcastradio_1581525571_b64ec7e66f.this.infoTask = null;
                            Shoutcastradio_1581525571_b64ec7e66f.this.pendingItem = null;
                            Shoutcastradio_1581525571_b64ec7e66f.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For dialog 2, fills the view from the trackInfo fields. For dialog 3, starts fetching info
     * for pendingItem. Managed dialogs run this each time they are shown, so every showDialog(3)
     * starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing or empty title shows track_has_no_title instead of a blank
                        // line.
                        titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View labelView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section (heading, divider line and text) shows only when its field is
                    // non-empty.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset is restored in a posted Runnable so it applies
                            // after the new text has been laid out. It is restored only when a
                            // description is shown.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Shoutcastradio_1581525571_b64ec7e66f.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
            }
        } else if (id == 3) {
            // Live items go to TrackResolver unless this stream already returned no info
            // (hasNewBadHtml false); in that case the dialog opens at once with
            // TrackInfo2.empty(). Other items use AssetInfoTask for bundled assets and
            // RemoteInfoTask otherwise. Each result goes to showTrackInfoDialog.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (this.hasNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoReceiver2 receiver = new TrackInfoReceiver2() {
                            @Override
                            public final void onTrackInfoReceived(TrackInfo2 info) {
                                Shoutcastradio_1581525571_b64ec7e66f.this.showTrackInfoDialog(item, info);
                            }
                        };
                        TrackResolver resolver = new TrackResolver(receiver);
                        this.infoTask = resolver;
                        resolver.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfoDialog(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoReceiver2 receiver = new TrackInfoReceiver2() {
                        @Override
                        public final void onTrackInfoReceived(TrackInfo2 trackInfo) {
                            Shoutcastradio_1581525571_b64ec7e66f.this.showTrackInfoDialog(item, trackInfo);
                        }
                    };
                    AssetFileDescriptor fd;
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                        this.infoTask = assetInfoTask;

                        try {
                            String path = item.uri;
                            String folder = this.playlist.audioFolder;
                            String fullPath = path;
                            // The asset path gets the playlist's audio folder as a prefix when one
                            // is set. Folder "audio" with uri "a.mp3" opens "audio/a.mp3", while a
                            // null or empty folder opens "a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + path;
                            }

                            fd = this.getAssets().openFd(fullPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        String msg = Shoutcastradio_1581525571_b64ec7e66f.this.getString(R.string.failed_to_get_info, item.uri);
                                        Log.e("Shoutcastradio_1581525571_b64ec7e66f", msg);
                                        Toast.makeText(Shoutcastradio_1581525571_b64ec7e66f.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(receiver);
                        this.infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        String msg = Shoutcastradio_1581525571_b64ec7e66f.this.getString(R.string.failed_to_get_info, "Empty item");
                        Log.e("Shoutcastradio_1581525571_b64ec7e66f", msg);
                        Toast.makeText(Shoutcastradio_1581525571_b64ec7e66f.this, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1581525571_b64ec7e66f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container that onCreate fills.
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the controls, the list and the colours, restores saved state and reads the launch
     * extras. It then obtains the playlist, either directly from resource arrays or through the
     * PlaylistManager service when the playlist is expandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers with this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Shoutcastradio_1581525571_b64ec7e66f_activity_title);
        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id given in its own layout file.
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if its field is unset, then wired to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Fixed size tells the RecyclerView that adapter changes do not change its own size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }

        boolean scrollPending = false;
        boolean showing = false;
        // Restores the dialog, title and refresh state saved by onSaveInstanceState. A restored
        // pending item shows that an info fetch was in progress.
        if (savedInstanceState != null) {
            showing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showing;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                scrollPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch from the launcher gives true. A launch from the notification, or a
        // recreation with saved state, gives false, so playback is not restarted.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is busy, the playlist arrives later through PlaylistManagerReceiver;
        // otherwise it is requested or built here.
        if (!Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1581525571_b64ec7e66f_track_types, R.array.Shoutcastradio_1581525571_b64ec7e66f_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Requests the saved playlist with a maximum age of 86,400,000 ms (24 hours), or 0
                // when the info dialog was showing or a fetch was pending. The answer is a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                this.loadPlaylistWithMaxAge(!showing && !scrollPending ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built here from the track arrays, with
                // repeat OFF and the current shuffle mode, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Shoutcastradio_1581525571_b64ec7e66f/radio_playlist_37";
                expander = expander.withTracks(this, R.array.Shoutcastradio_1581525571_b64ec7e66f_track_files, R.array.Shoutcastradio_1581525571_b64ec7e66f_track_titles, R.array.Shoutcastradio_1581525571_b64ec7e66f_track_descriptions, R.array.Shoutcastradio_1581525571_b64ec7e66f_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshAdapter();
            }
        } else {
            // The flags are computed again only for a fresh start; a recreation keeps the restored
            // ones.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1581525571_b64ec7e66f_track_types, R.array.Shoutcastradio_1581525571_b64ec7e66f_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(3);
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colours from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return from the background, an expandable playlist is refreshed. EXPANDED status triggers
     * a new expansion and SAVED triggers a load with a 24-hour maximum age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }

    }

    /**
     * Saves the list position and playback state on every pause, and clears configChanging, which
     * onRetainCustomNonConfigurationInstance sets later during a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative positions, such as a row with no position, are ignored; otherwise the tapped row
     * plays.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrackAtIndex(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the list position and group ids the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), which onContextItemSelected matches again. Nothing is added
     * for an invalid position, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem currentItem = this.playlist.trackAt(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the id of the tapped view. Play, pause and stop go to the service. Previous
     * and next go to the service when it is on this list, and otherwise only move the local
     * cursor. The shuffle and repeat indicators cycle their modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play first hands the current playlist to the service, then asks for the
                    // current index, or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.tellera.radio.guatemala.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
                    intent.putExtra("com.tellera.radio.guatemala.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else {
                Playlist.RepeatMode newMode;
                if (id == R.id.prev) {
                    // When another list or none is playing, only the highlighted track changes and
                    // the list is redrawn.
                    if (this.isPlayingCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else {
                        if (this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.next) {
                    if (this.isPlayingCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else {
                        if (this.playlist != null) {
                            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode newShuffleMode;
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        this.setShuffleMode(newShuffleMode, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        this.setShuffleMode(newShuffleMode, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
                    // playlist or mode counts as OFF, so the first tap turns on ONE_TRACK.
                    newMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (newMode) {
                        case OFF:
                            newMode = Playlist.RepeatMode.ONE_TRACK;
                            this.setRepeatMode(newMode, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            newMode = Playlist.RepeatMode.ALL_TRACKS;
                            this.setRepeatMode(newMode, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            newMode = Playlist.RepeatMode.OFF;
                            this.setRepeatMode(newMode, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Request 50 returns from the write-settings screen opened by requestWriteSettings. The
     * outcome is judged by canWriteSettings, not by resultCode. If writing is allowed, the saved
     * request goes on to the storage step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the context-menu groups, and group 3 (alarm) maps to TYPE_ALARM,
        // as in setRingtoneWithPermission. An empty grantResults counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared for every request code, including those passed to the base class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Repeat mode given to each playlist that PlaylistManagerReceiver adopts, so a loaded or
     * expanded list starts with repeat OFF.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Acts only when the service holds this playlist. It sets the title from the service when the
     * title view has been dropped, shows the elapsed time or DEFAULT_TIME, and starts the 1-second
     * progress loop while playing. It then sets the play and pause buttons to match.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            int position;
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getCurrentTitle());
                }

                position = this.audioService.getPosition();
                if (position != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.setCurrentTimeText(DEFAULT_TIME);
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText(DEFAULT_TIME);
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * The playlist travels through the manager's static current-playlist slot rather than in the
     * intent, so it is set before the SAVE intent is sent.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.class);
        saveIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581525571_b64ec7e66f_playlist.json");
        Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Builds a playlist with only its key, source, modes and owner, puts it in the manager's
     * static slot, and asks the manager to expand it from the four resource arrays and save it to
     * the JSON file. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Shoutcastradio_1581525571_b64ec7e66f/radio_playlist_37";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist playlist = expander.build();
        Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1581525571_b64ec7e66f_track_files);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1581525571_b64ec7e66f_track_titles);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1581525571_b64ec7e66f_track_descriptions);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1581525571_b64ec7e66f_track_types);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581525571_b64ec7e66f_playlist.json");
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Asks the manager to load the JSON playlist if it is no older than maxAgeMillis. The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.class);
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581525571_b64ec7e66f_playlist.json");
        intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private SharedPreferences getPlaybackPrefs() {
        // Preference file, under this name, that holds the persisted shuffle and repeat modes.
        return this.getSharedPreferences("com.tellera.radio.guatemala.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL. The
     * persisted PLAYLIST_MODE value is not read here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to both the local and the service playlist, persists it as PLAYLIST_MODE
     * with a synchronous commit, and shows toastText when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Goes through the service's setter but sets the local playlist field directly, then persists
     * REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Scrolls to the row saved as listIndex in this activity's private preferences, or to row 0
     * when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's playback state and current index.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Creates the adapter once and after that only swaps its playlist. It then restores the scroll
     * position and handles any pending auto-play.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter gets this activity as its context, its item-click listener and its
            // context-menu listener, along with the row layout for this list.
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1581525571_b64ec7e66f));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only when the service is loading, or paused on a different list;
            // with AutoPlayTrack 2 and the service paused elsewhere, index 2 plays. Whenever the
            // playlist and the service both exist, the index and the pending flag are cleared, so
            // only one attempt is made.
            if (this.autoPlayTrackIndex >= 0) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isLoading() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrackAtIndex(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }

                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isLoading() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrackAtIndex(0);
                }
            }

            this.autoPlayPending = false;
        }

    }

    // Hands the newly loaded playlist to the service, keeping the service's current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list does not match the local one but is the same list as the
                // new one, the new list takes the service's position. The service's index is kept
                // if its track is still the playing item; otherwise the index is found by item, or
                // failing that by URI. If the playing item moved from index 3 to 5, index 5
                // becomes current.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.trackAt(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service has a playlist, so the list
                // shows the service's state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * True when the service's playlist isSameAs the local one, whether it is playing, paused or
     * stopped. False when there is no service or no playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean sameAsService = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (this.playlist.isSameAs(servicePlaylist)) {
                sameAsService = true;
            }
        }

        return sameAsService;
    }

    private boolean canWriteSettings() {
        // Before API 23, writing system settings needs no runtime grant, so the result there is
        // true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as having telephony. Otherwise any phone type other
        // than 0 (PHONE_TYPE_NONE) does.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted;
        // Only the exact "mounted" state counts, so read-only media gives false.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            mounted = true;
        } else {
            mounted = false;
        }

        return mounted;
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in progressWhenReady and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }

    }

    /**
     * Collapses the action view when there is one, and always forgets a remembered request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Second permission step. With storage permission, the sound is set at once and the pending
     * request is cleared. Otherwise the permission is requested, after a rationale dialog when the
     * system suggests one, using the group as the request code so onRequestPermissionsResult can
     * map it back.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other answer drops the request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Shoutcastradio_1581525571_b64ec7e66f.this.pendingRequestCode = -1;
                                Shoutcastradio_1581525571_b64ec7e66f.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1581525571_b64ec7e66f.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1581525571_b64ec7e66f.this.pendingRequestCode);
                                break;
                            default:
                                Shoutcastradio_1581525571_b64ec7e66f.this.pendingRequestCode = -1;
                                Shoutcastradio_1581525571_b64ec7e66f.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1581525571_b64ec7e66f.this.pendingRequestCode = -1;
                        Shoutcastradio_1581525571_b64ec7e66f.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Groups map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and
            // 3 to TYPE_ALARM. Other codes do nothing.
            switch (requestCode) {
                case 1:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * First permission step. After the user confirms, it opens the system write-settings screen
     * for the package named in the URI with request code 50, which onActivityResult picks up.
     * Declining or cancelling drops the pending request.
     */
    private void requestWriteSettings(int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Shoutcastradio_1581525571_b64ec7e66f.this.pendingRequestCode = -1;
                        Shoutcastradio_1581525571_b64ec7e66f.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.tellera.radio.guatemala"));
                        Shoutcastradio_1581525571_b64ec7e66f.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Shoutcastradio_1581525571_b64ec7e66f.this.pendingRequestCode = -1;
                        Shoutcastradio_1581525571_b64ec7e66f.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Shoutcastradio_1581525571_b64ec7e66f.this.pendingRequestCode = -1;
                Shoutcastradio_1581525571_b64ec7e66f.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by which. Dismissing the dialog any
     * other way goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
     * for TYPE_RINGTONE a phone radio. ringtoneType must be TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM, because the error toasts call getRingtoneTypeName.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.trackAt(trackIndex);
            }

            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the item, the audio folder and the sound type. Its
                // outcome is broadcast as RINGTONE_SET or ERROR.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.tellera.radio.guatemala.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.tellera.radio.guatemala.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                intent.putExtra("com.tellera.radio.guatemala.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Accepts TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; 3 and any other value throw
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Ignores null or empty text and reuses a single Toast.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }

    }

    /**
     * Moves the local cursor and looks the item up through the adapter. When both the item and the
     * service exist, it hands over the playlist and sends PLAY with the index; without a service
     * only the cursor moves. If the service is not yet bound, the play intent is also used to
     * bind, and the connection callback then refreshes the UI.
     */
    private void playTrackAtIndex(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(index);
        }

        if (currentItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.tellera.radio.guatemala.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the title view makes the next updateNowPlayingUi take the title from the
            // service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlayingUi();
            }
        }

    }

    /**
     * Records the text in statusText even when the view is missing, so the text is saved and
     * restored.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleText);
        }

    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * Of play and pause, only one is visible when both exist. Pause shows when playing is true and
     * the service is on this list; otherwise play shows, so while a different list is playing this
     * screen still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingPause = playing && this.isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showingPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showingPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
        // -1 means no swatch. In that case the controls keep their background, but the colours are
        // applied either way.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(swatchTitleColor);
    }

    /**
     * With -1, the primary colour comes from the toolbar theme; any other value is used directly.
     * The secondary colour is derived from the primary. With -1 and a theme attribute that
     * resolves to 0, primaryColor keeps its earlier value.
     */
    private void applyThemeColors(int swatchTitleColor) {
        if (swatchTitleColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            primaryColor = swatchTitleColor;
        }

        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True for a non-null URI that differs from the last stream that returned no info. A null URI
     * gives false, so the dialog opens with empty info and no fetch.
     */
    private boolean hasNewBadHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(this.lastBadHtml);
    }

    /**
     * With title "Song", artist "A" and year "1999" the text is "Song (A, 1999)". Album "B" alone
     * gives "Song (B)", and no details give "Song". A URL follows after a space, and with no title
     * the URI alone is used. Non-empty text is wrapped in listening_to; otherwise "" is returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // With artist "A", album "B" and year "1999" the text is "Song (A, B, 1999)":
                    // artist, then album, then year, separated by commas.
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * Clears the fetch state, then posts the dialog work to handler, whichever thread calls this
     * method. The posted work removes the spinner first, then fills the trackInfo fields and shows
     * dialog 2.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Shoutcastradio_1581525571_b64ec7e66f.this.removeDialog(3);
                    String message;
                    // An identity comparison: any object other than the one TrackInfo2.empty()
                    // returns is formatted as info.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        String description = info.getDescription();
                        if (description.length() > 0) {
                            // The title becomes the item title, a blank line and the description
                            // when there is a description.
                            message = item.title + separator + separator + description;
                        } else {
                            message = item.title;
                        }

                        Shoutcastradio_1581525571_b64ec7e66f.this.trackInfoTitle = message;
                        message = "";
                        // Produces five lines: online or offline from status (non-zero means
                        // online), current and total listeners, peak listeners, maximum listeners,
                        // and bitrate.
                        String line = Shoutcastradio_1581525571_b64ec7e66f.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        message = message + line + separator;
                        line = Shoutcastradio_1581525571_b64ec7e66f.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
                        message = message + line + separator;
                        line = Shoutcastradio_1581525571_b64ec7e66f.this.getString(R.string.metadata_peak_listeners, info.peakListeners);
                        message = message + line + separator;
                        line = Shoutcastradio_1581525571_b64ec7e66f.this.getString(R.string.metadata_max_listeners, info.maxListeners);
                        message = message + line + separator;
                        line = Shoutcastradio_1581525571_b64ec7e66f.this.getString(R.string.metadata_bitrate, info.bitrate);
                        message = message + line;
                    } else {
                        Shoutcastradio_1581525571_b64ec7e66f.this.trackInfoTitle = item.title;
                        message = "";
                        // An empty result records the stream's URI, so hasNewBadHtml skips the
                        // fetch for it next time.
                        Shoutcastradio_1581525571_b64ec7e66f.this.lastBadHtml = item.uri;
                    }

                    Shoutcastradio_1581525571_b64ec7e66f.this.trackInfoShoutcast = message;
                    // Artist, album and year are blanked so their sections hide; the description
                    // comes from the item itself.
                    Shoutcastradio_1581525571_b64ec7e66f.this.trackInfoArtist = "";
                    Shoutcastradio_1581525571_b64ec7e66f.this.trackInfoAlbum = "";
                    Shoutcastradio_1581525571_b64ec7e66f.this.trackInfoYear = "";
                    Shoutcastradio_1581525571_b64ec7e66f.this.trackInfoDescription = item.description;
                    Shoutcastradio_1581525571_b64ec7e66f.this.trackInfoScrollY = 0;
                    Shoutcastradio_1581525571_b64ec7e66f.this.showingTrackInfo = true;
                    Shoutcastradio_1581525571_b64ec7e66f.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Turns service broadcasts into UI updates, but only while the service holds this playlist;
     * broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Shoutcastradio_1581525571_b64ec7e66f.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.tellera.radio.guatemala.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.tellera.radio.guatemala.extra.STATE");
                intent.getIntExtra("com.tellera.radio.guatemala.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                // Preparing and Playing show the pause button and stop the blinking. Stopped
                // resets the time, the seek bar and the title. Paused shows play and starts
                // blinking. The list is redrawn after every state broadcast.
                switch (playbackState) {
                    case Preparing:
                        if (Shoutcastradio_1581525571_b64ec7e66f.this.audioService != null) {
                            Shoutcastradio_1581525571_b64ec7e66f.this.setTrackTitle(Shoutcastradio_1581525571_b64ec7e66f.this.audioService.getCurrentTitle());
                        }

                        // Preparing shows pause at once, before playback starts, and resets the
                        // time to 0:00.
                        Shoutcastradio_1581525571_b64ec7e66f.this.updatePlayPauseButtons(true);
                        if (Shoutcastradio_1581525571_b64ec7e66f.this.blinkRunner != null && Shoutcastradio_1581525571_b64ec7e66f.this.currentTimeView != null) {
                            Shoutcastradio_1581525571_b64ec7e66f.this.blinkRunner.cancel();
                            Shoutcastradio_1581525571_b64ec7e66f.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Shoutcastradio_1581525571_b64ec7e66f.this.seekBar != null) {
                            Shoutcastradio_1581525571_b64ec7e66f.this.seekBar.setProgress(0);
                        }

                        Shoutcastradio_1581525571_b64ec7e66f.this.setCurrentTimeText(DEFAULT_TIME);
                        break;
                    case Stopped:
                        if (Shoutcastradio_1581525571_b64ec7e66f.this.seekBar == null) {
                            Shoutcastradio_1581525571_b64ec7e66f.this.seekBar = (SeekBar) Shoutcastradio_1581525571_b64ec7e66f.this.findViewById(R.id.seekbar);
                        }

                        if (Shoutcastradio_1581525571_b64ec7e66f.this.seekBar != null) {
                            Shoutcastradio_1581525571_b64ec7e66f.this.seekBar.setProgress(0);
                        }

                        Shoutcastradio_1581525571_b64ec7e66f.this.setCurrentTimeText(DEFAULT_TIME);
                        Shoutcastradio_1581525571_b64ec7e66f.this.updatePlayPauseButtons(false);
                        if (Shoutcastradio_1581525571_b64ec7e66f.this.blinkRunner != null && Shoutcastradio_1581525571_b64ec7e66f.this.currentTimeView != null) {
                            Shoutcastradio_1581525571_b64ec7e66f.this.blinkRunner.cancel();
                            Shoutcastradio_1581525571_b64ec7e66f.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A real title is blanked on stop, while the no_track text is left in
                        // place.
                        if (Shoutcastradio_1581525571_b64ec7e66f.this.statusText != null && !Shoutcastradio_1581525571_b64ec7e66f.this.statusText.equals(Shoutcastradio_1581525571_b64ec7e66f.this.getString(R.string.no_track))) {
                            Shoutcastradio_1581525571_b64ec7e66f.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Shoutcastradio_1581525571_b64ec7e66f.this.updateNowPlayingUi();
                        Shoutcastradio_1581525571_b64ec7e66f.this.updatePlayPauseButtons(true);
                        if (Shoutcastradio_1581525571_b64ec7e66f.this.blinkRunner != null && Shoutcastradio_1581525571_b64ec7e66f.this.currentTimeView != null) {
                            Shoutcastradio_1581525571_b64ec7e66f.this.blinkRunner.cancel();
                            Shoutcastradio_1581525571_b64ec7e66f.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Shoutcastradio_1581525571_b64ec7e66f.this.updatePlayPauseButtons(false);
                        if (Shoutcastradio_1581525571_b64ec7e66f.this.blinkRunner != null) {
                            Shoutcastradio_1581525571_b64ec7e66f.this.blinkRunner.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Shoutcastradio_1581525571_b64ec7e66f.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.tellera.radio.guatemala.broadcast.POSITION_CHANGED".equals(action)) {
                if (Shoutcastradio_1581525571_b64ec7e66f.this.seekBar != null) {
                    // The extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.tellera.radio.guatemala.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1581525571_b64ec7e66f.this.seekBar.setProgress(position);
                    Shoutcastradio_1581525571_b64ec7e66f.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.tellera.radio.guatemala.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1581525571_b64ec7e66f.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.tellera.radio.guatemala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.tellera.radio.guatemala.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives while the service is
                // stopped is blanked, unless the title already shows no_track.
                if (titleText == null || titleText.length() == 0) {
                    titleText = Shoutcastradio_1581525571_b64ec7e66f.this.getString(R.string.no_track);
                } else if (Shoutcastradio_1581525571_b64ec7e66f.this.audioService != null && Shoutcastradio_1581525571_b64ec7e66f.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Shoutcastradio_1581525571_b64ec7e66f.this.statusText != null && !Shoutcastradio_1581525571_b64ec7e66f.this.statusText.equals(Shoutcastradio_1581525571_b64ec7e66f.this.getString(R.string.no_track))) {
                    titleText = "";
                }

                Shoutcastradio_1581525571_b64ec7e66f.this.setTrackTitle(titleText);
            } else if ("com.tellera.radio.guatemala.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.tellera.radio.guatemala.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.tellera.radio.guatemala.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Shoutcastradio_1581525571_b64ec7e66f.this.setTrackTitle(errorMessage);
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tellera.radio.guatemala.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.tellera.radio.guatemala.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Adopts playlists that the manager loaded or expanded, and falls back to expanding when a
     * load fails. It stops the refresh animation after an expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameAsService;
            if ("com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service exists and has
                // either no list or the same list as the old local one.
                sameAsService = Shoutcastradio_1581525571_b64ec7e66f.this.audioService != null
                        && (Shoutcastradio_1581525571_b64ec7e66f.this.audioService.getPlaylist() == null
                        || Shoutcastradio_1581525571_b64ec7e66f.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1581525571_b64ec7e66f.this.playlist));

                // Repeat resets to OFF, while shuffle keeps the old local or service mode, because
                // getShuffleMode runs before the new list is assigned.
                Playlist.RepeatMode repeatMode = Shoutcastradio_1581525571_b64ec7e66f.defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1581525571_b64ec7e66f.this.getShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Shoutcastradio_1581525571_b64ec7e66f.this.playlist = loadedPlaylist;
                    Shoutcastradio_1581525571_b64ec7e66f.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1581525571_b64ec7e66f.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1581525571_b64ec7e66f.this.syncServicePlaylist(Shoutcastradio_1581525571_b64ec7e66f.this.playlist);
                    Shoutcastradio_1581525571_b64ec7e66f.this.refreshAdapter();
                    // The loaded list is saved back to the playlist file.
                    Shoutcastradio_1581525571_b64ec7e66f.this.savePlaylistFile();
                    if (sameAsService) {
                        Shoutcastradio_1581525571_b64ec7e66f.this.audioService.setPlaylist(Shoutcastradio_1581525571_b64ec7e66f.this.playlist);
                        Shoutcastradio_1581525571_b64ec7e66f.this.audioService.playerType = 3;
                    }

                    Shoutcastradio_1581525571_b64ec7e66f.this.updateNowPlayingUi();
                    // After adopting the list, blinking starts again if the service is paused on
                    // it, as it does on connection.
                    if (Shoutcastradio_1581525571_b64ec7e66f.this.audioService != null && Shoutcastradio_1581525571_b64ec7e66f.this.isPlayingCurrentPlaylist() && Shoutcastradio_1581525571_b64ec7e66f.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Shoutcastradio_1581525571_b64ec7e66f.this.blinkRunner != null) {
                            Shoutcastradio_1581525571_b64ec7e66f.this.blinkRunner.start();
                        }
                    }
                }
            } else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                Shoutcastradio_1581525571_b64ec7e66f.this.expandPlaylist();
            } else {
                PlaylistStatus status;
                if ("com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Works like PLAYLIST_LOADED, except that nothing is saved here, since the
                    // expand request already asked for saving, and the refresh animation stops
                    // even when no playlist was returned.
                    sameAsService = Shoutcastradio_1581525571_b64ec7e66f.this.audioService != null
                            && (Shoutcastradio_1581525571_b64ec7e66f.this.audioService.getPlaylist() == null
                            || Shoutcastradio_1581525571_b64ec7e66f.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1581525571_b64ec7e66f.this.playlist));

                    Playlist.RepeatMode repeatMode = Shoutcastradio_1581525571_b64ec7e66f.defaultRepeatMode();
                    Playlist.ShuffleMode shuffleMode = Shoutcastradio_1581525571_b64ec7e66f.this.getShuffleMode();
                    Playlist loadedPlaylist = Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        Shoutcastradio_1581525571_b64ec7e66f.this.playlist = loadedPlaylist;
                        Shoutcastradio_1581525571_b64ec7e66f.this.playlist.repeatMode = repeatMode;
                        Shoutcastradio_1581525571_b64ec7e66f.this.playlist.shuffleMode = shuffleMode;
                        Shoutcastradio_1581525571_b64ec7e66f.this.syncServicePlaylist(Shoutcastradio_1581525571_b64ec7e66f.this.playlist);
                        Shoutcastradio_1581525571_b64ec7e66f.this.refreshAdapter();
                        if (sameAsService) {
                            Shoutcastradio_1581525571_b64ec7e66f.this.audioService.setPlaylist(Shoutcastradio_1581525571_b64ec7e66f.this.playlist);
                            Shoutcastradio_1581525571_b64ec7e66f.this.audioService.playerType = 3;
                        }
                    }

                    Shoutcastradio_1581525571_b64ec7e66f.this.stopRefreshAnimation();
                } else {
                    // Only ERROR broadcasts reach the status check, and PLAYLIST_SAVED needs no
                    // action. ERROR_EXPANDING stops the animation, and other statuses are ignored.
                    if (!"com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusString = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS");
                        if (statusString != null) {
                            status = PlaylistStatus.valueOf(statusString);
                            switch (status) {
                                case ERROR_EXPANDING:
                                    Shoutcastradio_1581525571_b64ec7e66f.this.stopRefreshAnimation();
                                    break;
                                default:
                                    return;
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Brings the cache service's entries in line with the playlist on a worker thread, reading the
     * activity's fields directly. It reports whether any entry changed, so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1581525571_b64ec7e66f activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // The online state is sampled once for the whole pass.
                boolean onLine = ConnectivityUtil.isOnline();
                AudioItem item;
                AudioItem currentItem;
                CacheItem cacheItem;
                // Without a playback service, only file presence is checked. With one, queued
                // downloads also resume and the playing marks are updated.
                if (this.activity.audioService == null) {
                    for (int i = 0, n = this.activity.playlist.size(); i < n; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }

                        item = this.activity.playlist.trackAt(i);
                        if (item != null) {
                            String key = item.uri;
                            if (this.activity.audioCacheService.isTracked(key)) {
                                cacheItem = this.activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.persisted) {
                                    boolean fileExists;
                                    // A file counts as present only when the entry has a
                                    // non-empty file name and the file exists at the cache path. A
                                    // persisted entry without a present file loses its persisted
                                    // mark. A DOWNLOADED entry becomes persisted when present and
                                    // NONE otherwise.
                                    if (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        fileExists = true;
                                    } else {
                                        fileExists = false;
                                    }

                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemPersisted(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists;
                                    if (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        fileExists = true;
                                    } else {
                                        fileExists = false;
                                    }

                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemPersisted(key, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // When the service is on another list, AudioItem.empty() is compared instead
                    // and playlistIsCurrent stays false, so no track gets a playing or paused
                    // mark.
                    boolean playlistIsCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    if (playlistIsCurrent) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    for (int i = 0, n = this.activity.playlist.size(); i < n; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }

                        item = this.activity.playlist.trackAt(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isTracked(key)) {
                                cacheItem = this.activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.persisted) {
                                    boolean fileExists;
                                    if (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        fileExists = true;
                                    } else {
                                        fileExists = false;
                                    }

                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemPersisted(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists;
                                    if (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        fileExists = true;
                                    } else {
                                        fileExists = false;
                                    }

                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemPersisted(key, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }

                                // Uses cacheItem's status field. A QUEUED track that is
                                // downloadable and not live starts downloading again when online.
                                // A PLAYING or STREAMING mark on a track that is not the current
                                // one becomes STOPPED.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (onLine && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playlistIsCurrent || !itemIsCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused. When the service is neither
                            // playing nor paused, the mark is left unchanged.
                            if (playlistIsCurrent && itemIsCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            // Redraws only when the pass was not cancelled and changed something. doInBackground
            // returns a Boolean, which is cast back here.
            Boolean changed = (Boolean) value;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
