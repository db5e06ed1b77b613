/*
 * Lets a user find backups of their book and wish list data on a server by name and email, then
 * restore one into the local databases or delete it. startImport checks and saves the name and
 * email, then fetchBackups asks the server for a JSON list and shows it; each row's restore or
 * delete button reaches mButtonListener with the backup id as the view tag. restoreBackup
 * downloads the chosen backup on a background thread, merges its records into DbAdapter and WishDb
 * by last-update time, and posts a result Runnable back to the UI thread. The counters, flags and
 * response buffer are shared between restoreBackup, its thread and that Runnable, and mName and
 * mEmail must be set by startImport before any row button is used.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen holding the restore form, a backup list and a bottom tab bar; the last alert shown is
 * kept in myAlertDialog so the lifecycle methods can dismiss it.
 */
public class Restore extends Activity {
	private static final String TAG = "Restore";
	private EditText txtName;
	private EditText txtEmail;
	private TextView txtNote;
	private ProgressBar progress;
	private DbAdapter mDbHelper;
	private SharedPreferences prefs;
	/**
	 * mName and mEmail are copied from the text fields only in startImport, so later restore and
	 * delete calls use the values from the last press of the import button, not whatever is in the
	 * fields now.
	 */
	private String mName;
	private String mEmail;
	
	ProgressDialog myProgressDialog;
	String strBody;
	/**
	 * Set true at the start of each check or restore and cleared on any failure; restoreBackup's
	 * thread writes it and the posted Runnable reads it to choose the success or failure toast.
	 */
	boolean bSuccess = false;
	DbAdapter db = new DbAdapter(this);
    /**
     * Holds the most recently created alert so onPause and onDestroy can dismiss it if it is still
     * showing.
     */
    private AlertDialog myAlertDialog=null;
    private String Android_ID="";
    private final Context mContext = this;
    /**
     * Book and wish list records added or updated by the current restore; reset in restoreBackup
     * and shown in the result toast.
     */
    private int intCount = 0;
    private int intCountWish = 0;
    /**
     * Accumulates the raw restore response line by line, with the line breaks dropped, before it
     * is URL-decoded.
     */
    private String strPassed = "";
    /**
     * Guards the parse step in restoreBackup's thread so the import block runs at most once after
     * each reset of the flag.
     */
    private boolean bClicked = false;

   
	   /**
	    * Bottom tab bar: the first tab returns to Main with CLEAR_TOP so activities above an
	    * existing Main are closed, while the other tabs start their screens on top of this one;
	    * all skip the transition animation.
	    */
	   private View.OnClickListener onClickListener = new View.OnClickListener() {
	    	public void onClick(View v) {
	            switch (v.getId()) {
	            case R.id.tab1:
	    			Intent in0 = new Intent(Restore.this,com.syviza.bookfree.Main.class);
	    			in0.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    			in0.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			Restore.this.startActivity(in0);	
	                break;
	            case R.id.tab2:
	    			Intent in2 = new Intent(Restore.this,com.syviza.bookfree.Search.class);
	    			in2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    			Restore.this.startActivity(in2);	
	                break;
	            case R.id.tab3:
	    			Intent in3 = new Intent(Restore.this,com.syviza.bookfree.Dashboard.class);
	    			in3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    			Restore.this.startActivity(in3);	
	                break;
	            case R.id.tab4:
	    			Intent in4 = new Intent(Restore.this,com.syviza.bookfree.Wishlist.class);
	    			in4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    			Restore.this.startActivity(in4);	
	                break;
	            }
	        }
	    };
		
	    /**
	     * Shared by the restore and delete buttons of every list row; the view's tag is passed on
	     * as the backup id, so each row button needs a tag set or getTag().toString() throws.
	     */
	    private View.OnClickListener mButtonListener = new View.OnClickListener() {
	        public void onClick(View v) {
	        	String strTag = v.getTag().toString();
	            if (v.getId() == R.id.restore){
	            	restoreBackup(mName,mEmail,strTag);
	            }else if (v.getId() == R.id.delete){
	            	confirmDelete(strTag);
	            }
	        }
	    }; 	
	
    /**
     * Sets up crash reporting and the theme, then prefills the name and email fields from the
     * saved "nickname" and "email" preferences, which default to empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity","Restore");
		setContentView(R.layout.restore);
        RelativeLayout baseLayout = findViewById(R.id.baselayout);
        App.getTheme(this,baseLayout);
        
        mDbHelper = new DbAdapter(this);     
        txtName = findViewById(R.id.import_name);
        txtEmail = findViewById(R.id.import_email);
        progress=findViewById(R.id.progressBar1);
        txtNote = findViewById(R.id.note);

    	// Reads the app-wide default preferences, the same store startImport writes to.
    	prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	String strName = prefs.getString("nickname", "");
    	String strEmail = prefs.getString("email", "");
    	txtName.setText(strName);
    	txtEmail.setText(strEmail);
        
    	txtName.setText(strName);
        Button importButton = findViewById(R.id.import_send);
        importButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {      
            	startImport();
            }
    	});
        setListeners();
    	
    }
    
    
    /**
     * Validates in order: an empty name shows one dialog and the email is not checked; with a
     * name, an empty email shows the other dialog. Only when both are non-empty are they saved and
     * the list fetched; whitespace-only input counts as non-empty.
     */
    private void startImport(){
    		mName = txtName.getText().toString();
    		mEmail = txtEmail.getText().toString();
    		strBody = "";
    		bSuccess = true;
			if (mName.equals("")){
    			bSuccess = false;
    			try{
    				myAlertDialog = new AlertDialog.Builder(Restore.this).create();
    				myAlertDialog.setIcon(R.drawable.dialog);
    				myAlertDialog.setTitle("Restore Books");
    				myAlertDialog.setMessage("Please enter a Name");
    				myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which){
    						if (myAlertDialog.isShowing()){
    							myAlertDialog.dismiss();
    						}
    					}
    				});
    				myAlertDialog.show();
    			}catch(Exception e){Log.i("ItemEdit", e.getMessage());}    				

			}
			if (bSuccess){
    			if (mEmail.equals("")){
        			bSuccess = false;
        			try{
        				myAlertDialog = new AlertDialog.Builder(Restore.this).create();
        				myAlertDialog.setIcon(R.drawable.dialog);
        				myAlertDialog.setTitle("Restore Books");
        				myAlertDialog.setMessage("Please enter the email address you specified when exporting");
        				myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which){
        						if (myAlertDialog.isShowing()){
        							try{myAlertDialog.dismiss();}catch(Exception e){}
        						}
        					}
        				});
        				myAlertDialog.show();
        			}catch(Exception e){Log.i("ItemEdit", e.getMessage());}    				
    			}
			}
			if (bSuccess){
    	    	// commit writes the preferences synchronously, so the next launch prefills what
    	    	// was entered here.
    	    	SharedPreferences.Editor ed = prefs.edit();
	    	    ed.putString("nickname", mName);
	    	    ed.putString("email", mEmail);
	    	    ed.commit();	
	    	    // Hides an earlier "no backups" or network message before the new request starts.
	    	    txtNote.setVisibility(View.GONE);
	   		    fetchBackups(txtName.getText().toString(),txtEmail.getText().toString());				
			}			
    }
    
	@Override
	protected void onResume() {
		super.onResume();
	}   
	
	/**
	 * Wires the four tab views to the shared tab listener; called from onCreate after
	 * setContentView so the views exist.
	 */
	private void setListeners() {
        TextView tab1 = findViewById(R.id.tab1); 
        tab1.setOnClickListener(onClickListener);
        TextView tab2 = findViewById(R.id.tab2); 
        tab2.setOnClickListener(onClickListener);
        TextView tab3 = findViewById(R.id.tab3); 
        tab3.setOnClickListener(onClickListener);
        TextView tab4 = findViewById(R.id.tab4); 
        tab4.setOnClickListener(onClickListener);
	}

	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {

	 	// Item ids 0 to 2 here must match the cases in onOptionsItemSelected.
	 	menu.add(0, 0, 0, "Home");
	    menu.add(0, 1, 0, "Settings");
	    menu.add(0, 2, 0, "Exit");
	     
	    return true;
	  }
	    
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	  switch (item.getItemId()) 
	  {
	    case 0:
		   Intent in = new Intent(Restore.this,com.syviza.bookfree.Main.class);
	       in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	       in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	       startActivity(in);  
	       return true;
	    case 1:
		   Intent intent = new Intent(Restore.this,com.syviza.bookfree.Settings.class);
		   intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	       startActivity(intent);  
	       return true;  
	    // Exit passes mode=exit to Main through CLEAR_TOP and finishes this screen; what Main does
	    // with the extra is decided in Main.
	    case 2:
	  	   Intent inexit = new Intent(Restore.this,com.syviza.bookfree.Main.class);
	       inexit.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	       inexit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	       inexit.putExtra("mode", "exit");
	       startActivity(inexit);  
	       finish();
	       return true;	       
	  }

	  return false;
	 }
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // A dialog left showing when its activity goes away leaks its window, so any open alert is
	    // dismissed here; errors from dismiss are ignored.
	    if ((myAlertDialog !=null)){
	    	if (myAlertDialog.isShowing()){
	    		try{myAlertDialog.dismiss();}catch(Exception e){}
	    	}			    	
	    }			
	}

	@Override
	public void onDestroy() {
	    // Same dismissal as onPause, done before super.onDestroy while the window still exists.
	    if ((myAlertDialog !=null)){
	    	if (myAlertDialog.isShowing()){
	    		try{myAlertDialog.dismiss();}catch(Exception e){}
	    	}			    	
	    }			
		super.onDestroy();
	}	
	
    /**
     * Clears the current list and shows the progress bar, then sends a GET with the device id, app
     * version and URL-encoded name and email through the app's shared request queue. The response
     * is expected to be a JSON array of objects with id, date_created, count and wishcount.
     */
    private void fetchBackups(String name,String email){
    	progress.setVisibility(View.VISIBLE); 	
    	ListView listv = findViewById(R.id.listv);  
    	listv.setAdapter(null);		
		try{
		   // If the secure device id cannot be read, the literal "id_not_found" is sent as the key
		   // instead.
		   Android_ID = android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID); 
		}catch(Exception error){
		   Android_ID="id_not_found"; 	
		}   		    	
		// encode the name and email for the url
		String strName;
		try {
			strName = URLEncoder.encode(name,"utf-8");
		} catch (Exception e) {
			strName = name;
		}
		String strEmail;
		try {
			strEmail = URLEncoder.encode(email,"utf-8");
		} catch (Exception e) {
			strEmail = email;
		}
		String strUrl = "https://bookapp.example/book/a103/restore?key=" + Android_ID + "&version=" + Main.VERSION +"&nickname=" + strName + "&email=" + strEmail;
		
		
		// Final copies so the response listener can quote the searched name and email in the
		// empty-result note.
		final String finalName = name;
		final String finalEmail = email;
		// get the list of backups from the server
		final StringRequest reader = new StringRequest(Request.Method.GET, strUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String result) {
			  progress.setVisibility(View.GONE);		
			  try{
				JSONArray jsonArray = new JSONArray(result);
				ArrayList<String> backup_ids = new ArrayList<String>();
				ArrayList<String> details = new ArrayList<String>();
				if (jsonArray.length() == 0){
					// no backups found
					txtNote.setVisibility(View.VISIBLE);
					txtNote.setText("No backups found with name=" + finalName + " and email=" + finalEmail);
				} else {
					// display a list of backups
					for (int i = 0; i < jsonArray.length(); i++) {
					   // A missing key or wrong type throws into the catch below: the whole list
					   // is dropped, the progress bar is already hidden and only a log line is
					   // written.
					   JSONObject json = (JSONObject) jsonArray.get(i);
					   int id = json.getInt("id");
					   String date_created = json.getString("date_created");
					   int count = json.getInt("count");
					   int wishcount = json.getInt("wishcount");
					   String strID = Integer.toString(id);
					   backup_ids.add(strID);
					   // Example: count 12 and wishcount 3 give "12 books and 3 wishlist books
					   // backed up on " followed by date_created as the server sent it.
					   details.add((count + " books and " + wishcount + " wishlist books backed up on " + date_created));   
					}			
					// backup_ids and details are index-aligned, one entry per JSON object, in
					// server order.
					RestoreAdapter myadapter = new RestoreAdapter(mContext, backup_ids , details,mButtonListener);
					ListView listv = findViewById(R.id.listv);  
					listv.setAdapter(myadapter);
				}	
			  }catch(Exception e){
				  Log.e(TAG,"problem parsing json from get backups" + e.getMessage());
			  }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Any Volley failure, including an HTTP error status, is shown to the user as a
				// network problem.
				Log.e(TAG,"error getting profile"+error.getMessage());
				VolleyLog.e(TAG, "Error: " + error.getMessage());
				progress.setVisibility(View.GONE);
				txtNote.setText("Unable to connect to network");
				txtNote.setVisibility(View.VISIBLE);
			}
		}) {
		};
		// The tag names this request in the app's queue.
		App.getInstance().addToRequestQueue(reader,"fetch_backups");
	   
    }
    
    /**
     * Builds the restore URL for the given backup id, then downloads and imports on a plain thread
     * so network and database work stay off the UI thread; the outcome is reported by mUpdate on
     * the UI thread.
     */
    private void restoreBackup(String name,String email,String id){
    	progress.setVisibility(View.VISIBLE); 	
    	// Each restore starts afresh, so one tried again after a failure imports and counts anew.
    	strPassed = "";
    	intCount = 0;
    	intCountWish = 0;
    	bClicked = false;
    	bSuccess = true;
    	
		try{
		   Android_ID = android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID); 
		}catch(Exception error){
		   Android_ID="id_not_found"; 	
		}   		    	
		String strName = name;
		try{
			strName = URLEncoder.encode(name,"utf-8");
		}catch(Exception e){}
		String strEmail = email;
		try{
			strEmail = URLEncoder.encode(email,"utf-8");
		}catch(Exception e){}
		String strUrl = "https://bookapp.example/book/a103/restore?key=" + Android_ID + "&version=" + Main.VERSION +"&nickname=" + strName + "&email=" + strEmail + "&mode=restore&restore_id=" + id;

    	
    	
	    // Created here on the calling UI thread, so posts from the worker thread run mUpdate on
	    // the UI thread, where toasts and startActivity belong.
	    Handler mHandler;
        mHandler = new Handler();    	
		final String restoreUrl = strUrl;
		final Runnable mUpdate = new Runnable() {
			public void run() {
				if (bSuccess) {
					// Example: intCount 1 and intCountWish 3 give "Imported 1 book\n3 wish list
					// books\n".
					String strMessage = "Imported " + intCount;
					if (intCount == 1) {
						strMessage = strMessage + " book\n";
					} else {
						strMessage = strMessage + " books\n";
					}
					if (intCountWish == 1) {
						strMessage = strMessage + intCountWish
								+ " wish list book\n";
					} else {
						strMessage = strMessage + intCountWish
								+ " wish list books\n";
					}
					final Toast toast = Toast.makeText(mContext, strMessage,
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, (toast.getXOffset() / 2),
							toast.getYOffset());
					toast.show();
					// On success the user is sent back to Main with CLEAR_TOP and the WithinApp
					// extra, which closes this screen if Main is below it in the task.
					Intent intent = new Intent(mContext, Main.class);
					intent.putExtra("WithinApp", "true");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(intent);
				} else {
					// On failure the user stays here with the list still shown and can pick a
					// backup again.
					progress.setVisibility(View.GONE);
					final Toast toast = Toast.makeText(mContext,
						"Unable to import.\nPlease email info@bookapp.example for assistance.",Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, (toast.getXOffset() / 2),
							(toast.getYOffset() / 2));
					toast.show();
				}

			}
		};

		new Thread() {
			@Override
			public void run() {
				try {
					// Any connection or read error is logged and clears bSuccess, but the parse
					// step below still runs on whatever text was read.
					URL url = new URL(restoreUrl);
					BufferedReader in = new BufferedReader(
							new InputStreamReader(url.openStream()), 4096);
					String sResponse;
					while ((sResponse = in.readLine()) != null) {
						strPassed = strPassed + sResponse;
					}
					in.close();
				} catch (Exception e) {
					Log.e("Restore", "error:"+ e.toString());
					bSuccess = false;
                }
				// A malformed percent sequence makes decode throw and the undecoded text is used;
				// decode also turns every '+' into a space.
				String decoded_Response = strPassed;
				try {
					decoded_Response = URLDecoder.decode(strPassed, "UTF-8");
				} catch (Exception e) {
					Log.e("Restore", "decoding error" + "");
				}
				String strData = decoded_Response;
				if (bClicked == false) {
					// The response holds the books section, then optionally the wish list section
					// after the separator; limit -1 keeps empty trailing sections. An empty
					// response gives one empty section, every record fails the field-count check,
					// nothing is imported, and the toast depends only on bSuccess.
					String strLines[] = strData.split(
							"<==================>", -1);
					try {
						// Records are separated by '|', which must be escaped because split takes
						// a regular expression.
						String strBooks[] = strLines[0].split("\\|");
						mDbHelper.open();
						for (int j = 0; j < strBooks.length; j++) {
							// Limit -1 keeps trailing empty fields, so "a~b~~" splits into four
							// fields instead of two; a book record needs at least 11 fields
							// (indices 0 to 10), and index 0 is not read.
							String strFields[] = strBooks[j].split("~", -1);
							if (strFields.length >= 11) {
								// Unparsable numbers fall back to -1 and the record is still
								// imported: index 3 category, 4 rating, 5 date created, 6 last
								// update, 8 read (logged as quantity).
								int intCategory = -1;
								try {
									intCategory = Integer.parseInt(strFields[3].trim());
								} catch (Exception e) {
									Log.i("createNote category", e.toString());
								}
								float decRating = -1;
								try {
									decRating = Float.parseFloat(strFields[4].trim());
								} catch (Exception e) {
									Log.i("createNote rating", e.toString());
								}		    
								int intDateCreated = -1;
								try {
									intDateCreated = Integer.parseInt(strFields[5].trim());
								} catch (Exception e) {
									Log.i("createNote date_created",e.toString());
								}
								int intDateLastUpdate = -1;
								try {
									intDateLastUpdate = Integer.parseInt(strFields[6].trim());
								} catch (Exception e) {
									Log.i("createNote last_update",e.toString());
								}
								int intRead = -1;
								try {
									intRead = Integer.parseInt(strFields[8].trim());
								} catch (Exception e) {
									Log.i("createNote quantity",e.toString());
								}
								try {
									String Title;
									String strPuid;
									// Index 1 title, 2 the id matched against local rows, 7 note,
									// 9 barcode, 10 loaned.
									if (strFields[1] != null) {
										Title = strFields[1];
									} else {
										Title = "";
									}
									if (strFields[2] != null) {
										strPuid = strFields[2];
									} else {
										strPuid = "";
									}

									String strNote;
									if (strFields[7] != null) {
										strNote = strFields[7].trim();
									} else {
										strNote = "";
									}
									String strBarcode;
									if (strFields[9] != null) {
										strBarcode = strFields[9].trim();
									} else {
										strBarcode = "";
									}

									String strLoaned;
									if (strFields[10] != null) {
										strLoaned = strFields[10].trim();
									} else {
										strLoaned = "";
									}

									// optional trailing fields
									String strAuthor;
									// A record with only 11 fields gets an empty author, location
									// and cover URL and format 0; a bad format number also leaves
									// 0.
									if (strFields.length >= 12 && strFields[11] != null) {
										strAuthor = strFields[11].trim();
									} else {
										strAuthor = "";
									}
									int intFormat = 0;
									if (strFields.length >= 13 && strFields[12] != null) {
										try {
											intFormat = Integer.parseInt(strFields[12].trim());
										} catch (Exception e) {}
									}
									String strLocation;
									if (strFields.length >= 14 && strFields[13] != null) {
										strLocation = strFields[13].trim();
									} else {
										strLocation = "";
									}
									String strCoverUrl;
									if (strFields.length >= 15 && strFields[14] != null) {
										strCoverUrl = strFields[14].trim();
									} else {
										strCoverUrl = "";
									}

									// check last_update

									int intlastUpdate = mDbHelper.lastUpdated(strPuid);
									// A lastUpdated result of 0 is treated as not stored yet and
									// creates a row; otherwise the row is updated only when the
									// backup is newer. Example: local 100 and backup 120 updates
									// and counts; backup 90 or 100 is skipped and not counted.
									if (intlastUpdate == 0) {
										mDbHelper.createNote(Title, strPuid,
												intCategory, decRating,
												intDateCreated,
												intDateLastUpdate, strNote,
												intRead, strBarcode, strLoaned, strAuthor, intFormat,
												strLocation, strCoverUrl);
										intCount = intCount + 1;
									} else {
										if (intDateLastUpdate > intlastUpdate) {
											mDbHelper.updateNote(strPuid,
													intDateLastUpdate, Title,
													intCategory, decRating,
													strNote, intRead, strBarcode, strLoaned, strAuthor,
													intFormat, strLocation, strCoverUrl);
											intCount = intCount + 1;
										}
									}
								} catch (Exception e) {
									// A failure in one record is logged and the loop goes on with
									// the next record.
									Log.e("ImportWeb Main", e.toString());
								}
							}

						}
						// Books are written and their database closed before the wish list
						// database is opened.
						mDbHelper.close();
						
						// The wish list section is optional; without the separator only books are
						// restored.
						if (strLines.length > 1) {
							String strBooksWish[] = strLines[1].split("\\|");
							WishDb db = new WishDb(mContext);
							db.open();
							Cursor cWishlist = db.getCount();
							cWishlist.close();
							for (int jj = 0; jj < strBooksWish.length; jj++) {
								String strFields[] = strBooksWish[jj].split("~", -1);
								// Wish list records use a shorter layout: index 1 title, 2 id, 3
								// category, 4 rating, 5 created, 6 last update, 7 note, 8 barcode,
								// 9 author and an optional 10 cover URL. Parse failures for 3 to 6
								// fall back to -1.
								if (strFields.length >= 4) {
									int intCategory = -1;
									try {
										intCategory = Integer.parseInt(strFields[3].trim());
									} catch (Exception e) {
										Log.i("createNote category",e.toString());
									}
									float decRating = -1;
									try {
										decRating = Float.parseFloat(strFields[4].trim());
									} catch (Exception e) {
										Log.i("createNote rating",e.toString());
									}		    
									int intDateCreated = -1;
									try {
										intDateCreated = Integer.parseInt(strFields[5].trim());
									} catch (Exception e) {
										Log.i("createNote date_created",e.toString());
									}
									int intDateLastUpdate = -1;
									try {
										intDateLastUpdate = Integer.parseInt(strFields[6].trim());
									} catch (Exception e) {
										Log.i("createNote last_update",e.toString());
									}
									try {
										String Title;
										String strPuid;
										if (strFields[1] != null) {
											Title = strFields[1];
										} else {
											Title = "";
										}
										if (strFields[2] != null) {
											strPuid = strFields[2];
										} else {
											strPuid = "";
										}

										String strNote;
										if (strFields[7] != null) {
											strNote = strFields[7].trim();
										} else {
											strNote = "";
										}
										String strBarcode;
										if (strFields[8] != null) {
											strBarcode = strFields[8].trim();
										} else {
											strBarcode = "";
										}
										
										String strAuthor;
										if (strFields[9] != null) {
											strAuthor = strFields[9].trim();
										} else {
											strAuthor = "";
										}

										String strCoverUrl;
										if (strFields.length > 10 && strFields[10] != null) {
											strCoverUrl = strFields[10].trim();
										} else {
											strCoverUrl = "";
										}
										
										//check last_update
				
										int intlastUpdate = db.lastUpdated(strPuid);
										// Same merge rule as books: a new id is created, an
										// existing one is replaced only by a strictly newer
										// last-update value, and only those records are counted.
										if (intlastUpdate == 0){
											db.createNote(Title, strPuid, intCategory, decRating,intDateCreated, intDateLastUpdate,strNote,strBarcode,strAuthor,strCoverUrl);
											intCountWish = intCountWish + 1;
										} else {
											if (intDateLastUpdate > intlastUpdate){
												db.updateNote(strPuid, intDateLastUpdate,Title, intCategory, decRating,strNote,strBarcode,strAuthor,strCoverUrl);
												intCountWish = intCountWish + 1; 
											}
										}
									} catch (Exception e) {
										Log.e("ImportWeb", e.toString());
									}
								}
							}
							db.close();
						}
					} catch (Exception e) {
						// An exception escaping the record loops, for example from opening a
						// database, marks the whole restore failed even if some records were
						// already written.
						bSuccess = false;
					}
					bClicked = true;
				}
				// Posting happens after success or failure alike, so the UI gets one result per
				// restore.
				mHandler.post(mUpdate);
				
			}
		}.start();
    	
    }
    
    /**
     * Sends a GET with mode=delete and the backup id; any successful response, whatever its body,
     * is shown as a deletion and the list is fetched again with mName and mEmail.
     */
    private void deleteBackup(String name,String email,String id){
    	progress.setVisibility(View.VISIBLE); 	
    	
		try{
		   Android_ID = android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID); 
		}catch(Exception error){
		   Android_ID="id_not_found"; 	
		}   		    	
		String strName = name;
		try{
			strName = URLEncoder.encode(name,"utf-8");
		}catch(Exception e){}
		String strEmail = email;
		try{
			strEmail = URLEncoder.encode(email,"utf-8");
		}catch(Exception e){}
		String strUrl = "https://bookapp.example/book/a103/restore?key=" + Android_ID + "&version=" + Main.VERSION +"&nickname=" + strName + "&email=" + strEmail + "&mode=delete&delete_id=" + id;

		final StringRequest reader = new StringRequest(Request.Method.GET, strUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String result) {
			  progress.setVisibility(View.GONE);		
			  try{
				  progress.setVisibility(View.GONE);
				  // The note stays visible during the refetch because fetchBackups does not hide
				  // it; an empty result then replaces it with the "no backups" text.
				  txtNote.setText("Backup has been deleted");
				  txtNote.setVisibility(View.VISIBLE);
				  fetchBackups(mName,mEmail);
			  }catch(Exception e){
				  Log.e(TAG,"problem deleting a backup " + e.getMessage());
			  }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG,"error getting profile"+error.getMessage());
				VolleyLog.e(TAG, "Error: " + error.getMessage());
				progress.setVisibility(View.GONE);
				txtNote.setText("Unable to connect to network");
				txtNote.setVisibility(View.VISIBLE);
			}
		}) {
		};
		App.getInstance().addToRequestQueue(reader,"delete_backup");
	    	
    }
    
    /**
     * Asks before deleting: only OK calls deleteBackup with the captured id, and Cancel does
     * nothing beyond the dialog closing itself. The dialog is stored in myAlertDialog so the
     * lifecycle methods can dismiss it.
     */
    private void confirmDelete(String id){
    	    try{
				final String finalTag = id;
				myAlertDialog = new AlertDialog.Builder(Restore.this).create();
				myAlertDialog.setIcon(R.drawable.dialog);
				myAlertDialog.setTitle("Confirm Delete");
				myAlertDialog.setMessage("Are you sure you want to delete this backup?");
				myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						deleteBackup(mName,mEmail,finalTag);
						}
					});
				myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
					}
				});
				myAlertDialog.show();
			}catch(Exception e){Log.e(TAG, e.getMessage());}
    }

}
