// Stand-in for ExoPlayer 2, which no registry here serves (see README): only what this app calls.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    /** The renderer that failed; -1 for a failure of the source, the only kind here. */
    public final int rendererIndex;

    public ExoPlaybackException(Throwable cause) {
        super(cause);
        rendererIndex = -1;
    }
}
