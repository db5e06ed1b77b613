/*
 * Picks a random book from the whole collection and shows its title and cover. onCreate loads
 * every item once and keys its title, barcode, column-2 value and cover by item id. It fills three
 * scrolling marquees with the titles in separately shuffled orders. Each press of the pick button
 * reshuffles the id list and shows its first entry. The cover comes from the stored URI, or else
 * from a remote thumbnail fetched by barcode. Tapping the title or image opens ItemView for the
 * item currently picked. mBarcodeActive records the current barcode so that showThumbnail can drop
 * a result that arrives for an item no longer picked.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

public class PickRandom extends Activity {

    private static final String TAG = PickRandom.class.getName();
    /**
     * Lookups keyed by item id, filled together in onCreate, so every id in ids has an entry in
     * each map.
     */
    private SparseArray<String> ids_items;
    private SparseArray<String> ids_barcodes;
    private SparseArray<String> ids_puid;
    private SparseArray<String> ids_covers;
    /**
     * items holds the titles and is used only for the marquees. ids holds the item ids and is what
     * a pick shuffles; both lists have the same length.
     */
    private ArrayList<String> items;
    private ArrayList<Integer> ids;
    Animation myFadeInAnimation;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AdView mAdView;
    /**
     * Written by the download thread in showThumbnail and read back on the UI thread by the posted
     * Runnable.
     */
    private Bitmap bm = null;
    /**
     * Barcode of the item currently picked. A thumbnail result is shown only if its barcode still
     * equals this one.
     */
    private String mBarcodeActive = "";
    /**
     * Tab handler with the same behavior as the one in MySearch. Only tab1 clears back to an
     * existing Main.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            switch(v.getId()){
                case R.id.tab1:
                    Intent home = new Intent(PickRandom.this, Main.class);
                    home.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(home);
                    break;
                case R.id.tab2:
                    Intent main = new Intent(PickRandom.this, Search.class);
                    main.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(main);
                    break;
                case R.id.tab3:
                    Intent dash = new Intent(PickRandom.this, Dashboard.class);
                    dash.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(dash);
                    break;
                case R.id.tab4:
                    Intent wish = new Intent(PickRandom.this, Wishlist.class);
                    wish.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(wish);
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be called before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //For Crashlytics
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.pick_random);

        RelativeLayout rel = findViewById(R.id.baselayout);
        App.getTheme(this, rel);

        setListeners();

        myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);

        items = new ArrayList<String>();
        ids = new ArrayList<Integer>();
        ids_items = new SparseArray<String>();
        ids_barcodes = new SparseArray<String>();
        ids_puid = new SparseArray<String>();
        ids_covers = new SparseArray<String>();

        // Reads every item once. The maps and lists below are not rebuilt later, so items added
        // while this screen is open will not appear until it is created again.
        DbAdapter mDbHelper = new DbAdapter(this);
        mDbHelper.open();
        Cursor notesCursor = mDbHelper.getItems();

        if (notesCursor.moveToFirst()) {
            do {
                if (notesCursor != null) {

                    items.add(notesCursor.getString(1));
                    ids.add(notesCursor.getInt(0));

                    // Columns are read by index: 0 id, 1 title, 2 the value kept in ids_puid, 9
                    // barcode, 14 cover URI.
                    ids_items.put(notesCursor.getInt(0), notesCursor.getString(1));
                    ids_puid.put(notesCursor.getInt(0), notesCursor.getString(2));
                    ids_barcodes.put(notesCursor.getInt(0), notesCursor.getString(9));
                    ids_covers.put(notesCursor.getInt(0), notesCursor.getString(14));
                }
            } while (notesCursor.moveToNext());
        }
        notesCursor.close();
        mDbHelper.close();


        // Shuffling before each of the three strings gives each marquee its own order. Titles are
        // joined with "   |   " after each one, so titles A and B might give "B   |   A   |   ".
        Collections.shuffle(items);
        String strAll = "";
        for (int i = 0; i < items.size(); i++) {
            strAll += items.get(i) + "   |   ";
        }

        Collections.shuffle(items);
        String strAll2 = "";
        for (int i = 0; i < items.size(); i++) {
            strAll2 += items.get(i) + "   |   ";
        }

        Collections.shuffle(items);
        String strAll3 = "";
        for (int i = 0; i < items.size(); i++) {
            strAll3 += items.get(i) + "   |   ";
        }

        TextView tv1 = findViewById(R.id.MarqueeText);
        tv1.setText(strAll);

        TextView tv2 = findViewById(R.id.MarqueeText2);
        tv2.setText(strAll2);

        TextView tv3 = findViewById(R.id.MarqueeText3);
        tv3.setText(strAll3);

        // A TextView set to marquee ellipsizing scrolls only while it is selected or focused, so
        // all three are selected here.
        tv1.setSelected(true);
        tv2.setSelected(true);
        tv3.setSelected(true);


        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        Button btn = findViewById(R.id.pick);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no items, the button does nothing.
                if (items.size() > 0) {
                    // Shuffles ids in place, and the pick is whatever lands at index 0. The click
                    // listeners below read index 0 when tapped, so they always open the latest
                    // pick.
                    Collections.shuffle(ids);

                    TextView tv = findViewById(R.id.title);

                    SimpleDraweeView myImage = findViewById(R.id.thumbnail);
                    // Clears the previous cover first, so it does not linger while the new one
                    // loads or when the new item has none.
                    myImage.setImageResource(R.drawable.blank);

                    String barcode = ids_barcodes.get(ids.get(0));
                    String strCover = ids_covers.get(ids.get(0));
                    // Recorded before any remote load begins, so that a late showThumbnail result
                    // for an earlier pick can be told apart and ignored.
                    mBarcodeActive = ids_barcodes.get(ids.get(0));

                    // A stored cover URI is preferred. Like null and empty, the literal text
                    // "null" counts as missing, and a barcode is tried only when the URI is
                    // absent.
                    if (strCover != null && !strCover.equals("") && !strCover.equals("null")) {
                        try {
                            myImage.setImageURI(Uri.parse(strCover));
                            myImage.setVisibility(View.VISIBLE);

                            myImage.startAnimation(myFadeInAnimation);
                        } catch (Exception e) {
                            Log.e(TAG, "error loading image:" + e.getMessage());
                        }
                    } else {
                        // The item stays on the blank image when it has neither a cover URI nor a
                        // barcode.
                        if (barcode != null && !barcode.equals("")) {

                            showRemoteImage(barcode);

                        }
                    }
                    // The fade runs on every pick, including when the image was already animated
                    // above or stays blank.
                    myImage.startAnimation(myFadeInAnimation);

                    tv.setText(ids_items.get(ids.get(0)));



                    tv.startAnimation(myFadeInAnimation);

                    // New listeners replace the old ones on each pick. The title and the image
                    // both lead to the same ItemView.
                    tv.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent itemview = new Intent(PickRandom.this, ItemView.class);
                            // ItemView reads "_id" as a long, so the int id is boxed to Long here.
                            itemview.putExtra("_id", Long.valueOf(ids.get(0)));

                            startActivity(itemview);
                        }
                    });

                    myImage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent itemview = new Intent(PickRandom.this, ItemView.class);
                            itemview.putExtra("_id", Long.valueOf(ids.get(0)));

                            startActivity(itemview);
                        }
                    });

                }
            }
        });

        // Sets the scroll view's bottom margin to the intrinsic height of the tab3off drawable,
        // leaving that much space below it.
        Drawable drawable = getResources().getDrawable(R.drawable.tab3off);
        int height = drawable.getIntrinsicHeight();
        ScrollView scroll = findViewById(R.id.scroll);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) scroll.getLayoutParams();
        marginLayoutParams.setMargins(0, 0, 0, height);
    }


    /**
     * Downloads a barcode thumbnail on a background thread and shows it on the UI thread. The name
     * parameter is not read. An empty upc does nothing.
     */
    private void showThumbnail(String name, final String upc) {

        if (!upc.equals("")) {

            // The Handler is bound to the thread that calls this method. Called from the UI
            // thread, posts to it run the Runnable where views can be touched.
            final Handler uiThreadCallback = new Handler();

            final Runnable runInUIThread = new Runnable() {
                @Override
                public void run() {

                    try {
                        // Only show the bitmap if it still belongs to the currently picked item
                        if (mBarcodeActive.equals(upc)) {
                            ImageView myImage = findViewById(R.id.thumbnail);
                            myImage.setVisibility(View.VISIBLE);
                            myImage.setImageBitmap(bm);
                        }
                    } catch (Exception e) {
                    }
                }
            };

            // The network read runs off the UI thread, because Android forbids network access on
            // the main thread.
            Thread bkgThread = new Thread() {
                @Override
                public void run() {
                    try {

                        URL url = new URL("http://covers.example/book/thumbs/" + upc + ".jpg");

                        URLConnection conn = url.openConnection();
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        // The stream goes through an 8 KB buffer for decoding. BitmapFactory
                        // returns null if the data is not a valid image.
                        BufferedInputStream bis = new BufferedInputStream(is, 8192);
                        bm = BitmapFactory.decodeStream(bis);
                        bis.close();
                        is.close();

                    } catch (MalformedURLException exception) {
                        Log.e(TAG, "malformedexception=" + exception.getMessage());

                    } catch (Exception ex) {
                    }
                    // Posted whether or not the download succeeded, so the UI step runs in every
                    // case. It shows whatever bm then holds.
                    uiThreadCallback.post(runInUIThread);
                }
            };
            bkgThread.start();
        }
    }
    private void setListeners(){
        findViewById(R.id.tab1).setOnClickListener(onClickListener);
        findViewById(R.id.tab2).setOnClickListener(onClickListener);
        findViewById(R.id.tab3).setOnClickListener(onClickListener);
        findViewById(R.id.tab4).setOnClickListener(onClickListener);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 0, 1 and 2 map to Home, Settings and Exit in onOptionsItemSelected.
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 0:
                //Home

                Intent home = new Intent(this, Main.class);
                home.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);

                return true;
            case 1:
                //Settings
                Intent settings = new Intent(this, Settings.class);
                settings.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(settings);
                return true;

            case 2:
                //Exit


                Intent exit = new Intent(this, Main.class);
                exit.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                exit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Main receives "mode" set to "exit". This activity also finishes so it leaves the
                // back stack.
                exit.putExtra("mode", "exit");
                startActivity(exit);
                finish();

                return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Runs after onCreate too, so the first marquee's text from onCreate is always
            // replaced by a new shuffle. Marquees two and three keep their onCreate order.
            if (items != null) {
                Collections.shuffle(items);
                String strAll = "";
                for (int i = 0; i < items.size(); i++) {
                    strAll += items.get(i) + "   |   ";
                }

                TextView tv1 = findViewById(R.id.MarqueeText);
                tv1.setText(strAll);
            }
        } catch (Exception ex) {
            Log.e(TAG, "error in PickRandom");
        }
    }
    /**
     * Loads the barcode's remote thumbnail through a Fresco controller. The listener then shows
     * the image with a fade, or hides it when loading fails or the result is effectively empty.
     */
    private void showRemoteImage(String barcode) {
        try {

            if (barcode != null && !barcode.equals("") && !barcode.equals("null")) {

                String url = "http://covers.example/book/thumbs/" + barcode + ".jpg";

                final SimpleDraweeView thumbnail = findViewById(R.id.thumbnail);
                // Made visible before loading starts. The listener may switch it to GONE once the
                // final image or a failure arrives.
                thumbnail.setVisibility(View.VISIBLE);


                BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {


                    @Override
                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                        // A 1px image means no cover is available for this barcode
                        if (imageInfo.getHeight() <= 1) {

                            thumbnail.setVisibility(View.GONE);
                        } else {
                            thumbnail.startAnimation(myFadeInAnimation);
                            thumbnail.setVisibility(View.VISIBLE);
                        }

                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        // On any load failure the thumbnail view is removed from the layout
                        // instead of showing a broken image.
                        thumbnail.setVisibility(View.GONE);
                    }
                };

                Uri uri = Uri.parse(url);
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setControllerListener(listener)
                        .build();
                // Setting a new controller replaces any earlier request on this view, so only the
                // latest pick's image gets loaded.
                thumbnail.setController(controller);
            }

        } catch (Exception ex) {
            Log.e(TAG, "error loading local image:" + ex.getMessage());
        }
    }
}
