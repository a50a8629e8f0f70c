// Stand-in for ExoPlayer 2, which no registry here serves (see README): only what this app calls.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
