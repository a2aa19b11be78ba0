// Stand-in for ExoPlayer 1.x's TrackRenderer (outside library, served by no registry).
// Own code written from the app's callers: it only hands its SampleSource to the player.
package com.google.android.exoplayer;

public abstract class TrackRenderer {
    final SampleSource source;

    TrackRenderer(SampleSource source) {
        this.source = source;
    }
}
