/*
 * Checks Playlist and AudioItem under Robolectric: saving a list with PlaylistLoader and reading
 * it back, choosing a track type from a URL and a type text, expanding a remote .pls entry with
 * PlaylistExpander against StubServer, moving through tracks under the repeat and shuffle modes,
 * and carrying an AudioItem through a Parcel. Most tests build their list with expand, which gives
 * every URL a generated title and description.
 */
package com.tellera.radio.guatemala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a list from URLs alone: entries ending in .mp3 get type "file", all others "stream",
     * and "station i" serves as both title and description.
     */
    private static Playlist expand(String... files) {
        String[] texts = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            texts[i] = "station " + i;
            types[i] = files[i].endsWith(".mp3") ? "file" : "stream";
        }
        return new Playlist.PlaylistExpander("id", "name").addTracks(files, texts, texts, types).build();
    }

    @Test
    public void savesAndReadsBackTheSameList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist saved = expand("http://localhost:1/a.mp3", "http://localhost:1/live");
        // Setting fields beyond the URLs makes the read-back checks cover artist, owner, repeat
        // mode and current index as well.
        saved.trackAt(0).artist = "Artist";
        saved.ownerClassName = "Owner";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(1);
        new Playlist.PlaylistLoader(saved).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "list.json");
        // open is expected to set lastModified from the saved file before read is called.
        assertTrue(loader.lastModified > 0);
        Playlist read = loader.read(context);
        assertTrue(read.matches(saved));
        assertEquals("Artist", read.trackAt(0).artist);
        assertEquals(AudioItem.Type.STREAM, read.trackAt(1).type);
        assertEquals("Owner", read.ownerClassName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.currentIndex());
    }

    @Test
    public void aRemotePlaylistFileMakesTheListExpandable() {
        // Per these cases a .pls or .m3u ending wins over the type text and is matched regardless
        // of case, the type text itself is matched regardless of case, and unknown text gives FILE
        // for an .mp3 URL.
        assertEquals(AudioItem.Type.PLAYLIST, Playlist.typeOf("http://host/x.PLS", "stream"));
        assertEquals(AudioItem.Type.PLAYLIST, Playlist.typeOf("http://host/x.m3u", "file"));
        assertEquals(AudioItem.Type.STREAM, Playlist.typeOf("http://host/x", "Stream"));
        assertEquals(AudioItem.Type.FILE, Playlist.typeOf("http://host/x.mp3", "unknown"));
        // The track_types array paired with track_files is expected to be expandable; the
        // descriptions and titles arrays in their place are expected not to be.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Shoutcastradio_1581525571_b64ec7e66f_track_types, R.array.Shoutcastradio_1581525571_b64ec7e66f_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Shoutcastradio_1581525571_b64ec7e66f_track_descriptions, R.array.Shoutcastradio_1581525571_b64ec7e66f_track_titles));
    }

    @Test
    public void addTracksExpandsAPlsFileIntoItsStreams() throws Exception {
        // freePort gives this stub a port of its own instead of the fixed DATA_PORT.
        try (StubServer server = new StubServer(StubServer.freePort())) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
            Playlist playlist = expander.addTracks(new String[]{server.url("/listen.pls"), server.url("/files/a.mp3")},
                    new String[]{"Radio", "File"}, new String[]{"", ""}, new String[]{"playlist", "file"}).build();
            // The .pls entry is replaced by the stream it lists, keeping the title "Radio" and a
            // live type; the .mp3 stays a FILE, so there are still 2 tracks.
            assertEquals(2, playlist.size());
            assertEquals(server.url("/stream"), playlist.trackAt(0).uri);
            assertEquals("Radio", playlist.trackAt(0).title);
            assertTrue(playlist.trackAt(0).type.isLive());
            assertEquals(AudioItem.Type.FILE, playlist.trackAt(1).type);
            assertFalse(expander.isExpanding());
        }
        // A free port with no server started on it gives an address where nothing listens, and
        // build is then expected to return null.
        int deadPort = StubServer.freePort();
        assertNull("a server that is down fails the expansion", new Playlist.PlaylistExpander("id", "name")
                .addTracks(new String[]{"http://localhost:" + deadPort + "/listen.pls"}, new String[]{"x"}, new String[]{""}, new String[]{"playlist"}).build());
    }

    @Test
    public void advanceFollowsTheRepeatAndShuffleModes() {
        Playlist playlist = expand("http://h/1", "http://h/2", "http://h/3");
        // Index 2 is the last of three tracks, which sets up the end-of-list cases.
        playlist.setCurrentIndex(2);
        assertFalse("repeat off ends at the last track", playlist.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(2, playlist.currentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat one replays index 2 on TRACK_END, while MANUAL wraps from 2 to 0 and previous
        // wraps from 0 back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(2, playlist.currentIndex());
        assertTrue("a manual next leaves the track even with repeat one", playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.currentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.currentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Twenty manual steps check that shuffle never stays on the current index and never leaves
        // the valid range; with three tracks each step has two possible targets.
        for (int i = 0; i < 20; i++) {
            int before = playlist.currentIndex();
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            assertNotEquals("shuffle picks another track", before, playlist.currentIndex());
            assertTrue(playlist.isValidIndex(playlist.currentIndex()));
        }
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://h/a.mp3", "Title", "Text", AudioItem.Type.FILE);
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel has to be rewound to position 0 before CREATOR can read back what was just
        // written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals("Text", copy.description);
        assertEquals("1999", copy.year);
        assertEquals(AudioItem.Type.FILE, copy.type);
        // The empty item is expected not to match a real one.
        assertFalse(AudioItem.empty().isSameAs(item));
    }
}
