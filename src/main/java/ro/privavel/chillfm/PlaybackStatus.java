/*
 * Two playback states: playing or paused.
 */
package ro.privavel.chillfm;

public enum PlaybackStatus {
    PLAYING,
    PAUSED
}
