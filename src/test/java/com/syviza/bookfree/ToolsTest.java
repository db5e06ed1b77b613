package com.syviza.bookfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ToolsTest extends AppTest {

    static long book(String name, String author, int category, int format, float rating, int read,
                     String loaned, String location) {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        long id = db.createNote(name, UUID.randomUUID().toString(), category, rating, "", read, "",
                loaned, author, format, location, "");
        db.close();
        return id;
    }

    private static void wish(String name) {
        WishDb db = new WishDb(RuntimeEnvironment.getApplication()).open();
        db.createNote(name, UUID.randomUUID().toString(), 0, 0, "", "", "", "");
        db.close();
    }

    /** The Tools tab of My Books. */
    static Dashboard tools() {
        Main main = start(Main.class);
        click(main, R.id.tab3);
        return next(main, Dashboard.class);
    }

    /** Asserts the latest dialog is the free-version one naming the feature, and closes it. */
    private static void assertFreeVersionDialog(String feature) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals("Not Available in Free Version", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith(feature + " is not available in the free version"));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyToolsButtonOpensItsScreen() {
        Dashboard tools = tools();
        int[] buttons = {R.id.btn_settings, R.id.btn_stats, R.id.btn_export, R.id.btn_import,
                R.id.btn_bulkscan, R.id.btn_csvexport, R.id.btn_csvimport, R.id.btn_about,
                R.id.btn_delete, R.id.btn_filter, R.id.btn_random, R.id.btn_why};
        Class<?>[] screens = {Settings.class, Stats.class, Backup.class, Restore.class, Bulk.class,
                CsvExport.class, CsvImport.class, About.class, Delete.class, Filter.class,
                PickRandom.class, Why.class};
        for (int i = 0; i < buttons.length; i++) {
            click(tools, buttons[i]);
            next(tools, screens[i].asSubclass(Activity.class));
        }
        click(tools, R.id.btn_categories);
        assertNull(shadowOf(tools).getNextStartedActivity());
        assertFreeVersionDialog("Editing Categories");
        click(tools, R.id.btn_categories);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("market://details?id=com.syviza.book", shadowOf(tools).getNextStartedActivity().getDataString());
    }

    @Test
    public void statsCountAndBreakDownTheCollection() {
        book("Dune", "Herbert", 10, 2, 4, 2, "Ann", "Den");
        book("Emma", "Austen", 2, 1, 3, 1, " ", "Den");
        book("Ivanhoe", "Scott", 2, 1, 0, 0, "", "");
        wish("Wanted");
        Dashboard tools = tools();
        click(tools, R.id.btn_stats);
        Stats stats = next(tools, Stats.class);
        assertEquals("3 books in your collection\n\n1 book in your wish list\n\n"
                        + "Average rating: 3.50 stars\n\n1 book loaned out\n    Dune loaned to Ann\n\n"
                        + "Most Read Books\n    Dune: read 2 times\n    Emma: read 1 time\n\n"
                        + "Books by Category\n    Classics: 2 books\n    Science Fiction: 1 book\n\n"
                        + "Average Rating by Category\n    Classics: 3.00 stars\n    Science Fiction: 4.00 stars\n\n"
                        + "Books by Format\n    Hardcover: 2 books\n    Paperback: 1 book\n\n"
                        + "Books by Location\n    Den: 2 books",
                text(stats, R.id.lblStats).replace('\u00a0', ' ').trim());
    }

    @Test
    public void settingsSortAndFormatAreUsedByMyBooksItemViewAndNewBooks() {
        long zebra = book("Zebra", "Adams", 0, 0, 0, 0, "", "");
        long apple = book("Apple", "Zorn", 0, 0, 0, 0, "", "");
        long mango = book("Mango", "Bell", 0, 0, 0, 0, "", "");
        Dashboard tools = tools();
        click(tools, R.id.btn_settings);
        Settings settings = next(tools, Settings.class);
        ((Spinner) settings.findViewById(R.id.chcSort)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.format)).setSelection(2);
        click(settings, R.id.save_settings);

        Main main = next(settings, Main.class);
        ListView list = main.findViewById(R.id.listv);
        assertEquals("3 books, sorted by Author", shown(list.getAdapter().getView(0, null, list)).trim());
        assertTrue(shown(list.getAdapter().getView(1, null, list)).startsWith("Zebra\n"));
        assertTrue(shown(list.getAdapter().getView(3, null, list)).startsWith("Apple\n"));
        list.performItemClick(null, 1, 0);
        ItemView view = next(main, ItemView.class);
        assertEquals(zebra, view.getIntent().getLongExtra("_id", 0));
        click(view, R.id.right_arrow);
        assertEquals(mango, shadowOf(view).getNextStartedActivity().getLongExtra("_id", 0));
        click(view, R.id.left_arrow);
        assertEquals(apple, shadowOf(view).getNextStartedActivity().getLongExtra("_id", 0));

        click(main, R.id.fab);
        ItemEdit edit = next(main, ItemEdit.class);
        assertEquals("Paperback", ((Spinner) edit.findViewById(R.id.format)).getSelectedItem());
    }

    @Test
    public void themeButtonsPreviewAndShowTheFreeVersionDialog() {
        Dashboard tools = tools();
        click(tools, R.id.btn_settings);
        Settings settings = next(tools, Settings.class);
        android.view.View base = settings.findViewById(R.id.baselayout);
        click(settings, R.id.btnTheme3);
        assertSame(settings.getDrawable(R.drawable.back_gradient_green).getConstantState(),
                base.getBackground().getConstantState());
        assertFreeVersionDialog("Selecting a new theme");
        AlertDialog themeDialog = ShadowAlertDialog.getLatestAlertDialog();
        click(settings, R.id.btnTheme0);
        assertSame(themeDialog, ShadowAlertDialog.getLatestAlertDialog());
        assertSame(settings.getDrawable(R.drawable.back_gradient_blue).getConstantState(),
                base.getBackground().getConstantState());
    }

    @Test
    public void csvExportOffersFieldsAndDelimitersButEmailAndSaveNeedTheFullVersion() {
        Dashboard tools = tools();
        click(tools, R.id.btn_csvexport);
        CsvExport export = next(tools, CsvExport.class);
        CheckBox name = export.findViewById(R.id.chk_name);
        assertTrue(name.isChecked() && !name.isEnabled());
        assertTrue(shown(export.findViewById(R.id.baselayout)).contains(
                "Title\nAuthor\nCategory\nFormat\nRating\nTimes Read\nLoaned To\nLocation\nBarcode\nCover URL\nNote\n"));
        Spinner delimiter = export.findViewById(R.id.delimiter);
        assertEquals(4, delimiter.getCount());
        assertEquals("Pipe", delimiter.getItemAtPosition(3));
        click(export, R.id.btn_email);
        assertFreeVersionDialog("CSV Export");
        click(export, R.id.btn_save);
        assertFreeVersionDialog("CSV Export");
    }

    @Test
    public void csvImportNeedsTheFullVersion() {
        Dashboard tools = tools();
        click(tools, R.id.btn_csvimport);
        CsvImport csv = next(tools, CsvImport.class);
        click(csv, R.id.btn_import);
        assertFreeVersionDialog("CSV Import");
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        Dashboard tools = tools();
        click(tools, R.id.btn_about);
        About about = next(tools, About.class);
        assertEquals("Book Collection Free", text(about, R.id.app_name));
        assertEquals("Version 1.0", text(about, R.id.version));
    }

    @Test
    public void whyNamesWhatTheFreeVersionDialogsHoldBack() {
        Dashboard tools = tools();
        click(tools, R.id.btn_why);
        String why = text(next(tools, Why.class), R.id.why_text);
        for (String feature : new String[] {"CSV Export", "CSV Import", "Editing Categories",
                "cover photos", "themes", "No ads"})
            assertTrue(feature, why.contains(feature));
    }

    @Test
    public void bulkDeleteRemovesTheCheckedBooksAfterConfirming() {
        book("Alpha", "", 0, 0, 0, 0, "", "");
        book("Beta", "", 0, 0, 0, 0, "", "");
        wish("Gamma");
        Dashboard tools = tools();
        click(tools, R.id.btn_delete);
        Delete delete = next(tools, Delete.class);
        assertEquals("2 books in My Books", text(delete, R.id.status));
        assertEquals("1 books in Wish List", text(delete, R.id.status_wish));
        android.view.ViewGroup books = delete.findViewById(R.id.view_empty);
        assertEquals("Alpha\nBeta\n", shown(books));

        click(delete, R.id.btn_delete);
        assertEquals("Please check a book to delete", ShadowToast.getTextOfLatestToast());
        click(delete, R.id.btn_checkall);
        assertTrue(((CheckBox) books.getChildAt(0)).isChecked() && ((CheckBox) books.getChildAt(1)).isChecked());
        click(delete, R.id.btn_uncheckall);
        assertFalse(((CheckBox) books.getChildAt(0)).isChecked() || ((CheckBox) books.getChildAt(1)).isChecked());

        books.getChildAt(1).performClick();
        click(delete, R.id.btn_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete the following books from My Books?\n(1 checked)\n\nBeta",
                shadowOf(confirm).getMessage().toString());
        press(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Alpha\nBeta\n", shown(books));
        click(delete, R.id.btn_delete);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("1 books deleted from My Books", ShadowToast.getTextOfLatestToast());
        assertEquals("1 books in My Books", text(delete, R.id.status));
        assertEquals("Alpha\n", shown(books));

        click(delete, R.id.btn_checkall_wish);
        click(delete, R.id.btn_delete_wish);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("1 books deleted from Wish List", ShadowToast.getTextOfLatestToast());
        assertEquals("0 books in Wish List", text(delete, R.id.status_wish));
        assertEquals("1 books in My Books", text(delete, R.id.status));
    }
}
