package com.tellera.radio.guatemala;

/**
 * Result of a track-info lookup: a station's status (0 is offline) and listener counts, the
 * bitrate in kbit/s, and a description (a stream's song title, a file's own tags).
 */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    public int status;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String description = "";

    /**
     * No information; always the same instance.
     */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public String getDescription() {
        return this.description != null ? this.description : "";
    }
}
