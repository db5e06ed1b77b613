/*
 * Main screen of the book list app: it reads the book count and a sorted list of books from
 * DbAdapter and shows them in a ListView with a count header row above them. fillData fills
 * parallel lists (titles, details, ratings, icons and row IDs) so that index i in each describes
 * the same book. IconicAdapter then reads those lists by position to build each row. Taps pass
 * through onListItemClick, which accounts for the header offset and opens the stats, edit or view
 * screens. Returning from a started screen calls fillData again, and the last tapped row is saved
 * in preferences and restored in onResume.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * Activity that owns the shared lists; every list the adapter reads must hold the same number of
 * entries as matches, or getView fails with an index error.
 */
public class Main extends AppCompatActivity {

    private static final String TAG = "com.syviza.bookfree.Main";

    public static final String THUMBNAIL_URL = "http://thumbs.example/book/";
    public static final String SERVER_URL = "http://bookapp.example/book/a103/";
    public static final String ACRA_URL = "http://bookapp.example/crash/";

    /**
     * Static, so it keeps the last value set by any instance; it stays "notset" if the package
     * lookup in onCreate throws.
     */
    public static String VERSION = "notset";
    /**
     * Request codes passed to startActivityForResult; onActivityResult does not look at them and
     * refills the list for both.
     */
    private static final int ACTIVITY_CREATE = 0;
    private static final int ACTIVITY_VIEW = 2;
    private ListView mListView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AdView myAdView;

    private AdView mAdView;


    String strPassword;
    /**
     * Database row IDs as strings, one per real book, at the same index as the title; it stays
     * empty when the intro row is shown, and the click handler and adapter test its size to detect
     * that case.
     */
    ArrayList<String> arrIDs;
    ArrayList<String> arrCompleted;
    /**
     * Backing list handed to the ArrayAdapter constructor, so its size sets the adapter's row
     * count.
     */
    ArrayList<String> matches;
    ArrayList<String> arrDetails;
    ArrayList<Integer> arrIcons;
    ArrayList<Float> arrRatings;
    static boolean bMatch;
    /**
     * True only while the single intro row is shown; the adapter then hides the rating bar.
     */
    private boolean bIntro = false;
    TextView selection;
    /**
     * Index into R.array.sort_prefs that is also passed to getItemsSorted; it is read from the
     * "sort" preference only in onCreate.
     */
    int intSort;
    int intSelected;
    TextView statView;
    private SharedPreferences prefs;


    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            VERSION = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // do nothing
        }

        // Crashlytics //
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers()); // Answers Crashlytics
        // Tags crash reports with this activity's name.
        Crashlytics.setString("activity", TAG);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this); // Firebase Analytics

        setContentView(R.layout.main);

        mListView = findViewById(R.id.listv);
        RelativeLayout rl = findViewById(R.id.baselayout);
        App.getListTheme(Main.this, rl);
        App.getListDivider(Main.this, mListView);
        mListView.setDividerHeight(1);

        // The Exit menu item restarts this activity with mode "exit"; finish() then closes the new
        // instance, although the rest of onCreate still runs.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String strValue = extras.getString("mode");
            if (strValue != null)
                if (strValue.equals("exit"))
                    finish();
        }

        // These lists must exist before fillData, which only clears them; arrIDs is created inside
        // fillData instead.
        matches = new ArrayList<String>();
        arrDetails = new ArrayList<String>();
        arrRatings = new ArrayList<Float>();
        arrIcons = new ArrayList<Integer>();

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); // Restore preferences
        intSort = prefs.getInt("sort", 0);

        ImageView logo = findViewById(R.id.header);

        // Header row that shows the count and sort order; it is added before fillData sets the
        // adapter, an order that older ListView versions require.
        statView = new TextView(this);
        statView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        statView.setTextColor(getResources().getColor(R.color.darkgray));
        mListView.addHeaderView(statView);

        // Runs only after statView and the lists exist, because fillData writes to both.
        fillData();
        setListeners();

        // Positions passed here count the header as row 0.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(mListView, view, position, id);
            }
        });

        logo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createNote();
            }
        });

        // Ad setup failures are caught so that the list screen still works without ads.
        try {
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000"); // initialize
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        catch(Exception e) {
            // do nothing
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createNote();
            }
        });

    }// onCreate()

    /**
     * Rebuilds every list from the database and installs a new adapter, so it is safe to call
     * again after any change; it opens and closes its own DbAdapter.
     */
    private void fillData() {
        matches.clear();
        arrDetails.clear();
        arrRatings.clear();
        arrIcons.clear();
        arrIDs = new ArrayList<String>();
        bIntro = false;

        DbAdapter adapter = new DbAdapter(this);
        adapter.open();
        int nCount = 0;
        String strCount = "";

        // Get count
        Cursor newCursor = adapter.getCount();
        // The loop keeps only the last row's value; a count of 1 gives "1 book" and 3 gives "3
        // books".
        if (newCursor.moveToFirst()) {
            do {
                nCount = newCursor.getInt(0);
                if (nCount == 1)
                    strCount = nCount + " book";
                else
                    strCount = nCount + " books";
            } while (newCursor.moveToNext());
        }
        newCursor.close();
        // Appends the sort label picked by intSort, giving for example "3 books, sorted by "
        // followed by that array entry.
        strCount = strCount + ", sorted by " + getResources().getStringArray(R.array.sort_prefs)[intSort]; // add sort string
        statView.setText(strCount); // Add number of items
        // Columns read below: 0 ID, 1 title, 3 category, 4 rating, 7 note, 8 times read, 10 loaned
        // to, 11 author, 12 icon code, 13 location.
        newCursor = adapter.getItemsSorted(intSort);

        if (newCursor.moveToFirst()) {
            do {
                String strTitle = "";
                int nCategory = 0;
                int nRead = 0;
                String strNote = "";
                float fltRating = 0;
                String strLoaned = "";
                String strAuthor = "";
                String strLocation = "";
                int nIcon = 0;
                String[] strCategories = getResources().getStringArray(R.array.categories);

                strTitle = newCursor.getString(1);
                nCategory = newCursor.getInt(3);
                nRead = newCursor.getInt(8);
                strNote = newCursor.getString(7);
                fltRating = newCursor.getFloat(4);
                strLoaned = newCursor.getString(10);
                strAuthor = newCursor.getString(11);
                strLocation = newCursor.getString(13);
                nIcon = newCursor.getInt(12);

                matches.add(strTitle);
                arrRatings.add(fltRating);

                // Details
                String strDetails = "";

                // The length check skips category indexes past the end of the array; the catch
                // covers a negative index; an empty category name adds nothing.
                try {
                    if (nCategory < strCategories.length)
                        if (!strCategories[nCategory].equals(""))
                            strDetails = strCategories[nCategory] + ". ";
                } catch (Exception e) {
                    // do nothing
                }

                if (strAuthor != null && !strAuthor.equals(""))
                    strDetails = strDetails + "By " + strAuthor + ". "; // author name

                if (strLoaned != null && !strLoaned.equals(""))
                    strDetails = strDetails + "Loaned to " + strLoaned + ". "; // loaned to name

                // Location also skips the literal text "null", not only null and empty values.
                if (strLocation != null && !strLocation.equals("") && !strLocation.equals("null"))
                    strDetails = strDetails + "Location: " + strLocation + ". "; // location

                // A count of -1 or 0 adds nothing; 1 gives "Read 1 time." and 5 gives "Read 5
                // times. ".
                if (nRead != -1) {
                    if (nRead == 1)
                        strDetails = strDetails + "Read 1 time.";
                    else if (nRead != 0)
                        strDetails = strDetails + "Read " + nRead + " times. ";
                }

                // Notes
                if (strNote.length() > 46)
                    strNote = strNote.substring(0, 45).trim() + ".."; // shorten long notes

                // Notes longer than 46 characters were cut to their first 45, trimmed, with ".."
                // added; the note goes on its own line after any details, or stands alone when
                // there are none.
                if (!strNote.equals(""))
                    if (strDetails.equals(""))
                        strDetails = strDetails + strNote;
                    else
                        strDetails = strDetails + "\n" + strNote;

                try {
                    arrDetails.add(strDetails);
                } catch (Exception e) {
                    arrDetails.add("");
                }

                arrIcons.add(nIcon);

                // Stored at the same index as the title added above, so a click index maps to this
                // book's ID.
                arrIDs.add(newCursor.getString(0)); // pool IDs

            } while (newCursor.moveToNext());
        }
        newCursor.close();
        adapter.close();

        // With no books, one intro row is added with rating 0 and icon 0 to keep the lists the
        // same length; arrIDs stays empty and the header text is cleared.
        if (matches.size() == 0) {
            bIntro = true;
            matches.add("Track your book collection along with your personal ratings and notes.\n\nTap the Tools tab on the bottom to access the Stats, Bulk Scan, Backup and other features.\n\nTap the Plus button to add your first book.\n\n\n\n\n\n\n\n\n\n\n\n\n");
            arrDetails.add("");
            arrRatings.add((float) 0);
            arrIcons.add(0);
            statView.setText("");
        }

        // A fresh adapter is set on each refill, which also resets the list's scroll position.
        mListView.setAdapter(new Main.IconicAdapter(this));

    }

    /**
     * Opens the editor under ACTIVITY_CREATE; when it returns, onActivityResult refills the list.
     */
    private void createNote() {
        Intent intent = new Intent(this, ItemEdit.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, ACTIVITY_CREATE);
    }

    public void onListItemClick(ListView listView, View v, int position, long id) {
        // In the intro state any tap, including one on the header, opens the editor.
        if (arrIDs.size() == 0) {
            createNote();
        } else {
            // Position 0 is the count header, so tapping it opens Stats.
            if (position == 0) //statistics
                startActivity(new Intent(this, Stats.class));
            else {
                // Drops the header offset; for example, tapping position 3 reads arrIDs index 2.
                position--;
                SharedPreferences.Editor editor = prefs.edit();
                // The saved value adds the header back, so onResume can pass it straight to
                // setSelection.
                editor.putInt("selectedmain", position + 1); // 1 to match the header
                editor.commit();

                String selIDs = arrIDs.get(position);

                // An ID of a single space is skipped; any other ID is parsed as a long and sent to
                // ItemView as "_id".
                if (!selIDs.equals(" ")) {
                    long tempID = Long.parseLong(selIDs);
                    Intent i = new Intent(this, ItemView.class);
                    i.putExtra("_id", tempID);
                    startActivityForResult(i, ACTIVITY_VIEW);
                }
            }
        }

    }

    /**
     * Builds rows from the outer lists; positions here exclude the header because ListView wraps
     * this adapter.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        Activity context;

        IconicAdapter(Activity context) {
            super(context, R.layout.row, matches);
            this.context = context;
        }

        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // Inflates a new row on every call and ignores convertView.
            View row = context.getLayoutInflater().inflate(R.layout.row, null);

            TextView label = row.findViewById(R.id.label);
            TextView details = row.findViewById(R.id.details);
            RatingBar ratingbar = row.findViewById(R.id.list_ratingbar);
            ImageView icon = row.findViewById(R.id.icon);

            if (bIntro)
                ratingbar.setVisibility(View.INVISIBLE);


            label.setText(matches.get(position));
            details.setText(arrDetails.get(position).trim());
            // A stored rating of -1 hides the bar; any other value is shown.
            if (arrRatings.get(position) == -1)
                ratingbar.setVisibility(View.INVISIBLE);
            else
                ratingbar.setRating(arrRatings.get(position));

            // In the intro state a blank icon is used; otherwise codes 1 to 5 choose list_icon1 to
            // list_icon5, and any other code uses the list drawable.
            if (arrIDs.size() == 0) {
                icon.setImageResource(R.drawable.blank);
            } else {
                if (arrIcons.get(position) == 1)
                    icon.setImageResource(R.drawable.list_icon1);
                else if (arrIcons.get(position) == 2)
                    icon.setImageResource(R.drawable.list_icon2);
                else if (arrIcons.get(position) == 3)
                    icon.setImageResource(R.drawable.list_icon3);
                else if (arrIcons.get(position) == 4)
                    icon.setImageResource(R.drawable.list_icon4);
                else if (arrIcons.get(position) == 5)
                    icon.setImageResource(R.drawable.list_icon5);
                else if (arrIcons.get(position) == 6)
                    icon.setImageResource(R.drawable.list);
                else
                    icon.setImageResource(R.drawable.list);
            }

            return (row);

        }
    }

    /**
     * Tab 1 gets the listener too, but the switch in onClickListener has no case for it, so a tap
     * on it does nothing.
     */
    private void setListeners() {
        TextView tabOne = findViewById(R.id.tab1);
        tabOne.setOnClickListener(onClickListener);

        TextView tabTwo = findViewById(R.id.tab2);
        tabTwo.setOnClickListener(onClickListener);

        TextView tabThree = findViewById(R.id.tab3);
        tabThree.setOnClickListener(onClickListener);

        TextView tabFour = findViewById(R.id.tab4);
        tabFour.setOnClickListener(onClickListener);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item IDs 0, 1 and 2 are the cases handled in onOptionsItemSelected.
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // CLEAR_TOP removes any activities above Main in the task and brings Main back to the
            // front.
            case 0:
                Intent intent2 = new Intent(this, Main.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
                return true;
            case 1:
                Intent intent = new Intent(this, Settings.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            // Starts Main with mode "exit", whose onCreate calls finish, and then finishes this
            // instance as well.
            case 2:
                Intent intent3 = new Intent(this, Main.class);
                intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent3.putExtra("mode", "exit");
                startActivity(intent3);
                finish();
                return true;
            default:
                return false;
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each tab opens its screen without a transition animation; IDs without a case are
            // ignored.
            switch (v.getId()) {
                case R.id.tab2:
                    Intent intent2 = new Intent(Main.this, Search.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent2);
                    break;
                case R.id.tab3:
                    Intent intent3 = new Intent(Main.this, Dashboard.class);
                    intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent3);
                    break;
                case R.id.tab4:
                    Intent intent4 = new Intent(Main.this, Wishlist.class);
                    intent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent4);
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Refills the list whatever the request or result code, so the list shows any change made
        // by the screen that just closed.
        fillData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check skips the first resume if onCreate ended before the list was found; the
        // divider and saved selection are applied again on every resume.
        if (mListView != null) {
            App.getListDivider(Main.this, mListView);
            mListView.setDividerHeight(1);
            prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); // Restore preferences
            intSelected = prefs.getInt("selectedmain", 0);
            // The count includes the header, so a saved value of 5 is ignored when only a header
            // and two books remain.
            if (intSelected < mListView.getCount())
                mListView.setSelection(intSelected);
        }

    }//onResume

    @Override
    protected void onPause() {
        super.onPause();

        // Clears the static flag each time the activity leaves the foreground.
        bMatch = false;

    }//onPause

}
