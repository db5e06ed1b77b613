/*
 * Home screen for finding books: it offers a local search box, an online search box and a barcode
 * scan, and hands each query to another screen as an Intent extra. Empty text in either box raises
 * an alert dialog kept in myAlertDialog, which onPause and onDestroy close if it is still showing.
 * A scan starts the ZXing scanner app, and its result comes back through onActivityResult. Bottom
 * tabs and an options menu move between the app's other screens.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.fabric.sdk.android.Fabric;

public class Search extends Activity {
	
	private static final String TAG =
			Search.class.getName();

	private AlertDialog myAlertDialog = null;
	private boolean bOnline = false;

	protected static RadioGroup mRadioGroup;

	private AdView mAdView;

	private FirebaseAnalytics mFirebaseAnalytics;

    int randomAd = 1;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, because the platform refuses window feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Crashlytics
		Fabric.with(this, new Crashlytics());
		// Crash reporting and analytics start before the layout, and the activity name is attached
		// to crash reports under the "activity" key.
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);
		// Obtain the FirebaseAnalytics instance
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.search);
		RelativeLayout rl = findViewById(R.id.baselayout);
		App.getTheme(this, rl);

		findViewById(R.id.divider).setBackgroundColor(App.getDivider(this));
		// Looks up the tab views, so it needs setContentView to have run first.
		setListeners();

		// Setup Ads
		MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
		mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		Button button = findViewById(R.id.btnSearch);
		ImageButton barcode = findViewById(R.id.barcode);
		Button btnSearchOnline = findViewById(R.id.btnSearchOnline);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickSearch();
			}
		});

		btnSearchOnline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickSearchOnlineAlt();
			}
		});

		barcode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				IntentIntegrator integrator = new IntentIntegrator(Search.this);
				// Restricts the scan to the barcode scanner app; the result arrives in
				// onActivityResult under IntentIntegrator.REQUEST_CODE.
				integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
				integrator.initiateScan();
			}
		});

		EditText edt = findViewById(R.id.txtSearch);
		edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's Go action searches, and returning true consumes it. Other
				// actions return false and get default handling.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					clickSearch();
					return true;
				}
				return false;
			}
		});

		EditText edt2 = findViewById(R.id.txtSearchOnline);
		edt2.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					// Same rule for the online box, but this one leads to clickSearchOnlineAlt.
					clickSearchOnlineAlt();
					return true;
				}
				return false;
			}
		});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{	
	    // Other request codes are ignored, and a cancelled scan starts nothing.
	    if (requestCode == IntentIntegrator.REQUEST_CODE)
	    {
	        if (resultCode != RESULT_CANCELED)
	        {
	            IntentResult result = IntentIntegrator.parseActivityResult(
	                                                requestCode, resultCode, intent);
	            if (result != null)
	            {
	                String contents = result.getContents();
	                
	                Intent intent2 = new Intent(Search.this, MySearch.class);
	                // The scanned text goes to MySearch under the "barcode" key, which is separate
	                // from the "search" key used for typed queries.
	                intent2.putExtra("barcode", contents);
	                startActivity(intent2);
	            }
	        }                
	    }
	}
	
    
    private void clickSearch () {
    	// Trimming first means input of only spaces counts as empty and shows the dialog instead
    	// of searching.
    	String myValue = ((EditText) findViewById(R.id.txtSearch)).getText().toString().trim();
    	if (myValue.equals("")) {
			// The dialog is stored in the field so onPause and onDestroy can dismiss it. Each
			// empty search builds a new one and replaces the reference.
			myAlertDialog = new AlertDialog.Builder(Search.this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Search Books");
			myAlertDialog.setMessage("Please enter something");
			myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			      	if (myAlertDialog.isShowing()) {
			      		try {myAlertDialog.dismiss();} catch (Exception e) {}
			      	}
			      }
			});
			// Exceptions from show() are swallowed, so if the dialog cannot be displayed the
			// screen simply stays as it was.
			try {myAlertDialog.show();} catch (Exception e) {}
      } else {
    	  Intent intent = new Intent(Search.this, MySearch.class);
    	  intent.putExtra("search", myValue);
    	  startActivity(intent);
      }
    }

	/**
	 * Follows the same flow as clickSearch, but a non-empty query opens SearchOnlineAltActivity.
	 * That screen reads the "search" extra and starts its online lookup at once.
	 */
	private void clickSearchOnlineAlt () {
		String myValue = ((EditText) findViewById(R.id.txtSearchOnline)).getText().toString().trim();
		if (myValue.equals("")) {
			myAlertDialog = new AlertDialog.Builder(Search.this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Search Books");
			myAlertDialog.setMessage("Please enter something");
			myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (myAlertDialog.isShowing()) {
						try {
							myAlertDialog.dismiss();
						} catch (Exception e) {
						}
					}
				}
			});
			try {
				myAlertDialog.show();
			} catch (Exception e) {
			}
		} else {
			Intent intent = new Intent(Search.this, SearchOnlineAltActivity.class);
			intent.putExtra("search", myValue);
			startActivity(intent);
		}
	}

	/**
	 * One listener serves every tab and branches on the clicked view's id. tab2 is registered in
	 * setListeners but has no case here, so tapping it does nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tab1:
					Intent intent = new Intent(Search.this, Main.class);
					// setFlags replaces all existing flags, which is why CLEAR_TOP is added after
					// it. With CLEAR_TOP, an existing Main in the task is brought back with the
					// activities above it removed, instead of a new copy being stacked.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					break;
				case R.id.tab3:
					Intent intent3 = new Intent(Search.this, Dashboard.class);
					intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent3);
					break;
				case R.id.tab4:
					Intent intent4 = new Intent(Search.this, Wishlist.class);
					intent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent4);
					break;
			}
		}
	};

	private void setListeners() {
		TextView settings = findViewById(R.id.tab1);
		settings.setOnClickListener(onClickListener);

		TextView search = findViewById(R.id.tab2);
		search.setOnClickListener(onClickListener);

		TextView myCollection = findViewById(R.id.tab3);
		myCollection.setOnClickListener(onClickListener);

		TextView wishlist = findViewById(R.id.tab4);
		wishlist.setOnClickListener(onClickListener);
	}

    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0, 1 and 2 are the values switched on in onOptionsItemSelected, so changing an
        // id here means changing the matching case there.
        menu.add(Menu.NONE, 0, 0, "Home");
        menu.add(Menu.NONE, 1, 0, "Settings");
        menu.add(Menu.NONE, 2, 0, "Exit");

        return true;
    }

    /* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 0:
        	Intent intent = new Intent(this, Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
            startActivity(intent);
            return true;
        case 1:
            Intent intent3 = new Intent(this, Settings.class);
            intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent3);
            return true;
        case 2:
            Intent intent4 = new Intent(this, Main.class);
            intent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
            // Exit routes through Main with "mode" set to "exit" and also finishes this activity.
            intent4.putExtra("mode", "exit");
            startActivity(intent4);
            finish();
            return true;
        }
        // Unknown ids return false and are left to default handling.
        return false;
    }

	@Override
	protected void onPause() {
		super.onPause();
		// The null check covers a visit where no empty search ever built a dialog. Dismissing on
		// pause keeps the dialog from staying attached to a window that is no longer in front.
		if (myAlertDialog != null) {
			if (myAlertDialog.isShowing()) {
				try {
					myAlertDialog.dismiss();
				} catch (Exception e) {}
			}
		}
	}

	@Override
    public void onDestroy () {
    	// Repeats the dismissal before the superclass tears the activity down.
    	if (myAlertDialog != null) {
    		if (myAlertDialog.isShowing()) {
    			try { myAlertDialog.dismiss(); } catch (Exception e) {}
    		}
    	}
    	super.onDestroy();
    }
}
