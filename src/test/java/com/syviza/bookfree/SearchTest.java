/*
 * Tests both kinds of search offered by the Search screen. One searches the user's own books by
 * typed text or scanned barcode and lists them in MySearch. The other searches online and lists
 * results in SearchOnlineAltActivity, whose rows add a result to My Books or the Wish List, or, in
 * edit mode, return it to the caller. Books are stored with DbAdapter.createNote, and results are
 * read by building each row view from the list adapter. Online results arrive asynchronously, so
 * tests wait for the list's adapter, and network(false) makes the connection fail to check the
 * error text.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest {

    /**
     * Barcode of The Hobbit, used by the scan search and expected on the first online result.
     */
    private static final String HOBBIT = "9780261102217";

    /**
     * Every book gets category 1 (shown as Fantasy), four stars and the same format; only name,
     * author and barcode vary.
     */
    private static void add(String name, String author, String barcode) {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        db.createNote(name, name, 1, 4f, "", 0, barcode, "", author, 2, "", "");
        db.close();
    }

    /** Search screen, text typed into the "my books" box, Search clicked: the list it opens. */
    private static MySearch searchMine(String text) {
        Search search = start(Search.class);
        type(search, R.id.txtSearch, text);
        click(search, R.id.btnSearch);
        return next(search, MySearch.class);
    }

    /** The titles the result list shows, joined by "|". */
    private static String titles(MySearch found) {
        // Reads only the label view of each row; an empty result is one message row whose label
        // holds the message.
        ListView list = found.getListView();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            all.append(i > 0 ? "|" : "").append(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.label)).getText());
        return all.toString();
    }

    @Test
    public void textSearchListsMatchesAndOpensOne() {
        add("The Hobbit", "J.R.R. Tolkien", HOBBIT);
        add("Dune", "Frank Herbert", "");
        Main main = start(Main.class);
        click(main, R.id.tab2);
        Search search = next(main, Search.class);
        // The spaces and lower case still find The Hobbit, so the text is trimmed and matched
        // without regard to case.
        type(search, R.id.txtSearch, " hobbit ");
        click(search, R.id.btnSearch);
        MySearch found = next(search, MySearch.class);

        ListView list = found.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("The Hobbit\nFantasy By J.R.R. Tolkien. \n", shown(list.getAdapter().getView(0, null, list)));
        // Unlike Main's list, there is no heading row here, so position 0 is the book.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ItemView view = next(found, ItemView.class);
        assertEquals("The Hobbit", text(view, R.id.view_title));
    }

    @Test
    public void scanSearchListsTheBooksWithThatBarcode() {
        add("The Hobbit", "J.R.R. Tolkien", HOBBIT);
        // A second book with Hobbit in its title but another barcode must not be listed, because
        // the scan matches only the barcode.
        add("Hobbit notes", "", "9780000000001");
        installScanner();
        Search search = start(Search.class);
        click(search, R.id.barcode);
        scanned(search, HOBBIT);
        assertEquals("The Hobbit", titles(next(search, MySearch.class)));
    }

    @Test
    public void searchMatchesTitleOrAuthorAndTakesWildcardsAsText() {
        // "%" finds only the title that contains it, so it is matched as a literal character and
        // not as a wildcard that would match all three.
        add("100% Wolf", "", "");
        add("Dune", "Frank Herbert", "");
        add("Norwegian Wood", "Haruki Murakami", "");
        assertEquals("Dune", titles(searchMine("HERBERT")));
        assertEquals("Norwegian Wood", titles(searchMine("wood")));
        assertEquals("100% Wolf", titles(searchMine("%")));

        // No match gives one message row, and clicking it starts nothing.
        MySearch none = searchMine("zzz");
        ListView list = none.getListView();
        assertEquals("No matches found.  Please try a different search.", titles(none));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertNull(shadowOf(none).getNextStartedActivity());
    }

    @Test
    public void emptySearchTextAsksForSomething() {
        Search search = start(Search.class);
        // Each pair is a text box and its button; text of only spaces counts as empty, and both
        // boxes show the same dialog and start nothing.
        int[][] boxes = {{R.id.txtSearch, R.id.btnSearch}, {R.id.txtSearchOnline, R.id.btnSearchOnline}};
        for (int[] box : boxes) {
            type(search, box[0], "  ");
            click(search, box[1]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Please enter something", shadowOf(dialog).getMessage().toString());
            assertNull(shadowOf(search).getNextStartedActivity());
        }
    }

    /** Search screen, text typed into the online box: the results screen once its rows are in. */
    private static SearchOnlineAltActivity searchOnline(String text) {
        Search search = start(Search.class);
        type(search, R.id.txtSearchOnline, text);
        click(search, R.id.btnSearchOnline);
        SearchOnlineAltActivity online = next(search, SearchOnlineAltActivity.class);
        ListView list = online.findViewById(R.id.listv);
        // The adapter is set only once results arrive, so its presence marks the end of the
        // asynchronous search.
        waitFor(() -> list.getAdapter() != null);
        return online;
    }

    private static View row(Activity online, int position) {
        ListView list = online.findViewById(R.id.listv);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void onlineResultsAddToCollectionOrWishList() {
        SearchOnlineAltActivity online = searchOnline("tolkien");
        View row = row(online, 0);
        // A row's text is the title, the barcode, the description and the labels of its two add
        // buttons, and its thumbnail gets a controller for the cover.
        assertEquals("The Hobbit\nBarcode: " + HOBBIT + "\nBilbo Baggins leaves his hobbit-hole to help"
                + " a company of dwarves win back their mountain from a dragon.\nAdd to My Books\n"
                + "Add to Wish List\n", shown(row));
        assertTrue(((SimpleDraweeView) row.findViewById(R.id.thumbnail)).hasController());
        String cover = "http://covers.example/book/thumbs/" + HOBBIT + ".jpg";

        // The same row view is clicked twice, and each button opens its own edit screen filled in
        // with title, barcode and cover URL.
        row.findViewById(R.id.addCollection).performClick();
        ItemEdit edit = next(online, ItemEdit.class);
        assertEquals("The Hobbit", text(edit, R.id.name));
        assertEquals(HOBBIT, text(edit, R.id.barcode));
        assertEquals(cover, text(edit, R.id.cover_url));

        row.findViewById(R.id.addWishlist).performClick();
        WishEdit wish = next(online, WishEdit.class);
        assertEquals("The Hobbit", text(wish, R.id.name));
        assertEquals(HOBBIT, text(wish, R.id.barcode));
        assertEquals(cover, text(wish, R.id.cover_url));
    }

    @Test
    public void editModeRowReturnsItsDataToTheCaller() {
        // Edit mode is chosen by the "mode" extra; it hides both add buttons and returns the
        // result through the row's fromEditScreen view instead.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchOnlineAltActivity.class)
                .putExtra("search", "orwell").putExtra("mode", "edit");
        SearchOnlineAltActivity online = start(SearchOnlineAltActivity.class, intent);
        ListView list = online.findViewById(R.id.listv);
        waitFor(() -> list.getAdapter() != null);
        View row = row(online, 0);
        assertEquals(View.GONE, row.findViewById(R.id.addCollection).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.addWishlist).getVisibility());

        row.findViewById(R.id.fromEditScreen).performClick();
        assertTrue(online.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(online).getResultCode());
        // The result travels as the intent's data: title, cover URL, description and barcode,
        // joined by "|~|".
        assertEquals("Nineteen Eighty-Four|~|http://covers.example/book/thumbs/9780451524935.jpg|~|"
                        + "Winston Smith works at the Ministry of Truth and begins to doubt the Party.|~|9780451524935",
                shadowOf(online).getResultIntent().getData().toString());
    }

    @Test
    public void onlineSearchSaysWhenNothingMatchesOrItCannotConnectAndRunsFromTheKeyboard() throws IOException {
        // A search with no matches leaves an empty adapter and shows a status text that names the
        // search.
        SearchOnlineAltActivity online = searchOnline("qqxyz");
        assertEquals(0, ((ListView) online.findViewById(R.id.listv)).getAdapter().getCount());
        assertEquals("No books found matching: qqxyz\n\nTry a different search", text(online, R.id.status));
        assertEquals(View.VISIBLE, online.findViewById(R.id.status).getVisibility());

        // A blank search on this screen gives a toast, where the Search screen gives a dialog; the
        // keyboard's search action runs the search just as the button does.
        type(online, R.id.search, " ");
        click(online, R.id.btnSearch);
        assertEquals("Please enter a book title to search for", ShadowToast.getTextOfLatestToast());
        type(online, R.id.search, "hobbit");
        ((EditText) online.findViewById(R.id.search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = online.findViewById(R.id.listv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // With the network off, the button shows the connection error, and the progress bar is
        // hidden again.
        network(false);
        click(online, R.id.btnSearch);
        waitFor(() -> online.findViewById(R.id.status).getVisibility() == View.VISIBLE);
        assertEquals("Unable to connect to network", text(online, R.id.status));
        assertEquals(View.GONE, online.findViewById(R.id.progressBar1).getVisibility());
    }
}
