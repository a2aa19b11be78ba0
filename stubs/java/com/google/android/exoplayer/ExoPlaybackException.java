// Stand-in for ExoPlayer 1.x's ExoPlaybackException (outside library, served by no registry).
// Own code written from the app's callers: it only carries the cause.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
