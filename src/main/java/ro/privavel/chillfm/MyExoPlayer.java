/*
 * Adapts a SimpleExoPlayer to the Player base class, sending play, stop, release and status calls
 * to ExoPlayer instead of a VideoView. The listener methods keep one event listener so it can
 * later be detached.
 */
package ro.privavel.chillfm;

import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

public class MyExoPlayer extends Player {
    private SimpleExoPlayer exoPlayer;
    private SimpleExoPlayerView playerView;
    private DefaultTrackSelector trackSelector;
    private ExoPlayer.EventListener eventListener;
    public MyExoPlayer(SimpleExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
    }

    public SimpleExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    @Override
    public boolean isPlaying() {
        // Reports the playWhenReady flag rather than actual output, so it is true from play()
        // onward even while buffering.
        return exoPlayer.getPlayWhenReady();
    }

    @Override
    public void stop() {
        exoPlayer.stop();
        // Clears playWhenReady after stopping, so isPlaying reports false afterwards.
        setPlayWhenReady(false);
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void release() {
        exoPlayer.release();
    }

    @Override
    public void init(View playerView) {

    }

    public void setPlayWhenReady(boolean playWhenReady) {
        exoPlayer.setPlayWhenReady(playWhenReady);
    }

    public void prepare(MediaSource mediaSource) {
        exoPlayer.prepare(mediaSource);
    }

    public void addListener(ExoPlayer.EventListener eventListenerIn) {
        eventListener = eventListenerIn;
        // Only the most recent listener is stored, so earlier ones cannot later be detached
        // through setOnPreparedListener.
        exoPlayer.addListener(eventListener);
    }
    public void setOnPreparedListener(Object object) {
        // Only a null argument has an effect: it removes the stored listener, and any other object
        // is ignored.
        if (object==null) {
            exoPlayer.removeListener(eventListener);
        }
    }

    public void reset() {
        // Resetting is just a stop and leaves playWhenReady unchanged.
        exoPlayer.stop();
    }
}
