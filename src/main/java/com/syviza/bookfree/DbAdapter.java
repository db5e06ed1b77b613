package com.syviza.bookfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The My Books store: one "books" table. The constructor only keeps the context, because Backup
 * and Restore build one in a field initialiser, before the Activity has a context of its own;
 * open() opens the database and close() closes it.
 *
 * Every item query returns all the columns in the order of ALL_COLUMNS, and the callers read
 * them by position: 0 _id, 1 name, 2 puid, 3 category, 4 rating, 5 date_created, 6 last_update,
 * 7 note, 8 read, 9 barcode, 10 loaned, 11 author, 12 int1 (format), 13 text1 (location),
 * 14 text2 (cover URL). Times are seconds since 1970. Values always go in as parameters.
 */
public class DbAdapter {

    private static final String DATABASE_NAME = "books";
    private static final String DATABASE_TABLE = "books";
    private static final int DATABASE_VERSION = 1;

    private static final String KEY_ROWID = "_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_PUID = "puid";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_RATING = "rating";
    private static final String KEY_DATE_CREATED = "date_created";
    private static final String KEY_LAST_UPDATE = "last_update";
    private static final String KEY_NOTE = "note";
    private static final String KEY_READ = "read";
    private static final String KEY_BARCODE = "barcode";
    private static final String KEY_LOANED = "loaned";
    private static final String KEY_AUTHOR = "author";
    private static final String KEY_INT1 = "int1";
    private static final String KEY_TEXT1 = "text1";
    private static final String KEY_TEXT2 = "text2";

    private static final String[] ALL_COLUMNS = new String[] {
            KEY_ROWID, KEY_NAME, KEY_PUID, KEY_CATEGORY, KEY_RATING, KEY_DATE_CREATED,
            KEY_LAST_UPDATE, KEY_NOTE, KEY_READ, KEY_BARCODE, KEY_LOANED, KEY_AUTHOR, KEY_INT1,
            KEY_TEXT1, KEY_TEXT2 };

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
            + KEY_READ + " integer, "
            + KEY_BARCODE + " text, "
            + KEY_LOANED + " text, "
            + KEY_AUTHOR + " text, "
            + KEY_INT1 + " integer, "
            + KEY_TEXT1 + " text, "
            + KEY_TEXT2 + " text);";

    // Sort orders by index of the sort_prefs array: Title, Author, Rating, Date Added. Each ends
    // on the row id, so ItemView's previous/next walk sees the same order as Main. WishDb's
    // table has the same columns and uses them too.
    static final String[] SORT_ORDERS = new String[] {
            KEY_NAME + " collate nocase, " + KEY_ROWID,
            KEY_AUTHOR + " collate nocase, " + KEY_NAME + " collate nocase, " + KEY_ROWID,
            KEY_RATING + " desc, " + KEY_NAME + " collate nocase, " + KEY_ROWID,
            KEY_DATE_CREATED + " desc, " + KEY_ROWID + " desc" };

    private static final String ORDER_BY_NAME = SORT_ORDERS[0];

    // A location counts as stored when it is not null, not blank and not the text "null", which
    // the list screens also treat as no location.
    private static final String HAS_LOCATION = KEY_TEXT1 + " is not null and trim(" + KEY_TEXT1
            + ") <> '' and " + KEY_TEXT1 + " <> 'null'";

    private static final String HAS_LOANED = KEY_LOANED + " is not null and trim(" + KEY_LOANED
            + ") <> ''";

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
    public DbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Opens the database, creating it on first use.
     *
     * @return this, so a call can be chained
     * @throws SQLException if the database can be neither opened nor created
     */
    public DbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // Null is bound as an empty string: SQLite bind arguments may not be null.
    private static String arg(String value) {
        return value == null ? "" : value;
    }

    private Cursor items(String selection, String[] selectionArgs, String orderBy) {
        return mDb.query(DATABASE_TABLE, ALL_COLUMNS, selection, selectionArgs, null, null,
                orderBy);
    }

    /**
     * One row, column 0: the number of books.
     */
    public Cursor getCount() {
        return mDb.rawQuery("select count(*) from " + DATABASE_TABLE, null);
    }

    /**
     * One row, column 0: the number of books with that barcode.
     */
    public Cursor getCountBarcode(String barcode) {
        return mDb.rawQuery("select count(*) from " + DATABASE_TABLE + " where " + KEY_BARCODE
                + " = ?", new String[] { arg(barcode) });
    }

    /**
     * Every book, ordered by the sort_prefs entry at that index: 0 Title, 1 Author, 2 Rating
     * (highest first), 3 Date Added (newest first). Any other index sorts by title.
     */
    public Cursor getItemsSorted(int sort) {
        String orderBy = (sort >= 0 && sort < SORT_ORDERS.length) ? SORT_ORDERS[sort]
                : ORDER_BY_NAME;
        return items(null, null, orderBy);
    }

    /**
     * Every book by name.
     */
    public Cursor getItemsAsc() {
        return items(null, null, ORDER_BY_NAME);
    }

    /**
     * Every book, in the order they were added.
     */
    public Cursor getItems() {
        return items(null, null, KEY_ROWID);
    }

    /**
     * Books whose name or author contains the text, in any case. The text is matched as it is:
     * % and _ in it are not wildcards.
     */
    public Cursor getItemsSearch(String text) {
        String pattern = "%" + arg(text).replace("\\", "\\\\").replace("%", "\\%")
                .replace("_", "\\_") + "%";
        return items(KEY_NAME + " like ? escape '\\' or " + KEY_AUTHOR + " like ? escape '\\'",
                new String[] { pattern, pattern }, ORDER_BY_NAME);
    }

    /**
     * Books with that barcode.
     */
    public Cursor getItemsBarcode(String barcode) {
        return items(KEY_BARCODE + " = ?", new String[] { arg(barcode) }, ORDER_BY_NAME);
    }

    /**
     * Books loaned to someone.
     */
    public Cursor getItemsLoaned() {
        return items(HAS_LOANED, null, ORDER_BY_NAME);
    }

    /**
     * Books at that location; an empty (or null) location gives the books with none.
     */
    public Cursor getItemsLocation(String location) {
        if (location == null || location.trim().equals("")) {
            return items("not (" + HAS_LOCATION + ")", null, ORDER_BY_NAME);
        }
        return items(KEY_TEXT1 + " = ?", new String[] { location }, ORDER_BY_NAME);
    }

    /**
     * Books in that category, given as its index in the categories array ("2").
     */
    public Cursor getItemsCategory(String category) {
        return items(KEY_CATEGORY + " = ?", new String[] { arg(category) }, ORDER_BY_NAME);
    }

    /**
     * Books of that format, given as its index in the formats array ("1").
     */
    public Cursor getItemsFormat(String format) {
        return items(KEY_INT1 + " = ?", new String[] { arg(format) }, ORDER_BY_NAME);
    }

    /**
     * Books in that category and of that format, both given as array indexes.
     */
    public Cursor getItemsCategoryFormat(String category, String format) {
        return items(KEY_CATEGORY + " = ? and " + KEY_INT1 + " = ?",
                new String[] { arg(category), arg(format) }, ORDER_BY_NAME);
    }

    /**
     * One row per distinct stored location, with the columns _id and location, by name.
     */
    public Cursor getLocations() {
        return mDb.rawQuery("select min(" + KEY_ROWID + ") as _id, " + KEY_TEXT1
                + " as location from " + DATABASE_TABLE + " where " + HAS_LOCATION
                + " group by " + KEY_TEXT1 + " order by " + KEY_TEXT1 + " collate nocase", null);
    }

    /**
     * Adds a book, stamping date_created and last_update now.
     *
     * @return the new row id, or -1 on failure
     */
    public long createNote(String name, String puid, int category, float rating, String note,
            int read, String barcode, String loaned, String author, int int1, String text1,
            String text2) {
        int now = (int) now();
        return createNote(name, puid, category, rating, now, now, note, read, barcode, loaned,
                author, int1, text1, text2);
    }

    /**
     * Adds a book from a backup, keeping its dates.
     *
     * @return the new row id, or -1 on failure
     */
    public long createNote(String name, String puid, int category, float rating, int dateCreated,
            int lastUpdate, String note, int read, String barcode, String loaned, String author,
            int int1, String text1, String text2) {
        ContentValues initialValues = values(name, category, rating, note, read, barcode, loaned,
                author, int1, text1, text2);
        initialValues.put(KEY_PUID, puid);
        initialValues.put(KEY_DATE_CREATED, dateCreated);
        initialValues.put(KEY_LAST_UPDATE, lastUpdate);
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Changes a book, stamping last_update now.
     *
     * @return true if a row was changed
     */
    public boolean updateNote(long rowId, String name, int category, float rating, String note,
            int read, String barcode, String loaned, String author, int int1, String text1,
            String text2) {
        ContentValues args = values(name, category, rating, note, read, barcode, loaned, author,
                int1, text1, text2);
        args.put(KEY_LAST_UPDATE, now());
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + " = ?",
                new String[] { Long.toString(rowId) }) > 0;
    }

    /**
     * Changes the book with that puid from a backup, setting last_update to the backup's.
     *
     * @return true if a row was changed
     */
    public boolean updateNote(String puid, int lastUpdate, String name, int category, float rating,
            String note, int read, String barcode, String loaned, String author, int int1,
            String text1, String text2) {
        ContentValues args = values(name, category, rating, note, read, barcode, loaned, author,
                int1, text1, text2);
        args.put(KEY_LAST_UPDATE, lastUpdate);
        return mDb.update(DATABASE_TABLE, args, KEY_PUID + " = ?", new String[] { arg(puid) }) > 0;
    }

    private static ContentValues values(String name, int category, float rating, String note,
            int read, String barcode, String loaned, String author, int int1, String text1,
            String text2) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_CATEGORY, category);
        values.put(KEY_RATING, rating);
        values.put(KEY_NOTE, note);
        values.put(KEY_READ, read);
        values.put(KEY_BARCODE, barcode);
        values.put(KEY_LOANED, loaned);
        values.put(KEY_AUTHOR, author);
        values.put(KEY_INT1, int1);
        values.put(KEY_TEXT1, text1);
        values.put(KEY_TEXT2, text2);
        return values;
    }

    /**
     * Sets how many times a book was read, stamping last_update now.
     *
     * @return true if a row was changed
     */
    public boolean updateQty(long rowId, int read) {
        ContentValues args = new ContentValues();
        args.put(KEY_READ, read);
        args.put(KEY_LAST_UPDATE, now());
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + " = ?",
                new String[] { Long.toString(rowId) }) > 0;
    }

    /**
     * @return true if a row was deleted
     */
    public boolean deleteNote(long rowId) {
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + " = ?",
                new String[] { Long.toString(rowId) }) > 0;
    }

    /**
     * The book with that row id (no row when there is none).
     */
    public Cursor fetchNote(long rowId) {
        return items(KEY_ROWID + " = ?", new String[] { Long.toString(rowId) }, null);
    }

    /**
     * The last_update of the book with that puid, or 0 when there is none.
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

    /**
     * One row, column 0: the average of the ratings given (ratings above 0).
     */
    public Cursor getAverage() {
        return mDb.rawQuery("select avg(" + KEY_RATING + ") from " + DATABASE_TABLE + " where "
                + KEY_RATING + " > 0", null);
    }

    /**
     * name, loaned for the books loaned to someone.
     */
    public Cursor getLoaned() {
        return mDb.query(DATABASE_TABLE, new String[] { KEY_NAME, KEY_LOANED }, HAS_LOANED, null,
                null, null, ORDER_BY_NAME);
    }

    /**
     * name, read for the books read at least once, most read first.
     */
    public Cursor getRead() {
        return mDb.query(DATABASE_TABLE, new String[] { KEY_NAME, KEY_READ }, KEY_READ + " > 0",
                null, null, null, KEY_READ + " desc, " + ORDER_BY_NAME);
    }

    /**
     * category, count: the number of books in each category, largest first.
     */
    public Cursor getTop() {
        return mDb.rawQuery("select " + KEY_CATEGORY + ", count(*) as count from "
                + DATABASE_TABLE + " group by " + KEY_CATEGORY + " order by count desc, "
                + KEY_CATEGORY, null);
    }

    /**
     * average, category: the average of the ratings given (above 0) in each category.
     */
    public Cursor getCategoryAverage() {
        return mDb.rawQuery("select avg(" + KEY_RATING + ") as average, " + KEY_CATEGORY
                + " from " + DATABASE_TABLE + " where " + KEY_RATING + " > 0 group by "
                + KEY_CATEGORY + " order by " + KEY_CATEGORY, null);
    }

    /**
     * int1, count: the number of books of each format, largest first.
     */
    public Cursor getFormat() {
        return mDb.rawQuery("select " + KEY_INT1 + ", count(*) as count from " + DATABASE_TABLE
                + " group by " + KEY_INT1 + " order by count desc, " + KEY_INT1, null);
    }

    /**
     * location, count: the number of books at each stored location, largest first. Books with
     * no location are left out, so location is never null.
     */
    public Cursor getLocation() {
        return mDb.rawQuery("select " + KEY_TEXT1 + " as location, count(*) as count from "
                + DATABASE_TABLE + " where " + HAS_LOCATION + " group by " + KEY_TEXT1
                + " order by count desc, " + KEY_TEXT1 + " collate nocase", null);
    }
}
