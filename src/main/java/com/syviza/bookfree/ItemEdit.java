/*
 * Creates or edits one book record in the local database and fills the form from launch extras, a
 * barcode lookup or the stored row. onCreate works out the row id from saved state or extras,
 * seeds fields from extras (a title, an online-search result, a barcode or an author), then
 * populateFields overwrites them from the database when a row exists. Barcode lookups run on
 * background threads that write the shared strReturn field and post a Runnable through a Handler
 * made on the UI thread, which parses the reply into the form. saveState copies every widget into
 * the str/int fields and writes them through DbAdapter, opened before and closed after each use;
 * adjustNew then keeps the form open for another entry or returns to Main.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.UUID;

public class ItemEdit extends Activity {

    /**
     * Log tag, also stored as the Crashlytics "activity" key in onCreate.
     */
    private static final String TAG = ItemEdit.class.getName();
    /**
     * Created in lookupBarcode and reused by the add-barcode button, so that button can only run
     * after a lookup; onPause and onDestroy dismiss it if showing.
     */
    private ProgressDialog myProgressDialog = null;
    private Spinner chcCategory;
    private Spinner chcFormat;
    private EditText txtName;
    private EditText txtNote;
    private EditText txtLoaned;
    private EditText txtRead;
    private EditText txtAuthor;
    private EditText txtBarcode;
    private EditText txtLocation;
    private EditText txtCoverUrl;
    /**
     * These str/int/flt fields mirror the form: populateFields fills them from the cursor and
     * saveState from the widgets, so they hold whichever was read last.
     */
    private String strName;
    private String strNote;
    private String strLoaned;
    /**
     * Read count; saveState stores -1 when the read field is not a number, and populateFields
     * shows any value of 0 or less as an empty field.
     */
    private int intRead;
    private int intCategory;
    /**
     * Spinner position of the format; starts from the "format" preference and is replaced by the
     * stored value for an existing row.
     */
    private int intFormat;
    private String strAuthor;
    private String strLocation;
    private String strCoverUrl;
    /**
     * Random UUID for a new book, or the stored value for an existing row; only createNote
     * receives it, updates leave it as stored.
     */
    private String puid;
    private float fltRating;
    private TextView txtStatus;
    private TextView txtStatus2;
    private RatingBar ratingbar;
    private ImageButton btnBarcodeBulk;
    private DbAdapter mDbHelper;
    /**
     * Device ANDROID_ID sent as the guid parameter of both server requests, or "ID_NOT_FOUND" if
     * it could not be read.
     */
    private String Android_ID = "";
    /**
     * Null or 0 means no row exists yet; saveState sets it to the id of the first successful
     * insert, so later saves update that row instead of inserting again.
     */
    private Long mRowId;
    /**
     * Barcode in use, set from extras, a scan result, the barcode field when the ISBN button is
     * pressed, or the stored row.
     */
    private String upc = "";
    /**
     * Reply text shared between the network threads and the Runnables they post: "nonetwork" after
     * an IOException, otherwise every reply line followed by "\n".
     */
    private String strReturn = "";
    private Bitmap bm = null;
    /**
     * One slot for whichever alert was built last; each dialog's buttons and the lifecycle methods
     * dismiss through this field.
     */
    private AlertDialog myAlertDialog = null;
    /**
     * True only when the screen opened without a row id; it stays true after the first save, which
     * is why adjustNew keeps offering "Add Another" rather than closing.
     */
    private boolean bNew = false;
    /**
     * "search" when launched with a name or barcode extra; addAnother forwards it to the next
     * ItemEdit as the "mode" extra.
     */
    private String mode = "";
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Builds the form and binds the buttons; the order matters because populateFields selects
     * spinner positions, so both spinner adapters must be attached before it runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws when
        // content is already added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The adapter is only constructed here; every later use opens it, runs its query and
        // closes it again.
        mDbHelper = new DbAdapter(this);
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.item_edit);
        RelativeLayout mRelLayout = findViewById(R.id.baselayout);
        App.getTheme(this, mRelLayout);

        // define text fields
        txtName = findViewById(R.id.name);
        txtNote = findViewById(R.id.note);
        txtRead = findViewById(R.id.watched);
        txtLoaned = findViewById(R.id.loaned);
        txtAuthor = findViewById(R.id.author);
        txtLocation = findViewById(R.id.location);
        txtCoverUrl = findViewById(R.id.cover_url);
        ratingbar = findViewById(R.id.ratingbar);
        txtStatus = findViewById(R.id.status);
        txtStatus2 = findViewById(R.id.status2);
        chcCategory = findViewById(R.id.category);
        txtBarcode = findViewById(R.id.barcode);

        // define buttons
        ImageButton btnCamera = findViewById(R.id.camera2);
        Button btnConfirm = findViewById(R.id.confirm);
        Button btnConfirm2 = findViewById(R.id.confirm2);
        Button btnDelete = findViewById(R.id.delete);
        Button btnHome = findViewById(R.id.home);
        Button btnRead = findViewById(R.id.btnWatched);
        ImageButton btnBarcode = findViewById(R.id.btn_barcode);
        ImageButton btnBarcodeIsbn = findViewById(R.id.barcode_isbn);
        btnBarcodeBulk = findViewById(R.id.barcode_bulk);

        // variables
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Format preference used as the default spinner position for a new book; for an existing
        // book populateFields overwrites it.
        intFormat = sp.getInt("format", 0);

        // Bundle.getLong returns 0 when "_id" is absent, so a saved state without an id also falls
        // through to the extras below.
        mRowId = (savedInstanceState == null) ? null : savedInstanceState.getLong("_id");

        // Extras are read only when saved state gave no id, so after recreation of an existing
        // book the form comes from the database alone.
        if (mRowId == null || mRowId == 0) {
            Bundle extras = getIntent().getExtras();
            mRowId = extras != null ? extras.getLong("_id") : null;

            // No usable id in the extras either: this is a new book, so it gets a fresh puid and
            // the bulk-entry button is shown; for an existing book that button is hidden.
            if (mRowId == null || mRowId == 0) {
                bNew = true;
                puid = UUID.randomUUID().toString();
                btnBarcodeBulk.setVisibility(View.VISIBLE);
            } else {
                btnBarcodeBulk.setVisibility(View.INVISIBLE);
            }

            if (extras != null) {
                if (extras.getString("mode") != null && extras.getString("mode").equals("search")) {
                    Button btnBarcodeSearch = findViewById(R.id.barcode_search);
                    LinearLayout mBarcodeLayout = findViewById(R.id.barcode_layout);
                    // In search mode the barcode area is shown straight away.
                    mBarcodeLayout.setVisibility(View.VISIBLE);
                }
                // A name extra pre-fills the title and marks the screen as a search, which
                // addAnother passes on.
                if (extras.getString("name") != null) {
                    txtName.setText(extras.getString("name"));
                    mode = "search";
                }
                if (extras.getString("onlineSearch") != null) {
                    try {
                        // The result is split on the literal |~| sequence, escaped because | is a
                        // regex operator: field 0 is the title, field 1 the cover URL, field 3 the
                        // barcode when exactly four fields arrive. A single field throws
                        // ArrayIndexOutOfBoundsException, which is caught after the title is
                        // already set.
                        String[] m = extras.getString("onlineSearch").split("\\|~\\|");
                        txtName.setText(m[0]);
                        strCoverUrl = m[1];
                        txtCoverUrl.setText(strCoverUrl);

                        if (m.length == 4) {
                            upc = m[3];
                            txtBarcode.setText(m[3]);
                        }

                        // Uses strCoverUrl assigned just above, so it must come after that
                        // assignment.
                        showDirectCover();
                    } catch (Exception e) {
                        Log.e(TAG, "problem parsing book info from onlineSearch: " + e.getMessage());
                    }
                }
                // A non-empty barcode extra fills the barcode field, starts the thumbnail download
                // and checks the collection for the same code.
                if (extras.getString("upc") != null && !extras.getString("upc").equals("")) {
                    mode = "search";
                    upc = extras.getString("upc");
                    txtBarcode.setText(upc);
                    showRemoteImage(upc);

                    mDbHelper.open();
                    // Column 0 of this cursor holds the count of stored books with this barcode;
                    // any count above zero only sets a warning, saving still goes ahead and adds a
                    // second row.
                    Cursor c = mDbHelper.getCountBarcode(upc);
                    if (c.moveToFirst()) {
                        do {
                            if (c.getInt(0) > 0)
                                txtStatus.setText("This book is already in collection\nSaving will add a duplicate");
                        } while (c.moveToNext());
                    }
                    c.close();
                    mDbHelper.close();
                }

                if (extras.getString("author") != null) {
                    txtAuthor.setText(extras.getString("author"));
                }
            }
        }

        // Select Category Spinner
        chcCategory = findViewById(R.id.category);
        // Category positions come from the categories array resource; stored category values are
        // used directly as positions into it, so reordering that array changes what existing books
        // show.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.categories, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcCategory.setAdapter(adapter);

        // Select Format Spinner
        chcFormat = findViewById(R.id.format);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
                this, R.array.formats, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcFormat.setAdapter(adapter2);
        chcFormat.setSelection(intFormat);

        // Runs after both spinners have adapters so setSelection has items to pick from; for a new
        // book it only disables delete and hides the read button.
        populateFields();

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myAlertDialog = new AlertDialog.Builder(ItemEdit.this).create();
                myAlertDialog.setIcon(R.drawable.dialog);
                myAlertDialog.setTitle("Not Available in Free Version");
                myAlertDialog.setMessage("Taking photos is not available in the free version of this app.\n\nPlease purchase the full version to use this feature. (plus, the paid version has no ads!)\n\nNote: If you buy the full version, you don't need to re-enter your books. Just backup your books from the free version and restore them in the paid version.");
                myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "No Thanks", new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (myAlertDialog.isShowing())
                                    try {
                                        myAlertDialog.dismiss();
                                    } catch (Exception ignored) {
                                    }
                            }
                        });

                myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "More Info", new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.syviza.book"));
                                startActivity(intent);
                            }
                        });

                myAlertDialog.show();
            }
        });

        // Looks up whatever is typed in the barcode field instead of scanning, overwriting upc
        // first because lookupBarcode reads that field.
        btnBarcodeIsbn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upc = txtBarcode.getText().toString();
                lookupBarcode();
            }
        });

        // Visible only for new books; opens Bulk without passing anything from this form.
        btnBarcodeBulk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent2 = new Intent(ItemEdit.this, Bulk.class);
                startActivity(myIntent2);
            }
        });

        // Photos are not offered here; the dialog's negative button opens the app's store listing
        // through a market: URI and the positive one just dismisses.
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myAlertDialog = new AlertDialog.Builder(ItemEdit.this).create();
                myAlertDialog.setIcon(R.drawable.dialog);
                myAlertDialog.setTitle("Not Available in Free Version");
                myAlertDialog.setMessage("Taking photos is not available in the free version of this app.\n\nPlease purchase the full version to use this feature. (plus, the paid version has no ads!)\n\nNote: If you buy the full version, you don't need to re-enter your books. Just backup your books from the free version under Tools and restore them in the paid version.");
                myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "No Thanks", new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (myAlertDialog.isShowing())
                                    try {
                                        myAlertDialog.dismiss();
                                    } catch (Exception ignored) {
                                    }
                            }
                        });

                myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "More Info", new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.syviza.book"));
                                startActivity(intent);
                            }
                        });

                myAlertDialog.show();
            }
        });


        // Adds one to the read count, saves and closes: an empty field becomes "1", "3" becomes
        // "4". A non-numeric value throws in parseInt, is logged, and nothing is saved, so the
        // screen stays open.
        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txtRead.getText().toString().equals("")) {
                    txtRead.setText("1");
                    // If saveState fails it returns early without finishing, so its error text
                    // stays visible.
                    if (!saveState()) return;
                    setResult(RESULT_OK);
                    finish();
                } else {
                    try {
                        txtRead = findViewById(R.id.watched);
                        int intRead = Integer.parseInt(txtRead.getText().toString());
                        intRead = intRead + 1;
                        txtRead.setText(Integer.toString(intRead));
                        if (!saveState()) return;
                        setResult(RESULT_OK);
                        finish();
                    } catch (Exception e) {
                        Log.i("ItemEdit", e.toString());
                    }
                }
            }
        });

        // Starts a ZXing scan limited to the barcode scanner app; the result arrives in
        // onActivityResult, which fills the barcode and runs the lookup.
        btnBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    IntentIntegrator integrator = new IntentIntegrator(ItemEdit.this);
                    integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
                    integrator.initiateScan();
                } catch (Exception e) {
                    txtStatus.setText("There was a problem initiating the barcode scan");
                }
            }
        });

        // Both confirm buttons behave the same: adjustNew runs only after saveState reports
        // success; a failed save leaves its message in the status line.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (saveState()) adjustNew();
                } catch (Exception e) {
                    txtStatus.setText("There was a problem saving this book");
                }
            }
        });

        btnConfirm2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (saveState()) adjustNew();
                } catch (Exception e) {
                    txtStatus.setText("There was a problem saving this book");
                }
            }
        });

        // For a new book the button starts disabled, and after the first save adjustNew rebinds it
        // to "Add Another", so the delete dialog only opens for a row that existed when the screen
        // opened.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CLEAR_TOP returns to an existing Main in the task and closes this screen and
                // anything above Main.
                Intent myIntent = new Intent(ItemEdit.this, Main.class);
                myIntent.putExtra("WithinApp", "true");
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
            }
        });

        txtName.requestFocus();
    }

    /**
     * New books stay on screen so more can be entered; each save flips the status colour between
     * green and blue, so a repeat save looks different: if it is not green it turns green, the
     * next save turns it blue, then green again.
     */
    private void adjustNew() {
        // allow user to continue adding entries
        if (bNew) {
            if (txtStatus.getCurrentTextColor() == getResources().getColor(R.color.green)) {
                txtStatus.setTextColor(getResources().getColor(R.color.blue));
                txtStatus2.setTextColor(getResources().getColor(R.color.blue));
            } else {
                txtStatus.setTextColor(getResources().getColor(R.color.green));
                txtStatus2.setTextColor(getResources().getColor(R.color.green));
            }

            // Because mRowId now holds the inserted id, further confirms on this screen update the
            // same row rather than adding another; "Add Another" opens a fresh screen for that.
            txtStatus.setText("Your book has been saved");
            txtStatus2.setText("Your book has been saved");
            Button btnDelete = findViewById(R.id.delete);
            btnDelete.setEnabled(true);
            btnDelete.setText("Add Another");
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addAnother();
                }
            });

        } else {
            // Existing books: the OK result is set before finish so the caller receives it, then
            // Main is brought forward with its task above it cleared.
            setResult(RESULT_OK);
            finish();

            Intent intent = new Intent(ItemEdit.this, Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Only results of the ZXing request are handled and cancelled scans are ignored;
     * parseActivityResult gives null when there is nothing to read.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode != RESULT_CANCELED) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (scanResult != null) {
                upc = scanResult.getContents();
                txtBarcode.setText(upc);
                lookupBarcode();
            }
        }
    }

    /**
     * Warns about duplicates for new books, shows a progress dialog, queries the barcode server on
     * a worker thread and loads the cover thumbnail in parallel; the worker posts runInUIThread,
     * which fills the form from strReturn.
     */
    private void lookupBarcode() {
        // only check for duplicates on new items
        if (bNew) {
            mDbHelper.open();
            Cursor c = mDbHelper.getCountBarcode(upc);
            if (c.moveToFirst()) {
                do {
                    if (c.getInt(0) > 0)
                        txtStatus.setText("This book is already in your collection\nSaving will add a duplicate");
                } while (c.moveToNext());
            }
            c.close();
            mDbHelper.close();
        }

        // A new dialog each time; the add-barcode button below reuses this same instance.
        myProgressDialog = new ProgressDialog(this);
        myProgressDialog.setIcon(R.drawable.barcode);
        myProgressDialog.setTitle("Looking up ISBN/barcode");
        myProgressDialog.setMessage("Contacting Book Server...");
        // Showing can throw when the window is no longer valid, so a failure is ignored and the
        // lookup still runs.
        try {
            myProgressDialog.show();
        } catch (Exception ignored) {
        }

        try {
            Android_ID = android.provider.Settings.Secure.getString(ItemEdit.this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
            Android_ID = "ID_NOT_FOUND";
        }

        // Created on the calling UI thread, so Runnables posted from the worker run back on that
        // thread, where views may be touched.
        final Handler uiThreadCallback = new Handler();
        final Runnable runInUIThread = new Runnable() {
            public void run() {
                if (myProgressDialog != null && myProgressDialog.isShowing()) {
                    try {
                        myProgressDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }

                TextView msgBox = findViewById(R.id.msg_barcode);

                // Reply cases: exactly "nonetwork" means the request failed; "notfound" after
                // trimming the trailing newline offers to contribute a title; any other text
                // except "null" is treated as the book.
                if (strReturn.equals("nonetwork")) {
                    msgBox.setText("Unable to connect to network");
                } else if (strReturn.trim().equals("notfound")) {
                    msgBox.setText("Barcode not found.\nThere may be another barcode on the inside front cover");

                    // show add button and barcode layout when the barcode is not known
                    Button btnAdd = findViewById(R.id.barcode_add);
                    LinearLayout mBarcodeLayout = findViewById(R.id.barcode_layout);
                    mBarcodeLayout.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.VISIBLE);
                    // Sends the typed title for this unknown barcode to the server; an empty title
                    // only shows an alert and sends nothing.
                    btnAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            txtName = findViewById(R.id.name);
                            strName = txtName.getText().toString().trim();

                            if (strName.equals("")) {
                                showAlert();
                            } else // send to server
                            {
                                myProgressDialog.setIcon(R.drawable.barcode);
                                myProgressDialog.setTitle("Adding barcode");
                                myProgressDialog.setMessage("Contacting Book Server...");
                                try {
                                    myProgressDialog.show();
                                } catch (Exception ignored) {
                                }

                                final Handler handler = new Handler();
                                // Whatever the reply, the add button and barcode area are hidden
                                // afterwards; only the message differs between a network failure
                                // and success.
                                final Runnable runInUIThreadAdd = new Runnable() {
                                    public void run() {
                                        if (myProgressDialog.isShowing())
                                            try {
                                                myProgressDialog.dismiss();
                                            } catch (Exception ignored) {
                                            }

                                        TextView msgBox = findViewById(R.id.msg_barcode);
                                        Button btnBarcodeAdd = findViewById(R.id.barcode_add);
                                        LinearLayout mBarcodeLayout = findViewById(R.id.barcode_layout);
                                        String strPlusOne = strReturn.equals("nonetwork") ? "Unable to connect to network" : "Barcode added";
                                        msgBox.setText(strPlusOne);
                                        mBarcodeLayout.setVisibility(View.GONE);
                                        btnBarcodeAdd.setVisibility(View.GONE);
                                    }
                                };

                                new Thread() {
                                    public void run() {
                                        try {
                                            // send to server for community barcode insertion
                                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                            String strUsername = sp.getString("nickname", "");
                                            String strCode = String.valueOf(upc);

                                            try {
                                                // strName is replaced by its URL-encoded form here;
                                                // saveState reads the title widget again, so saved
                                                // books keep the plain text.
                                                strUsername = URLEncoder.encode(strUsername, "UTF-8");
                                                strName = URLEncoder.encode(strName, "UTF-8");
                                                strCode = URLEncoder.encode(strCode, "UTF-8");
                                            } catch (Exception e5) {
                                                Log.e("ItemEdit", "decoding error" + strUsername + " " + strName);
                                            }

                                            URL url = new URL("http://books.example/book/a103/addBarcode?guid=" + Android_ID + "&v=" + Main.VERSION + "&nickname=" + strUsername + "&code=" + strCode + "&item=" + strName + "&source=android");
                                            // Reads the whole reply, appending "\n" after every
                                            // line, so the result always ends with a newline when
                                            // the server answered.
                                            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8192);

                                            String str;
                                            strReturn = "";
                                            while ((str = in.readLine()) != null) {
                                                strReturn += str + "\n";
                                            }
                                            in.close();
                                        } catch (MalformedURLException e) {
                                            Log.i("ItemEdit", "malformedexception=" + e.getMessage());
                                        } catch (IOException e) {
                                            Log.i("ItemEdit", "ioexception=" + e.getMessage());
                                            strReturn = "nonetwork";
                                        }

                                        // Posted on success and failure alike, so the progress
                                        // dialog is always dismissed.
                                        handler.post(runInUIThreadAdd);
                                    }
                                }.start();
                            }
                        }
                    });
                } else if (strReturn != null && !strReturn.equals("null")) {
                    msgBox.setText("Book found");
                    // server response holds name, author and category on separate lines

                    txtName = findViewById(R.id.name);
                    txtAuthor = findViewById(R.id.author);
                    // Reply lines are title, author and category position, e.g. "Dune\nFrank
                    // Herbert\n3\n" splits into three fields (trailing empty strings are dropped)
                    // and sets all three. A one-line reply "Dune\n" splits into one field, so the
                    // whole reply, newline included, becomes the title.
                    if (strReturn.indexOf("\n") > 0) {
                        String[] m = strReturn.split("\n");

                        chcCategory = findViewById(R.id.category);
                        if (m != null) {
                            if (m.length > 1) {
                                if (m[0] != null) {
                                    txtName.setText(m[0]);
                                }
                                if (m[1] != null) {
                                    txtAuthor.setText(m[1]);
                                }
                            } else {
                                txtName.setText(strReturn);
                            }

                            // set category
                            if (m.length > 2) {
                                try {
                                    // A category line that is not a number is skipped and the
                                    // current selection kept.
                                    int c = Integer.parseInt(m[2].trim());
                                    chcCategory.setSelection(c);
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        } else {
                            txtName.setText(strReturn);
                        }
                    } else {
                        txtName.setText(strReturn);
                    }
                } else {
                    msgBox.setText("Book not found");
                }
            }
        };

        // Sends device id, app version, nickname and barcode as query parameters, each user value
        // URL-encoded first.
        new Thread() {
            public void run() {
                try {
                    String nickname = "";
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    nickname = sp.getString("nickname", "");
                    // String.valueOf turns a null upc into the text "null" rather than throwing.
                    String code = String.valueOf(upc);

                    try {
                        nickname = URLEncoder.encode(nickname, "UTF-8");
                        code = URLEncoder.encode(code, "UTF-8");
                    } catch (Exception e5) {
                        Log.e("ItemEdit", "encoding error" + nickname);
                    }

                    URL url = new URL("http://books.example/book/a103/barcode?guid=" + Android_ID + "&v=" + Main.VERSION + "&nickname=" + nickname + "&code=" + code + "&source=android");
                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8192);

                    String str;
                    strReturn = "";
                    while ((str = in.readLine()) != null) {
                        strReturn += str + "\n";
                    }
                    in.close();
                } catch (MalformedURLException e) {
                    Log.i(TAG, "malformedexception=" + e.getMessage());
                } catch (IOException e) {
                    Log.i(TAG, "ioexception=" + e.getMessage());
                    // Only an IOException sets "nonetwork"; runInUIThread checks for exactly this
                    // text.
                    strReturn = "nonetwork";
                }

                // Always posts, so the UI Runnable runs even after a failed request.
                uiThreadCallback.post(runInUIThread);
            }
        }.start();

        // show barcode image
        showRemoteImage(upc);
    }

    private void showThumbnail() {
        if (!upc.equals("")) {
            final Handler uiThreadCallback1 = new Handler();
            final Runnable runInUIThread1 = new Runnable() {
                public void run() {
                    try {
                        ImageView ivThumb = findViewById(R.id.thumbnail);
                        ivThumb.setVisibility(View.VISIBLE);
                        ivThumb.setImageBitmap(bm);
                    } catch (Exception ignored) {
                    }
                }
            };

            new Thread() {
                public void run() {
                    try {
                        URL aURL = new URL("http://covers.example/book/thumbs/" + upc + ".jpg");
                        URLConnection conn = aURL.openConnection();
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is, 8196);
                        bm = BitmapFactory.decodeStream(bis);
                        bis.close();
                        is.close();
                    } catch (MalformedURLException e) {
                        Log.e(TAG, "malformedexception=" + e.getMessage());
                    } catch (IOException ignored) {
                    } catch (Exception e) {
                        Log.e(TAG, "ioexception=" + e.getMessage());
                    }

                    uiThreadCallback1.post(runInUIThread1);
                }
            }.start();
        }
    }

    /**
     * Shown when the user tries to contribute a barcode without typing a title; any failure to
     * build or show the dialog is logged.
     */
    private void showAlert() {
        try {
            myAlertDialog = new AlertDialog.Builder(this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Book Collection");
            myAlertDialog.setMessage("Please enter a book name");
            myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (myAlertDialog.isShowing())
                        try {
                            myAlertDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                }
            });

            myAlertDialog.show();
        } catch (Exception e) {
            Log.i("ItemEdit", e.getMessage());
        }
    }

    /**
     * Deletes the current row only after confirmation, then returns to Main with the task above it
     * cleared; Cancel does nothing beyond the dialog closing itself.
     */
    private void confirmDelete() {
        try {
            myAlertDialog = new AlertDialog.Builder(this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Confirm Delete");
            myAlertDialog.setMessage("Are you sure you want to delete this book?");
            myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // mRowId holds an existing row id here, since the delete button only reaches
                    // this method for a book loaded at start.
                    mDbHelper.open();
                    mDbHelper.deleteNote(mRowId);
                    mDbHelper.close();

                    Intent myIntent = new Intent(ItemEdit.this, Main.class);
                    myIntent.putExtra("WithinApp", "true");
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                    if (myAlertDialog.isShowing())
                        try {
                            myAlertDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                }
            });
            myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            myAlertDialog.show();
        } catch (Exception e) {
            Log.i("ItemEdit", e.getMessage());
        }
    }

    /**
     * For an existing row, switches the header to "Edit Book", enables delete, shows the read
     * button and copies the stored row into the fields and widgets; for a new book it disables
     * delete and hides the read button.
     */
    private void populateFields() {
        try {
            if (mRowId != null && mRowId != 0) {
                TextView tv = findViewById(R.id.header);
                tv.setText("Edit Book");

                Button btnDelete = findViewById(R.id.delete);
                btnDelete.setEnabled(true);

                Button btnRead = findViewById(R.id.btnWatched);
                btnRead.setVisibility(View.VISIBLE);

                mDbHelper.open();
                Cursor note = mDbHelper.fetchNote(mRowId);
                // Each cursor row overwrites the fields, so if several rows came back the last one
                // would be shown.
                if (note.moveToFirst()) {
                    do {
                        strName = note.getString(note.getColumnIndexOrThrow("name"));
                        puid = note.getString(note.getColumnIndexOrThrow("puid"));
                        strNote = note.getString(note.getColumnIndexOrThrow("note"));
                        intRead = note.getInt(note.getColumnIndexOrThrow("read"));
                        intCategory = note.getInt(note.getColumnIndexOrThrow("category"));
                        fltRating = note.getFloat(note.getColumnIndexOrThrow("rating"));
                        upc = note.getString(note.getColumnIndexOrThrow("barcode"));
                        strLoaned = note.getString(note.getColumnIndexOrThrow("loaned"));
                        strAuthor = note.getString(note.getColumnIndexOrThrow("author"));
                        // The generic columns carry book data: int1 is the format position, text1
                        // the location and text2 the cover URL.
                        intFormat = note.getInt(note.getColumnIndexOrThrow("int1"));
                        strLocation = note.getString(note.getColumnIndexOrThrow("text1"));
                        strCoverUrl = note.getString(note.getColumnIndexOrThrow("text2"));

                        // A stored cover URL takes priority over the barcode thumbnail; the text
                        // "null" is treated as no URL, as is an empty one.
                        if (strCoverUrl != null && !strCoverUrl.equals("") && !strCoverUrl.equals("null")) {
                            showDirectCover();
                            txtCoverUrl.setText(strCoverUrl);
                        } else {
                            if (upc != null && !upc.equals(""))
                                showRemoteImage(upc);
                        }

                        txtName.setText(strName);
                        txtBarcode.setText(upc);
                        chcCategory.setSelection(intCategory);
                        txtNote.setText(strNote);
                        txtLoaned.setText(strLoaned);
                        txtAuthor.setText(strAuthor);
                        chcFormat.setSelection(intFormat);
                        txtLocation.setText(strLocation);

                        // saveState stores -1 for an empty read field, so non-positive counts are
                        // shown empty again; 2 shows as "2".
                        if (intRead <= 0)
                            txtRead.setText("");
                        else
                            txtRead.setText(Integer.toString(intRead));

                        ratingbar.setRating(fltRating);
                    } while (note.moveToNext());
                }
                note.close();
                mDbHelper.close();
            } else {
                Button btnDelete = findViewById(R.id.delete);
                btnDelete.setEnabled(false);

                Button btnRead = findViewById(R.id.btnWatched);
                btnRead.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // Any error, such as a missing column from getColumnIndexOrThrow, is logged and leaves
            // the form filled only up to that point.
            Log.i("ItemEdit", e.getMessage());
        }
    }

    /**
     * Opens a fresh ItemEdit carrying only the mode extra and no _id, so it starts as a new book;
     * this screen is not finished and stays below it.
     */
    private void addAnother() {
        // allow rapid fire entries
        Intent myIntent = new Intent(this, ItemEdit.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        myIntent.putExtra("mode", mode);
        startActivity(myIntent);
    }

    /** False when the book could not be saved; the status line then says so. */
    private boolean saveState() {
        try {
            // The adapter is opened before the widgets are read; insert or update then runs on
            // this connection and it is closed before returning.
            mDbHelper.open();
            strName = (txtName.getText()).toString().trim();
            strNote = txtNote.getText().toString().trim();
            strLoaned = txtLoaned.getText().toString().trim();
            strAuthor = txtAuthor.getText().toString().trim();
            upc = txtBarcode.getText().toString().trim();
            strLocation = txtLocation.getText().toString().trim();
            strCoverUrl = txtCoverUrl.getText().toString().trim();

            // An empty or non-numeric read field is stored as -1, e.g. "" gives -1 and "2" gives
            // 2.
            try {
                intRead = Integer.parseInt(txtRead.getText().toString());
            } catch (Exception e) {
                intRead = -1;
            }

            // Category and format are stored as spinner positions, the same values populateFields
            // passes back to setSelection.
            intCategory = chcCategory.getSelectedItemPosition();
            intFormat = chcFormat.getSelectedItemPosition();
            fltRating = ratingbar.getRating();

            // No row yet: insert and keep the returned id only when positive, so the next save
            // updates it; otherwise the next save tries an insert again. puid is written only on
            // this insert path.
            if (mRowId == null || mRowId == 0) {
                long id = mDbHelper.createNote(strName, puid, intCategory, fltRating, strNote, intRead, upc, strLoaned, strAuthor, intFormat, strLocation, strCoverUrl);

                if (id > 0) {
                    mRowId = id;
                }
            } else
                mDbHelper.updateNote(mRowId, strName, intCategory, fltRating, strNote, intRead, upc, strLoaned, strAuthor, intFormat, strLocation, strCoverUrl);

            mDbHelper.close();
            return true;
        } catch (Exception e) {
            Log.i("ItemEdit", e.getMessage());
            // Looks the status view up again before writing the error, then reports failure so
            // callers skip closing the screen.
            txtStatus = findViewById(R.id.status);
            txtStatus.setText("There was a problem saving this book");
            return false;
        }
    }

    /**
     * Saves the row id so recreation reloads from the database; when no row exists nothing is
     * stored and onCreate reads the launch extras again.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if (mRowId != null) {
                outState.putLong("_id", mRowId);
            }
        } catch (Exception e) {
            Log.i("ItemEdit", e.getMessage());
        }
    }

    /**
     * Item ids 0, 1 and 2 are the values onOptionsItemSelected switches on.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    /**
     * 0 returns to Main and clears the task above it, 1 opens Settings, 2 asks Main to exit
     * through the "mode" extra and finishes this screen; any other id returns false for default
     * handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                Intent myIntent = new Intent(this, Main.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                return true;
            case 1:
                Intent myIntent2 = new Intent(this, Settings.class);
                myIntent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(myIntent2);
                return true;
            case 2:
                Intent myIntent3 = new Intent(this, Main.class);
                myIntent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent3.putExtra("mode", "exit");
                startActivity(myIntent3);
                finish();
                return true;
        }
        return false;
    }

    /**
     * Moves focus off the barcode field onto the title each time the screen comes back.
     */
    protected void onResume() {
        super.onResume();
        txtBarcode.clearFocus();
        txtName.requestFocus();
    }

    /**
     * Dialogs are dismissed when the screen leaves the foreground; a pending lookup still posts
     * its Runnable, which checks isShowing before dismissing again.
     */
    protected void onPause() {
        super.onPause();

        if (myAlertDialog != null && myAlertDialog.isShowing())
            try {
                myAlertDialog.dismiss();
            } catch (Exception ignored) {
            }

        if (myProgressDialog != null && myProgressDialog.isShowing())
            try {
                myProgressDialog.dismiss();
            } catch (Exception ignored) {
            }
    }

    /**
     * Same dismissals before super so no dialog stays attached to a window being destroyed.
     */
    public void onDestroy() {
        if (myAlertDialog != null && myAlertDialog.isShowing())
            try {
                myAlertDialog.dismiss();
            } catch (Exception ignored) {
            }

        if (myProgressDialog != null && myProgressDialog.isShowing())
            try {
                myProgressDialog.dismiss();
            } catch (Exception ignored) {
            }

        super.onDestroy();
    }

    /**
     * Loads the barcode's thumbnail from the cover server with Fresco; null, empty and the text
     * "null" load nothing. The view is shown at once and the listener hides it again when loading
     * fails or the image is at most one pixel high.
     */
    private void showRemoteImage(String barcode) {
        try {
            if (barcode != null && !barcode.equals("") && !barcode.equals("null")) {
                String largeImageUrl = "http://covers.example/book/thumbs/" + barcode + ".jpg";

                final SimpleDraweeView thumbnail = findViewById(R.id.thumbnail);

                ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(
                            String id,
                            @Nullable ImageInfo imageInfo,
                            @Nullable Animatable anim) {
                        // hide placeholder images that are only one pixel high
                        if (imageInfo.getHeight() <= 1)
                            thumbnail.setVisibility(View.GONE);
                        else
                            thumbnail.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        thumbnail.setVisibility(View.GONE);
                    }
                };

                Uri uriImage = Uri.parse(largeImageUrl);

                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(uriImage)
                        .setControllerListener(controllerListener)
                        .build();

                thumbnail.setController(controller);
                thumbnail.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "error loading local image:" + e.getMessage());
        }
    }

    /**
     * Shows the cover straight from strCoverUrl; Uri.parse throws on null, and that error, like
     * any other, is caught and logged.
     */
    private void showDirectCover() {
        try {
            SimpleDraweeView thumbnail = findViewById(R.id.thumbnail);
            thumbnail.setImageURI(Uri.parse(strCoverUrl));
            thumbnail.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "error loading image:" + e.getMessage());
        }
    }
}
