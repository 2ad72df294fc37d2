/*
 * Reads the stored player mode from the default shared preferences.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player mode stored under "PlayerMode" in the default preferences, STREAM when none is
     * stored.
     */
    public static PlayerMode getPlayerMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("PlayerMode", PlayerMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored text is not exactly a PlayerMode
        // name, for example in another letter case.
        return PlayerMode.valueOf(mode);
    }
}
