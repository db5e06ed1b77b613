/*
 * Drives the book filters end to end. Books are stored through ToolsTest.book, the Dashboard's
 * filter button opens Filter, and its spinners choose a category and format. A button then opens
 * FilterPost, whose list is read row by row. Row 0 of each result list is a heading with the
 * count, and the rows after it are the matching books, or a single message when none match. The
 * last test stores two books directly with DbAdapter and checks that PickRandom shows both titles
 * in its marquees, picks one, loads its cover and opens it in ItemView.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static com.syviza.bookfree.ToolsTest.book;
import static com.syviza.bookfree.ToolsTest.tools;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilterTest extends AppTest {

    /**
     * Reaches Filter the way a user does, by clicking the Dashboard's filter button, rather than
     * starting it directly.
     */
    private static Filter filter() {
        Dashboard tools = tools();
        click(tools, R.id.btn_filter);
        return next(tools, Filter.class);
    }

    /**
     * Takes spinner positions, not labels. From the headings asserted below, category 1 reads as
     * Fantasy and 3 as Science, format 1 as Hardcover, and position 0 leaves that part out of the
     * heading.
     */
    private static void select(Filter filter, int category, int format) {
        ((Spinner) filter.findViewById(R.id.category)).setSelection(category);
        ((Spinner) filter.findViewById(R.id.format)).setSelection(format);
    }

    /** Clicks the button and returns the list FilterPost then shows: header line, then rows. */
    private static ListView results(Filter filter, int button) {
        click(filter, button);
        return next(filter, FilterPost.class).getListView();
    }

    /**
     * Builds a fresh row view from the adapter instead of reading a laid-out child, so any
     * position can be read; the row's shown text is trimmed before it is compared.
     */
    private static String row(ListView list, int position) {
        return shown(list.getAdapter().getView(position, null, list)).trim();
    }

    /**
     * Row id of the Hobbit book that shelves stores, compared with the id that the opened ItemView
     * receives.
     */
    private long hobbit;

    /**
     * Hobbit and Eragon are both Fantasy, Hobbit and Emma are both Hardcover, only Hobbit is
     * loaned, and Emma has no location, so each filter selects a different set.
     */
    private void shelves() {
        hobbit = book("Hobbit", "Tolkien", 1, 1, 5, 0, "Sam", "Shelf");
        book("Eragon", "", 1, 2, 3, 2, "", "Attic");
        book("Emma", "", 2, 1, 4, 0, "", "");
    }

    @Test
    public void filterByCategoryAndFormatListsTheMatchingBooks() {
        // Fantasy plus Hardcover matches only Hobbit, so the list holds the heading and one book
        // row.
        shelves();
        Filter filter = filter();
        select(filter, 1, 1);
        ListView list = results(filter, R.id.btnSearch);
        assertEquals(2, list.getCount());
        assertEquals("Category=Fantasy Format=Hardcover: 1 book", row(list, 0));
        assertEquals("Hobbit\nFantasy. By Tolkien. Hardcover. Loaned to Sam. Location: Shelf.", row(list, 1));
        // Position 1 is the Hobbit row; clicking it starts ItemView for a result, and the shadow
        // reports that intent.
        list.performItemClick(null, 1, 0);
        FilterPost post = (FilterPost) list.getContext();
        Intent opened = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(hobbit, opened.getLongExtra("_id", 0));
        // Runs the intent in a real ItemView and clicks plus to count one read, then returns
        // RESULT_OK to FilterPost, after which the same row ends with the new read count.
        click(start(ItemView.class, opened), R.id.plus);
        shadowOf(post).receiveResult(opened, Activity.RESULT_OK, null);
        assertEquals("Hobbit\nFantasy. By Tolkien. Hardcover. Loaned to Sam. Location: Shelf. Read 1 time.", row(list, 1));
    }

    @Test
    public void eachFilterTypeHeadsItsListWithTheCount() {
        shelves();
        Filter filter = filter();
        // Fantasy alone matches Eragon and Hobbit, and Eragon comes first; below, Emma comes
        // before Hobbit for Hardcover, consistent with title order.
        select(filter, 1, 0);
        ListView list = results(filter, R.id.btnSearch);
        assertEquals("Category=Fantasy: 2 books", row(list, 0));
        assertEquals("Eragon\nFantasy. Paperback. Location: Attic. Read 2 times.", row(list, 1));
        select(filter, 0, 1);
        list = results(filter, R.id.btnSearch);
        assertEquals("Format=Hardcover: 2 books", row(list, 0));
        assertTrue(row(list, 1).startsWith("Emma\nClassics. Hardcover."));
        // Science has no books, so row 1 is a message, and clicking it must start nothing.
        select(filter, 3, 0);
        list = results(filter, R.id.btnSearch);
        assertEquals("Category=Science: 0 books", row(list, 0));
        assertEquals("No books found matching this category/format", row(list, 1));
        list.performItemClick(null, 1, 0);
        assertNull(shadowOf((FilterPost) list.getContext()).getNextStartedActivity());

        // The Loaned button ignores the spinners, which are still on Science, and lists only the
        // one loaned book.
        list = results(filter, R.id.btnLoaned);
        assertEquals(2, list.getCount());
        assertEquals("Loaned: 1 book", row(list, 0));
        assertTrue(row(list, 1).startsWith("Hobbit\n"));

        // The location spinner offers only the two non-empty locations, with Attic at the selected
        // position 0, so position 1 picks Shelf.
        Spinner location = filter.findViewById(R.id.location);
        assertEquals(2, location.getCount());
        assertEquals("Attic", ((TextView) location.getSelectedView()).getText().toString());
        location.setSelection(1);
        list = results(filter, R.id.btnLocation);
        assertEquals("Location=Shelf: 1 book", row(list, 0));
        assertTrue(row(list, 1).startsWith("Hobbit\n"));
    }

    /**
     * With no stored books, each button still shows a heading and a reason row; the location
     * heading says unspecified because its spinner has nothing to select.
     */
    @Test
    public void emptyFiltersSayWhyNothingIsListed() {
        Filter filter = filter();
        ListView list = results(filter, R.id.btnSearch);
        assertEquals("Unspecified category and format: 0 books", row(list, 0));
        assertEquals("No books found matching this category/format", row(list, 1));
        list = results(filter, R.id.btnLoaned);
        assertEquals("Loaned: 0 books", row(list, 0));
        assertEquals("No books loaned out", row(list, 1));
        list = results(filter, R.id.btnLocation);
        assertEquals("Location=unspecified: 0 books", row(list, 0));
        assertEquals("No books at location:", row(list, 1));
    }

    @Test
    public void pickRandomShowsOneTitleWithItsCoverAndOpensIt() {
        // Stored with barcodes so PickRandom can find covers; ids keeps both row ids to check
        // which book opens.
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        long[] ids = {db.createNote("The Hobbit", "p1", 1, 0, "", 0, "9780261102217", "", "", 0, "", ""),
                db.createNote("The Lord of the Rings", "p2", 1, 0, "", 0, "9780544003415", "", "", 0, "", "")};
        db.close();
        Dashboard tools = tools();
        click(tools, R.id.btn_random);
        PickRandom pick = next(tools, PickRandom.class);
        // Each marquee must hold each title once, followed by the 7-character separator: 10 + 21
        // title characters plus 2 × 7 gives the 45 checked, so neither title repeats.
        for (int marquee : new int[] {R.id.MarqueeText, R.id.MarqueeText2, R.id.MarqueeText3}) {
            String titles = text(pick, marquee);
            assertTrue(titles, titles.contains("The Hobbit   |   ") && titles.contains("The Lord of the Rings   |   ")
                    && titles.length() == 31 + 2 * 7);
        }
        click(pick, R.id.pick);
        String title = text(pick, R.id.title);
        // The pick is random, so the expected id is chosen from whichever title is shown.
        long id = ids[title.equals("The Hobbit") ? 0 : 1];
        assertTrue(title, title.equals("The Hobbit") || title.equals("The Lord of the Rings"));
        SimpleDraweeView cover = pick.findViewById(R.id.thumbnail);
        // The drawee loads the cover asynchronously, so the test waits for its hierarchy to hold
        // an image before checking visibility.
        waitFor(() -> cover.getHierarchy().hasImage());
        assertEquals(View.VISIBLE, cover.getVisibility());
        // Clicking the title opens ItemView with the picked book's id.
        click(pick, R.id.title);
        assertEquals(id, next(pick, ItemView.class).getIntent().getLongExtra("_id", 0));
    }
}
