package kidl.player.is;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import kidl.player.is.api.VKPlayer;
import kidl.player.is.api.models.VKAudio;

/**
 * The playback notification of the shared VKPlayer. Its buttons send the player actions to
 * MusicPlayerReceiver, and a tap opens the player in BaseActivity. It is redrawn on every
 * AppCenter.UPDATE_AUDIO.
 */
public class MusicNotification extends Service implements AppCenter.AppListener {

    private static final int nid = 16;
    // An update posted before onDestroy must not bring the notification back.
    private boolean destroyed = false;

    @Override
    public void onCreate() {
        super.onCreate();
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_AUDIO);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        update();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_AUDIO);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onEvent(int id, Object... args) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    private void update() {
        VKPlayer player = VKPlayer.getInstance();
        VKAudio audio = player.activeAudio;
        if (audio == null || destroyed) return;
        // Status 3 (paused) shows play; loading and playing show pause, as the media key does.
        boolean paused = player.status == VKPlayer.STATUS_PAUSE;
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, BaseActivity.class).setAction("kidl.player.is.player.open").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(audio.title)
                .setContentText(player.status == VKPlayer.STATUS_LOADING ? "Загрузка..." : audio.artist)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_previous, "Назад", action("previous"))
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause, paused ? "Играть" : "Пауза", action(paused ? "play" : "pause"))
                .addAction(android.R.drawable.ic_media_next, "Далее", action("next"))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Закрыть", action("close"));
        startForeground(nid, builder.build());
    }

    /**
     * An explicit broadcast to MusicPlayerReceiver with the action "kidl.player.is.player." + name.
     */
    private PendingIntent action(String name) {
        Intent intent = new Intent(this, MusicPlayerReceiver.class).setAction("kidl.player.is.player." + name);
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
