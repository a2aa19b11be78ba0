// Stand-in for the player that ExoPlayer 1.x's ExoPlayer.Factory.newInstance returns (outside
// library, served by no registry). Own code written from the app's callers: it makes no sound.
// prepare() opens the stream on a background thread; the position then runs with the clock
// while playing, and ENDED comes when it reaches the duration, taken as the stream's byte
// length at 128 kbps. Listeners are called on the Looper that made the player.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

final class SilentPlayer implements ExoPlayer {
    // 128 kbps is 16 bytes per millisecond.
    private static final long BYTES_PER_MS = 128 / 8;

    private final Handler handler;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    // The prepare() whose reports are still wanted; stop() clears it so late ones are dropped.
    private volatile Object preparation;
    private volatile int state = STATE_IDLE;
    private volatile boolean playWhenReady;
    private volatile long durationMs = -1;
    // The position at clockMs.
    private long positionMs;
    private long clockMs;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    };

    private final Runnable ended = new Runnable() {
        @Override
        public void run() {
            moveTo(STATE_ENDED);
        }
    };

    SilentPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        final SampleSource source = renderers[0].source;
        final Object token = new Object();
        preparation = token;
        synchronized (this) {
            positionMs = 0;
            durationMs = -1;
        }
        moveLater(token, STATE_PREPARING, -1);

        new Thread(new Runnable() {
            @Override
            public void run() {
                moveLater(token, STATE_BUFFERING, -1);
                try {
                    long length = source.open();
                    source.close();
                    moveLater(token, STATE_READY, length < 0 ? -1 : length / BYTES_PER_MS);
                } catch (final Exception e) {
                    source.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (token != preparation) {
                                return;
                            }
                            preparation = null;
                            state = STATE_IDLE;
                            for (Listener listener : listeners) {
                                listener.onPlayerError(new ExoPlaybackException(e));
                            }
                        }
                    });
                }
            }
        }, "SilentPlayer").start();
    }

    /**
     * Moves to newState on the player's Looper, unless stop() or a newer prepare() came first.
     */
    private void moveLater(final Object token, final int newState, final long duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (token == preparation) {
                    durationMs = duration;
                    moveTo(newState);
                }
            }
        });
    }

    private void moveTo(int newState) {
        mark();
        state = newState;
        schedule();
        report.run();
    }

    /**
     * Keeps the position as it is now, so the clock can start or stop from here.
     */
    private synchronized void mark() {
        positionMs = getCurrentPosition();
        clockMs = SystemClock.uptimeMillis();
    }

    /**
     * Plans ENDED for the time left while the position runs.
     */
    private synchronized void schedule() {
        handler.removeCallbacks(ended);
        if (state == STATE_READY && playWhenReady && durationMs >= 0) {
            handler.postDelayed(ended, Math.max(0, durationMs - positionMs));
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        mark();
        this.playWhenReady = playWhenReady;
        schedule();
        handler.post(report);
    }

    @Override
    public void seekTo(long positionMs) {
        synchronized (this) {
            this.positionMs = positionMs;
            clockMs = SystemClock.uptimeMillis();
        }
        schedule();
    }

    @Override
    public void stop() {
        preparation = null;
        handler.removeCallbacksAndMessages(null);
        mark();
        state = STATE_IDLE;
        handler.post(report);
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public synchronized long getCurrentPosition() {
        long position = positionMs;
        if (state == STATE_READY && playWhenReady) {
            position += SystemClock.uptimeMillis() - clockMs;
        }
        if (durationMs >= 0 && position > durationMs) {
            position = durationMs;
        }
        return position;
    }
}
