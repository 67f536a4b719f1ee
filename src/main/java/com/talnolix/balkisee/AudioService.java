/*
 * Background music player service. Action intents arrive in onStartCommand and map to play, pause,
 * stop, skip, rewind and URL playback. Every state change goes through setState, which copies the
 * state into the current Playlist and broadcasts it. Playback is prepared asynchronously:
 * startSource sets the source, and onPrepared calls beginPlayback, which starts the player only
 * while focus is held. A PLAY for a list the service does not hold sends the request's load intent
 * and waits for a playlist manager to call onPlaylistLoaded.
 */
package com.talnolix.balkisee;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays a Playlist, or a single URL, driven by action intents, and reports its state to the
 * screens through local broadcasts. Everything runs on the main thread; the fields that the
 * screens' background tasks read are volatile.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * getPlayAction and the other getters return this prefix plus the verb, the same strings
     * onStartCommand compares against.
     */
    private static final String ACTION = "com.talnolix.balkisee.audio.action.";
    private static final String BROADCAST = "com.talnolix.balkisee.broadcast.";
    private static final String EXTRA = "com.talnolix.balkisee.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * One id serves both startForeground and the plain notify call, so pausing updates the same
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    /** Live instances, AudioService and its subclasses, that the playlist managers' hooks reach. */
    private static final Set<AudioService> instances = new HashSet<AudioService>();

    /** Track that a deferred PLAY starts when its list arrives. */
    public int startIndex;
    /**
     * Written on the main thread; volatile so readers on other threads see the latest value.
     */
    volatile PlaybackState state = PlaybackState.Stopped;
    MediaPlayerWrapper player;
    AudioFocusHelper audioFocusHelper;
    /**
     * Lets request and abandon skip the AudioManager call when the service is already in the
     * wanted state.
     */
    AudioFocusState audioFocusState = AudioFocusState.NO_FOCUS;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile String source;
    private volatile boolean streaming;
    private volatile String trackTitle = "";
    /**
     * Used only while no playlist is set; the getter and setter otherwise work with the list's own
     * mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Set by a transient focus loss, or by a focus refusal at start, so the next focus gain
     * resumes playback.
     */
    private boolean resumeOnFocusGain;
    /**
     * Set by a pause during Preparing; beginPlayback sees it when preparation ends and stays
     * paused instead of starting.
     */
    private boolean pauseWhenPrepared;

    // A deferred PLAY: it waits for the list with this id, which its load intent asks a manager for.
    private boolean playOnLoad;
    /**
     * Cleared by stop, playUrl and a matching loaded list, so a late load for an old request is
     * ignored.
     */
    private String pendingPlaylistId;
    private PendingIntent pendingLoadIntent;
    /**
     * Allows onPlaylistExpanded to resend the load intent only once per deferred PLAY.
     */
    private boolean loadRetried;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Negative positions are clamped to 0; the ticker posts itself again every second
            // until removeCallbacks cancels it.
            onProgress(source, Math.max(player.getCurrentPosition(), 0));
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Called by a playlist manager on its worker thread when it has loaded a list. A deferred
     * PLAY waiting for that list starts, unless a screen has cancelled it; otherwise nothing
     * happens, since the screens decide which list the service holds.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, the same thread that adds and removes instances, so the
                // set needs no lock.
                for (AudioService service : new ArrayList<AudioService>(instances)) {
                    // Matches by playlist id; a list with a null id never matches.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        boolean start = service.playOnLoad;
                        // Cleared even when playOnLoad was turned off, so a cancelled request
                        // stops waiting for its list.
                        service.pendingPlaylistId = null;
                        if (start) {
                            service.setPlaylist(loaded);
                            // startIndex came from TRACK_INDEX, with -1 clamped to 0.
                            service.playTrack(service.startIndex);
                        }
                    }
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread with a list as it was before expansion.
     * A deferred PLAY waiting for that list sends its load intent once more, so that it gets the
     * expanded list.
     */
    public static void onPlaylistExpanded(final Playlist previous) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : new ArrayList<AudioService>(instances)) {
                    // The first expansion notice resends the load intent; later notices for the
                    // same request are ignored.
                    if (previous.id != null && previous.id.equals(service.pendingPlaylistId) && !service.loadRetried) {
                        service.loadRetried = true;
                        service.sendLoadIntent();
                    }
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /** Player type sent with STATE_CHANGED. */
    int getPlayerType() {
        return 0;
    }

    /** Player type sent with STATE_CHANGED for a URL played outside the playlist. */
    int getUrlPlayerType() {
        return 0;
    }

    AudioFocusRequest createAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Built once and reused, because abandonAudioFocusRequest must get the same request
            // object that was granted.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(audioFocusHelper)
                .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Asks only when not already focused; a delayed grant leaves NO_FOCUS until
            // onAudioFocusGained runs.
            if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper.requestFocus(createAudioFocusRequest()))
                audioFocusState = AudioFocusState.FOCUSED;
        } else {
            if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper.requestFocusForStream(AudioManager.STREAM_MUSIC))
                audioFocusState = AudioFocusState.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper.abandonFocus(createAudioFocusRequest()))
                audioFocusState = AudioFocusState.NO_FOCUS;
        } else {
            if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper.abandonFocusLegacy())
                audioFocusState = AudioFocusState.NO_FOCUS;
        }
    }

    void onAudioFocusGained() {
        audioFocusState = AudioFocusState.FOCUSED;
        // Only a paused track resumes; a track that was stopped in the meantime stays stopped.
        if (resumeOnFocusGain && state == PlaybackState.Paused) {
            resume();
        }
        // Cleared after every gain, so one regain never resumes playback twice.
        resumeOnFocusGain = false;
    }

    void onAudioFocusLost(boolean transientLoss) {
        if (state == PlaybackState.Playing) {
            pause(true);
            // Set only when something was playing, so a loss while paused never causes a later
            // resume.
            resumeOnFocusGain = transientLoss;
        }
        audioFocusState = AudioFocusState.NO_FOCUS;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
    }

    protected void onProgress(String source, long progressMs) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", (int) progressMs);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void onSourceChanged(String source) {
        // TRACK_CHANGED carries no extras; the new title follows in NOW_PLAYING_TEXT_CHANGED.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackSkipped() {
    }

    protected void onPlaybackRewound() {
    }

    void setState(PlaybackState s) {
        state = s;
        Playlist list = playlist;
        if (list != null) {
            // Copies the state into the list, so code that holds the Playlist sees it without a
            // broadcast.
            list.playbackState = s;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", s.name());
        // A source with no currentItem is a URL started by playUrl, so it reports the URL player
        // type.
        intent.putExtra(EXTRA + "PLAYER_TYPE", source != null && currentItem == null ? getUrlPlayerType() : getPlayerType());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true);
        Playlist list = playlist;
        // Tapping opens the list's owner screen with fromNotification set; with no owner, the
        // notification has no tap action.
        if (list != null && list.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, list.ownerClassName);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        // Preparing and Playing keep the service in the foreground; other states only update the
        // notification, and the callers then call stopForeground(false).
        if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }
    }

    void beginPlayback() {
        requestAudioFocus();
        // Stays paused when focus is not held or a pause came during preparation. A requested
        // pause clears resumeOnFocusGain; a focus refusal sets it, so the next gain starts
        // playback.
        if (audioFocusState != AudioFocusState.FOCUSED || pauseWhenPrepared) {
            // Focus denied or delayed, or paused while it was preparing.
            resumeOnFocusGain = !pauseWhenPrepared;
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
            // false leaves the foreground but keeps the notification shown.
            stopForeground(false);
            return;
        }
        player.start();
        // Removed first, so a resume never leaves two tickers posted.
        handler.removeCallbacks(progressTicker);
        handler.postDelayed(progressTicker, 1000);
    }

    void play(Intent intent) {
        // -1 means no index was given.
        int trackIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        Playlist list = playlist;
        pauseWhenPrepared = false;
        // A PLAYLIST_ID that differs from the held list's id means the list must be loaded first.
        if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
            // The list is not here yet: it starts when a manager has loaded it.
            startIndex = Math.max(trackIndex, 0);
            playOnLoad = true;
            pendingPlaylistId = playlistId;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            loadRetried = false;
            handler.removeCallbacks(progressTicker);
            // The old track stops at once, and the state reads Preparing while the load is
            // pending.
            player.reset();
            source = null;
            currentItem = null;
            trackTitle = intent.getStringExtra(EXTRA + "TITLE") != null ? intent.getStringExtra(EXTRA + "TITLE") : "";
            setState(PlaybackState.Preparing);
            sendLoadIntent();
            return;
        }
        if (list == null) {
            error(getString(R.string.audio_error_no_track));
            return;
        }
        // TRACK_INDEX 3 plays index 3; with no index, the list's current track plays, or index 0
        // when the current index is -1.
        int target = trackIndex >= 0 ? trackIndex : Math.max(list.getCurrentIndex(), 0);
        // Same index and same url as the loaded item: Playing is left alone and Paused resumes;
        // Preparing and Stopped fall through and restart the track.
        if (target == list.getCurrentIndex() && AudioItem.isSameTrack(currentItem, list.getItem(target))) {
            if (state == PlaybackState.Playing) {
                return;
            }
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
        }
        playTrack(target);
    }

    void pause(boolean ignoreIfStopped) {
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(progressTicker);
            setState(PlaybackState.Paused);
            updateNotification(getTrackTitle());
            stopForeground(false);
            onPlaybackPaused();
        } else if (state == PlaybackState.Preparing) {
            // Preparation continues, and beginPlayback stays paused when it sees this flag.
            pauseWhenPrepared = true;
        } else if (state == PlaybackState.Stopped && !ignoreIfStopped) {
            // Broadcasts Stopped again, so the screen that asked to pause learns that nothing is
            // playing.
            setState(PlaybackState.Stopped);
        }
    }

    void skip() {
        Playlist list = playlist;
        if (list != null) {
            int index = list.getCurrentIndex();
            list.next(Playlist.AdvanceReason.MANUAL);
            // An unchanged index means next() did not move. ALL_TRACKS then replays the same
            // index, for example in a one-track list; otherwise playback stops.
            if (list.getCurrentIndex() != index || list.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                playTrack(list.getCurrentIndex());
            } else {
                stop();
            }
        }
        onPlaybackSkipped();
    }

    void rewind() {
        Playlist list = playlist;
        int index = list != null ? list.getCurrentIndex() : -1;
        if (list != null) {
            list.previous();
        }
        // When previous() does not move, for example at the first track, or there is no list, the
        // current track restarts from 0.
        if (list != null && list.getCurrentIndex() != index) {
            playTrack(list.getCurrentIndex());
        } else {
            seekTo(0);
        }
        onPlaybackRewound();
    }

    void stop() {
        // The player and the ticker stop before the state changes, so nothing keeps playing after
        // the Stopped broadcast.
        player.stop();
        player.reset();
        handler.removeCallbacks(progressTicker);
        abandonAudioFocus();
        // Clears any deferred PLAY, so a late onPlaylistLoaded does nothing.
        pendingPlaylistId = null;
        pauseWhenPrepared = false;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        onPlaybackStopped();
        // A bound client keeps the service alive until it unbinds.
        stopSelf();
    }

    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA + "URL");
        String title = intent.getStringExtra(EXTRA + "TITLE");
        // Cancels any deferred list play; startSource then sets currentItem to null, which
        // setState reads as URL mode.
        pendingPlaylistId = null;
        startSource(null, url, title != null ? title : url);
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            resume();
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Swaps the list without starting or stopping playback; the playing item stays current. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        AudioItem item = getCurrentItem();
        if (item != null) {
            // Finds the playing item in the new list by url, so next and previous continue from
            // it.
            playlist.setCurrentIndex(playlist.indexOf(item));
        }
    }

    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public AudioItem getCurrentItem() {
        // A stopped service reports no item, although currentItem still holds the last track.
        return playlist == null || state == PlaybackState.Stopped ? null : currentItem;
    }

    public int getDuration() {
        AudioItem item = currentItem;
        // A live stream reports -1 for both duration and position.
        return item != null && item.streamInfo.isLive() ? -1 : player.getDuration();
    }

    public int getPosition() {
        AudioItem item = currentItem;
        return item != null && item.streamInfo.isLive() ? -1 : player.getCurrentPosition();
    }

    public void seekTo(int ms) {
        // The wrapper decides whether seeking is possible in its current state; otherwise the
        // request is dropped without notice.
        if (player.canPerform(MediaPlayerWrapper.Operation.SEEK_TO)) {
            player.seekTo(ms);
            // Sends POSITION_CHANGED at once instead of waiting for the next tick.
            onProgress(source, ms);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** The current source is a network URL, not an asset. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return source != null && state != PlaybackState.Stopped;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        // Falls back to the service's own mode until a list is set.
        return list != null ? list.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered so the static playlist hooks can reach this instance; onDestroy removes it.
        instances.add(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so this can run on
            // every creation.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        player = new MediaPlayerWrapper(this, this, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The list moves on as repeat and shuffle say; a track that stays current at the
                // end of the list without repeat ends playback.
                Playlist list = playlist;
                if (list != null && currentItem != null) {
                    int index = list.getCurrentIndex();
                    list.next(Playlist.AdvanceReason.AUTOMATIC);
                    // With repeat on, an unchanged index replays the same track; with OFF, it ends
                    // playback.
                    if (list.getCurrentIndex() != index || list.repeatMode != Playlist.RepeatMode.OFF) {
                        playTrack(list.getCurrentIndex());
                        return;
                    }
                }
                // Also reached for a URL source, which has no list to advance.
                stop();
            }
        }, new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                error(getString(R.string.audio_error_playback));
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        audioFocusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressTicker);
        // player becomes null here, so no method that uses it may run after onDestroy.
        player.release();
        player = null;
        abandonAudioFocus();
        instances.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that holds this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A stopped service ends when a client unbinds; a playing one keeps running as a started
        // service.
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
        // false means onRebind is not called for later binds.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; START is only the bind intent.
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION + "PLAY").equals(action))
                play(intent);
            else if ((ACTION + "PAUSE").equals(action))
                pause(intent.getBooleanExtra(EXTRA + "IGNORE_PAUSE_IF_STOPPED", false));
            else if ((ACTION + "STOP").equals(action))
                stop();
            else if ((ACTION + "SKIP").equals(action))
                skip();
            else if ((ACTION + "REWIND").equals(action))
                rewind();
            else if ((ACTION + "URL").equals(action))
                playUrl(intent);
            else if ((ACTION + "PAUSE_IF_PLAYING").equals(action))
                pauseIfPlaying();
            else if ((ACTION + "PLAY_IF_PAUSED").equals(action))
                playIfPaused(intent);
        }
        // NOT_STICKY: after the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state becomes Playing before focus is requested; beginPlayback changes it to Paused
        // when focus or a pending pause prevents starting.
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        beginPlayback();
    }

    /** Continues a paused track. */
    private void resume() {
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        beginPlayback();
    }

    /** Plays the list's track at index, or reports that there is none. */
    private void playTrack(int index) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.getItem(index) : null;
        if (item == null) {
            error(getString(R.string.audio_error_no_track));
            return;
        }
        // The index is stored only for a real item, so a bad index leaves the list's position
        // unchanged.
        list.setCurrentIndex(index);
        startSource(item, item.url, item.title);
    }

    /** Sets the source of an item, or of a URL when item is null, and prepares it. */
    private void startSource(AudioItem item, String url, String title) {
        handler.removeCallbacks(progressTicker);
        // Resetting first drops whatever source was loaded before the new one is set.
        player.reset();
        try {
            if (item == null) {
                player.setSource(this, url);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset urls are relative to the playlist's folder; an empty folder means the
                // asset root.
                AssetFileDescriptor fd = getAssets().openFd(folder.length() > 0 ? folder + "/" + url : url);
                player.setSource(this, fd);
                fd.close();
            } else {
                player.setSource(this, Uri.parse(url));
            }
        } catch (IOException e) {
            error(getString(R.string.audio_error_playback));
            return;
        }
        currentItem = item;
        source = url;
        // A URL with no item counts as streaming, and so do REMOTE and LIVE items.
        streaming = item == null || item.isRemote();
        trackTitle = title;
        onSourceChanged(url);
        setState(PlaybackState.Preparing);
        // Preparation ends in onPrepared, or in onError, which stops and broadcasts ERROR.
        player.prepareAsync();
    }

    /** Sends a deferred PLAY's load intent; without one the play fails. */
    private void sendLoadIntent() {
        try {
            if (pendingLoadIntent != null) {
                // Playback starts only when a manager answers by calling onPlaylistLoaded with a
                // list whose id is the pending one.
                pendingLoadIntent.send();
                return;
            }
        } catch (PendingIntent.CanceledException e) {
            // Reported below.
        }
        // Reached when there is no load intent or it was cancelled; error() stops and clears the
        // deferred request.
        error(getString(R.string.audio_error_playlist_not_loaded));
    }

    /** Stops, then sends ERROR with a message. */
    private void error(String message) {
        // Stopping first means the Stopped STATE_CHANGED broadcast goes out before ERROR.
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
