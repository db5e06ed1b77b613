/*
 * Visits each screen in turn and checks the navigation they share: the four tabs on the screens in
 * tabbed, and the three-item menu of Home, Settings and Exit on every screen. A tab that leads to
 * the current screen may start nothing or the same screen again. The My Books tab, Home and Exit
 * start Main with FLAG_ACTIVITY_CLEAR_TOP. Exit also sets the "mode" extra to "exit" and finishes
 * the screen, and Main started with that extra finishes too.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends AppTest {

    /**
     * Tab ids, their labels and the screens they open, matched by index.
     */
    private static final int[] TABS = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4};
    private static final String[] TAB_NAMES = {"My Books", "Search", "Tools", "Wish List"};
    private static final Class<?>[] TAB_SCREENS = {Main.class, Search.class, Dashboard.class, Wishlist.class};

    /** The screen the activity asked for last, checked to be that class; its intent. */
    private static Intent opened(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(from.getLocalClassName() + " -> " + intent, intent != null
                && intent.getComponent().getClassName().equals(screen.getName()));
        return intent;
    }

    /**
     * Only the CLEAR_TOP bit is checked; other flags may be set as well.
     */
    private static void assertHome(Activity from, Intent intent) {
        assertTrue(from.getLocalClassName(), (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void everyScreenHasTheTabsAndTheHomeSettingsExitMenu() {
        // ItemView needs a stored book, so one is created here and its id is passed to that
        // screen.
        long id = ToolsTest.book("Dune", "Herbert", 10, 2, 4, 2, "", "");
        List<Class<?>> tabbed = Arrays.asList(Main.class, Search.class, Dashboard.class,
                Wishlist.class, Stats.class, Settings.class, Backup.class, Restore.class,
                CsvExport.class, CsvImport.class, About.class, Why.class, Delete.class,
                Filter.class, FilterPost.class, PickRandom.class, ItemView.class, MySearch.class,
                SearchOnlineAltActivity.class);
        List<Class<?>> all = new ArrayList<>(tabbed);
        // Bulk, ItemEdit and WishEdit are checked only for the menu, not for the tabs.
        all.addAll(Arrays.asList(Bulk.class, ItemEdit.class, WishEdit.class));
        for (Class<?> screen : all) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
            if (screen == ItemView.class)
                intent.putExtra("_id", id);
            Activity activity = start(screen.asSubclass(Activity.class), intent);
            if (tabbed.contains(screen))
                for (int t = 0; t < 4; t++) {
                    assertEquals(TAB_NAMES[t], text(activity, TABS[t]));
                    click(activity, TABS[t]);
                    // A tab that leads to the screen already shown may start nothing, or only that
                    // same class.
                    if (screen == TAB_SCREENS[t]) {
                        Intent again = shadowOf(activity).getNextStartedActivity();
                        assertTrue(again == null || again.getComponent().getClassName().equals(screen.getName()));
                    } else if (t == 0)
                        assertHome(activity, opened(activity, Main.class));
                    else
                        opened(activity, TAB_SCREENS[t]);
                }
            // The menu is built by calling onCreateOptionsMenu on a RoboMenu, and each item is
            // then selected by hand. Exit comes last, after which the activity is finishing.
            RoboMenu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            assertEquals(3, menu.size());
            MenuItem[] items = {menu.getItem(0), menu.getItem(1), menu.getItem(2)};
            assertEquals("Home Settings Exit", items[0].getTitle() + " " + items[1].getTitle() + " " + items[2].getTitle());
            activity.onOptionsItemSelected(items[0]);
            Intent home = opened(activity, Main.class);
            assertHome(activity, home);
            // Home, unlike Exit, sets no mode extra.
            assertNull(home.getStringExtra("mode"));
            activity.onOptionsItemSelected(items[1]);
            opened(activity, Settings.class);
            activity.onOptionsItemSelected(items[2]);
            Intent exit = opened(activity, Main.class);
            assertHome(activity, exit);
            assertEquals("exit", exit.getStringExtra("mode"));
            assertTrue(activity.isFinishing());
        }
        assertTrue(start(Main.class, new Intent(RuntimeEnvironment.getApplication(), Main.class)
                .putExtra("mode", "exit")).isFinishing());
    }
}
