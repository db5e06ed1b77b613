package com.syviza.bookfree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: Robolectric with the book-server stand-in up (BookRunner), screens started
 * as the app starts them, the Barcode Scanner's answer delivered as its result Intent.
 */
@RunWith(BookRunner.class)
public abstract class AppTest {

    private static final ProxySelector DIRECT = ProxySelector.getDefault();
    /** The addresses that the app has opened connections to since network() was last called. */
    static final List<URI> opened = new CopyOnWriteArrayList<>();

    @After
    public void shutDownFresco() {
        Fresco.shutDown();
    }

    @After
    public void networkBackToDirect() {
        ProxySelector.setDefault(DIRECT);
    }

    /** Network up, or down: then every connection that the app opens goes to a port where nothing listens. */
    static void network(boolean up) throws IOException {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        opened.clear();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                opened.add(uri);
                return List.of(up ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Runs the main looper until the condition holds: network answers come from other threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** True once the image at that address has been fetched and decoded. */
    static boolean loaded(String url) {
        return Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(url));
    }

    static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starts the screen that the activity asked for last, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + screen.getSimpleName() + ", got " + intent,
                intent != null && intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(screen.getName()));
        return start(screen, intent);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All text that a view tree shows, one view a line. */
    static String shown(View view) {
        StringBuilder all = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView)
                all.append(((TextView) view).getText()).append('\n');
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    all.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** Makes the Barcode Scanner app known, so IntentIntegrator starts it instead of offering it. */
    static void installScanner() {
        Intent scan = new Intent("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.zxing.client.android";
        info.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scan, info);
    }

    /** Answers the scan that the screen started last with the given barcode. */
    static void scanned(Activity screen, String code) {
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertTrue("no scan was started", asked != null
                && "com.google.zxing.client.android.SCAN".equals(asked.intent.getAction()));
        shadow.receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
