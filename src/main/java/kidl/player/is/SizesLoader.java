/*
 * Fills size and bitrate labels for audio rows and caches one MusicInfo per item id in a static
 * map shared by all loaders. display tags both labels with the item id and shows cached values at
 * once. Otherwise it clears the labels and queues a SizesTask on a five-thread pool. The task
 * reads or computes the info off the main thread, stores it and posts a SizeDisplayer to the
 * loader's Handler. The displayer writes the labels only if the view's tag still matches, so
 * recycled rows do not get another item's numbers.
 */
package kidl.player.is;

import android.os.Handler;
import android.support.v4.util.ArrayMap;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kidl.player.is.api.models.VKAudio;
import kidl.player.is.audioinfo.MusicInfo;
import kidl.player.is.views.SimpleTextView;

public class SizesLoader {

    /**
     * Static and synchronized, so results are shared across loaders and safe to write from pool
     * threads; a stored null marks a failed lookup.
     */
    private static Map<String, MusicInfo> infos = Collections.synchronizedMap(new ArrayMap<String, MusicInfo>());
    private Handler handler;
    private ExecutorService executorService;

    public SizesLoader() {
        try {
            // A Handler created this way binds to the current thread's looper, so the loader must
            // be built on the UI thread for SizeDisplayer to update views.
            handler = new Handler();
            executorService = Executors.newFixedThreadPool(5);
        } catch (Throwable ignored) {
        }
    }

    public void display(VKAudio audioVK, SimpleTextView size, SimpleTextView bitrate) {
        String id = audioVK.getItemId();
        // The tags record which item the views now show, and SizeDisplayer compares against them.
        size.setTag(id);
        bitrate.setTag(id);
        // A key present with a null value is handled like a missing key: the labels are cleared
        // and a new fetch is queued.
        if (infos.containsKey(id)) {
            MusicInfo musicInfo = infos.get(id);
            if (musicInfo == null) {
                size.setText("");
                bitrate.setText("");
                queueSize(audioVK, size, bitrate);
            } else {
                size.setText(Helper.size(musicInfo.size));
                bitrate.setText(Helper.bitrate(audioVK.duration, musicInfo.size) + " kbps");
            }
        } else {
            size.setText("");
            bitrate.setText("");
            queueSize(audioVK, size, bitrate);
        }
    }

    private void queueSize(VKAudio audioVK, SimpleTextView size, SimpleTextView bitrate) {
        AudioToLoad audioToLoad = new AudioToLoad(audioVK, size, bitrate);
        // Every display of an uncached item submits a new task, even when one for the same id is
        // still pending.
        executorService.submit(new SizesTask(audioToLoad));
    }

    /**
     * Uses the cached info if present; otherwise reads the file length for local files or
     * Content-Length for URLs, and any failure gives null.
     */
    private MusicInfo getMusicInfo(VKAudio audioVK) {
        MusicInfo info = infos.get(audioVK.getItemId());
        if (info == null) {
            try {
                if (audioVK.isFile()) {
                    info = MusicInfo.getFileInfo(new File(audioVK.file), audioVK.getItemId());
                } else {
                    info = MusicInfo.getUrlInfo(audioVK.url, audioVK.getItemId());
                }
            } catch (Throwable ignored) {
                info = null;
            }
        }
        return info;
    }

    class SizesTask implements Runnable {
        AudioToLoad audioToLoad;

        SizesTask(AudioToLoad audioToLoad) {
            this.audioToLoad = audioToLoad;
        }

        @Override
        public void run() {
            try {
                // A key that maps to null is fetched again.
                if (infos.get(audioToLoad.audioVK.getItemId()) != null) {
                    handler.post(new SizeDisplayer(infos.get(audioToLoad.audioVK.getItemId()), audioToLoad));
                } else {
                    MusicInfo musicInfo = getMusicInfo(audioToLoad.audioVK);
                    // Stored even when null, so the next display of this item tries the lookup
                    // again.
                    infos.put(audioToLoad.audioVK.getItemId(), musicInfo);
                    handler.post(new SizeDisplayer(musicInfo, audioToLoad));
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    class SizeDisplayer implements Runnable {
        MusicInfo musicInfo;
        AudioToLoad audioToLoad;

        public SizeDisplayer(MusicInfo musicInfo, AudioToLoad audioToLoad) {
            this.musicInfo = musicInfo;
            this.audioToLoad = audioToLoad;
        }

        @Override
        public void run() {
            // Suppose a row showed item A and was rebound to B before A's task finished: its tag
            // is now B while musicInfo.itemId is A, so nothing is written.
            if (musicInfo != null && audioToLoad.size.getTag().equals(musicInfo.itemId)) {
                audioToLoad.size.setText(Helper.size(musicInfo.size));
                audioToLoad.bitrate.setText(Helper.bitrate(audioToLoad.audioVK.duration, musicInfo.size) + " kbps");
            }
        }
    }

    /**
     * Bundles the audio with the two label views that should receive its numbers.
     */
    private class AudioToLoad {
        public SimpleTextView size;
        public SimpleTextView bitrate;
        public VKAudio audioVK;

        public AudioToLoad(VKAudio audioVK, SimpleTextView size, SimpleTextView bitrate) {
            this.audioVK = audioVK;
            this.size = size;
            this.bitrate = bitrate;
        }
    }
}
