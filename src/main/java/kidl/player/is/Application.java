/*
 * Starts crash reporting and Fresco, then publishes the application context and a main-looper
 * Handler as statics for the rest of the app. A background thread then fills an id-keyed map of
 * audios from VKStorage. addFile, getFile and deleteAudio read and change that map, and addFile
 * also posts an UPDATE_AUDIO event. All statics stay null until onCreate runs.
 */
package kidl.player.is;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.drawee.backends.pipeline.Fresco;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kidl.player.is.api.VKStorage;
import kidl.player.is.api.models.VKAudio;

import org.json.JSONArray;

public class Application extends android.app.Application {

    /**
     * volatile so threads other than the one running onCreate see the assigned values.
     */
    public volatile static Context context;
    public volatile static Handler handler;

    private static Map<String, VKAudio> audios;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        Fresco.initialize(this);
        context = getApplicationContext();
        handler = new Handler(context.getMainLooper());
        // Synchronized because the loader thread and callers of addFile or deleteAudio may write
        // to it at the same time.
        audios = Collections.synchronizedMap(new HashMap<String, VKAudio>());
        addIds = new ArrayList<>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray array = VKStorage.getInstance().getFiles(-1);
                // Each entry is parsed on its own; any failure skips only that entry.
                for (int i = 0; i < array.length(); i++) {
                    try {
                        final VKAudio audio = VKAudio.newInstance(array.getJSONObject(i));
                        // Entries with no file path are left out of the map.
                        if (!TextUtils.isEmpty(audio.file)) {
                            Log.e("MusicPlayerGO", audio + "");
                            audios.put(audio.getItemId(), audio);
                        }
                    } catch (Throwable ignored) { }
                }
            }
        }).start();
    }

    /**
     * A plain ArrayList created in onCreate, with no synchronization.
     */
    public static ArrayList<String> addIds;

    public static void addFile(final VKAudio audio) {
        // An audio whose item id is already present replaces the old entry.
        audios.put(audio.getItemId(), audio);
        UI.post(new Runnable() {
            @Override
            public void run() {
                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, audio.getItemId());
            }
        });
    }

    public static VKAudio getFile(String itemId) {
        // Returns null for ids that are not in the map.
        return audios.containsKey(itemId) ? audios.get(itemId) : null;
    }

    public static void deleteAudio(String itemId) {
        // Removing an unknown id does nothing, and unlike addFile no event is sent.
        audios.remove(itemId);
    }
}
