package kidl.player.is;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import kidl.player.is.fragments.Page;

import org.robolectric.Robolectric;

import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the stand-in server (stubs/server.js) on a free loopback port, waiting for the
 * app's threads while the main looper runs, and finding what the screen shows.
 */
public class Harness {
    public static String base;
    private static Process server;

    static void startServer() throws Exception {
        startServer("stubs/seed.json");
    }

    /** Starts a fresh stand-in server on the given seed file; the previous one is stopped. */
    static void startServer(String seed) throws Exception {
        if (server != null) server.destroy();
        server = new ProcessBuilder("node", "stubs/server.js", "0", seed)
                .redirectErrorStream(true).start();
        final Process started = server;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                started.destroy();
            }
        });
        final BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String line = reader.readLine();
        while (line != null && !line.startsWith("listening ")) line = reader.readLine();
        base = "http://127.0.0.1:" + line.substring("listening ".length()).trim();
        Thread drain = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (reader.readLine() != null) { }
                } catch (Exception ignored) { }
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Every text shown under the view. */
    public static ArrayList<String> texts(View view) {
        ArrayList<String> result = new ArrayList<>();
        collect(view, result, null);
        return result;
    }

    /** The shown view whose text is exactly the given one, or null. */
    public static View find(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        collect(root, new ArrayList<String>(), views);
        for (View v : views) if (text.equals(((TextView) v).getText().toString())) return v;
        return null;
    }

    private static void collect(View view, ArrayList<String> texts, ArrayList<View> views) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
            if (views != null) views.add(view);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts, views);
    }

    /** The top view of the activity, or of the latest dialog while one shows. */
    public static View screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    /** The page on top of the main fragment container. */
    public static Page top(Activity activity) {
        return (Page) activity.getFragmentManager().findFragmentById(R.id.main_fragments);
    }

    /** The first view of the type under the view, or null. */
    public static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Waits for a view with the text and clicks it. */
    public static void click(final Activity activity, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(screen(activity), text) != null;
            }
        });
        View view = find(screen(activity), text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A real tap (down, then up) at the centre of the list row that holds the view. */
    public static void tap(View inRow) {
        press(inRow, false);
    }

    /**
     * A real press at the centre of the list row (RecyclerView or AdapterView) that holds the view,
     * held past the long-press timeout when asked; the clock then moves on past the list's click delay.
     */
    public static void press(View inRow, boolean longPress) {
        while (!(inRow.getParent() instanceof RecyclerView) && !(inRow.getParent() instanceof android.widget.AdapterView))
            inRow = (View) inRow.getParent();
        View list = (View) inRow.getParent();
        float x = (inRow.getLeft() + inRow.getRight()) / 2f, y = (inRow.getTop() + inRow.getBottom()) / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(longPress ? android.view.ViewConfiguration.getLongPressTimeout() + 100 : 10, java.util.concurrent.TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The bottom bar's cell with that name (its content description). */
    public static View cell(Activity activity, String name) {
        ArrayList<View> cells = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(cells, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return cells.get(0);
    }

    /** A GET on the stand-in server that does not follow redirects: the Location, or the body. */
    public static String get(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        if (location != null) return location;
        java.util.Scanner scanner = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /** Starts the launcher activity with a new user and signs in through LoginActivity. */
    public static BaseActivity signIn() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        click(activity, "Войти через ВКонтакте");
        browse(activity, null);
        return activity;
    }

    /**
     * Does the browser's part for the sign-in activity the app started: loads the address its
     * WebView was given from the stand-in and hands the redirect to its WebViewClient, then hands
     * its result back. A user id, when given, replaces the one in the redirect.
     */
    public static Activity browse(Activity activity, String userId) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity login = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        WebView web = login.findViewById(R.id.copyUrl);
        String location = get(shadowOf(web).getLastLoadedUrl().replaceFirst("^https://oauth.vk.com", base));
        if (location.startsWith("https://chats.example/vk_login")) location = get(location.replace("https://chats.example", base));
        if (userId != null) location = location.replaceFirst("user_id=\\d+", "user_id=" + userId);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
        shadowOf(activity).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }
}
