// Stand-in for ExoPlayer 1.x's upstream.Allocator (outside library, served by no registry).
// Own code written from the app's callers: nothing is allocated.
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
