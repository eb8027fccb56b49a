/*
 * Robolectric tests for the audio cache: most bind AudioCacheService the way the station screen
 * does, wait for the cache under CACHE to load, then drive it with start-service commands and
 * check the broadcasts recorded, the files on disk and the cache map. Downloads are served by a
 * local StubServer from a temporary folder, and the last two tests exercise AudioCacheMap eviction
 * and SetRingtoneService directly. After each test the services are destroyed and the registration
 * under CACHE is cleared so the next test starts from its own file.
 */
package com.tellera.radio.guatemala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the extra names the cache service reads and sends.
     */
    private static final String X = "com.tellera.radio.guatemala.extra.";
    /**
     * Cache key the tests select, also the file name the map is written to in the app's files
     * directory.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Name of a second cache file that loadCacheFile merges into the current one.
     */
    private static final String OLDER = "Shoutcastradio_1581525571_b64ec7e66f_cache.dat";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    /**
     * Created before any service runs so no status, error or deletion broadcast is missed; bind
     * clears it once loading is done.
     */
    private final Recorder recorder = Recorder.listen("com.tellera.radio.guatemala.AudioCache.broadcast.STATUS_CHANGE",
            "com.tellera.radio.guatemala.AudioCache.broadcast.ERROR", "com.tellera.radio.guatemala.AudioCache.broadcast.DELETED");

    @After
    public void destroyServices() {
        this.services.destroy();
        AudioCacheService.registerCache(CACHE, null);
    }

    /** Binds the service and selects the cache as the station screen does. */
    private AudioCacheService bind() {
        // Listening starts before the bind so a load that ends quickly is still seen.
        Recorder loaded = Recorder.listen("com.tellera.radio.guatemala.AudioCache.broadcast.LOADED", "com.tellera.radio.guatemala.AudioCache.broadcast.ERROR");
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) this.services.get(AudioCacheService.class).onBind(new Intent(this.app, AudioCacheService.class))).service.get();
        service.setCacheKey(CACHE);
        this.services.await("the cache to load", () -> !loaded.received.isEmpty());
        // Load-time broadcasts are dropped so each test sees only what its own commands cause.
        this.recorder.received.clear();
        return service;
    }

    private static void write(File file, AudioCacheMap map) throws Exception {
        map.writeTo(new FileOutputStream(file));
    }

    /**
     * Keeps only the STATUS extra of status-change broadcasts, in arrival order; errors and
     * deletions are left out.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : this.recorder.received) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return statuses;
    }

    /**
     * The action is completed from a suffix, so "DELETE" sends the AudioCache DELETE action, with
     * the URL in the FROM_URI extra.
     */
    private void command(String action, String url) {
        this.app.startService(new Intent("com.tellera.radio.guatemala.AudioCache.action." + action, null, this.app, AudioCacheService.class).putExtra(X + "FROM_URI", url));
    }

    @Test
    public void bindingLoadsTheCacheFileAndMergesTheOlderOneIntoIt() throws Exception {
        // The current file knows only a.mp3 and the older file only b.mp3, so finding both
        // afterwards shows the merge happened.
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setFileName("http://h/a.mp3", "a.mp3");
        current.setPersisted("http://h/a.mp3", true);
        write(this.app.getFileStreamPath(CACHE), current);
        AudioCacheMap older = new AudioCacheMap(10, null);
        older.setFileName("http://h/b.mp3", "b.mp3");
        older.setPersisted("http://h/b.mp3", true);
        write(this.app.getFileStreamPath(OLDER), older);

        AudioCacheService service = this.bind();
        service.loadCacheFile(OLDER);
        // The older file disappearing is the sign used here that the merge finished.
        this.services.await("the merge", () -> !this.app.getFileStreamPath(OLDER).exists());
        assertTrue(service.isCached("http://h/a.mp3"));
        assertTrue(service.isCached("http://h/b.mp3"));
        // A merged entry resolves to the cache directory plus its stored file name.
        assertEquals(service.getCacheDirectory() + "/b.mp3", service.getFilePath("http://h/b.mp3"));
    }

    @Test
    public void downloadGoesThroughTheDownloaderAndIsSavedWithItsNotification() throws Exception {
        // 50000 zero bytes, so the saved file's length can be checked exactly.
        Files.write(this.folder.getRoot().toPath().resolve("song.mp3"), new byte[50000]);
        try (StubServer server = new StubServer(StubServer.freePort(), this.folder.getRoot().getPath())) {
            AudioCacheService service = this.bind();
            String url = server.url("/files/song.mp3");
            // The broadcast this PendingIntent sends is checked below as the app's first
            // broadcast.
            PendingIntent autoplay = PendingIntent.getBroadcast(this.app, 1, new Intent("autoplay"), 0);
            this.app.startService(new Intent("com.tellera.radio.guatemala.AudioCache.action.DOWNLOAD", null, this.app, AudioCacheService.class)
                    .putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
            // The start command has to be delivered before the foreground notification can be
            // checked.
            this.services.deliver();
            assertNotNull("the download notification", shadowOf(service).getLastForegroundNotification());
            // Waits for both the map entry and the cache file, which are checked separately below.
            this.services.await("the download", () -> service.isCached(url) && this.app.getFileStreamPath(CACHE).exists());

            // The statuses come queued, then downloading, then downloaded, with none repeated.
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), this.statuses());
            assertEquals(50000, new File(service.getFilePath(url)).length());
            assertTrue(shadowOf(service).isForegroundStopped());
            assertEquals("autoplay", shadowOf(this.app).getBroadcastIntents().get(0).getAction());
            assertTrue("saved", AudioCacheMap.readFrom(this.app.getFileStreamPath(CACHE)).isCached(url));
            // A second download of a cached URL returns true, and the foreground notification
            // stays stopped.
            assertTrue("already cached", service.download(url));
            assertTrue("nothing downloads, so no notification stays", shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void aDownloadAskedForBeforeTheScreenBindsIsKept() throws Exception {
        Files.write(this.folder.getRoot().toPath().resolve("song.mp3"), new byte[1000]);
        try (StubServer server = new StubServer(StubServer.freePort(), this.folder.getRoot().getPath())) {
            String url = server.url("/files/song.mp3");
            this.command("DOWNLOAD", url);
            this.services.deliver();
            AudioCacheService service = this.bind();
            this.services.await("the download", () -> service.isCached(url));
        }
    }

    @Test
    public void aPageOrADeadServerIsAnError() throws Exception {
        // A served HTML page has content type text/html, which the error message names.
        Files.write(this.folder.getRoot().toPath().resolve("page.html"), "<html></html>".getBytes());
        try (StubServer server = new StubServer(StubServer.freePort(), this.folder.getRoot().getPath())) {
            AudioCacheService service = this.bind();
            String url = server.url("/files/page.html");
            this.command("DOWNLOAD", url);
            this.services.await("the refusal", () -> service.getCacheItem(url).status == CacheItem.CacheStatus.ERROR);
            assertEquals("Unacceptable content type text/html", this.recorder.last().getStringExtra(X + "ERROR_MESSAGE"));
            // A refused download leaves no file at the path the map reports.
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        // The server is already closed here, so nothing answers on this fresh port and the
        // download fails.
        String dead = "http://localhost:" + StubServer.freePort() + "/files/song.mp3";
        this.command("DOWNLOAD", dead);
        // The earlier service variable is out of scope, so the running instance is looked up
        // again.
        this.services.await("the failure", () -> this.services.get(AudioCacheService.class).getCacheItem(dead).status == CacheItem.CacheStatus.ERROR);
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyItCannot() throws Exception {
        AudioCacheService service = this.bind();
        AudioCacheMap map = AudioCacheService.getCache(CACHE);
        // Entries go straight into the shared map as persisted, with a.mp3 a plain file and b.mp3
        // a directory holding a subdirectory.
        new File(service.getCacheDirectory()).mkdirs();
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            map.setFileName("http://h/" + name, name);
            map.setPersisted("http://h/" + name, true);
        }
        File a = new File(service.getFilePath("http://h/a.mp3"));
        assertTrue(a.createNewFile());
        File b = new File(service.getFilePath("http://h/b.mp3"));
        // A non-empty directory cannot be removed as a single file, which makes the second delete
        // fail.
        assertTrue(new File(b, "inside").mkdirs());

        this.command("DELETE", "http://h/a.mp3");
        // The emptiness check comes first so last() is only called once something was recorded.
        this.services.await("the delete", () -> !this.recorder.received.isEmpty() && this.recorder.last().getAction().endsWith("DELETED"));
        assertFalse(a.exists());
        assertFalse(service.isCached("http://h/a.mp3"));

        this.command("DELETE", "http://h/b.mp3");
        this.services.await("the failure", () -> this.recorder.last().getAction().endsWith("ERROR"));
        // The error names the path that could not be deleted, and the entry stays cached.
        assertEquals("Unable to delete " + b.getPath(), this.recorder.last().getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.isCached("http://h/b.mp3"));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheOldestEntriesAndTheirFiles() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2 and a listener that records each removal as its key and success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, file, success) -> deleted.add(key + " " + success));
        new File(map.getDirectory()).mkdirs();
        for (String name : new String[]{"1", "2", "3"}) {
            map.setFileName("http://h/" + name, name);
            // Each entry gets a real file so eviction can be seen on disk.
            assertTrue(new File(map.getFilePath("http://h/" + name)).createNewFile());
        }
        // Adding the third entry evicts only the first, and its file was deleted successfully.
        assertEquals(Arrays.asList("http://h/1 true"), deleted);
        assertFalse(map.contains("http://h/1"));
        assertFalse(new File(map.getDirectory(), "1").exists());
        assertTrue(map.contains("http://h/3"));
        assertEquals(CacheItem.CacheStatus.NONE, map.getStatus("http://h/1"));
    }

    @Test
    public void setRingtoneServiceMakesAFileTheNotificationSound() throws Exception {
        File song = this.folder.newFile("song.mp3");
        Files.write(song.toPath(), new byte[1000]);
        // Listens for both outcomes so a failure shows up as ERROR in the names rather than as a
        // timeout.
        Recorder ringtone = Recorder.listen("com.tellera.radio.guatemala.SetRingtoneService.RINGTONE_SET", "com.tellera.radio.guatemala.SetRingtoneService.ERROR");
        // No AUDIO_FOLDER extra is given; the item points at a file: URI.
        this.app.startService(new Intent(this.app, SetRingtoneService.class)
                .putExtra("com.tellera.radio.guatemala.SetRingtoneService.AUDIO_ITEM", new AudioItem(song.toURI().toString(), "Song", "", AudioItem.Type.FILE))
                .putExtra("com.tellera.radio.guatemala.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        this.services.await("the ringtone", () -> !ringtone.received.isEmpty());
        assertEquals(Arrays.asList("RINGTONE_SET"), ringtone.names());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        try (InputStream in = this.app.getContentResolver().openInputStream(sound)) {
            // The media-store entry holds all 1000 copied bytes.
            assertEquals(1000, in.readAllBytes().length);
        }
        // Only the requested type changes; the alarm default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_ALARM));
    }
}
