/*
 * IntentService that loads one cache file on its worker thread and answers with a local broadcast.
 * The map is registered before the reply goes out, so a receiver that hears LOADED can already
 * look the map up by name.
 */
package com.talnolix.balkisee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService under that name
 * before it replies LOADED, so the service finds the map by name. Other replies are FILE_NOT_FOUND,
 * ERROR and, when the service is destroyed during the load, CANCELLED. Every reply carries FILENAME
 * and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private volatile boolean destroyed;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.talnolix.balkisee.extra.FILENAME");
        // Starts as ERROR, so an IOException from reading needs no assignment; readFrom also
        // reports malformed JSON as an IOException.
        String action = "com.talnolix.balkisee.AudioCacheLoader.broadcast.ERROR";
        try
        {
            InputStream in = openFileInput(fileName);
            try
            {
                AudioCacheService.register(fileName, AudioCacheMap.readFrom(in, null));
                action = "com.talnolix.balkisee.AudioCacheLoader.broadcast.LOADED";
            } finally
            {
                // Runs even when readFrom throws. An IOException from close after a successful
                // read leaves the reply LOADED, because action was already set.
                in.close();
            }
        } catch (FileNotFoundException e)
        {
            action = "com.talnolix.balkisee.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e)
        {
            // replied as ERROR
        }
        // Checked after the work is done, so a map registered during the load stays registered
        // even when the reply is CANCELLED.
        if (destroyed)
        {
            action = "com.talnolix.balkisee.AudioCacheLoader.broadcast.CANCELLED";
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.talnolix.balkisee.extra.FILENAME", fileName);
        reply.putExtra("com.talnolix.balkisee.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.talnolix.balkisee.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        // The field is volatile, so the worker thread running onHandleIntent sees this write made
        // on the main thread.
        destroyed = true;
        super.onDestroy();
    }
}
