/*
 * An Android screen that acts as the dashboard hub for the book app. On creation it starts crash
 * reporting and analytics, inflates and themes the layout, and wires the four bottom tabs and a
 * grid of buttons. Most buttons launch another screen with animation turned off. The categories
 * button instead opens an upgrade dialog that can jump to a store listing. An options menu offers
 * Home, Settings and Exit, and Exit hands Main an "exit" mode extra before closing this screen.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class Dashboard extends Activity {

  private FirebaseAnalytics mFirebaseAnalytics;
  /**
   * This is the fully qualified class name, recorded as the Crashlytics "activity" key so that
   * crash reports show which screen was in front.
   */
  private static final String TAG = Dashboard.class.getName();

  /**
   * Kept as a field so the dialog's button listeners can reach it; each showUpgrade call builds a
   * new dialog and replaces the earlier reference.
   */
  private AlertDialog myAlertDialog = null; // set up alert dialog
  private WebView webview;

  int intTheme = 0;

  private boolean isError = false; // error flag

  int randomAppwall = 1;


  /**
   * The order matters here: the window feature must be requested before content is set, and every
   * findViewById and setListeners call needs the dashboard layout inflated first.
   */
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // requestWindowFeature throws if it is called after setContentView, so it has to come before
    // the layout is inflated.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE); // set no title on the window

    // -------- start crashlytics
    Fabric.with(this, new Crashlytics());
    Fabric.with(this, new Answers());
    // This key is set only after the Crashlytics kit has been registered with Fabric on the lines
    // above.
    Crashlytics.setString("activity", TAG);
    // Obtain the FirebaseAnalytics instance.
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    // end crashlytics ---------------


    setContentView(R.layout.dashboard);
    // The root layout of the inflated view is handed to App.getTheme so the theme can style it.
    RelativeLayout layout = findViewById(R.id.baselayout);

    App.getTheme(this, layout); // call the theme setting within the app class


    // turn on tabs
    setListeners(); // setup main tab menu listeners


    // Each of these lookups returns null if the id is absent from the dashboard layout, and the
    // setOnClickListener calls below would then throw.
    Button btnSettings = findViewById(R.id.btn_settings);
    Button btnStats = findViewById(R.id.btn_stats);
    Button btnExport = findViewById(R.id.btn_export);
    Button btnImport = findViewById(R.id.btn_import);

    Button btnBulk = findViewById(R.id.btn_bulkscan);


    Button btnCsv = findViewById(R.id.btn_csvexport);
    Button btnCsvImport = findViewById(R.id.btn_csvimport);

    Button btnAbout = findViewById(R.id.btn_about);
    Button btnDelete = findViewById(R.id.btn_delete);
    Button btnFilter = findViewById(R.id.btn_filter);
    Button btnRandom = findViewById(R.id.btn_random);
    Button btnCategories = findViewById(R.id.btn_categories);
    Button btnWhy = findViewById(R.id.btn_why);

    // Every navigation button follows the same pattern: a new explicit Intent for the target
    // screen, the no-animation flag, then startActivity. Dashboard is not finished, so pressing
    // back returns here.
    btnWhy.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {

              Intent myIntent = new Intent(Dashboard.this, Why.class);
              // setFlags replaces any flags already on the intent; at this point that is only the
              // no-animation flag.
              myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Dashboard.this.startActivity(myIntent);
          }
      }
    );


    // categories are not available in the free version
    btnCategories.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {

              // This button opens the upgrade dialog rather than a new screen.
              showUpgrade();
          }
      }
    );


    // random button
    btnRandom.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {

              Intent myIntent = new Intent(Dashboard.this, PickRandom.class);
              myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Dashboard.this.startActivity(myIntent);
          }
      }
    );


    // filter button
    btnFilter.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {

              Intent myIntent = new Intent(Dashboard.this, Filter.class);
              myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Dashboard.this.startActivity(myIntent);
          }
      }
    );


    // delete button
    btnDelete.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {

              Intent myIntent = new Intent(Dashboard.this, Delete.class);
              myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Dashboard.this.startActivity(myIntent);
          }
      }
    );


    // settings button
    btnSettings.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {

              Intent myIntent = new Intent(Dashboard.this, Settings.class);
              myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Dashboard.this.startActivity(myIntent);
          }
      }
    );


    // Stats button
    btnStats.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {

              Intent myIntent = new Intent(Dashboard.this, Stats.class);
              myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Dashboard.this.startActivity(myIntent);
          }
      }
    );


    // Backup button
    btnExport.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {

              Intent myIntent = new Intent(Dashboard.this, Backup.class);
              myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Dashboard.this.startActivity(myIntent);
          }
      }
    );


    // Restore button
    btnImport.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {

              Intent myIntent = new Intent(Dashboard.this, Restore.class);
              myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Dashboard.this.startActivity(myIntent);
          }
      }
    );


    // Bulk button
    btnBulk.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {

              Intent myIntent = new Intent(Dashboard.this, Bulk.class);
              myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Dashboard.this.startActivity(myIntent);
          }
      }
    );


    // CSV button
    btnCsv.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {

              Intent myIntent = new Intent(Dashboard.this, CsvExport.class);
              myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Dashboard.this.startActivity(myIntent);
          }
      }
    );


    // CSV import button
    btnCsvImport.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {

              Intent myIntent = new Intent(Dashboard.this, CsvImport.class);
              myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Dashboard.this.startActivity(myIntent);
          }
      }
    );


    // About button
    btnAbout.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {

              Intent myIntent = new Intent(Dashboard.this, About.class);
              myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Dashboard.this.startActivity(myIntent);
          }
      }
    );

  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Start showUpgrade method - this is used on a dialog to show
  // information to the user
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////

  // this method is used by the categories button
  private void showUpgrade() {

    // A fresh dialog is created on every click, and its title, message and buttons are all set
    // before show is called at the end of the method.
    myAlertDialog = new AlertDialog.Builder(Dashboard.this).create();

    myAlertDialog.setIcon(R.drawable.dialog);// show dialog image
    myAlertDialog.setTitle("Not Available in Free Version");


    myAlertDialog.setMessage(
        "Editing Categories is not available in the free version of this app.\n" +
            "\n" +
            "Please purchase the full version to use this feature. (plus, the paid version has no ads!)\n" +
            "\n" +
            "Note: If you buy the full version, you don't need to re-enter your books. Just backup your books from the free version and restore them in the paid version.");

    // close the dialog
    myAlertDialog.setButton(Dialog.BUTTON_POSITIVE, "No Thanks", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // AlertDialog buttons already dismiss the dialog after a click, and the isShowing check
        // keeps this explicit dismiss from acting on a dialog that is already gone.
        if (myAlertDialog.isShowing()) {
          myAlertDialog.dismiss();
        }
        return;
      }
    });

    // open the store page
    myAlertDialog.setButton(Dialog.BUTTON_NEGATIVE, "More Info", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {

        // launch market
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        // The market scheme URI opens the store listing for package com.syviza.book, which is not
        // this app's own package, com.syviza.bookfree.
        marketIntent.setData(Uri.parse("market://details?id=com.syviza.book"));
        startActivity(marketIntent);

        return;
      }
    }); // end setbutton

    // The dialog is shown only after both buttons are attached, so neither button is missing when
    // it appears.
    myAlertDialog.show();
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Start Create the tab menu listeners ---------------------
  //
  ///////////////////////////////////////////////////////////////////////////////////////

  private void setListeners() {
    // All four tabs share one listener, which tells them apart by view id.
    findViewById(R.id.tab1).setOnClickListener(onClickListener);
    findViewById(R.id.tab2).setOnClickListener(onClickListener);
    findViewById(R.id.tab3).setOnClickListener(onClickListener);
    findViewById(R.id.tab4).setOnClickListener(onClickListener);
  }

  /**
   * As an instance field initializer, this runs when the activity is constructed, before onCreate,
   * so the listener already exists when setListeners attaches it.
   */
  private View.OnClickListener onClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      // The local Intent i declared in the first case is reused by the later cases because all
      // switch cases share one scope; each case assigns it before use.
      switch (v.getId()) {
        case R.id.tab1:
          Intent i = new Intent(Dashboard.this, Main.class);
          i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          // CLEAR_TOP means that if Main is already in the task, every activity above it,
          // including this one, is finished and Main is brought forward.
          i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(i);
          break;
        case R.id.tab2:
          i = new Intent(Dashboard.this, Search.class);
          i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          startActivity(i);
          break;

        case R.id.tab3:
          // This tab starts Dashboard again with only the no-animation flag, so whether a second
          // instance is stacked depends on the activity's declared launch mode.
          i = new Intent(Dashboard.this, Dashboard.class);
          i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          startActivity(i);
          break;
        case R.id.tab4:
          i = new Intent(Dashboard.this, Wishlist.class);
          i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          startActivity(i);
          break;

      }
    }
  };

  ///////////////////////////////////////////////////////////////////////////////////////
  // End Create the tab menu listeners ---------------------
  ///////////////////////////////////////////////////////////////////////////////////////

  ///////////////////////////////////////////////////////////////////////////////////////
  // Start Menu Method below
  ///////////////////////////////////////////////////////////////////////////////////////

  public boolean onCreateOptionsMenu(Menu menu) {
    // The item ids 0, 1 and 2 must match the cases in onOptionsItemSelected. All items share order
    // 0, so they appear in the order they are added.
    menu.add(0, 0, 0, "Home");
    menu.add(0, 1, 0, "Settings");
    menu.add(0, 2, 0, "Exit");

    // Returning true makes the menu display.
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      // Returning true marks the item as handled, while any unknown id falls to default and
      // returns false so the system can process it.
      case 0:
        Intent intent1 = new Intent(this, Main.class);
        intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent1);
        return true;
      case 1:
        Intent intent = new Intent(this, Settings.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        return true;
      case 2:
        // Exit brings Main forward with CLEAR_TOP like Home does, but it also passes the extra
        // "mode" set to "exit".
        Intent intent2 = new Intent(this, Main.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent2.putExtra("mode", "exit");
        startActivity(intent2);
        // Finishing here removes this screen as well, in case the CLEAR_TOP launch has not already
        // done so.
        finish();
        return true;

      default:
        return false;
    }
  }
}
