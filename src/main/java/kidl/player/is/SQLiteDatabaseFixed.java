/*
 * Wraps one app-wide SQLite database behind a lazily created singleton and reopens it on demand
 * through checkOpen before each operation. The insert, replace and update helpers swallow errors
 * and return 0, while the query and delete helpers let exceptions through. A single transaction
 * flag ties startTransaction, endTransaction and close together. Starting while a transaction is
 * open first commits and closes the old one, and close commits any open transaction before
 * closing.
 */
package kidl.player.is;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteDatabaseFixed {
    /**
     * volatile lets the double-checked locking in instance() see only a fully constructed object.
     */
    private static volatile SQLiteDatabaseFixed Instance = null;
    private SQLiteDatabase db = null;
    private boolean isTransaction;

    /**
     * Opens the database at once, so Application.context must already be set when the first
     * instance is built.
     */
    public SQLiteDatabaseFixed() {
        isTransaction = false;
        checkOpen();
    }

    /**
     * Locks only while no instance exists, and rechecks inside the lock so two racing threads
     * still create just one.
     */
    public static SQLiteDatabaseFixed instance() {
        SQLiteDatabaseFixed localInstance = Instance;
        if (localInstance == null) {
            synchronized (SQLiteDatabaseFixed.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    localInstance = new SQLiteDatabaseFixed();
                    Instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    public Cursor rawQuery(String inquiry) {
        checkOpen();
        return db.rawQuery(inquiry, null);
    }

    public Cursor rawQuery(String inquiry, String[] params) {
        checkOpen();
        return db.rawQuery(inquiry, params);
    }

    public Cursor query(String table, String[] values, String where, String[] params, String sort) {
        checkOpen();
        return db.query(table, values, where, params, null, null, sort);
    }

    public void startTransaction() {
        if (isTransaction) {
            endTransaction();
            close();
        }
        isTransaction = true;
        checkOpen();
        try {
            // Failure to begin is ignored, but isTransaction stays true, so a later close or start
            // still calls endTransaction.
            db.beginTransactionNonExclusive();
        } catch (Throwable e) {
        }
    }

    /**
     * Always marks the transaction successful before ending it, so every transaction started here
     * commits.
     */
    public void endTransaction() {
        isTransaction = false;
        checkOpen();
        try {
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Throwable e) {
        }
    }

    public long insert(String table, ContentValues values) {
        long rowId = 0L;
        try {
            checkOpen();
            // Uses replace, so a row that clashes with an existing unique key replaces it instead
            // of failing; this behaves exactly like replace below.
            rowId = db.replace(table, null, values);
            return rowId;
        } catch (Throwable e) {
            return rowId;
        }
    }

    public long delete(String table, String where, String[] params) {
        checkOpen();
        return db.delete(table, where, params);
    }

    public long delete(String table) {
        checkOpen();
        return db.delete(table, null, null);
    }

    public long replace(String table, ContentValues values) {
        long rowId = 0L;
        try {
            checkOpen();
            rowId = db.replace(table, null, values);
            return rowId;
        } catch (Throwable e) {
            return rowId;
        }
    }

    public long update(String table, ContentValues values, String where, String[] params) {
        long count = 0L;
        try {
            checkOpen();
            // Returns the number of rows changed, or 0 when the update throws.
            count = db.update(table, values, where, params);
            return count;
        } catch (Throwable e) {
            return count;
        }
    }

    public void close() {
        try {
            // Commits an open transaction before closing, so pending writes are kept.
            if (isTransaction) {
                endTransaction();
                isTransaction = false;
            }
            if (db != null) {
                db.close();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * A missing or closed handle is reopened through a new helper, so close() is not final and the
     * next call reopens the database.
     */
    private void checkOpen() {
        if (db == null || !db.isOpen()) {
            db = new SQLHelper(Application.context).getWritableDatabase();
        }
    }

    private class SQLHelper extends SQLiteOpenHelper {
        public SQLHelper(Context context) {
            // Database file "db" at schema version 3; onUpgrade is empty, so an older file keeps
            // its existing tables unchanged.
            super(context, "db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each table stores a JSON blob; lists and files also key rows by item_id text, and
            // files keeps a path and a unix_time.
            db.execSQL("create table owners (owner_id integer primary key autoincrement, json blob);");
            db.execSQL("create table lists (_id integer primary key autoincrement, json blob, list_id text, item_id text);");
            db.execSQL("create table files (_id integer primary key autoincrement, json blob, item_id text, file text, unix_time integer);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
