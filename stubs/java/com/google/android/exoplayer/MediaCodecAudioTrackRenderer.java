// Stand-in for ExoPlayer 1.x's MediaCodecAudioTrackRenderer (outside library, served by no
// registry). Own code written from the app's callers: it decodes nothing.
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {
    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector selector) {
        super(source);
    }
}
