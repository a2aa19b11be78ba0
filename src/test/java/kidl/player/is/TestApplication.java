package kidl.player.is;

import kidl.player.is.api.ChatsAPI;
import kidl.player.is.api.VKApi;
import kidl.player.is.api.VKPlayer;
import kidl.player.is.api.VKStorage;

/**
 * The host's part before the app starts: a fresh stand-in server for each test, the app's
 * singletons of the previous test dropped, and the base addresses pointed at the server.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        try {
            Harness.startServer();
            for (Class<?> c : new Class<?>[]{AppCenter.class, VKApi.class, VKStorage.class, ChatsAPI.class,
                    VKPlayer.class, AppSettings.class, SQLiteDatabaseFixed.class}) {
                java.lang.reflect.Field field = c.getDeclaredField("Instance");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        getSharedPreferences("vk_2", 0).edit().putString("base_url", Harness.base + "/method/").commit();
        getSharedPreferences("chats_api", 0).edit().putString("base_url", Harness.base + "/v1/").commit();
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        super.onCreate();
        // The start loads the stored files on a thread of its own; the test acts once it is done,
        // as the app's database wrapper is not meant for two threads at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                try {
                    thread.join(10000);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
