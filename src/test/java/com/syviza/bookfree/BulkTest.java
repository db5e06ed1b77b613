/*
 * Drives the Bulk scan screen with the Barcode Scanner registered and its answers injected. Each
 * scan click starts the scan Intent, the barcode is looked up on the book server, and the header
 * counts added and skipped books. A found book is added once and skipped after that, while an
 * unknown barcode is either named by hand or skipped by scanning again.
 */
package com.syviza.bookfree;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BulkTest extends AppTest {

    @Test
    public void bulkScanAddsNewSkipsOwnedAndReturnsToMain() {
        // Without the scanner registered, the scan click would offer to install it instead of
        // starting the scan Intent that scanned() expects.
        installScanner();
        Main main = start(Main.class);
        click(main, R.id.tab3);
        Dashboard tools = next(main, Dashboard.class);
        click(tools, R.id.btn_bulkscan);
        Bulk bulk = next(tools, Bulk.class);
        scan(bulk, "9780261102217");
        waitFor(() -> text(bulk, R.id.header).equals("Books added: 1  Books skipped: 0"));
        // The same barcode again: the book is now owned, so only the skipped count rises.
        scan(bulk, "9780261102217");
        waitFor(() -> text(bulk, R.id.header).equals("Books added: 1  Books skipped: 1"));
        String log = text(bulk, R.id.txt_log);
        assertTrue(log, log.contains("Book found: The Hobbit\n   Author: J.R.R. Tolkien\nSuccessfully added"));
        assertTrue(log, log.contains("NOT ADDED. This book is already in your collection."));

        click(bulk, R.id.btn_done);
        // Done starts Main, whose list row 0 is a header that counts the books and names the sort.
        main = next(bulk, Main.class);
        ListView list = main.findViewById(R.id.listv);
        assertEquals("1 book, sorted by Title", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        String row = shown(list.getAdapter().getView(1, null, list));
        assertTrue(row, row.contains("The Hobbit\nBy J.R.R. Tolkien."));
    }

    /** Not found: a typed name is stored with the scanned barcode, or "Skip & Scan New" counts a skip and scans. */
    @Test
    public void notFoundTakesATypedNameOrSkips() {
        installScanner();
        Bulk bulk = start(Bulk.class);
        scan(bulk, "0000000014141");
        // An unknown barcode relabels the scan button Skip & Scan New and shows the name field.
        waitFor(() -> text(bulk, R.id.btn_scan).equals("Skip & Scan New"));
        assertEquals(View.VISIBLE, bulk.findViewById(R.id.txt_name).getVisibility());
        type(bulk, R.id.txt_name, "Family Recipes");
        // The typed name is stored with no server wait, so the header is checked at once and the
        // name field is hidden again.
        click(bulk, R.id.btn_add);
        assertEquals("Books added: 1  Books skipped: 0", text(bulk, R.id.header));
        assertEquals(View.INVISIBLE, bulk.findViewById(R.id.txt_name).getVisibility());
        assertEquals("Scan Another", text(bulk, R.id.btn_scan));

        // This unknown barcode is left unnamed, so scanning over the open prompt skips it; adding
        // the known ISBN then gives 2 added and 1 skipped.
        scan(bulk, "0000000014158");
        waitFor(() -> text(bulk, R.id.btn_scan).equals("Skip & Scan New"));
        scan(bulk, "9780451524935");
        waitFor(() -> text(bulk, R.id.header).equals("Books added: 2  Books skipped: 1"));
        assertEquals(View.INVISIBLE, bulk.findViewById(R.id.btn_add).getVisibility());

        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        Cursor c = db.getItemsBarcode("0000000014141");
        assertTrue(c.moveToFirst());
        assertEquals("Family Recipes", c.getString(1));
        assertEquals(1, c.getCount());
        c.close();
        c = db.getItemsBarcode("0000000014158");
        // The skipped barcode left no row.
        assertEquals(0, c.getCount());
        c.close();
        db.close();
    }

    /** Clicks the scan button and answers the scan it starts. */
    private static void scan(Bulk bulk, String code) {
        click(bulk, R.id.btn_scan);
        scanned(bulk, code);
    }
}
