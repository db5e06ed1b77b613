/*
 * Lets the user pick a category and format, the loaned books or a stored location, and opens
 * FilterPost with that choice as intent extras. Category and format spinners come from string
 * array resources; the location spinner reads a cursor from DbAdapter.getLocations that is opened
 * in onCreate and closed with its helper in onDestroy. Each button sends a "type" extra naming the
 * kind of filter plus the values that kind needs. Tab views and the options menu start other
 * screens.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class Filter extends Activity {
	private static final String TAG = Filter.class.getName();
	private Spinner chcCategory;
	private Spinner chcFormat;
	private Spinner chcLocation;
	/**
	 * Stays open for the whole life of the screen because the location spinner reads rows from it.
	 */
	private Cursor locationCursor;
	/**
	 * Opened once in onCreate and closed in onDestroy after the cursor.
	 */
	private DbAdapter dbHelper;
	private AlertDialog myAlertDialog;
	private FirebaseAnalytics mFirebaseAnalytics;
	protected static RadioGroup mRadioGroup;
	private SimpleCursorAdapter adapterLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myAlertDialog = null;
		// Must come before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		setContentView(R.layout.filter);
		RelativeLayout layBase = findViewById(R.id.baselayout);
		App.getTheme(this, layBase);
		View vwDiv = findViewById(R.id.divider);
		vwDiv.setBackgroundColor(App.getDivider(this));
		vwDiv = findViewById(R.id.divider2);
		vwDiv.setBackgroundColor(App.getDivider(this));
		// Category
		chcCategory = findViewById(R.id.category);
		// Spinner entries come from the categories array, so positions sent later index into that
		// array.
		ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(
				this, R.array.categories, android.R.layout.simple_spinner_item);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcCategory.setAdapter(categoryAdapter);
		// Format
		chcFormat = findViewById(R.id.format);
		ArrayAdapter<CharSequence> formatAdapter = ArrayAdapter.createFromResource(
				this, R.array.formats, android.R.layout.simple_spinner_item);
		formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcFormat.setAdapter(formatAdapter);
		// Location
		chcLocation = findViewById(R.id.location);
		dbHelper = new DbAdapter(this);
		// The helper has to be open before getLocations can return a cursor.
		dbHelper.open();
		locationCursor = dbHelper.getLocations();
		// Maps the cursor column "location" onto the text view of each spinner row.
		String[] from = new String[] { "location" };
		int[] to = new int[] { android.R.id.text1 };
		// CursorAdapter needs the cursor to carry an _id column, so getLocations must select one.
		adapterLocation = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, locationCursor, from, to);
		adapterLocation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcLocation.setAdapter(adapterLocation);
		// The spinner reads the cursor while the screen lives; onDestroy closes it.
		setListeners();
		Button btnSearch = findViewById(R.id.btnSearch);
		Button btnLoaned = findViewById(R.id.btnLoaned);
		Button btnLocation = findViewById(R.id.btnLocation);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickSearch();
			}
		});
		btnLoaned.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickLoaned();
			}
		});
		btnLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickLocation();
			}
		});
	}

	private void clickSearch(){
		// Positions are zero-based; picking the third category sends "2". Both values go as
		// strings.
		int chcCat = chcCategory.getSelectedItemPosition();
		int chcFmt = chcFormat.getSelectedItemPosition();
		Intent intent = new Intent(this, FilterPost.class);
		intent.putExtra("type", "category");
		intent.putExtra("category", Integer.toString(chcCat));
		intent.putExtra("format", Integer.toString(chcFmt));
		startActivity(intent);
	}

	private void clickLoaned(){
		Intent intent = new Intent(this, FilterPost.class);
		// Only the type is sent; no other choice on the screen applies to this filter.
		intent.putExtra("type", "loaned");
		startActivity(intent);
	}

	private void clickLocation(){
		// A cursor-backed spinner returns the shared cursor moved to the selected row, so the
		// location is read from the current row.
		Cursor cursor = (Cursor) chcLocation.getSelectedItem();
		String location = null;
		// With no row selected, such as when no locations exist, the location extra is sent as
		// null.
		if(cursor != null) {
			location = cursor.getString(cursor.getColumnIndex("location"));
		}
		Intent intent = new Intent(this, FilterPost.class);
		intent.putExtra("type", "bylocation");
		intent.putExtra("location", location);
		startActivity(intent);
	}

	private void setListeners(){
		TextView tab1 = findViewById(R.id.tab1);
		tab1.setOnClickListener(onClickListener);
		TextView tab2 = findViewById(R.id.tab2);
		tab2.setOnClickListener(onClickListener);
		TextView tab3 = findViewById(R.id.tab3);
		tab3.setOnClickListener(onClickListener);
		TextView tab4 = findViewById(R.id.tab4);
		tab4.setOnClickListener(onClickListener);
	}
	
	/**
	 * Shared handler for the four tabs; CLEAR_TOP on the first tab returns to an existing Main.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			Intent intent = null;
			switch (view.getId()) {
			case R.id.tab1: 
				intent = new Intent(Filter.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.tab2:	
				intent = new Intent(Filter.this, Search.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;
			case R.id.tab3:
				intent = new Intent(Filter.this, Dashboard.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;
			case R.id.tab4:
				intent = new Intent(Filter.this, Wishlist.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 0, 1 and 2 match the cases handled in onOptionsItemSelected.
		menu.add(0, 0, Menu.NONE, "Home");
		menu.add(0, 1, Menu.NONE, "Settings");
		menu.add(0, 2, Menu.NONE, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case 2:
			intent = new Intent(Filter.this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Main receives mode "exit", and this screen finishes itself as well.
			intent.putExtra("mode", "exit");
			startActivity(intent);
			finish();
			return true;
		case 1:
			intent = new Intent(this, Settings.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			return true;
		case 0:
			intent = new Intent(this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		// Unknown items are left to other handlers.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (myAlertDialog != null) {
			if (myAlertDialog.isShowing()) {
				myAlertDialog.dismiss();
			}

		}
	}

	@Override
	public void onDestroy() {
		if (myAlertDialog != null) {
			if (myAlertDialog.isShowing()) {
				myAlertDialog.dismiss();
			}
		}
		// The cursor is closed before the helper that produced it, then super.onDestroy runs last.
		locationCursor.close();
		dbHelper.close();
		super.onDestroy();
	}
}
