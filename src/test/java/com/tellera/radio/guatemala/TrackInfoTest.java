/*
 * Robolectric tests of the track info lookups: TrackResolver against a running stub server or a
 * one-shot socket, and RemoteInfoTask and AssetInfoTask against metadata registered with
 * Robolectric's media retriever shadow. lookUp runs a task whose receiver stores its result and
 * keeps idling the main looper until a result arrives or 20 seconds pass. waitForListeners polls
 * the stub's status page so that the listener count has settled before a lookup reads it.
 */
package com.tellera.radio.guatemala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** Runs the task and waits for what it delivers to its receiver. */
    @SafeVarargs
    private static <P> TrackInfo2 lookUp(Function<TrackInfoReceiver2, BackgroundTask<P>> task, P... input) throws Exception {
        AtomicReference<TrackInfo2> result = new AtomicReference<>();
        // The receiver is the reference's set method, so whatever the task delivers ends the wait
        // loop below.
        BackgroundTask<P> running = task.apply(result::set);
        running.execute(input);
        long deadline = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            // Idling runs whatever the task has posted to the main looper, and the sleep leaves
            // time for its worker thread; after 20 seconds null is returned and the asserts fail.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }

    private static void waitForListeners(StubServer server, String count) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // The status line starts with the current listener count and a comma, so "1," does not
        // match 10 or 12. The wait ends quietly after 10 seconds, leaving a wrong count to fail
        // the asserts that follow.
        while (!server.get("/7.html").startsWith("<html><body>" + count + ",") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    @Test
    public void aLiveLookupReadsTheStationStatusAndFollowsItsListeners() throws Exception {
        try (StubServer server = new StubServer(StubServer.freePort())) {
            // %2C decodes to a comma, so the title holds the same separator the status line uses,
            // and the lookup must still read "Marimba, live" whole.
            server.get("/admin.cgi?mode=updinfo&song=Marimba%2C%20live");
            // The open connection holds the listener count at 1 until it is closed below.
            InputStream listener = new URL(server.url("/stream")).openStream();
            waitForListeners(server, "1");
            TrackInfo2 info = lookUp(TrackResolver::new, server.url("/stream"));
            assertEquals(1, info.status);
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.totalListeners);
            assertEquals(1, info.peakListeners);
            assertEquals(32, info.maxListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Marimba, live", info.getDescription());

            listener.close();
            waitForListeners(server, "0");
            info = lookUp(TrackResolver::new, server.url("/stream"));
            assertEquals(0, info.currentListeners);
            // Peak stays at 1 after the listener leaves, since the stub only ever raises it.
            assertEquals(1, info.peakListeners);
        }
    }

    @Test
    public void aDeadPortOrAGarbledPageGivesNoInfo() throws Exception {
        // A port just freed has no server on it, so the connection fails; assertSame shows a
        // failed lookup gives the shared empty instance itself.
        assertSame(TrackInfo2.empty(), lookUp(TrackResolver::new, "http://localhost:" + StubServer.freePort() + "/stream"));
        try (ServerSocket garbled = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = garbled.accept(); OutputStream out = socket.getOutputStream()) {
                    socket.getInputStream().read(new byte[1024]);
                    // One connection is answered with a status line whose second field, x, is not
                    // a number.
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>1,x,3</body></html>".getBytes());
                } catch (Exception e) {
                    // closed
                }
            }).start();
            assertSame(TrackInfo2.empty(), lookUp(TrackResolver::new, "http://localhost:" + garbled.getLocalPort() + "/stream"));
        }
    }

    @Test
    public void aCancelledLookupNeverCallsItsReceiver() throws Exception {
        try (StubServer server = new StubServer(StubServer.freePort())) {
            AtomicReference<TrackInfo2> result = new AtomicReference<>();
            TrackResolver resolver = new TrackResolver(result::set);
            resolver.execute(server.url("/stream"));
            // The lookup is cancelled right after it starts; the loop then idles the main looper
            // for about a second, and the receiver must still not have been called.
            resolver.cancel(true);
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertNull(result.get());
        }
    }

    @Test
    public void fileLookupsReadTheTagsOfTheFile() throws Exception {
        // Port 1 is never contacted: the shadow retriever answers from metadata registered for
        // this exact data source.
        String url = "http://localhost:1/song.mp3";
        DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The bitrate is registered in bits per second, 128000, and read back as 128, so the task
        // divides it by 1000.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        TrackInfo2 info = lookUp(RemoteInfoTask::new, url);
        // Title and year are joined by a newline into the description.
        assertEquals("Song\n1999", info.getDescription());
        assertEquals(128, info.bitrate);
        // A URL with no registered metadata gives the shared empty info.
        assertSame("no tags, no info", TrackInfo2.empty(), lookUp(RemoteInfoTask::new, "http://localhost:1/other.mp3"));

        File file = this.folder.newFile("asset.mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        // Metadata is registered for the asset's descriptor with offset 0 and length 0, the same
        // values the asset was built with.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), 0, 0), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        assertEquals("Artist", lookUp(AssetInfoTask::new, asset).getDescription());
    }
}
