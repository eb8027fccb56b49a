/*
 * Drives the playlist manager service under Robolectric with LOAD, EXPAND, CANCEL and SAVE
 * intents, then checks the local broadcasts it sends back, the status it reports and the current
 * playlist. Each step goes through run, which clears the shared Recorder, starts the intent and
 * blocks on Services until enough broadcasts have arrived, then returns their short names. Several
 * tests first start AudioService with a PLAY intent so they can check that a loaded or expanded
 * list reaches a service already waiting for it. The expand tests need something on
 * StubServer.DATA_PORT, either the stub or a silent socket, and destroyServices tears the started
 * services down after every test.
 */
package com.tellera.radio.guatemala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's action and broadcast names: actions are PM + "action." + name,
     * broadcasts PM + "broadcast." + name.
     */
    private static final String PM = "com.tellera.radio.guatemala.Shoutcastradio_1581525571_b64ec7e66f.PlaylistManager.";
    /**
     * Prefix of every extra key used with the manager, such as FILENAME, STATUS and
     * MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.tellera.radio.guatemala.PlaylistManager.extra.";
    private static final String FILE = "Shoutcastradio_1581525571_b64ec7e66f_playlist.json";
    /**
     * Playlist id shared by the saved list and the expander shell; the expand test checks that the
     * expanded list keeps it.
     */
    private static final String KEY = "Shoutcastradio_1581525571_b64ec7e66f/radio_playlist_37";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    /**
     * Records only these five broadcast actions, so no other broadcast can count toward run's
     * wait.
     */
    private final Recorder recorder = Recorder.listen(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
            PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.ERROR");

    @After
    public void destroyServices() {
        this.services.destroy();
    }

    private Intent intent(String action) {
        // Every manager intent names the manager class explicitly and carries FILENAME = FILE, so
        // all the actions work on one file.
        return new Intent(PM + "action." + action, null, this.app, Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Sends the intent and returns the broadcasts up to the given number. */
    private List<String> run(Intent intent, int broadcasts) {
        // Clearing first makes the wait and the returned names cover only this call, so a
        // broadcast from an earlier step cannot satisfy it.
        this.recorder.received.clear();
        this.app.startService(intent);
        // Waits for at least the given count; names() returns everything received, so an
        // unexpected extra broadcast fails the caller's list equality.
        this.services.await("broadcasts", () -> this.recorder.received.size() >= broadcasts);
        return this.recorder.names();
    }

    private String status() {
        // Reads STATUS from the newest broadcast, so call it only after run has returned at least
        // one.
        return this.recorder.last().getStringExtra(EXTRA + "STATUS");
    }

    /** The shell and the extras of the screen's expandPlaylist. */
    private Intent expand() {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(this.app);
        // The shell carries only KEY and becomes the current playlist before the intent is sent;
        // the expand test then expects the result to keep KEY as its id.
        shell.key = KEY;
        Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.setCurrentPlaylist(shell.build());
        // SAVE_AFTER_EXPANDING is why a successful expand reports PLAYLIST_EXPANDED followed by
        // PLAYLIST_SAVED.
        return this.intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Shoutcastradio_1581525571_b64ec7e66f_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Shoutcastradio_1581525571_b64ec7e66f_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1581525571_b64ec7e66f_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1581525571_b64ec7e66f_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadTellsFreshStaleAndMissingFilesApartAndHandsTheListToAWaitingService() throws Exception {
        Playlist saved = AudioServiceTest.playlist(KEY);
        new Playlist.PlaylistLoader(saved).save(this.app, FILE);
        // The audio service is asked to play track 1 before any list is loaded; the test expects
        // it to start on track 1, titled "B", once the load hands the list over.
        this.app.startService(new Intent("com.tellera.radio.guatemala.audio.action.PLAY", null, this.app, AudioService.class)
                .putExtra("com.tellera.radio.guatemala.extra.TRACK_INDEX", 1));

        // The limit is one day (86400000 ms) and the file was just written, so it counts as FRESH.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), this.run(this.intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), 1));
        assertEquals(PlaylistStatus.FRESH, Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.getStatus(this.app));
        assertTrue(Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.getCurrentPlaylist().matches(saved));
        this.services.await("the waiting service", () -> this.services.get(AudioService.class).isPlaying());
        assertEquals("B", this.services.get(AudioService.class).getCurrentTitle());

        File file = this.app.getFileStreamPath(FILE);
        // Backdating by two days (172800000 ms) puts the file past the one-day limit, so the same
        // LOAD now reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), this.run(this.intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), 1));
        assertEquals("STALE", this.status());
        // The same backdated file loads through createLoadIntent, which sets no max age.
        assertEquals("a max age of 0 takes any age", Arrays.asList("PLAYLIST_LOADED"),
                this.run(Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.createLoadIntent(this.app, FILE), 1));

        // With the file gone, LOAD reports NOT_FOUND and no load or expand is left running.
        assertTrue(file.delete());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), this.run(this.intent("LOAD"), 1));
        assertEquals("NOT_FOUND", this.status());
        assertFalse(Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.isLoadingOrExpanding(this.app));
    }

    @Test
    public void expandsTheStationDataThroughThePlsFileAndSavesIt() throws Exception {
        this.app.startService(new Intent("com.tellera.radio.guatemala.audio.action.PLAY", null, this.app, AudioService.class)
                .putExtra("com.tellera.radio.guatemala.extra.TRACK_INDEX", 1));
        // The stub closes as soon as both broadcasts are in, so the checks that follow rely on the
        // saved state, not on the server.
        try (StubServer server = new StubServer(StubServer.DATA_PORT)) {
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.run(this.expand(), 2));
        }
        this.services.await("the waiting service", () -> this.services.get(AudioService.class).hasCurrentTrack());
        assertEquals("the expanded list plays", "Radio Atitlán", this.services.get(AudioService.class).getCurrentTitle());
        assertEquals(PlaylistStatus.SAVED, Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.getStatus(this.app));
        Playlist expanded = Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.getCurrentPlaylist();
        assertEquals(KEY, expanded.id);
        assertEquals(3, expanded.size());
        // Track 1 is expected to take the stub's stream URL and station title in place of its
        // original entry.
        assertEquals("http://localhost:8777/stream", expanded.trackAt(1).uri);
        assertEquals("Radio Atitlán", expanded.trackAt(1).title);
        assertTrue(this.app.getFileStreamPath(FILE).isFile());
    }

    @Test
    public void aServerThatIsDownFailsTheExpand() {
        // With nothing listening on DATA_PORT the connection fails, giving a single ERROR with
        // status ERROR_EXPANDING.
        assertEquals(Arrays.asList("ERROR"), this.run(this.expand(), 1));
        assertEquals("ERROR_EXPANDING", this.status());
        assertFalse(Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.isExpanding(this.app));
    }

    @Test
    public void cancelStopsAnExpandThatWaitsForTheServer() throws Exception {
        // Accepted connections are kept here so they stay open; the socket never answers, so the
        // expander is left waiting.
        List<Socket> held = new ArrayList<>();
        try (ServerSocket silent = new ServerSocket(StubServer.DATA_PORT)) {
            // accept runs on its own thread because it blocks until the expander connects; if the
            // server socket closes first, accept throws and the catch ends the thread.
            Thread acceptor = new Thread(() -> {
                try {
                    held.add(silent.accept());
                } catch (Exception e) {
                    // closed
                }
            });
            acceptor.start();
            this.app.startService(this.expand());
            // CANCEL is sent only after the expander has connected, so it hits an expand that is
            // in progress.
            this.services.await("the expander to connect", () -> !held.isEmpty());
            assertTrue(Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.isSavingOrExpanding(this.app));
            assertEquals(Arrays.asList("ERROR"), this.run(this.intent("CANCEL"), 1));
            assertEquals("CANCELLED_EXPANDING", this.status());
            // Closes the held connection; the server socket itself closes with the try block.
            held.get(0).close();
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() {
        Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.setCurrentPlaylist(AudioServiceTest.playlist(KEY));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), this.run(this.intent("SAVE"), 1));
        assertTrue(this.app.getFileStreamPath(FILE).isFile());
        assertFalse(Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.isSavingOrExpanding(this.app));

        Shoutcastradio_1581525571_b64ec7e66f_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, SAVE fails with ERROR and status ERROR_SAVING.
        assertEquals(Arrays.asList("ERROR"), this.run(this.intent("SAVE"), 1));
        assertEquals("ERROR_SAVING", this.status());
    }
}
