/*
 * Checks ItemView, the details screen of one book: the text it builds from a stored book, its
 * rating and cover, its edit and plus buttons, and the arrows that step between books. Books are
 * written with the createNote overload that also takes created and updated times. ItemView is
 * reached either by clicking a row in Main or by an intent that carries the row id under "_id".
 * The arrow test stores a sort preference first, because stepping follows that order and wraps at
 * both ends.
 */
package com.syviza.bookfree;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemViewTest extends AppTest {

    /** A stored book, as a restore would store it (created and updated times in seconds). */
    private static long book(String name, String author, float rating, String barcode, String cover) {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        long id = db.createNote(name, name, 10, rating, 1500000000, 1600000000, "Spice", 2,
                barcode, "Ann", author, 2, "Den", cover);
        db.close();
        return id;
    }

    /**
     * Row 0 is Main's heading, so the first book sits at row 1.
     */
    private static ItemView open(Main main, int row) {
        ListView list = main.findViewById(R.id.listv);
        shadowOf(list).performItemClick(row);
        return next(main, ItemView.class);
    }

    /** The Intent that Main sends for a book row. */
    private static Intent viewing(long id) {
        return new Intent(RuntimeEnvironment.getApplication(), ItemView.class).putExtra("_id", id);
    }

    @Test
    public void bookRowOpensItsDetails() {
        book("Dune", "Frank Herbert", 4, "9780261102217", "");
        ItemView view = open(start(Main.class), 1);
        assertEquals("Dune", text(view, R.id.view_title));
        assertEquals("\nBy Frank Herbert\nCategory: Science Fiction\nRead 2 times\nLoaned to: Ann"
                + "\nFormat: Paperback\nISBN/Barcode: 9780261102217\nLocation: Den\n\nSpice", text(view, R.id.view_main));
        String footer = text(view, R.id.view_footer);
        // The day and clock time are left as patterns, because they depend on the time zone the
        // test runs in.
        assertTrue(footer, footer.matches("_+\nCreated on Jul \\d+, 2017 .+\nLast updated Sep \\d+, 2020 .+"));
        assertEquals(4, ((RatingBar) view.findViewById(R.id.view_ratingbar)).getRating(), 0);
        // No cover URL is stored, so the cover is fetched by barcode.
        waitFor(() -> loaded("http://bookthumbs.example/book/thumbs/9780261102217.jpg"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.thumbnail).getVisibility());

        click(view, R.id.edit);
        assertEquals("Dune", text(next(view, ItemEdit.class), R.id.name));
        // plus counts a read, taking the stored count from 2 to 3, and finishes the screen; a new
        // ItemView on the same intent shows the new count.
        click(view, R.id.plus);
        assertTrue(view.isFinishing());
        view = start(ItemView.class, view.getIntent());
        assertTrue(text(view, R.id.view_main).contains("\nRead 3 times\n"));
    }

    @Test
    public void coverUrlComesFirstAndABarcodeWithoutCoverHidesIt() {
        String cover = "http://covers.example/book/thumbs/9780451524935.jpg";
        // Book A has a barcode and a cover URL, and the URL is what loads; book B's barcode has no
        // cover, and its thumbnail ends up hidden.
        long withUrl = book("A", "", 0, "9780307277671", cover);
        long none = book("B", "", 0, "9789990000435", "");
        ItemView view = start(ItemView.class, viewing(withUrl));
        waitFor(() -> loaded(cover));
        assertEquals(View.VISIBLE, view.findViewById(R.id.thumbnail).getVisibility());
        ItemView other = start(ItemView.class, viewing(none));
        waitFor(() -> other.findViewById(R.id.thumbnail).getVisibility() == View.GONE);
    }

    @Test
    public void arrowsWrapInTheSavedSortOrder() {
        // Sort 1 orders by author, as the steps show: Alice (Beta), Bob (Gamma), then Carol
        // (Alpha).
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("sort", 1).commit();
        book("Alpha", "Carol", 0, "", "");
        book("Beta", "Alice", 0, "", "");
        book("Gamma", "Bob", 0, "", "");
        ItemView view = open(start(Main.class), 1);
        assertEquals("Beta", text(view, R.id.view_title));
        // Left from the first book wraps to the last one, and right from the last wraps back to
        // the first.
        click(view, R.id.left_arrow);
        ItemView last = next(view, ItemView.class);
        assertEquals("Alpha", text(last, R.id.view_title));
        click(last, R.id.right_arrow);
        ItemView first = next(last, ItemView.class);
        assertEquals("Beta", text(first, R.id.view_title));
        click(first, R.id.right_arrow);
        assertEquals("Gamma", text(next(first, ItemView.class), R.id.view_title));
    }
}
