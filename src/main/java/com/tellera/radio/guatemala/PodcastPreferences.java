/*
 * Reads the playback mode stored by enum name under "playback_mode" in the default shared
 * preferences; nothing stored gives STREAM, and a stored name that matches no constant makes
 * valueOf throw.
 */
package com.tellera.radio.guatemala;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, in the default shared preferences.
 */
public final class PodcastPreferences {
    private static final String PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
