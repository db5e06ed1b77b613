package com.syviza.bookfree;

import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MyBooksTest extends AppTest {

    @Test
    public void addedBookIsListedWithItsDetails() {
        Main main = start(Main.class);
        click(main, R.id.fab);
        ItemEdit edit = next(main, ItemEdit.class);
        type(edit, R.id.name, "The Hobbit");
        type(edit, R.id.author, "J.R.R. Tolkien");
        type(edit, R.id.loaned, "Sam");
        click(edit, R.id.confirm);
        assertEquals("Your book has been saved", text(edit, R.id.status));

        main = start(Main.class);
        ListView list = main.findViewById(R.id.listv);
        assertEquals("1 book, sorted by Title", ((android.widget.TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        String row = shown(list.getAdapter().getView(1, null, list));
        assertTrue(row, row.contains("The Hobbit\nBy J.R.R. Tolkien. Loaned to Sam."));
    }

    @Test
    public void scanFillsANewBookFromTheServer() {
        installScanner();
        ItemEdit edit = start(ItemEdit.class);
        click(edit, R.id.btn_barcode);
        scanned(edit, "9780261102217");
        waitFor(() -> text(edit, R.id.name).length() > 0);
        assertEquals("Book found", text(edit, R.id.msg_barcode));
        System.out.println(text(edit, R.id.name) + " / " + text(edit, R.id.author));
    }
}
