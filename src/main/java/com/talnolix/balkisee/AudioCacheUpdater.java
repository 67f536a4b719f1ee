/*
 * Foreground IntentService that marks one key as downloaded in a cache file that may not be
 * loaded. It first looks for the map already registered with AudioCacheService, so it edits the
 * same object that other code uses. Otherwise it reads the file, or starts an empty map, and
 * registers that. It then sets the key's state, path and completion, and saves through
 * AudioCacheSaver.write.
 */
package com.talnolix.balkisee;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a download that finished for a cache file other than the current one (action
 * SET_DOWNLOADED). The map of AUDIO_CACHE_FILENAME comes from AudioCacheService's registry, or from
 * the file, or is new; it is registered, KEY is marked DOWNLOADED with PATH, and the file is saved.
 * Replies SAVED with KEY and PATH, echoing AUTOPLAY and AUTOPLAY_INTENT, otherwise ERROR or
 * CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
    private volatile boolean destroyed;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(1002, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.talnolix.balkisee.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.talnolix.balkisee.extra.KEY");
        String path = intent.getStringExtra("com.talnolix.balkisee.extra.PATH");
        String action = "com.talnolix.balkisee.AudioCacheUpdater.broadcast.ERROR";
        try
        {
            AudioCacheMap cacheMap = AudioCacheService.lookup(fileName);
            if (cacheMap == null)
            {
                // Used when the file is missing; readFrom's result replaces it when the file
                // exists.
                cacheMap = new AudioCacheMap(null);
                try
                {
                    InputStream in = openFileInput(fileName);
                    try
                    {
                        // A file that exists but cannot be parsed throws IOException, which skips
                        // the registration and replies ERROR.
                        cacheMap = AudioCacheMap.readFrom(in, null);
                    } finally
                    {
                        in.close();
                    }
                } catch (FileNotFoundException e)
                {
                    // a missing file starts with the new map
                }
                // Registered before the edits, so later lookups by name, such as
                // AudioCacheSaver's, get this same map.
                AudioCacheService.register(fileName, cacheMap);
            }
            // setState must come first because it creates the entry; setPath and setCompleted do
            // nothing for a missing key.
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            // A different file already stored for this key is deleted in the background.
            cacheMap.setPath(key, path);
            cacheMap.setCompleted(key, true);
            // Saved even when the map came from the registry, so the file reflects the change at
            // once.
            AudioCacheSaver.write(this, fileName, cacheMap);
            action = "com.talnolix.balkisee.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e)
        {
            // replied as ERROR
        }
        if (destroyed)
        {
            action = "com.talnolix.balkisee.AudioCacheUpdater.broadcast.CANCELLED";
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.talnolix.balkisee.extra.KEY", key);
        // Only a SAVED reply carries PATH and the autoplay extras; ERROR and CANCELLED carry only
        // KEY.
        if ("com.talnolix.balkisee.AudioCacheUpdater.broadcast.SAVED".equals(action))
        {
            reply.putExtra("com.talnolix.balkisee.extra.PATH", path);
            reply.putExtra("com.talnolix.balkisee.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.talnolix.balkisee.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.talnolix.balkisee.extra.AUTOPLAY_INTENT");
            reply.putExtra("com.talnolix.balkisee.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }
}
