/*
 * Launches Main with the package's launch Intent under Robolectric and idles the main looper so
 * that posted work settles. It then walks the decor view tree, printing each visible text, and
 * renders the same tree into an ARGB_8888 bitmap that it writes out as a PNG. Both the printout
 * and the picture read the tree after the idle, so they show the same state.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app's launcher screen under Robolectric, its host here, with the
 * book-server stand-in up, prints what the screen shows and saves its picture as
 * target/start-main.png. Run with: mvn test -Dtest=StartApp (not part of the normal test run).
 */
@RunWith(BookRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage resolves the launcher activity from the manifest, so Main
        // starts with the action and category that the system would give it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.syviza.bookfree");
        Activity main = Robolectric.buildActivity(Main.class, launch).setup().get();
        // setup() runs create through resume, but work posted to the main looper during those
        // steps runs only once the looper is idled; without this the printout and picture could
        // miss it.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = main.getWindow().getDecorView();
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        print(screen);
        // The qualifiers make the display 360 by 640 dp at xhdpi's 2x, that is 720 by 1280 pixels,
        // and the bitmap takes the decor view's laid-out size.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-main.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start-main.png");
    }

    private static void print(View view) {
        // Returning here also skips the children, so nothing inside an INVISIBLE or GONE view is
        // printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are skipped and the rest are trimmed, so blank labels do not print as empty
        // lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
