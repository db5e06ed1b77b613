package com.syviza.bookfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The Wish List store: one "wish" table. Like DbAdapter, the constructor only keeps the context;
 * open() opens the database and close() closes it.
 *
 * Every item query returns all the columns in the order of ALL_COLUMNS, and the callers read
 * them by position: 0 _id, 1 name, 2 puid, 3 category, 4 rating, 5 date_created, 6 last_update,
 * 7 note, 8 barcode, 9 author, 10 text2 (cover URL). Times are seconds since 1970. Values always
 * go in as parameters.
 */
public class WishDb {

    private static final String DATABASE_NAME = "wishlist";
    private static final String DATABASE_TABLE = "wish";
    private static final int DATABASE_VERSION = 1;

    private static final String KEY_ROWID = "_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_PUID = "puid";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_RATING = "rating";
    private static final String KEY_DATE_CREATED = "date_created";
    private static final String KEY_LAST_UPDATE = "last_update";
    private static final String KEY_NOTE = "note";
    private static final String KEY_BARCODE = "barcode";
    private static final String KEY_AUTHOR = "author";
    private static final String KEY_TEXT2 = "text2";

    private static final String[] ALL_COLUMNS = new String[] {
            KEY_ROWID, KEY_NAME, KEY_PUID, KEY_CATEGORY, KEY_RATING, KEY_DATE_CREATED,
            KEY_LAST_UPDATE, KEY_NOTE, KEY_BARCODE, KEY_AUTHOR, KEY_TEXT2 };

    private static final String DATABASE_CREATE =
            "create table " + DATABASE_TABLE + " ("
            + KEY_ROWID + " integer primary key autoincrement, "
            + KEY_NAME + " text not null, "
            + KEY_PUID + " text, "
            + KEY_CATEGORY + " integer, "
            + KEY_RATING + " real, "
            + KEY_DATE_CREATED + " integer, "
            + KEY_LAST_UPDATE + " integer, "
            + KEY_NOTE + " text, "
            + KEY_BARCODE + " text, "
            + KEY_AUTHOR + " text, "
            + KEY_TEXT2 + " text);";

    // Sort orders by index of the sort_prefs array, as for My Books.
    private static final String[] SORT_ORDERS = DbAdapter.SORT_ORDERS;

    private static final String ORDER_BY_NAME = SORT_ORDERS[0];

    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 is the first schema, so there is nothing to migrate yet.
        }
    }

    /**
     * Only keeps the context; nothing is opened until open().
     */
    public WishDb(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Opens the database, creating it on first use.
     *
     * @return this, so a call can be chained
     * @throws SQLException if the database can be neither opened nor created
     */
    public WishDb open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    private Cursor items(String selection, String[] selectionArgs, String orderBy) {
        return mDb.query(DATABASE_TABLE, ALL_COLUMNS, selection, selectionArgs, null, null,
                orderBy);
    }

    /**
     * One row, column 0: the number of wish list books.
     */
    public Cursor getCount() {
        return mDb.rawQuery("select count(*) from " + DATABASE_TABLE, null);
    }

    /**
     * Every wish list book by name.
     */
    public Cursor getItemsAsc() {
        return items(null, null, ORDER_BY_NAME);
    }

    /**
     * Every wish list book, ordered by the sort_prefs entry at that index: 0 Title, 1 Author,
     * 2 Rating (highest first), 3 Date Added (newest first). Any other index sorts by title.
     */
    public Cursor getItemsSorted(int sort) {
        String orderBy = (sort >= 0 && sort < SORT_ORDERS.length) ? SORT_ORDERS[sort]
                : ORDER_BY_NAME;
        return items(null, null, orderBy);
    }

    /**
     * Adds a wish list book, stamping date_created and last_update now.
     *
     * @return the new row id, or -1 on failure
     */
    public long createNote(String name, String puid, int category, float rating, String note,
            String barcode, String author, String text2) {
        int now = (int) DbAdapter.now();
        return createNote(name, puid, category, rating, now, now, note, barcode, author, text2);
    }

    /**
     * Adds a wish list book from a backup, keeping its dates.
     *
     * @return the new row id, or -1 on failure
     */
    public long createNote(String name, String puid, int category, float rating, int dateCreated,
            int lastUpdate, String note, String barcode, String author, String text2) {
        ContentValues initialValues = values(name, category, rating, note, barcode, author, text2);
        initialValues.put(KEY_PUID, puid);
        initialValues.put(KEY_DATE_CREATED, dateCreated);
        initialValues.put(KEY_LAST_UPDATE, lastUpdate);
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Changes a wish list book, stamping last_update now.
     *
     * @return true if a row was changed
     */
    public boolean updateNote(long rowId, String name, int category, float rating, String note,
            String barcode, String author, String text2) {
        ContentValues args = values(name, category, rating, note, barcode, author, text2);
        args.put(KEY_LAST_UPDATE, DbAdapter.now());
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + " = ?",
                new String[] { Long.toString(rowId) }) > 0;
    }

    /**
     * Changes the wish list book with that puid from a backup, setting last_update to the
     * backup's.
     *
     * @return true if a row was changed
     */
    public boolean updateNote(String puid, int lastUpdate, String name, int category, float rating,
            String note, String barcode, String author, String text2) {
        ContentValues args = values(name, category, rating, note, barcode, author, text2);
        args.put(KEY_LAST_UPDATE, lastUpdate);
        return mDb.update(DATABASE_TABLE, args, KEY_PUID + " = ?",
                new String[] { puid == null ? "" : puid }) > 0;
    }

    private static ContentValues values(String name, int category, float rating, String note,
            String barcode, String author, String text2) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_CATEGORY, category);
        values.put(KEY_RATING, rating);
        values.put(KEY_NOTE, note);
        values.put(KEY_BARCODE, barcode);
        values.put(KEY_AUTHOR, author);
        values.put(KEY_TEXT2, text2);
        return values;
    }

    /**
     * @return true if a row was deleted
     */
    public boolean deleteNote(long rowId) {
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + " = ?",
                new String[] { Long.toString(rowId) }) > 0;
    }

    /**
     * The wish list book with that row id (no row when there is none).
     */
    public Cursor fetchNote(long rowId) {
        return items(KEY_ROWID + " = ?", new String[] { Long.toString(rowId) }, null);
    }

    /**
     * The last_update of the wish list book with that puid, or 0 when there is none.
     */
    public int lastUpdated(String puid) {
        if (puid == null) {
            return 0;
        }
        Cursor cursor = mDb.query(DATABASE_TABLE, new String[] { KEY_LAST_UPDATE },
                KEY_PUID + " = ?", new String[] { puid }, null, null, KEY_LAST_UPDATE + " desc",
                "1");
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
