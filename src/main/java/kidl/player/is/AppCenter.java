/*
 * Listeners register per integer event id, and sendEvent hands the same args array to each
 * listener of that id. getInstance lazily creates one shared instance with double-checked locking,
 * so all callers reach the same observer map. A listener registered under several ids gets a
 * separate call for each id it is sent on.
 */
package kidl.player.is;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event bus. sendEvent calls every observer of the id at once, on the sender's
 * thread, over a snapshot of the observers, so observers may be added or removed meanwhile.
 */
public class AppCenter {

    /**
     * These ids are plain map keys; senders and observers must agree on what args each id carries,
     * since the varargs array is passed through unchecked.
     */
    public static final int UPDATE_AUDIO = 1;
    public static final int UPDATE_API = 2;
    public static final int UPDATE_LIST = 3;
    public static final int UPDATE_COUNT = 4;
    public static final int DOWNLOAD_PROGRESS = 5;
    public static final int DOWNLOAD_NOW = 6;
    public static final int OPEN_PAGE = 7;
    public static final int START_ACTIVITY = 8;
    public static final int REQUEST_PERMISSION = 9;
    public static final int INIT_ALL = 10;
    public static final int SHARE_AUDIO = 11;
    public static final int BUY_ADS = 12;
    public static final int AUDIO_FUN = 13;
    public static final int SHOW_ADS = 14;

    public interface AppListener {
        void onEvent(int id, Object... args);
    }

    /**
     * One list per id, created on first addObserver and never taken out of the map, so an emptied
     * list stays and sendEvent just iterates nothing.
     */
    private final ConcurrentHashMap<Integer, CopyOnWriteArrayList<AppListener>> observers = new ConcurrentHashMap<>();

    public void addObserver(AppListener listener, int id) {
        // putIfAbsent then get lets two threads adding the first observer of an id share one list;
        // addIfAbsent makes a repeated add of the same listener a no-op, so it still gets one call
        // per event.
        observers.putIfAbsent(id, new CopyOnWriteArrayList<AppListener>());
        observers.get(id).addIfAbsent(listener);
    }

    public void removeObserver(AppListener listener, int id) {
        CopyOnWriteArrayList<AppListener> list = observers.get(id);
        if (list != null) list.remove(listener);
    }

    /**
     * An exception thrown by a listener propagates to the sender and the listeners after it in the
     * list are not called.
     */
    public void sendEvent(int id, Object... args) {
        CopyOnWriteArrayList<AppListener> list = observers.get(id);
        if (list == null) return;
        for (AppListener listener : list) {
            listener.onEvent(id, args);
        }
    }

    /**
     * volatile lets a thread that reads the field outside the lock see a fully constructed
     * instance.
     */
    private static volatile AppCenter Instance = null;

    public static AppCenter getInstance() {
        AppCenter localInstance = Instance;
        if (localInstance == null) {
            synchronized (AppCenter.class) {
                // Checked again inside the lock so that two threads that both saw null do not each
                // create an instance.
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new AppCenter();
                }
            }
        }
        return localInstance;
    }
}
