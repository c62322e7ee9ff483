package com.fenvetor.newjersey;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's player settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type preference ("player_type"), STREAM when unset or unknown. */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
