package com.tellera.radio.guatemala;

/**
 * Whether tracks are streamed or downloaded before they play.
 */
public enum PlaybackMode {
    STREAM, DOWNLOAD
}
