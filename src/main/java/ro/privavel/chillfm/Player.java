/*
 * Base player whose default play, stop, status and URI methods act only when playerView is a
 * VideoView. Otherwise they do nothing or report false. init and release are left to subclasses,
 * which makes the class abstract.
 */
package ro.privavel.chillfm;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

public abstract class Player implements PlayerInterface {
    /**
     * Package-private and never assigned here, so it stays null unless a subclass sets it, and
     * every default method then falls through.
     */
    View playerView;

    @Override
    public void stop() {
        if (playerView instanceof VideoView) {
            ((VideoView) playerView).stopPlayback();
        }
    }

    @Override
    public void play() {
        if (playerView instanceof VideoView) {
            ((VideoView) playerView).start();
        }
    }


    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (playerView instanceof VideoView) {
            isPlaying = ((VideoView) playerView).isPlaying();
        }
        return isPlaying;
    }

    @Override
    public void setUri(Uri uri) {
        MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {

            // Logs the error codes and returns false, leaving the error unhandled so VideoView
            // continues with its own error handling.
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("initdrm onerror", "what = " + what + "   extra = " + extra);
                return false;
            }
        };
        MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback is routed through startPlayback once the VideoView reports that it is
                // prepared.
                startPlayback();
            }

        };
        MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }

        };
        // The URI and listeners are applied only to a VideoView, and any other view is ignored.
        if (playerView instanceof VideoView) {
            ((VideoView) playerView).setVideoURI(uri);
            ((VideoView) playerView).setOnErrorListener(onErrorListener);
            ((VideoView) playerView).setOnPreparedListener(onPreparedListener);
            ((VideoView) playerView).setOnCompletionListener(onCompletionListener);
        }
    }

    private void startPlayback() {

    }


}
