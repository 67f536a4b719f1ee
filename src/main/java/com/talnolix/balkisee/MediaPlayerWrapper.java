/*
 * Wraps one android.media.MediaPlayer and mirrors its state in a private State field, so that each
 * public operation first asks canPerform whether the current state allows it and skips it silently
 * otherwise. Synchronous calls update the state right after the player call returns. PREPARED,
 * COMPLETED and ERROR come from the player's own callbacks, installed in the constructor. The
 * usual path is setSource, prepareAsync, then start, pause, seekTo and stop. reset returns to
 * IDLE, and release ends in END, after which nothing else runs.
 */
package com.talnolix.balkisee;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import java.io.IOException;

/**
 * MediaPlayer that tracks its own state, so that each call is made only where the MediaPlayer
 * state diagram allows it. A call that is not allowed does nothing.
 */
final class MediaPlayerWrapper {
    /**
     * Checked by canPerform; SEEK_TO shares START's rule and GET_DURATION shares STOP's rule.
     */
    enum Operation { SET_DATA_SOURCE, PREPARE, START, PAUSE, STOP, SEEK_TO, GET_POSITION, GET_DURATION, RESET, RELEASE }

    /**
     * Mirrors the player's states; END is terminal, because canPerform refuses every operation
     * there.
     */
    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, END }

    /**
     * Created once and owned here for the wrapper's whole life; after release it stays in END and
     * is not recreated.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private State state = State.IDLE;

    /**
     * The tracked state changes before each event is passed on, so the listeners see it already.
     */
    MediaPlayerWrapper(Context context, final MediaPlayer.OnPreparedListener preparedListener,
                       final MediaPlayer.OnCompletionListener completionListener, final MediaPlayer.OnErrorListener errorListener) {
        // A partial wake lock keeps the CPU running during playback while the screen is off; using
        // it needs the WAKE_LOCK permission.
        mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = State.PREPARED;
                preparedListener.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.COMPLETED;
                completionListener.onCompletion(mp);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // From ERROR only reset and release pass canPerform, so a caller has to reset
                // before the player can be used again.
                state = State.ERROR;
                return errorListener.onError(mp, what, extra);
            }
        });
    }

    boolean canPerform(Operation op) {
        switch (op) {
            case SET_DATA_SOURCE:
                return state == State.IDLE;
            case PREPARE:
                return state == State.INITIALIZED || state == State.STOPPED;
            case START:
            case SEEK_TO:
                // COMPLETED is included so a finished track can be started again or sought without
                // being prepared again.
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
            case PAUSE:
                return state == State.STARTED || state == State.PAUSED;
            case STOP:
            case GET_DURATION:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.STOPPED
                        || state == State.COMPLETED;
            case GET_POSITION:
                // Everything but PREPARING, ERROR and END is allowed, so an IDLE or INITIALIZED
                // player is still queried, and getCurrentPosition then maps its 0 to -1.
                return state != State.PREPARING && state != State.ERROR && state != State.END;
            default:
                // RESET and RELEASE
                return state != State.END;
        }
    }

    void setSource(Context context, Uri uri) throws IOException {
        if (canPerform(Operation.SET_DATA_SOURCE)) {
            // If setDataSource throws, the state assignment below is skipped and the wrapper stays
            // IDLE, so another source can be tried.
            mediaPlayer.setDataSource(context, uri);
            state = State.INITIALIZED;
        }
    }

    void setSource(Context context, AssetFileDescriptor fd) throws IOException {
        if (canPerform(Operation.SET_DATA_SOURCE)) {
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            state = State.INITIALIZED;
        }
    }

    void setSource(Context context, String path) throws IOException {
        if (canPerform(Operation.SET_DATA_SOURCE)) {
            mediaPlayer.setDataSource(path);
            state = State.INITIALIZED;
        }
    }

    void prepareAsync() {
        if (canPerform(Operation.PREPARE)) {
            // PREPARING is set before the call so that the onPrepared callback, which sets
            // PREPARED, is never overwritten by this method.
            state = State.PREPARING;
            mediaPlayer.prepareAsync();
        }
    }

    void start() {
        if (canPerform(Operation.START)) {
            mediaPlayer.start();
            state = State.STARTED;
        }
    }

    void pause() {
        if (canPerform(Operation.PAUSE)) {
            mediaPlayer.pause();
            state = State.PAUSED;
        }
    }

    void stop() {
        if (canPerform(Operation.STOP)) {
            mediaPlayer.stop();
            state = State.STOPPED;
        }
    }

    void seekTo(int msec) {
        if (canPerform(Operation.SEEK_TO)) {
            // Seeking leaves the tracked state unchanged; a seek in COMPLETED leaves it COMPLETED.
            mediaPlayer.seekTo(msec);
        }
    }

    void reset() {
        if (canPerform(Operation.RESET)) {
            mediaPlayer.reset();
            // Passes in every state but END, ERROR included, and then sets IDLE, so setSource can
            // run again.
            state = State.IDLE;
        }
    }

    void release() {
        if (canPerform(Operation.RELEASE)) {
            mediaPlayer.release();
            // END blocks every later call, a second release included.
            state = State.END;
        }
    }

    /** Milliseconds, or -1 when the query is not allowed or the position is unknown (0). */
    int getCurrentPosition() {
        int position = canPerform(Operation.GET_POSITION) ? mediaPlayer.getCurrentPosition() : -1;
        // Zero counts as unknown: a position of 0 gives -1, while 1500 gives 1500.
        return position > 0 ? position : -1;
    }

    /** Milliseconds, or -1 when the query is not allowed or the duration is unknown. */
    int getDuration() {
        int duration = canPerform(Operation.GET_DURATION) ? mediaPlayer.getDuration() : -1;
        // Any value of zero or less maps to -1, for example 0 before the length is known; 215000
        // passes through unchanged.
        return duration > 0 ? duration : -1;
    }
}
