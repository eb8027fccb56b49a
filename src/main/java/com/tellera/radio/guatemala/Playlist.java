/*
 * Holds an ordered track list with a cursor that previous and advance move according to the
 * shuffle and repeat modes; -1 means no track is selected. PlaylistExpander gathers tracks from
 * parallel arrays and fetches remote .pls and .m3u files on a worker thread. Another thread can
 * cancel it by marking its state and dropping its open connection. PlaylistLoader writes a
 * playlist to a private JSON file with save and restores it with open followed by read, tracking
 * progress in a volatile state that another thread may set to CANCELLED.
 */
package com.tellera.radio.guatemala;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a cursor and the shuffle and repeat modes. Built from the
 * resource arrays by PlaylistExpander, and saved to and read from a JSON file by PlaylistLoader.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * MANUAL is a user's next; TRACK_END is the end of the current track, where repeat applies.
     */
    public enum AdvanceReason {
        MANUAL, TRACK_END
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Created lazily by ensureInitialized and shared by every playlist.
     */
    private static Random random;

    public final String id;
    public final String name;
    public String baseUrl;
    public String defaultAlbum;
    public String defaultArtist;
    public String defaultImage;
    public String ownerClassName;
    public String audioFolder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> tracks;
    /**
     * -1 means no track is selected; setCurrentIndex or a restored file can also leave it out of
     * range, and currentTrack then returns null.
     */
    private int currentIndex = -1;

    /**
     * Keeps the given list itself; build hands over a copy of its tracks.
     */
    Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
    }

    /**
     * True when a track is a remote playlist file, by its type word or its .pls or .m3u name; such a
     * list is expanded by the playlist manager instead of being built directly.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // A types array shorter than files passes null for the missing type words; a .pls or .m3u
        // name decides the type on its own.
        for (int i = 0; i < files.length; i++) {
            if (typeOf(files[i], i < types.length ? types[i] : null) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    static AudioItem.Type typeOf(String file, String typeWord) {
        // The extension check ignores case, so STATION.PLS is a playlist whatever its type word
        // says.
        String path = file.toLowerCase();
        if (path.endsWith(".pls") || path.endsWith(".m3u")) {
            return AudioItem.Type.PLAYLIST;
        }
        return AudioItem.Type.parse(typeWord);
    }

    /**
     * Sets up the random source that shuffle uses.
     */
    public static synchronized void ensureInitialized() {
        // Synchronized so that two threads can't each create a Random; advance calls it before
        // each shuffle draw.
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return this.tracks.size();
    }

    /**
     * The same logical playlist: equal ids, whatever the tracks.
     */
    public boolean isSameAs(Playlist other) {
        // A playlist with a null id is never the same as any other, not even another one whose id
        // is null.
        return other != null && this.id != null && this.id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        // The cheap checks come first (type, id and length); only then are the tracks compared one
        // by one with AudioItem.isSameAs.
        if (!(other instanceof Playlist) || !this.isSameAs((Playlist) other) || ((Playlist) other).size() != this.size()) {
            return false;
        }
        for (int i = 0; i < this.size(); i++) {
            if (!this.tracks.get(i).isSameAs(((Playlist) other).tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int currentIndex() {
        return this.currentIndex;
    }

    public AudioItem currentTrack() {
        return this.trackAt(this.currentIndex);
    }

    public AudioItem trackAt(int index) {
        return this.isValidIndex(index) ? this.tracks.get(index) : null;
    }

    public boolean isAvailable(int index) {
        AudioItem item = this.trackAt(index);
        // A track with an empty uri exists but counts as not available.
        return item != null && item.uri.length() > 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.tracks.size();
    }

    /**
     * The uri serves as the track's key, the same value that indexOfUri searches for.
     */
    public String keyAt(int index) {
        AudioItem item = this.trackAt(index);
        return item != null ? item.uri : null;
    }

    /**
     * There is no range check: an out-of-range index makes currentTrack return null until the
     * cursor is moved.
     */
    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    /**
     * Moves back one track, from the first to the last.
     */
    public boolean previous() {
        if (this.tracks.isEmpty()) {
            return false;
        }
        // From the first track, or from no selection at -1, the cursor goes to the last track:
        // with 4 tracks, 0 becomes 3 and 2 becomes 1.
        this.currentIndex = this.currentIndex > 0 ? this.currentIndex - 1 : this.tracks.size() - 1;
        return true;
    }

    /**
     * Moves to the next track. At a track's end ONE_TRACK stays on it, and past the last track only
     * ALL_TRACKS starts again; a manual advance always wraps. Shuffle picks another track at random.
     * Returns false when there is nothing to move to.
     */
    public boolean advance(AdvanceReason reason) {
        int count = this.tracks.size();
        if (count == 0) {
            return false;
        }
        // ONE_TRACK holds only at a track's end and only on a real current track; a manual advance
        // moves on as usual.
        if (reason == AdvanceReason.TRACK_END && this.repeatMode == RepeatMode.ONE_TRACK && this.isValidIndex(this.currentIndex)) {
            return true;
        }
        int next = this.currentIndex + 1;
        // Shuffle with two or more tracks always moves on, whatever the repeat mode; a single
        // track falls through to sequential handling.
        if (this.shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            ensureInitialized();
            // With a current track, one of the other count-1 tracks is drawn, and indexes at or
            // past the current one shift up by one. With 5 tracks and current 2, draws 0 to 3 map
            // to 0, 1, 3 and 4, so the same track never repeats. Without a current track, any of
            // the count tracks is drawn.
            next = random.nextInt(this.isValidIndex(this.currentIndex) ? count - 1 : count);
            if (next >= this.currentIndex && this.currentIndex >= 0) {
                next++;
            }
        } else if (next >= count) {
            // Past the last track, a track end stops unless ALL_TRACKS is on, and the cursor stays
            // where it was; a manual advance wraps to 0.
            if (reason == AdvanceReason.TRACK_END && this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        this.currentIndex = next;
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < this.tracks.size(); i++) {
            // Finds the first match by AudioItem.isSameAs; later duplicates are not reached, and
            // -1 means there is none.
            if (this.tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < this.tracks.size(); i++) {
            // An exact, case-sensitive uri match; the first hit wins.
            if (this.tracks.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the four parallel track arrays. withTracks adds them as they are;
     * addTracks, run on a worker thread, replaces each remote playlist file by the streams it lists.
     */
    public static class PlaylistExpander {
        /**
         * PREPARING lasts until addTracks runs, so a list made only by withTracks still builds;
         * FAILED and CANCELLED make build return null.
         */
        private enum State {
            PREPARING, EXPANDING, DONE, FAILED, CANCELLED
        }

        public String key;
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String baseUrl;
        public String defaultAlbum;
        public String defaultArtist;
        public String defaultImage;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because cancel sets it from another thread while addTracks reads it between
         * tracks.
         */
        private volatile State state = State.PREPARING;
        /**
         * The connection of the fetch in progress, or null; it is shared with cancel so that
         * cancel can disconnect it.
         */
        private volatile HttpURLConnection connection;

        /**
         * A builder for an activity's own list; the activity owns it.
         */
        public PlaylistExpander(Context context) {
            // The builder gets no key or name here; the owner is the concrete class name of the
            // given context.
            this.ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // Each of titles, descriptions and types must hold at least as many entries as files.
            // Unlike addTracks, files are taken as given, with no baseUrl prefix and no fetching,
            // so a playlist file stays a single PLAYLIST item.
            for (int i = 0; i < files.length; i++) {
                this.add(files[i], titles[i], descriptions[i], typeOf(files[i], types[i]));
            }
            return this;
        }

        /**
         * Does network I/O for remote playlist files. A file that can't be read fails the whole
         * expansion, and build then returns null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Any earlier FAILED or CANCELLED state is overwritten here, so a cancel takes effect
            // only if it comes after this call starts.
            this.state = State.EXPANDING;
            // The loop stops at the first failure or cancel, so later entries are not added.
            for (int i = 0; i < files.length && this.state == State.EXPANDING; i++) {
                // Relative names get baseUrl first, and the type is judged on the resolved name.
                String file = this.resolve(files[i]);
                AudioItem.Type type = typeOf(file, types[i]);
                if (type != AudioItem.Type.PLAYLIST) {
                    this.add(file, titles[i], descriptions[i], type);
                    continue;
                }
                try {
                    for (String stream : this.fetchEntries(file)) {
                        // Every stream found takes the title and description of the playlist file
                        // that listed it.
                        this.add(stream, titles[i], descriptions[i], AudioItem.Type.STREAM);
                    }
                } catch (IOException e) {
                    // A cancel closes the connection, which surfaces here as an IOException;
                    // keeping CANCELLED tells it apart from a real failure.
                    if (this.state != State.CANCELLED) {
                        this.state = State.FAILED;
                    }
                }
            }
            // Only a run that neither failed nor was cancelled ends as DONE.
            if (this.state == State.EXPANDING) {
                this.state = State.DONE;
            }
            return this;
        }

        public Playlist build() {
            if (this.state == State.FAILED || this.state == State.CANCELLED) {
                return null;
            }
            // The track list is copied, so later additions to this builder don't change the built
            // playlist; the key becomes the playlist's id.
            Playlist playlist = new Playlist(this.key, this.name, new ArrayList<>(this.tracks));
            playlist.source = this.source;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.ownerClassName = this.ownerClassName;
            playlist.baseUrl = this.baseUrl;
            playlist.defaultAlbum = this.defaultAlbum;
            playlist.defaultArtist = this.defaultArtist;
            playlist.defaultImage = this.defaultImage;
            return playlist;
        }

        public boolean isPreparing() {
            return this.state == State.PREPARING;
        }

        public boolean isExpanding() {
            return this.state == State.EXPANDING;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /**
         * Called from another thread; closing the connection ends a fetch that is waiting.
         */
        public void cancel() {
            // The state is written before disconnecting, so the fetch that then fails already sees
            // CANCELLED.
            this.state = State.CANCELLED;
            HttpURLConnection current = this.connection;
            if (current != null) {
                current.disconnect();
            }
        }

        private String resolve(String file) {
            if (this.baseUrl != null && !file.contains("://")) {
                return this.baseUrl + file;
            }
            return file;
        }

        private void add(String uri, String title, String description, AudioItem.Type type) {
            AudioItem item = new AudioItem(uri, title, description, type);
            // The defaults fill artist and album for every track that is added.
            item.artist = this.defaultArtist;
            item.album = this.defaultAlbum;
            this.tracks.add(item);
        }

        /**
         * Reads the stream URLs of a .pls file (its FileN= lines) or of an .m3u file (its lines that
         * are not comments).
         */
        private List<String> fetchEntries(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Published before connecting, so cancel can disconnect it even while the fetch waits
            // for the response.
            this.connection = conn;
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            List<String> entries = new ArrayList<>();
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                boolean pls = false;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    // A [playlist] line switches to .pls parsing for the rest of the file; any
                    // lines before it are read as .m3u entries.
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (pls && line.toLowerCase().startsWith("file") && line.indexOf('=') > 0) {
                        entries.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        entries.add(line);
                    }
                }
            } finally {
                // Cleared before disconnecting, so a later cancel doesn't act on this closed
                // connection.
                this.connection = null;
                conn.disconnect();
            }
            // A cancel during the read may end it without an error, so the state is checked once
            // more here.
            if (this.state == State.CANCELLED) {
                throw new IOException("cancelled");
            }
            // A file with no entries counts as a failure, and it fails the whole expansion.
            if (entries.isEmpty()) {
                throw new IOException("no streams in " + url);
            }
            return entries;
        }
    }

    /**
     * Saves a playlist to, or reads one from, a JSON file in the app's files folder.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that read sees a CANCELLED state set by another thread.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * The file's modification time as of open.
         */
        public long lastModified;
        /**
         * Null for the no-argument constructor, which only loads; save needs a playlist.
         */
        private final Playlist playlist;
        private File file;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return this.state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return this.state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == LoaderState.FAILED;
        }

        public void open(Context context, String filename) throws IOException {
            this.state = LoaderState.LOADING;
            // getFileStreamPath points into the app's private files folder, the same place that
            // save writes to with openFileOutput.
            this.file = context.getFileStreamPath(filename);
            if (!this.file.isFile()) {
                this.state = LoaderState.FAILED;
                throw new FileNotFoundException(this.file.getPath());
            }
            // read uses the file found here, so open must come first.
            this.lastModified = this.file.lastModified();
        }

        /**
         * Returns null when the load was cancelled meanwhile.
         */
        public Playlist read(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(readText(this.file));
                List<AudioItem> tracks = new ArrayList<>();
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // A missing uri, title or description reads as an empty string, and a missing
                    // artist, album or year as null; this matches save, where org.json drops keys
                    // whose values are null.
                    AudioItem track = new AudioItem(item.optString("uri"), item.optString("title"), item.optString("description"), AudioItem.Type.parse(item.optString("type")));
                    track.artist = item.optString("artist", null);
                    track.album = item.optString("album", null);
                    track.year = item.optString("year", null);
                    tracks.add(track);
                }
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), tracks);
                result.ownerClassName = json.optString("ownerClassName", null);
                result.audioFolder = json.optString("audioFolder", null);
                result.baseUrl = json.optString("baseUrl", null);
                result.defaultAlbum = json.optString("defaultAlbum", null);
                result.defaultArtist = json.optString("defaultArtist", null);
                result.defaultImage = json.optString("defaultImage", null);
                // These four keys are required: a missing one throws JSONException and an unknown
                // enum name throws IllegalArgumentException, and both are reported as a bad file
                // with state FAILED.
                result.source = PlaylistSource.valueOf(json.getString("source"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The stored cursor is taken as it is, without being checked against the track
                // count.
                result.currentIndex = json.getInt("currentIndex");
                // A cancel is only seen after the whole file is parsed; the parsed result is then
                // dropped.
                if (this.state == LoaderState.CANCELLED) {
                    return null;
                }
                this.state = LoaderState.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                this.state = LoaderState.FAILED;
                throw new IOException("bad playlist file " + this.file, e);
            }
        }

        /**
         * The whole of a UTF-8 text file; the cache files are read with it too.
         */
        static String readText(File file) throws IOException {
            // The bytes are collected first and decoded once, so a multi-byte UTF-8 character
            // split across two 8 KB reads still decodes correctly.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return bytes.toString("UTF-8");
        }

        public void save(Context context, String filename) throws IOException {
            this.state = LoaderState.SAVING;
            try {
                JSONArray items = new JSONArray();
                // org.json's put drops null fields such as a missing artist, and read turns them
                // back into null.
                for (AudioItem track : this.playlist.tracks) {
                    items.put(new JSONObject().put("uri", track.uri).put("title", track.title).put("description", track.description)
                            .put("type", track.type.name()).put("artist", track.artist).put("album", track.album).put("year", track.year));
                }
                JSONObject json = new JSONObject().put("id", this.playlist.id).put("name", this.playlist.name)
                        .put("ownerClassName", this.playlist.ownerClassName).put("audioFolder", this.playlist.audioFolder)
                        .put("baseUrl", this.playlist.baseUrl).put("defaultAlbum", this.playlist.defaultAlbum)
                        .put("defaultArtist", this.playlist.defaultArtist).put("defaultImage", this.playlist.defaultImage)
                        .put("source", this.playlist.source.name()).put("shuffleMode", this.playlist.shuffleMode.name())
                        .put("repeatMode", this.playlist.repeatMode.name()).put("currentIndex", this.playlist.currentIndex)
                        .put("tracks", items);
                // MODE_PRIVATE replaces any earlier file of this name in the app's files folder.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                this.state = LoaderState.DONE;
            } catch (JSONException e) {
                // JSON errors mark the loader FAILED and come out as an IOException that wraps
                // them.
                this.state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
