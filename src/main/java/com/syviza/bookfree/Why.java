package com.syviza.bookfree;

import android.os.Bundle;

/**
 * Why screen: what the full version adds over this free edition. The text is in its layout.
 */
public class Why extends TabScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.layout.why);
    }
}
