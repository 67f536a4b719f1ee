/*
 * Exercises the four screens' PlaylistManager IntentServices by calling onHandleIntent and
 * onStartCommand on them directly, and records the local broadcasts they send. create sets the
 * screen's action prefix, which request, expandRequest and delivered then rely on, so it must be
 * called before any of them. A typical sequence is the one in loadExpandSaveLoad: a failed LOAD,
 * an EXPAND of a placeholder built from the screen's resource arrays, a SAVE, and a LOAD that
 * reads the file back. Each manager holds its playlist in static accessors, which the tests set
 * and read to see what a request did. The last test drives Playlist.PlaylistExpander against a
 * local HTTP server to check M3U expansion and cancellation.
 */
package com.talnolix.balkisee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys are shared by all managers, unlike the actions, which carry the screen's name.
     */
    private static final String EXTRA = "com.talnolix.balkisee.PlaylistManager.extra.";
    private static final String KEY = "Audio589659/playlist_1028702_879380_589659";
    private static final List<String> TONES = Arrays.asList(
            "tone_1.mp3 Tone 1 ASSET", "tone_2.mp3 Tone 2 ASSET", "tone_3.mp3 Tone 3 ASSET");
    private static final String OWNER = "com.talnolix.balkisee.Audio589659";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver catches, in delivery order; delivered renders them as names.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Set by create to the screen's action prefix, for example
     * "com.talnolix.balkisee.Audio589659.PlaylistManager.".
     */
    private String prefix;

    @After
    public void unregister() {
        // One receiver may be registered under several filters, as in
        // expandedListsKeepTheScreenThatOwnsThem; unregistering removes it from all of them.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Creates the manager of a screen and records its broadcasts. */
    private <T extends IntentService> T create(Class<T> managerClass, String screen) {
        prefix = "com.talnolix.balkisee." + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Without CATEGORY_DEFAULT in the filter, intents that carry that category would not match
        // it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return Robolectric.buildIntentService(managerClass).create().get();
    }

    private Intent request(String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /** The EXPAND request as the screens send it, with Audio589659's arrays. */
    private Intent expandRequest(String filename) {
        // All four screens are given Audio589659's arrays, so every manager must expand the same
        // three tones.
        return request("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio589659_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio589659_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio589659_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio589659_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty list a screen hands to its manager before an EXPAND. */
    private Playlist placeholder() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = KEY;
        // AUTOMATIC is the policy the managers expect when they expand a placeholder.
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        return expander.build();
    }

    /** The names of the broadcasts delivered so far, with the STATUS of those that carry one. */
    private List<String> delivered() {
        // Local broadcasts are delivered through the main looper, so it is idled before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The prefix is cut off, and STATUS is appended after a space, for example
            // "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND".
            names.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            tracks.add(item.url + " " + item.title + " " + item.streamInfo);
        }
        return tracks;
    }

    /** LOAD of a missing file, EXPAND with save, SAVE, and LOAD again, as a screen runs them. */
    private void loadExpandSaveLoad(String screen, Consumer<Intent> manager, Consumer<Playlist> setPlaylist,
            Supplier<Playlist> playlist) {
        String filename = screen + "_playlist.json";
        // 86400000 ms is one day; the file does not exist yet, so the first LOAD reports
        // NOT_FOUND.
        manager.accept(request("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        setPlaylist.accept(placeholder());
        // SAVE_AFTER_EXPANDING makes the EXPAND save as well, which is why two PLAYLIST_SAVED
        // broadcasts are expected.
        manager.accept(expandRequest(filename));
        Playlist expanded = playlist.get();
        manager.accept(request("SAVE", filename));
        manager.accept(request("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));

        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", "broadcast.PLAYLIST_EXPANDED",
                "broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_LOADED"), delivered());
        // The second broadcast is PLAYLIST_EXPANDED, and it names the expanded list by the
        // placeholder's key.
        assertEquals(KEY, broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(TONES, tracks(expanded));
        // The final LOAD replaces the held list with a new object read from the file, with the
        // same tracks and id.
        assertNotSame(expanded, playlist.get());
        assertEquals(TONES, tracks(playlist.get()));
        assertEquals(KEY, playlist.get().id);
    }

    @Test
    public void audio589648ManagerLoadsExpandsAndSaves() {
        Audio589648_PlaylistManager manager = create(Audio589648_PlaylistManager.class, "Audio589648");
        loadExpandSaveLoad("Audio589648", manager::onHandleIntent,
                Audio589648_PlaylistManager::setLoadedPlaylist, Audio589648_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void audio589656ManagerLoadsExpandsAndSaves() {
        Audio589656_PlaylistManager manager = create(Audio589656_PlaylistManager.class, "Audio589656");
        loadExpandSaveLoad("Audio589656", manager::onHandleIntent,
                Audio589656_PlaylistManager::setLoadedPlaylist, Audio589656_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void audio589659ManagerLoadsExpandsAndSaves() {
        Audio589659_PlaylistManager manager = create(Audio589659_PlaylistManager.class, "Audio589659");
        loadExpandSaveLoad("Audio589659", manager::onHandleIntent,
                Audio589659_PlaylistManager::setLoadedPlaylist, Audio589659_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void audio589660ManagerLoadsExpandsAndSaves() {
        Audio589660_PlaylistManager manager = create(Audio589660_PlaylistManager.class, "Audio589660");
        // Audio589660's manager names its accessors setCurrentPlaylist and getCurrentPlaylist; the
        // other three use Loaded.
        loadExpandSaveLoad("Audio589660", manager::onHandleIntent,
                Audio589660_PlaylistManager::setCurrentPlaylist, Audio589660_PlaylistManager::getCurrentPlaylist);
    }

    /** The owner of the list that an EXPAND makes from a placeholder that Audio589659 owns. */
    private String expandedOwner(Consumer<Intent> manager, Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist) {
        Playlist owned = placeholder();
        // The owner is set only on the placeholder, so the expanded list can have it only if
        // EXPAND carries it over.
        owned.ownerClassName = OWNER;
        setPlaylist.accept(owned);
        manager.accept(expandRequest("owned.json"));
        return playlist.get().ownerClassName;
    }

    @Test
    public void expandedListsKeepTheScreenThatOwnsThem() {
        // The playback notification opens the owner of the list that plays.
        assertEquals(OWNER, expandedOwner(create(Audio589648_PlaylistManager.class, "Audio589648")::onHandleIntent,
                Audio589648_PlaylistManager::setLoadedPlaylist, Audio589648_PlaylistManager::getLoadedPlaylist));
        assertEquals(OWNER, expandedOwner(create(Audio589656_PlaylistManager.class, "Audio589656")::onHandleIntent,
                Audio589656_PlaylistManager::setLoadedPlaylist, Audio589656_PlaylistManager::getLoadedPlaylist));
        assertEquals(OWNER, expandedOwner(create(Audio589659_PlaylistManager.class, "Audio589659")::onHandleIntent,
                Audio589659_PlaylistManager::setLoadedPlaylist, Audio589659_PlaylistManager::getLoadedPlaylist));
        assertEquals(OWNER, expandedOwner(create(Audio589660_PlaylistManager.class, "Audio589660")::onHandleIntent,
                Audio589660_PlaylistManager::setCurrentPlaylist, Audio589660_PlaylistManager::getCurrentPlaylist));
    }

    @Test
    public void fileOlderThanMaxAgeIsStaleButLoadsWithoutAgeCheck() {
        Audio589659_PlaylistManager manager = create(Audio589659_PlaylistManager.class, "Audio589659");
        Playlist old = placeholder();
        // Two days old against the one-day maximum below, so the saved file counts as stale.
        old.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        Audio589659_PlaylistManager.setLoadedPlaylist(old);
        manager.onHandleIntent(request("SAVE", "Audio589659_playlist.json"));
        // Cleared so that the later successful LOAD is seen to set the list again.
        Audio589659_PlaylistManager.setLoadedPlaylist(null);

        manager.onHandleIntent(request("LOAD", "Audio589659_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PlaylistStatus.STALE, Audio589659_PlaylistManager.readStatus(app));
        // createLoadIntent carries no maximum age, so the same stale file loads, keeping the saved
        // timestamp.
        manager.onHandleIntent(Audio589659_PlaylistManager.createLoadIntent(app, "Audio589659_playlist.json"));

        assertEquals(Arrays.asList("broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_NOT_LOADED STALE",
                "broadcast.PLAYLIST_LOADED"), delivered());
        assertEquals(old.timestamp, Audio589659_PlaylistManager.getLoadedPlaylist().timestamp);
    }

    @Test
    public void cancelDuringExpandEndsWithOneCancelledError() {
        Audio589659_PlaylistManager manager = create(Audio589659_PlaylistManager.class, "Audio589659");
        Playlist placeholder = placeholder();
        Audio589659_PlaylistManager.setLoadedPlaylist(placeholder);
        Intent expand = expandRequest("Audio589659_playlist.json");

        // The CANCEL reaches onStartCommand at once, while the EXPAND waits for the worker thread.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
        manager.onHandleIntent(expand);

        assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_EXPANDING"), delivered());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio589659_PlaylistManager.readStatus(app));
        // The cancelled EXPAND leaves the held placeholder untouched and sends no
        // PLAYLIST_EXPANDED.
        assertSame(placeholder, Audio589659_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void emptyFilenameOrMalformedFileIsErrorLoading() throws Exception {
        Audio589659_PlaylistManager manager = create(Audio589659_PlaylistManager.class, "Audio589659");
        // An empty filename is reported as an ERROR broadcast, while the malformed file below is
        // reported as PLAYLIST_NOT_LOADED; both carry ERROR_LOADING.
        manager.onHandleIntent(request("LOAD", ""));
        OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "Audio589659_playlist.json"));
        // The JSON stops after the opening bracket of items, so parsing it fails.
        out.write("{\"version\":1, \"items\":[".getBytes("UTF-8"));
        out.close();
        manager.onHandleIntent(request("LOAD", "Audio589659_playlist.json"));

        assertEquals(Arrays.asList("broadcast.ERROR ERROR_LOADING", "broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"),
                delivered());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio589659_PlaylistManager.readStatus(app));
    }

    @Test
    public void expanderReadsM3uUrlsAndStopsWhenCancelled() throws Exception {
        final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander(KEY, "");
        // Port 0 lets the system choose a free port, which is read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/cancel.m3u")) {
                // The handler runs on the server's thread while addTracks is fetching, so the
                // cancel lands in the middle of expansion.
                cancelled.cancel();
            }
            // The #EXTINF title applies to the URL that follows, the blank line yields no track,
            // and "sub/a.mp3" has no title line.
            byte[] body = "#EXTM3U\r\n#EXTINF:-1,Live\r\nhttp://127.0.0.1/stream\r\n\r\nsub/a.mp3\r\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            String[] types = {"playlist", "asset"};
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(KEY, "");
            expander.addTracks(new String[] {base + "list.m3u", "b.mp3"}, new String[] {"", "B"}, new String[0], types);
            cancelled.addTracks(new String[] {base + "cancel.m3u", "b.mp3"}, new String[] {"", "B"}, new String[0], types);

            // The absolute stream is REMOTE; the relative entry is kept as written with an empty
            // title (hence two spaces) and typed ASSET, and b.mp3 follows in order.
            assertEquals(Arrays.asList("http://127.0.0.1/stream Live REMOTE", "sub/a.mp3  ASSET", "b.mp3 B ASSET"),
                    tracks(expander.build()));
            assertTrue(cancelled.isCancelled());
            // Once cancelled, build returns no tracks, not even the b.mp3 added after the
            // playlist.
            assertEquals(0, cancelled.build().size());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            server.stop(0);
        }
    }
}
