/*
 * Robolectric tests cover track downloads. Tapping a row's download button queues the track and
 * asks the system to start VKDownloader. Robolectric does not start services on its own, so
 * startDownloader takes the last start request and runs one start command on a service built from
 * it. Results are read from the saved-file records (getFiles(-1)), the file on disk, and the
 * downloads cell's badge. The badge shows the queue count while work is pending and no text once
 * the queue is empty. The tests cover the permission flow, the chosen folder and its fallbacks, a
 * refreshed address, similar names, deletion, and a documents folder that refuses writes.
 */
package kidl.player.is;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import kidl.player.is.api.VKDownloader;
import kidl.player.is.api.VKStorage;
import kidl.player.is.api.models.VKAudio;
import kidl.player.is.views.AudioItemView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static kidl.player.is.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Downloads: the service the app asks for is started as Android would, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void trackDownloadsIntoChosenFolderAndIsListedAsSaved() throws Exception {
        BaseActivity activity = signIn();
        // A folder inside the app's files directory, so writing it does not depend on external
        // storage.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Chosen");
        folder.mkdirs();
        AppSettings.instance().setFolder(folder.getPath());
        AudioItemView row = row(activity, "Вечерний чай");
        row.download.performClick();
        // Progress shows as soon as the button is pressed, before the permission is settled.
        assertEquals(View.VISIBLE, row.downloadProgress.getVisibility());
        // The app asks for the storage permission; the user grants it.
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // Robolectric shows no permission dialog, so the grant is set and then handed to the
        // activity by hand with request code 1.
        activity.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{PERMISSION_GRANTED});
        startDownloader();
        // The badge reads 1 while the single track is queued.
        assertEquals(Arrays.asList("1"), texts(cell(activity, "Скачанное")));
        finished(activity);
        JSONObject record = VKStorage.getInstance().getFiles(-1).getJSONObject(0);
        File file = new File(record.getString("file"));
        assertEquals(folder, file.getParentFile());
        // The saved file must hold the server's full 800,000 bytes for this track.
        assertEquals(50 * 16000, file.length());

        // Waiting for a track that was never downloaded to vanish shows that the tab now lists
        // only saved tracks.
        cell(activity, "Скачанное").performClick();
        waitFor(() -> find(activity.getWindow().getDecorView(), "Зимняя сказка") == null);
        AudioItemView saved = row(activity, "Вечерний чай");
        // The saved state is shown by the very same shared drawable instance.
        assertSame(AudioItemView.savedIcon, saved.download.getDrawable());
        // A saved track asks before it is downloaded again; "Да" fetches it anew over a damaged copy.
        new FileOutputStream(file).close();
        saved.download.performClick();
        click(activity, "Да");
        startDownloader();
        // Done once the file is back to full length and the queue is empty.
        waitFor(() -> file.length() == 50 * 16000 && texts(cell(activity, "Скачанное")).isEmpty());
        // Downloading again replaces the record instead of adding a second one.
        assertEquals(1, VKStorage.getInstance().getFiles(-1).length());
        assertSame(AudioItemView.savedIcon, row(activity, "Вечерний чай").download.getDrawable());
    }

    @Test
    public void permissionRefusedInServiceIsNotAskedAgain() throws Exception {
        // With the permission already granted when the button is pressed, the activity does not
        // ask, so the question comes from the service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        BaseActivity activity = signIn();
        row(activity, "Вечерний чай").download.performClick();
        // The permission is gone when the service starts; it asks, and the user refuses.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
        startDownloader();
        activity.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{PERMISSION_DENIED});
        assertEquals("Нужно разрешить доступ к файлам", ShadowToast.getTextOfLatestToast());
        // The refused download is dropped, which leaves the badge empty.
        waitFor(() -> texts(cell(activity, "Скачанное")).isEmpty());
    }

    @Test
    public void unwritableFolderFallsBackToVkMusic() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        BaseActivity activity = signIn();
        // A folder the app can read but not write.
        AppSettings.instance().setFolder("/proc");
        // External storage reports mounted, so the fallback folder under it can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        download(activity, "Вечерний чай");
        File file = savedFile();
        // The file lands in "VK Music" under external storage instead of the setting.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "VK Music"), file.getParentFile());
        assertEquals(50 * 16000, file.length());
    }

    @Test
    public void expiredAddressIsRefreshedBeforeDownload() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        BaseActivity activity = signIn();
        download(activity, "Зимняя сказка");
        JSONObject record = VKStorage.getInstance().getFiles(-1).getJSONObject(0);
        // The record keeps the refreshed address, not the one the track was listed with.
        assertEquals(base + "/audio/6.mp3", record.getString("url"));
        // 24 × 16000 = 384,000 bytes come from the refreshed address.
        assertEquals(24 * 16000, new File(record.getString("file")).length());
    }

    @Test
    public void tracksWithLikeNamesKeepTheirOwnFiles() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        BaseActivity activity = signIn();
        download(activity, "Вечерний чай");
        File first = savedFile();
        // Its name shares the first 24 characters, "Тихая гавань - Вечерний ", with the saved track.
        VKDownloader.add(VKAudio.parse("{'id':9,'owner_id':1001,'artist':'Тихая гавань','title':'Вечерний чай (live)',"
                + "'duration':31,'date':1,'url':'" + base + "/audio/4.mp3'}"));
        // The added track needs its own service start, just like a button press.
        startDownloader();
        waitFor(() -> VKStorage.getInstance().getFiles(-1).length() == 2 && texts(cell(activity, "Скачанное")).isEmpty());
        // The first file keeps its 800,000 bytes, so the second track wrote a separate file.
        assertEquals(50 * 16000, first.length());
    }

    @Test
    public void downloadedFileIsDeleted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        BaseActivity activity = signIn();
        download(activity, "Вечерний чай");
        File file = savedFile();
        cell(activity, "Скачанное").performClick();
        waitFor(() -> find(activity.getWindow().getDecorView(), "Зимняя сказка") == null);
        // The long press opens the saved row's menu.
        press(row(activity, "Вечерний чай"), true);
        View item = find(screen(activity), "Удалить mp3 файл");
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The menu's listener is driven through the list with the item's own position, as a tap on
        // it would be.
        menu.performItemClick(item, menu.getPositionForView(item), 0);
        // The empty-list text shows once the only saved track is gone.
        waitFor(() -> find(activity.getWindow().getDecorView(), "Список пуст") != null);
        assertFalse(file.exists());
        assertEquals(0, VKStorage.getInstance().getFiles(-1).length());
    }

    /** The system's documents provider: it creates the file, then refuses the write. */
    public static class RefusingDocuments extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, Uri.parse("content://docs.example/tree/m/document/m%2Fa.mp3"));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            // Every open fails with a SecurityException, so creation succeeds but the write does
            // not.
            throw new SecurityException("Permission Denial: writing " + uri + " requires android.permission.MANAGE_DOCUMENTS");
        }

        /**
         * The remaining operations only return neutral values. The test needs only call and
         * openFile.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void refusedDocumentFolderOpensFolderPicker() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        BaseActivity activity = signIn();
        // Registers the provider under the authority named in the folder setting.
        Robolectric.setupContentProvider(RefusingDocuments.class, "docs.example");
        AppSettings.instance().setFolder("content://docs.example/tree/m");
        row(activity, "Вечерний чай").download.performClick();
        startDownloader();
        // Waits until the app has started an activity for a result and has dropped the download.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null && texts(cell(activity, "Скачанное")).isEmpty());
        // The activity started for a result is the folder picker.
        assertEquals(DirActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("Нажмите \"Выбрать\" и попробуйте скачать ещё раз", ShadowToast.getTextOfLatestToast());
    }

    private static AudioItemView row(BaseActivity activity, String title) throws Exception {
        waitFor(() -> find(activity.getWindow().getDecorView(), title) != null);
        View view = find(activity.getWindow().getDecorView(), title);
        while (!(view instanceof AudioItemView)) view = (View) view.getParent();
        return (AudioItemView) view;
    }

    /** Waits until the track is recorded and the queue count has gone from the downloads tab. */
    private static void finished(BaseActivity activity) throws Exception {
        // The single record and the empty badge together mean the service has stored the file and
        // cleared its queue.
        waitFor(() -> VKStorage.getInstance().getFiles(-1).length() == 1 && texts(cell(activity, "Скачанное")).isEmpty());
    }

    /** Starts the download service the app asked for, as Android would. */
    private static void startDownloader() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Start id 1 with no flags, as a first start of the service.
        Robolectric.buildService(VKDownloader.class, intent).create().startCommand(0, 1);
    }

    private static void download(BaseActivity activity, String title) throws Exception {
        row(activity, title).download.performClick();
        startDownloader();
        finished(activity);
    }

    /** The file of the first saved record. */
    private static File savedFile() throws Exception {
        return new File(VKStorage.getInstance().getFiles(-1).getJSONObject(0).getString("file"));
    }
}
