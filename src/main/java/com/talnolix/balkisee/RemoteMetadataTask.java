/*
 * A PendingTask over URL strings whose background step ignores the URLs it is given and returns
 * the shared ShoutcastInfo.empty() instance.
 */
package com.talnolix.balkisee;

/**
 * Track info of a remote audio file. A file has no stream statistics, so it reports
 * ShoutcastInfo.empty().
 */
final class RemoteMetadataTask extends PendingTask<String> {
    RemoteMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        return ShoutcastInfo.empty();
    }
}
