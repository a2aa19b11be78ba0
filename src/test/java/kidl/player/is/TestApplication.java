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
        super.onCreate();
    }
}
