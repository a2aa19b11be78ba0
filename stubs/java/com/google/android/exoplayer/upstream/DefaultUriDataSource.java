// Stand-in for ExoPlayer 1.x's upstream.DefaultUriDataSource (outside library, served by no
// registry). Own code written from the app's callers: it opens http(s) URLs with the given
// User-Agent, content: URIs through the ContentResolver, and file paths or file: URIs.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultUriDataSource implements DataSource {
    private final Context context;
    private final String userAgent;

    private Closeable opened;
    private HttpURLConnection connection;

    /**
     * The listener is not used; the app passes null.
     */
    public DefaultUriDataSource(Context context, Object listener, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    @Override
    public long open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            // Throws FileNotFoundException for 404 and IOException for other error codes.
            opened = connection.getInputStream();
            return connection.getContentLength();
        } else if ("content".equals(scheme)) {
            AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (descriptor == null) {
                throw new IOException("Cannot open " + uri);
            }
            opened = descriptor;
            return descriptor.getLength();
        } else {
            File file = new File(uri.getPath());
            opened = new FileInputStream(file);
            return file.length();
        }
    }

    @Override
    public void close() {
        try {
            if (opened != null) {
                opened.close();
            }
        } catch (IOException ignore) {
        }
        if (connection != null) {
            connection.disconnect();
        }
        opened = null;
        connection = null;
    }
}
