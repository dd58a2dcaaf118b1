/*
 * Reads the chosen PlayerType from the default shared preferences, falling back to STREAM when
 * nothing is stored.
 */
package com.vallalor.nfsongs2020;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string is not the exact name of a
        // PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
