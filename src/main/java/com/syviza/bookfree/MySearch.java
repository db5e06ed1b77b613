/*
 * Shows the books that match a text search or a barcode and opens the chosen one. onCreate reads
 * the "search" and "barcode" extras, and fillData queries DbAdapter, turning each cursor row into
 * a title, a detail line, a rating, an icon code and an id. These go into five parallel lists that
 * IconicAdapter reads by position. Tapping a row saves its position to shared preferences and
 * opens ItemView; on return, onActivityResult reloads the list and onResume scrolls back to the
 * saved position. Four tab buttons and an options menu move to other screens.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Locale;

public class MySearch extends ListActivity {
    private static final int ACTIVITY_VIEW = 2;
    TextView selection;
    int intSort;
    int intSelected;
    String strPassword;
    /**
     * Row ids kept as text, in the same order as matches, arrDetails, arrRatings and arrIcons.
     * Each fillData call replaces this list, and it stays empty when nothing matched;
     * onListItemClick and getView both use that emptiness to spot the placeholder row.
     */
    ArrayList<String> arrIDs;
    ArrayList<String> arrCompleted;
    ArrayList<Integer> arrIcons;
    private static final String TAG = MySearch.class.getName();
    private String strSearch = "";
    private String strBarcode = "";
    /**
     * Static flag shared across instances; onPause sets it to false.
     */
    static boolean bMatch;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set to true by fillData when only the "No matches" placeholder is listed, so that getView
     * hides the rating bar.
     */
    private boolean bIntro = false;
    private AdView mAdView;
    /**
     * Shared handler for the four bottom tabs, dispatched on the clicked view's id. Only tab1 adds
     * CLEAR_TOP, so an existing Main instance is brought back and the activities above it are
     * closed. The other tabs start a new activity on top of this one.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            switch(v.getId()){
                case R.id.tab1:
                    Intent home = new Intent(MySearch.this, Main.class);
                    home.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(home);
                    break;
                case R.id.tab2:
                    Intent main = new Intent(MySearch.this, Search.class);
                    main.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(main);
                    break;
                case R.id.tab3:
                    Intent dash = new Intent(MySearch.this, Dashboard.class);
                    dash.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(dash);
                    break;
                case R.id.tab4:
                    Intent wish = new Intent(MySearch.this, Wishlist.class);
                    wish.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(wish);
                    break;
            }

        }
    };
    /**
     * Row titles. This is the list that backs IconicAdapter, so its size sets the row count and
     * the other parallel lists must match it.
     */
    ArrayList<String> matches;
    ArrayList<String> arrDetails;
    ArrayList<Float> arrRatings;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Android requires window features to be requested before setContentView, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //For Crashlytics
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.mysearch);

        RelativeLayout rel = findViewById(R.id.baselayout);
        App.getListTheme(this, rel);
        App.getListDivider(this, getListView());
        getListView().setDividerHeight(1);

        // These lists are allocated before fillData runs, because fillData clears them rather than
        // creating them.
        matches = new ArrayList<String>();
        arrDetails = new ArrayList<String>();
        arrRatings = new ArrayList<Float>();

        arrIcons = new ArrayList<Integer>();
        // Both extras are optional. If neither is present, strSearch and strBarcode keep their
        // empty defaults and fillData runs a search with an empty string.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("search") != null) {
                strSearch = extras.getString("search");
                AdMediator.doCensor(strSearch.toLowerCase(Locale.US).trim()).trim();
            }
            if (extras.getString("barcode") != null) {
                strBarcode = extras.getString("barcode");
            }
        }
        // fillData builds the adapter. setListeners wires the tabs that the layout already
        // provides.
        fillData();
        setListeners();

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }


    /**
     * Rebuilds every list from the database and installs a fresh adapter. It runs on create and
     * again after ItemView returns, so items that were edited or deleted there show up.
     */
    private void fillData() {
        matches.clear();
        arrDetails.clear();
        arrRatings.clear();
        arrIcons.clear();

        arrIDs = new ArrayList<String>();

        DbAdapter mDbHelper = new DbAdapter(this);
        mDbHelper.open();
        Cursor notesCursor;
        // A non-empty barcode takes priority over the search text, and only one of the two queries
        // runs.
        if (strBarcode.equals("")) {
            notesCursor = mDbHelper.getItemsSearch(strSearch);
        } else {
            notesCursor = mDbHelper.getItemsBarcode(strBarcode);
        }
        if (notesCursor != null) {
            if (notesCursor.moveToFirst()) {
                do {
                    // Cursor columns are read by fixed index: 0 id, 1 title, 3 category, 4 rating,
                    // 7 notes, 8 read count, 10 loaned-to, 11 author, 12 icon code, 13 location.
                    String strTitle = notesCursor.getString(1);
                    int intCategory = notesCursor.getInt(3);
                    int intCompleted = notesCursor.getInt(8);
                    String strNotes = notesCursor.getString(7);
                    float rating = notesCursor.getFloat(4);
                    String strLoanedto = notesCursor.getString(10);
                    String strAuthor = notesCursor.getString(11);
                    String strLocation = notesCursor.getString(13);
                    int intListIcon = notesCursor.getInt(12);

                    // The stored category is used as an index into this string array, so it must
                    // lie within the array's bounds.
                    String[] categories = getResources().getStringArray(R.array.categories);

                    matches.add(strTitle);
                    arrRatings.add(rating);
                    // Parts are added in a fixed order. Example: category "Fiction", author
                    // "Smith" and 2 reads give "Fiction By Smith. Read 2 times. ", followed by the
                    // notes on a new line.
                    String strDetails = "";
                    if (!categories[intCategory].equals(""))
                        strDetails += categories[intCategory] + " ";
                    if (strAuthor != null && !strAuthor.equals(""))
                        strDetails += "By " + strAuthor + ". ";
                    if (strLoanedto != null && !strLoanedto.equals(""))
                        strDetails += "Loaned to " + strLoanedto + ". ";
                    // The literal text "null" counts as no location, along with null and empty
                    // values.
                    if (strLocation != null && !strLocation.equals("") && !strLocation.equals("null")) {
                        strDetails += "Location: " + strLocation + ". ";
                    }
                    // A read count of -1 or 0 adds nothing. A count of 1 gives the singular
                    // wording; for example, 3 gives "Read 3 times. ".
                    if (intCompleted != -1) {
                        if (intCompleted == 1)
                            strDetails += "Read 1 time.";
                        else if (intCompleted != 0)
                            strDetails += "Read " + intCompleted + " times. ";
                    }
                    // Notes longer than 46 characters are cut to their first 45, trimmed, and
                    // given "..". A 60-character note therefore becomes 45 characters or fewer
                    // plus "..". A note of exactly 46 characters is left whole.
                    if (strNotes.length() > 46)
                        strNotes = strNotes.substring(0, 45).trim() + "..";
                    // Notes go on a second line only if something came before them. Otherwise they
                    // become the whole detail text.
                    if (!strNotes.equals("")) {
                        if (strDetails.equals("")) {
                            strDetails += strNotes;
                        } else {
                            strDetails += "\n" + strNotes;
                        }
                    }

                    arrDetails.add(strDetails);
                    arrIcons.add(intListIcon);
                    arrIDs.add(notesCursor.getString(0));
                } while (notesCursor.moveToNext());
            }
            notesCursor.close();
        }
        mDbHelper.close();

        // With no rows, one placeholder entry is added to each display list, keeping them equal in
        // length for the adapter. arrIDs stays empty, so the row cannot be clicked and shows the
        // blank icon.
        if (matches.size() == 0) {
            bIntro = true;
            matches.add("No matches found.  Please try a different search.");
            arrDetails.add("");
            arrRatings.add((float) 0);
            arrIcons.add(0);
        }

        // A new adapter is set on each fill, and it is bound to the matches list as it now stands.
        IconicAdapter la = new IconicAdapter(this);
        setListAdapter(la);
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        // An empty arrIDs means only the placeholder row is shown, so clicks are ignored.
        if (arrIDs.size() != 0) {
            String strId = arrIDs.get(position);
            if (!strId.equals(" ")) {

                // prefs is assigned in onResume. Android runs onResume before the list can receive
                // taps, so prefs is set by the time this runs.
                SharedPreferences.Editor editor = prefs.edit();
                // This list has no header, so the position is saved as it is. onResume reads it back
                // and passes it to setSelection.
                editor.putInt("selectedsearch", position);
                editor.commit();

                // The id text comes from cursor column 0 and must parse as a long, or this throws
                // NumberFormatException.
                long myid = Long.parseLong(strId);
                Intent i = new Intent(this, ItemView.class);
                i.putExtra("_id", myid);
                // The request code is not checked on return. onActivityResult reloads the list for
                // any result.
                startActivityForResult(i, ACTIVITY_VIEW);
            }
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
        // Item ids 0, 1 and 2 match the cases in onOptionsItemSelected.
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Home returns to an existing Main, clearing the activities above it, the same way
            // tab1 does.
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
                // Main is expected to read the "mode" extra. This screen also finishes itself so
                // it is not left on the back stack.
                exit.putExtra("mode", "exit");
                startActivity(exit);
                finish();

                return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reloads after ItemView closes, because the item may have changed. fillData puts up a new
        // adapter.
        fillData();
    }

    /**
     * Row adapter backed by matches. For each position it reads the parallel lists, so all of them
     * must hold at least as many entries as matches.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        Activity context;

        IconicAdapter(Activity context) {
            super(context, R.layout.row, matches);
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row;

            // A new row is inflated on every call, and convertView is not used.
            row = context.getLayoutInflater().inflate(R.layout.row, null);

            TextView label = row.findViewById(R.id.label);
            TextView details = row.findViewById(R.id.details);
            RatingBar myrating = row.findViewById(R.id.list_ratingbar);
            ImageView icon = row.findViewById(R.id.icon);
            // This hides the rating bar only, and only while the placeholder is shown. The
            // placeholder's rating is also set to 0.
            if (bIntro) {
                myrating.setVisibility(View.INVISIBLE);
            }

            label.setText(matches.get(position));
            details.setText(arrDetails.get(position));
            myrating.setRating(arrRatings.get(position));

            // An empty id list means the placeholder row, which gets a blank image whatever its
            // icon code.
            if (arrIDs.size() == 0) {
                icon.setImageResource(R.drawable.blank);
            } else if (arrIcons.get(position) == 1) {
                icon.setImageResource(R.drawable.list_icon1);
            } else if (arrIcons.get(position) == 2) {
                icon.setImageResource(R.drawable.list_icon2);
            } else if (arrIcons.get(position) == 3) {
                icon.setImageResource(R.drawable.list_icon3);
            } else if (arrIcons.get(position) == 4) {
                icon.setImageResource(R.drawable.list_icon4);
            } else if (arrIcons.get(position) == 5) {
                icon.setImageResource(R.drawable.list_icon5);
            } else if (arrIcons.get(position) == 6) {
                icon.setImageResource(R.drawable.list);
            } else {
                icon.setImageResource(R.drawable.list);
            }

            return (row);
        }


    }

    @Override
    protected void onPause() {
        super.onPause();

        bMatch = false;

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reads the position that onListItemClick saved. Because onResume also runs after
        // onActivityResult, the list is rebuilt before it scrolls back.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        intSelected = prefs.getInt("selectedsearch", 0);
        // The saved position may be out of range for a shorter list, for example after a different
        // search. In that case the list stays at the top. The default is 0.
        if (intSelected < this.getListView().getCount()) {
            getListView().setSelection(intSelected);
        }
    }
}
