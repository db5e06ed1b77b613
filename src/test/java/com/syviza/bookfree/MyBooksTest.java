/*
 * Covers Main, the list of the user's books. It checks adding a book through ItemEdit, filling a
 * new book from a scanned barcode, the text and icon of each row, and the intro row of an empty
 * list. It also checks what tapping the heading, a book row or the header view opens. Row 0 is a
 * heading with the count and sort order, and is blank when there are no books; books follow from
 * row 1. Books are written straight to DbAdapter, so each test controls exactly which details a
 * row can show.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyBooksTest extends AppTest {

    /**
     * Only name, category, author, borrower, location, read count and note vary; the name is
     * passed twice, and every book gets the same third-from-last argument.
     */
    private static void book(String name, int category, String author, String loaned, String location, int read, String note) {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        db.createNote(name, name, category, 0, note, read, "", loaned, author, 3, location, "");
        db.close();
    }

    private static View row(Main main, int position) {
        ListView list = main.findViewById(R.id.listv);
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(Main main, int position) {
        shadowOf((ListView) main.findViewById(R.id.listv)).performItemClick(position);
    }

    @Test
    public void addedBookIsListedWithItsDetails() {
        Main main = start(Main.class);
        click(main, R.id.fab);
        ItemEdit edit = next(main, ItemEdit.class);
        type(edit, R.id.name, "The Hobbit");
        type(edit, R.id.author, "J.R.R. Tolkien");
        type(edit, R.id.loaned, "Sam");
        ((RatingBar) edit.findViewById(R.id.ratingbar)).setRating(4);
        click(edit, R.id.confirm);
        assertEquals("Your book has been saved", text(edit, R.id.status));
        // A saved new book leaves ItemEdit open, so the test finishes it and hands Main a
        // cancelled result, after which Main's list holds the book.
        edit.finish();
        shadowOf(main).receiveResult(edit.getIntent(), Activity.RESULT_CANCELED, null);

        assertEquals("1 book, sorted by Title", shown(row(main, 0)).trim());
        View row = row(main, 1);
        assertTrue(shown(row), shown(row).startsWith("The Hobbit\nBy J.R.R. Tolkien. Loaned to Sam."));
        RatingBar stars = row.findViewById(R.id.list_ratingbar);
        assertTrue(stars.getVisibility() == View.VISIBLE && stars.getRating() == 4);
    }

    @Test
    public void scanFillsANewBookFromTheServer() {
        // The scan result is delivered through installScanner and scanned; the lookup runs
        // asynchronously, so the test waits for a name before checking the fields.
        installScanner();
        ItemEdit edit = start(ItemEdit.class);
        click(edit, R.id.btn_barcode);
        scanned(edit, "9780261102217");
        waitFor(() -> text(edit, R.id.name).length() > 0);
        assertEquals("Book found", text(edit, R.id.msg_barcode));
        assertEquals("The Hobbit", text(edit, R.id.name));
        assertEquals("J.R.R. Tolkien", text(edit, R.id.author));
        assertEquals("Fantasy", ((Spinner) edit.findViewById(R.id.category)).getSelectedItem());
        waitFor(() -> loaded("http://covers.example/book/thumbs/9780261102217.jpg"));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.thumbnail).getVisibility());
    }

    @Test
    public void rowsShowEachDetailAndCutALongNote() {
        // A's note is cut after its first 45 characters and followed by two dots. B shows only its
        // read count. C's location given as the string "null" and its read count of -1 add no
        // detail, leaving only its note.
        book("A", 1, "Tolkien", "Sam", "Shelf 2", 5, "Signed by the author at the reading in Oxford in 1937, with a map");
        book("B", 0, "", "", "", 1, "");
        book("C", 0, "", "", "null", -1, "Short note");
        Main main = start(Main.class);
        assertEquals("3 books, sorted by Title", shown(row(main, 0)).trim());
        assertEquals("A\nFantasy. By Tolkien. Loaned to Sam. Location: Shelf 2. Read 5 times. \n"
                + "Signed by the author at the reading in Oxford..\n", shown(row(main, 1)));
        assertEquals("B\nRead 1 time.\n", shown(row(main, 2)));
        assertEquals("C\nShort note\n", shown(row(main, 3)));
        ImageView format = row(main, 1).findViewById(R.id.icon);
        assertEquals(R.drawable.list_icon3, shadowOf(format.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void emptyListShowsAnIntroRowThatLikeTheLogoOpensANewBook() {
        Main main = start(Main.class);
        // With no books, the heading row is blank and row 1 is the intro text; both that row and
        // the header view open a new ItemEdit.
        assertEquals("", shown(row(main, 0)).trim());
        assertTrue(shown(row(main, 1)).startsWith("Track your book collection"));
        tap(main, 1);
        next(main, ItemEdit.class);
        click(main, R.id.header);
        next(main, ItemEdit.class);
    }

    @Test
    public void headerOpensStatsAndABookRowItsBookStillSelectedOnResume() {
        // Fifteen books named Book 10 to Book 24, whose two-digit numbers sort the same as text,
        // so row 4 is Book 13.
        for (int i = 10; i < 25; i++)
            book("Book " + i, 0, "", "", "", 0, "");
        // Built through an ActivityController, so the same Main can be paused and resumed later.
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
        Main main = screen.get();
        // Tapping row 0, the heading, opens Stats.
        tap(main, 0);
        next(main, Stats.class);
        tap(main, 4);
        assertEquals("Book 13", text(next(main, ItemView.class), R.id.view_title));
        // After a pause and resume, the list scrolls back until the tapped row is the first one
        // visible.
        screen.pause().resume();
        waitFor(() -> ((ListView) main.findViewById(R.id.listv)).getFirstVisiblePosition() == 4);
    }
}
