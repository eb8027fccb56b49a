/*
 * Takes commands as start intents in onStartCommand and answers with local broadcasts: each state
 * change, the now-playing text, track changes, the pause position and errors. A PLAY that arrives
 * before any playlist stores a pending index and fires the load PendingIntent; the playlist
 * manager's worker later calls onPlaylistLoaded or onPlaylistExpanded, which hop to the main
 * thread and start that track. prepare builds a new MediaPlayer for each track, and the
 * MediaPlayer callbacks then move it on: onPrepared starts it, onCompletion advances through the
 * playlist, and onError stops and reports. The service stays in the foreground from the first
 * prepare until stop.
 */
package com.tellera.radio.guatemala;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of its playlist with a MediaPlayer, answers the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT intents, and reports state, now-playing text, position and errors as local
 * broadcasts. While a track is on, a notification reopens the playlist's owner activity.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The names go out as text in STATE_CHANGED broadcasts and in the list rows, so renaming a
     * constant changes what receivers get.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.tellera.radio.guatemala.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * Read from both start and bind intents; when it is missing the earlier value is kept, and it
     * goes back out with each state broadcast.
     */
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the static hooks; set and read on the main thread only.
     */
    private static AudioService instance;

    public int playerType;
    private Playlist playlist;
    private boolean autoStart;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The track last prepared; it can differ from the playlist's track at the current index once
     * the playlist is replaced.
     */
    private AudioItem currentItem;
    /**
     * Track index of a PLAY that came before any playlist; played once one is offered.
     */
    private int pendingIndex = -1;
    private String ownerClassName;
    private LocalBroadcastManager broadcastManager;

    /**
     * Hooks for the playlist manager's worker thread: a service that got a PLAY before it had a
     * playlist plays the offered one.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * Posting to the main looper keeps instance and the service's fields on the main thread. The
     * offer is taken only while a PLAY is waiting and the service has no non-empty playlist, so a
     * list already playing is never replaced.
     */
    private static void offerPlaylist(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.pendingIndex >= 0 && playlist != null && playlist.size() > 0
                        && (service.playlist == null || service.playlist.size() == 0)) {
                    service.playlist = playlist;
                    int index = service.pendingIndex;
                    // Cleared before play, so a second offer that follows at once is ignored.
                    service.pendingIndex = -1;
                    service.play(index);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on, and the foreground notification
        // needs one there; low importance means it shows without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, this.getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
        // A bound client gets the service object through the binder and can call its public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // Nothing to act on; START_NOT_STICKY means the system does not restart the service
            // after killing it.
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
        if (ACTION_PLAY.equals(action)) {
            String owner = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            if (owner != null) {
                // Kept as the notification's tap target for when the playlist names no owner.
                this.ownerClassName = owner;
            }
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            if (this.playlist == null || this.playlist.size() == 0) {
                // Ask the playlist manager for the list; offerPlaylist plays it.
                this.pendingIndex = Math.max(index, 0);
                // Shows the title passed in the intent while the playlist is still loading.
                this.broadcastText(intent.getStringExtra(PREFIX + "extra.TITLE"));
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        // If there is no load intent, the index keeps waiting for whatever
                        // playlist is offered next; a cancelled one ends the wait.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        this.pendingIndex = -1;
                    }
                }
            } else {
                this.play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (this.state == PlaybackState.Playing) {
                // Only a playing track is paused, which also means the player exists; the position
                // broadcast lets screens show where it stopped.
                this.player.pause();
                this.setState(PlaybackState.Paused);
                this.broadcastManager.sendBroadcast(this.broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", this.getPosition()));
            }
        } else if (ACTION_STOP.equals(action)) {
            this.stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() and advance() return false at the edges of the list, and then the current
            // track plays on.
            if (this.playlist != null && this.playlist.previous()) {
                this.play(this.playlist.currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                this.play(this.playlist.currentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.releasePlayer();
        // Cleared only when it still points at this service, so a newer instance stays registered.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public PlaybackState getPlaybackState() {
        return this.state;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A playlist handed in while idle starts on its own only when autoStart is on and its
        // current index is valid.
        if (this.autoStart && playlist != null && this.state == PlaybackState.Stopped && playlist.isValidIndex(playlist.currentIndex())) {
            this.play(playlist.currentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean hasCurrentTrack() {
        return this.currentItem != null;
    }

    public String getCurrentTitle() {
        return this.currentItem != null ? this.currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Starts the current track again from the beginning.
     */
    public void reload() {
        if (this.currentItem != null) {
            this.prepare(this.currentItem);
        }
    }

    /**
     * Milliseconds into the track, or -1 when no track is playing or paused.
     */
    public int getPosition() {
        // Position is read only while playing or paused; in any other state -1 is returned.
        return this.player != null && (this.isPlaying() || this.isPaused()) ? this.player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    /**
     * Idle or preparing: nothing plays yet, so a screen may start playback by itself.
     */
    public boolean isLoading() {
        return this.state == PlaybackState.Stopped || this.state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        return this.currentItem != null && this.currentItem.hasUrl();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    /**
     * A paused track at the index resumes; any other starts from the beginning. -1 means the first.
     */
    private void play(int index) {
        // Callers make sure the playlist is set; an index out of range leaves playback as it is.
        index = Math.max(index, 0);
        if (!this.playlist.isValidIndex(index)) {
            return;
        }
        // A resume needs the same index and the same track by uri and title: paused at index 2,
        // PLAY 2 resumes, while PLAY 3, or a new list with another track at 2, starts over.
        if (this.state == PlaybackState.Paused && index == this.playlist.currentIndex() && AudioItem.areSame(this.currentItem, this.playlist.trackAt(index))) {
            this.player.start();
            this.setState(PlaybackState.Playing);
            return;
        }
        this.playlist.setCurrentIndex(index);
        this.prepare(this.playlist.trackAt(index));
    }

    private void prepare(AudioItem item) {
        // The old player is released first, so two tracks never play at once; screens get
        // TRACK_CHANGED and the title before loading starts.
        this.releasePlayer();
        this.currentItem = item;
        this.broadcastManager.sendBroadcast(this.broadcast("TRACK_CHANGED"));
        this.broadcastText(item.title);
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            this.player.setDataSource(item.uri);
            // prepareAsync returns at once; onPrepared later starts playback, so the state stays
            // Preparing until then.
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // fail also stops the service, so the foreground notification below is never shown for
            // a track that could not be opened.
            this.fail();
            return;
        }
        this.setState(PlaybackState.Preparing);
        // Foreground starts with the first prepare and lasts through pauses until stop.
        this.startForeground(NOTIFICATION_ID, this.buildNotification());
    }

    private void stop() {
        this.releasePlayer();
        this.setState(PlaybackState.Stopped);
        this.stopForeground(true);
        this.stopSelf();
    }

    private void fail() {
        // The message names the track that failed, taken from currentItem, which stop leaves in
        // place.
        String message = this.getString(R.string.unable_to_play, this.getCurrentTitle());
        this.stop();
        // Receivers get STATE_CHANGED with Stopped first and the ERROR broadcast after it.
        this.broadcastManager.sendBroadcast(this.broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        this.setState(PlaybackState.Playing);
    }

    /**
     * The playlist's repeat and shuffle modes choose what follows; at the end of the list the
     * service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance with TRACK_END lets the playlist's repeat and shuffle modes choose the next
        // index; false ends playback.
        if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.TRACK_END)) {
            this.prepare(this.playlist.currentTrack());
        } else {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and move to the next track.
        return true;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            // The state is mirrored into the playlist, which is where the list rows read it.
            this.playlist.playbackState = state;
        }
        this.broadcastManager.sendBroadcast(this.broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name()).putExtra(EXTRA_PLAYER_TYPE, this.playerType));
    }

    private void broadcastText(String text) {
        this.broadcastManager.sendBroadcast(this.broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private Intent broadcast(String name) {
        // Broadcast actions are the prefix plus "broadcast." plus the name, e.g. STATE_CHANGED.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * Its tap brings back the playlist's owner activity, or the app's launcher activity, marked as
     * coming from the notification so that it does not start playback again.
     */
    private Notification buildNotification() {
        // The playlist's owner wins, then the owner from the last PLAY, and the app's launch
        // intent is used last.
        String owner = this.playlist != null && this.playlist.ownerClassName != null ? this.playlist.ownerClassName : this.ownerClassName;
        Intent open = owner != null ? new Intent().setClassName(this, owner) : this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, each new notification updates the extras of
        // the pending intent the previous one held.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(this.getCurrentTitle())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
