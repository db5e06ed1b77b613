/*
 * Exercises the add and edit book screen, ItemEdit. It covers typing every field and reading the
 * values back, saving new and existing books, the read-count, home, camera and delete buttons, and
 * barcode lookups. fields joins every shown value in a fixed order, so one string comparison
 * proves that a saved book comes back unchanged. Books are stored either through the screen or
 * directly with DbAdapter.createNote. ItemEdit is opened on a stored book by an intent that
 * carries its row id under "_id". Lookup results arrive asynchronously and are awaited with
 * waitFor.
 */
package com.syviza.bookfree;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemEditTest extends AppTest {

    /**
     * Text fields in the order that fields reads them; the first test types values[i] into
     * FIELDS[i], so both arrays must keep the same order and length.
     */
    private static final int[] FIELDS = {R.id.name, R.id.author, R.id.barcode, R.id.note, R.id.loaned,
            R.id.location, R.id.cover_url, R.id.watched};

    /** Every field that the screen shows, one a line. */
    private static String fields(ItemEdit edit) {
        // Text fields come first, then the selected category item, the format item and the rating,
        // each on its own line except the last.
        StringBuilder all = new StringBuilder();
        for (int id : FIELDS)
            all.append(text(edit, id)).append('\n');
        return all.append(((Spinner) edit.findViewById(R.id.category)).getSelectedItem()).append('\n')
                .append(((Spinner) edit.findViewById(R.id.format)).getSelectedItem()).append('\n')
                .append(((RatingBar) edit.findViewById(R.id.ratingbar)).getRating()).toString();
    }

    /**
     * ItemEdit is given the book to edit as the "_id" long extra; without it, the screen adds a
     * new book.
     */
    private static Intent editing(long id) {
        return new Intent(RuntimeEnvironment.getApplication(), ItemEdit.class).putExtra("_id", id);
    }

    @Test
    public void newBookKeepsEveryFieldAndEditingSavesAndReturns() {
        Main main = start(Main.class);
        click(main, R.id.fab);
        ItemEdit edit = next(main, ItemEdit.class);
        // One value per entry of FIELDS; the last goes into the watched field, which the other
        // tests treat as the read count.
        String[] values = {"Emma", "Jane Austen", "9789990000442", "A gift", "Kim", "Attic",
                "http://covers.example/book/thumbs/9780141439518.jpg", "3"};
        for (int i = 0; i < FIELDS.length; i++)
            type(edit, FIELDS[i], values[i]);
        ((Spinner) edit.findViewById(R.id.category)).setSelection(9);
        ((Spinner) edit.findViewById(R.id.format)).setSelection(3);
        ((RatingBar) edit.findViewById(R.id.ratingbar)).setRating(4.5f);
        // Captured before saving, so the edit screen opened later can be compared with exactly
        // what was typed, including category 9, format 3 and 4.5 stars.
        String typed = fields(edit);
        // Saving a new book keeps the screen open with a status line, and turns the delete button
        // into Add Another, which opens a fresh Add Book screen.
        click(edit, R.id.confirm);
        assertEquals("Your book has been saved", text(edit, R.id.status));
        assertEquals("Add Another", text(edit, R.id.delete));
        click(edit, R.id.delete);
        assertEquals("Add Book", text(next(edit, ItemEdit.class), R.id.header));

        main = start(Main.class);
        // Position 1, because row 0 of Main's list is the heading and the saved book is the only
        // one.
        shadowOf((ListView) main.findViewById(R.id.listv)).performItemClick(1);
        ItemView view = next(main, ItemView.class);
        click(view, R.id.edit);
        edit = next(view, ItemEdit.class);
        assertEquals("Edit Book", text(edit, R.id.header));
        assertEquals(typed, fields(edit));
        type(edit, R.id.name, "Emma, 2nd ed.");
        click(edit, R.id.confirm);
        // Saving an existing book finishes the screen, unlike saving a new one; restarting with
        // the same intent reloads the stored name, which shows the change was written.
        assertTrue(edit.isFinishing());
        assertEquals("Emma, 2nd ed.", text(start(ItemEdit.class, edit.getIntent()), R.id.name));
    }

    @Test
    public void editButtonsCountAReadGoHomeAndDeleteAfterAsking() {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        long id = db.createNote("Emma", "p", 0, 0, "", 2, "", "", "", 0, "", "");
        db.close();
        ItemEdit edit = start(ItemEdit.class, editing(id));
        // btnWatched raises the stored count from 2 to 3 and closes the screen, so a fresh
        // ItemEdit is started to read the count.
        click(edit, R.id.btnWatched);
        assertTrue(edit.isFinishing());
        edit = start(ItemEdit.class, editing(id));
        assertEquals("3", text(edit, R.id.watched));

        // camera2 only shows a dialog saying the feature is not in the free version.
        click(edit, R.id.camera2);
        assertEquals("Not Available in Free Version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(edit, R.id.home);
        next(edit, Main.class);

        // Delete asks first. The positive button deletes, and the main looper is idled so work
        // posted by that click runs before Main is read.
        click(edit, R.id.delete);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete this book?", shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = next(edit, Main.class).findViewById(R.id.listv);
        // With no books left, Main's row 1 is the intro text again.
        assertTrue(shown(list.getAdapter().getView(1, null, list)).startsWith("Track your book collection"));
    }

    @Test
    public void lookUpButtonWarnsOfABarcodeAlreadyOwned() {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        db.createNote("LOTR", "p", 0, 0, "", 0, "9780544003415", "", "", 0, "", "");
        db.close();
        ItemEdit edit = start(ItemEdit.class);
        type(edit, R.id.barcode, "9780544003415");
        // The duplicate warning is set at once from the stored barcode, while the name arrives
        // later from the lookup, which is why only the name is awaited.
        click(edit, R.id.barcode_isbn);
        assertEquals("This book is already in your collection\nSaving will add a duplicate", text(edit, R.id.status));
        waitFor(() -> text(edit, R.id.name).equals("The Lord of the Rings"));
    }

    @Test
    public void unknownBarcodeCanBeAddedForTheNextLookUp() {
        ItemEdit edit = start(ItemEdit.class);
        type(edit, R.id.barcode, "9789990000459");
        click(edit, R.id.barcode_isbn);
        // An unknown barcode offers barcode_add; with an empty name, that button only shows a
        // dialog asking for one.
        waitFor(() -> text(edit, R.id.msg_barcode).startsWith("Barcode not found."));
        click(edit, R.id.barcode_add);
        assertEquals("Please enter a book name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        type(edit, R.id.name, "Family Cookbook");
        click(edit, R.id.barcode_add);
        waitFor(() -> text(edit, R.id.msg_barcode).equals("Barcode added"));
        assertEquals(View.GONE, edit.findViewById(R.id.barcode_add).getVisibility());
        // The unknown barcode also leaves the thumbnail hidden.
        waitFor(() -> edit.findViewById(R.id.thumbnail).getVisibility() == View.GONE);

        // After the unknown barcode hid the thumbnail, a found book's cover shows again (issue 13).
        type(edit, R.id.barcode, "9780307277671");
        click(edit, R.id.barcode_isbn);
        waitFor(() -> text(edit, R.id.name).equals("The Road"));
        waitFor(() -> loaded("http://covers.example/book/thumbs/9780307277671.jpg"));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.thumbnail).getVisibility());

        // A new screen looking up the same barcode gets the name given to barcode_add, so the
        // added entry serves later lookups.
        ItemEdit later = start(ItemEdit.class);
        type(later, R.id.barcode, "9789990000459");
        click(later, R.id.barcode_isbn);
        waitFor(() -> text(later, R.id.name).equals("Family Cookbook"));
        assertEquals("Book found", text(later, R.id.msg_barcode));
    }

    @Test
    public void lookUpWithoutNetworkSaysSo() throws IOException {
        // The network is switched off before the screen starts; the message comes back
        // asynchronously, so the test waits for any text before comparing it.
        network(false);
        ItemEdit edit = start(ItemEdit.class);
        type(edit, R.id.barcode, "9780261102217");
        click(edit, R.id.barcode_isbn);
        waitFor(() -> text(edit, R.id.msg_barcode).length() > 0);
        assertEquals("Unable to connect to network", text(edit, R.id.msg_barcode));
    }
}
