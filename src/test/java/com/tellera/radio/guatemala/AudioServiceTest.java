/*
 * Robolectric tests of AudioService's playback control: the service is created with a START intent
 * and bound as the station screen binds it, playlists of three shadow-player tracks are set, and
 * commands are sent as start commands with a track index. Each command runs the main looper until
 * idle, and playFor advances the looper's clock so tracks can reach their end or a scheduled
 * error. Assertions read the service's state and the ordered list of broadcasts, each reduced to
 * its name and main extra.
 */
package com.tellera.radio.guatemala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the action and extra names.
     */
    private static final String P = "com.tellera.radio.guatemala.";
    private Recorder recorder;
    private ServiceController<AudioService> controller;
    private AudioService service;

    /** Three tracks of 5 s; the second fails after 1 s. */
    static Playlist playlist(String id) {
        // The URLs are never fetched; ShadowMediaPlayer serves each from the MediaInfo registered
        // for it.
        String[] files = {"http://localhost:1/a", "http://localhost:1/b", "http://localhost:1/c"};
        for (String file : files) {
            // 5000 ms long with no preparation delay.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
            if (file.endsWith("b")) {
                // At 1000 ms into b the shadow player raises an error, with the what and extra
                // values 1 and 0.
                info.scheduleErrorAtOffset(1000, 1, 0);
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), info);
        }
        // Titles A, B and C match a, b and c by index; each track's type is "file".
        Playlist playlist = new Playlist.PlaylistExpander(id, "test").addTracks(files, new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"file", "file", "file"}).build();
        playlist.ownerClassName = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f";
        return playlist;
    }

    @Before
    public void bindLikeTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        this.recorder = Recorder.listen(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                P + "broadcast.POSITION_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
        // The PLAYER_TYPE extra rides on the START intent that both creates and binds the service.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 3);
        // Only onCreate runs here; onStartCommand is not called for this intent.
        this.controller = Robolectric.buildService(AudioService.class, start).create();
        this.service = (AudioService) ((ServiceBinder) this.controller.get().onBind(start)).service.get();
    }

    @After
    public void destroyService() {
        this.controller.destroy();
    }

    /** The broadcasts so far, each as its name and the value ACT reads from it. */
    private String broadcasts() {
        List<String> broadcasts = new ArrayList<>();
        for (Intent intent : this.recorder.received) {
            // The ERROR action becomes "ERROR" with its ERROR_MESSAGE as the value; broadcasts
            // without a read extra get an empty value, giving entries like "TRACK_CHANGED:".
            String name = intent.getAction().substring((P + "broadcast.").length());
            String value = name.equals("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
                    : name.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                    : name.equals("ERROR") ? intent.getStringExtra(P + "extra.ERROR_MESSAGE") : "";
            broadcasts.add(name + ":" + value);
        }
        return broadcasts.toString();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action).putExtra(P + "extra.TRACK_INDEX", index);
        // Flags 0 and start id 1, then the main looper runs everything the command posted.
        this.controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(long millis) {
        // Moves the looper's clock forward, running timed callbacks such as a track's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playPauseResumeAndStopReportTheirStates() {
        this.service.setPlaylist(playlist("list"));
        this.send(this.service.getPlayAction(), 2);
        assertTrue(this.service.isPlaying());
        assertEquals("C", this.service.getCurrentTitle());
        // Playing a new track announces the track, its title, preparing and then playing, in that
        // order.
        assertEquals("[TRACK_CHANGED:, NOW_PLAYING_TEXT_CHANGED:C, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", this.broadcasts());

        this.playFor(1000);
        this.recorder.received.clear();
        // Pause, stop, next and previous are sent with index -1.
        this.send(this.service.getPauseAction(), -1);
        assertTrue(this.service.isPaused());
        assertEquals("[STATE_CHANGED:Paused, POSITION_CHANGED:]", this.broadcasts());
        int pausedAt = this.service.getPosition();
        // After 1 s of playback the saved position is at least 1000 ms.
        assertTrue(pausedAt >= 1000);

        this.recorder.received.clear();
        this.send(this.service.getPlayAction(), 2);
        // Playing the paused track again only resumes it: one Playing broadcast and an unchanged
        // position.
        assertEquals("a paused track resumes", "[STATE_CHANGED:Playing]", this.broadcasts());
        assertEquals(pausedAt, this.service.getPosition());

        this.send(this.service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
        // Stop resets the position to -1 and puts the service back into its loading state.
        assertEquals(-1, this.service.getPosition());
        assertTrue(this.service.isLoading());
    }

    @Test
    public void nextPreviousAndTheRepeatModesMoveThroughThePlaylist() {
        Playlist list = playlist("list");
        this.service.setPlaylist(list);
        this.send(this.service.getPlayAction(), 0);
        this.send(this.service.getNextAction(), -1);
        this.send(this.service.getNextAction(), -1);
        assertEquals("C", this.service.getCurrentTitle());
        this.send(this.service.getNextAction(), -1);
        // A manual next from the last track wraps to the first, and previous from the first goes
        // to the last.
        assertEquals("a manual next wraps", 0, list.currentIndex());
        this.send(this.service.getPrevAction(), -1);
        assertEquals(2, list.currentIndex());

        this.service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 5100 ms lets the 5000 ms track end: ONE_TRACK replays index 2, ALL_TRACKS moves on to 0,
        // and OFF stops after the last track.
        this.playFor(5100);
        assertEquals(2, list.currentIndex());
        assertTrue(this.service.isPlaying());

        this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        this.playFor(5100);
        assertEquals(0, list.currentIndex());
        assertTrue(this.service.isPlaying());

        this.service.setRepeatMode(Playlist.RepeatMode.OFF);
        this.send(this.service.getPlayAction(), 2);
        this.playFor(5100);
        assertEquals("the end of the list stops", AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
    }

    @Test
    public void aMediaErrorIsBroadcastWithItsMessage() {
        this.service.setPlaylist(playlist("list"));
        this.send(this.service.getPlayAction(), 1);
        this.recorder.received.clear();
        // 1500 ms passes the error scheduled at 1000 ms; the state change comes before the error
        // message.
        this.playFor(1500);
        assertEquals("[STATE_CHANGED:Stopped, ERROR:Unable to play B]", this.broadcasts());
    }

    @Test
    public void aPlayBeforeAnyPlaylistAsksThePlaylistManagerAndPlaysWhatItLoads() {
        Application app = RuntimeEnvironment.getApplication();
        Intent load = Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.createLoadIntent(app, "list.json");
        Intent play = new Intent(this.service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        this.controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // With no playlist set, play fires that intent, so it is the next started service and
        // nothing plays yet.
        Intent asked = shadowOf(app).getNextStartedService();
        assertNotNull(asked);
        assertEquals(load.getAction(), asked.getAction());
        assertFalse(this.service.hasCurrentTrack());

        // Delivering a playlist through the static callback starts the index the earlier play
        // asked for.
        AudioService.onPlaylistLoaded(playlist("loaded"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B", this.service.getCurrentTitle());
        assertEquals("loaded", this.service.getPlaylist().id);
    }
}
