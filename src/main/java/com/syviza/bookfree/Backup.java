/*
 * Lets the user upload their book collection and wish list to a server, from a screen prefilled
 * with the name and email saved in the default shared preferences. On send, both fields are
 * checked and saved, a progress dialog appears, and a background thread reads both databases into
 * delimited text. The thread posts the text as a form together with a device ID and record counts.
 * The thread writes its outcome into fields, then posts a Runnable through a Handler, which reads
 * those fields on the UI thread, shows the result and turns the send button into a close button.
 * Tab buttons and the options menu open other screens, and onPause and onDestroy dismiss any open
 * dialog.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Backup extends Activity{
	private static final String TAG = "com.syviza.bookfree.Backup";

	private CheckBox chkConfirm;
	private EditText txtName;
	private EditText txtEmail;
    private SharedPreferences prefs;
    /**
     * These three are set by startExport on the UI thread and read by the export thread; strBody
     * collects the book records.
     */
    String strEmail;
    String strName;
    String strBody;
    /**
     * True only when both the name and the email pass the checks of the current send attempt.
     */
    private boolean bSuccess = false;
	/**
	 * Written by the export thread and read by runInUIThread after the Handler post, to choose
	 * between the count message and strError.
	 */
	private boolean bExported = false;
	private String Android_ID = "";
    /**
     * The activity passes itself as the context here, but the adapter is opened and closed only
     * inside the export thread.
     */
    DbAdapter db = new DbAdapter(this);
	/**
	 * Reset on each send and raised once for each book record appended to strBody, so it matches
	 * the number of records sent.
	 */
	private int intCount = 0;
	private int intCountWish = 0;
	/**
	 * Reused by both validation dialogs, so onPause and onDestroy only need this one reference to
	 * dismiss whichever is open.
	 */
	private AlertDialog myAlertDialog = null;
	ProgressDialog myProgressDialog;
	/**
	 * Holds the HTTP reason phrase or the exception text, and is shown only when bExported is
	 * false.
	 */
	private String strError = "";
	private String strConfirm = "1";
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		// Tags crash reports from this screen with the activity name.
		Crashlytics.setString("activity", TAG);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.backukp);

        final RelativeLayout layout = findViewById(R.id.baselayout);
        App.getTheme(this, layout);

		txtName = findViewById(R.id.export_name);
		txtEmail = findViewById(R.id.export_email);
        chkConfirm = findViewById(R.id.chkConfirm);

        // The "nickname" and "email" keys read here are the same ones startExport writes back, so
        // the last values used prefill the next visit.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        String strGuestName = prefs.getString("nickname","");
        String strGuestEmail = prefs.getString("email","");

        txtName.setText(strGuestName);
        txtEmail.setText(strGuestEmail);

		Button btn = findViewById(R.id.export_send);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startExport();
            }
        });

        // Needs the layout set first, because it looks up the tab views by id.
        setListeners();
	}

  	/**
  	 * Validates the name and email, showing at most one alert, because the email check runs only
  	 * when the name passed. On success it saves both fields, shows progress and starts the upload
  	 * thread.
  	 */
  	private void startExport() {
      	strName = txtName.getText().toString();
      	strEmail = txtEmail.getText().toString();
		strBody = "";
		bSuccess = true;
		intCount = 0;

      	// Only an empty string fails, so a name of spaces is accepted.
      	if (strName.equals("")) {
			bSuccess = false;
              	  try {
              	    myAlertDialog = new AlertDialog.Builder(this).create();
              	    myAlertDialog.setIcon(R.drawable.dialog);
              	    myAlertDialog.setTitle("Backup Books");
              	    myAlertDialog.setMessage("Please enter a Name");
              	    myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                	    @Override
                	    public void onClick(DialogInterface dialog, int which) {
                		    // Guarded so that a dialog already dismissed elsewhere, such as in
                		    // onPause, isn't dismissed a second time.
                		    if (myAlertDialog.isShowing()) {
                  	      		try { myAlertDialog.dismiss(); } catch(Exception e) {}
                			}
                		}
              	    });
              	    myAlertDialog.show();
              	} catch(Exception  e) {
              	    Log.i("ItemEdit", e.getMessage());
              	}
      	}

      	// Skipped when the name already failed, so the two alerts never stack.
      	if (bSuccess && strEmail.equals("")) {
			bSuccess = false;
              try {
                myAlertDialog = new AlertDialog.Builder(this).create();
                myAlertDialog.setIcon(R.drawable.dialog);
                myAlertDialog.setTitle("Backup Books");
                myAlertDialog.setMessage("Please enter an Email Address or something unique");
                myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					@Override
                    public void onClick(DialogInterface dialog, int which) {
                    	if (myAlertDialog.isShowing()) {
                      		try { myAlertDialog.dismiss(); } catch(Exception e) {}
                    	}
                	}
				});
					try {
						myAlertDialog.show();
					} catch(Exception e) {}
              	} catch(Exception  e) {
              	    Log.i("ItemEdit", e.getMessage());
              	}
      	}

		if (bSuccess) {
			// Save prefs
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putString("nickname", txtName.getText().toString());
		    editor.putString("email", txtEmail.getText().toString());
		    // commit writes synchronously, so the values are stored before the export starts.
		    editor.commit();

	        myProgressDialog = new ProgressDialog(this);
	        myProgressDialog.setIcon(R.drawable.dialog);
          	myProgressDialog.setTitle("Book Collection");
          	myProgressDialog.setMessage("Exporting Books...");
          	try {
            	myProgressDialog.show();
          	} catch(Exception  e) {}

        	// Created on the UI thread, so it is bound to that thread's looper, and a Runnable
        	// posted from the worker thread runs back on the UI thread.
        	final Handler uiThreadCallback = new Handler();
        	final Runnable runInUIThread = new Runnable() {
            	@Override
            	public void run() {
            		// The dialog may already be gone if onPause dismissed it, hence the isShowing
            		// check.
            		if (myProgressDialog.isShowing()) {
              			try { myProgressDialog.dismiss(); } catch(Exception e) {}
            		}

					TextView vwStatus = findViewById(R.id.status);
					if (bExported) {
						vwStatus.setText(intCount + " books successfully exported\n" + intCountWish + " wish list books exported");
					} else {
						vwStatus.setText("Unable to export:\n" + strError);
					}

                    // The send button is repurposed, so later taps close the screen instead of
                    // starting another export.
                    Button btn = findViewById(R.id.export_send);
                    btn.setText("Back to Tools");
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
            	}
        	};

        	// Runs the database reads and the network call off the main thread, where Android
        	// forbids network access.
        	new Thread() {
				@Override
	            public void run() {
					HttpClient httpclient = new DefaultHttpClient();
				    String strUrl = "https://bookfree.example/book/a103/" + "export.php";
				    HttpPost httppost = new HttpPost(strUrl);	
					Cursor cursor;
					String strTitle;
					String strCategory = "";
					String strBarcode = "";
					String strNote = "";
					String strAuthor = "";
					String strLoaned = "";
					String strLocation = "";
					int intRead = 0;
					int intFormat = 0;
					
					try {
						
				        // The capacity is only a starting size; ten pairs are added in total.
				        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						
						// Load data
						db.open();
	            	
    	            	// Columns are read by position, 0 to 14, so the order of this cursor's
    	            	// columns decides the meaning of each exported field.
    	            	cursor = db.getItemsAsc();
						if (cursor.moveToFirst()) {
							do {
		                    	// A failed read runs continue, which in a do-while jumps to the
		                    	// moveToNext condition, so the bad row is skipped and the loop
		                    	// still advances.
		                    	try {
									// The result is discarded, but if this call throws, the catch
									// skips the row.
									cursor.getInt(3);
									strTitle = cursor.getString(1);
									strCategory = cursor.getString(3);
									strNote = cursor.getString(7);
									strBarcode = cursor.getString(9);
									strLoaned = cursor.getString(10);
									strAuthor = cursor.getString(11);
									intRead = cursor.getInt(8);
									intFormat = cursor.getInt(12);
									strLocation = cursor.getString(13);

			                    	// Replace the export delimiters in the title
			                    	strTitle = strTitle.replace("~", "^");
			                    	strTitle = strTitle.replace("|", "^");
		                    	} catch(Exception e) {
		                    		// Skip rows that can't be read
		                    		continue;
		                    	}
							
		                    	// A read count of -1 becomes 0, and missing text fields become a
		                    	// single space so those fields between tildes are never empty.
		                    	if (intRead == -1) { intRead = 0; }
		                    	// For example, a null category and an empty note are both sent as
		                    	// " ".
		                    	if (strCategory == null) { strCategory = " "; }
		                    	if (strNote == null || strNote.equals("")) { strNote = " "; }
		                    	if (strBarcode == null) { strBarcode = " "; }
		                    	if (strLoaned == null || strLoaned.equals("")) { strLoaned = " "; }
		                    	if (strAuthor == null) { strAuthor = " "; }

		                    	// URL encode
		                    	try {
		                    		// Only the title is encoded here; "Pride & Prejudice" becomes
		                    		// "Pride+%26+Prejudice", and the form entity later encodes the
		                    		// whole body again.
		                    		strTitle = URLEncoder.encode(strTitle, "UTF-8");
		                    	} catch(Exception e) {}

		                    	// Append the row to the export body
		                    	try {
			                    	// Each book becomes 15 tilde-separated fields ending in "|",
			                    	// in the order id, title, column 2, category, columns 4 to 6,
			                    	// note, read, barcode, loaned, author, format, location,
			                    	// column 14. If anything here throws, the row is neither
			                    	// appended nor counted.
			                    	strBody = strBody +
											cursor.getInt(0) + "~" + strTitle + "~" + 
											cursor.getString(2) + "~" + strCategory + "~" + cursor.getFloat(4) + "~" + cursor.getInt(5) + 
											"~" + cursor.getInt(6) + "~" + strNote  + "~" + intRead + "~" + strBarcode + "~" +
											strLoaned + "~" + strAuthor + "~" + intFormat + "~" + strLocation + "~"+ cursor.getString(14);
										strBody = strBody + "|";

										intCount += 1;
		                    	} catch(Exception e) {}
							} while (cursor.moveToNext());
						}
					
						// Closed before the wish list database is opened, so only one database
						// handle is open at a time.
						cursor.close();
						db.close();
						
						// Added only after the loop ends, since the pair captures the body string
						// as it stands now.
						nameValuePairs.add(new BasicNameValuePair("export", strBody));												

						try {
						    // If the ID lookup throws, "ID_NOT_FOUND" is sent as the guid instead.
						    Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
						}
						catch(Exception e) {
							 Android_ID = "ID_NOT_FOUND";
						}						

						// WISH LIST
						String strTitleWish = "";
						String strExportWish = "";
						
						// Uses Backup.this, because inside the anonymous Thread, this refers to
						// the thread and not to the activity.
						WishDb wish = new WishDb(Backup.this);
						wish.open();
		            	cursor = wish.getCount();
		            	cursor.close();

		            	cursor = wish.getItemsAsc();
						if (cursor.moveToFirst()) {
							do {
		                    	// URLEncoder percent-escapes "~" and "|" in this title, so they
		                    	// can't break the delimiters; the other wish columns are sent as
		                    	// read.
		                    	strTitleWish = cursor.getString(1);
		                        
		                    	// URL encode
		                    	try {
		                    		strTitleWish = URLEncoder.encode(strTitleWish, "UTF-8");
		                    	} catch(Exception e) {}

		                    	// Create the export string
		                    	strExportWish = strExportWish + 
		                    	cursor.getInt(0) + "~" + strTitleWish + "~" + 
								cursor.getString(2) + "~" + cursor.getInt(3) + "~" + 
		                    	cursor.getFloat(4) + "~" + cursor.getInt(5) + "~" +
		                    	cursor.getInt(6) + "~" +  cursor.getString(7) + "~" +
		                    	cursor.getString(8) + "~" +  cursor.getString(9) + "~" +
		                    	cursor.getString(10);
		                    	
		                    	// Add delimiter
								strExportWish = strExportWish + "|";	
								// Unlike the book loop, nothing here catches per row, so one
								// failing row sends the whole export to the outer catch, and
								// nothing is uploaded.
								intCountWish += 1;
		            		} while (cursor.moveToNext());
		            	} 

		            	cursor.close();
	        		    wish.close();

						nameValuePairs.add(new BasicNameValuePair("guid", Android_ID));
	                    nameValuePairs.add(new BasicNameValuePair("version", Main.VERSION));
						nameValuePairs.add(new BasicNameValuePair("source", "android"));
						nameValuePairs.add(new BasicNameValuePair("count", Integer.toString(intCount)));
						nameValuePairs.add(new BasicNameValuePair("nickname", strName));
						nameValuePairs.add(new BasicNameValuePair("email", strEmail));						
						nameValuePairs.add(new BasicNameValuePair("wishcount", Integer.toString(intCountWish)));
						nameValuePairs.add(new BasicNameValuePair("wishexport", strExportWish));

						// The checkbox state is sent as "1" when checked and "0" otherwise.
						if (chkConfirm.isChecked()) { strConfirm = "1"; } else { strConfirm = "0"; }
						nameValuePairs.add(new BasicNameValuePair("confirm", strConfirm));						

						// Encodes every pair as a UTF-8 application/x-www-form-urlencoded body.
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

						// Execute HTTP Post Request; only a 200 answer means the server kept the books.
						StatusLine status = httpclient.execute(httppost).getStatusLine();
						bExported = status.getStatusCode() == HttpStatus.SC_OK;
						// The reason phrase is stored even on success, but it is only displayed
						// when bExported is false.
						strError = status.getReasonPhrase();

					} catch (ClientProtocolException e) {
						// Each catch clears bExported and keeps the exception text, which the
						// status view then shows after "Unable to export:".
						bExported = false;
						strError = e.toString();
					} catch (IOException e) {
						bExported = false;
						strError = e.toString();
					} catch(Exception e){
						bExported = false;
						strError = e.toString();
					}
					// Placed after the try and all its catches, so the UI is updated whether the
					// upload succeeded or threw an Exception.
					uiThreadCallback.post(runInUIThread);
				}
				}.start();
		}
	}

  	@Override
    protected void onResume() {
  		super.onResume();
  	}

  	/**
  	 * All four tabs share one listener, which tells them apart by view id.
  	 */
  	private void setListeners() {
    	findViewById(R.id.tab1).setOnClickListener(onClickListener);
		findViewById(R.id.tab2).setOnClickListener(onClickListener);
		findViewById(R.id.tab3).setOnClickListener(onClickListener);
		findViewById(R.id.tab4).setOnClickListener(onClickListener);
	}

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            // Home is opened with CLEAR_TOP, which returns to an existing Main by clearing the
            // screens above it; the other tabs are stacked on top of this screen.
            case R.id.tab1:
                Intent intent1 = new Intent(Backup.this, Main.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Backup.this.startActivity(intent1);
                break;

            case R.id.tab2:
                Intent intent2 = new Intent(Backup.this, Search.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Backup.this.startActivity(intent2);
                break;

            case R.id.tab3:
                Intent intent3 = new Intent(Backup.this, Dashboard.class);
                intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Backup.this.startActivity(intent3);
                break;

            case R.id.tab4:
                Intent intent4 = new Intent(Backup.this, Wishlist.class);
                intent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Backup.this.startActivity(intent4);
                break;
            }
        }
  	};

  	@Override
  	public boolean onCreateOptionsMenu(Menu menu) {
      	// The item ids 0, 1 and 2 given here are the cases handled in onOptionsItemSelected.
      	menu.add(0, 0, 0, "Home");
      	menu.add(0, 1, 0, "Settings");
      	menu.add(0, 2, 0, "Exit");
      	return true;
  	}

  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
      	// Handle item selection
      	switch (item.getItemId()) {
      		case 0:
          		Intent intentHome = new Intent(this, Main.class);
          		intentHome.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          		intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          		startActivity(intentHome);
          		return true;
      		case 1:
               	Intent intentSetup = new Intent(this, Settings.class);
               	intentSetup.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
               	startActivity(intentSetup);
               	return true;
      		// Returns to Main with the "mode" extra set to "exit", then closes this screen.
      		case 2:
              	Intent intent = new Intent(this, Main.class);
              	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              	intent.putExtra("mode", "exit");
              	startActivity(intent);
                finish();
              	return true;
          	default:
             	// Returning false leaves any other menu item to the default handling.
             	return false;
      	}
  	}

  	@Override
  	protected void onPause() {
    	super.onPause();

    	// Dismisses any dialog still showing when the screen pauses; runInUIThread's isShowing
    	// check means a later post does no harm.
    	if (myAlertDialog != null) {
        	if (myAlertDialog.isShowing()) {
        		try { myAlertDialog.dismiss(); } catch(Exception e) {}
    		}
        }

    	if (myProgressDialog != null) {
    		if (myProgressDialog.isShowing()) {
              	try { myProgressDialog.dismiss(); } catch(Exception e) {}
    		}
         }
  	}

	@Override 
	public void onDestroy(){
    	// Repeats the onPause cleanup before super.onDestroy, in case a dialog was shown again
    	// after the pause.
    	if (myAlertDialog != null) {
        	if (myAlertDialog.isShowing()) {
        		try { myAlertDialog.dismiss(); } catch(Exception e) {}
    		}
        }

    	if (myProgressDialog != null) {
    		if (myProgressDialog.isShowing()) {
              	try { myProgressDialog.dismiss(); } catch(Exception e) {}
    		}
         }
    	super.onDestroy();
	}
}
