// Stand-in for ExoPlayer 1.x's upstream.DataSource (outside library, served by no registry).
// Own code written from the app's callers; open/close are this stand-in's own plumbing.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
    /**
     * Opens uri and returns its length in bytes, or -1 when unknown.
     */
    long open(Uri uri) throws IOException;

    void close();
}
