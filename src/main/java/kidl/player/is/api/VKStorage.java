/*
 * Caches app data in three SQLite tables through SQLiteDatabaseFixed. files holds records of saved
 * audio with their path and save time, lists holds JSON items grouped by a list id, and owners
 * holds owner JSON with its owner_id. deleteFile, addOwners and getOwners are posted to the
 * QueueThread, while addFile, getFiles, getList and setList run on the caller's thread. Each
 * database operation gets the database from SQLiteDatabaseFixed.instance() and closes it at the
 * end, swallowing errors, so a failed read returns whatever it had collected.
 */
package kidl.player.is.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import kidl.player.is.AppCenter;
import kidl.player.is.Application;
import kidl.player.is.Helper;
import kidl.player.is.QueueThread;
import kidl.player.is.SQLiteDatabaseFixed;
import kidl.player.is.UI;
import kidl.player.is.api.models.VKAudio;
import kidl.player.is.api.models.VKModel;
import kidl.player.is.api.models.VKOwner;

import org.json.JSONArray;
import org.json.JSONObject;

public class VKStorage {
    public final static String LIST_WALL = "wall";
    public final static String LIST_ALBUM = "album";
    public final static String LIST_FEED = "feed";

    /**
     * Work posted by deleteFile, addOwners and getOwners runs here, off the caller's thread.
     */
    private QueueThread thread = new QueueThread("VKStorage");

    /**
     * Removes a saved track from disk, from Application's in-memory registry and from the files
     * table. It then asks the UI to refresh that track's row and the API views.
     */
    public void deleteFile(final VKAudio audio) {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                File file = new File(audio.file);
                boolean isDeleted = file.delete();

                Application.deleteAudio(audio.getItemId());

                SQLiteDatabaseFixed db = null;
                try {
                    db = SQLiteDatabaseFixed.instance();

                    // Rows are removed both by item id and by path, so a row that records the same
                    // file under another id is also dropped.
                    db.delete("files", "item_id = ?", new String[]{String.valueOf(audio.getItemId())});
                    db.delete("files", "file = ?", new String[]{String.valueOf(audio.file)});
                } catch (Throwable ignore) {

                }

                // The database is closed even when a delete threw.
                if (db != null) {
                    db.close();
                }

                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, audio.getItemId());
                        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_API);
                    }
                });

                // The toast appears only when the file itself was removed, though the rows are
                // cleared either way.
                if (isDeleted) {
                    UI.msg("Файл удален");
                }
            }
        });
    }

    /**
     * Registers the track in memory and stores it, on the caller's thread. Deleting by item_id
     * first keeps at most one row per track, so re-adding refreshes its json, path and unix_time.
     */
    public void addFile(VKAudio audio) {
        Log.e("VKDownloader", "ADD_FILE: " + audio);
        Application.addFile(audio);

        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.instance();

            db.delete("files", "item_id = ?", new String[]{String.valueOf(audio.getItemId())});

            ContentValues cv = new ContentValues();
            // json holds the string form of the VKAudio, which getFiles parses back as a
            // JSONObject.
            cv.put("json", String.valueOf(audio));
            cv.put("item_id", audio.getItemId());
            cv.put("file", String.valueOf(audio.file));
            cv.put("unix_time", Helper.getUnix());

            db.insert("files", cv);
        } catch (Throwable ignore) {

        }

        if (db != null) {
            db.close();
        }
    }

    /**
     * Returns saved tracks as JSON, ordered by unix_time ascending. An offset of -1 returns every
     * row; any other value returns a page of 20, so offset 40 gives the 41st to 60th rows. Rows
     * whose json fails to parse are logged and skipped.
     */
    public JSONArray getFiles(int offset) {
        JSONArray array = new JSONArray();

        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.instance();

            Cursor cursor;
            if (offset == -1) {
                cursor = db.query("files", new String[]{"json"}, null, null, "unix_time");
            } else {
                // The page is requested by appending LIMIT and OFFSET to the orderBy text.
                cursor = db.query("files", new String[]{"json"}, null, null, "unix_time LIMIT 20 OFFSET " + offset);
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int jsonColumn = cursor.getColumnIndex("json");
                    do {
                        try {
                            array.put(new JSONObject(cursor.getString(jsonColumn)));
                        } catch (Throwable e) {
                            Log.e("GetFiles", "error:" + e);
                        }
                    } while (cursor.moveToNext());
                }
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Throwable e) {
            Log.e("GetFiles", "error:" + e);
        }

        if (db != null) {
            db.close();
        }

        Log.e("GetFiles", "array:" + array);

        return array;
    }

    /**
     * Returns the cached items of one list in the order the query yields them. An unknown list_id
     * or a failure gives an empty or partial array.
     */
    public JSONArray getList(String list_id) {
        JSONArray array = new JSONArray();

        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.instance();

            Cursor cursor = db.query("lists", new String[]{"json"}, "list_id = ?", new String[]{String.valueOf(list_id)}, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int jsonColumn = cursor.getColumnIndex("json");
                    do {
                        try {
                            array.put(new JSONObject(cursor.getString(jsonColumn)));
                        } catch (Throwable ignore) {

                        }
                    } while (cursor.moveToNext());
                }
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Throwable ignore) {

        }

        if (db != null) {
            db.close();
        }

        return array;
    }

    /**
     * Replaces the cached items of list_id. The old rows are deleted before the transaction
     * starts, and each item is inserted inside it. An item that fails is skipped, and the rest
     * still go in.
     */
    public void setList(String list_id, JSONArray items) {
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.instance();

            db.delete("lists", "list_id = ?", new String[]{list_id});

            db.startTransaction();
            for (int i = 0; i < items.length(); i++) {
                try {
                    JSONObject item = items.getJSONObject(i);

                    ContentValues cv = new ContentValues();
                    cv.put("list_id", list_id);
                    cv.put("json", String.valueOf(item));
                    // item_id comes from VKModel.getId on the raw JSON.
                    cv.put("item_id", VKModel.getId(item));

                    db.insert("lists", cv);
                } catch (Throwable ignore) {

                }
            }
            db.endTransaction();
        } catch (Throwable ignore) {

        }

        if (db != null) {
            db.close();
        }
    }

    /**
     * Key for an owner's list; for example, listName(5) gives "list5".
     */
    public static String listName(int owner_id) {
        return "list" + owner_id;
    }

    /**
     * Prefixes the list id; for example, listName("wall", -7) gives "walllist-7".
     */
    public static String listName(String list_id, int owner_id) {
        return list_id + "list" + owner_id;
    }

    /**
     * Writes each owner with replace on the queue thread, inside one transaction.
     */
    public void addOwners(final ArrayList<VKOwner> owners) {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed db = null;
                try {
                    db = SQLiteDatabaseFixed.instance();

                    db.startTransaction();
                    // One ContentValues is reused across owners, since both of its keys are
                    // overwritten on every pass.
                    ContentValues cv = new ContentValues();
                    for (VKOwner owner : owners) {
                        cv.put("json", String.valueOf(owner));
                        cv.put("owner_id", owner.id);

                        db.replace("owners", cv);
                    }
                    db.endTransaction();
                } catch (Throwable ignore) {

                }

                if (db != null) {
                    db.close();
                }
            }
        });
    }

    /**
     * Feeds cached owners into VKApi on the queue thread. A row that fails to parse is skipped,
     * and the later rows are still loaded.
     */
    public void getOwners() {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed db = null;
                try {
                    db = SQLiteDatabaseFixed.instance();

                    // There is no selection and no order, so every cached owner row is pushed.
                    Cursor cursor = db.query("owners", new String[]{"json"}, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int jsonColumn = cursor.getColumnIndex("json");
                            do {
                                try {
                                    VKApi.instance().pushOwner(VKOwner.parse(new JSONObject(cursor.getString(jsonColumn))));
                                } catch (Throwable ignore) {

                                }
                            } while (cursor.moveToNext());
                        }
                    }

                    // The cursor is closed after the loop, and the database below is closed even
                    // if the query threw.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                } catch (Throwable ignore) {

                }

                if (db != null) {
                    db.close();
                }
            }
        });
    }

    private static volatile VKStorage Instance = null;

    /**
     * Lazily created singleton with the same double-checked locking as VKPlayer.
     */
    public static VKStorage getInstance() {
        VKStorage localInstance = Instance;
        if (localInstance == null) {
            synchronized (VKStorage.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new VKStorage();
                }
            }
        }

        return localInstance;
    }
}
