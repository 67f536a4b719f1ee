/*
 * Queues download intents on one worker thread and answers with local broadcasts. onStartCommand
 * either records a cancel time or counts a pending download and hands the intent to download on
 * the executor. download checks for cancellation and an existing target, follows redirects by hand
 * and filters the content type. It then streams to a part file with throttled progress and renames
 * it, or reports an error. Each finished job posts back to the main thread to decrement the count,
 * and the service stops when the count reaches zero.
 */
package com.talnolix.balkisee;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time on a worker thread: an HTTP GET with the
 * ACCEPT_HEADER that follows up to 5 redirects and refuses the UNACCEPTABLE_MIME_TYPES. The data goes
 * to TO_PATH.part, which is renamed when complete. Every reply carries the extras of its request,
 * so FROM_URI, TO_PATH, TIMESTAMP and AUDIO_CACHE_FILENAME come back unchanged. A CANCEL flags the
 * downloads of FROM_URI requested before its TIMESTAMP. The service stops itself when idle.
 */
public class FileDownloader extends Service
{
    /**
     * A single thread, so requests run strictly in the order they were started.
     */
    private ExecutorService executor;
    private Handler handler;
    /**
     * Only read and written on the main thread: it is incremented in onStartCommand and
     * decremented through the handler post, so it needs no locking.
     */
    private int pendingDownloads;
    /**
     * Concurrent because the main thread writes cancel times while the worker reads them between
     * chunks; keyed by source URI, it holds the latest cancel timestamp.
     */
    private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();

    @Override
    public void onCreate()
    {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        if ("com.talnolix.balkisee.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // A later cancel for the same URI replaces the earlier time, so it covers every
            // request stamped at or before the newest one.
            cancelTimes.put(intent.getStringExtra("com.talnolix.balkisee.extra.FROM_URI"),
                    intent.getLongExtra("com.talnolix.balkisee.extra.TIMESTAMP", 0));
            // With nothing queued there is no job left to stop the service, so it stops here.
            if (pendingDownloads == 0)
            {
                stopSelf();
            }
        }
        else
        {
            pendingDownloads++;
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    download(intent);
                    // The decrement is posted to the main thread so pendingDownloads is never
                    // touched by the worker.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            pendingDownloads--;
                            if (pendingDownloads == 0)
                            {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        // With START_NOT_STICKY, if the process is killed, queued downloads are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Interrupts the worker and drops queued jobs, which then never send a final reply.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.talnolix.balkisee.extra.FROM_URI"));
        // The comparison is inclusive: with a cancel at time 150, a request stamped 100 or 150 is
        // cancelled, but one stamped 200 still runs. A missing TIMESTAMP reads as 0.
        return (cancelTime != null) &&
                (request.getLongExtra("com.talnolix.balkisee.extra.TIMESTAMP", 0) <= cancelTime);
    }

    private static boolean isRedirect(int responseCode)
    {
        return (responseCode == 301) || (responseCode == 302) || (responseCode == 303) ||
                (responseCode == 307) || (responseCode == 308);
    }

    private Intent reply(Intent request, String action)
    {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all request extras so the receiver can match each reply to its request.
        reply.putExtras(request);
        return reply;
    }

    private void send(Intent reply)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void download(Intent request)
    {
        if (isCancelled(request))
        {
            send(reply(request, "com.talnolix.balkisee.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        String toPath = request.getStringExtra("com.talnolix.balkisee.extra.TO_PATH");
        File file = new File(toPath);
        // An existing target without OVERWRITE counts as done, and nothing is fetched.
        if (!request.getBooleanExtra("com.talnolix.balkisee.extra.OVERWRITE", false) && file.exists())
        {
            send(reply(request, "com.talnolix.balkisee.FileDownloader.broadcast.DOWNLOADED"));
            return;
        }
        send(reply(request, "com.talnolix.balkisee.FileDownloader.broadcast.DOWNLOADING"));

        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(request.getStringExtra("com.talnolix.balkisee.extra.FROM_URI"));
            int redirects = 0;
            int responseCode;
            do
            {
                if (connection != null)
                {
                    // Location is resolved against the current URL, so relative redirects work.
                    url = new URL(url, connection.getHeaderField("Location"));
                    connection.disconnect();
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept",
                        request.getStringExtra("com.talnolix.balkisee.extra.ACCEPT_HEADER"));
                responseCode = connection.getResponseCode();
            } while (isRedirect(responseCode) && (redirects++ < 5));
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + responseCode + " " + url);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes =
                    request.getStringArrayListExtra("com.talnolix.balkisee.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so text/html; charset=utf-8
            // matches text/html.
            if ((contentType != null) && (unacceptableMimeTypes != null) &&
                    unacceptableMimeTypes.contains(contentType.split(";")[0].trim()))
            {
                throw new IOException("Unacceptable content type " + contentType + " " + url);
            }

            // getContentLength gives -1 when the length is unknown, and that value is passed on as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send a progress reply.
            long progressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && ((count = in.read(buffer)) != -1))
                {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most two progress replies a second.
                    if (System.currentTimeMillis() - progressTime >= 500)
                    {
                        progressTime = System.currentTimeMillis();
                        send(reply(request, "com.talnolix.balkisee.FileDownloader.broadcast.PROGRESS")
                                .putExtra("com.talnolix.balkisee.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.talnolix.balkisee.extra.TOTAL_BYTES", totalBytes));
                    }
                    // Cancellation is polled after every chunk, so a cancel takes effect within
                    // one read.
                    cancelled = isCancelled(request);
                }
            } finally
            {
                out.close();
                in.close();
            }
            if (cancelled)
            {
                // A cancelled download leaves neither a part file nor a target file.
                partFile.delete();
                send(reply(request, "com.talnolix.balkisee.FileDownloader.broadcast.CANCELLED"));
                return;
            }
            if (!partFile.renameTo(file))
            {
                throw new IOException("Unable to rename " + partFile);
            }
            send(reply(request, "com.talnolix.balkisee.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e)
        {
            // HTTP errors, refused types, read failures and rename failures all end here with the
            // part file removed.
            partFile.delete();
            send(reply(request, "com.talnolix.balkisee.FileDownloader.broadcast.ERROR")
                    .putExtra("com.talnolix.balkisee.extra.ERROR_MESSAGE", e.getMessage()));
        } finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
