/*
 * Drives the screen for adding or editing one wish-list book: it fills the form from a stored row,
 * from launch extras, or from a barcode lookup, then writes the form back through WishDb. onCreate
 * decides whether the screen is for a new entry or an existing row and wires the buttons. Barcode
 * lookups and additions run on background threads that write into the shared strReturn field and
 * then post a Runnable to a main-thread Handler, which reads the reply and updates the views.
 * Saving, deleting and moving a bought book into the main DbAdapter list each open the helper, do
 * their work and close it again before navigating to another activity.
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

/**
 * Activity whose form state is kept both in the EditText views and in mirror fields, which
 * saveState and populateFields copy between views, fields and the database.
 */
public class WishEdit extends Activity {

    /**
     * Used as the log tag and as the Crashlytics "activity" value, so reports name this class.
     */
    private static final String TAG = WishEdit.class.getName();

    private EditText txtNote;
    private EditText txtName;
    private EditText txtAuthor;
    /**
     * Mirror fields such as strAuthor hold values read from the form or the database; saveState
     * refreshes them from the views before any write.
     */
    private String strAuthor;

    private Button btnFlag;
    private TextView status;
    private TextView txtStatus;
    private float fltRating;
    private RatingBar ratingbar;

    private WishDb mDbHelper;
    /**
     * Database id of the row being edited; null or 0 means nothing has been stored yet, and
     * saveState inserts instead of updating.
     */
    private Long mRowId;
    /**
     * Row key stored with the book: a fresh random UUID for a new entry, or the stored value when
     * an existing row is loaded, and passed on to createNote in both lists.
     */
    private String puid;
    private String strNote;
    private String strName;
    private String strCoverUrl;
    private int intCategory;

    private EditText txtBarcode;

    private EditText txtCoverUrl;

    private ProgressDialog myProgressDialog = null;
    private String Android_ID = "";
    /**
     * Barcode currently in play; read by the lookup threads and image loaders and overwritten by
     * scans, extras, the database and saveState.
     */
    private String upc = "";
    /**
     * Reply body from the book server, written on a worker thread and read by the Runnable that
     * thread posts back; it also carries the markers "notfound" and "nonetwork".
     */
    private String strReturn = "";

    private Bitmap bm = null;

    private AlertDialog myAlertDialog = null;

    /**
     * True when the screen opened with no row id; it decides whether a save keeps the screen open
     * ("Add Another") or returns to the wish list.
     */
    private boolean bNew = false;

    /**
     * Becomes "search" when launched with a name or barcode extra, and is handed on to the next
     * screen by addAnother.
     */
    private String mode = "";

    /**
     * Copy of the "hide" preference; when it is 1 an incoming barcode extra is kept in upc but
     * neither shown nor used to fetch a cover.
     */
    private int intHide = 0;

    private Spinner chcCategory;

    private FirebaseAnalytics mFirebaseAnalytics;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        // Builds the form, works out new-versus-existing, applies launch extras, loads any stored
        // row, then attaches the button handlers.
        super.onCreate(icicle);

        // Must come before setContentView; Android rejects window features requested after content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mDbHelper = new WishDb(this);

        // Starts crash and usage reporting before any form work, so failures during setup are
        // still reported.
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Note that Bundle has a typed get method like getLong that we
        // can use to
        // get the latest state even if this activity is being recreated.
        // If this is
        // null, then the activity is being created fresh.

        setContentView(R.layout.wish_edit);

        RelativeLayout layout = findViewById(R.id.baselayout);
        // Applies the app theme to the root layout before the fields are filled.
        App.getTheme(this, layout);

        txtStatus = findViewById(R.id.status);
        txtName = findViewById(R.id.name);
        txtNote = findViewById(R.id.note);
        ratingbar = findViewById(R.id.wine_ratingbar);
        txtAuthor = findViewById(R.id.author);
        txtBarcode = findViewById(R.id.barcode);
        txtCoverUrl = findViewById(R.id.cover_url);

        Button confirmButton = findViewById(R.id.confirm);
        Button deleteButton = findViewById(R.id.delete);
        ImageButton btnBarcode = findViewById(R.id.btn_barcode);
        Button shareButton = findViewById(R.id.share);

        // for supporting looking up isbn codes
        ImageButton btnLookup = findViewById(R.id.barcode_isbn);

        // The "hide" preference defaults to 0, so barcodes are shown unless the user has set it to
        // 1.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        intHide = prefs.getInt("hide", 0);

        // Bundle.getLong returns 0 for a missing key, so a restored state without an id is treated
        // like no id at all and the launch intent is consulted next.
        mRowId = (icicle == null) ? null : icicle.getLong("_id");
        if (mRowId == null || mRowId == 0) {
            Bundle extras = getIntent().getExtras();
            // Extras absent gives null, a missing "_id" gives 0; both lead to the new-entry branch
            // below.
            mRowId = extras != null ? extras.getLong("_id") : null;

            if (mRowId == null || mRowId == 0) {
                bNew = true;
                // The "Done" label matches the share button's new-entry behaviour, which returns
                // to the wish list instead of asking to mark the book bought.
                puid = UUID.randomUUID().toString();
                shareButton.setText("Done");
            }

            // handle search: name or upc
            if (extras != null) {
                // A "name" extra pre-fills the title and marks the screen as opened from a search.
                if (!(extras.getString("name") == null)) {
                    txtName.setText(extras.getString("name"));
                    mode = "search";
                }

                String strOnline = extras.getString("onlineSearch");
                if (!(strOnline == null)) {
                    try {
                        // The extra is split on the literal separator |~| (escaped because split
                        // takes a regex); part 0 is the title and part 1 the cover URL.
                        String[] bits = extras.getString("onlineSearch").split("\\|~\\|");

                        // With a single part, bits[1] throws ArrayIndexOutOfBoundsException; the
                        // title set here stays and the catch below only logs.
                        txtName.setText(bits[0]);

                        // this is the cover URL
                        strCoverUrl = bits[1];
                        txtCoverUrl.setText(strCoverUrl);

                        // The barcode is taken only when there are exactly four parts, e.g.
                        // "Title|~|cover|~|x|~|12345" sets upc to "12345"; part 2 is not used
                        // here.
                        if (bits.length == 4) {
                            upc = bits[3];
                            txtBarcode.setText(upc);
                        }

                        // Called after strCoverUrl is set, because showDirectCover reads that
                        // field rather than taking a parameter.
                        showDirectCover();

                    } catch (Exception ex) {
                        Log.e(TAG, "problem parsing book info from onlineSearch: " + ex.getMessage());
                    }
                }


                // A non-empty "upc" extra counts as a search even when hidden by the preference;
                // an empty string is ignored like a missing one.
                if (!(extras.getString("upc") == null || extras.getString("upc").equals(""))) {
                    mode = "search";

                    upc = extras.getString("upc") ;
                    // Only the display and cover fetch are suppressed when hiding; upc still holds
                    // the code and saveState later reads the barcode field, not upc.
                    if (intHide != 1) {
                        txtBarcode.setText(upc);
                        showRemoteImage(upc);
                    }
                }

                if (!(extras.getString("author") == null)) {
                    txtAuthor.setText(extras.getString("author"));
                }

            }

        }

        // initialize the category spinner
        chcCategory = findViewById(R.id.category);
        // The adapter must be attached before populateFields, which selects the stored category by
        // position in this list.
        ArrayAdapter<CharSequence> adapterCat = ArrayAdapter.createFromResource(this, R.array.categories, android.R.layout.simple_spinner_item);
        adapterCat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcCategory.setAdapter(adapterCat);


        // For an existing row this overwrites any extras applied above with the stored values; for
        // a new entry it disables delete and share.
        populateFields();

        // hide small keyboard popup
        txtBarcode.clearFocus();
        // Moving focus off the barcode field to the title keeps the numeric keypad from opening
        // first.
        txtName.requestFocus();

        btnBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Launches an external scanner through ZXing's IntentIntegrator, limited to
                    // scanner apps; the code comes back in onActivityResult, not here.
                    IntentIntegrator scanIntegrator = new IntentIntegrator(WishEdit.this);
                    scanIntegrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
                    scanIntegrator.initiateScan();
                } catch (Exception ex) {
                    status = findViewById(R.id.status);
                    status.setText("There was a problem initiating the barcode scan");
                }


            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The screen changes only after a successful save; a failed save leaves the
                    // form as it is, with the status line set by saveState.
                    if (saveState()) adjustNew();
                } catch (Exception ex) {
                    status = findViewById(R.id.status);
                    status.setText("There was a problem saving this book");
                }
            }
        });


        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete button is enabled only when populateFields finds a stored row id, and
                // after a new entry is saved adjustNew gives it a different handler, so this path
                // runs for existing rows.
                confirmDelete();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For a new entry the button reads "Done" and just returns to the wish list,
                // clearing activities above it; for a stored row it offers to move the book to the
                // main list.
                if (bNew) {
                    Intent intent = new Intent(WishEdit.this, Wishlist.class);
                    intent.putExtra("WithinApp", "true");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    confirmBought();
                }
            }
        });

        btnLookup.setOnClickListener(new View.OnClickListener() {
            @Override
          public void onClick (View view) {

                // The lookup uses whatever is typed in the barcode field, overwriting upc before
                // lookupBarcode reads it.
                upc = txtBarcode.getText().toString();

                // An empty field shows a prompt instead of querying the server with an empty code.
                if (upc.equals("")) {
                    myAlertDialog = new AlertDialog.Builder(WishEdit.this).create();
                    myAlertDialog.setIcon(R.drawable.dialog);
                    myAlertDialog.setTitle("Search ISBN/UPC");
                    myAlertDialog.setMessage("Please enter something");
                    myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int sumthin) {
                            if (myAlertDialog.isShowing()) {
                                try {
                                    myAlertDialog.dismiss();
                                } catch (Exception e) {}
                            }
                        }
                    });

                    try {
                        myAlertDialog.show();
                    } catch (Exception e) {}


                } else {
                    lookupBarcode();
                }


            }

        });

    }// end onCreate

    /**
     * Chooses what follows a successful save: a new entry stays open with "Done" and "Add Another"
     * offered, an edited entry returns to the wish list.
     */
    private void adjustNew () {

        if (bNew) {
            final Button shareButton = findViewById(R.id.share);
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setEnabled(true);
            shareButton.setText("Done");

            // The status colour alternates between green and blue on each save, so a second "Added
            // to Wish List" looks different from the first even though the text is the same.
            if (txtStatus.getCurrentTextColor() == getResources().getColor(R.color.green)) {
                txtStatus.setTextColor(getResources().getColor(R.color.blue));
            } else {
                txtStatus.setTextColor(getResources().getColor(R.color.green));
            }

            txtStatus.setText("Added to Wish List");

            final Button deleteButton = findViewById(R.id.delete);
            deleteButton.setEnabled(true);
            deleteButton.setText("Add Another");
            // Replaces the delete handler, so from now on this button opens a blank form instead
            // of deleting the saved row.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addAnother();
                }
            });


        } else {
            // RESULT_OK is set before finishing so a caller waiting on a result sees success; the
            // wish list is then restarted with CLEAR_TOP so it sits on top with its list reloaded.
            setResult(RESULT_OK);

            this.finish();
            Intent intent = new Intent(this, Wishlist.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
        }

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only scanner results are handled; a cancelled scan leaves upc and the barcode field
        // unchanged.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {

            if (resultCode != RESULT_CANCELED) {
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (scanResult != null) {
                    // The scanned code is shown and looked up straight away, so scanning fills the
                    // title without pressing the lookup button.
                    upc = scanResult.getContents();
                    txtBarcode.setText(upc);
                    lookupBarcode();
                }
            }
        }
    }

    /**
     * Shows a progress dialog, asks the book server for the current upc on a worker thread, and
     * after the reply interprets strReturn on the main thread; a cover fetch for the same code is
     * started in parallel at the end.
     */
    private void lookupBarcode() {
        myProgressDialog = new ProgressDialog(WishEdit.this);
        myProgressDialog.setIcon(R.drawable.barcode);
        myProgressDialog.setTitle("Looking up barcode");
        myProgressDialog.setMessage("Contacting Book Server...");
        try {
            myProgressDialog.show();
        } catch (Exception e) {}

        try {
            // The device id goes into the request as the guid parameter; if it cannot be read the
            // literal "ID_NOT_FOUND" is sent instead.
            Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Android_ID = "ID_NOT_FOUND";
        }

        // Created on the main thread, so Runnables posted to it from the worker run where views
        // may be touched.
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                if (myProgressDialog != null) {
                    if (myProgressDialog.isShowing()) {
                        try {
                            myProgressDialog.dismiss();
                        } catch (Exception e) {}
                    }
                }

                TextView status = findViewById(R.id.msg_barcode);

                // The reader appends "\n" after every line, so trimming removes the trailing one
                // before comparing against the server markers.
                strReturn = strReturn.trim();
                if (strReturn.equals("notfound")) {
                    status.setText("Barcode not found." + "\nThere may be another barcode on the inside front cover");

                } else if (strReturn.equals("nonetwork")) {
                    // "nonetwork" is set only by an IOException in the worker; it reveals a panel
                    // that lets the user submit this barcode with the typed title.
                    status.setText("Barcode not found");

                    final Button barcodeAddButton;
                    barcodeAddButton = findViewById(R.id.barcode_add);
                    final LinearLayout verifyLayout = findViewById(R.id.barcode_layout);
                    verifyLayout.setVisibility(View.VISIBLE);
                    barcodeAddButton.setVisibility(View.VISIBLE);

                    barcodeAddButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // launch upc add routine
                            txtName = findViewById(R.id.name);
                            // The title is re-read when the add button is pressed, so edits made
                            // after the failed lookup are sent.
                            strName = txtName.getText().toString().trim();

                            // A blank title blocks the upload and shows the "Please enter a book
                            // name" alert.
                            if (strName.equals("")) {
                                showAlert();
                            } else {
                                // Reuses the progress dialog from the lookup that failed, only
                                // changing its texts before showing it again.
                                myProgressDialog.setIcon(R.drawable.barcode);
                                myProgressDialog.setTitle("Adding barcode");
                                myProgressDialog.setMessage("Contacting Book Server...");

                                try {
                                    myProgressDialog.show();
                                } catch (Exception e) {}

                                final Handler handler = new Handler();
                                final Runnable r = new Runnable() {
                                    public void run() {
                                        if (myProgressDialog.isShowing()) {
                                            try {
                                                myProgressDialog.dismiss();
                                            } catch (Exception e) {}
                                        }

                                        TextView status = findViewById(R.id.msg_barcode);
                                        Button addButton = findViewById(R.id.barcode_add);
                                        LinearLayout verifyLayout = findViewById(R.id.barcode_layout);

                                        // Any outcome other than an IOException reads as "Barcode
                                        // added", whatever the server replied; the panel is hidden
                                        // in both cases.
                                        status.setText(strReturn.equals("nonetwork") ? "Unable to connect to network" : "Barcode added");
                                        verifyLayout.setVisibility(View.GONE);
                                        addButton.setVisibility(View.GONE);
                                    }
                                };

                                // Same pattern as the lookup: network work on a worker thread,
                                // then the result is handed back through the Handler.
                                new Thread() {
                                    public void run() {
                                        try {
                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                            String strNickname = prefs.getString("nickname", "");
                                            try {
                                                strNickname = java.net.URLEncoder.encode(strNickname, "UTF-8");
                                                // Both values are URL-encoded so spaces and symbols
                                                // survive in the query string; an encoding failure
                                                // only logs and sends them as they are.
                                                strName = java.net.URLEncoder.encode(strName, "UTF-8");
                                            } catch (Exception e) {
                                                Log.e("ItemEdit", "decoding error" + strNickname + " " + strName);
                                            }

                                            // Sends device id, app version, nickname, the encoded
                                            // barcode and the title as query parameters to the
                                            // server's add-barcode endpoint.
                                            URL url = new URL("http://books.example/book/a103/addBarcode?guid=" + Android_ID + "&v=" +
                                                    Main.VERSION + "&nickname=" + strNickname + "&code=" + java.net.URLEncoder.encode(upc, "UTF-8") + "&item=" + strName + "&source=android");

                                            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8192);

                                            // Cleared before reading so the reply replaces the
                                            // earlier "nonetwork" marker rather than being
                                            // appended to it.
                                            strReturn = "";
                                            String str;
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
                                        // Posted even after an exception, so the dialog is always
                                        // dismissed and the panel updated.
                                        handler.post(r);
                                    }
                                }.start();
                            }
                        }
                    });
                } else if (strReturn != null && !strReturn.equals("null")) {
                    // Any reply other than the two markers and the literal text "null" is treated
                    // as book data.
                    status.setText("Book found");

                    txtName = findViewById(R.id.name);
                    txtAuthor = findViewById(R.id.author);

                    if (strReturn.indexOf("\n") > 0) {
                        String[] arr = strReturn.split("\n");

                        chcCategory = findViewById(R.id.category);
                        if (arr != null) {
                            if (arr.length > 1) {
                                if (arr[0] != null) {
                                    txtName.setText(arr[0]);
                                }
                                if (arr[1] != null) {
                                    txtAuthor.setText(arr[1]);
                                }
                            } else {
                                txtName.setText(strReturn);
                            }

                            // A third line that is not a whole number is ignored and the spinner
                            // keeps its current selection.
                            if (arr.length > 2) {
                                try {
                                    int intCategory = Integer.parseInt(arr[2].trim());
                                    chcCategory.setSelection(intCategory);
                                } catch (NumberFormatException ex) {
                                    // allow default if null/not found
                                }
                            }
                        } else {
                            txtName.setText(strReturn);
                        }
                    } else {
                        // A one-line reply such as "Dune" has no newline left after trimming and
                        // becomes the title as a whole.
                        txtName.setText(strReturn);
                    }

                } else {
                    status.setText("Book not found");
                }
            }
        };
        // Runs the lookup request off the main thread; the Runnable r above is posted when it
        // ends, whether it succeeded or not.
        new Thread() {
            public void run() {
                try {
                    // initialize nickname
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    String strNickname = prefs.getString("nickname", "");
                    try {
                        // The nickname preference defaults to empty and is encoded before it is
                        // put in the query.
                        strNickname = java.net.URLEncoder.encode(strNickname, "UTF-8");
                    } catch (Exception e) {
                        Log.e("ItemEdit", "decoding error" + strNickname);
                    }

                    // Same parameters as the add request except the title; the server's reply is
                    // read line by line into strReturn.
                    URL url = new URL("http://books.example/book/a103/barcode?guid=" + Android_ID + "&v=" +
                            Main.VERSION + "&nickname=" + strNickname + "&code=" + java.net.URLEncoder.encode(upc, "UTF-8") + "&source=android");

                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8192);

                    strReturn = "";
                    String str;
                    while ((str = in.readLine()) != null) {
                        strReturn += str + "\n";
                    }
                    in.close();
                } catch (MalformedURLException e) {
                    Log.i(TAG, "malformedexception=" + e.getMessage());
                } catch (IOException e) {
                    Log.i(TAG, "ioexception=" + e.getMessage());
                    // Only I/O failures become "nonetwork"; that marker is what reveals the
                    // add-barcode panel in the Runnable.
                    strReturn = "nonetwork";
                }
                handler.post(r);
            }
        }.start();

        // try to get image
        showRemoteImage(upc);

    }


    private void showThumbnail () {

        if (!upc.equals("")) {
            final Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    try {
                        ImageView imageView = findViewById(R.id.thumbnail);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bm);

                        if (bm.getHeight() > 10 && bm.getWidth() > 10 ) {
                            btnFlag.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {}
                }

            };

            new Thread() {
                public void run() {
                    try{
                        URL url = new URL("http://thumbs.example/book/thumbs/" + upc + ".jpg");
                        URLConnection conn = url.openConnection();
                        conn.connect();
                        InputStream in = conn.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(in, 8196);
                        bm = BitmapFactory.decodeStream(bis);
                        bis.close();
                        in.close();
                    }  catch (MalformedURLException e) {
                        Log.e(TAG, "malformedexception=" + e.getMessage());
                    }catch (IOException e) {}
                    catch(Exception e){
                        Log.e(TAG, "ioexception=" + e.getMessage());
                    }
                    handler.post(r);
                }
            }.start();
        }

    }


    /**
     * Asks before moving the book: on OK it saves the form, copies the book into the main list
     * through DbAdapter, removes the wish-list row and opens the main screen.
     */
    private void confirmBought() {

        try {
            myAlertDialog = new AlertDialog.Builder(this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Confirm Bought");
            myAlertDialog.setMessage("Add this book to your main list and delete from wish list?");
            myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int sumthin) {
                    // Saving first makes the copy use the current form values and, for a new
                    // entry, gives mRowId the id of the row deleted below; a failed save stops the
                    // move.
                    if (!saveState()) return;
                    DbAdapter dbHelper = new DbAdapter (WishEdit.this);
                    dbHelper.open();
                    // The book is written to the main list before its wish-list row is deleted, so
                    // the book is not lost between the two steps.
                    dbHelper.createNote(strName, puid, intCategory, fltRating, strNote , -1, upc , "", strAuthor, 0, "", strCoverUrl);
                    dbHelper.close();

                    mDbHelper.open();
                    mDbHelper.deleteNote(mRowId);
                    mDbHelper.close();

                    // CLEAR_TOP brings the main screen forward and removes this screen and others
                    // above it.
                    Intent intent = new Intent(WishEdit.this, Main.class);
                    intent.putExtra("WithinApp", "true");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    if (myAlertDialog.isShowing()) {
                        try {
                            myAlertDialog.dismiss();
                        } catch (Exception e) {}
                    }
                }
            });
            myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int sumthin) {
                    // do nothing
                }
            });
            myAlertDialog.show();
        } catch (Exception ex) {
            Log.i ("WishEdit", ex.getMessage());
        }
    }

    /**
     * Simple notice used by the add-barcode panel when the title is blank; OK only closes it.
     */
    private void showAlert () {
        try {
            myAlertDialog = new AlertDialog.Builder(this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Book Collection");
            myAlertDialog.setMessage("Please enter a book name");
            myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int sumthin) {
                    if (myAlertDialog.isShowing()) {
                        try {
                            myAlertDialog.dismiss();
                        } catch (Exception e) {}
                    }
                }
            });
            myAlertDialog.show();
        } catch (Exception ex) {
            Log.i ("ItemEdit", ex.getMessage());
        }
    }



    /**
     * Asks before deleting the current wish-list row, then returns to the wish list with
     * CLEAR_TOP; Cancel leaves everything unchanged.
     */
    private void confirmDelete() {

        try {
            myAlertDialog = new AlertDialog.Builder(this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Confirm Delete");
            myAlertDialog.setMessage("Are you sure you want to delete this book from your wish list?");
            myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int sumthin) {
                    mDbHelper.open();
                    mDbHelper.deleteNote(mRowId);
                    mDbHelper.close();

                    Intent intent = new Intent(WishEdit.this, Wishlist.class);
                    intent.putExtra("WithinApp", "true");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    if (myAlertDialog.isShowing()) {
                        try {
                            myAlertDialog.dismiss();
                        } catch (Exception e) {}
                    }
                }
            });
            myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int sumthin) {
                    // do nothing
                }
            });
            myAlertDialog.show();
        } catch (Exception ex) {
            Log.i ("WishEdit", ex.getMessage());
        }
    }

    /**
     * Loads the stored row for mRowId into the mirror fields and the form, or sets up the buttons
     * for a blank entry; any error is only logged and leaves the form partly filled.
     */
    private void populateFields() {
        try {

            // Existing rows get the edit header and an enabled delete button before the query, so
            // these stay set even if reading the row fails.
            if (mRowId != null && mRowId != 0) {
                TextView textHeader = findViewById(R.id.header);
                textHeader.setText("Edit Wish List Book");

                final Button deleteButton = findViewById(R.id.delete);
                deleteButton.setEnabled(true);

                mDbHelper.open();
                Cursor note = mDbHelper.fetchNote(mRowId);
                // Each row returned overwrites the fields, so with several rows the last one is
                // what the form shows.
                if (note.moveToFirst()) {
                    do {
                        strName = note.getString(note.getColumnIndexOrThrow("name"));
                        puid = note.getString(note.getColumnIndexOrThrow("puid"));
                        strNote = note.getString(note.getColumnIndexOrThrow("note"));
                        intCategory = note.getInt(note.getColumnIndexOrThrow("category"));
                        fltRating = note.getFloat(note.getColumnIndexOrThrow("rating"));
                        upc = note.getString(note.getColumnIndexOrThrow("barcode"));
                        strAuthor = note.getString(note.getColumnIndexOrThrow("author"));
                        strCoverUrl = note.getString(note.getColumnIndexOrThrow("text2"));

                        // The literal text "null" in the cover column is treated as no cover.
                        if (strCoverUrl != null && strCoverUrl.equals("null")) {
                            strCoverUrl = "";
                        }

                        // A stored cover URL wins over the barcode thumbnail; a barcode of "0" or
                        // empty counts as no barcode and no image is requested.
                        if (strCoverUrl != null && !strCoverUrl.equals("") && !strCoverUrl.equals("null")) {
                            showDirectCover();
                            txtCoverUrl.setText(strCoverUrl);
                        } else if (upc != null && !upc.equals("") && !upc.equals("0")) {
                            showRemoteImage(upc);
                        }

                        txtName.setText(strName);
                        txtBarcode.setText(upc);

                        try {
                            // The stored category is a spinner position; the try keeps an
                            // out-of-range value from stopping the rest of the form filling.
                            chcCategory.setSelection(intCategory);
                        } catch (Exception e) {}

                        txtNote.setText(strNote);
                        txtAuthor.setText(strAuthor);
                        ratingbar.setRating(fltRating);
                    } while (note.moveToNext());
                }
                note.close();

                mDbHelper.close();
            } else {
                // new entry
                // disable delete and share buttons
                final Button deleteButton = findViewById(R.id.delete);
                // A new entry cannot be deleted or marked bought until it has been saved;
                // adjustNew re-enables the share button then.
                deleteButton.setEnabled(false);

                final Button shareButton = findViewById(R.id.share);
                shareButton.setEnabled(false);
            }
        } catch (Exception ex) {
            Log.i ("WishEdit", "error: " + ex.getMessage());
        }
    }

    /**
     * Opens a fresh copy of this screen with no row id, so it starts as a new entry; only the
     * current mode is carried over and this screen stays on the back stack.
     */
    private void addAnother () {
        Intent i = new Intent(this, WishEdit.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("mode", mode);
        startActivity(i);
    }

    /** False when the book could not be saved; the status line then says so. */
    private boolean saveState() {
        // Copies the trimmed form values into the mirror fields first, so confirmBought and later
        // saves use exactly what was written.
        try {
            mDbHelper.open();

            strName = txtName.getText().toString().trim();
            strNote = txtNote.getText().toString().trim();
            strAuthor = txtAuthor.getText().toString().trim();
            upc = txtBarcode.getText().toString().trim();
            strCoverUrl = txtCoverUrl.getText().toString().trim();
            intCategory = chcCategory.getSelectedItemPosition();
            fltRating = ratingbar.getRating();


            // No row id means insert, otherwise update the row; the category is stored as the
            // spinner position.
            if (mRowId == null || mRowId == 0) {
                mDbHelper.getCount();
                long idNote = mDbHelper.createNote(strName, puid, intCategory, fltRating, strNote, upc, strAuthor, strCoverUrl);
                // The new id is kept only when positive, so after a successful insert the next
                // save updates that row instead of inserting a duplicate.
                if (idNote > 0) {
                    mRowId = idNote;
                }
            } else {
                mDbHelper.updateNote(mRowId, strName, intCategory, fltRating, strNote, upc, strAuthor, strCoverUrl);
            }

            mDbHelper.close();
            return true;
        } catch (Exception ex) {
            status = findViewById(R.id.status);
            status.setText("There was a problem saving this book");
            return false;
        }
    }

    /**
     * Keeps the row id so a recreated screen reloads the row in onCreate; an unsaved new entry
     * stores nothing and comes back as a new entry with a new puid.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if (mRowId != null) {
                outState.putLong("_id", mRowId);
            }
        } catch (Exception e) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0, 1 and 2 are the values onOptionsItemSelected switches on.
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0: {
                Intent i = new Intent(this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return true;
            }
            case 1: {
                Intent i = new Intent(this, Settings.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                return true;
            }
            // Exit returns to the main screen with mode "exit", clearing everything above it, and
            // finishes this screen too.
            case 2: {
                Intent i = new Intent(this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("mode", "exit");
                startActivity(i);
                finish();
                return true;
            }
        }
        // Unknown ids fall through to false so the framework can handle them.
        return false;
    }

    /**
     * Closes any open dialog when the screen leaves the foreground so it is not left attached to a
     * window that is going away; dismiss errors are swallowed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (myAlertDialog != null) {
            if (myAlertDialog.isShowing()) {
                try {
                    myAlertDialog.dismiss();
                } catch (Exception e) {}
            }
        }

        if (myProgressDialog != null) {
            if (myProgressDialog.isShowing()) {
                try {
                    myProgressDialog.dismiss();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Same dialog cleanup as onPause, but without a try, before the superclass tears the activity
     * down.
     */
    @Override
    public void onDestroy() {
        if (myAlertDialog != null) {
            if (myAlertDialog.isShowing()) {
                myAlertDialog.dismiss();
            }
        }

        if (myProgressDialog != null) {
            if (myProgressDialog.isShowing()) {
                myProgressDialog.dismiss();
            }
        }

        super.onDestroy();
    }

    /**
     * Loads the cover thumbnail for a barcode through Fresco; the parameter shadows the upc field,
     * so callers choose which code is used.
     */
    private void showRemoteImage(String upc) {

        try {

            // Empty, null or the text "null" as a code skips the request and leaves the view as it
            // was.
            if (upc != null && !upc.equals("") && !upc.equals("null")) {
                String url = "http://thumbs.example/book/thumbs/" + upc + ".jpg";
                final SimpleDraweeView img = findViewById(R.id.thumbnail);

                // The listener runs when loading ends: images 1px high or less, and failures, hide
                // the view so no placeholder is shown.
                ControllerListener listener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(
                            String id,
                            @Nullable ImageInfo imageInfo,
                            @Nullable Animatable anim) {

                        // hide placeholder images of 1px height
                        if (imageInfo.getHeight() <= 1) {
                            img.setVisibility(View.GONE);
                        } else {
                            img.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        img.setVisibility(View.GONE);
                    }

                };

                Uri uri = Uri.parse(url);

                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setControllerListener(listener)
                        .build();

                img.setController(controller);
                // The view is made visible at once and hidden later by the listener if the image
                // turns out to be empty or fails.
                img.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.e(TAG, "error loading local image:" + ex.getMessage());
        }
    }

    /**
     * Shows the cover from the strCoverUrl field, so callers must set that field first; any error
     * is only logged.
     */
    private void showDirectCover() {

        try {
            final SimpleDraweeView myView = findViewById(R.id.thumbnail);
            Uri uri = Uri.parse(strCoverUrl);
            myView.setImageURI(uri);
            myView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Log.e(TAG, "error loading image:" + ex.getMessage());
        }
    }


 }
