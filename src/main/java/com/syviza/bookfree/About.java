/*
 * Shows the About layout with the shared tabs and menu, then fills in the version text.
 */
package com.syviza.bookfree;

import android.os.Bundle;
import android.widget.TextView;

/**
 * About screen: the app's name and version.
 */
public class About extends TabScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This call sets the content view, so it must come before findViewById on the next line.
        onCreate(savedInstanceState, R.layout.about);
        ((TextView) findViewById(R.id.version)).setText("Version " + Main.VERSION);
    }
}
