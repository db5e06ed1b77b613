/*
 * Shows a CSV export screen with checkboxes for each book field and a delimiter spinner. Its Email
 * and Save buttons both open a dialog explaining that export needs the full version, offering
 * either to close it or to open the store listing. A bottom tab bar and an options menu navigate
 * to the app's other screens. Crash reporting and analytics are set up in onCreate before the
 * layout is inflated.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class CsvExport extends Activity {

	// for Fabric support
	private final static String TAG = CsvExport.class.getName();

	// Firebase Analytics
	private FirebaseAnalytics mFirebaseAnalytics;
	
	private Spinner chcDelimiter;
	/**
	 * Kept in a field so that the dialog's button handlers can check it and dismiss it.
	 */
	private AlertDialog myAlertDialog = null;

	CheckBox chkName;
	CheckBox chkAuthor;
	CheckBox chkCategory;
	CheckBox chkRating;
	CheckBox chkNote;
	CheckBox chkRead;
	CheckBox chkLoaned;
	CheckBox chkBarcode;
	CheckBox chkFormat;
	CheckBox chkLocation;
	CheckBox chkCoverUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be requested before setContentView; the window feature cannot be added after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Enable Crashlytics
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);

		// Obtain the FirebaseAnalytics instance
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		
		setContentView(R.layout.csvexport);
		
		App.getTheme(this, findViewById(R.id.baselayout));
		
		// Needs the layout in place, because it looks up the tab views by id.
		setListeners();
		
		chkName = findViewById(R.id.chk_name);
		chkAuthor = findViewById(R.id.chk_author);
		chkCategory = findViewById(R.id.chk_category);
		chkRating = findViewById(R.id.chk_rating);
		chkNote = findViewById(R.id.chk_note);
		chkRead = findViewById(R.id.chk_watched);
		chkLoaned = findViewById(R.id.chk_loaned);
		chkBarcode = findViewById(R.id.chk_barcode);
		chkFormat = findViewById(R.id.chk_format);
		chkLocation = findViewById(R.id.chk_location);
		chkCoverUrl = findViewById(R.id.chk_cover_url);
		
		// The name column cannot be toggled by the user.
		chkName.setEnabled(false);
		
	    // display delimiter choices
	    chcDelimiter = findViewById(R.id.delimiter);
	    // Delimiter choices come from the delimiters array resource, with the platform's simple
	    // spinner layouts.
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.delimiters, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    chcDelimiter.setAdapter(adapter);
		
		Button btnEmail = findViewById(R.id.btn_email);
		Button btnSave = findViewById(R.id.btn_save);
		// Both buttons lead to the same upgrade dialog.
		btnEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showUpgrade();
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showUpgrade();
			}
		});
	}

	/**
	 * Builds a new dialog on each call and replaces the stored one.
	 */
	private void showUpgrade() {
		myAlertDialog = new AlertDialog.Builder(this).create();
		myAlertDialog.setIcon(R.drawable.dialog);
		myAlertDialog.setTitle("Not Available in Free Version");
		myAlertDialog.setMessage("CSV Export is not available in the free version of this app.\n\nPlease purchase the full version to use this feature. (plus, the paid version has no ads!)\n\nNote: If you buy the full version, you don't need to re-enter your books. Just backup your books from the free version and restore them in the paid version.");
		// The positive button only dismisses the dialog if it is still showing.
		myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "No Thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (myAlertDialog.isShowing()) {
					myAlertDialog.dismiss();
				}
			}
		});
		// Opens the store listing through a market: URI, which needs an installed app able to
		// handle that scheme.
		myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "More Info", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.syviza.book"));
                startActivity(intent);
			}
		});
		myAlertDialog.show();
	}
	
	
	private void setListeners() {
		findViewById(R.id.tab1).setOnClickListener(onClickListener);
		findViewById(R.id.tab2).setOnClickListener(onClickListener);
		findViewById(R.id.tab3).setOnClickListener(onClickListener);
		findViewById(R.id.tab4).setOnClickListener(onClickListener);
	}

	/**
	 * One listener serves all four tabs, dispatching on the clicked view's id. Only the Home tab
	 * clears the activities above Main; the others open on top of this screen without animation.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.tab1:
				Intent intent1 = new Intent(CsvExport.this,Main.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent1);
				break;
			case R.id.tab2:
				Intent intent2 = new Intent(CsvExport.this,Search.class);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent2);
				break;
			case R.id.tab3:
				Intent intent3 = new Intent(CsvExport.this,Dashboard.class);
				intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent3);
				break;
			case R.id.tab4:
				Intent intent4 = new Intent(CsvExport.this,Wishlist.class);
				intent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent4);
				break;
			}
		}
	};

	public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0,0,0,"Home");
        menu.add(0,1,0,"Settings");
        menu.add(0,2,0,"Exit");
        return true;
    }

    /**
     * Uses the same item ids as onCreateOptionsMenu. Exit passes "mode"="exit" to Main and
     * finishes this activity.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case 0:
 				Intent intent1 = new Intent(CsvExport.this,Main.class);
 				intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
 				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 				startActivity(intent1);
 			return true;
        case 1:
			Intent i = new Intent(CsvExport.this,Settings.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
            return true;
        case 2:
         				intent1 = new Intent(CsvExport.this,Main.class);
         				intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
         				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         				intent1.putExtra("mode", "exit");
         				startActivity(intent1);
 						finish();
            return true;
        default:
            return false;
        }
    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
