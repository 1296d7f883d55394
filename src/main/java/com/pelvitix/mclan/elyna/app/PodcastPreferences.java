/*
 * Answers which player type to use; it ignores the context and always returns STREAM.
 */
package com.pelvitix.mclan.elyna.app;

import android.content.Context;

/**
 * Player preferences. The app has one player type.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
