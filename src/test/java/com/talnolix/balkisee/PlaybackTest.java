/*
 * Drives AudioService and SoundboardService directly, with no activity, and checks the
 * STATE_CHANGED states and ERROR messages they broadcast locally. setUp registers two fake
 * 10-second remote tracks with ShadowMediaPlayer and one receiver that appends every state or
 * error to events. Each step goes through send, which clears events, hands one intent to
 * onStartCommand and idles the main looper so that preparation, completion and the queued
 * broadcasts all run before the list is compared. Time-based behaviour such as track ends and
 * positions is advanced explicitly with idleFor.
 */
package com.talnolix.balkisee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the extra keys the services read and broadcast; "STATE", "ERROR_MESSAGE",
     * "TRACK_INDEX" and others are appended to it.
     */
    private static final String EXTRA = "com.talnolix.balkisee.extra.";
    /**
     * These URLs are only looked up in ShadowMediaPlayer's table, so nothing is fetched.
     */
    private static final String[] URLS = {"http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3"};

    private final Application context = RuntimeEnvironment.getApplication();
    /** STATE_CHANGED states and ERROR messages, in the order they arrive. */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        for (String url : URLS) {
            // MediaInfo(10000, 0) gives each track a 10000 ms duration and no preparation delay,
            // which is why idleFor(10 s) later ends a track exactly.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        IntentFilter filter = new IntentFilter("com.talnolix.balkisee.broadcast.STATE_CHANGED");
        filter.addAction("com.talnolix.balkisee.broadcast.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // A STATE_CHANGED intent carries STATE; anything without it is taken as an ERROR
                // and recorded as "ERROR " plus its message, so both kinds interleave in one
                // ordered list.
                events.add(state != null ? state : "ERROR " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    private Playlist playlist(String key) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = key;
        // Two remote tracks titled "One" and "Two" with no descriptions; index 2 is therefore out
        // of range.
        return expander.addTracks(URLS, new String[] {"One", "Two"}, new String[0], new String[] {"remote", "remote"}).build();
    }

    @SuppressWarnings("unchecked")
    private static <T extends AudioService> T bind(Class<T> serviceClass) {
        // Both services are created with the same START intent, and onBind with it returns the
        // binder from which the live service instance is read back.
        Intent startIntent = new Intent("com.talnolix.balkisee.audio.action.START").putExtra(EXTRA + "PLAYER_TYPE", 0);
        T created = Robolectric.buildService(serviceClass, startIntent).create().get();
        // The cast is unchecked: it relies on onBind returning a ServiceBinder whose reference
        // holds the created service.
        return ((ServiceBinder<T>) created.onBind(startIntent)).serviceReference.get();
    }

    /** Starts the service with the action and collects the states it reports. */
    private List<String> send(AudioService service, Intent intent) {
        // Clearing first means only the events caused by this intent, or queued broadcasts
        // delivered during this idle, are returned; a copy is returned so later clears do not
        // change it.
        events.clear();
        // startId is always 1 here; tests that need distinct ids call onStartCommand themselves.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<String>(events);
    }

    private List<String> send(AudioService service, String action) {
        return send(service, new Intent(action));
    }

    private static List<String> states(String... states) {
        return Arrays.asList(states);
    }

    @Test
    public void audioServicePlaysTheScreensPlaylist() {
        AudioService service = bind(AudioService.class);
        Playlist list = playlist("Audio589648/list");
        service.setPlaylist(list);

        assertEquals(states("Preparing", "Playing"),
                send(service, new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)));
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals("Two", service.getTrackTitle());
        assertTrue(service.isStreaming() && service.hasTrack());
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);

        assertEquals(states("Paused"), send(service, service.getPauseAction()));
        assertEquals(states("Playing"), send(service, service.getPlayAction()));
        // From index 1, rewind goes back to index 0 and skip returns to 1, each with a fresh
        // Preparing.
        assertEquals(states("Preparing", "Playing"), send(service, service.getRewindAction()));
        assertSame(list.getItem(0), service.getCurrentItem());
        assertEquals(states("Preparing", "Playing"), send(service, service.getSkipAction()));
        assertSame(list.getItem(1), service.getCurrentItem());
        // STOP clears the current item but keeps the playlist set on the service.
        assertEquals(states("Stopped"), send(service, service.getStopAction()));
        assertNull(service.getCurrentItem());
        assertSame(list, service.getPlaylist());
    }

    @Test
    public void soundboardServiceRestartsPausesOnNoiseAndStops() {
        SoundboardService service = bind(SoundboardService.class);
        service.setPlaylist(playlist("Audio589656/list"));
        String action = "com.talnolix.balkisee.soundboard.action.";

        assertEquals(states("Preparing", "Playing"), send(service, action + "PLAY"));
        // The shadow player's position advances with the looper clock, so 500 ms of idling reads
        // back as 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(500, service.getPosition());
        // Playing again restarts the sound without preparing it again.
        assertEquals(states(), send(service, action + "PLAY"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(200, service.getPosition());

        assertEquals(states("Paused"), send(service, action + "PAUSE_IF_PLAYING"));
        assertEquals(states("Playing"), send(service, action + "PLAY_IF_PAUSED"));
        events.clear();
        // The noisy broadcast goes through the system context, not LocalBroadcastManager, and
        // still pauses playback.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(states("Paused"), events);
        assertEquals(states("Stopped"), send(service, action + "STOP"));
    }

    @Test
    public void deferredPlayStartsWhenItsPlaylistIsLoaded() {
        AudioService service = bind(AudioService.class);
        // An explicit component, so the shadow can report it as a started service and its action
        // can be compared.
        Intent load = new Intent("LOAD").setClassName(context, "com.talnolix.balkisee.Audio589659_PlaylistManager");
        Intent play = new Intent(service.getPlayAction())
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio589659/list")
                .putExtra(EXTRA + "TITLE", "Two")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0));

        // The playlist named by PLAYLIST_ID is not loaded yet, so only Preparing arrives; TITLE is
        // shown meanwhile and the PendingIntent's LOAD is started.
        assertEquals(states("Preparing"), send(service, play));
        assertEquals("Two", service.getTrackTitle());
        assertEquals("LOAD", shadowOf(context).getNextStartedService().getAction());

        // Expanding the awaited list sends the load intent once more, and only once; other lists
        // change nothing.
        AudioService.onPlaylistExpanded(playlist("Audio589659/list"));
        AudioService.onPlaylistExpanded(playlist("Audio589659/list"));
        AudioService.onPlaylistLoaded(playlist("Audio589648/other"));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService pops one entry from the queue: the first LOAD was popped above,
        // this one comes from the two expansions, and the next call finds none.
        assertEquals("LOAD", shadowOf(context).getNextStartedService().getAction());
        assertNull(shadowOf(context).getNextStartedService());
        assertNull(service.getPlaylist());

        Playlist loaded = playlist("Audio589659/list");
        events.clear();
        // A loaded list with the awaited id starts the deferred play at the stored TRACK_INDEX 1.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(states("Preparing", "Playing"), events);
        assertSame(loaded, service.getPlaylist());
        assertSame(loaded.getItem(1), service.getCurrentItem());

        // A screen's hand-over cancels a deferred play: the loaded list is then left alone.
        service.onStartCommand(play.putExtra(EXTRA + "PLAYLIST_ID", "Audio589656/list"), 0, 2);
        service.setPlayOnLoad(false);
        AudioService.onPlaylistLoaded(playlist("Audio589656/list"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());

        // Without a load intent the deferred play fails.
        play.removeExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // With no way to load the list, the service reports Preparing, stops, and only then sends
        // the error.
        assertEquals(states("Preparing", "Stopped", "ERROR Unable to load the playlist"),
                send(service, play.putExtra(EXTRA + "PLAYLIST_ID", "Audio589648/list")));
    }

    @Test
    public void playbackErrorsStopThenReport() {
        // The ERROR comes last, so a screen's Stopped branch does not clear the message it shows.
        AudioService service = bind(AudioService.class);
        // With no playlist set at all, PLAY fails the same way as an out-of-range index.
        assertEquals(states("Stopped", "ERROR No track to play"), send(service, service.getPlayAction()));

        service.setPlaylist(playlist("Audio589648/list"));
        assertEquals(states("Stopped", "ERROR No track to play"),
                send(service, new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 2)));

        // addException makes setting the first track's data source throw, which surfaces as this
        // error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new IOException("unreadable"));
        assertEquals(states("Stopped", "ERROR Unable to play this track"), send(service, service.getPlayAction()));
    }

    @Test
    public void pausedNotificationNoLongerSaysPlaying() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist("Audio589648/list"));
        send(service, service.getPlayAction());
        send(service, service.getPauseAction());

        // A single notification is expected after play and pause, so the pause updates the playing
        // one; its text is the track title.
        List<Notification> posted = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("One", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void endedTracksFollowTheRepeatMode() {
        AudioService service = bind(AudioService.class);
        Playlist list = playlist("Audio589648/list");
        service.setPlaylist(list);
        send(service, service.getPlayAction());

        events.clear();
        // After 10 s the first track ends and playback moves on to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(states("Preparing", "Playing"), events);
        assertEquals(1, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        // ONE_TRACK replays the track that ended, so the index stays at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(states("Preparing", "Playing"), events);
        assertEquals(1, list.getCurrentIndex());

        // Skipping ignores ONE_TRACK: past the last track playback stops.
        assertEquals(states("Stopped"), send(service, service.getSkipAction()));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction());
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // With OFF, the track that this PLAY starts ends after 10 s with only Stopped.
        assertEquals(states("Stopped"), events);
    }

    @Test
    public void audioFocusPausesAndResumes() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist("Audio589648/list"));
        send(service, service.getPlayAction());

        events.clear();
        // A ducking loss still pauses, and the following gain resumes.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(states("Paused", "Playing"), events);

        // After a permanent loss the focus is asked for again, and a refusal leaves it paused.
        events.clear();
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Set after the loss so that only the re-request made by the next PLAY is refused: Playing
        // is reported, then Paused.
        shadowOf(context.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(states("Paused", "Playing", "Paused"), events);

        // A pause while preparing holds the track once it is prepared.
        send(service, service.getStopAction());
        events.clear();
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 3);
        // Both intents run before the looper idles, so the pause is taken while the track is still
        // preparing.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());
        assertEquals(states("Preparing", "Playing", "Paused"), events);
    }

    @Test
    public void playDuringATransientLossAsksForTheFocusAgain() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist("Audio589648/list"));
        send(service, service.getPlayAction());
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);

        shadowOf(context.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // The loss's Paused, then the PLAY that asks for the focus and is refused.
        assertEquals(states("Paused", "Playing", "Paused"), send(service, service.getPlayAction()));
    }

    @Test
    public void soundboardPlaysOnceADelayedFocusIsGained() {
        SoundboardService service = bind(SoundboardService.class);
        service.setPlaylist(playlist("Audio589656/list"));
        shadowOf(context.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        // A delayed grant still reports Preparing and Playing, then holds the track paused until
        // the gain arrives.
        assertEquals(states("Preparing", "Playing", "Paused"), send(service, "com.talnolix.balkisee.soundboard.action.PLAY"));

        events.clear();
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(states("Playing"), events);
        assertTrue(service.isPlaying());
    }
}
