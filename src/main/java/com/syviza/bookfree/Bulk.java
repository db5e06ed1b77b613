/*
 * Lets the user add many books in a row by scanning their barcodes. Each scan result arrives in
 * onActivityResult, which shows a progress dialog and starts a background thread that fetches the
 * book server's reply for the barcode into strReturn. The thread then posts a Runnable back to the
 * UI thread through a Handler created there. That Runnable reads the reply: a not-found reply
 * reveals a manual name field and Add button, and a title/author reply is saved unless the barcode
 * is already stored. The scan button's listener is swapped as the screen changes state, and the
 * header shows running counts of added and skipped books.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class Bulk extends Activity {

	// for Fabric support
	private final static String TAG = Bulk.class.getName();

	// Firebase Analytics
	private FirebaseAnalytics mFirebaseAnalytics;
	
	Button btnDone; 
	Button btnScan;
	Button btnAdd;
	TextView lblName;
	TextView txtHeader;
	EditText txtName;
	TextView txtLog;
	ScrollView scroller;
	
	/**
	 * Contents of the latest scan, used for the server query and the duplicate check, and saved
	 * with each new note. The manual Add path also saves it, so it must still hold the barcode
	 * that came back as not found.
	 */
	private String upc="";
	
	private ProgressDialog myProgressDialog = null;
	/**
	 * Written by the background thread and read on the UI thread after the post. It holds either
	 * the server's lines, each followed by "\n", or one of the markers "notfound", "nonetwork" or
	 * "error".
	 */
	private String strReturn = "";
	private String strAuthor = "";
	private String strTitle = "";
	/**
	 * Counters for this activity instance only; both are shown in the header after every add or
	 * skip.
	 */
	private int intAdded = 0;
	private int intSkipped = 0;
	/**
	 * Book format read from the "format" preference in onCreate, defaulting to 0, and stored with
	 * every note this screen creates.
	 */
	private int intFormat = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Enable Crashlytics
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);

		// Obtain the FirebaseAnalytics instance
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		
		setContentView(R.layout.bulk);
		
		App.getTheme(this, findViewById(R.id.baselayout));
		

		// One adapter for the whole activity; every use below wraps its work in open() and
		// close().
		mDbHelper = new DbAdapter(this);

		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		intFormat = settings.getInt("format", 0);
		
		btnScan = findViewById(R.id.btn_scan);
		btnDone = findViewById(R.id.btn_done);
		btnAdd = findViewById(R.id.btn_add);
		txtLog = findViewById(R.id.txt_log);
		txtHeader = findViewById(R.id.header);
		scroller = findViewById(R.id.scroll);
		
		lblName = findViewById(R.id.lbl_name);
		txtName = findViewById(R.id.txt_name);
		
		// Manual add after a not-found lookup: stores the typed name as the title, with an empty
		// author and the barcode from the last scan, without a duplicate check. It then hides the
		// manual entry widgets again.
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	            String strName = txtName.getText().toString();

		        mDbHelper.open();
				String strTag = UUID.randomUUID().toString();  
				mDbHelper.createNote(strName, strTag, 0, 0, "", -1, upc, "", "", intFormat, "", "");
		        mDbHelper.close();
		        txtLog.append("\nSuccessfully added: " + strName + "\n");
		        intAdded++;
		        txtHeader.setText("Books added: "+intAdded+"  Books skipped: "+intSkipped);
		        scrollDown();
		        btnAdd.setVisibility(View.INVISIBLE);
		        lblName.setVisibility(View.INVISIBLE);
		        txtName.setVisibility(View.INVISIBLE);
		        txtName.setText("");
		        btnScan.setText("Scan Another");
				// The not-found branch rebound the scan button to skip-and-scan. This puts it back
				// to a plain scan so that the next press does not count a skip.
				btnScan.setOnClickListener(new View.OnClickListener() {
			         public void onClick(View v) {
				 		try {
				 		        IntentIntegrator ii = new IntentIntegrator(Bulk.this);
					 			// Restricts the scan intent to the ZXing Barcode Scanner app. Any
					 			// exception while starting it is reported in a toast instead of
					 			// crashing the screen.
					 			ii.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
					 			ii.initiateScan();
	
				 		} catch (Exception e) {
				 			Toast t = Toast.makeText(Bulk.this, "Error loading Barcode Scanner", Toast.LENGTH_LONG);
				 			// Centres the toast and halves its default offsets.
				 			t.setGravity(Gravity.CENTER, t.getXOffset() / 2, t.getYOffset() / 2);
			 				t.show();
				 		}
			         }
			    });
			}
		});


		// Initial scan action, used until a lookup result replaces it.
		btnScan.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
		 		try {
		 		        IntentIntegrator ii = new IntentIntegrator(Bulk.this);
			 			ii.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
			 			ii.initiateScan();

		 		} catch (Exception e) {
		 			Toast t = Toast.makeText(Bulk.this, "Error loading Barcode Scanner", Toast.LENGTH_LONG);
		 			t.setGravity(Gravity.CENTER, t.getXOffset() / 2, t.getYOffset() / 2);
	 				t.show();
		 		}
	         }
	    });
		
		btnDone.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	 				Intent intent1 = new Intent(Bulk.this,Main.class);
	 				// CLEAR_TOP returns to an existing Main instance and removes the activities
	 				// above it, including this one.
	 				intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 				startActivity(intent1);
	         }
	    });

	}

	DbAdapter mDbHelper;
	
	
	/**
	 * Handles only the scanner's request code. A cancelled scan does nothing, and the screen keeps
	 * its current state.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
	    // barcode scanner result
	    if (requestCode == IntentIntegrator.REQUEST_CODE) {
	    		if (resultCode != RESULT_CANCELED) {
	    			IntentResult sr = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	    			if (sr != null) {
	        			upc = sr.getContents();
	    	            myProgressDialog = new ProgressDialog(Bulk.this);
	    	            myProgressDialog.setIcon(R.drawable.barcode);
	    	            myProgressDialog.setTitle("Looking up barcode");
	    	            myProgressDialog.setMessage("Contacting Book Server...");
	    	            // Showing is wrapped so that a failure to show the dialog does not stop
	    	            // the lookup.
	    	            try {
	    	            	myProgressDialog.show();
	    	            } catch ( Exception e ) {
	    	            }
	    	            
	    	            // Need handler for callbacks to the UI thread
	    	            final Handler uiThreadCallback = new Handler();

	    	            // Create runnable for posting
	    	            final Runnable runInUIThread = new Runnable() {
	    	            	public void run() {
	    	            		if ((myProgressDialog != null) && (myProgressDialog.isShowing())) {
	    	            			try {
	    	            				myProgressDialog.dismiss();
	    	            			} catch (Exception e) {}
	    	            		}
	    	            		
	    	            		// Removes the trailing "\n" that the reader loop adds, so that the
	    	            		// marker comparisons match. For example, "notfound\n" becomes
	    	            		// "notfound".
	    	            		strReturn = strReturn.trim();
	    	            		if (strReturn.equals("notfound")) {
	    	            			txtLog.append("\nBook not found"); scrollDown();
							        btnAdd.setVisibility(View.VISIBLE);
							        lblName.setVisibility(View.VISIBLE);
							        txtName.setVisibility(View.VISIBLE);
							        
							 		// While the manual entry is shown, the scan button counts a
							 		// skip, hides the entry widgets and starts a new scan.
							 		btnScan.setText("Skip & Scan New");
							 		btnScan.setOnClickListener(new View.OnClickListener() {
							         public void onClick(View v) {
							     		txtLog.append("\nSkipped\n"); scrollDown();
			        		        	intSkipped++;
			        		        	txtHeader.setText("Books added: "+intAdded+"  Books skipped: "+intSkipped);
			        		        	btnAdd.setVisibility(View.INVISIBLE);
			        		        	lblName.setVisibility(View.INVISIBLE);
			        		        	txtName.setVisibility(View.INVISIBLE);
			        		        	txtName.setText("");
			        		        	IntentIntegrator ii2 = new IntentIntegrator(Bulk.this);
			        		 			ii2.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
			        		 			ii2.initiateScan();
							         }
							    	});

	    	            		} else if (strReturn.equals("nonetwork")) {
	    	            				// For the network and error markers nothing is saved and
	    	            				// neither counter changes. The scan button keeps whatever
	    	            				// listener it had.
	    	            				txtLog.append("\nUnable to connect to book server\n"); scrollDown();
	    	            					
	    	            		} else if (strReturn.equals("error")) {
		    	            			txtLog.append("\nError looking up barcode\n");
	        		 		 			scrollDown();
	    	            		} else {
	    			        		// only add if the barcode is new
	    	    	            	try {
	    	                			
	                    				// A reply with a line break after its first character is
	                    				// split into a title (first line) and an author (second
	                    				// line). For example, "Dune\nFrank Herbert\n" trims to
	                    				// "Dune\nFrank Herbert", which gives the title Dune and
	                    				// the author Frank Herbert. A single-line reply becomes
	                    				// the title, and the author stays empty.
	                    				if (strReturn.indexOf("\n") > 0) {
	                    					String[] s = strReturn.split("\n");
	                    					if (s != null) {
		                    					if (s.length > 1) {
		                    						if (s[0] != null) strTitle = s[0];
		    										if (s[1] != null) strAuthor = s[1];
		                    						txtLog.append("\nBook found: "+strTitle);
		                    						txtLog.append("\n   Author: "+strAuthor);
		                    					} else {
		                    						txtLog.append("\nBook found: "+strReturn);
		                    						strTitle = strReturn;
		                    					}
	                    					} else {
	                    						txtLog.append("\nBook found: "+strReturn);
	                    						strTitle = strReturn;
	                    					}
	                    				} else {
	                    					txtLog.append("\nBook found: "+strReturn);
	                    					strTitle = strReturn;
	                    				}

	                    				// this is where we check for barcode
		        		        		mDbHelper.open();
		        		 		 		
		        		 		 		// Column 0 of each row is read as a count. Every row above
		        		 		 		// zero marks the barcode as found and adds one skip.
		        		 		 		Cursor c = mDbHelper.getCountBarcode(upc);
		        		 		 		boolean blnFound = false;
		        		 		 		if (c.moveToFirst()) {
		        		 		 		     do {
		        		 		 		    	 if (c.getInt(0) > 0) {
		        		 		 		    		 blnFound = true;
		        	    			        		 txtLog.append("\nNOT ADDED. This book is already in your collection.\n");
		        			        		 		 scrollDown();
		        			        		 		 intSkipped++;
		        			        		 		 txtHeader.setText("Books added: "+intAdded+"  Books skipped: "+intSkipped);
		        		 		 		    	 }
		        		 		 		     } while (c.moveToNext());
		        		 		 		}
		        		 		 		c.close();
		        		        		mDbHelper.close();
	                    				
	                    				// Only barcodes not already stored are saved, together
	                    				// with the parsed title and author.
	                    				if (!blnFound) {  
	        		        	            mDbHelper.open();
	        		        				String strTag = UUID.randomUUID().toString();  //have to generate a unique tag
	                    					mDbHelper.createNote(strTitle, strTag, 0, 0, "", -1, upc, "", strAuthor, intFormat, "", "");
	        		 		 		    	mDbHelper.close();
	        			        			txtLog.append("\nSuccessfully added\n"); 
	        		        				intAdded++;
	        			        			txtHeader.setText("Books added: "+intAdded+"  Books skipped: "+intSkipped);
	        			        			scrollDown();
	                    				}
	                    				// Cleared so that the next lookup cannot inherit this
	                    				// book's title or author.
	                    				strTitle = "";
	                    				strAuthor = "";
	                    		 		btnScan.setText("Scan Another");
	                    		 		btnScan.setOnClickListener(new View.OnClickListener() {
	                    			         public void onClick(View v) {
	                    			     		IntentIntegrator ii2 = new IntentIntegrator(Bulk.this);
	                    	        		 			ii2.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
	                    	        		 			ii2.initiateScan();
	                    			         }
	                    			    });
	    	            	} catch (Exception e) {
	    	            		// Any failure while parsing the reply or using the database ends
	    	            		// here and sets the reply to the error marker.
	    	            		strReturn = "error";
	    	            	}
	        		        }			
	    	            	}
	    	            };

	    	            // Call web service in background thread
	    	            new Thread() {
	    	                // Network I/O runs off the UI thread. The Runnable is posted whether
	    	                // the fetch succeeded or failed, so the dialog is always dismissed.
	    	                public void run() {

	    	                	try {
	    	    	            	// The query carries the app version and the scanned code.
	    	    	            	URL u = new URL("http://books.example/book/a103/barcode?v="+Main.VERSION+"&code="+upc);
	    	    	            	BufferedReader in1 = new BufferedReader(new InputStreamReader(u.openStream()), 1024);
	    	    	            	strReturn = "";
	    	    	            	String inputLine1;
	    	    	            	while ((inputLine1 = in1.readLine()) != null) 
	    	    	            		strReturn = strReturn+inputLine1+"\n";
	    	    	            	in1.close();

	    	    	            } catch (MalformedURLException me) {
	    	    	            	Log.i("ItemEdit", "malformedexception="+me.getMessage());
	    		        			strReturn = "error";
	    	    	            } catch (IOException ioe) {
	    	    	            	Log.i("ItemEdit", "ioexception="+ioe.getMessage());
	    		        			strReturn = "nonetwork";
	    	    	            }

	    	                    // Interact with UI
	    	                    uiThreadCallback.post(runInUIThread);
	    	                }
	    	            }.start();
	    	            

			        // Runs on the UI thread right after the thread starts, without waiting for the
			        // lookup. It is skipped when the scan returned no contents.
			        if (upc != null) txtLog.append("\nScanned bar code: "+upc);
	    			}
	    		}        
	    }
	}
	
	/**
	 * Posting defers fullScroll until pending layout is done, so the text just appended to the log
	 * is included in the scroll.
	 */
	void scrollDown() {
	    scroller.post(new Runnable() {        
	        public void run() {
	            scroller.fullScroll(ScrollView.FOCUS_DOWN);
	        }
	    });
	}
	
    /**
     * The item ids 0, 1 and 2 are the cases matched in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0,0,0,"Home");
        menu.add(0,1,0,"Settings");
        menu.add(0,2,0,"Exit");
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case 0:
 				Intent intent1 = new Intent(Bulk.this,Main.class);
 				intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
 				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 				startActivity(intent1);
 			return true;
        case 1:
			// Settings opens on top of this screen, which stays in the back stack.
			Intent i = new Intent(Bulk.this,Settings.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
            return true;
        case 2:
         				// Exit returns to Main with the extra "mode"="exit" and finishes this
         				// activity.
         				intent1 = new Intent(Bulk.this,Main.class);
         				intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
         				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         				intent1.putExtra("mode", "exit");
         				startActivity(intent1);
 						finish();
            return true;
        default:
            // Unknown ids return false so that other menu handling can run.
            return false;
        }
    }
    

}
