/*
 * Foreground IntentService that saves a registered cache map to the app's files directory. Its
 * static helpers are shared with AudioCacheUpdater: buildNotification supplies the foreground
 * notification, and write stores a map through a temporary file. Every request ends with a local
 * broadcast, so the sender can tell success, failure and cancellation apart.
 */
package com.talnolix.balkisee;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file. It is started with
 * startForegroundService, so it enters the foreground at once. Replies SAVED, ERROR (also when no
 * map is registered) or, when the service is destroyed during the save, CANCELLED, each with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    private volatile boolean destroyed;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on the "audio_cache" channel,
     * which is created if AudioCacheService has not created it yet.
     */
    static Notification buildNotification(Context context)
    {
        // Notification channels exist only from API 26; earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            // Created only when absent, so whichever service builds a notification first creates
            // the channel.
            if (notificationManager.getNotificationChannel("audio_cache") == null)
            {
                notificationManager.createNotificationChannel(new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /**
     * Writes a temporary file and renames it onto the cache file, so a failed save never leaves a
     * half-written cache file.
     */
    static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException
    {
        // getFileStreamPath resolves the name inside the app's files directory, the same place
        // openFileInput reads from.
        File file = context.getFileStreamPath(fileName);
        File tempFile = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tempFile);
        try
        {
            cacheMap.writeTo(out);
        } finally
        {
            // Closed even when writeTo throws; the exception then skips the rename, and the old
            // cache file stays as it was.
            out.close();
        }
        // renameTo returns false instead of throwing, so a failure is turned into an IOException
        // that the caller reports as ERROR.
        if (!tempFile.renameTo(file))
        {
            throw new IOException("Unable to rename " + tempFile);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs for every start request before the work is queued, which meets the
        // startForegroundService requirement to enter the foreground promptly. Id 1001 keeps this
        // notification apart from the updater's 1002.
        startForeground(1001, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.talnolix.balkisee.extra.FILENAME");
        String action = "com.talnolix.balkisee.AudioCacheSaver.broadcast.ERROR";
        // A name that nobody registered has no map, so the reply stays ERROR and the file is not
        // touched.
        AudioCacheMap cacheMap = AudioCacheService.lookup(fileName);
        if (cacheMap != null)
        {
            try
            {
                write(this, fileName, cacheMap);
                action = "com.talnolix.balkisee.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e)
            {
                // replied as ERROR
            }
        }
        // Overrides both SAVED and ERROR; the file may already have been written.
        if (destroyed)
        {
            action = "com.talnolix.balkisee.AudioCacheSaver.broadcast.CANCELLED";
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.talnolix.balkisee.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }
}
