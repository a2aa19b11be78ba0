// Stand-in for Google Mobile Ads' AdSize (outside library, served by no registry).
// Own code written from the app's callers: a width and height in dp.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * As a width: as wide as the parent allows.
     */
    public static final int FULL_WIDTH = -1;

    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
