/*
 * An AsyncTask whose background loop tries every given path and whose post-execute hook hands the
 * combined outcome to the optional callback.
 */
package com.talnolix.balkisee;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread. The callback, if any, runs on the main thread and is
 * told whether every file existed and was deleted.
 */
final class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
    interface Callback
    {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        // Keeps going after a failure so every path is attempted; one failed delete makes the
        // whole result false, and an empty path list yields true.
        for (String path : paths)
        {
            if (!new File(path).delete())
            {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (callback != null)
        {
            callback.onResult(deleted);
        }
    }
}
