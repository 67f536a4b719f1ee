/*
 * A single static lookup that ignores its Context and returns the one StreamType constant.
 */
package com.talnolix.balkisee;

import android.content.Context;

/**
 * The screens' playback preferences. There is no setting for the player type, so it is always
 * STREAM.
 */
final class PodcastPreferences {
    static StreamType getPlayerType(Context context) {
        return StreamType.STREAM;
    }
}
