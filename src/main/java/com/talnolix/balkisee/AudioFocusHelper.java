/*
 * Bridges AudioService and AudioManager. Every request and abandon call returns true only for
 * AUDIOFOCUS_REQUEST_GRANTED. Focus changes are turned into the service's onAudioFocusGained and
 * onAudioFocusLost calls. On API 26 and later the caller passes an AudioFocusRequest; older
 * callers use the stream calls, which register this helper as the listener.
 */
package com.talnolix.balkisee;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus for an AudioService and tells it of focus changes.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    /** True only when the focus is granted at once; a delayed gain arrives later. */
    boolean requestFocus(AudioFocusRequest request) {
        // AUDIOFOCUS_REQUEST_DELAYED and FAILED both give false, so the caller stays unfocused
        // until a gain callback arrives.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocusForStream(int stream) {
        return audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocusLegacy() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Ducking pauses too: a request made with setWillPauseWhenDucked leaves it to the app.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                service.onAudioFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                service.onAudioFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Transient losses pass true, so the service resumes when focus returns; a
                // permanent loss does not.
                service.onAudioFocusLost(true);
                break;
            default:
                break;
        }
    }
}
