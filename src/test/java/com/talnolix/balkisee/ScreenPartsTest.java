/*
 * Robolectric tests of the background and service code behind the screens: MetadataTask's
 * Shoutcast statistics fetch, SetRingtoneService's copy of an asset into a sound slot, and
 * TimeFormatter. fetchMetadata runs the task against a local HTTP server that exists only for that
 * call. It waits for the result, then drains the main looper so the listener callback runs before
 * the result is read. setSound registers a local broadcast receiver and then runs the service
 * synchronously, so exactly one reply is captured. MediaRows takes the media provider's place so
 * the rows the service writes can be inspected.
 */
package com.talnolix.balkisee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Runs a MetadataTask for a stream on a local server that answers /7.html with status and page. */
    private ShoutcastInfo fetchMetadata(final int status, final String page) throws Exception {
        // Port 0 lets the system pick a free port; the URL below reads it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Like a Shoutcast server, only a browser gets the page.
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // A request without a User-Agent starting with Mozilla/ gets only the ICY status line.
            // The parsed values in the success test therefore show that the task sends such an
            // agent.
            byte[] body = (agent != null && agent.startsWith("Mozilla/") ? page : "ICY 200 OK").getBytes("UTF-8");
            // Every request gets the given status, so passing 500 exercises the failure path.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // A one-element array lets the anonymous listener store its result, because captured
            // locals must be effectively final.
            final ShoutcastInfo[] delivered = new ShoutcastInfo[1];
            MetadataTask task = new MetadataTask(new TrackInfoListener() {
                @Override
                public void onTrackInfo(ShoutcastInfo info) {
                    delivered[0] = info;
                }
            });
            // The task is given a /stream URL while the server answers only /7.html. The success
            // test shows that the task asks for /7.html on the same host and port.
            task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            // get blocks for up to 20 seconds on the background work; a timeout throws and fails
            // the test.
            task.get(20, TimeUnit.SECONDS);
            // Idling the main looper runs the delivery to the listener, which get alone does not
            // wait for.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(delivered[0]);
            return delivered[0];
        } finally {
            // Stopping with no delay frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void metadataTaskReadsTheStreamStatistics() throws Exception {
        // The comma list maps in order to current, online, peak, max and unique listeners, then
        // bitrate. Everything after that, commas included, is the description.
        ShoutcastInfo info = fetchMetadata(200, "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>");

        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getDescription());
    }

    @Test
    public void metadataTaskDeliversEmptyWhenTheServerFails() throws Exception {
        // assertSame shows that a failure delivers the shared empty instance, first for an error
        // status and then for a page that is not the comma list.
        assertSame(ShoutcastInfo.empty(), fetchMetadata(500, "<html><body>12,1,40,100,9,128,Song</body></html>"));
        assertSame(ShoutcastInfo.empty(), fetchMetadata(200, "<html><body>Not found</body></html>"));
    }

    /** Starts SetRingtoneService the way the screens do and returns the broadcast it sent. */
    private Intent setSound(AudioItem item, String folder, int type) {
        final List<Intent> replies = new ArrayList<>();
        // The filter takes both the success and the error action, so either outcome is captured.
        IntentFilter filter = new IntentFilter("com.talnolix.balkisee.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.talnolix.balkisee.SetRingtoneService.ERROR");
        // A filter with the DEFAULT category still matches a broadcast that carries it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service runs, and the main looper is idled below
        // so queued broadcasts reach it.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent);
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.talnolix.balkisee.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.talnolix.balkisee.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.talnolix.balkisee.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on this thread, so the work is finished when it
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Each request must yield exactly one reply, carrying either the set action or the error
        // action.
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    /**
     * Stands in for MediaStore: Robolectric's fake media provider refuses the DATA column, which an
     * app targeting API 28 writes.
     */
    public static class MediaRows extends ContentProvider {
        final List<String[]> deleted = new ArrayList<>();
        final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Records the URI, the selection and its first argument, so the test can check which
            // earlier row was to be removed.
            deleted.add(new String[] { uri.toString(), selection, selectionArgs[0] });
            // Reports that nothing was deleted, as if no earlier row existed.
            return 0;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Ids count up from 1 with each insert, so the first row gets id 1, the value the test
            // expects in the default sound URI.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void setRingtoneServiceMakesAnAssetTheNotificationSound() throws Exception {
        // The provider is registered under the media authority that MediaStore URIs use, so the
        // service's writes reach MediaRows.
        MediaRows media = Robolectric.setupContentProvider(MediaRows.class, "media");
        // An ASSET item is opened from the app's assets under the folder passed to the service;
        // Audio589648/track1.mp3 is compared below.
        AudioItem item = new AudioItem("track1.mp3", "Tone", null, AudioItem.TrackType.ASSET);

        Intent reply = setSound(item, "Audio589648", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("com.talnolix.balkisee.SetRingtoneService.RINGTONE_SET", reply.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                reply.getIntExtra("com.talnolix.balkisee.SetRingtoneService.RINGTONE_TYPE", -1));
        // The copy is expected in the public notifications folder under its original file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "track1.mp3");
        try (InputStream in = context.getAssets().open("Audio589648/track1.mp3")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // An earlier row of the same file is replaced.
        assertArrayEquals(new String[] { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(),
                MediaStore.MediaColumns.DATA + "=?", copy.getAbsolutePath() }, media.deleted.get(0));
        // The inserted row points at the copy and carries the item's title.
        ContentValues row = media.inserted.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
        // Only the notification flag is set, matching the TYPE_NOTIFICATION request.
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(Boolean.FALSE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The new default notification URI is the media URI plus the id MediaRows gave the insert,
        // which is 1.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void setRingtoneServiceReportsAnItemThatCannotBeOpened() {
        // missing.mp3 is not among the assets, so opening it fails and the service replies with
        // the error action.
        AudioItem item = new AudioItem("missing.mp3", "Missing", null, AudioItem.TrackType.ASSET);

        Intent reply = setSound(item, "Audio589648", RingtoneManager.TYPE_ALARM);

        assertEquals("com.talnolix.balkisee.SetRingtoneService.ERROR", reply.getAction());
        // The message is read under a key with the app-wide extra prefix, not the service's own
        // prefix.
        assertNotNull(reply.getStringExtra("com.talnolix.balkisee.extra.ERROR_MESSAGE"));
    }

    @Test
    public void timeFormatterFormsEveryRange() {
        // Milliseconds are truncated to whole seconds, so 999 gives 0:00 and 59999 gives 0:59.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:59", TimeFormatter.format(59999));
        // Below an hour, seconds always have two digits and minutes have no padding; 65000 is 1
        // min 5 s.
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        // From one hour on the form is h:mm:ss; 36123000 is 10 h 2 min 3 s.
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
        // Negative input is shown as zero.
        assertEquals("0:00", TimeFormatter.format(-5000));
    }
}
