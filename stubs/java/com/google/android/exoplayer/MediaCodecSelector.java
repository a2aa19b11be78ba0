// Stand-in for ExoPlayer 1.x's MediaCodecSelector (outside library, served by no registry).
// Own code written from the app's callers: only DEFAULT is used.
package com.google.android.exoplayer;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
