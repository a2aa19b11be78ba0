// Stand-in for ExoPlayer 1.x's extractor.ExtractorSampleSource (outside library, served by no
// registry). Own code written from the app's callers: it opens its Uri through its DataSource.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

public class ExtractorSampleSource implements SampleSource {
    private final Uri uri;
    private final DataSource dataSource;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override
    public long open() throws IOException {
        return dataSource.open(uri);
    }

    @Override
    public void close() {
        dataSource.close();
    }
}
