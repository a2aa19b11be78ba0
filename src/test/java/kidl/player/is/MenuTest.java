/*
 * Robolectric tests that drive the menu tab of the main page on a 360×720 dp screen. Each test
 * starts from menu(), then taps rows and waits through shows() until the top page has the expected
 * fragment class and shows the given texts. The navigation helpers build on each other: visit()
 * calls open(), which taps and then calls shows(), and then back(), which presses back and waits
 * until the top page changes. The phone list tests register Media under the "media" authority,
 * fill it through addToMediaStore, and then answer the app's own storage request with
 * grantStorage, so that request has to come first.
 */
package kidl.player.is;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import kidl.player.is.fragments.ChatsPage;
import kidl.player.is.fragments.ListPage;
import kidl.player.is.fragments.MainPage;
import kidl.player.is.fragments.Page;
import kidl.player.is.fragments.SearchPage;
import kidl.player.is.fragments.SettingsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static kidl.player.is.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class MenuTest {

    @Test
    public void menuEntriesOpenTheirPages() throws Exception {
        // Each later step starts from the menu page that menu() leaves on top, and every visit
        // returns to it.
        BaseActivity activity = menu();
        visit(activity, "Популярные", ListPage.class, "Популярные", "Зимняя сказка", "Вечерний чай");
        visit(activity, "Рекомендации", ListPage.class, "Рекомендации", "Летний дождь", "Белые ночи");
        // The friends page is kept so that back() can return to it after a friend's list, and not
        // to the menu.
        Page friends = open(activity, "Друзья", ListPage.class, "Друзья", "Мария Смирнова", "Ольга Новикова");
        visit(activity, "Мария Смирнова", ListPage.class, "Мария Смирнова", "Летний дождь", "Белые ночи");
        // A friend with one track and no audio post still shows that track.
        visit(activity, "Алексей Козлов", ListPage.class, "Алексей Козлов", "Стальной рассвет");
        // back() waits until the top page is no longer the friends page, which is what brings the
        // menu back for the next row.
        back(activity, friends);
        visit(activity, "Группы", ListPage.class, "Группы", "Рок каждый день", "Новая волна");
        visit(activity, "Общие чаты", ChatsPage.class, "Общие чаты", "Войти");
        visit(activity, "Настройки", SettingsPage.class, "Настройки");
        // No texts are given, so only the page class is checked.
        visit(activity, "Поиск", SearchPage.class);

        // The host's media store holds a song, a clip too short to count and a file since deleted.
        File song = new File(activity.getFilesDir(), "song.mp3");
        // createNewFile returns false if the file already exists, so the assertion guarantees a
        // real file at the path that two of the rows point to.
        assertTrue(song.createNewFile());
        // The provider is created under the authority "media", which MediaStore content URIs use,
        // so inserts through the content resolver land in its tables.
        Robolectric.buildContentProvider(Media.class).create("media");
        // 215400 ms is 3 min 35.4 s. The third row below differs from this one only by a path that
        // has no file behind it.
        addToMediaStore(activity, "Своя песня", song.getPath(), 215400);
        addToMediaStore(activity, "Звонок", song.getPath(), 15000);
        addToMediaStore(activity, "Удалённая", song.getPath() + ".gone", 215400);
        // The tap makes the app ask for storage access, and grantStorage waits for that request
        // before it answers.
        tap(find(top(activity).getView(), "С телефона"));
        grantStorage(activity, PackageManager.PERMISSION_GRANTED);
        // The row is null because the tap already happened before the permission answer; open()
        // only waits for the list.
        Page phone = open(activity, null, ListPage.class, "С телефона", "Своя песня");
        assertFalse(texts(phone.getView()).contains("Звонок"));
        assertFalse(texts(phone.getView()).contains("Удалённая"));
    }

    @Test
    public void searchListsResultsOrSaysEmpty() throws Exception {
        BaseActivity activity = menu();
        Page search = open(activity, "Поиск", SearchPage.class);
        // submit() fills the query field and fires the IME search action, as the keyboard's search
        // key would.
        submit(search, "северный ветер");
        shows(activity, SearchPage.class, "Огни города", "Дорога домой", "Перекрёсток");
        // A main page title must not leak into the results.
        assertFalse(texts(search.getView()).contains("Вечерний чай"));
        submit(search, "нет такой песни");
        // A query with no hits shows the empty list marker.
        shows(activity, SearchPage.class, "Список пуст");
        // The earlier results are gone, so the second search replaced the list instead of
        // appending to it.
        assertFalse(texts(search.getView()).contains("Огни города"));
    }

    /** Typing in the bar filters the loaded rows, a tap takes the filtered row, submit searches. */
    @Test
    public void barSearchFiltersRowsAndSubmitSearches() throws Exception {
        BaseActivity activity = menu();
        Page main = top(activity);
        // Clicking the collapsed search button expands the SearchView, so its query field is shown
        // and takes text.
        searchView(main).findViewById(R.id.search_button).performClick();
        query(main).setText("настр");
        // Typing alone filters the loaded rows: the wait ends once the rows that don't match
        // "настр" are gone.
        waitFor(() -> !texts(main.getView()).contains("Популярные"));
        tap(find(main.getView(), "Настройки"));
        // Back returns from the settings page to the main page, whose search bar the next steps
        // reuse.
        back(activity, shows(activity, SettingsPage.class, "Настройки"));

        query(main).setText("Огни");
        // The search action, unlike typing, opens the search page.
        query(main).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Page search = shows(activity, SearchPage.class, "Огни города");
        // The search page's own bar carries over the submitted query.
        assertEquals("Огни", query(search).getText().toString());
    }

    @Test
    public void deniedStorageOpensNoPhoneList() throws Exception {
        BaseActivity activity = menu();
        tap(find(top(activity).getView(), "С телефона"));
        // With every requested permission denied, the app shows a toast instead of opening a list.
        grantStorage(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Разрешите доступ к файлам", ShadowToast.getTextOfLatestToast());
        // The main page stays on top: no list page was pushed.
        assertTrue(top(activity) instanceof MainPage);
    }

    /** Signs in and picks the bottom bar's menu tab. */
    private static BaseActivity menu() throws Exception {
        // signIn() lands on the main page, whose first tab is "Моя музыка".
        BaseActivity activity = signIn();
        shows(activity, MainPage.class, "Моя музыка");
        // The bottom bar cell is clicked directly, with no tap helper.
        cell(activity, "Меню").performClick();
        shows(activity, MainPage.class, "Меню", "Популярные", "Настройки");
        return activity;
    }

    /** Waits until the top page is of the type and shows all the texts. */
    private static Page shows(final Activity activity, final Class<?> type, final String... texts) throws Exception {
        // The view is checked for null because a fragment can be on top before its view exists,
        // and texts() needs that view.
        waitFor(() -> type.isInstance(top(activity)) && top(activity).getView() != null
                && texts(top(activity).getView()).containsAll(Arrays.asList(texts)));
        // top() is read again after the wait, so the page that met the condition is the one
        // returned.
        return top(activity);
    }

    /** Taps the row with the text (none: already tapped) and checks the page it opens. */
    private static Page open(Activity activity, String row, Class<?> type, String... texts) throws Exception {
        if (row != null) tap(find(top(activity).getView(), row));
        return shows(activity, type, texts);
    }

    /** Opens the row's page, checks it and goes back. */
    private static void visit(Activity activity, String row, Class<?> type, String... texts) throws Exception {
        back(activity, open(activity, row, type, texts));
    }

    private static void back(Activity activity, Page page) throws Exception {
        activity.onBackPressed();
        // The wait compares fragment instances, so a page of the same class that replaces this one
        // still ends the wait.
        waitFor(() -> top(activity) != page);
    }

    private static SearchView searchView(Page page) {
        // The search view is looked up as the action_search item inside the page's own view, so
        // each page gets its own bar.
        return page.getView().findViewById(R.id.action_search);
    }

    private static TextView query(Page page) {
        // search_src_text is the query EditText inside the support SearchView.
        return searchView(page).findViewById(R.id.search_src_text);
    }

    private static void submit(Page page, String text) {
        query(page).setText(text);
        query(page).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The host's answer to the storage request the app made. */
    private static void grantStorage(Activity activity, int result) throws Exception {
        // The wait ends only once the app has made a permission request, which the tap on "С
        // телефона" triggers.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Only a grant marks the permissions as held in the shadow application. On denial they
        // stay ungranted, so any later check by the app agrees with the callback.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(asked);
        int[] results = new int[asked.length];
        // Every requested permission gets the same answer, however many were asked for.
        Arrays.fill(results, result);
        // The answer goes back through the activity's callback with request code 1.
        activity.onRequestPermissionsResult(1, asked, results);
    }

    private static void addToMediaStore(Activity activity, String title, String path, long duration) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.ARTIST, "Я");
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.DATE_ADDED, 1718000000);
        // All rows are flagged as music, so they differ only by title, path and duration.
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // The resolver routes this URI through the "media" authority to Media.insert.
        activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The host's media store: an audio table for each volume (external, internal). */
    public static class Media extends ContentProvider {
        /**
         * The database is in memory, so each provider instance starts empty and nothing is written
         * to disk.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Each table is named after a volume, so the first path segment of a MediaStore URI
            // ("external" for EXTERNAL_CONTENT_URI) is the table name.
            for (String volume : new String[]{"external", "internal"})
                db.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY, artist TEXT, title TEXT, _data TEXT,"
                        + " duration INTEGER, album TEXT, date_added INTEGER, is_music INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection, arguments and order go to SQLite unchanged. There is no
            // grouping, and an unknown volume segment names a table that doesn't exist.
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned URI ends in the new row id. SQLiteDatabase.insert gives -1 when the
            // insert fails, and that value is appended as is.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Update and delete change no rows and report 0.
         */
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
