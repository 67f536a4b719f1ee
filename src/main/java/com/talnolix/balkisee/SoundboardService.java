/*
 * Plays soundboard sounds on top of AudioService, whose player, state, audioFocusState and
 * audioFocusHelper it uses. onStartCommand maps each soundboard action string to the inherited
 * play, pause, skip, stop, rewind or URL method, and ignores unknown actions. Audio focus uses one
 * cached AudioFocusRequest on API 26 and later, and the stream-based legacy calls below that. A
 * receiver registered in onCreate and unregistered in onDestroy turns the audio-becoming-noisy
 * broadcast, sent for example when headphones are unplugged, into a PAUSE intent.
 */
package com.talnolix.balkisee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest focusRequest = null;
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent noisyIntent = new Intent("com.talnolix.balkisee.soundboard.action.PAUSE", null, context, AudioService.class);
                noisyIntent.putExtra("com.talnolix.balkisee.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // onStartCommand is called directly instead of sending the intent, so the pause
                // runs at once on the receiver's thread.
                onStartCommand(noisyIntent, 0, 0);
            }
        }
    };

    @Override
    protected final void onProgress(String source, long progress) {
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackSkipped() {

    }

    @Override
    protected final void onPlaybackRewound() {

    }

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    final int getUrlPlayerType() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.talnolix.balkisee.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.talnolix.balkisee.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.talnolix.balkisee.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.talnolix.balkisee.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.talnolix.balkisee.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest createAudioFocusRequest() {
        // The request is built once and cached, so requesting and abandoning focus pass the same
        // instance. The Builder needs API 26, and this method is called only from the SDK_INT >= O
        // branches.
        if (focusRequest == null) {
            // Transient focus that lets others duck suits short sounds. Delayed gain is accepted.
            // With setWillPauseWhenDucked(true), the listener is told about ducking instead of the
            // system lowering the volume itself.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(getAudioAttributes())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(audioFocusHelper)
                .build();
        }
        return focusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The state drops to NO_FOCUS only when the helper reports success. A null helper or a
            // failed abandon leaves it FOCUSED.
            if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(createAudioFocusRequest()))
                audioFocusState = AudioFocusState.NO_FOCUS;
        } else {
            if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocusLegacy())
                audioFocusState = AudioFocusState.NO_FOCUS;
        }
    }

    @Override
    final void requestAudioFocus() { // handles audio focus when playing a sound
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Nothing is requested when focus is already held, so repeated plays don't stack
            // requests.
            if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(createAudioFocusRequest()))
                audioFocusState = AudioFocusState.FOCUSED;
        } else {
            if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocusForStream(AudioManager.STREAM_MUSIC))
                audioFocusState = AudioFocusState.FOCUSED;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The application context is used both here and in onDestroy, because unregistering
            // must use the same context that registered. Failures are swallowed in both places, so
            // a failed registration only makes the later unregister throw, and that is ignored
            // too.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called once the MediaPlayer has finished preparing. The state and the notification text
        // are updated before beginPlayback starts the sound.
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        beginPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any action not listed below leave playback untouched.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.talnolix.balkisee.soundboard.action.PLAY".equals(action))
                play(intent);
            else if ("com.talnolix.balkisee.soundboard.action.PAUSE".equals(action))
                pause(true);
            else if ("com.talnolix.balkisee.soundboard.action.SKIP".equals(action))
                skip();
            else if ("com.talnolix.balkisee.soundboard.action.STOP".equals(action))
                stop();
            else if ("com.talnolix.balkisee.soundboard.action.REWIND".equals(action))
                rewind();
            else if ("com.talnolix.balkisee.soundboard.action.URL".equals(action))
                playUrl(intent);
            else if ("com.talnolix.balkisee.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.talnolix.balkisee.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    final void play(Intent intent) {
        // A sound that is already playing starts again from the beginning.
        if (state == PlaybackState.Playing && player != null && player.canPerform(MediaPlayerWrapper.Operation.SEEK_TO)) {
            // For example, a sound at 1500 ms that is played again while Playing restarts at 0 ms
            // before super.play runs. The canPerform check skips the seek when the player's state
            // doesn't allow it.
            player.seekTo(0);
        }
        super.play(intent);
    }
}
