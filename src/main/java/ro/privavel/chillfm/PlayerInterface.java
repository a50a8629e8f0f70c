/*
 * Contract for players: view setup, play and stop, release, status query and source URI.
 */
package ro.privavel.chillfm;

import android.net.Uri;
import android.view.View;

public interface PlayerInterface {
    void init(View playerView);
    void play();
    void stop();
    void release();
    boolean isPlaying();
    void setUri(Uri uri);
}
