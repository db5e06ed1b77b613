/*
 * Shows the books stored in the local database as a list, filtered by the "type", "category",
 * "format" and "location" extras passed in the starting intent. fillData runs the matching query
 * and fills parallel lists of titles, detail lines, ratings, format icons and row IDs, then adds a
 * count header and binds IconicAdapter, which reads those lists by row position. Tapping a row
 * opens that book in ItemView, and fillData runs again when ItemView returns. Footer tabs and the
 * options menu move to the other screens.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class FilterPost extends ListActivity {		
	private static final String TAG = FilterPost.class.getName();
	private FirebaseAnalytics mFirebaseAnalytics;
	TextView selection;
	static boolean bMatch;
	/**
	 * Set true when the query returns no rows, so the adapter hides the rating bar on the
	 * placeholder row.
	 */
	private boolean bIntro = false;		
	String[] arrCategories;
	String[] arrFormats;
	/**
	 * matches, arrDetails, arrRatings and arrIcons are parallel: index i in each describes the
	 * same row; arrIDs matches them only when real rows exist, since the placeholder row gets no
	 * ID.
	 */
	ArrayList<String> matches;
	ArrayList<String> arrDetails;
	ArrayList<String> arrIDs;
	ArrayList<String> arrCompleted;
	ArrayList<Float> arrRatings;
	ArrayList<Integer> arrIcons;
	int intSort;
	//options passed in
	String strType = "category";		 //category,loaned,bylocation
	/**
	 * Kept as strings because they are passed straight to the queries; fillData parses them to
	 * ints only to build the header.
	 */
	private String category = "0";             //default=0 (----)
	private String format = "0";	          //default=0 (----)
	private String location = "";
	String strPassword;
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    Fabric.with(this, new Crashlytics());
	    Fabric.with(this, new Answers());
	    Crashlytics.setString("activity", TAG); 
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	    setContentView(R.layout.filterpost);
	    App.getListTheme(this, findViewById(R.id.baselayout));   //set bkgrnd color theme
		App.getListDivider(this, getListView());                                   //set list dividers
	    getListView().setDividerHeight(1);	
	    
	    matches = new ArrayList<String>();
		arrDetails = new ArrayList<String>();			
  		arrRatings = new ArrayList<Float>();
  		arrIcons = new ArrayList<Integer>();									 		
  		arrCategories = getResources().getStringArray(R.array.categories);
  		arrFormats = getResources().getStringArray(R.array.formats);
	    
  		Bundle extras = getIntent().getExtras(); 
  		// Each extra replaces its default only when present, so a missing key keeps the value set
  		// in the field declaration.
  		if(extras !=null){
  			 if (extras.getString("type")!=null){strType = extras.getString("type");}   //defaults to category, loaned, 
  			 if (extras.getString("format")!=null){format = extras.getString("format");}  //defaults to 0, format#
  			 if (extras.getString("category")!=null){category = extras.getString("category");}  //defaults to 0, category#.
  			 if (extras.getString("location")!=null){location = extras.getString("location");}  
		}
  		
  		fillData();  
  		
		setListeners();	
	    
		//set margin at end of fragment to height of footer, so footer tabs don't block data
		int marginTop2 =  getResources().getDrawable(R.drawable.tab3off).getIntrinsicHeight(); 
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) getListView().getLayoutParams();
		p.setMargins(0, 0, 0, marginTop2);  //left, top, right, bottom
	}	

	/**
	 * Rebuilds every row list from a fresh query, adds a placeholder row when nothing matches,
	 * sets the header text and installs a new adapter; it runs from onCreate and again after each
	 * return from ItemView.
	 */
	private void fillData(){   
		
		int intCount=0;
		matches.clear();
		arrDetails.clear();								
		arrRatings.clear();
		arrIcons.clear();
		// A new empty list each time; onListItemClick and the adapter treat an empty arrIDs as
		// "placeholder row only".
		arrIDs = new ArrayList<String>();		
		
		DbAdapter mDbHelper = new DbAdapter(this);
		mDbHelper.open();	
		
		Cursor mCursor;
		
		if (strType.equals("loaned")){
			mCursor = mDbHelper.getItemsLoaned();
		}else if (strType.equals("bylocation")){
			mCursor = mDbHelper.getItemsLocation(location);
		}else{
			// A category of "0" uses the format query even when format is also "0"; category "2"
			// with format "0" uses the category query, and both nonzero use the combined query.
			if (category.equals("0")){
				mCursor = mDbHelper.getItemsFormat(format);
			}else if (format.equals("0")){
				mCursor = mDbHelper.getItemsCategory(category);
			}else{
				mCursor = mDbHelper.getItemsCategoryFormat(category, format);		
			}	
		}			
		
		String strTitle;
		String strCategory;
		String strAuthor;
		String strLoaned;	
		float fltRating;		
		
		// Columns are read by index: 0 is the ID, 1 the title, 3 the category index, 4 the rating,
		// 7 the note, 8 the read count, 10 the loan name, 11 the author, 12 the format index and
		// 13 the location.
		if (mCursor.moveToFirst()) {
			do {
				strTitle = mCursor.getString(1);
				int intCategory = mCursor.getInt(3); 
				int intReadCount = mCursor.getInt(8);
				String strDetail = mCursor.getString(7);			
				fltRating = mCursor.getFloat(4);
				strLoaned = mCursor.getString(10);
				strAuthor = mCursor.getString(11);
				int intFormat = mCursor.getInt(12);
				String strLocation = mCursor.getString(13);
				String[] strCategories;								
				strCategories = getResources().getStringArray(R.array.categories);
				matches.add(strTitle);					
				arrRatings.add(Float.valueOf(fltRating));
				strCategory = "";						
				// The stored category number indexes the categories array directly, so it must lie
				// inside that array's range.
				if (!strCategories[intCategory].equals("")){
					strCategory = strCategories[intCategory] + ". ";						
				}
										
				if (strAuthor != null && !strAuthor.equals("")){
					strCategory = strCategory + "By " + strAuthor + ". ";
				}

				// A format of -1 adds no format text, but it is still stored as the row's icon
				// value and then gets the generic icon.
				if (intFormat !=-1){
					if (!arrFormats[intFormat].equals("")){
						strCategory = strCategory + arrFormats[intFormat] + ". ";
					}
				}
			
				if (strLoaned != null && !strLoaned.equals("")){
						strCategory = strCategory + "Loaned to " + strLoaned + ". ";
				}
				
				// The literal text "null" counts as no location, like null or empty.
				if (strLocation != null && !strLocation.equals("")
						&& !strLocation.equals("null") ){
					strCategory = strCategory + "Location: " + strLocation + ". ";
				}
				
				// -1 and 0 add nothing, 1 adds "Read 1 time.", and any other count, for example 3,
				// adds "Read 3 times. ".
				if (intReadCount !=-1){			
					if (intReadCount==1){
						strCategory = strCategory + "Read 1 time.";
					}else if (intReadCount!=0){
						strCategory = strCategory + "Read " + intReadCount + " times. ";						
					}
 				}
				// A note longer than 46 characters keeps its first 45, trimmed, plus "..", so a
				// 50-character note shows at most 47 characters; a note of exactly 46 stays whole.
				if (strDetail.length() > 46){
					strDetail = strDetail.substring(0, 45).trim() + "..";
				}
				// The note goes on its own line below the summary, or stands alone when the
				// summary is empty.
				if (!strDetail.equals("")){
					if (strCategory.equals("")){
						strCategory = strCategory + strDetail;
					}else{
						strCategory = strCategory + "\n" + strDetail; 
					}
				}
		
				arrDetails.add(strCategory);						
				// The raw format index is stored; the adapter maps 1 to 5 to their icons and
				// anything else to the generic list icon.
				arrIcons.add(Integer.valueOf(intFormat));   //set icon based on format value		
				arrIDs.add(mCursor.getString(0));
				intCount++;				
			} while (mCursor.moveToNext());			
		}
		mCursor.close();				
		mDbHelper.close();
		
		// The placeholder fills the four display lists but not arrIDs, which is how clicks and
		// icons recognise it.
		if (matches.size() == 0){
			bIntro = true;
			String strMessage;
			
			if (strType.equals("loaned")){
				strMessage = "No books loaned out";	
			}else if (strType.equals("bylocation")){
				strMessage = "No books at location: " + location;
			}else{	
				strMessage = "No books found matching this category/format";
			}							
			matches.add(strMessage);
			arrDetails.add("");
			arrRatings.add(Float.valueOf(0));
			arrIcons.add(Integer.valueOf(0));			
		}		

		TextView header;
		header = new TextView(this);
		header.setGravity(Gravity.CENTER);
		int intFormat=0;
		int intCat = 0;
		// If format fails to parse, both ints stay 0; if only category fails, intFormat keeps its
		// value, so format "3" with category "x" gives intFormat 3 and intCat 0.
		try{
			intFormat = Integer.parseInt(format.trim());
			intCat = Integer.parseInt(category.trim());
		}catch (NumberFormatException e) {
			Log.i("FilterPost", "NumberFormatException: " + e.getMessage());
		}
		String strHeadText = "";		
		if (strType.equals("loaned")){
			strHeadText = "Loaned";
		}else{
			if (strType.equals("bylocation")){
				if (location.equals("")){
					strHeadText = "Location=unspecified";
				}else{
					strHeadText = "Location=" + location;
				}
			}else{
				// Category 2 with format 0 gives "Category=" plus the third category name; with
				// both set, " Format=" and the format name follow.
				if (intCat !=0){
					strHeadText = strHeadText + "Category=" + arrCategories[intCat];
				}			
				if (intFormat !=0){
					strHeadText = strHeadText + " Format=" + arrFormats[intFormat];												
				}			
				if (intCat==0 && intFormat==0){
					strHeadText = "Unspecified category and format";						
				}									
			}
		}	
		// intCount counts only real rows, so the placeholder case reads ": 0 books".
		if (intCount==1){
			strHeadText = strHeadText + ": 1 book";
		}else{
			strHeadText = strHeadText + ": " + intCount + " books";	
		}
		header.setText(strHeadText);
		Resources res = getResources();
		header.setTextColor(res.getColor(R.color.gray));
		// The header is added once; a repeated fillData only sets the adapter again.
		try{
			if (getListView().getHeaderViewsCount() == 0){
				getListView().addHeaderView(header);
			}
		}catch (Exception e) {
		}
		// A new adapter is built on the same matches list object that fillData just refilled.
		setListAdapter(new IconicAdapter(this));	
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		String strId;
		// Position 0 is the header view, so data row i sits at position i+1; an empty arrIDs means
		// only the placeholder is shown and taps are ignored.
		if(arrIDs.size()== 0 || position==0){
			return; 
		}else{
			strId = arrIDs.get(position-1);
			// A row whose ID is a single space opens nothing.
			if (!strId.equals(" ")){
				long intId = Long.parseLong(strId);
				Intent intent = new Intent(this, ItemView.class);
				intent.putExtra("_id", intId);
				// The request code is 0; whatever ItemView returns, onActivityResult reloads the
				// list so changes made there show.
				startActivityForResult(intent, 0);
			}
		}
	}
	
	/**
	 * Gets positions counted from the first data row, with the header left out, so position
	 * indexes the parallel lists directly.
	 */
	class IconicAdapter extends ArrayAdapter<String> {
		Activity context;
		
		IconicAdapter(Activity context) {
			super(context, R.layout.row, matches);
			this.context=context;
		}
  		
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater=context.getLayoutInflater();
			View row=inflater.inflate(R.layout.row, null);
			TextView label = row.findViewById(R.id.label);
			TextView description = row.findViewById(R.id.details);
			RatingBar Ratingbar = row.findViewById(R.id.list_ratingbar);
			ImageView icon=row.findViewById(R.id.icon);
			
			// Only hides the bar on the row being built; the row's rating is still set below.
			if (bIntro){
				Ratingbar.setVisibility(View.INVISIBLE);								
			}			

			label.setText(matches.get(position));
			description.setText(arrDetails.get(position));			
			Ratingbar.setRating(arrRatings.get(position));				
	
			// An empty arrIDs means the only row is the placeholder, which gets a blank icon
			// instead of a format icon.
			if (arrIDs.size() == 0){
				icon.setImageResource(R.drawable.blank);
			}else if (arrIcons.get(position) == 1){
				icon.setImageResource(R.drawable.list_icon1);	
			}else if (arrIcons.get(position) == 2){
				icon.setImageResource(R.drawable.list_icon2);	
			}else if (arrIcons.get(position) == 3){
				icon.setImageResource(R.drawable.list_icon3);	
			}else if (arrIcons.get(position) == 4){
				icon.setImageResource(R.drawable.list_icon4);	
			}else if (arrIcons.get(position) == 5){
				icon.setImageResource(R.drawable.list_icon5);	
			}else if (arrIcons.get(position) == 6){
				icon.setImageResource(R.drawable.list);	
			}else{
				icon.setImageResource(R.drawable.list);
			}			
			return(row);
		}
	}
	
  /**
   * All four tabs share one listener, which picks the target screen from the clicked view's ID.
   */
  private void setListeners(){  //set onClickListeners for the footer tabs
  	TextView tab1 = findViewById(R.id.tab1);
  	tab1.setOnClickListener(onClickListener);
  	TextView tab2 = findViewById(R.id.tab2);
  	tab2.setOnClickListener(onClickListener);
  	TextView tab3 = findViewById(R.id.tab3);
  	tab3.setOnClickListener(onClickListener);
  	TextView tab4 = findViewById(R.id.tab4);
  	tab4.setOnClickListener(onClickListener);  	
  }
  
  private OnClickListener onClickListener=new OnClickListener () {   //run appropriate code for the tab clicked
	    public void onClick(View v) {		      	
	    	Intent intent;
	      switch(v.getId()) {	      
		      // Home uses CLEAR_TOP, so an existing Main in the task is brought forward and the
		      // activities above it, including this one, are closed; the other tabs start their
		      // screen on top of this one.
		      case R.id.tab1:
					intent = new Intent(FilterPost.this, Main.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			      	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		        //clear top activity
					startActivity(intent);
	        break;
	        case R.id.tab2:
			    intent = new Intent(FilterPost.this, Search.class);		    
			    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    startActivity(intent);	        				      	
	        break;    
	        case R.id.tab3:
				intent = new Intent(FilterPost.this, Dashboard.class);	    				
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);	      
	        break;   
	        case R.id.tab4:
				intent = new Intent(FilterPost.this, Wishlist.class);	    				
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);				
	        break;       
	      }
	 }
  };
	
  @Override   //add menu system
  public boolean onCreateOptionsMenu(Menu menu) {
  	// The item IDs 0, 1 and 2 are the cases handled in onOptionsItemSelected.
  	menu.add(0, 0, 0, "Home"); 
  	menu.add(0, 1, 0, "Settings");
  	menu.add(0, 2, 0, "Exit");
  	return true;
  }

  @Override  //switch app depending on menu option selected.
  public boolean onOptionsItemSelected(MenuItem item) {
  	Intent intent;
  	
  	switch (item.getItemId()) {
  		case 0:
	  		intent = new Intent(this, Main.class);
	  		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	      	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  			startActivity(intent);
  			return true;
		case 1:
			intent = new Intent(this, Settings.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
    		return true;    
		// Starts Main with CLEAR_TOP and a "mode" extra of "exit", then finishes this activity as
		// well.
		case 2:
			intent = new Intent(this, Main.class);
	      	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	      	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      	intent.putExtra("mode", "exit");
			startActivity(intent);
			finish();
			return true;
  	}
  	// Returning false for any other ID leaves the item to the default menu handling.
  	return false;
  }	
  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode,data);
	        fillData();
	}	
	
}
