/*
 * Background task for bundled assets. It closes the descriptor it is given and always returns
 * ShoutcastInfo.empty() as its result.
 */
package com.talnolix.balkisee;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of a bundled asset. An asset has no stream statistics, so it only closes the
 * descriptor it is given and reports ShoutcastInfo.empty().
 */
final class AssetMetadataTask extends PendingTask<AssetFileDescriptor> {
    AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        try {
            // Only the first descriptor is used; an IOException is printed, and the empty result
            // is still returned.
            descriptors[0].close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ShoutcastInfo.empty();
    }
}
