/*
 * Shows the user's wish list of books, read from WishDb, as a list screen. onCreate builds the
 * layout and a header row for the count, then fillData fills the parallel lists matches,
 * arrDetails, arrRatings, arrIcons and arrIDs. These lists share one index per book, and
 * IconicAdapter reads them by position to draw each row. Tapping a row opens WishEdit for that id,
 * and the header image or floating button opens WishEdit empty. When a started-for-result screen
 * returns, onActivityResult reruns fillData, so the list is rebuilt after each edit or add.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * List of Wish objects.
 *
 */
public class Wishlist extends AppCompatActivity {
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Request codes for new and existing entries; onActivityResult refreshes the same way for
     * both.
     */
    private static final int ACTIVITY_CREATE = 0;
    private static final int ACTIVITY_VIEW = 2;

    private ListView mListView;

    ArrayList<String> matches;
    ArrayList<String> arrDetails;
    ArrayList<Integer> arrIcons;
    ArrayList<String> arrIDs;
    ArrayList<String> arrCompleted;
    ArrayList<Float> arrRatings;
    TextView statView;
    int intSelected;
    String strPassword;
    int intSort;
    TextView selection;
    private boolean bIntro = false;

    /**
     * Canonical class name, sent to Crashlytics under the key "activity" so crash reports show
     * which screen was open.
     */
    private static final String TAG = Wishlist.class.getCanonicalName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.wishlist); // custom list layout
        mListView=findViewById(R.id.listv);

        RelativeLayout rl = findViewById(R.id.baselayout);
        App.getListTheme(this, rl);
        App.getListDivider(this, mListView);
        // Divider height is set after the theme helpers run, at 1 pixel.
        mListView.setDividerHeight(1);

        // close if started in exit mode
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String mode = extras.getString("mode");
            if (mode != null) {
                // finish() only marks the activity to close; onCreate still runs to its end, and
                // the menu's Exit item sends this same "exit" extra to Main.
                if (mode.equals("exit")) {
                    finish();
                }
            }
        }

        // initialize array lists
        matches = new ArrayList<String>();
        arrDetails = new ArrayList<String>();
        arrRatings = new ArrayList<Float>();
        arrIcons = new ArrayList<Integer>();

        final ImageView header = findViewById(R.id.header);

        // add header to ListView
        statView = new TextView(this);
        statView.setGravity(Gravity.CENTER);
        statView.setTextColor(getResources().getColor(R.color.darkgray));
        // The header is added before fillData sets the adapter, and it takes list position 0, so
        // data rows start at position 1.
        mListView.addHeaderView(statView);

        // initialize data
        fillData();

        // listeners for tab texts
        setListeners();

        // set listener for note list
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(mListView, view, position, id);
            }

        });

        // listener to create note
        header.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // add note
                createNote();
            }
        });

        // listener to create note
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // add note
                createNote();
            }
        });
    }

    /**
     * Rebuilds all row data from the database on each call. First it shows the count query's
     * result in the header, then it walks the sorted rows and builds one title, detail line,
     * rating and id per book.
     */
    private void fillData() {
        String strDetail;
        String strDescription = "";
        String strAuthor = "";
        Integer intCategory = 0;
        Float fltRating = 0f;

        // clear array of note titles
        matches.clear();
        // clear array of event details
        arrDetails.clear();
        // clear array of category icons
        arrIcons.clear();
        // clear array of ratings
        arrRatings.clear();

        // init array for note ids
        arrIDs = new ArrayList<String>();
        // arrIDs gets a new list, while the other four are cleared in place; matches must stay the
        // same object because IconicAdapter is built on it.
        bIntro = false;

        // display books from database
        WishDb db = new WishDb(this);
        // open database for updating
        db.open();

        Cursor mCursor = null;
        // query number of books
        mCursor = db.getCount();
        if (mCursor.moveToFirst()) {
            do {
                // get number of books from query result
                int intCount = mCursor.getInt(0);
                // Plural rule: a count of 1 gives "1 book", 3 gives "3 books", and 0 gives "0
                // books" until the empty case below clears it.
                String s = intCount + " books";
                if (intCount == 1) {
                    s = intCount + " book";
                }

                statView.setText(s);

            } while (mCursor.moveToNext()) ;
        }
        mCursor.close();

        // query books in list order
        mCursor = db.getItemsSorted(0);
        if (mCursor.moveToFirst()) {
            do {
                // Cursor column indexes used here: 0 id, 1 title, 3 category index, 4 rating, 7
                // description, 9 author.
                String strTitle = mCursor.getString(1);
                intCategory = mCursor.getInt(3);
                strDescription = mCursor.getString(7);
                fltRating = mCursor.getFloat(4);
                strAuthor = mCursor.getString(9);

                // add to array of note titles
                matches.add(strTitle);

                // add rating
                arrRatings.add(fltRating);

                String[] categories = getResources().getStringArray(R.array.categories);

                // The detail starts with the category name when the index is inside the categories
                // array and the name is non-empty; an index past the end adds nothing.
                strDetail = "";
                if (intCategory < categories.length) {
                    if(!categories[intCategory].equals("")) {
                        strDetail = categories[intCategory]+" ";
                    }
                }

                // A null or empty author adds nothing; otherwise for example category "Fiction"
                // and author "Writer" give "Fiction By Writer. ".
                if (strAuthor!=null) {
                    if(!strAuthor.equals("")) {
                        strDetail = strDetail + "By " + strAuthor + ". ";
                    }
                }

                // Descriptions over 46 characters keep their first 45, lose trailing spaces, and
                // gain "..". A 50-character text becomes at most 47 characters, while one of
                // exactly 46 is kept whole.
                if(strDescription.length()>46) {
                    strDescription = strDescription.substring(0, 45).trim()+"..";
                }

                // The description goes on a second line only when category or author text came
                // before it; otherwise it is the whole detail.
                if(!strDescription.equals("")) {
                    if (strDetail.equals("")) {
                        strDetail = strDetail + strDescription;
                    } else {
                        strDetail = strDetail + "\n" + strDescription;
                    }
                }

                // add to array of note details
                arrDetails.add(strDetail);
                // add icon
                arrIcons.add(0);
                // add data id to array of ids
                arrIDs.add(mCursor.getString(0));

            } while (mCursor.moveToNext()) ;
        }

        mCursor.close();
        db.close();

        // if no notes, set text for Message detail
        if (matches.size() == 0) {
            // With no books, a single instruction row is added with a blank detail and rating 0.
            // bIntro tells the adapter to hide that row's rating bar, and arrIDs stays empty,
            // which onListItemClick relies on.
            bIntro = true;
            matches.add("Keep track of your wish list of books to add to your collection.\n\nTap the Plus button to add a book to your wish list.\n\n\n\n\n\n\n\n\n\n\n\n\n");
            arrDetails.add("");
            // add rating
            arrRatings.add(0f);
            // add default category for Message details
            arrIcons.add(0);
            // clear count
            statView.setText("");
        }

        // set list adapter
        mListView.setAdapter(new IconicAdapter( Wishlist.this));

    }

    /**
     * Add note to database.
     */
    private void createNote() {
        // No-animation flag so the edit screen appears without a transition; the result comes back
        // through onActivityResult.
        Intent i = new Intent(Wishlist.this, WishEdit.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i, ACTIVITY_CREATE);
    }

    /**
     * Maps a tapped list position to a database id and opens WishEdit on it.
     */
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // if no notes, create new note
        if (arrIDs.size() == 0) {
            // An empty arrIDs means only the instruction row is shown, so any tap, header
            // included, starts a new entry.
            createNote();
        }
        else {
            // Position 0 is the count header and is ignored. Row position p reads arrIDs at p - 1,
            // so the first book at position 1 uses index 0.
            if (position != 0) {
                // get file id
                String s = arrIDs.get(position - 1);
                // An id string of a single space is skipped; any other must parse as a long, and
                // it is passed to WishEdit under "_id".
                if (!s.equals(" ")) {
                    // get file id
                    long fileId = Long.parseLong(s);

                    // go to WishEdit, passing id of item clicked
                    Intent i = new Intent(Wishlist.this, WishEdit.class);
                    i.putExtra("_id", fileId);
                    startActivityForResult(i, ACTIVITY_VIEW);
                }
            }
        }
    }

    /**
     * All four tabs share one listener, which picks the target screen from the view id.
     */
    private void setListeners() {
        // listener to open home page
        findViewById(R.id.tab1).setOnClickListener(onClickListener);

        // listener to open search page
        findViewById(R.id.tab2).setOnClickListener(onClickListener);

        // listener to open dashboard page
        findViewById(R.id.tab3).setOnClickListener(onClickListener);

        // listener to open wish list page
        findViewById(R.id.tab4).setOnClickListener(onClickListener);
    }

    // set listeners for tabs
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                // if the tab is tapped
                case R.id.tab1:
                    // setFlags replaces any flags, then CLEAR_TOP is added so an existing Main in
                    // the task is brought forward and the activities above it are closed.
                    Intent intent1 = new Intent(Wishlist.this, Main.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent1);
                    break;
                case R.id.tab2:
                    Intent intent2 = new Intent(Wishlist.this, Search.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent2);
                    break;
                case R.id.tab3:
                    Intent intent3 = new Intent(Wishlist.this, Dashboard.class);
                    intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent3);
                    break;
                case R.id.tab4:
                    // Starts another Wishlist screen with no animation and without CLEAR_TOP.
                    Intent intent4 = new Intent(Wishlist.this, Wishlist.class);
                    intent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent4);
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0, 1 and 2 are the values that onOptionsItemSelected switches on.
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 0:
                intent = new Intent(this, Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            case 1:
                intent = new Intent(this, Settings.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            case 2:
                // Exit returns to Main with CLEAR_TOP, passes mode "exit", and finishes this
                // screen as well.
                intent = new Intent(this, Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("mode", "exit");
                startActivity(intent);
                finish();
                return true;
        }

        // False for any other item id, so the menu system may handle it.
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Refreshes whatever the request code or result, so cancelled edits also reload from the
        // database.
        super.onActivityResult(requestCode, resultCode, intent);
        // re-populate list
        fillData();
    }


    /**
     * Adapter over matches that also reads the outer activity's parallel lists by the same
     * position.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        Activity context;

        IconicAdapter(Activity context) {
            super(context, R.layout.row, matches);
            this.context=context;
        }

        /**
         * Inflates a fresh row for each call instead of reusing convertView, and fills title,
         * trimmed detail and rating from index position. The header is not counted in this
         * position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater=context.getLayoutInflater();
            View row=inflater.inflate(R.layout.row, null);

            TextView label=row.findViewById(R.id.label);
            TextView details=row.findViewById(R.id.details);
            RatingBar ratingBar = row.findViewById(R.id.list_ratingbar);

            // In the instruction-only state the rating bar is hidden, whatever rating was stored.
            if(bIntro) {
                ratingBar.setVisibility(View.INVISIBLE);
            }
            label.setText(matches.get(position));
            details.setText(arrDetails.get(position).trim());
            // A stored rating of exactly -1 hides the bar; any other value is shown as the rating.
            if (arrRatings.get(position) == -1f) {
                ratingBar.setVisibility(View.INVISIBLE);
            }
            else {
                ratingBar.setRating(arrRatings.get(position));
            }

            return row;
        }
    }
}
