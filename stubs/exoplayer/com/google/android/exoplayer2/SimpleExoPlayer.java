// Stand-in for ExoPlayer 2, which no registry here serves (see README): only what this app calls.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player that renders nothing. prepare reads the source on a thread of its own: BUFFERING until
 * the first bytes, READY while it reads on, ENDED when the stream ends, and a failed open or read
 * reaches onPlayerError. Listeners hear each change of state or playWhenReady on the main looper.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    /** Counts prepare and stop calls; a loader whose count is passed stops and reports nothing. */
    private volatile int loads;

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            report();
        }
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void prepare(MediaSource mediaSource) {
        final ExtractorMediaSource source = (ExtractorMediaSource) mediaSource;
        final int load = ++loads;
        setState(STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = source.open()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    boolean first = true;
                    while ((read = in.read(buffer)) != -1 && load == loads) {
                        if (first && read > 0) {
                            first = false;
                            loaded(load, STATE_READY, null);
                        }
                    }
                    loaded(load, STATE_ENDED, null);
                } catch (IOException e) {
                    loaded(load, STATE_IDLE, new ExoPlaybackException(e));
                }
            }
        }, "SimpleExoPlayer loader").start();
    }

    public void stop() {
        loads++;
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }

    private void loaded(final int load, final int newState, final ExoPlaybackException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (load != loads) {
                    return;
                }
                if (error != null) {
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(error);
                    }
                }
                setState(newState);
            }
        });
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            report();
        }
    }

    private void report() {
        final boolean reportedPlayWhenReady = playWhenReady;
        final int reportedState = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(reportedPlayWhenReady, reportedState);
                }
            }
        });
    }
}
