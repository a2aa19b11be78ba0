/*
 * Plays one track at a time from a queue of VKAudio items through one shared instance, using
 * ExoPlayer by default and android MediaPlayer when isOldPlayer is set. setAudios filters the
 * given list into the queue on a worker thread, then calls go on the UI thread. go tears down any
 * current player, builds the chosen backend and prepares the track's URI on startThread. Player
 * callbacks, next, prev, pause and play update status and post AppCenter UPDATE_AUDIO events
 * carrying an item id, so the matching row can redraw. When a backend fails, the code flips
 * isOldPlayer or refetches the track via VKApi and calls go again, or skips to next.
 */
package kidl.player.is.api;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.util.ArrayList;

import kidl.player.is.AppCenter;
import kidl.player.is.Application;
import kidl.player.is.Helper;
import kidl.player.is.Log;
import kidl.player.is.MusicNotification;
import kidl.player.is.UI;
import kidl.player.is.api.models.VKAudio;

public class VKPlayer implements ExoPlayer.Listener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Allocator segments are 64 * 64 = 4096 bytes, so the extractor buffer below is 256 * 4096 =
     * 1,048,576 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 64;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    /**
     * Values of status. getStatus reports them only for the active item.
     */
    public final static int STATUS_DEFAULT = 0;
    public final static int STATUS_LOADING = 1;
    public final static int STATUS_PLAY = 2;
    public final static int STATUS_PAUSE = 3;

    /**
     * Read when a track ends. isReplay restarts the same track through go; otherwise next runs,
     * and it picks a random index when isShuffle is set.
     */
    public boolean isReplay = false;
    public boolean isShuffle = false;

    /**
     * Worker that sets the data source and prepares the player. go interrupts the previous worker
     * before it starts a new one.
     */
    private Thread startThread = null;

    /**
     * Selects the backend: false uses exoPlayer and true uses mediaPlayer. The playback methods
     * branch on it, and go builds only the player that matches it.
     */
    private boolean isOldPlayer = false;
    private MediaPlayer mediaPlayer = null;
    private ExoPlayer exoPlayer;

    public int status = STATUS_DEFAULT;

    public VKAudio activeAudio = null;
    /**
     * Item id of the active track. It is compared in getStatus and sent with update events, and it
     * is empty when nothing is active.
     */
    private String ActiveId = "";

    /**
     * Queue built by setAudios. It holds only items that are local or have a non-empty url.
     */
    private ArrayList<VKAudio> audios = new ArrayList<>();

    /**
     * Position of activeAudio in audios. It is -1 until a track is matched, and next and prev move
     * it with wraparound.
     */
    public int activeIndex = -1;

    /**
     * Returns the live internal list when it is non-empty, not a copy, and a new empty list
     * otherwise, so callers never get null.
     */
    public ArrayList<VKAudio> getAudios() {
        return (audios == null || audios.size() == 0) ? new ArrayList<VKAudio>() : audios;
    }

    /**
     * Any id other than the active one reports STATUS_DEFAULT, so only one row shows loading,
     * playing or paused.
     */
    public int getStatus(String id) {
        if (!ActiveId.equals(id)) {
            return STATUS_DEFAULT;
        }

        return status;
    }

    /**
     * Stops the notification service and both players and clears all queue state. Each teardown
     * step swallows its own failure, so later steps still run.
     */
    public void finishPlayer() {
        try {
            Application.context.stopService(new Intent(Application.context, MusicNotification.class));
        } catch (Throwable ignore) {

        }

        try {
            startThread.interrupt();
        } catch (Throwable ignore) {

        }

        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
        }

        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer.reset();
            } catch (Throwable ignore) {

            }
        }

        isOldPlayer = false;

        status = STATUS_DEFAULT;

        activeAudio = null;
        // The old id is kept so the event below refreshes the row that was playing.
        String preActive = ActiveId;
        ActiveId = "";

        audios = new ArrayList<>();

        activeIndex = -1;

        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, preActive);

        // Both players are nulled last, so later pause, play and position calls find no player to
        // act on.
        mediaPlayer = null;
        exoPlayer = null;
    }

    /**
     * Starts playback of audio within items, or toggles it when it is already the active track.
     * audio must not be null.
     */
    public void setAudios(final ArrayList items, final VKAudio audio) {
        // A remote track without a url cannot be played, so a toast is shown and all state is left
        // unchanged.
        if (!audio.fromPhone && TextUtils.isEmpty(audio.url)) {
            Toast.makeText(Application.context, "Эту музыку нельзя прослушать", Toast.LENGTH_SHORT).show();
            return;
        }

        String activeId = null;
        if (activeAudio != null) {
            activeId = activeAudio.getItemId();
            // Same track: if it is playing it pauses, if it is loading a toast is shown, and
            // otherwise it resumes via play.
            if (activeId.equals(audio.getItemId())) {
                if (status == STATUS_PLAY) {
                    pause();
                } else if (status == STATUS_LOADING) {
                    Toast.makeText(Application.context, "Музыка грузится...", Toast.LENGTH_SHORT).show();
                } else {
                    play();
                }

                return;
            }
        }

        // State is switched before the queue is built, so getStatus reports loading for the new id
        // at once.
        this.status = STATUS_LOADING;
        this.activeAudio = audio;
        this.ActiveId = activeAudio.getItemId();

        // activeId stays null when nothing was active, so this event is sent only for a previously
        // active track.
        if (!TextUtils.isEmpty(activeId)) {
            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, activeId);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filtering runs off the UI thread and replaces audios with a new list. For
                // example, items [A with url, B without url, C with url] and audio C give audios
                // [A, C] and activeIndex 1.
                audios = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    Object item = items.get(i);
                    if (item instanceof VKAudio) {
                        VKAudio vkAudio = (VKAudio) item;

                        if (vkAudio.fromPhone || !TextUtils.isEmpty(vkAudio.url)) {
                            audios.add(vkAudio);
                            if (audio.getItemId().equals(vkAudio.getItemId())) {
                                activeIndex = audios.size() - 1;
                                ActiveId = audio.getItemId();
                                activeAudio = audio;
                            }
                        }
                    }
                }

                // The service start and go run on the UI thread once the queue is ready. A failed
                // service start is only logged, and playback still starts.
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Application.context.startService(new Intent(Application.context, MusicNotification.class));
                            Log.e("StartNotification", "start");
                        } catch (Throwable e) {
                            Log.e("StartNotification", String.valueOf(e));
                        }
                        go();
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches fresh data for activeAudio from VKApi. Any failure yields null, which updateAudio
     * treats as unplayable.
     */
    private VKAudio getAudioAPI() {
        VKAudio audio = null;
        try {
            audio = VKApi.instance().getAudio(activeAudio.owner_id, activeAudio.id);
        } catch (Throwable ignore) {

        }

        return audio;
    }

    /**
     * Loads activeAudio into a fresh player of the selected backend and prepares it on
     * startThread. Each call discards the previous player, so replay and retries also go through
     * here.
     */
    private void go() {
        try {
            // A saved local copy with the same item id replaces the track, so a downloaded file
            // plays instead of the remote one.
            VKAudio saved = Application.getFile(activeAudio.getItemId());
            if (saved != null) {
                activeAudio = saved;
            }
        } catch (Throwable ignore) {

        }

        status = STATUS_LOADING;
        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, ActiveId);

        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
        }

        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer.reset();
            } catch (Throwable ignore) {

            }
        }

        // If building the chosen backend throws, the flag flips and go retries with the other
        // backend.
        if (isOldPlayer) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
            } catch (Throwable ignore) {
                isOldPlayer = false;
                go();
                return;
            }
        } else {
            try {
                // One renderer slot is created, matching the single audio renderer passed to
                // prepare.
                this.exoPlayer = ExoPlayer.Factory.newInstance(1);
                // With playWhenReady set, sound starts when the player reaches the ready state,
                // and onPlayerStateChanged then sets STATUS_PLAY.
                exoPlayer.setPlayWhenReady(true);
                exoPlayer.addListener(this);
            } catch (Throwable ignore) {
                isOldPlayer = true;
                go();
                return;
            }
        }

        // The previous preparation thread is interrupted before the new one starts.
        if (startThread != null) {
            try {
                startThread.interrupt();
            } catch (Throwable ignore) {

            }
        }

        startThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isOldPlayer) {
                        try {
                            // If the URI cannot be set, the track is refetched through
                            // updateAudio.
                            mediaPlayer.setDataSource(Application.context, activeAudio.getUri());
                        } catch (Throwable ignore) {
                            updateAudio();
                            return;
                        }

                        try {
                            // prepareAsync returns at once, and playback begins in onPrepared.
                            mediaPlayer.prepareAsync();
                        } catch (Throwable ignore) {
                            // If prepareAsync throws, the player is released and recreated from
                            // the URI with the same listeners. create returns it prepared, so it
                            // starts through onPrepared at once.
                            mediaPlayer.release();
                            mediaPlayer = MediaPlayer.create(Application.context, activeAudio.getUri());
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.setOnInfoListener(VKPlayer.this);
                            mediaPlayer.setOnErrorListener(VKPlayer.this);
                            mediaPlayer.setOnPreparedListener(VKPlayer.this);
                            mediaPlayer.setOnCompletionListener(VKPlayer.this);
                            onPrepared(mediaPlayer);
                        }
                    } else {
                        try {
                            Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

                            // No transfer listener is passed, and VKApi.USER_AGENT is sent as the
                            // HTTP user agent.
                            DataSource dataSource = new DefaultUriDataSource(Application.context, null, VKApi.USER_AGENT);
                            ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                                    activeAudio.getUri(), dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);

                            MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                                    MediaCodecSelector.DEFAULT);

                            // Preparing with the renderer starts loading the stream.
                            exoPlayer.prepare(audioRenderer);
                        } catch (Throwable ignore) {
                            // Building the ExoPlayer source failed, so the track is refetched and,
                            // through updateAudio, retried on MediaPlayer.
                            updateAudio();
                        }
                    }
                } catch (Throwable e) {
                    // Any other failure skips to the next track on the UI thread.
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            next();
                        }
                    });
                }
            }
        });
        startThread.start();
    }

    /**
     * Runs on startThread. It replaces activeAudio with the API result and forces MediaPlayer for
     * the retry. A null result skips to the next track; otherwise go runs again on the UI thread.
     */
    private void updateAudio() {
        activeAudio = getAudioAPI();
        isOldPlayer = true;

        UI.post(new Runnable() {
            @Override
            public void run() {
                if (activeAudio == null) {//is not audio
                    next();
                } else {
                    go();
                }
            }
        });
    }

    /**
     * status changes only if the backend call succeeds. The update event is sent unless the player
     * is null, even when the call threw.
     */
    public void pause() {
        try {
            if (isOldPlayer) {
                if (mediaPlayer == null) {
                    return;
                }

                mediaPlayer.pause();
                status = STATUS_PAUSE;
            } else {
                if (exoPlayer == null) {
                    return;
                }

                exoPlayer.setPlayWhenReady(false);
                status = STATUS_PAUSE;
            }
        } catch (Throwable ignore) {

        }

        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, ActiveId);
    }

    /**
     * With MediaPlayer, start is called only when it is not already playing. Unlike pause, the
     * update event is sent even when no player exists.
     */
    public void play() {
        if (isOldPlayer) {
            try {
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    status = STATUS_PLAY;
                }
            } catch (Throwable ignore) {

            }
        } else {
            try {
                if (exoPlayer != null) {
                    exoPlayer.setPlayWhenReady(true);
                    status = STATUS_PLAY;
                }
            } catch (Throwable ignore) {

            }
        }

        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, ActiveId);
    }

    /**
     * Advances to the next queue entry and plays it. An empty queue finishes the player instead.
     */
    public void next() {
        if (audios == null || audios.size() == 0) {
            finishPlayer();
            return;
        }

        try {
            if (isShuffle) {
                // Shuffle takes a random index from Helper.rand with bounds 0 and size - 1.
                activeIndex = Helper.rand(0, Math.abs(audios.size() - 1));
            } else {
                activeIndex += 1;
            }

            // Wraps past the end: with 3 tracks, index 2 becomes 3 and then 0. An activeIndex of
            // -1 advances to 0.
            if (activeIndex >= audios.size()) {
                activeIndex = 0;
            }

            activeAudio = audios.get(activeIndex);
        } catch (Throwable e) {
            Log.e("ErrorPlayBlock", "next(): " + e);

            // On any failure the queue restarts at its first entry.
            activeIndex = 0;
            activeAudio = audios.get(0);
        }

        String preActive = ActiveId;
        ActiveId = activeAudio.getItemId();
        // This event goes to the previous id, and go then sends one for the new id.
        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, preActive);

        go();
    }

    /**
     * Steps back one entry and wraps from the start to the last index. With 3 tracks, index 0
     * becomes 2, and so does -1 after stepping to -2.
     */
    public void prev() {
        if (audios == null || audios.size() == 0) {
            finishPlayer();
            return;
        }

        try {
            activeIndex -= 1;
            if (activeIndex < 0) {
                activeIndex = Math.abs(audios.size() - 1);
            }

            activeAudio = audios.get(activeIndex);
        } catch (Throwable e) {
            Log.e("ErrorPlayBlock", "prev(): " + e);

            activeIndex = 0;
            activeAudio = audios.get(0);
        }

        String preActive = ActiveId;
        ActiveId = activeAudio.getItemId();
        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, preActive);

        go();
    }

    /**
     * Lazily created singleton. volatile plus the second check inside synchronized keep two
     * threads from creating separate instances.
     */
    private static volatile VKPlayer Instance = null;

    public static VKPlayer getInstance() {
        VKPlayer localInstance = Instance;
        if (localInstance == null) {
            synchronized (VKPlayer.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new VKPlayer();
                }
            }
        }

        return localInstance;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The state is read from exoPlayer rather than from the playbackState argument.
        if (exoPlayer == null || activeAudio == null) {
            return;
        }

        switch (exoPlayer.getPlaybackState()) {
            case ExoPlayer.STATE_BUFFERING:
                // Loading states send an event only on the change into loading, so repeated
                // buffering callbacks do not redraw again.
                if (status != STATUS_LOADING) {
                    status = STATUS_LOADING;
                    AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, ActiveId);
                }
                break;
            case ExoPlayer.STATE_PREPARING:
                if (status != STATUS_LOADING) {
                    status = STATUS_LOADING;
                    AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, ActiveId);
                }
                break;
            case ExoPlayer.STATE_READY:
                // A ready player maps to play or pause by playWhenReady, so a pause through
                // setPlayWhenReady(false) shows as paused.
                if (playWhenReady) {
                    status = STATUS_PLAY;
                } else {
                    status = STATUS_PAUSE;
                }
                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, ActiveId);
                break;
            case ExoPlayer.STATE_ENDED:
                // End of track: isReplay reloads the same activeAudio through go; otherwise next
                // advances.
                if (isReplay) {
                    go();
                } else {
                    next();
                }
                break;
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        try {
            // Errors are classified by their string form. An ExoPlayerImplInternal message
            // switches to MediaPlayer and reloads. A NullPointerException skips to the next track,
            // or finishes when the queue is empty. Any other message changes nothing.
            String message = String.valueOf(error);
            if (message.contains("ExoPlayerImplInternal")) {//need use default
                isOldPlayer = true;
                go();
            } else if (message.contains("NullPointerException")) {
                if (audios != null && audios.size() != 0) {
                    next();
                } else {
                    finishPlayer();
                }
            } else if (message.contains("FileNotFoundException")) {
            }
        } catch (Throwable e) {
            // If handling the error throws, playback moves to the next track.
            next();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // MediaPlayer reached the end of the track, and the same replay-or-next rule applies as
        // for ExoPlayer.
        if (isReplay) {
            go();
        } else {
            next();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Math.abs lets negative codes match the positive constants; for example, -1 matches
        // MEDIA_ERROR_UNKNOWN. Server-died and unknown errors skip to the next track. For code 38,
        // play runs only when status is neither loading nor playing.
        what = Math.abs(what);

        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            next();
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            next();
        } else if (what == 38) {
            try {
                if (status != STATUS_LOADING && status != STATUS_PLAY) {
                    play();
                }
            } catch (Throwable ignore) {

            }
        }

        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Buffering start and end switch status between loading and playing, each with an update
        // event. Other codes are ignored.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                status = STATUS_LOADING;
                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, ActiveId);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                status = STATUS_PLAY;
                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, ActiveId);
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Reached through prepareAsync and also called directly after MediaPlayer.create. status
        // is set before play, so it reads playing even if the start inside play fails.
        status = STATUS_PLAY;

        play();

        try {
            mediaPlayer.seekTo(-1);
        } catch (Throwable ignore) {
        }

        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, ActiveId);
    }

    /**
     * Milliseconds are divided down to whole seconds; for example, 65,900 ms gives 65. With no
     * player, or on failure, it returns 0.
     */
    public int getCurrentPosition() {
        int seconds = 0;
        try {
            if (isOldPlayer) {
                if (mediaPlayer != null) {
                    seconds = mediaPlayer.getCurrentPosition() / 1000;
                } else {
                    seconds = 0;
                }
            } else {
                if (exoPlayer != null) {
                    seconds = (int) (exoPlayer.getCurrentPosition() / 1000L);
                } else {
                    seconds = 0;
                }
            }
        } catch (Throwable ignore) {

        }

        return seconds;
    }

    /**
     * Takes seconds and seeks in milliseconds; for example, 90 gives 90,000 ms. For MediaPlayer,
     * seconds is cast to int before multiplying, and any error is swallowed.
     */
    public void setCurrentPosition(long seconds) {
        try {
            if (isOldPlayer) {
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(((int) seconds) * 1000);
                }
            } else {
                if (exoPlayer != null) {
                    exoPlayer.seekTo(seconds * 1000);
                }
            }
        } catch (Throwable ignore) {

        }
    }
}
