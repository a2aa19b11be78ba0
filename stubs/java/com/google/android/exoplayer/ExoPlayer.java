// Stand-in for ExoPlayer 1.x's ExoPlayer interface (outside library, served by no registry).
// Own code written from the app's callers (api/VKPlayer.java); it plays no sound.
package com.google.android.exoplayer;

public interface ExoPlayer {
    // Distinct compile-time values, because VKPlayer uses them as case labels.
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /**
     * Called on the thread (Looper) that made the player.
     */
    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    final class Factory {
        private Factory() {
        }

        public static ExoPlayer newInstance(int rendererCount) {
            return new SilentPlayer();
        }
    }

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    void seekTo(long positionMs);

    void stop();

    void release();

    int getPlaybackState();

    long getCurrentPosition();
}
