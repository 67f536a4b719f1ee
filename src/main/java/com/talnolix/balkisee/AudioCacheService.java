/*
 * Runs an Android service that keeps a per-file map of audio items, starts downloads, deletions,
 * loads and saves of that map through other services, and reports results as local broadcasts. The
 * public methods act on the current map held in cache, which belongs to the file named by
 * currentFileName. Four inner receivers take the replies of the downloader, saver, loader and
 * updater services and update item states, the pending-key set and the active download counter. A
 * static registry maps file names to map objects, so the saver and loader exchange maps with this
 * service by file name alone. While downloads run the service stays in the foreground, and when
 * the last one ends the map is saved if an item changed since the last save.
 */
package com.talnolix.balkisee;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service, through onBind, and as a started service, whose onStartCommand
 * maps action strings onto the same public methods. Receivers are registered in onCreate and
 * unregistered in onDestroy, so replies reach the fields below only between those two calls.
 */
public class AudioCacheService extends Service
    implements
        CacheConnectionState
{
    public AudioCacheService()
    {
        super();
    }

    /**
     * Optional callback that itemListener forwards each item state change to, after broadcasting
     * it; while null nothing is forwarded.
     */
    private Listener listener;

    /**
     * File the current map belongs to; stays empty until switchTo or a load makes a file current.
     * Downloads carry it as AUDIO_CACHE_FILENAME, so their replies can be matched back to this
     * map.
     */
    private String currentFileName = "";
    /**
     * Name of the file whose save is in flight. startSaver won't start a second save for the same
     * name while it is set, and the saver receiver clears it on every outcome; onCreate turns the
     * initial null into empty.
     */
    private String savingFileName;
    /**
     * Name of the file whose load is in flight; loadFile won't restart a load for it, and loader
     * replies for other names are ignored.
     */
    private String loadingFileName;
    /**
     * File waiting to be loaded once the running save ends; the saver receiver loads and clears it
     * on SAVED, CANCELLED or ERROR.
     */
    private String nextFileName = "";

    /**
     * Downloads this service counts as running: raised in download, lowered by each end reply for
     * a current or pending key, and clamped at zero. Reaching zero saves the map if it changed and
     * leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Time of the last SAVED reply for the file being saved; hasChanged compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped by every item state change and by each applied load or merge. Example: a change at
     * 1000 after a save at 900 makes hasChanged true; a SAVED reply at 1200 makes it false again.
     */
    private long lastChangeTime;

    /**
     * Built once by getNotificationBuilder and reused, so progress updates rewrite the same
     * foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Set in onCreate; every broadcast and receiver in this class goes through it, so the messages
     * stay inside this app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Process-wide registry of maps by file name, created on the first register call; lookup
     * returns null while it is still null.
     */
    private static Map<String,AudioCacheMap> caches;
    /**
     * Stores cacheMap under fileName, or removes the entry when cacheMap is null; a null or empty
     * name does nothing. The null checks keep both null keys and null values out of the
     * ConcurrentHashMap, which rejects them.
     */
    public static void register(String fileName, AudioCacheMap cacheMap)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            if (caches == null)
            {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null)
            {
                if (cacheMap != null)
                {
                    caches.put(fileName, cacheMap);
                }
                else
                {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before any map was
     * registered.
     */
    public static AudioCacheMap lookup(String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            if (caches != null)
            {
                return caches.get(fileName);
            }
        }
        return null;
    }

    /**
     * Writes a "notfound_" flag for the name into the private "AudioCacheService" preferences, the
     * same key that loadAndMerge reads to skip a merge. apply writes asynchronously and reports no
     * failure.
     */
    private static void markNotFound(Context context, String cacheFileName)
    {
        if ((cacheFileName != null) && (cacheFileName.length() > 0))
        {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_"+cacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles the saver's outcomes. Each outcome counts only when the reply names savingFileName,
     * so late replies after it was cleared are dropped. Every outcome clears savingFileName, so
     * the next save of that name can start, and then starts any load queued in nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.talnolix.balkisee.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String cacheFilename = intent.getStringExtra("com.talnolix.balkisee.extra.FILENAME");
                if ((cacheFilename != null) && (cacheFilename.equals(savingFileName)))
                {
                    // Stamping the save time makes hasChanged false until an item changes again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(cacheFilename);
                    savingFileName = "";
                    if ((nextFileName != null) && (nextFileName.length() > 0))
                    {
                        // loadFile clears nextFileName itself when it starts the load; the clear
                        // on the next line also covers the case where loadFile skips because that
                        // name is already loading.
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.talnolix.balkisee.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String cacheFilename = intent.getStringExtra("com.talnolix.balkisee.extra.FILENAME");
                if ((cacheFilename != null) && (cacheFilename.equals(savingFileName)))
                {
                    // A cancelled save is reported with its file name, but lastSaveTime isn't
                    // updated, so hasChanged stays true and a later saveIfChanged tries again.
                    broadcastCancelled(cacheFilename);
                    savingFileName = "";
                    if ((nextFileName != null) && (nextFileName.length() > 0))
                    {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.talnolix.balkisee.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String cacheFilename = intent.getStringExtra("com.talnolix.balkisee.extra.FILENAME");
                if ((cacheFilename != null) && (cacheFilename.equals(savingFileName)))
                {
                    // A failed save is reported as the generic error with an empty FILE extra;
                    // lastSaveTime stays as it was, so the changes still count as unsaved.
                    broadcastError();
                    savingFileName = "";
                    if ((nextFileName != null) && (nextFileName.length() > 0))
                    {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    };
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles loader replies in two modes, chosen by the MERGE_AND_DELETE extra: a merge load
     * started by loadAndMerge folds another file's map into the current one and then deletes that
     * file, while a plain load started by loadFile makes the loaded map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.talnolix.balkisee.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String cacheFilename = intent.getStringExtra("com.talnolix.balkisee.extra.FILENAME");
                if ((cacheFilename == null) || (cacheFilename.length() == 0))
                {
                    return;
                }
                // Merge mode: the map the loader registered under the loaded name absorbs the
                // current map's entries and becomes the current map, registered under
                // currentFileName. The source file is then deleted, flagged not found and removed
                // from the registry, so it won't be merged again. If nothing is registered under
                // the loaded name, the reply is ignored.
                if (intent.getBooleanExtra("com.talnolix.balkisee.extra.MERGE_AND_DELETE", false))
                {
                    if (cacheFilename.length() > 0)
                    {
                        // Merging the current file into itself is skipped; otherwise the steps
                        // below would delete the current file's own data.
                        if (!cacheFilename.equals(currentFileName))
                        {
                            AudioCacheMap cacheMap = lookup(cacheFilename);
                            if (cacheMap != null)
                            {
                                // Listeners move to the adopted map, so its deletions and state
                                // changes reach this service's broadcasts.
                                cacheMap.mapListener = cacheMapListener;
                                cacheMap.itemListener = itemListener;
                                if ((cacheMap != cache) && (cache != null))
                                {
                                    // mergeFrom runs on the loaded map with the old current map as
                                    // its source; which side wins on a shared key is decided
                                    // inside mergeFrom.
                                    cacheMap.mergeFrom(cache);
                                }
                                cache = cacheMap;
                                register(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is ignored; the not-found
                                // flag set below stops the name from being merged again either
                                // way.
                                File oldCacheFile = getFileStreamPath(cacheFilename);
                                final String oldCacheFilePath = oldCacheFile.getAbsolutePath();
                                if (oldCacheFile.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.Callback()
                                    {
                                        @Override
                                        public void onResult(boolean deleted)
                                        {
                                            // don't care
                                        }
                                    }).execute(oldCacheFilePath);
                                }
                                markNotFound(AudioCacheService.this, cacheFilename);
                                if (caches != null)
                                {
                                    caches.remove(cacheFilename);
                                }
                                // Stamping the change time makes the merged map count as unsaved,
                                // so the next saveIfChanged writes it under currentFileName.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(cacheFilename);
                            }
                        }
                    }
                }
                else
                {
                    // Plain mode applies only a reply for the current file. setCurrent with forced
                    // true adopts the map the loader registered under this name and merges in the
                    // entries gathered while loading; if the loader filled the same map object, no
                    // merge happens.
                    if (cacheFilename.equals(currentFileName))
                    {
                        setCurrent(cacheFilename, true);
                        if (cacheFilename.equals(nextFileName))
                        {
                            nextFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFilename);

                        // Cleared only after setCurrent: if nothing is registered under the name,
                        // setCurrent calls loadFile, which then sees the load as still running and
                        // doesn't restart it.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.talnolix.balkisee.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String cacheFilename = intent.getStringExtra("com.talnolix.balkisee.extra.FILENAME");
                if ((cacheFilename != null) && (cacheFilename.equals(loadingFileName)))
                {
                    // Frees the loading slot, so a later loadFile for the same name isn't blocked.
                    broadcastCancelled(cacheFilename);
                    loadingFileName = "";
                }
            }
            else if ("com.talnolix.balkisee.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String cacheFilename = intent.getStringExtra("com.talnolix.balkisee.extra.FILENAME");
                // In merge mode a missing file is flagged so loadAndMerge stops asking for it. In
                // plain mode the missing current file is reported as the generic error and the
                // loading slot is freed; the empty map that setCurrent registered stays current.
                if (intent.getBooleanExtra("com.talnolix.balkisee.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, cacheFilename);
                }
                else if ((cacheFilename != null) && (cacheFilename.equals(loadingFileName)))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.talnolix.balkisee.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String cacheFilename = intent.getStringExtra("com.talnolix.balkisee.extra.FILENAME");
                // Merge errors are dropped without setting the not-found flag, so a later
                // loadAndMerge tries the same file again.
                if (intent.getBooleanExtra("com.talnolix.balkisee.extra.MERGE_AND_DELETE", false))
                {
                    return;
                }
                if ((cacheFilename != null) && (cacheFilename.equals(loadingFileName)))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles the downloader's replies. current is true when the reply carries currentFileName,
     * and such a reply updates this map even for a key the map lacks. A reply for another file
     * touches this map only when the key is already in it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean current = false;

            String cacheFileName = intent.getStringExtra("com.talnolix.balkisee.extra.AUDIO_CACHE_FILENAME");
            if (cacheFileName != null)
            {
                if (cacheFileName.equals(currentFileName))
                {
                    current = true;
                }
            }

            if ("com.talnolix.balkisee.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String cacheKey = intent.getStringExtra("com.talnolix.balkisee.extra.FROM_URI");
                if ((cacheKey == null) || (cacheKey.length() == 0))
                {
                    return;
                }
                if (current || cache.contains(cacheKey))
                {
                    String toPath = intent.getStringExtra("com.talnolix.balkisee.extra.TO_PATH");
                    cache.setState(cacheKey, CacheItem.CacheState.DOWNLOADING);
                    // The key is usually already pending from download; the set ignores the
                    // duplicate.
                    addPending(cacheKey);
                    broadcastDownloading(cacheKey, toPath);
                }
            }
            if ("com.talnolix.balkisee.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String cacheKey = intent.getStringExtra("com.talnolix.balkisee.extra.FROM_URI");
                if ((cacheKey == null) || (cacheKey.length() == 0))
                {
                    return;
                }
                if (current || cache.contains(cacheKey))
                {
                    String toPath = intent.getStringExtra("com.talnolix.balkisee.extra.TO_PATH");
                    // The item is flagged complete before its state changes, so a state listener
                    // that runs on the DOWNLOADED change already sees it as complete.
                    cache.setCompleted(cacheKey, true);
                    cache.setState(cacheKey, CacheItem.CacheState.DOWNLOADED);
                    // Fires the autoplay PendingIntent the downloader passed back;
                    // CanceledException, thrown when the intent can no longer be sent, is
                    // swallowed.
                    if (intent.getBooleanExtra("com.talnolix.balkisee.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.talnolix.balkisee.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                                // ignore
                            }
                        }
                    }
                    // fromUs has to be read before the key leaves pendingDownloads; afterwards
                    // isPending would return false.
                    boolean fromUs = current || isPending(cacheKey);
                    // The set goes back to null when it empties; isPending and addPending both
                    // handle null.
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(cacheKey);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(cacheKey, toPath);
                    // Only downloads this service counts lower the counter; at zero the map is
                    // saved if changed and stopForeground(true) removes the notification.
                    if (fromUs)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download tagged with another map file is passed to the updater service with
                // all the original extras, so that file's stored map records the path even though
                // it isn't loaded here. Example: a download started under file A, then switchTo B;
                // the reply names A, so it goes to the updater.
                if (!current)
                {
                    String toPath = intent.getStringExtra("com.talnolix.balkisee.extra.TO_PATH");
                    if ((cacheFileName != null) && (cacheFileName.length() > 0))
                    {
                        if ((cacheKey != null) && (cacheKey.length() > 0))
                        {
                            if ((toPath != null) && (toPath.length() > 0))
                            {
                                Intent updateIntent = new Intent("com.talnolix.balkisee.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null)
                                {
                                    updateIntent.putExtras(intent.getExtras());
                                }
                                // When this map holds the key, the block above has already fired
                                // the autoplay intent; removing AUTOPLAY keeps the updater's SAVED
                                // reply from firing it a second time.
                                if (cache.contains(cacheKey)) updateIntent.removeExtra("com.talnolix.balkisee.extra.AUTOPLAY");
                                updateIntent.putExtra("com.talnolix.balkisee.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                                updateIntent.putExtra("com.talnolix.balkisee.extra.KEY", cacheKey);
                                updateIntent.putExtra("com.talnolix.balkisee.extra.PATH", toPath);
                                // ContextCompat.startForegroundService uses startForegroundService
                                // on API 26 and later and startService before that.
                                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                            }
                        }
                    }
                }
            }
            else if ("com.talnolix.balkisee.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String cacheKey = intent.getStringExtra("com.talnolix.balkisee.extra.FROM_URI");
                if ((cacheKey == null) || (cacheKey.length() == 0))
                {
                    return;
                }
                if (current || cache.contains(cacheKey))
                {
                    // The notification shows the target's file name after the last slash, or else
                    // after the last backslash. Example: "music/track.mp3" shows "track.mp3"; a
                    // path with no separator is shown whole, and a missing path shows empty text.
                    long progressBytes = intent.getLongExtra("com.talnolix.balkisee.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.talnolix.balkisee.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra("com.talnolix.balkisee.extra.TO_PATH");
                    if (fileName != null)
                    {
                        int sep = fileName.lastIndexOf('/');
                        if (sep < 0)
                        {
                            sep = fileName.lastIndexOf('\\');
                        }
                        if (sep >= 0)
                        {
                            fileName = fileName.substring(sep+1);
                        }
                    }
                    else
                    {
                        fileName = "";
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground in download, so the progress replaces
                    // the foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.talnolix.balkisee.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String cacheKey = intent.getStringExtra("com.talnolix.balkisee.extra.FROM_URI");
                if ((cacheKey == null) || (cacheKey.length() == 0))
                {
                    return;
                }
                if (current || cache.contains(cacheKey))
                {
                    // The item is marked CANCELLED when the map knows it; the counter work below
                    // runs for current or pending keys even when this map lacks the key.
                    cache.setState(cacheKey, CacheItem.CacheState.CANCELLED);
                }
                    if (current || isPending(cacheKey))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
            }
            else if ("com.talnolix.balkisee.FileDownloader.broadcast.ERROR".equals(action))
            {
                String cacheKey = intent.getStringExtra("com.talnolix.balkisee.extra.FROM_URI");
                if ((cacheKey != null) && (cacheKey.length() > 0))
                {
                    if (current || cache.contains(cacheKey))
                    {
                        // A reply carrying an error message sends it in the FILE extra of an
                        // AudioCache ERROR broadcast; one without a message gets the generic error
                        // with an empty FILE.
                        cache.setState(cacheKey, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.talnolix.balkisee.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.talnolix.balkisee.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.talnolix.balkisee.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }
                    }

                        // Same counter and pending cleanup as a cancel, so a failed download still
                        // lets the service leave the foreground.
                        if (current || isPending(cacheKey))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(cacheKey);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                }
            }
        }
    };
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles replies from the updater service, which records finished downloads in map files that
     * aren't current. Example: a download started under A, then switchTo B; B lacks the key, so
     * the key stays pending until this SAVED reply lowers the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.talnolix.balkisee.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String cacheKey = intent.getStringExtra("com.talnolix.balkisee.extra.KEY");
                if ((cacheKey == null) || (cacheKey.length() == 0))
                {
                    return;
                }

                String path = intent.getStringExtra("com.talnolix.balkisee.extra.PATH");
                // AUTOPLAY is still present here only when the downloader receiver didn't fire the
                // autoplay intent itself, because it strips that extra whenever this map holds the
                // key.
                if (intent.getBooleanExtra("com.talnolix.balkisee.extra.AUTOPLAY", false))
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.talnolix.balkisee.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                    {
                        try
                        {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e)
                        {
                            // ignore
                        }
                    }
                }
                if (isPending(cacheKey))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(cacheKey);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(cacheKey, path);
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else
                {
                    // A key that isn't pending is still announced as downloaded, so listeners
                    // learn about downloads started outside this service.
                    broadcastDownloaded(cacheKey, path);
                }
            }
            else if ("com.talnolix.balkisee.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String cacheKey = intent.getStringExtra("com.talnolix.balkisee.extra.KEY");
                if ((cacheKey != null) && (cacheKey.length() > 0))
                {
                    // Cancel and error replies do only the pending and counter cleanup; unlike the
                    // downloader receiver, they send no broadcast.
                    if (isPending(cacheKey))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.talnolix.balkisee.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String cacheKey = intent.getStringExtra("com.talnolix.balkisee.extra.KEY");
                if ((cacheKey != null) && (cacheKey.length() > 0))
                {
                    if (isPending(cacheKey))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    };
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns the map's own delete results into DELETED broadcasts, or into ERROR broadcasts whose
     * message names the path that couldn't be deleted.
     */
    private AudioCacheMap.Listener cacheMapListener = new AudioCacheMap.Listener()
    {
        @Override
        public void onDeleteResult(String key, String filePath, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(key, filePath);
            }
            else
            {
                broadcastError(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Current map. It is built before itemListener is initialised, so onCreate attaches that
     * listener. setCurrent and the merge path replace it, onDestroy sets it to null, and the
     * public methods check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheMapListener);

    /**
     * Each item state change stamps lastChangeTime, which makes hasChanged true, then broadcasts
     * STATUS_CHANGE with the state name and tells listener if one is set.
     */
    private CacheConnectionState.Listener itemListener = new CacheConnectionState.Listener()
    {
        @Override
        public void onStateChanged(String key, final CacheItem.CacheState newState)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStateChange(key, newState);
            if (listener != null)
            {
                listener.onStateChanged(key, newState);
            }
        }
    };

    /**
     * Keys of downloads this service is waiting on; null whenever empty. download uses it to skip
     * repeated requests, and the receivers use it to decide which end replies lower
     * activeDownloads.
     */
    private Set<String> pendingDownloads;
    private void addPending(String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Saves the current map under currentFileName; startSaver ignores the call while
     * currentFileName is empty or that file is already being saved.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            startSaver(currentFileName, cache);
        }
    }
    private boolean hasChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Makes cacheFilename current. If no map is registered under that name, a fresh empty map (the
     * current map when forced) is registered and a load is started. Otherwise the registered map
     * is adopted. When forced, entries from the old current map are merged into it first.
     */
    private void setCurrent(String cacheFilename, boolean forced)
    {
        AudioCacheMap registeredMap = lookup(cacheFilename);
        if (registeredMap == null)
        {
            if (!forced || (cache == null)) cache = new AudioCacheMap(cacheMapListener);
            cache.itemListener = itemListener;
            register(cacheFilename, cache);
            // The LOADED reply for this load comes back through setCurrent with forced true, which
            // merges this placeholder map's entries into the loaded map.
            loadFile(cacheFilename);
        }
        else
        {
            // A registered map, for example one kept by switchTo for an earlier file, is adopted
            // without reading the file again.
            registeredMap.mapListener = cacheMapListener;
            registeredMap.itemListener = itemListener;
            if (forced && (cache != null) && (registeredMap != cache))
            {
                registeredMap.mergeFrom(cache);
            }
            cache = registeredMap;
        }

        // Set last, so replies that arrive while the map was being chosen still compare against
        // the previous name.
        currentFileName = cacheFilename;
    }

    /**
     * False for a null key and whenever no download is pending.
     */
    final boolean isPending(String cacheKey)
    {
        return (pendingDownloads != null) && (cacheKey != null) && pendingDownloads.contains(cacheKey);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // Channel "audio_cache" is the one onCreate creates on API 26 and later; the compat
            // builder ignores the channel on older versions.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }
    /**
     * Plain download: the existing-file check runs, and there is no autoplay.
     */
    public final boolean downloadFile(String cacheKey)
    {
        return download(cacheKey, false, false, null);
    }

    public final boolean download(String cacheKey,
                          boolean overwrite,
                          boolean autoplay,
                          PendingIntent autoplayIntent)
    {
        // A key already pending counts as success, and no second download starts.
        if (isPending(cacheKey))
        {
            return true;
        }

        // Returns true when the key is pending, when the file is already on disk, or when a
        // download was started. It returns false with no map, with an empty key, or when
        // NetworkState reports no network.
        boolean success = false;

        if (cache != null)
        {
            if ((cacheKey != null) && (cacheKey.length() > 0))
            {
                // overwrite only decides whether this check runs. An entry whose file is gone from
                // disk falls through and is downloaded again.
                if (!overwrite && cache.hasEntry(cacheKey))
                {
                    String filePath = cache.getPath(cacheKey);
                    File file = new File(filePath);
                    if (file.exists())
                    {
                        cache.setState(cacheKey, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(cacheKey, filePath);
                        return true;
                    }
                }
                if (NetworkState.isAvailable())
                {
                    cache.setState(cacheKey, CacheItem.CacheState.QUEUED);

                    // Creates the map's directory before the downloader writes into it; the result
                    // is ignored, because mkdirs also returns false when the directory already
                    // exists.
                    new File(cache.getDirectory()).mkdirs();

                    // The path is generated and stored first, so the TO_PATH extra reads it back
                    // from the map.
                    String filePath = cache.generatePath(cacheKey);
                    cache.setPath(cacheKey, filePath);

                    Intent downloadIntent = new Intent(AudioCacheService.this,
                            FileDownloader.class);
                    downloadIntent.putExtra("com.talnolix.balkisee.extra.FROM_URI", cacheKey);
                    downloadIntent.putExtra("com.talnolix.balkisee.extra.TO_PATH",
                            cache.getPath(cacheKey));
                    downloadIntent.putExtra("com.talnolix.balkisee.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.talnolix.balkisee.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current file, so replies can be told apart after
                    // a switchTo.
                    downloadIntent.putExtra("com.talnolix.balkisee.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.talnolix.balkisee.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                    {
                        downloadIntent.putExtra("com.talnolix.balkisee.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    downloadIntent.putExtra("com.talnolix.balkisee.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.talnolix.balkisee.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();

                    // The counter is raised and the service enters the foreground before the
                    // downloader starts. addPending then lets repeated calls return early and lets
                    // the end replies lower the counter.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloadIntent);
                    addPending(cacheKey);
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Asks the downloader to cancel only while the item is QUEUED or DOWNLOADING; its CANCELLED
     * reply does the state and counter work.
     */
    public final void cancelDownload(String cacheKey)
    {
        if (cache != null)
        {
            if ((cacheKey != null) && (cacheKey.length() > 0))
            {
                CacheItem.CacheState state = cache.getState(cacheKey);
                if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
                {
                    Intent cancelIntent = new Intent("com.talnolix.balkisee.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.talnolix.balkisee.extra.FROM_URI", cacheKey);
                    cancelIntent.putExtra("com.talnolix.balkisee.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.talnolix.balkisee.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Removes an entry's file from disk and resets the entry to not completed and READY. It
     * returns true as soon as an entry exists and the network check passes; the file is deleted
     * asynchronously and the outcome is broadcast.
     */
    public final boolean delete(final String cacheKey)
    {
        boolean dispatched = false;

        if ((cache != null) && (cacheKey != null) && (cacheKey.length() > 0))
        {
            if (NetworkState.isAvailable())
            {
                if (cache.hasEntry(cacheKey))
                {
                    dispatched = true;
                    final String filePath = cache.getPath(cacheKey);
                    // With an empty path nothing changes, though the call still returns true.
                    if ((filePath != null) && (filePath.length() > 0))
                    {
                        File file = new File(filePath);
                        if (file.exists())
                        {
                            new FileDeleteTask(new FileDeleteTask.Callback()
                            {
                                @Override
                                public void onResult(boolean deleted)
                                {
                                    // The entry is reset only after a successful delete; on
                                    // failure it keeps its completed flag and state.
                                    if (deleted)
                                    {
                                        cache.setCompleted(cacheKey, false);
                                        cache.setState(cacheKey, CacheItem.CacheState.READY);
                                        broadcastDeleted(cacheKey, filePath);
                                    }
                                    else
                                    {
                                        broadcastError(cacheKey,
                                                getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        }
                        else
                        {
                            // A file already gone from disk resets the entry at once, without a
                            // DELETED broadcast.
                            cache.setCompleted(cacheKey, false);
                            cache.setState(cacheKey, CacheItem.CacheState.READY);
                        }
                    }
                }
            }
        }

        return dispatched;
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String cacheFileKey)
    {
        if (cache != null)
        {
            return cache.getItem(cacheFileKey);
        }
        return CacheItem.empty();
    }

    /**
     * Delegates to the map's contains; isCached below uses hasEntry instead.
     */
    public final boolean contains(String cacheFileKey)
    {
        if (cache != null)
        {
            return cache.contains(cacheFileKey);
        }
        return false;
    }

    public final boolean isCached(String cacheFileKey)
    {
        if (cache != null)
        {
            return cache.hasEntry(cacheFileKey);
        }
        return false;
    }

    public final String getPath(String cacheFileKey)
    {
        if (cache != null)
        {
            return cache.getPath(cacheFileKey);
        }
        return "";
    }

    /**
     * Joins the name to the map's directory without checking that the file exists; returns empty
     * without a map.
     */
    public final String getFilePath(String fileName)
    {
        if (cache != null)
        {
            return new File(cache.getDirectory(), fileName).getPath();
        }
        return "";
    }

    /**
     * This and the next two setters do nothing once onDestroy has cleared cache.
     */
    public final void setState(String cacheFileKey, final CacheItem.CacheState newState)
    {
        if (cache != null)
        {
            cache.setState(cacheFileKey, newState);
        }
    }

    public final void setProgress(String cacheFileKey, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(cacheFileKey, progress);
        }
    }

    public final void setCompleted(String cacheFileKey, boolean completed)
    {
        if (cache != null)
        {
            cache.setCompleted(cacheFileKey, completed);
        }
    }

    /**
     * Makes fileName the current map file; fileName must not be null, and an empty name is
     * ignored. The same name does nothing. With no current name yet, the existing map is adopted
     * under fileName, so entries gathered before any file was chosen are kept. Otherwise the old
     * map is saved and kept registered, and the new file becomes current without merging.
     */
    public final void switchTo(String fileName)
    {
        if (fileName.length() > 0)
        {
            if (cache != null)
            {
                if (fileName.equals(currentFileName))
                {
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0))
                {
                    setCurrent(fileName, true);
                    return;
                }
                // Keeping the old map registered lets a later switch back find it through lookup
                // instead of reading the file again.
                register(currentFileName, cache);
                saveFile(currentFileName);
            }

            setCurrent(fileName, false);
        }
    }

    /**
     * Starts a merge load of fileName into the current map, unless the name is flagged not found
     * or is the current file; fileName must not be null. The loader receiver does the merge and
     * then deletes the source file.
     */
    public final void loadAndMerge(String fileName)
    {
        if (fileName.length() > 0)
        {
            boolean ignore = false;
            if (fileName.length() > 0)
            {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null)
                {
                    ignore = settings.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!ignore)
            {
                if (!fileName.equals(currentFileName))
                {
                    Intent loadIntent = new Intent(AudioCacheService.this,
                            AudioCacheLoader.class);
                    loadIntent.putExtra("com.talnolix.balkisee.extra.FILENAME", fileName);
                    loadIntent.putExtra("com.talnolix.balkisee.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    // Message broadcast helpers
    final void broadcastAlreadyInCache(String cacheKey, String filePath)
    {
        // Each helper below sends an intent with CATEGORY_DEFAULT through localBroadcastManager,
        // so receivers in this process whose filter includes that category get it.
        Intent intent = new Intent();
        intent.setAction("com.talnolix.balkisee.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolix.balkisee.extra.FROM_URI", cacheKey);
        intent.putExtra("com.talnolix.balkisee.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String cacheKey, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.talnolix.balkisee.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolix.balkisee.extra.FROM_URI", cacheKey);
        intent.putExtra("com.talnolix.balkisee.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        // The generic error carries an empty FILE and no message.
        Intent intent = new Intent();
        intent.setAction("com.talnolix.balkisee.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolix.balkisee.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String cacheKey, String message)
    {
        // Here FILE carries the key and ERROR_MESSAGE the text, while the downloader error path
        // puts the message text in FILE.
        Intent intent = new Intent();
        intent.setAction("com.talnolix.balkisee.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolix.balkisee.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.talnolix.balkisee.extra.FILE", cacheKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String cacheKey, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.talnolix.balkisee.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolix.balkisee.extra.FROM_URI", cacheKey);
        intent.putExtra("com.talnolix.balkisee.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String cacheKey, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.talnolix.balkisee.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolix.balkisee.extra.FROM_URI", cacheKey);
        intent.putExtra("com.talnolix.balkisee.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastStateChange(final String cacheKey, final CacheItem.CacheState newState)
    {
        Intent intent = new Intent();
        intent.setAction("com.talnolix.balkisee.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, which receivers can turn back with valueOf.
        intent.putExtra("com.talnolix.balkisee.extra.STATUS", newState.name());
        intent.putExtra("com.talnolix.balkisee.extra.FILE", cacheKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheFileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.talnolix.balkisee.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolix.balkisee.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String cacheFileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.talnolix.balkisee.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolix.balkisee.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String cacheFileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.talnolix.balkisee.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolix.balkisee.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the saver for fileName unless that file is already being saved; null or empty names
     * and a null map do nothing.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            if (cacheMap != null)
            {
                if (!fileName.equals(savingFileName))
                {
                    Intent saverIntent = new Intent(AudioCacheService.this,
                            AudioCacheSaver.class);
                    // The saver intent carries only the name, so the map is registered under that
                    // name first, where lookup can find it.
                    AudioCacheService.register(fileName, cacheMap);
                    saverIntent.putExtra("com.talnolix.balkisee.extra.FILENAME", fileName);
                    // Set before the service starts, so the saver receiver can match the reply to
                    // this save.
                    savingFileName = fileName;
                    ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
                }
            }
        }
    }

    private void saveFile(String fileName)
    {
        startSaver(fileName, cache);
    }

    final void loadFile(String cacheFileName)
    {
        if ((cacheFileName != null) && (cacheFileName.length() > 0))
        {
            // Don't re-start the loading process
            if (!cacheFileName.equals(loadingFileName))
            {
                // loadingFileName is set before the loader starts, so loader replies can be
                // matched; the queued nextFileName is cleared when it names the file now loading.
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.talnolix.balkisee.extra.FILENAME", cacheFileName);
                loadingFileName = cacheFileName;
                startService(loaderIntent);
                if (cacheFileName.equals(nextFileName))
                {
                    nextFileName = "";
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind instead of onBind when clients bind again.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // On API 26 and later the channel has to exist before startForeground uses it. Low
        // importance, no badge, lights or vibration, and a secret lock-screen entry keep the
        // download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        // Replaces a null map or the shared AudioCacheMap.EMPTY_MAP with a map owned by this
        // service, then attaches the item listener that the field initialiser couldn't.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY_MAP))
        {
            cache = new AudioCacheMap(cacheMapListener);
        }
        cache.itemListener = itemListener;

        // Each receiver is created and registered once; the null checks keep a repeated onCreate
        // from registering it twice.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.talnolix.balkisee.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.talnolix.balkisee.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.talnolix.balkisee.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.talnolix.balkisee.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.talnolix.balkisee.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.talnolix.balkisee.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.talnolix.balkisee.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.talnolix.balkisee.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting the name to empty means no save is treated as running when the service
                // starts.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.talnolix.balkisee.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.talnolix.balkisee.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.talnolix.balkisee.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.talnolix.balkisee.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Resetting the name to empty means no load is treated as running when the service
                // starts.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.talnolix.balkisee.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.talnolix.balkisee.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.talnolix.balkisee.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no reply can reach the map after cache is set to
        // null below.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saving before cache is nulled: startSaver registers the map in the static registry, so
        // the saver can still reach it by name.
        saveIfChanged();

        if (cache != null)
        {
            // Detaching the listeners keeps the map, which may still be registered, from calling
            // back into this destroyed service.
            cache.itemListener = null;
            cache.mapListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start intent must carry an action. START and SET_ITEM do nothing beyond starting
        // the service.
        String action = intent.getAction();
        if (action.equals("com.talnolix.balkisee.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.talnolix.balkisee.AudioCache.action.SAVE_CACHE"))
        {
            String cacheFileName = intent.getStringExtra("com.talnolix.balkisee.extra.FILENAME");
            // An empty FILENAME falls back to the current file. With ONLY_IF_CHANGED set, the save
            // runs only when hasChanged is true; if both names are empty, startSaver ignores the
            // call.
            if (((cacheFileName == null) || (cacheFileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0))
            {
                cacheFileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.talnolix.balkisee.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged())
            {
                saveFile(cacheFileName);
            }
        }
        else if (action.equals("com.talnolix.balkisee.AudioCache.action.LOAD_CACHE"))
        {
            String cacheFileName = intent.getStringExtra("com.talnolix.balkisee.extra.FILENAME");
            // Loading the current file brings a LOADED reply that goes through setCurrent and
            // merges in the map's unsaved entries.
            if (((cacheFileName == null) || (cacheFileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0))
            {
                cacheFileName = currentFileName;
            }
            loadFile(cacheFileName);
        }
        else if (action.equals("com.talnolix.balkisee.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.talnolix.balkisee.AudioCache.action.DOWNLOAD"))
        {
            String cacheKey = intent.getStringExtra("com.talnolix.balkisee.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.talnolix.balkisee.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.talnolix.balkisee.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.talnolix.balkisee.extra.AUTOPLAY_INTENT");
            // The result of download isn't reported back; callers learn the outcome from the
            // broadcasts.
            download(cacheKey, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.talnolix.balkisee.AudioCache.action.DELETE"))
        {
            String cacheKey = intent.getStringExtra("com.talnolix.balkisee.extra.FROM_URI");
            // delete's dispatched flag is dropped; results arrive as DELETED or ERROR broadcasts.
            delete(cacheKey);
        }

        // With START_NOT_STICKY, Android doesn't recreate a killed service to redeliver an intent;
        // only new start requests bring it back.
        return START_NOT_STICKY;
    }
}
