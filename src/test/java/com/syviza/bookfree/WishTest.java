package com.syviza.bookfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WishTest extends AppTest {

    private static final String INTRO = "Keep track of your wish list of books";

    private static void wish(String name, String author, int category, String note) {
        WishDb db = new WishDb(RuntimeEnvironment.getApplication()).open();
        db.createNote(name, name, category, 3f, note, "", author, "");
        db.close();
    }

    /** What the wish list shows at that position (0 is the count header). */
    private static String row(Wishlist screen, int position) {
        ListView list = screen.findViewById(R.id.listv);
        return shown(list.getAdapter().getView(position, null, list));
    }

    private static WishEdit open(Wishlist screen, int position) {
        ListView list = screen.findViewById(R.id.listv);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return next(screen, WishEdit.class);
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wishListCountsListsAndOpensBooks() {
        Main main = start(Main.class);
        click(main, R.id.tab4);
        Wishlist screen = next(main, Wishlist.class);
        assertEquals("\n", row(screen, 0));
        assertTrue(row(screen, 1).startsWith(INTRO));
        WishEdit first = open(screen, 1);
        assertEquals("Add Wish List Book", text(first, R.id.header));

        wish("Dune", "Frank Herbert", 10, "A desert planet, a noble family and the spice that everyone in the galaxy wants.");
        wish("Emma", "", 0, "");
        shadowOf(screen).receiveResult(first.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("2 books\n", row(screen, 0));
        assertEquals("Dune\nScience Fiction By Frank Herbert. \nA desert planet, a noble family and the spice..\n",
                row(screen, 1));
        assertEquals("Emma\n\n", row(screen, 2));
        ListView list = screen.findViewById(R.id.listv);
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.list_ratingbar).getVisibility());
        WishEdit edit = open(screen, 2);
        assertEquals("Edit Wish List Book", text(edit, R.id.header));
        assertEquals("Emma", text(edit, R.id.name));

        click(screen, R.id.fab);
        assertEquals("Add Wish List Book", text(next(screen, WishEdit.class), R.id.header));
        click(screen, R.id.header);
        next(screen, WishEdit.class);
    }

    @Test
    public void wishBookSavesEveryFieldAndEditReturnsToTheList() {
        Wishlist screen = start(Wishlist.class);
        click(screen, R.id.fab);
        WishEdit edit = next(screen, WishEdit.class);
        assertFalse(edit.findViewById(R.id.share).isEnabled());
        type(edit, R.id.name, "Dune");
        type(edit, R.id.author, "Frank Herbert");
        type(edit, R.id.barcode, "9780441013593");
        type(edit, R.id.cover_url, "http://covers.example/book/thumbs/9780441013593.jpg");
        type(edit, R.id.note, "Spice");
        ((Spinner) edit.findViewById(R.id.category)).setSelection(10);
        ((RatingBar) edit.findViewById(R.id.wine_ratingbar)).setRating(4f);
        click(edit, R.id.confirm);
        assertEquals("Added to Wish List", text(edit, R.id.status));
        assertEquals("Add Another", text(edit, R.id.delete));
        click(edit, R.id.delete);
        next(edit, WishEdit.class);
        assertEquals("Done", text(edit, R.id.share));
        click(edit, R.id.share);

        screen = next(edit, Wishlist.class);
        assertEquals("1 book\n", row(screen, 0));
        edit = open(screen, 1);
        assertEquals("Dune", text(edit, R.id.name));
        assertEquals("Frank Herbert", text(edit, R.id.author));
        assertEquals("9780441013593", text(edit, R.id.barcode));
        assertEquals("http://covers.example/book/thumbs/9780441013593.jpg", text(edit, R.id.cover_url));
        assertEquals("Spice", text(edit, R.id.note));
        assertEquals(10, ((Spinner) edit.findViewById(R.id.category)).getSelectedItemPosition());
        assertEquals(4f, ((RatingBar) edit.findViewById(R.id.wine_ratingbar)).getRating(), 0f);

        type(edit, R.id.name, "Dune Messiah");
        click(edit, R.id.confirm);
        assertTrue(edit.isFinishing());
        assertTrue(row(next(edit, Wishlist.class), 1).startsWith("Dune Messiah\n"));
    }

    @Test
    public void deleteAsksFirstThenEmptiesTheList() {
        wish("Emma", "Jane Austen", 2, "");
        WishEdit edit = open(start(Wishlist.class), 1);
        click(edit, R.id.delete);
        assertEquals("Are you sure you want to delete this book from your wish list?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertEquals("1 book\n", row(start(Wishlist.class), 0));

        click(edit, R.id.delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(row(next(edit, Wishlist.class), 1).startsWith(INTRO));
    }

    @Test
    public void boughtMovesTheBookToMyBooks() {
        wish("Emma", "Jane Austen", 2, "Read in spring");
        WishEdit edit = open(start(Wishlist.class), 1);
        assertEquals("Bought It", text(edit, R.id.share));
        type(edit, R.id.author, "J. Austen");
        click(edit, R.id.share);
        assertEquals("Add this book to your main list and delete from wish list?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);

        Main main = next(edit, Main.class);
        ListView list = main.findViewById(R.id.listv);
        assertEquals("1 book, sorted by Title\n", shown(list.getAdapter().getView(0, null, list)));
        assertEquals("Emma\nClassics. By J. Austen. \nRead in spring\n", shown(list.getAdapter().getView(1, null, list)));
        assertTrue(row(start(Wishlist.class), 1).startsWith(INTRO));
    }

    @Test
    public void barcodeLookUpFillsTheBookOrSaysWhy() {
        WishEdit edit = start(WishEdit.class);
        click(edit, R.id.barcode_isbn);
        assertEquals("Please enter something",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        type(edit, R.id.barcode, "9780451524935");
        click(edit, R.id.barcode_isbn);
        waitFor(() -> text(edit, R.id.msg_barcode).equals("Book found"));
        assertEquals("Nineteen Eighty-Four", text(edit, R.id.name));
        assertEquals("George Orwell", text(edit, R.id.author));
        assertEquals(2, ((Spinner) edit.findViewById(R.id.category)).getSelectedItemPosition());

        type(edit, R.id.barcode, "9780000000019");
        click(edit, R.id.barcode_isbn);
        waitFor(() -> text(edit, R.id.msg_barcode).startsWith("Barcode not found."));
        waitFor(() -> edit.findViewById(R.id.thumbnail).getVisibility() == View.GONE);

        // After an unknown barcode hid the thumbnail, a found book's cover shows again (issue 13).
        type(edit, R.id.barcode, "9780307277671");
        click(edit, R.id.barcode_isbn);
        waitFor(() -> text(edit, R.id.name).equals("The Road"));
        waitFor(() -> loaded("http://thumbs.example/book/thumbs/9780307277671.jpg"));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.thumbnail).getVisibility());
    }

    @Test
    public void scanLooksTheBarcodeUp() {
        installScanner();
        Wishlist screen = start(Wishlist.class);
        click(screen, R.id.fab);
        WishEdit edit = next(screen, WishEdit.class);
        click(edit, R.id.btn_barcode);
        scanned(edit, "9780141439518");
        waitFor(() -> text(edit, R.id.name).length() > 0);
        assertEquals("9780141439518", text(edit, R.id.barcode));
        assertEquals("Pride and Prejudice", text(edit, R.id.name));
        assertEquals("Jane Austen", text(edit, R.id.author));
    }
}
