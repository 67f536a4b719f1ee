/*
 * Callback that track-info tasks such as RemoteMetadataTask report to.
 */
package com.talnolix.balkisee;

/**
 * Receives the result of a track-info task on the main thread; info is never null.
 */
interface TrackInfoListener {
    void onTrackInfo(ShoutcastInfo info);
}
