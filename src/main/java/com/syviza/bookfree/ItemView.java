/*
 * Shows one book record from DbAdapter and lets the user step through the list, bump the read
 * count, or open the editor. onCreate takes the row id from saved state or intent extras, then
 * populateFields fills the title, rating bar, detail text and footer, and picks a cover source.
 * populateFields also creates mDbHelper, so it has to run before getPrevNext and plusOne, which
 * reuse that helper. getPrevNext finds the neighbouring ids in the user's sort order; the arrow
 * taps and horizontal flings each start a new ItemView with one of them. Returning from ItemEdit
 * with RESULT_OK reloads the fields.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ItemView extends Activity {

    private ScrollView scroller;
    private static final String TAG = ItemView.class.getName();

    /**
     * A fling is ignored if it drifts more than 200 px vertically. It must also move over 120 px
     * horizontally at more than 200 px/s.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 200;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

  private RatingBar view_ratingbar;

  private DbAdapter mDbHelper;
  private Long mRowId;
  /**
   * Read count of the shown record, copied from the "read" column by populateFields; plusOne
   * treats -1 as 0.
   */
  private int qty = 0;
  private String strBarcode = "";
  /**
   * Written by the background thread in showThumbnail and read later on the UI thread by the
   * posted runnable.
   */
  private Bitmap bm = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AdView mAdView;

  /**
   * Ids of the neighbouring records, filled by getPrevNext; 0 means no neighbour has been found
   * yet.
   */
  private long mPrev = 0;
  private long mNext = 0;

    @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

      requestWindowFeature(Window.FEATURE_NO_TITLE);

      Fabric.with(this, new Crashlytics());
      Fabric.with(this, new Answers());
      Crashlytics.setString("activity", TAG);

      mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    setContentView(R.layout.item_view);

      App.getTheme(this, findViewById(R.id.baselayout));

    setListeners();

    view_ratingbar = findViewById(R.id.view_ratingbar);

      scroller = findViewById(R.id.ScrollView01);
      // The touch listener returns whatever the detector reports. onFling always reports false, so
      // the scroll view can still scroll on a fling.
      final GestureDetector gestureDetector = new GestureDetector(this, new MyGestureDetector());
      scroller.setOnTouchListener(new View.OnTouchListener() {
          public boolean onTouch(View v, MotionEvent event) {
              return gestureDetector.onTouchEvent(event);
          }
      });

    // Saved state wins over the launch intent. Bundle.getLong returns 0 for a missing key, so an
    // extras bundle without "_id" gives 0, not null.
    mRowId = (savedInstanceState == null) ? null :
        savedInstanceState.getLong("_id");

    if (mRowId == null) {
      Bundle extras = getIntent().getExtras();
      mRowId = extras != null ? extras.getLong("_id")
                              : null;
    }

    // Besides filling the views, this constructs mDbHelper, which later calls in onCreate depend
    // on.
    populateFields();
      ImageView edit = findViewById(R.id.edit);
      ImageView plus = findViewById(R.id.plus);
      TextView view_title = findViewById(R.id.view_title);
      ImageView thumbnail = findViewById(R.id.thumbnail);

      edit.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              editNote();
          }
      });
      plus.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              plusOne();
          }
      });

      view_title.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              editNote();
          }
      });
      thumbnail.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              editNote();
          }
      });

      // Must follow populateFields because it opens mDbHelper.
      getPrevNext();

      ImageView left_arrow = findViewById(R.id.left_arrow);
      ImageView right_arrow = findViewById(R.id.right_arrow);
      // Each arrow starts a new ItemView on top of this one without finishing it, so Back walks
      // back through every record viewed.
      left_arrow.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              Intent intent = new Intent();
              intent.setClass(getBaseContext(), ItemView.class);
              intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              intent.putExtra("_id", mPrev);
              startActivity(intent);
          }
      });

      right_arrow.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              Intent intent = new Intent();
              intent.setClass(getBaseContext(), ItemView.class);
              intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              intent.putExtra("_id", mNext);
              startActivity(intent);
          }
      });

      MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

      mAdView = findViewById(R.id.adView);
      AdRequest adRequest = new AdRequest.Builder().build();
      mAdView.loadAd(adRequest);

  }

  /**
   * Example: a count of 3 is stored as 4, and -1 is first reset to 0 and stored as 1. The activity
   * finishes even if the update throws.
   */
  private void plusOne() {
      try {
          if (qty == -1) {qty = 0;}
          mDbHelper.open();
          mDbHelper.updateQty(mRowId, 1 + qty);
          mDbHelper.close();
      }
      catch (Exception e) {
          Log.e(TAG, "plusOne error"+e.getMessage());
      }

      finish();
  }

  /**
   * Walks the sorted id list once and records the ids on either side of mRowId, wrapping at both
   * ends. Example with ids 5, 9, 12 and mRowId 9: row 9 sets mPrev to 5, then row 12 sets mNext to
   * 12. An empty cursor leaves both at 0.
   */
  private void getPrevNext() {
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
      // The "sort" preference, default 0, is passed straight through so the neighbours match the
      // list order.
      int sortPref = settings.getInt("sort", 0);

      mDbHelper.open();
      Cursor cursor = mDbHelper.getItemsSorted(sortPref);

      long lastId = 0;
      long firstId = 0;

      if (cursor.moveToFirst()) {
          //iterate
          do {
              // Column 0 of the sorted cursor is taken as the row id here and at the end of the
              // loop.
              long currentId = cursor.getLong(0);
              if (firstId == 0) {firstId = currentId;}

              // This check runs before mPrev is set for the current row, so it fires on the row
              // after mRowId and not on mRowId itself.
              if (mPrev != 0 && mNext == 0) {mNext = currentId;}

              // Covers mRowId being the first row: mPrev stays 0 there, so the line above never
              // fires and the next id is taken here instead.
              if (lastId == mRowId && mNext == 0) {mNext = currentId;}

              if (currentId == mRowId) {mPrev = lastId;}

              lastId = cursor.getLong(0);

          } while (cursor.moveToNext());


      }

      // Wrap around: the last record's next is the first id, and the first record's previous is
      // the last id seen.
      if (mNext == 0){mNext = firstId;}
      if (mPrev == 0){mPrev = lastId;}

      cursor.close();
      mDbHelper.close();

  }
  
  /**
   * Downloads the barcode's thumbnail on a worker thread and then posts a runnable to show it. The
   * Handler binds to the calling thread's looper, so this has to be called on the UI thread.
   */
  private void showThumbnail() {
	    final Handler uiThreadCallback = new Handler();
	    final Runnable uiHideControlsCallback = new Runnable() {
	    	@Override
	    	public void run() {
	    		try {
    	    			ImageView mImage;
	    	            mImage = findViewById(R.id.thumbnail);
	                    mImage.setVisibility(View.VISIBLE);
	    	            mImage.setImageBitmap(bm);
	    		    	} catch (Exception e){/*probably a bad bitmap, no image*/}
			    	}
	    	};
	    	
	      Thread bmThread = new Thread()
	      {
	          @Override
	          public void run()
	          {
	              try
	              {
		        		  String strURL = "http://bookthumbs.example/book/thumbs/"+strBarcode+".jpg";
		        		  URL url = new URL(strURL);
		        		  URLConnection conn = url.openConnection();
		        		  conn.connect();
		        		  InputStream is = conn.getInputStream();
		        		  BufferedInputStream bis = new BufferedInputStream(is, 8192);
		        		  bm = BitmapFactory.decodeStream(bis);
		        		  bis.close();
		        		  is.close();
	               }
	              catch (MalformedURLException me) {Log.i("ItemEdit","malformedexception="+me.getMessage());}
	              catch (IOException ie) {Log.i("ItemEdit","ioexception="+ie.getMessage());}
	              // Posted whether or not the download worked, so the runnable may show null or an
	              // earlier bitmap; its own try swallows any display error.
	              uiThreadCallback.post(uiHideControlsCallback);
	          } 
	      }; 
	      bmThread.start(); 
	    
  }

  /**
   * The result comes back in onActivityResult under ACTIVITY_EDIT, which triggers a reload of the
   * fields.
   */
  private void editNote() {
      Intent intent = new Intent(this, ItemEdit.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      intent.putExtra("_id", mRowId);
      startActivityForResult(intent, ACTIVITY_EDIT);
  }

  private static final int ACTIVITY_EDIT=3;

  /**
   * Nothing happens when mRowId is null. If the cursor has several rows, each row rewrites the
   * same views, so the last row's values end up on screen.
   */
  private void populateFields() {
    if (mRowId != null) {
        try {
      mDbHelper = new DbAdapter(this);
      mDbHelper.open();
      TextView view_title = findViewById(R.id.view_title);
      TextView view_main = findViewById(R.id.view_main);
      TextView view_footer = findViewById(R.id.view_footer);
      
      String[] sCategory = getResources().getStringArray(R.array.categories);
      String[] sFormat = getResources().getStringArray(R.array.formats);

      Cursor note = mDbHelper.fetchNote(mRowId);
      if (note.moveToFirst()) {
        String title = "";
        String strAll = "";
        do {
          //dont' assume it's just one line
          String name = note.getString(note.getColumnIndexOrThrow("name"));
          int category = note.getInt(note.getColumnIndexOrThrow("category"));
          int qty = note.getInt(note.getColumnIndexOrThrow("read"));
          float rating = note.getFloat(note.getColumnIndexOrThrow("rating"));
          String strNote = (note.getString(note.getColumnIndexOrThrow("note")));
          strBarcode = (note.getString(note.getColumnIndexOrThrow("barcode")));
          String loaned = note.getString(note.getColumnIndexOrThrow("loaned"));
          String author = note.getString(note.getColumnIndexOrThrow("author"));
          int format = note.getInt(note.getColumnIndexOrThrow("int1"));
          String strLocation = note.getString(note.getColumnIndexOrThrow("text1"));
          String cover = note.getString(note.getColumnIndexOrThrow("text2"));

          // The local qty shadows the field, so the field is set explicitly for plusOne.
          this.qty = qty;

            // Cover priority: a stored cover URI (not empty and not the text "null"), then the
            // barcode image, then a plain background chosen by orientation.
            if (cover != null && !cover.equals("") && !cover.equals("null")) {
                showDirectCover(cover);
            }
            else if (strBarcode != null && !strBarcode.equals("")) {
                showRemoteImage(strBarcode);
            } else {
                LinearLayout itemViewLayout = findViewById(R.id.item_view_main);
                Configuration config = getResources().getConfiguration();
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    itemViewLayout.setBackgroundResource(R.drawable.background);
                } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    itemViewLayout.setBackgroundResource(R.drawable.blank);
                }
            }

            // Both columns hold seconds; they are multiplied by 1000 below because Calendar
            // expects milliseconds.
            long date_last_update = note.getInt(note.getColumnIndexOrThrow("last_update"));
            long date_created = note.getInt(note.getColumnIndexOrThrow("date_created"));

            title += name;
          if (author != null && !author.equals("")) {
            strAll += "\nBy "+author;
            name += ","+author;
          }
          // A category index outside the array throws here and is ignored, so the category line is
          // just left out.
          try {
            if (!sCategory[category].equals("")) {
              strAll += "\nCategory: "+sCategory[category];
              //append the category name for censoring
              name += ","+sCategory[category];
            }
          }
          catch (Exception e) {/*ignore this error, out of bounds exception*/}
          // Example: name "A - B" with author "C" becomes "A - B,C", then "a - b,c", then "a,b,c".
          name = name.toLowerCase(Locale.getDefault()).trim().replaceAll(" - ", ",");
          //censor
          name = AdMediator.doCensor(name).trim();

          // 1 gives "Read 1 time" and 3 gives "Read 3 times"; zero or negative counts add no line.
          if (qty > 0) {
            if (qty == 1) {
            strAll += "\nRead 1 time";
            }
            else {
            strAll += "\nRead "+qty+" times";
            }
          }

          if (loaned != null && !loaned.equals("")) {
            strAll += "\nLoaned to: "+loaned;
          }

          // Format index 0 adds no line. Unlike the category, an index past the array is not
          // caught locally, so it reaches the outer catch and shows the error toast.
          if (format > 0) {
            strAll += "\nFormat: "+sFormat[format];
          }
          if (strBarcode != null && !strBarcode.trim().equals("")) {
          strAll += "\nISBN/Barcode: "+strBarcode;
          }
            if (strLocation != null &&
                    !strLocation.equals("") &&
                    !strLocation.equals("null")) {
                strAll += "\nLocation: " + strLocation;
            }

          if (!strNote.equals("")) {
            strAll += "\n\n"+strNote;
          }
            // The footer starts as a bare rule line. A creation time replaces it, and an update
            // time is appended below.
            String timeStamp = "_________________________________________\n";
            if (date_created > 0) {
                SimpleDateFormat simpleFormat = new SimpleDateFormat("MMM d, yyyy h:mma", Locale.US);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(date_created * 1000);
                timeStamp = "_________________________________________\nCreated on " + simpleFormat.format(calendar.getTime());
            }
            if (date_last_update > 0) {
                SimpleDateFormat simpleFormat = new SimpleDateFormat("MMM d, yyyy h:mma", Locale.US);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(date_last_update * 1000);
                timeStamp += "\nLast updated "+simpleFormat.format(calendar.getTime());
            }

          view_title.setText(title); //title
          
          //rating
          view_ratingbar.setRating(rating);
          
          view_main.setText(strAll); //main area
          view_footer.setText(timeStamp); //timestamp bottom
          
        } while (note.moveToNext());
      }
      note.close();
      mDbHelper.close();
        }
        catch (Exception e) {
            Toast toast = Toast.makeText(this, "Error loading Book", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
            Log.e(TAG, "error="+e.getMessage());
        }
    }
  }

    /**
     * All four tabs share one listener that switches on the view id. The field is initialised
     * during construction, so it is already set when onCreate calls this.
     */
    private void setListeners() {
        TextView tab1 = findViewById(R.id.tab1);  //home
        tab1.setOnClickListener(onClickListener);
        TextView tab2 = findViewById(R.id.tab2);  //search
        tab2.setOnClickListener(onClickListener);
        TextView tab3 = findViewById(R.id.tab3);
        tab3.setOnClickListener(onClickListener);
        TextView tab4 = findViewById(R.id.tab4);  //wishlist
        tab4.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.tab1:
                    intent = new Intent(ItemView.this, Main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // CLEAR_TOP removes the activities above an existing Main instead of stacking
                    // another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                case R.id.tab2:
                    intent = new Intent(ItemView.this, Search.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    break;
                case R.id.tab3:
                    intent = new Intent(ItemView.this, Dashboard.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    break;
                case R.id.tab4:
                    intent = new Intent(ItemView.this, Wishlist.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
  public boolean onCreateOptionsMenu(Menu menu) {
            // Item ids 0, 1 and 2 are the values switched on in onOptionsItemSelected.
            menu.add(0, 0, 0, "Home");
            menu.add(0, 1, 0, "Settings");
            menu.add(0, 2, 0, "Exit");
	    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
          // Exit goes back to Main with CLEAR_TOP and a "mode" extra of "exit", then finishes this
          // activity.
          case 2:
              Intent deleteIntent = new Intent(this, Main.class);
              deleteIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              deleteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              deleteIntent.putExtra("mode", "exit");
              startActivity(deleteIntent);
              finish();

              return (true);
          case 0:
              Intent homeIntent = new Intent(this, Main.class);
              homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(homeIntent);
              return (true);
          case 1:
              Intent settingsIntent = new Intent(this, Settings.class);
              settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              startActivity(settingsIntent);
              return (true);
      }

      // Ids other than 0, 1 and 2 are reported as not handled.
      return false;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode,
                                  Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
      if (requestCode == ACTIVITY_EDIT && resultCode == RESULT_OK) {
          //edit done
          populateFields();
      }
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Stored under the same "_id" key that onCreate reads back from savedInstanceState.
      outState.putLong("_id", mRowId);
  }

    /**
     * Loads the barcode thumbnail through Fresco. The listener hides the view when loading fails
     * or the final image is one pixel tall or less, so such images count as no cover.
     */
    private void showRemoteImage(String strBarcode) {

        try {
            // The literal text "null" is treated as no barcode, as it is for the other text
            // columns.
            if (strBarcode == null || strBarcode.equals("") || strBarcode.equals("null")) {return;}

            String image_url = "http://bookthumbs.example/book/thumbs/"+strBarcode+".jpg";
            final SimpleDraweeView thumbnail = findViewById(R.id.thumbnail);

            ControllerListener listener = new BaseControllerListener<ImageInfo>() {

                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {


                    if (imageInfo.getHeight() <= 1) {
                        thumbnail.setVisibility(View.GONE);
                    }
                    else {
                        thumbnail.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    thumbnail.setVisibility(View.GONE);
                }
            };

            Uri uri = Uri.parse(image_url);
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setControllerListener(listener)
                    .build();
            thumbnail.setController(controller);

        }
        catch (Exception e){

            Log.e(TAG, "error loading local image:"+e.getMessage());
        }



    }

    /**
     * The stored cover string is used as the image URI directly, and the view is made visible
     * before loading finishes.
     */
    private void showDirectCover(String cover) {

        try {
            final SimpleDraweeView thumbnail = findViewById(R.id.thumbnail);
            thumbnail.setImageURI(Uri.parse(cover));
            thumbnail.setVisibility(View.VISIBLE);
        }
        catch (Exception e){

            Log.e(TAG, "error loading image:"+e.getMessage());
        }



    }
  
  /**
   * Maps horizontal flings on the scroll view to the same navigation as the arrows.
   */
  class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          try {
              // Mostly vertical gestures are rejected first, so ordinary scrolling never counts as
              // a swipe.
              if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                  return false;
              }
              // right to left swipe
              if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                  Intent intent = new Intent();
                  intent.setClass(getBaseContext(), ItemView.class);
                  intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                  intent.putExtra("_id", mNext);
                  startActivity(intent);

              } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                  Intent intent = new Intent();
                  intent.setClass(getBaseContext(), ItemView.class);
                  intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                  intent.putExtra("_id", mPrev);
                  startActivity(intent);
              }
          } catch (Exception e) {
          }
          // Returns false even after starting an activity, and the empty catch drops any failure,
          // including missing start events.
          return false;
      }

  }
  
}
