/*
 * Builds a single HTML text of collection statistics and shows it in a label, along with a banner
 * ad. onCreate runs a fixed series of queries on a DbAdapter and a WishDb: counts, average rating,
 * loans, read counts, and breakdowns by category, format and location. Each result is appended to
 * one growing string. A breakdown gets its bold header only when at least one of its rows passed
 * the filters. Any exception inside that series stops the remaining queries and shows the text
 * built so far followed by the error. The tab bar and options menu navigate the same way as on the
 * other screens.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.text.DecimalFormat;

public class Stats extends Activity {
  private static final String TAG = Stats.class.getName();
  private AdView mAdView;
  private FirebaseAnalytics mFirebaseAnalytics;

  int randomAd = 1; 

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // requestWindowFeature has to run before setContentView, or the framework throws.
      requestWindowFeature(Window.FEATURE_NO_TITLE); //suppress title bar
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);
      mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
      setContentView(R.layout.stats);
      RelativeLayout baselayout = findViewById(R.id.baselayout);
      App.getTheme(this, baselayout);

      setListeners();

      // The ads SDK is initialized with the app id before the banner view loads its first request.
      MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
      mAdView = findViewById(R.id.adView);
      AdRequest adRequest = new AdRequest.Builder().build();
      mAdView.loadAd(adRequest);

      // retrieve stats from the database and display
      String stringStats = "";
      // Both the label and stringStats live outside the try, so the catch can still show the
      // sections built before a failure, followed by the error text.
      TextView stats = findViewById(R.id.lblStats);
      try{
      // One DbAdapter connection stays open across all the collection queries and is closed only
      // near the end of the try.
      DbAdapter dbHelper = new DbAdapter(this);
      dbHelper.open();   
      
      stringStats="";
      Cursor cursor = dbHelper.getCount();
      // Each row's first column is a count: 1 gives "1 book in your collection", while 0 or 3 give
      // "0 books" or "3 books". The collection line is added even when the count is zero.
      if (cursor.moveToFirst()) {
          do
          {
              int intCount = cursor.getInt(0);
              if (intCount == 1) {
            	  stringStats += intCount + " book in your collection";
              } else {
            	  stringStats += intCount + " books in your collection";
              }
          } while (cursor.moveToNext());
      }
      cursor.close();
      
      WishDb dbWishHelper = new WishDb(this);
      dbWishHelper.open();   

      // wish list count
      Cursor cursor2 = dbWishHelper.getCount();
      // Unlike the collection count, a wish list count of 0 adds nothing. Each appended line
      // starts with two <br/> tags, leaving a blank line under the text before it.
      if (cursor2.moveToFirst()) {
          do
          {
              int intCount = cursor2.getInt(0);
              if (intCount == 1) {
            	  stringStats += "<br/><br/>" + intCount + " book in your wish list";
              } else if (intCount > 1) {
            	  stringStats += "<br/><br/>" + intCount + " books in your wish list";
              }
          } while (cursor2.moveToNext());
      }
      cursor2.close();
      dbWishHelper.close();

      //average rating
      cursor = dbHelper.getAverage();
      if (cursor.moveToFirst()) {
          do
          {
        	  // The "#.00" pattern always prints two decimals but drops a zero integer part: 4.5
        	  // becomes "4.50" and 0.75 becomes ".75".
        	  float averageRating = cursor.getFloat(0);
			  DecimalFormat twoDForm = new DecimalFormat("#.00");
        	  stringStats += "<br/><br/>Average rating: " + twoDForm.format(averageRating) + " stars";
          } while (cursor.moveToNext());
      }
      cursor.close();
      
      // loaned displayed only if there are loaners in the database
      String stringBooks="";
      int intLoaned = 0;
      cursor = dbHelper.getLoaned();
      if (cursor.moveToFirst()) {
          do
          {
        	  // The loaner column is trimmed, and a row whose loaner is blank after trimming is
        	  // skipped. A null loaner would throw here and send control to the outer catch.
        	  String strBookName = cursor.getString(0);
              String strLoaner = cursor.getString(1).trim();
        	  if (!strLoaner.equals("")) {
            	  stringBooks += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + strBookName + " loaned to " + strLoaner;
        		  intLoaned++;  
        	  }            
          } while (cursor.moveToNext());
      }
      cursor.close();   
      // The header goes in only when at least one loan line was collected, and it is written
      // before those lines. For example, two loans give "2 books loaned out" followed by both
      // lines.
      if (!(stringBooks.equals(""))) {
        if (intLoaned == 1) {
        	stringStats = stringStats + 
              "<br/><br/><b>" + intLoaned + " book loaned out</b>";
        } else {
        	stringStats = stringStats +
              "<br/><br/><b>" + intLoaned + " books loaned out</b>";      	
        }
    	stringStats =  stringStats + stringBooks;
      }
      
      // Loop to get most read
      stringBooks="";
      cursor = dbHelper.getRead();
      if (cursor.moveToFirst()) {
          do
          {
        	  String strBookName = cursor.getString(0);
              int intRead = cursor.getInt(1);
              // Books read 0 times are left out; 1 gives "read 1 time" and 2 gives "read 2 times".
              // Lines appear in the order getRead returns its rows.
              if (intRead > 0) {
              	if (intRead == 1) {
                    stringBooks += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + strBookName + ": read " + intRead + " time";
              	} else {
                    stringBooks += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + strBookName + ": read " + intRead + " times";      		
              	}
              }
          } while (cursor.moveToNext());
      }      
      cursor.close();
      if (!(stringBooks.equals(""))) {
    	  stringStats = stringStats + 
              "<br/><br/><b>Most Read Books</b>";
    	  stringStats = stringStats + stringBooks;
      }
      
      // Loop to get categories
      String[] list = getResources().getStringArray(R.array.categories);
      stringBooks="";
      cursor = dbHelper.getTop();
      if (cursor.moveToFirst()) {
          do
          {
            int intCategory = cursor.getInt(0);
            int intCount = cursor.getInt(1);
            if (intCategory == 0) {
            	if (intCount == 1) {
              	  stringBooks += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Uncategorized: " + intCount + " book";
        	  } else {
        		  stringBooks += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Uncategorized: " + intCount + " books";      	  		
        	  }        	
            } else { 
            	if (intCount == 1) {
            		stringBooks += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + list[intCategory] + ": " + intCount + " book";
            	} else {
            		stringBooks += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + list[intCategory] + ": " + intCount + " books";
            	}
            }
          } while (cursor.moveToNext());
      }
      cursor.close();
      if (!(stringBooks.equals(""))) {
    	  stringStats = stringStats + 
              "<br/><br/><b>Books by Category</b>";
    	  stringStats = stringStats + stringBooks;
      }	
      
      // Loop to get average ratings by category
      stringBooks="";
      cursor = dbHelper.getCategoryAverage();
      // Rows with a zero average or with category 0 are left out. Here an out-of-range category is
      // caught per row and shown as "??", so one bad id does not stop the remaining sections.
      DecimalFormat twoDForm = new DecimalFormat("#.00");
      if (cursor.moveToFirst()) {
          do
          {
        	float averageRating = cursor.getFloat(0);
        	int intCategory = cursor.getInt(1);
        	if (averageRating > 0 && intCategory > 0) {
            try {
            	stringBooks += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + list[intCategory] + ": " + twoDForm.format(averageRating) + " stars";
 	          } catch (Exception e) {
            	stringBooks += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;??: " + twoDForm.format(averageRating) + " stars";
 	          }
        	}	         
          } while (cursor.moveToNext());
      }
      cursor.close();
      if (!(stringBooks.equals(""))) {
    	  stringStats = stringStats + 
              "<br/><br/><b>Average Rating by Category</b>";
    	  stringStats = stringStats + stringBooks;
      }	

      // Loop to get format breakdown
      String[] listFormat = getResources().getStringArray(R.array.formats);
      stringBooks="";
      cursor = dbHelper.getFormat();
      if (cursor.moveToFirst()) {
          do
          {
            int intFormat = cursor.getInt(0);
            int intCount = cursor.getInt(1);
            // Format 0 is labelled "Unspecified", -1 is skipped, and any other value indexes the
            // formats array, the same array behind the format spinner in Settings. An index past
            // its end throws to the outer catch.
            switch (intFormat) {
            case 0:
            	if (intCount == 1) {
              	  stringBooks += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Unspecified: " + intCount + " book";
        	  } else {
        		  stringBooks += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Unspecified: " + intCount + " books";      	  		
        	  } 
            	break; 
            case -1:
            	break;
            default:
            	if (intCount == 1) {
            		stringBooks += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + listFormat[intFormat] + ": " + intCount + " book";
            	} else {
            		stringBooks += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + listFormat[intFormat] + ": " + intCount + " books";
            	}
            }
          } while (cursor.moveToNext());
      }
      cursor.close();
      if (!(stringBooks.equals(""))) {
    	  stringStats = stringStats + 
              "<br/><br/><b>Books by Format</b>";
    	  stringStats = stringStats + stringBooks;
      }	

      // location breakdown
      stringBooks="";
      cursor = dbHelper.getLocation();
      if (cursor.moveToFirst()) {
          do
          {
        	// Rows with an empty location are skipped. A null location would throw on equals and
        	// reach the outer catch.
        	String strLocation = cursor.getString(0);
            int intCount = cursor.getInt(1);
            if (!(strLocation.equals(""))) {
            	if (intCount == 1) {
              	  stringBooks += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + strLocation + ": " + intCount + " book";
        	  } else {
        		  stringBooks += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + strLocation + ": " + intCount + " books";      	  		
        	  } 
            } 
          } while (cursor.moveToNext());
      }
      cursor.close();
      if (!(stringBooks.equals(""))) {
    	  stringStats = stringStats + 
              "<br/><br/><b>Books by Location</b>";
    	  stringStats = stringStats + stringBooks;
      }	
     
      // The html and body wrapper is added only on the success path. Html.fromHtml turns the
      // <br/>, <b> and &nbsp; markup into styled text, and book names, loaners and locations are
      // inserted into that markup as they are.
      dbHelper.close();
      stringStats = "<html><body>" + stringStats + "</body></html>";
      stats.setText(Html.fromHtml(stringStats));  
	  } catch (Exception e) {
		  stats.setText(Html.fromHtml(stringStats + "<br/><br/>Error loading stats: " + e.toString()));
	  }                                             
	        // keep the bottom of the scroll view clear of the tab bar
          Drawable TabDrawable = getResources().getDrawable(R.drawable.tab3off); 
          // The scroll view's bottom margin is set to the intrinsic pixel height of the tab3off
          // drawable. This runs after the try and catch, so it applies even when loading the stats
          // fails.
          int intTabHeight = TabDrawable.getIntrinsicHeight();
          ScrollView scroll = findViewById(R.id.scroll);
          ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scroll.getLayoutParams();
          params.setMargins(0,0,0, intTabHeight);    

          }

    /**
     * All four tab views share onClickListener, which picks the target screen from the clicked
     * view's id.
     */
    private void setListeners() {
      TextView btn = findViewById(R.id.tab1);
      btn.setOnClickListener(onClickListener);
      btn = findViewById(R.id.tab2);
      btn.setOnClickListener(onClickListener);
      btn = findViewById(R.id.tab3);
      btn.setOnClickListener(onClickListener);
      btn = findViewById(R.id.tab4);
      btn.setOnClickListener(onClickListener);
    }
    
 	/**
 	 * The item ids 0, 1 and 2 must match the cases in onOptionsItemSelected.
 	 */
 	@Override
  public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
	    return true;
	}

	/**
	 * "Home" and "Exit" both start Main with CLEAR_TOP, and "Exit" also passes "mode" = "exit" and
	 * finishes this screen. "Settings" is pushed on top of this one. Any unknown id returns false.
	 */
	@Override
  public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
      Intent intent;
	    switch (item.getItemId()) {	
		case 0:
            intent = new Intent(Stats.this, Main.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
	        return true;
		case 1:
            intent = new Intent(Stats.this, Settings.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
	        return true;
		case 2:
			intent = new Intent(Stats.this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("mode", "exit");
			startActivity(intent);
			finish();
	        return true;
	    default:
	        return false;
	    }
	}

    /**
     * Tab 1 returns to Main and clears the activities above it. Tabs 2 to 4 push Search, Dashboard
     * or Wishlist, none with an animation. tab4 is the last case, so leaving out its break has no
     * effect.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab1: {
                    Intent intent1 = new Intent(Stats.this, Main.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent1);
                    break;
                }
                case R.id.tab2: {
                    Intent intent1 = new Intent(Stats.this, Search.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent1);
                    break;
                }
                case R.id.tab3: {
                    Intent intent1 = new Intent(Stats.this, Dashboard.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent1);
                    break;
                }
    			case R.id.tab4: {
                    Intent intent1 = new Intent(Stats.this, Wishlist.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent1);
    			}
            }
        }
    };

}
