// Stand-in for ExoPlayer 1.x's SampleSource (outside library, served by no registry).
// Own code written from the app's callers; open/close are this stand-in's own plumbing.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {
    /**
     * Opens the stream and returns its length in bytes, or -1 when unknown.
     */
    long open() throws IOException;

    void close();
}
