/*
 * Robolectric tests of the main page's "Моя музыка" and "Новое" tabs and of the new-app notice,
 * run on a 360×1600 dp screen against a local HTTP server that serves a JSON seed. Tests that need
 * other data load stubs/seed.json with seed(), add entries and pass the result to serve(), which
 * has to run before signIn() so the app uses that server. Page checks go through shows(), which
 * waits for the page class and a text and returns every text on the page in order, so a test can
 * check a row's neighbour by index. Some steps change server state directly with get() before a
 * refresh. Two tests call MainAdapter and VKApi without any UI.
 */
package kidl.player.is;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import kidl.player.is.adapters.MainAdapter;
import kidl.player.is.api.VKApi;
import kidl.player.is.api.models.VKAlbum;
import kidl.player.is.api.models.VKAudio;
import kidl.player.is.api.models.VKOwner;
import kidl.player.is.api.models.VKPost;
import kidl.player.is.fragments.ListPage;
import kidl.player.is.fragments.MainPage;
import kidl.player.is.fragments.NewAppPage;
import kidl.player.is.views.ActionBar;
import kidl.player.is.views.RecyclerListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static kidl.player.is.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main page ("Моя музыка"), the feed tab ("Новое") and the new app notice, on a tall screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MyMusicTest {
    /**
     * String.format fills in the method name. The trailing "&" lets callers append their own query
     * parameters after the access token.
     */
    private static final String API = "/method/%s?access_token=vktoken1001&";

    @Test
    public void myMusicListsFiltersOpensListsAndRefreshes() throws Exception {
        BaseActivity activity = signIn();
        click(activity, "Хорошо");
        ArrayList<String> shown = shows(activity, MainPage.class, "Дорога домой");
        assertTrue(shown.containsAll(Arrays.asList("Стена", "В дорогу", "Для бега", "Все альбомы", "Вечерний чай")));
        // This title appears only inside the album list (see the "Все альбомы" step), so it must
        // not show on the main page.
        assertFalse(shown.contains("Спокойное"));

        // The SearchView is the action view of the action_search item in the page's ActionBar
        // menu.
        SearchView search = (SearchView) first(top(activity).getView(), ActionBar.class).getMenu().findItem(R.id.action_search).getActionView();
        // With submit false, setQuery only filters. The upper case query checks that matching
        // ignores case.
        search.setQuery("БЕГ", false);
        shown = shows(activity, MainPage.class, "Утренний бег", "Стена");
        assertTrue(shown.contains("Для бега"));
        assertFalse(shown.contains("Дорога домой") || shown.contains("Второе дыхание"));
        // A query that matches nothing keeps the page empty rather than reloading every row.
        RecyclerListView list = first(top(activity).getView(), RecyclerListView.class);
        RecyclerView.Adapter filtered = list.getAdapter();
        search.setQuery("нет такой песни", false);
        // The wait ends when the earlier match is gone while the page title still shows.
        shows(activity, MainPage.class, "Моя музыка", "Утренний бег");
        assertSame(filtered, list.getAdapter());
        assertEquals(0, filtered.getItemCount());
        search.setQuery("", false);
        // An empty query brings back the full list.
        shows(activity, MainPage.class, "Дорога домой");

        // open() returns the album page's texts, and a track from outside that album must not be
        // among them.
        assertFalse(open(activity, "В дорогу", "Огни города").contains("Вечерний чай"));
        open(activity, "Все альбомы", "Спокойное");
        get(Harness.base + String.format(API, "wall.post") + "owner_id=1001&attachments=audio1001_5&captcha_sid=5551&captcha_key=ab12");
        ArrayList<String> wall = open(activity, "Стена", "Вечерний чай");
        // The text just above the track is its post header, with the audio count in words.
        assertTrue(wall.get(wall.indexOf("Вечерний чай") - 1).startsWith("добавил 1 аудиозапись "));

        get(Harness.base + String.format(API, "audio.add") + "owner_id=1002&audio_id=1&captcha_sid=5551&captcha_key=ab12");
        final SwipeRefreshLayout refresh = first(top(activity).getView(), SwipeRefreshLayout.class);
        // mListener is private, so reflection reads it. Calling onRefresh directly starts the same
        // reload that a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        shown = shows(activity, MainPage.class, "Белые ночи");
        // The newest audio leads the audios, as the server now lists them.
        assertEquals("Белые ночи", shown.get(shown.indexOf("Все альбомы") + 1));
        // The test waits for the refresh spinner to stop, so it doesn't end while a load is still
        // running.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refresh.isRefreshing();
            }
        });
    }

    @Test
    public void albumsLoadPastTheFirstPageAfterAFailedLoad() throws Exception {
        JSONObject seed = seed();
        // i from 4 to 104 appends 101 albums, enough to reach past the first page of 100.
        for (int i = 4; i <= 104; i++) seed.getJSONArray("albums").put(new JSONObject().put("id", i).put("owner_id", 1001).put("title", "Альбом " + i));
        serve(seed, "target/seed-albums.json");
        BaseActivity activity = signIn();
        click(activity, "Хорошо");
        shows(activity, MainPage.class, "Все альбомы");
        // The first load is refused; a pull then gives 100 albums and the marker row.
        VKApi.instance().setLogin("expired", 1001);
        press(find(top(activity).getView(), "Все альбомы"), false);
        // After the failed load, the list page shows its empty marker and not an error page.
        shows(activity, ListPage.class, "Список пуст");
        // The valid token is restored before the pull, so the reload succeeds.
        VKApi.instance().setLogin("vktoken1001", 1001);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(first(top(activity).getView(), SwipeRefreshLayout.class))).onRefresh();
        shows(activity, ListPage.class, "В дорогу");
        // Near the end the list asks for the rest, from the 101st album on.
        final RecyclerListView list = first(top(activity).getView(), RecyclerListView.class);
        list.scrollToPosition(100);
        // Scrolling to position 100 makes the list load the next albums, and the wait ends when
        // the adapter holds 105 items.
        waitFor(() -> list.getAdapter().getItemCount() == 105);
    }

    @Test
    public void feedShowsAudioPostsUnderOwnersAndHeaderOpensOwner() throws Exception {
        BaseActivity activity = signIn();
        click(activity, "Хорошо");
        cell(activity, "Новое").performClick();
        ArrayList<String> shown = shows(activity, MainPage.class, "Мария Смирнова");
        assertTrue(shown.containsAll(Arrays.asList("Новое", "Летний дождь", "Белые ночи", "Рок каждый день", "Железный конь", "Новая волна", "Неон")));
        assertFalse(shown.contains("Дорога домой"));
        // The row after an owner's header is the count line, and its Russian plural must agree
        // with the number (2 and 3 both take "аудиозаписи").
        String count = shown.get(shown.indexOf("Мария Смирнова") + 1);
        assertTrue(count, count.startsWith("добавила 2 аудиозаписи "));
        count = shown.get(shown.indexOf("Рок каждый день") + 1);
        assertTrue(count, count.startsWith("добавил 3 аудиозаписи "));

        // Tapping the owner's header opens that owner's list page.
        click(activity, "Мария Смирнова");
        shown = shows(activity, ListPage.class, "Белые ночи");
        assertTrue(shown.containsAll(Arrays.asList("Мария Смирнова", "Летний дождь")));
        // A track from another owner's post must not appear in this owner's list.
        assertFalse(shown.contains("Неон"));
    }

    @Test
    public void feedPagesCountPostsNotRows() throws Exception {
        JSONObject seed = seed();
        // This adds 45 posts, i from 100 to 144, each with one audio of owner 1002. Dates fall as
        // i grows, so higher ids are older.
        for (int i = 100; i < 145; i++) seed.getJSONArray("posts").put(new JSONObject().put("id", i).put("owner_id", 1002)
                .put("date", 1718000000 - i).put("text", "").put("audios", new JSONArray().put("1002_1")));
        serve(seed, "target/seed-feed.json");
        BaseActivity activity = signIn();
        click(activity, "Хорошо");
        cell(activity, "Новое").performClick();
        shows(activity, MainPage.class, "Мария Смирнова");
        // 48 audio posts: the first page holds 40, and the next one starts at the 41st post.
        final RecyclerListView list = first(top(activity).getView(), RecyclerListView.class);
        // Scrolling to the last item is what asks for the next feed page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Posts are counted, not rows, because each post is followed by its audio rows in the
        // adapter.
        waitFor(() -> ((MainAdapter) list.getAdapter()).items.stream().filter(o -> o instanceof VKPost).count() == 48);
    }

    @Test
    public void newAppNamedByServerReplacesMainPage() throws Exception {
        // A "new_app" entry in the seed names the package that the notice offers to install.
        serve(seed().put("new_app", "example.player.next"), "target/seed-new-app.json");

        BaseActivity activity = signIn();
        click(activity, "Хорошо");
        shows(activity, NewAppPage.class, "Установить");
        // Only one fragment exists, so the notice replaced the main page instead of stacking on
        // top of it.
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        click(activity, "Установить");
        Intent market = shadowOf(activity).getNextStartedActivity();
        // The install button opens the market details URI for the package the server named.
        assertEquals("market://details?id=example.player.next", market.getDataString());
    }

    @Test
    public void searchMatchesTitlesArtistsAlbumsAndOwnersIgnoringCase() throws Exception {
        MainAdapter adapter = new MainAdapter();
        VKAudio audio = VKAudio.newInstance(new JSONObject("{\"id\":1,\"owner_id\":5,\"artist\":\"Северный ветер\",\"title\":\"Огни\",\"duration\":9,\"date\":1,\"url\":\"\"}"));
        VKAlbum album = new VKAlbum("Ветреный день", 3);
        VKOwner owner = VKOwner.parse(new JSONObject("{\"id\":7,\"first_name\":\"Ветер\",\"last_name\":\"Юга\"}"));
        VKPost post = VKPost.parse(new JSONObject("{\"id\":2,\"owner_id\":5,\"date\":1}"));
        // One item of each kind, plus a plain string that no query should match.
        adapter.addItems(new ArrayList<Object>(Arrays.asList(audio, album, owner, post, "ADS")));

        // "ВЕТ" matches the audio's artist, the album's title and the owner's first name, but not
        // the post or the string.
        assertFalse(adapter.search("ВЕТ"));
        assertEquals(Arrays.asList(audio, album, owner), adapter.search);
        assertEquals(3, adapter.getItemCount());
        assertFalse(adapter.search("огни"));
        assertEquals(Arrays.<Object>asList(audio), adapter.search);
        // The string row doesn't match even its own text. The call returns true here, when nothing
        // is left, and false above, when matches were found.
        assertTrue(adapter.search("ADS"));
        assertEquals(0, adapter.getItemCount());
        // An empty query restores all five items in their original order, so index 3 is still the
        // post.
        assertFalse(adapter.search(""));
        assertEquals(5, adapter.getItemCount());
        assertSame(post, adapter.getItem(3));
    }

    @Test
    public void ownerAudioWithoutAlbumsLeadsWithWallAndIsEmptyWithoutAudios() throws Exception {
        VKApi.instance().setLogin("vktoken1001", 1001);
        // For an owner with audios but no albums, the list starts with the wall row and then the
        // audios.
        assertEquals(Arrays.asList("Стена", "Перекрёсток", "Железный конь"), titles(VKApi.instance().getOwnerAudio(-2001, 0)));
        // An owner without audios gives an empty array, not even a wall row.
        assertEquals(0, VKApi.instance().getOwnerAudio(1004, 0).length());
    }

    private static ArrayList<String> titles(JSONArray array) throws Exception {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) titles.add(array.getJSONObject(i).getString("title"));
        return titles;
    }

    /**
     * Waits until the top page is of the kind, shows the text and no longer the gone one, if
     * given; gives everything it shows.
     */
    private static ArrayList<String> shows(final Activity activity, final Class<?> kind, final String text, final String... gone) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment page = top(activity);
                // Only gone[0] is checked. Any further names in gone are ignored.
                return kind.isInstance(page) && page.getView() != null && find(page.getView(), text) != null
                        && (gone.length == 0 || find(page.getView(), gone[0]) == null);
            }
        });
        // The texts are read again after the wait, in view order, so callers can check positions.
        return texts(top(activity).getView());
    }

    /** Taps a row of the main page, waits for the list it opens to show the text, then goes back. */
    private static ArrayList<String> open(Activity activity, String row, String text) throws Exception {
        press(find(top(activity).getView(), row), false);
        ArrayList<String> shown = shows(activity, ListPage.class, text);
        // The list page shows the tapped row's title, so the right list was opened.
        assertTrue(shown.contains(row));
        activity.onBackPressed();
        // Waiting for the row on the main page makes sure the next step taps a loaded main page.
        shows(activity, MainPage.class, row);
        return shown;
    }

    private static JSONObject seed() throws Exception {
        // The path is relative to the working directory, and the file is decoded as UTF-8.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), "UTF-8"));
    }

    /** Starts the stand-in server on the given seed and points the app at it. */
    private static void serve(JSONObject seed, String file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(seed.toString().getBytes("UTF-8"));
        out.close();
        // The server is started on the written file, so the seed has to be written and closed
        // first.
        Harness.startServer(file);
        // commit() writes synchronously, so the new base_url is saved before the method returns.
        Application.context.getSharedPreferences("vk_2", 0).edit().putString("base_url", Harness.base + "/method/").commit();
    }
}
