/*
 * Checks the queries and writes of DbAdapter and WishDb directly, without screens. Each test
 * creates rows, reads them back through a cursor and flattens it with rows() into one string, so a
 * single assertEquals checks both order and values. Stamps that the app writes itself are compared
 * with now() in seconds, allowing five seconds of slack.
 */
package com.syviza.bookfree;

import android.database.Cursor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DbTest extends AppTest {

    /** The rows of a cursor, "," between rows and ":" between the given columns (all if none). */
    private static String rows(Cursor c, int... cols) {
        // When column indices are given, only those are read, in that order: cols {1} over two
        // rows gives "A,B", and no cols gives every column joined by ":". The cursor is closed at
        // the end and can't be read again.
        StringBuilder all = new StringBuilder();
        while (c.moveToNext()) {
            if (all.length() > 0)
                all.append(',');
            int n = cols.length > 0 ? cols.length : c.getColumnCount();
            for (int i = 0; i < n; i++)
                all.append(i > 0 ? ":" : "").append(c.getString(cols.length > 0 ? cols[i] : i));
        }
        c.close();
        return all.toString();
    }

    private static DbAdapter db() {
        return new DbAdapter(RuntimeEnvironment.getApplication()).open();
    }

    private static long now() {
        // Seconds, the unit the stamps are compared in below.
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void sortOrdersFollowTheSortPrefsAndSearchFindsNameOrAuthor() {
        DbAdapter db = db();
        db.createNote("banana", "p1", 1, 3f, 300, 300, "", 0, "", "", "Zed", 0, "", "");
        db.createNote("Apple", "p2", 1, 5f, 100, 100, "", 0, "", "", "mark", 0, "", "");
        db.createNote("Cherry", "p3", 1, 1f, 200, 200, "", 0, "", "", "Adams", 0, "", "");
        db.createNote("At Swim-Two-Birds", "p4", 1, 0f, 50, 50, "", 0, "", "", "Flann O'Brien", 0, "", "");
        db.createNote("100% Pure", "p5", 1, 0f, 40, 40, "", 0, "", "", "Ann", 0, "", "");

        // Title, Author, Rating, Date Added, in any case
        assertEquals("100% Pure,Apple,At Swim-Two-Birds,banana,Cherry", rows(db.getItemsSorted(0), 1));
        // Author order ignores case: Adams, Ann, Flann O'Brien, mark, Zed; a case-sensitive sort
        // would put Zed before mark.
        assertEquals("Cherry,100% Pure,At Swim-Two-Birds,Apple,banana", rows(db.getItemsSorted(1), 1));
        // Rating runs from high to low, 5, 3, 1, then the two books rated 0 in title order.
        assertEquals("Apple,banana,Cherry,100% Pure,At Swim-Two-Birds", rows(db.getItemsSorted(2), 1));
        // Date Added runs from newest: 300, 200, 100, 50, 40.
        assertEquals("banana,Cherry,Apple,At Swim-Two-Birds,100% Pure", rows(db.getItemsSorted(3), 1));
        assertEquals(rows(db.getItemsSorted(0)), rows(db.getItemsAsc()));

        // Search matches anywhere in the name or the author and ignores case: ANA is found in
        // banana, MaRk matches the author mark.
        assertEquals("banana", rows(db.getItemsSearch("ANA"), 1));
        assertEquals("Apple", rows(db.getItemsSearch("MaRk"), 1));
        // The apostrophe is matched as itself, and % below finds only 100% Pure rather than every
        // book, so it is not treated as a wildcard.
        assertEquals("At Swim-Two-Birds", rows(db.getItemsSearch("o'brien"), 1));
        assertEquals("100% Pure", rows(db.getItemsSearch("%"), 1));
        assertEquals("", rows(db.getItemsSearch("Tolkien")));
        db.close();
    }

    /** Five books over two categories, three formats, two locations (and none), two loaned. */
    private static DbAdapter shelf() {
        // A, C and D share format 1, and A, C and D hold non-zero values in the int after the note
        // (2, 5, 1); C's borrower and D's location are null.
        DbAdapter db = db();
        db.createNote("A", "a", 2, 4f, "", 2, "", "Sam", "", 1, "Shelf", "");
        db.createNote("B", "b", 2, 0f, "", 0, "", "", "", 3, "Shelf", "");
        db.createNote("C", "c", 1, 2f, "", 5, "", null, "", 1, "", "");
        db.createNote("D", "d", 2, 5f, "", 1, "", "Ann", "", 1, null, "");
        db.createNote("E", "e", 1, 0f, "", 0, "", "", "", 2, "Attic", "");
        return db;
    }

    @Test
    public void filtersSelectByLoanedLocationCategoryAndFormat() {
        DbAdapter db = shelf();
        // A book counts as loaned only when its borrower is not empty: C's is null and B's and E's
        // are empty, so only A and D.
        assertEquals("A,D", rows(db.getItemsLoaned(), 1));
        assertEquals("A,B", rows(db.getItemsLocation("Shelf"), 1));
        // The empty location matches both the empty string (C) and null (D).
        assertEquals("C,D", rows(db.getItemsLocation(""), 1));
        assertEquals("A,B,D", rows(db.getItemsCategory("2"), 1));
        assertEquals("A,C,D", rows(db.getItemsFormat("1"), 1));
        assertEquals("A,D", rows(db.getItemsCategoryFormat("2", "1"), 1));

        Cursor locations = db.getLocations();
        assertTrue(locations.getColumnIndex("_id") >= 0);
        // Each non-empty location is listed once, sorted, with the _id column that a CursorAdapter
        // needs.
        assertEquals("Attic,Shelf", rows(locations, locations.getColumnIndexOrThrow("location")));
        db.close();
    }

    @Test
    public void statsQueriesCountAndGroupTheBooks() {
        DbAdapter db = shelf();
        assertEquals("5", rows(db.getCount()));
        Cursor average = db.getAverage();
        average.moveToFirst();
        // Only ratings above 0 count: (4 + 2 + 5) / 3 = 11/3, leaving out B and E.
        assertEquals(11 / 3.0, average.getDouble(0), 1e-6); // unrated books left out
        average.close();
        assertEquals("A:Sam,D:Ann", rows(db.getLoaned()));
        // Ordered by the int after the note, descending: C 5, A 2, D 1; only the start is checked
        // because B and E tie at 0.
        assertTrue(rows(db.getRead()).startsWith("C:5,A:2,D:1"));
        // Category with its book count, largest first: category 2 holds A, B and D, category 1
        // holds C and E.
        assertEquals("2:3,1:2", rows(db.getTop()));
        // Each row is the average rating, then the category, with unrated books left out: category
        // 1 has only C's 2, and category 2 gives (4 + 5) / 2 = 4.5.
        assertEquals("2:1,4.5:2", rows(db.getCategoryAverage()));
        assertEquals("1:3,2:1,3:1", rows(db.getFormat()));
        // Location with its count, most first; the empty and null locations of C and D are not
        // listed.
        assertEquals("Shelf:2,Attic:1", rows(db.getLocation()));
        db.close();
    }

    @Test
    public void editsStampTheUpdateAndRestoreCreatesOrUpdatesByPuid() {
        DbAdapter db = db();
        // An unknown puid reads as last update 0.
        assertEquals(0, db.lastUpdated("978-dune"));
        long id = db.createNote("Dune", "978-dune", 3, 4.5f, 1000, 2000, "note", 2, "9780441013593",
                "Bob", "Herbert", 1, "Shelf", "dune.jpg");
        // The form with 14 arguments stores the given creation and update times, 1000 and 2000, as
        // they are.
        assertEquals(id + ":Dune:978-dune:3:4.5:1000:2000:note:2:9780441013593:Bob:Herbert:1:Shelf:dune.jpg",
                rows(db.fetchNote(id)));
        assertEquals(2000, db.lastUpdated("978-dune"));

        // a newer backup of the same puid changes the book and keeps its creation date
        assertTrue(db.updateNote("978-dune", 3000, "Dune Messiah", 4, 3f, "n2", 1, "978", "", "Frank Herbert", 2, "Attic", ""));
        // The update by puid writes the given 3000 and keeps date_created at 1000; the location is
        // stored in column text1.
        Cursor c = db.fetchNote(id);
        c.moveToFirst();
        assertEquals("Dune Messiah", c.getString(c.getColumnIndexOrThrow("name")));
        assertEquals("Frank Herbert", c.getString(c.getColumnIndexOrThrow("author")));
        assertEquals("Attic", c.getString(c.getColumnIndexOrThrow("text1")));
        assertEquals(1000, c.getInt(c.getColumnIndexOrThrow("date_created")));
        c.close();
        assertEquals(3000, db.lastUpdated("978-dune"));
        assertEquals("1", rows(db.getCount()));
        // The count by barcode matches the ISBN, which is now 978 after the update.
        assertEquals("1", rows(db.getCountBarcode("978")));

        // edits by the app stamp last_update now
        assertTrue(db.updateNote(id, "Dune", 4, 3f, "n3", 1, "978", "", "Herbert", 2, "Attic", ""));
        // The update by row id takes no time argument and stamps the current time, so the check
        // allows five seconds.
        assertTrue(db.lastUpdated("978-dune") >= now() - 5);
        // Column 5, date_created, is still 1000, and column 7 holds the new note.
        assertEquals("1000:n3", rows(db.fetchNote(id), 5, 7));
        // Sets the stamp back to 3000 so that the next check proves updateQty stamps it again.
        db.updateNote("978-dune", 3000, "Dune", 4, 3f, "n3", 1, "978", "", "Herbert", 2, "Attic", "");
        assertTrue(db.updateQty(id, 7));
        assertTrue(db.lastUpdated("978-dune") >= now() - 5);
        assertEquals("7", rows(db.fetchNote(id), 8));

        // The form with 12 arguments takes no dates, so both come from the clock and are equal.
        long added = db.createNote("Emma", "p-emma", 0, 0f, "", 0, "", "", "Austen", 0, "", "");
        c = db.fetchNote(added);
        c.moveToFirst();
        assertTrue(c.getLong(5) >= now() - 5);
        assertEquals(c.getLong(5), c.getLong(6));
        c.close();

        assertTrue(db.deleteNote(id));
        assertEquals("", rows(db.fetchNote(id)));
        // Once the book is deleted, its puid reads as 0 again.
        assertEquals(0, db.lastUpdated("978-dune"));
        assertEquals("Emma", rows(db.getItemsSorted(0), 1));
        db.close();
    }

    @Test
    public void wishListStoresSortsAndRestoresByPuid() {
        WishDb db = new WishDb(RuntimeEnvironment.getApplication()).open();
        db.createNote("beta", "w1", 1, 0f, "", "111", "Zed", "");
        long id = db.createNote("Alpha", "w2", 2, 3f, "n", "222", "Ann", "http://c/a.jpg");
        // Title sort ignores case, so Alpha comes before beta.
        assertEquals("Alpha,beta", rows(db.getItemsSorted(0), 1));
        assertEquals("2", rows(db.getCount()));

        assertTrue(db.updateNote(id, "Alpha 2", 3, 4f, "n2", "333", "Bo", "u"));
        assertTrue(db.lastUpdated("w2") >= now() - 5);
        // Columns 5 and 6 hold the dates and are skipped, since the update stamped the current
        // time.
        assertEquals(id + ":Alpha 2:w2:3:4:n2:333:Bo:u", rows(db.fetchNote(id), 0, 1, 2, 3, 4, 7, 8, 9, 10));

        // restore: unknown puid is created with the backup's dates, a known one updated
        assertEquals(0, db.lastUpdated("w3"));
        // The form with 10 arguments keeps the backup's dates, 500 and 600.
        long restored = db.createNote("Gamma", "w3", 1, 2f, 500, 600, "x", "444", "Cy", "");
        assertEquals(600, db.lastUpdated("w3"));
        assertTrue(db.updateNote("w3", 700, "Gamma 2", 1, 2f, "y", "444", "Cy", "v"));
        assertEquals(700, db.lastUpdated("w3"));
        // The update by puid kept date_created at 500 and wrote 700 as the last update.
        assertEquals("Gamma 2:500:700:y:v", rows(db.fetchNote(restored), 1, 5, 6, 7, 10));

        assertTrue(db.deleteNote(id));
        // A second delete of the same id finds no row and returns false.
        assertFalse(db.deleteNote(id));
        assertEquals("beta,Gamma 2", rows(db.getItemsAsc(), 1));
        db.close();
    }
}
