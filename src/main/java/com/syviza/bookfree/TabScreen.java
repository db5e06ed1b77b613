/*
 * Gives the small Tools screens one shared setup: a title-less window, a themed root layout, four
 * tab buttons and an options menu. A subclass calls onCreate(Bundle, int) with its layout instead
 * of super.onCreate. Tabs and menu items all go through open(), which starts the target screen
 * without animation. Home and the first tab bring back an existing Main by clearing the screens
 * above it. Exit restarts Main in exit mode.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

/**
 * The small Tools screens (CsvImport, About, Why): no title, the theme on baselayout, the four
 * tabs and the Home / Settings / Exit menu, as on the other screens.
 */
abstract class TabScreen extends Activity {

    /**
     * requestWindowFeature must come before setContentView, and findViewById works only after it,
     * so this order must stay.
     */
    protected void onCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        App.getTheme(this, findViewById(R.id.baselayout));
        findViewById(R.id.tab1).setOnClickListener(onClickListener);
        findViewById(R.id.tab2).setOnClickListener(onClickListener);
        findViewById(R.id.tab3).setOnClickListener(onClickListener);
        findViewById(R.id.tab4).setOnClickListener(onClickListener);
    }

    /**
     * A field initialiser, so the listener already exists when onCreate attaches it to the tabs.
     * It tells the four tabs apart by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab1:
                    open(Main.class, true);
                    break;
                case R.id.tab2:
                    open(Search.class, false);
                    break;
                case R.id.tab3:
                    open(Dashboard.class, false);
                    break;
                case R.id.tab4:
                    open(Wishlist.class, false);
                    break;
            }
        }
    };

    /**
     * setFlags replaces any earlier flags with no-animation. With clearTop, a running Main is
     * brought forward instead of a new one being stacked.
     */
    private void open(Class<?> screen, boolean clearTop) {
        Intent intent = new Intent(this, screen);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (clearTop)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The item ids 0, 1 and 2 are the cases matched in onOptionsItemSelected. All share order 0,
     * so they show in the order they were added.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                open(Main.class, true);
                return true;
            case 1:
                open(Settings.class, false);
                return true;
            case 2:
                // Main, started again with mode "exit", closes too.
                startActivity(new Intent(this, Main.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("mode", "exit"));
                // This screen ends too, whether or not CLEAR_TOP has removed it already.
                finish();
                return true;
            default:
                // Returning false lets the platform handle any other item.
                return false;
        }
    }
}
