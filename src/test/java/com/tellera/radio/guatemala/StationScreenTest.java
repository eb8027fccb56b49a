/*
 * Robolectric tests that drive the app's station screen through RunningApp while a StubServer
 * process answers on the station data's port, then check the audio service, the views, toasts,
 * dialogs and saved preferences. Each test opens the server and the app in one try-with-resources,
 * so both are closed, the app first, even when an assertion fails. A click is followed by
 * services.deliver, which hands each intent started so far to its single service instance and
 * idles the main looper. Waits on network or worker-thread results go through services.await,
 * which repeats that delivery until a condition holds or 30 seconds pass.
 */
package com.tellera.radio.guatemala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class StationScreenTest {
    private static String text(Activity activity, int id) {
        // The view is cast to TextView, so an id whose view is of another kind throws
        // ClassCastException, and an id missing from the layout gives a NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts as shown: INVISIBLE and GONE both give false, and unlike isShown the
        // parents' visibility is not consulted.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(RunningApp app, int id) {
        app.activity.findViewById(id).performClick();
        // Delivering right after the click lets the service act on the intent the click started
        // and lets the main looper run the posted view updates, so the asserts after a click see
        // the new state.
        app.services.deliver();
    }

    /** Long-presses the station's row and returns the context menu's dialog. */
    private static AlertDialog contextMenu(RunningApp app, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not bound, so the list
        // must already be laid out, as awaitExpandedList ensures in each test before this is
        // called.
        app.list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The menu is taken as the latest dialog the shadow recorded, so no other dialog may open
        // between the long press and this line.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Dialog trackInfo(RunningApp app, int position) {
        AlertDialog menu = contextMenu(app, position);
        // Item 0 is the menu's only entry, Track info, as the rotation test checks.
        shadowOf(menu).clickOnItem(0);
        assertTrue("the progress dialog", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The support-library AlertDialog is a different class from the framework AlertDialog of
        // the context menu and from the ProgressDialog, so neither of those can end this wait
        // early.
        app.services.await("the track info", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aTappedStationPlaysAndTheControlsFollowTheService() throws Exception {
        try (StubServer server = new StubServer(StubServer.DATA_PORT); RunningApp app = new RunningApp()) {
            app.awaitExpandedList();
            // Position 1 is the second station, Radio Atitlán, whose stream is the stub's /stream
            // on port 8777.
            app.list().findViewHolderForAdapterPosition(1).itemView.performClick();
            // Both conditions are needed: the first station starts playing on launch, so isPlaying
            // alone could pass before the tapped station has taken over.
            app.services.await("the tapped station", () -> app.audio().isPlaying() && app.audio().getCurrentTitle().equals("Radio Atitlán"));
            assertEquals("http://localhost:8777/stream", app.audio().getCurrentItem().uri);
            assertEquals("Radio Atitlán", text(app.activity, R.id.track_title));

            click(app, R.id.pause);
            assertTrue(app.audio().isPaused());
            assertTrue(shown(app.activity, R.id.play));
            assertFalse(shown(app.activity, R.id.pause));

            click(app, R.id.play);
            assertTrue(app.audio().isPlaying());
            assertEquals("Radio Atitlán", app.audio().getCurrentTitle());
            assertTrue(shown(app.activity, R.id.pause));

            // Stopping sets the Stopped state, clears the title text and brings back the play
            // button, as the next three asserts check.
            click(app, R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, app.audio().getPlaybackState());
            assertEquals("", text(app.activity, R.id.track_title));
            assertTrue(shown(app.activity, R.id.play));

            // Next and prev work from the stopped state: next moves from Radio Atitlán to Marimba
            // de Guatemala, and prev moves back and leaves it playing.
            click(app, R.id.next);
            assertEquals("Marimba de Guatemala", app.audio().getCurrentTitle());
            click(app, R.id.prev);
            assertEquals("Radio Atitlán", app.audio().getCurrentTitle());
            assertTrue(app.audio().isPlaying());
            // clickMenuItem returns true only when the activity consumed the options item; the
            // deliver after it lets the service carry out the stop.
            assertTrue(shadowOf(app.activity).clickMenuItem(R.id.stop));
            app.services.deliver();
            assertEquals(AudioService.PlaybackState.Stopped, app.audio().getPlaybackState());
        }
    }

    @Test
    public void refreshExpandsTheListAgainWithItsSpinner() throws Exception {
        try (StubServer server = new StubServer(StubServer.DATA_PORT); RunningApp app = new RunningApp()) {
            app.awaitExpandedList();
            Playlist before = app.audio().getPlaylist();
            // The refresh item sits in the toolbar's menu, and its expanded action view is the
            // spinner that the asserts below check.
            MenuItem refresh = ((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            assertFalse(refresh.isActionViewExpanded());
            assertTrue(shadowOf(app.activity).clickMenuItem(R.id.refresh));
            assertTrue("the spinner turns", refresh.isActionViewExpanded());
            // The spinner collapses when the playlist manager answers, so the wait ends on that
            // answer rather than after a fixed delay.
            app.services.await("the manager's answer", () -> !refresh.isActionViewExpanded());
            assertEquals(PlaylistStatus.SAVED, Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.getStatus(app.activity));
            // assertNotSame compares identity: the service must hold a new Playlist object, even
            // though the item count stays at 3.
            assertNotSame("a new list", before, app.audio().getPlaylist());
            assertEquals(3, app.list().getAdapter().getItemCount());
        }
    }

    @Test
    public void trackInfoShowsTheStationStatusAndKeepsItThroughARotation() throws Exception {
        try (StubServer server = new StubServer(StubServer.DATA_PORT); RunningApp app = new RunningApp()) {
            app.awaitExpandedList();
            AlertDialog menu = contextMenu(app, 0);
            ListView items = menu.getListView();
            assertEquals("track info only", 1, items.getAdapter().getCount());
            assertEquals("Track info", items.getAdapter().getItem(0).toString());
            // Dismissing the menu here keeps it from being taken later as the latest dialog.
            menu.dismiss();

            // Sets the song title that the stub's status page reports; each %20 decodes to a
            // space.
            server.get("/admin.cgi?mode=updinfo&song=Son%20de%20marimba");
            try (InputStream listener = new URL(server.url("/stream")).openStream()) {
                // Reading one byte ensures the stub has counted this connection as a listener
                // before the lookup, which gives 1 of 1 below; the stream stays open until this
                // inner try closes it.
                listener.read();
                Dialog info = trackInfo(app, 0);
                assertEquals("Radio Quetzal\n\nSon de marimba", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
                // These figures come from the stub's status line: current and unique listeners 1,
                // peak 1, max 32, bitrate 128, with the status field 1 shown as online.
                assertEquals("Status: online\nListeners: 1 of 1\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbit/s",
                        ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
                assertFalse(info.findViewById(R.id.artist_text).isShown());
            }

            Activity before = app.activity;
            // recreate destroys the activity and builds a new one, as a rotation does; the track
            // info dialog must still be showing afterwards with the same title.
            Activity rotated = app.controller.recreate().get();
            assertNotSame(before, rotated);
            Dialog restored = ShadowDialog.getLatestDialog();
            assertTrue(restored.isShowing());
            assertEquals("Radio Quetzal\n\nSon de marimba", ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
        }
    }

    @Test
    public void withTheServerDownTheInfoDialogShowsTheTitleAlone() throws Exception {
        RunningApp app;
        try (StubServer server = new StubServer(StubServer.DATA_PORT)) {
            // The app starts and loads its list while the server runs, and the server is closed
            // before any lookup, so the track info lookup finds nothing listening.
            app = new RunningApp();
            app.awaitExpandedList();
        }
        // The second try closes the app after the server is already gone.
        try (RunningApp running = app) {
            Dialog info = trackInfo(running, 0);
            assertEquals("Radio Quetzal", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            // With no status read, the Shoutcast text is hidden, while the description from the
            // station data still shows.
            assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
            assertEquals("Live from Guatemala City", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        }
    }

    @Test
    public void repeatShuffleAndGoToCurrentTrackDoAsTheScreenSays() throws Exception {
        try (StubServer server = new StubServer(StubServer.DATA_PORT); RunningApp app = new RunningApp()) {
            app.awaitExpandedList();
            Playlist playlist = app.audio().getPlaylist();
            // The repeat item is consumed by the activity itself, which clickMenuItem reports as
            // true.
            assertTrue(shadowOf(app.activity).clickMenuItem(R.id.repeat_mode_all));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
            // The shuffle items are left to the base class as well, which does not consume them.
            assertFalse(shadowOf(app.activity).clickMenuItem(R.id.shuffle_mode_on));
            assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
            assertFalse(shadowOf(app.activity).clickMenuItem(R.id.shuffle_mode_off));
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

            // Tapping the repeat indicator moves the mode from ALL_TRACKS, set above, to OFF and
            // toasts the new mode.
            click(app, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
            assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
            click(app, R.id.indicator_shuffle);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            click(app, R.id.indicator_shuffle);
            assertEquals("a second tap turns it off", Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
            // The repeat mode is saved under REPEAT_MODE in the activity's preferences as the
            // enum's name.
            assertEquals("OFF", app.activity.getSharedPreferences("com.tellera.radio.guatemala.AudioActivity", 0).getString("REPEAT_MODE", null));

            assertTrue(shadowOf(app.activity).clickMenuItem(R.id.goto_current_track));
            assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void backOnTheScreenTheCacheFollowsWhatPlays() throws Exception {
        // A downloaded station file, kept whatever the network is.
        String kept = "http://localhost:8777/files/marimba.mp3";
        // A cache map with one persisted entry is written to the app's files before the app
        // starts, and an empty file is created in the cache directory so the entry names a file
        // that exists.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setFileName(kept, "marimba.mp3");
        saved.setPersisted(kept, true);
        Application context = RuntimeEnvironment.getApplication();
        saved.writeTo(new FileOutputStream(context.getFileStreamPath("audio_cache.dat")));
        new File(saved.getDirectory()).mkdirs();
        assertTrue(new File(saved.getDirectory(), "marimba.mp3").createNewFile());
        try (StubServer server = new StubServer(StubServer.DATA_PORT); RunningApp app = new RunningApp()) {
            app.awaitExpandedList();
            app.services.await("playback", () -> app.audio().isPlaying());
            app.leave();
            app.comeBack();
            AudioCacheService cache = app.services.get(AudioCacheService.class);
            // The station's URL ending in /; reaches the same stream as /stream on the stub.
            app.services.await("the cache sync", () -> cache.getCacheItem("http://localhost:8777/;").status == CacheItem.CacheStatus.STREAMING);
            AtomicBoolean passDone = new AtomicBoolean();
            // The serial executor runs its tasks one after another, so once this flag is set,
            // every task queued on that executor before it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> passDone.set(true));
            app.services.await("the end of the pass", passDone::get);
            // The persisted entry written above must come through that pass still marked
            // persisted.
            assertTrue("off Wi-Fi too", cache.getCacheItem(kept).persisted);
        }
    }

    @Test
    public void theNotificationReopensTheScreenWithoutRestartingPlayback() throws Exception {
        try (StubServer server = new StubServer(StubServer.DATA_PORT); RunningApp app = new RunningApp()) {
            app.awaitExpandedList();
            app.services.await("playback", () -> app.audio().isPlaying());
            AudioItem playing = app.audio().getCurrentItem();
            PendingIntent tap = shadowOf(app.audio()).getLastForegroundNotification().contentIntent;
            // The notification's content intent is unwrapped to the Intent it saved, which must
            // carry the fromNotification flag.
            Intent reopen = shadowOf(tap).getSavedIntent();
            assertTrue(reopen.getBooleanExtra("fromNotification", false));

            app.leave();
            // The recorder listens from here on, so an empty record below shows that reopening did
            // not change the track.
            Recorder changes = Recorder.listen("com.tellera.radio.guatemala.broadcast.TRACK_CHANGED");
            // After leaving, the screen is launched anew from the notification's intent, and the
            // asserts check that playback and the current item are unchanged.
            Activity reopened = app.launch(reopen).get();
            app.services.await("the reopened list", () -> text(reopened, R.id.track_title).length() > 0);
            assertEquals(Shoutcastradio_1581525571_b64ec7e66f.class, reopened.getClass());
            assertTrue(changes.received.isEmpty());
            assertTrue(app.audio().isPlaying());
            assertEquals(playing, app.audio().getCurrentItem());
            assertEquals("Radio Quetzal", text(reopened, R.id.track_title));
        }
    }
}
