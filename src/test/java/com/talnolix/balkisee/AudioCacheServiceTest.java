/*
 * Tests AudioCacheService against a real HTTP server on the loopback interface: downloads and
 * redirects, refusal of HTML, deletion, saving and loading cache files, and merging an older file
 * into the current one. Each test starts work through onStartCommand or the service's own methods,
 * then runUntil plays the system's part, running the helper services the cache starts and idling
 * the main looper until the expected broadcast or state appears. One receiver collects both the
 * local cache broadcasts and a global autoplay broadcast. Services and the server are torn down
 * after every test so that no ports or services carry over.
 */
package com.talnolix.balkisee;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Commands are this prefix plus a name such as "DOWNLOAD", and replies use the BROADCAST
     * prefix plus a name such as "DOWNLOADED".
     */
    private static final String ACTION = "com.talnolix.balkisee.AudioCache.action.";
    private static final String BROADCAST = "com.talnolix.balkisee.AudioCache.broadcast.";
    private static final String FROM_URI = "com.talnolix.balkisee.extra.FROM_URI";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service this test builds is kept here, so tearDown can destroy the ones still alive.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    /**
     * Field initializers run in order, so controllers already exists when newService adds to it.
     */
    private final AudioCacheService service = newService();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> autoplays = new ArrayList<>();
    /**
     * One receiver serves both registrations and sorts intents by prefix: cache broadcasts in one
     * list, the global autoplay broadcast in the other.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            (intent.getAction().startsWith(BROADCAST) ? broadcasts : autoplays).add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private String acceptHeader;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base then reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", 200, "Content-Type", "audio/mpeg", "audio bytes");
        // Redirects to the audio file, so a download from /old ends with the bytes of /a.mp3.
        serve("/old", 302, "Location", "/a.mp3", "");
        // The name ends in .mp3 but the content type is HTML, which the service is expected to
        // refuse.
        serve("/page.mp3", 200, "Content-Type", "text/html; charset=utf-8", "<html></html>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // A PendingIntent broadcast is sent through the system rather than LocalBroadcastManager,
        // so the autoplay action needs a global registration.
        app.registerReceiver(receiver, new IntentFilter("test.AUTOPLAY"));
    }

    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
    }

    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private void serve(String path, int code, String header, String value, String body) {
        // Only requests for /a.mp3 record the Accept header, so after a redirect it is the final
        // request that is checked.
        server.createContext(path, exchange -> {
            if (path.equals("/a.mp3")) {
                acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            }
            byte[] bytes = body.getBytes(UTF_8);
            exchange.getResponseHeaders().set(header, value);
            // A length of -1 tells the server there is no body, which is what the redirect with
            // its empty body needs.
            exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static Intent intent(String action, String url) {
        return new Intent(ACTION + action).putExtra(FROM_URI, url);
    }

    /**
     * Returns the first broadcast with this name, or null if none has arrived yet.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Runs the helper services the cache services start, as the system would, and idles the main
     * looper until done holds.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runUntil(BooleanSupplier done) throws Exception {
        // Downloads run on real threads against the server, so waiting is bounded by wall-clock
        // time instead of looper steps.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Consumes one recorded start per pass, so each helper start is run exactly once.
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                // With nothing to start, the loop idles the main looper to deliver posted work and
                // sleeps briefly to let background transfers progress.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            } else if (started.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                // FileDownloader gets a single start command with start id 1; every other start is
                // run as an IntentService, synchronously on this thread.
                Robolectric.buildService(FileDownloader.class, started).create().startCommand(0, 1);
            } else {
                Robolectric.buildIntentService((Class) Class.forName(started.getComponent().getClassName()), started)
                        .create().handleIntent();
            }
        }
        // A final idle delivers anything posted after done first held, such as broadcasts sent
        // alongside the state change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadKeepsTheFileAndReportsIt() throws Exception {
        String url = base + "/old";
        // The redirecting URL is the one cached, so getPath and getItem below are keyed by /old,
        // not by /a.mp3.
        service.onStartCommand(intent("DOWNLOAD", url), 0, 1);
        runUntil(() -> received("DOWNLOADED") != null);

        File file = new File(service.getPath(url));
        assertEquals(new File(app.getFilesDir(), "audio"), file.getParentFile());
        assertEquals("audio bytes", new String(Files.readAllBytes(file.toPath()), UTF_8));
        assertEquals(file.getPath(), received("DOWNLOADED").getStringExtra("com.talnolix.balkisee.extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(service.getItem(url).pinned);
        assertEquals("audio/*", acceptHeader);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A file already in the cache is reported without raising the foreground again.
        service.onStartCommand(intent("DOWNLOAD", url), 0, 2);
        runUntil(() -> received("ALREADY_IN_CACHE") != null);
        assertTrue(shadowOf(service).isForegroundStopped());
        // No helper service was started for the cached file.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlIsRefusedAndEveryFailureReleasesTheForeground() throws Exception {
        String url = base + "/page.mp3";
        service.onStartCommand(intent("DOWNLOAD", url), 0, 1);
        runUntil(() -> received("ERROR") != null);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        // The refused body leaves nothing behind in the audio directory.
        assertEquals(0, new File(app.getFilesDir(), "audio").list().length);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A download begun under an earlier cache file fails after switchTo.
        service.switchTo("first.dat");
        service.downloadFile(url);
        service.switchTo("second.dat");
        // The foreground is still held while that download is running.
        assertFalse(shadowOf(service).isForegroundStopped());
        runUntil(() -> shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String url = base + "/a.mp3";
        File replaced = new File(service.cache.generatePath(url));
        // A second file for the same URL, named with "-2" before the extension.
        File file = new File(replaced.getPath().replace(".mp3", "-2.mp3"));
        replaced.getParentFile().mkdirs();
        Files.write(replaced.toPath(), new byte[1]);
        Files.write(file.toPath(), new byte[1]);
        service.setState(url, CacheItem.CacheState.DOWNLOADED);
        service.cache.setPath(url, replaced.getPath());
        // The second setPath for the URL replaces the first, and the test expects the replaced
        // file to be deleted, reported by a DELETED broadcast.
        service.cache.setPath(url, file.getPath());
        service.setCompleted(url, true);
        runUntil(() -> received("DELETED") != null);
        assertFalse(replaced.exists());
        // Cleared so that the next wait sees only the DELETE command's broadcast.
        broadcasts.clear();

        service.onStartCommand(intent("DELETE", url), 0, 1);
        runUntil(() -> received("DELETED") != null);

        assertFalse(file.exists());
        // A deleted item goes back to READY and loses its pin.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        assertFalse(service.getItem(url).pinned);
    }

    @Test
    public void saveThenLoadInAFreshServiceBringsTheItemsBack() throws Exception {
        // Items gathered before the first switchTo belong to the chosen file.
        service.setState("saved", CacheItem.CacheState.DOWNLOADED);
        service.setCompleted("saved", true);
        service.setProgress("saved", 1234);
        service.setState("interrupted", CacheItem.CacheState.DOWNLOADING);
        service.switchTo("test_cache.dat");
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
        runUntil(() -> received("SAVED") != null);
        // Removed from the list as it is destroyed, so tearDown does not destroy it a second time.
        controllers.remove(0).destroy();
        // The load below is expected to read the saved file rather than a map left registered by
        // the first service.
        AudioCacheService.register("test_cache.dat", null);

        AudioCacheService fresh = newService();
        // Gathered before the load and before switchTo; it must still be present, as QUEUED, once
        // the file is loaded.
        fresh.setState("gathered", CacheItem.CacheState.QUEUED);
        fresh.onStartCommand(new Intent(ACTION + "LOAD_CACHE")
                .putExtra("com.talnolix.balkisee.extra.FILENAME", "test_cache.dat"), 0, 1);
        // The load command comes before switchTo, so the order of the two must not matter for the
        // result.
        fresh.switchTo("test_cache.dat");
        runUntil(() -> received("LOADED") != null);

        CacheItem saved = fresh.getItem("saved");
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.state);
        assertTrue(saved.pinned);
        assertEquals(1234, saved.progress);
        // A download still in progress when the file was saved comes back QUEUED, not DOWNLOADING.
        assertEquals(CacheItem.CacheState.QUEUED, fresh.getItem("interrupted").state);
        assertEquals(CacheItem.CacheState.QUEUED, fresh.getItem("gathered").state);
    }

    @Test
    public void loadAndMergeFoldsAnOlderFileIntoTheCurrentOneAndDeletesIt() throws Exception {
        // An older cache file written with writeTo: "old" exists only there, while "both" is also
        // present in the current map.
        AudioCacheMap older = new AudioCacheMap(null);
        older.setState("old", CacheItem.CacheState.DOWNLOADED);
        older.setState("both", CacheItem.CacheState.ERROR);
        try (OutputStream out = app.openFileOutput("audio_cache.dat", 0)) {
            older.writeTo(out);
        }
        service.switchTo("current.dat");
        service.setState("both", CacheItem.CacheState.READY);

        service.loadAndMerge("audio_cache.dat");
        // Deleting the older file is the last step of the merge, so its absence marks completion.
        runUntil(() -> !app.getFileStreamPath("audio_cache.dat").exists());

        assertEquals("audio_cache.dat", received("LOADED").getStringExtra("com.talnolix.balkisee.extra.FILENAME"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem("old").state);
        // For a URL in both maps, the current map's state wins over the older file's ERROR.
        assertEquals(CacheItem.CacheState.READY, service.getItem("both").state);
        // With the older file gone, a second merge starts no helper service.
        service.loadAndMerge("audio_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadFinishedForAnEarlierFileIsRecordedThereAndAutoplaysOnce() throws Exception {
        String url = base + "/a.mp3";
        // The later file already queues the same URL, so both files track it.
        AudioCacheMap later = new AudioCacheMap(null);
        later.setState(url, CacheItem.CacheState.QUEUED);
        AudioCacheService.register("later.dat", later);
        service.switchTo("earlier.dat");
        service.download(url, false, true, PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0));
        service.switchTo("later.dat");
        // Two DOWNLOADED broadcasts are expected for the one download before the checks run.
        runUntil(() -> broadcasts.stream().filter(b -> b.getAction().equals(BROADCAST + "DOWNLOADED")).count() == 2);

        // The result is recorded in the file that was current when the download began.
        CacheItem recorded = AudioCacheService.lookup("earlier.dat").getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.state);
        assertTrue(recorded.pinned);
        // The PendingIntent fires once even though two DOWNLOADED broadcasts were seen.
        assertEquals(1, autoplays.size());
    }
}
