/*
 * Shows a settings screen where the user picks a sort order and a book format from two spinners
 * and one of seven background themes from a row of toggle buttons. onCreate loads the stored
 * "sort" and "format" spinner positions from the default SharedPreferences and wires every
 * control. The theme toggles form one single-choice group that previews a gradient on the root
 * layout, and all but the first open a dialog about the full version. The save button hands
 * control to saveState, which writes both spinner positions, and then returns to Main. The four
 * tab views and the options menu move to the other screens.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class Settings extends Activity {
	private static final String TAG = Settings.class.getName();
	/**
	 * The seven toggles act as one single-choice group: each click handler clears all of them
	 * through clearRankButtons before checking its own, so at most one stays on.
	 */
	private ToggleButton btnTheme0, btnTheme1, btnTheme2, btnTheme3, btnTheme4, btnTheme5, btnTheme6;
    private Spinner chcSort, chcFormat;
    private AlertDialog myAlertDialog = null;
    private SharedPreferences prefs;
    /**
     * intSort and intFormat hold spinner positions, which are also the stored preference values;
     * intTheme is the index 0 to 6 of the chosen theme toggle and starts at 0 in every new
     * instance.
     */
    private int intSort, intTheme = 0, intFormat;
  	RelativeLayout baselayout;
    private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // requestWindowFeature must be called before setContentView, or the framework throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); //suppress title bar
        // Crash reporting starts before any view work, and the class name is stored under the
        // "activity" key so a later crash report shows which screen was open.
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	    setContentView(R.layout.settings);
        baselayout = findViewById(R.id.baselayout);
	    // App.getTheme receives the root layout before any toggle is clicked; the theme handlers
	    // below later replace that layout's background directly.
	    App.getTheme(this, baselayout);
        setListeners();
        btnTheme0 = findViewById(R.id.btnTheme0);
        btnTheme1 = findViewById(R.id.btnTheme1);
        btnTheme2 = findViewById(R.id.btnTheme2);
        btnTheme3 = findViewById(R.id.btnTheme3);
        btnTheme4 = findViewById(R.id.btnTheme4);
        btnTheme5 = findViewById(R.id.btnTheme5);
        btnTheme6 = findViewById(R.id.btnTheme6);

       	// The stored values are spinner positions, so they mean something only while the
       	// sort_prefs and formats arrays keep their order; the default 0 selects the first entry of
       	// each.
       	prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    prefs.getString("nickname", "");
	    intSort = prefs.getInt("sort", 0);
	    intFormat = prefs.getInt("format", 0);

    	chcSort = findViewById(R.id.chcSort);
        // Each spinner is filled from a string-array resource, so its entries and their positions
        // come from the resources, not from code.
        ArrayAdapter<CharSequence> sadapter = ArrayAdapter.createFromResource(this, R.array.sort_prefs, android.R.layout.simple_spinner_item);
        sadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcSort.setAdapter(sadapter);
        chcSort.setSelection(intSort);

        chcFormat = findViewById(R.id.format);
        ArrayAdapter<CharSequence> fadapter = ArrayAdapter.createFromResource(this, R.array.formats, android.R.layout.simple_spinner_item);
        fadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcFormat.setAdapter(fadapter);
        chcFormat.setSelection(intFormat);
        
        // In a fresh instance intTheme is still 0 here, so the default branch runs and btnTheme0
        // is checked; values 1 to 6 would check the toggle with the same number.
        switch (intTheme) {
        	case 1:
        		btnTheme1.setChecked(true);
        		break;
        	case 2:
        		btnTheme2.setChecked(true);
        		break;
        	case 3:
        		btnTheme3.setChecked(true);
        		break;
        	case 4:
        		btnTheme4.setChecked(true);
        		break;
        	case 5:
        		btnTheme5.setChecked(true);
        		break;
        	case 6:
        		btnTheme6.setChecked(true);
        		break;
        	default:
        		btnTheme0.setChecked(true);
        		break;
        }
        // The save button writes the spinner choices first and then starts Main with
        // FLAG_ACTIVITY_CLEAR_TOP, which finishes the activities above an existing Main, this one
        // included, instead of stacking a new copy.
        Button btnCommit = findViewById(R.id.save_settings);
        btnCommit.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	saveState();
				Intent i = new Intent(Settings.this, Main.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Settings.this.startActivity(i);
            }
        }); 
        // Theme 0, the blue gradient, is the one toggle whose handler does not open the upgrade
        // dialog.
        btnTheme0.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {	
          		clearRankButtons();
                btnTheme0.setChecked(true);
                intTheme = 0;
          		baselayout.setBackgroundResource(R.drawable.back_gradient_blue);                  
             }                              
	    });  
        // Themes 1 to 6 all run the same steps in the same order: clear every toggle, check this
        // one, store its index, preview its gradient on the root layout, then open the upgrade
        // dialog over that preview.
        btnTheme1.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {	
          		clearRankButtons();
                btnTheme1.setChecked(true);
                intTheme = 1;
          		baselayout.setBackgroundResource(R.drawable.back_gradient_white);  
          		showUpgrade();
             }                              
	    });    
        btnTheme2.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {	
          		clearRankButtons();
                btnTheme2.setChecked(true);
                intTheme = 2;
          		baselayout.setBackgroundResource(R.drawable.back_gradient_gray);    
          		showUpgrade();
             }                              
	    });   
        btnTheme3.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {	
          		clearRankButtons();
                btnTheme3.setChecked(true);
                intTheme = 3;
          		baselayout.setBackgroundResource(R.drawable.back_gradient_green);
          		showUpgrade();
             }                              
	    });   
        btnTheme4.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {	
          		clearRankButtons();
                btnTheme4.setChecked(true);
                intTheme = 4;
          		baselayout.setBackgroundResource(R.drawable.back_gradient_purple);
          		showUpgrade();
             }                              
	    });   
        btnTheme5.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {	
          		clearRankButtons();
                btnTheme5.setChecked(true);
                intTheme = 5;
          		baselayout.setBackgroundResource(R.drawable.back_gradient_pink);  
          		showUpgrade();
             }                              
	    });        
        btnTheme6.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {	
          		clearRankButtons();
                btnTheme6.setChecked(true);
                intTheme = 6;
          		baselayout.setBackgroundResource(R.drawable.back_gradient_orange);
          		showUpgrade();
             }                              
	    });   
	}

	/**
	 * Builds a new dialog on each call and keeps it in myAlertDialog, replacing the earlier
	 * reference. The positive button only closes it; the negative button opens the app-store
	 * listing through an ACTION_VIEW intent with a market: URI.
	 */
	private void showUpgrade() {
        myAlertDialog = new AlertDialog.Builder(this).create();
        myAlertDialog.setIcon(R.drawable.dialog);
        myAlertDialog.setTitle("Not Available in Free Version");
        myAlertDialog.setMessage("Selecting a new theme is not available in the free version of this app.\n\nPlease purchase the full version to use this feature. (plus, the paid version has no ads!)"
        		+ "\n\nNote: If you buy the full version, you don't need to re-enter your books. Just backup your books from the free version and restore them in the paid version.");
        myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "No Thanks", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which) {

	            // Close the dialog                
	            if (myAlertDialog.isShowing()) {
	            	myAlertDialog.dismiss();
	            }
	        }
	    });
        myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "More Info", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which) {

	    		Intent intent = new Intent(Intent.ACTION_VIEW);
	    		intent.setData(Uri.parse("market://details?id=com.syviza.book"));
	    		startActivity(intent);
	        }
	    });      
        myAlertDialog.show();
	}
	
	/**
	 * ToggleButton flips its own state before the click handler runs, so clicking a toggle that is
	 * already on turns it off. Its handler then clears all seven here and checks it again, and it
	 * stays on.
	 */
	private void clearRankButtons() {
        btnTheme0.setChecked(false);
        btnTheme1.setChecked(false);
        btnTheme2.setChecked(false);
        btnTheme3.setChecked(false);
        btnTheme4.setChecked(false);
        btnTheme5.setChecked(false);
        btnTheme6.setChecked(false);
	}

	/**
	 * Reads the spinners' current positions rather than the values loaded in onCreate, so a
	 * spinner the user left alone writes back what was loaded. commit writes synchronously, so
	 * both values are stored before Main is started.
	 */
	private void saveState() {

	    SharedPreferences.Editor editor = prefs.edit();
        intSort = chcSort.getSelectedItemPosition();
        editor.putInt("sort", intSort);
        intFormat = chcFormat.getSelectedItemPosition();
        editor.putInt("format", intFormat);
        editor.commit();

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
 	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
	    return true;
	}

	/**
	 * Returning true marks the item as handled; any other id returns false and is left to the
	 * framework.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
        Intent intent;
	    switch (item.getItemId()) {	
		case 0:
            intent = new Intent(Settings.this, Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
	        return true;
		case 1:
            // "Settings" starts another Settings instance on top of this one, with no transition
            // animation.
            intent = new Intent(Settings.this, Settings.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
	        return true;
		case 2:
			// "Exit" passes the extra "mode" = "exit" to Main, clears the activities above Main
			// and also finishes this one.
			intent = new Intent(Settings.this, Main.class);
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
     * or Wishlist without clearing anything. None of them animate the transition.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab1: {
                    Intent intent1 = new Intent(Settings.this, Main.class);
    	    		intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent1);
                    break;
                }
                case R.id.tab2: {
                    Intent intent1 = new Intent(Settings.this, Search.class);
    	    		intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent1);
                    break;
                }
                case R.id.tab3: {
                    Intent intent1 = new Intent(Settings.this, Dashboard.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent1);
                    break;
                }
    			// tab4 is the last case, so ending it without a break changes nothing.
    			case R.id.tab4: {
                    Intent intent1 = new Intent(Settings.this, Wishlist.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent1);
    			}
            }
        }
    };

}
