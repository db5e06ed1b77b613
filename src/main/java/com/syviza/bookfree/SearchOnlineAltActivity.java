/*
 * Runs an online book search against a web service and lists the results, with buttons to add a
 * book to the collection or the wishlist, or to send it back to the screen that started this one.
 * A query arrives as the "search" extra or is typed into the search box. searchOnline encodes it,
 * sends a Volley GET request and, on reply, parses a JSON array into four parallel lists handed to
 * SearchOnlineAltAdapter. The "mode" extra, "add" by default, decides which row buttons the
 * adapter shows, and mRowListener acts on their clicks using the row data stored in each button's
 * tag.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchOnlineAltActivity extends Activity {

	private static final String TAG =
			SearchOnlineAltActivity.class.getName();

	private String mSearch = "";
	private TextView txtStatus;
	private ProgressBar progress;
	/**
	 * Static and set in onCreate; Toasts and the row-click Intents use it as their context.
	 */
	private static Context mContext;
	/**
	 * Passed to the adapter: "edit" shows the return button, and any other value shows the two add
	 * buttons.
	 */
	private String mMode = "add";

	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Crashlytics
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);
		// Obtain the FirebaseAnalytics instance
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.activity_search_online_alt);

		RelativeLayout rl = findViewById(R.id.baselayout);
		App.getTheme(this, rl);
		setListeners();
		// Set before the initial Toast or searchOnline call below, both of which use it.
		mContext = this;

		progress = findViewById(R.id.progressBar1);
		txtStatus = findViewById(R.id.status);

		// Starts empty, so a launch without extras shows the prompt Toast instead of searching.
		mSearch = "";
		if (getIntent().getExtras() != null) {
			try {
				if (getIntent().getExtras().getString("search") != null) {
					mSearch = getIntent().getExtras().getString("search");
				}
				if (getIntent().getExtras().getString("mode") != null) {
					mMode = getIntent().getExtras().getString("mode");
				}
			} catch (Exception e) {
				Log.e(TAG, " error getting extra" + e.getLocalizedMessage());
			}
		}

		final EditText txtSearch = findViewById(R.id.search);
		txtSearch.setText(mSearch);
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Responds to the keyboard's Search action, not Go as on the Search screen.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Utils.hideKeyboard(SearchOnlineAltActivity.this);
					// The trimmed text replaces mSearch, which the no-results message later
					// quotes.
					mSearch = txtSearch.getText().toString().trim();
					if (mSearch.equals("")) {
						Toast.makeText(mContext, "Please enter a book title to search for", Toast.LENGTH_LONG).show();
					} else {
						searchOnline(mSearch);
					}
					return true;
				}
				return false;
			}
		});

		ImageButton btnSearch = findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(SearchOnlineAltActivity.this);
				mSearch = txtSearch.getText().toString().trim();
				if (mSearch.equals("")) {
					Toast.makeText(mContext, "Please enter a book title to search for", Toast.LENGTH_LONG).show();
				} else {
					searchOnline(mSearch);
				}
			}
		});

		// clears the search text when the right-hand drawable is tapped
		txtSearch.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				// Index 2 of getCompoundDrawables() is the right-hand drawable. A touch counts as
				// hitting it when its raw X lies within that drawable's width of the field's right
				// edge. For example, with right at 1000 and a width of 60, an X of 940 or more
				// clears the text.
				if (event.getRawX() >= (txtSearch.getRight() - txtSearch.getCompoundDrawables()[2].getBounds().width())) {
					txtSearch.setText("");
					// Both paths return false, so the EditText still handles the touch itself,
					// such as placing the cursor.
					return false;
				}
				return false;
			}
		});

		// A query passed in by the launching screen is searched right away.
		if (mSearch.equals("")) {
			Toast.makeText(mContext, "Enter a book title to search", Toast.LENGTH_LONG).show();
		} else {
			searchOnline(mSearch);
		}
	}

	// row listener
	private View.OnClickListener mRowListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Every row button's tag holds the row data built by the adapter, with its fields
			// joined by "|~|".
			String info = v.getTag().toString();
			if (v.getId() == R.id.addCollection) {
				Intent intent = new Intent(mContext, ItemEdit.class);
				Bundle b = new Bundle();
				// The whole joined string goes to the next screen under the "onlineSearch" key.
				b.putString("onlineSearch", info);
				intent.putExtras(b);
				startActivity(intent);
			} else if (v.getId() == R.id.addWishlist) {
				Intent intent = new Intent(mContext, WishEdit.class);
				Bundle b = new Bundle();
				b.putString("onlineSearch", info);
				intent.putExtras(b);
				startActivity(intent);
			} else if (v.getId() == R.id.fromEditScreen) {
				//go back to edit screen
				Intent intent = new Intent();
				// In edit mode, the joined row data is wrapped in a Uri and set as RESULT_OK data,
				// and finishing hands it back to the activity that started this one.
				Uri uri = Uri.parse(info);
				intent.setData(uri);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};

	private void searchOnline(String search) {
		progress.setVisibility(View.VISIBLE);
		ListView listv = findViewById(R.id.listv);
		// Clearing the adapter first removes the results of an earlier query while the new request
		// runs.
		listv.setAdapter(null);

		try {
			// Encoding makes the query fit in a URL; for example, "war & peace" becomes
			// "war+%26+peace". If encoding throws, the raw text is sent.
			search = URLEncoder.encode(search, "utf-8");
		} catch (Exception e) {
			Log.e(TAG, "unable to urlencode search string " + search);
		}

		String api_url = "http://bookfree.example/book/a103/shop2?search=" + search;
		StringRequest req = new StringRequest(Request.Method.GET, api_url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The spinner is hidden before parsing, so it also disappears when parsing
						// fails.
						progress.setVisibility(View.GONE);
						try {
							JSONArray json = new JSONArray(response);
							int count = 0;
							ArrayList<String> titles = new ArrayList<>();
							ArrayList<String> covers = new ArrayList<>();
							ArrayList<String> blurbs = new ArrayList<>();
							ArrayList<String> barcodes = new ArrayList<>();
							for (int i = 0; i < json.length(); i++) {
								// Each element must be an object with title, image_url,
								// description and barcode strings. A missing key throws, the catch
								// below only logs it, and no new list is shown.
								JSONObject item = (JSONObject) json.get(i);
								String title = item.getString("title");
								String cover = item.getString("image_url");
								String blurb = item.getString("description");
								String barcode = item.getString("barcode");
								// The four lists are filled in step, so index i of each one
								// describes the same book.
								titles.add(title);
								covers.add(cover);
								blurbs.add(blurb);
								barcodes.add(barcode);
								count++;
							}
							if (count == 0) {
								// mSearch still holds the unencoded query, so the message shows
								// the text as typed.
								txtStatus.setText("No books found matching: " + mSearch + "\n\nTry a different search");
								txtStatus.setVisibility(View.VISIBLE);
							} else {
								txtStatus.setVisibility(View.GONE);
							}
							ListView resultList = findViewById(R.id.listv);
							// The adapter is built even for zero results, which leaves an empty
							// list under the status text.
							resultList.setAdapter(new SearchOnlineAltAdapter(mContext, mRowListener, titles, covers, blurbs, barcodes, mMode));
						} catch (Exception e) {
							Log.e(TAG, "problem parsing json from onlinse search" + e.getMessage());
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "error getting profile" + error.getMessage());
						VolleyLog.e(TAG, "Error: " + error.getMessage());
						// Every Volley failure, whether a timeout, a server error or no
						// connection, shows this same status message.
						progress.setVisibility(View.GONE);
						txtStatus.setText("Unable to connect to network");
						txtStatus.setVisibility(View.VISIBLE);
					}
				}) {
		};

		// Adding request to request queue
		App.getInstance().addToRequestQueue(req, "fetch_search_online_alt");
	}

	// ---------------------------------------Menus-----------------------------------
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tab1:
					Intent intent = new Intent(SearchOnlineAltActivity.this, Main.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					break;
				// Unlike on the Search screen, tab2 here leads back to Search.
				case R.id.tab2:
					Intent intent2 = new Intent(SearchOnlineAltActivity.this, Search.class);
					intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent2);
					break;
				case R.id.tab3:
					Intent intent3 = new Intent(SearchOnlineAltActivity.this, Dashboard.class);
					intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent3);
					break;
				case R.id.tab4:
					Intent intent4 = new Intent(SearchOnlineAltActivity.this, Wishlist.class);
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
				// Exit routes through Main with "mode" set to "exit" and also finishes this
				// screen.
				intent4.putExtra("mode", "exit");
				startActivity(intent4);
				finish();
				return true;
		}
		return false;
	}
}
