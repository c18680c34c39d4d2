/*
 * Reads the playback mode from the app's default shared preferences.
 */
package com.selvavel.doaa_zawaj;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    static final String PLAYBACK_MODE = "PLAYBACK_MODE";

    /** The stored PlaybackMode name from the default preferences, STREAM when none. */
    public static PlaybackMode getPlaybackMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYBACK_MODE, null);
        // valueOf throws IllegalArgumentException when the stored name matches no PlaybackMode
        // constant.
        return name == null ? PlaybackMode.STREAM : PlaybackMode.valueOf(name);
    }
}
