/*
 * Drives backup and restore through the app's screens against the book server that BookRunner
 * starts. Each test seeds the books and wishlist databases, backs them up under a name and email,
 * then deletes or edits the local rows, restores, and compares the rows. Because server answers
 * arrive on other threads, every step clicks and then uses waitFor on a label, status text or
 * toast. The rows() snapshot leaves out row ids so that rebuilt databases compare equal.
 */
package com.syviza.bookfree;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackupRestoreTest extends AppTest {

    /**
     * Used to open both databases and to delete them by name.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void backupSendsEveryBookAndWishBook() {
        // Seeds two books and one wish book, which is why the status reports 2 and 1.
        seed("bk");
        Dashboard tools = tools();
        click(tools, R.id.btn_export);
        Backup backup = next(tools, Backup.class);
        type(backup, R.id.export_name, "Backup Job");
        type(backup, R.id.export_email, "backup.job@example.com");
        click(backup, R.id.export_send);
        // The send button's label turns to Back to Tools once the server answer is handled, so it
        // serves as the done signal; the second click then finishes the screen.
        waitFor(() -> text(backup, R.id.export_send).equals("Back to Tools"));
        assertEquals("2 books successfully exported\n1 wish list books exported", text(backup, R.id.status));
        click(backup, R.id.export_send);
        assertTrue(backup.isFinishing());
    }

    @Test
    public void backupAndRestoreAskForNameThenEmailAndBackupSaysWhenTheServerRefuses() {
        Backup backup = start(Backup.class);
        // With nothing typed, each click stops at the first empty field and shows a dialog, which
        // message() reads back.
        click(backup, R.id.export_send);
        assertEquals("Please enter a Name", message());
        type(backup, R.id.export_name, "Someone");
        click(backup, R.id.export_send);
        assertEquals("Please enter an Email Address or something unique", message());
        // The label stays Backup, so no request went out.
        assertEquals("Backup", text(backup, R.id.export_send));

        Restore restore = start(Restore.class);
        click(restore, R.id.import_send);
        assertEquals("Please enter a Name", message());
        type(restore, R.id.import_name, "Someone");
        click(restore, R.id.import_send);
        assertEquals("Please enter the email address you specified when exporting", message());
        // With no list adapter set, Restore made no server lookup after the refusals.
        assertNull(((ListView) restore.findViewById(R.id.listv)).getAdapter());

        // With a name of one space, the app sends the request and the server refuses it, and the
        // status shows the refusal's reason after the fixed prefix.
        type(backup, R.id.export_name, " ");
        type(backup, R.id.export_email, "someone@example.com");
        click(backup, R.id.export_send);
        waitFor(() -> text(backup, R.id.export_send).equals("Back to Tools"));
        assertEquals("Unable to export:\nBad Request", text(backup, R.id.status));
    }

    /** Backup, then Restore from Main into fresh databases: every field comes back (issue 8 item 3). */
    @Test
    public void backupThenRestoreGivesBackEveryField() throws IOException {
        // Sets a direct connection and empties opened, so the scheme check at the end sees only
        // this test's connections.
        network(true);
        seed("rt");
        String before = rows();
        backup("Round Trip", "round.trip@example.com");
        // Deleting both databases leaves them empty when they are next opened, so rows() returns
        // an empty string.
        app.deleteDatabase("books");
        app.deleteDatabase("wishlist");
        assertEquals("", rows());

        Dashboard tools = tools();
        click(tools, R.id.btn_import);
        Restore restore = next(tools, Restore.class);
        // The name and email that Backup saved are filled in.
        click(restore, R.id.import_send);
        // firstRow waits for the list of backups found under the saved name and email, then builds
        // row 0.
        View row = firstRow(restore);
        assertTrue(shown(row), shown(row).startsWith("2 books and 1 wishlist books backed up on "));
        row.findViewById(R.id.restore).performClick();
        // The toast appears only after the server answers, so any toast text marks the end of the
        // import.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Imported 2 books\n1 wish list book\n", ShadowToast.getTextOfLatestToast());
        // After the import the screen starts Main, and next() fails unless that is the last
        // started Intent.
        next(restore, Main.class);
        assertEquals(before, rows());
        // The whole-snapshot comparison covers every column, including notes with +, %, a line
        // break and a letter outside Latin-1; the ISBN check makes sure the snapshot is not empty
        // and that the wish row came back.
        assertTrue(before, before.contains("|9780261102217|"));
        // The name, email and backup travel encrypted.
        assertEquals(List.of("https"), opened.stream().filter(u -> u.getPath().equals("/book/a103/restore"))
                .map(URI::getScheme).distinct().collect(Collectors.toList()));
    }

    /** A restore that can't reach the server says so and stays; tried again, it imports. */
    @Test
    public void restoreWithoutNetworkSaysSoThenWorksWhenTriedAgain() throws IOException {
        seed("nn");
        backup("No Network", "no.network@example.com");
        app.deleteDatabase("books");
        app.deleteDatabase("wishlist");
        Restore restore = start(Restore.class);
        click(restore, R.id.import_send);
        View row = firstRow(restore);
        // The network goes down only after the backup list is shown, so the lookup succeeded and
        // only the import request goes to the closed port.
        network(false);
        row.findViewById(R.id.restore).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to import.\nPlease email info@bookapp.example for assistance.", ShadowToast.getTextOfLatestToast());
        // No Main is started and the rows stay empty, so a failed import leaves both the screen
        // and the databases unchanged.
        assertNull(shadowOf(restore).getNextStartedActivity());
        assertEquals("", rows());

        // The same row view is clicked again, so its handler must still work after a failure.
        network(true);
        row.findViewById(R.id.restore).performClick();
        // The failure toast is still the latest one, so the wait is for text that starts with
        // Imported rather than for any toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Imported"));
        assertEquals("Imported 2 books\n1 wish list book\n", ShadowToast.getTextOfLatestToast());
        next(restore, Main.class);
    }

    /** Restore adds books whose puid is missing and replaces those whose last_update is older. */
    @Test
    public void restoreCreatesOrUpdatesByPuidAndLastUpdate() {
        // All five rows are saved at time 1000 and backed up, then local edits set up each case: A
        // goes older (500) and B newer (2000), C is deleted, W goes older and V keeps the same
        // time.
        DbAdapter db = new DbAdapter(app).open();
        db.createNote("A saved", "cu-a", 1, 1, 1000, 1000, "", 0, "", "", "", 0, "", "");
        db.createNote("B saved", "cu-b", 1, 1, 1000, 1000, "", 0, "", "", "", 0, "", "");
        long c = db.createNote("C saved", "cu-c", 1, 1, 1000, 1000, "", 0, "", "", "", 0, "", "");
        db.close();
        WishDb wish = new WishDb(app).open();
        wish.createNote("W saved", "cu-w", 1, 1, 1000, 1000, "", "", "", "");
        wish.createNote("V saved", "cu-v", 1, 1, 1000, 1000, "", "", "", "");
        wish.close();
        backup("Create Update", "create.update@example.com");

        db.open();
        db.updateNote("cu-a", 500, "A older here", 1, 1, "", 0, "", "", "", 0, "", "");
        db.updateNote("cu-b", 2000, "B newer here", 1, 1, "", 0, "", "", "", 0, "", "");
        db.deleteNote(c);
        db.close();
        wish.open();
        wish.updateNote("cu-w", 500, "W older here", 1, 1, "", "", "", "");
        wish.updateNote("cu-v", 1000, "V same time", 1, 1, "", "", "", "");
        wish.close();

        Restore restore = start(Restore.class);
        click(restore, R.id.import_send);
        firstRow(restore).findViewById(R.id.restore).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The counts cover only rows that were written: A replaced and C recreated among books, W
        // replaced among wish books; B and V, not older than the backup, are left alone.
        assertEquals("Imported 2 books\n1 wish list book\n", ShadowToast.getTextOfLatestToast());
        String rows = rows();
        for (String row : new String[] {"A saved|cu-a|1|1|1000|1000|", "B newer here|cu-b|1|1|1000|2000|",
                "C saved|cu-c|1|1|1000|1000|", "W saved|cu-w|1|1|1000|1000|", "V same time|cu-v|"})
            assertTrue(rows, rows.contains(row));
        // Five lines means C came back once and no puid was added twice.
        assertEquals(rows, 5, rows.split("\n").length);
    }

    @Test
    public void restoreDeletesABackupOnConfirmThenFindsNone() {
        seed("del");
        backup("Delete Me", "delete.me@example.com");
        Restore restore = start(Restore.class);
        click(restore, R.id.import_send);
        // Delete opens a confirm dialog, and nothing is removed until its positive button is
        // clicked.
        firstRow(restore).findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete this backup?", message());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The note changes only after the server answers, so the wait polls for it.
        waitFor(() -> text(restore, R.id.note).startsWith("No backups"));
        assertEquals("No backups found with name=Delete Me and email=delete.me@example.com", text(restore, R.id.note));
    }

    /**
     * Main's third tab starts the Dashboard of tools, and next() follows that Intent as the system
     * would.
     */
    private static Dashboard tools() {
        Main main = start(Main.class);
        click(main, R.id.tab3);
        return next(main, Dashboard.class);
    }

    /** Two books (one with every field, one with none) and a wish book with an ISBN; the notes
     *  hold a "+", a "%", a line break and a letter outside Latin-1 (issue 12). */
    private void seed(String puid) {
        // The puid prefix keeps each test's puids apart; for example seed("rt") makes rt1, rt2 and
        // rtw.
        DbAdapter db = new DbAdapter(app).open();
        db.createNote("Tom & Jerry: 100% Fun", puid + "1", 2, 4.5f, 1600000000, 1600000100,
                "Signed copy + bookmark, 100% worth it\nGift from \u0141ukasz", 3,
                "9780451524935", "Sam", "George Orwell", 1, "Shelf A", "http://covers.example/a.jpg");
        db.createNote("Plain", puid + "2", 0, 0, 1600000000, 1600000000, "", 0, "", "", "", 0, "", "");
        db.close();
        WishDb wish = new WishDb(app).open();
        wish.createNote("The Hobbit", puid + "w", 1, 3.5f, 1600000000, 1600000200,
                "Gift + 5%\nfrom \u0141ukasz", "9780261102217", "J.R.R. Tolkien", "http://covers.example/h.jpg");
        wish.close();
    }

    private static void backup(String name, String email) {
        Backup backup = start(Backup.class);
        type(backup, R.id.export_name, name);
        type(backup, R.id.export_email, email);
        click(backup, R.id.export_send);
        // A refused backup shows Unable to export, which lacks exported, so this wait would time
        // out after waitFor's 20 seconds.
        waitFor(() -> text(backup, R.id.status).contains("exported"));
    }

    private static View firstRow(Restore restore) {
        ListView list = restore.findViewById(R.id.listv);
        // The adapter is set only after the server lookup returns, and getView with no view to
        // reuse builds row 0 afresh.
        waitFor(() -> list.getAdapter() != null);
        return list.getAdapter().getView(0, null, list);
    }

    private static String message() {
        // Only the latest dialog is read, so each check must directly follow the click that raised
        // it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Every book, then every wish book: all columns but the row id, "|" between them. */
    private String rows() {
        // Both databases are opened anew and closed after their cursors are read, so the snapshot
        // shows what the app committed.
        DbAdapter db = new DbAdapter(app).open();
        WishDb wish = new WishDb(app).open();
        String all = rows(db.getItemsAsc()) + rows(wish.getItemsAsc());
        db.close();
        wish.close();
        return all;
    }

    private static String rows(Cursor c) {
        StringBuilder all = new StringBuilder();
        while (c.moveToNext()) {
            // Column 0 is the row id, which is skipped because restored rows get new ids; a SQL
            // NULL is appended as the text null.
            for (int i = 1; i < c.getColumnCount(); i++)
                all.append(c.getString(i)).append('|');
            all.append('\n');
        }
        // The cursor is closed here, before the caller closes its database.
        c.close();
        return all.toString();
    }
}
