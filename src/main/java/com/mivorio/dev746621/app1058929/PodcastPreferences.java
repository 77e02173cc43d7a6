package com.mivorio.dev746621.app1058929;

import android.content.Context;

// The user's playback settings: the app offers one player type.
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The context is ignored; the answer is always STREAM.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
