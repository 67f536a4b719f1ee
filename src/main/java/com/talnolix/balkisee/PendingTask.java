/*
 * Base for the track-info AsyncTasks: subclasses produce a ShoutcastInfo in doInBackground, and
 * onPostExecute, which runs on the main thread, passes it to the listener.
 */
package com.talnolix.balkisee;

import android.os.AsyncTask;

/**
 * A track-info fetch. Its result goes to the listener, ShoutcastInfo.empty() standing in for
 * none; a task cancelled with cancel(true) reports nothing.
 */
abstract class PendingTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {
    private final TrackInfoListener listener;

    PendingTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo result) {
        listener.onTrackInfo(result != null ? result : ShoutcastInfo.empty());
    }
}
