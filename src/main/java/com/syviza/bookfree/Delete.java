/*
 * Lists every book of My Books and of the Wish List as checkboxes in two columns and deletes the
 * checked ones in bulk after a confirm dialog. showItems builds both lists from DbAdapter and
 * WishDb, giving each checkbox its row id as view id and its third column as tag, and adds to the
 * running counts intCount and intCountWish. A delete click gathers the checked boxes into
 * arrNames, arrIds and arrPuids, which the confirm dialog then reads. OK deletes each gathered id,
 * resets the counts and rebuilds both lists, while Cancel only clears the gathered state. Tab
 * views and the options menu start other screens.
 */
package com.syviza.bookfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class Delete extends Activity {
	private static final String TAG = Delete.class.getName();
	LinearLayout layout;
	LinearLayout layoutWish;
	/**
	 * Books shown in layout; showItems only adds to it, so it must be set to 0 before every
	 * rebuild or the status text counts rows twice.
	 */
	int intCount = 0;
	/**
	 * Same running count for layoutWish, with the same reset rule.
	 */
	int intCountWish = 0;
	private DbAdapter mDbHelper;
	private WishDb mWishDb;
	/**
	 * Kept so onPause and onDestroy can dismiss a dialog that is still open.
	 */
	private AlertDialog myAlertDialog;
	/**
	 * Number of boxes checked at the last delete click; read by the dialog title text and the
	 * result toast.
	 */
	int intDeleteCount;
	/**
	 * arrNames, arrIds and arrPuids are parallel: index i in each describes the same checked box,
	 * filled in screen order.
	 */
	ArrayList<String> arrNames;
	ArrayList<Integer> arrIds;
	ArrayList<String> arrPuids;
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myAlertDialog = null;
		intDeleteCount = 0;
		// Must run before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		// Tags crash reports from this screen with the class name.
		Crashlytics.setString("activity", TAG);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		setContentView(R.layout.delete);
		RelativeLayout layBase = findViewById(R.id.baselayout);
		App.getTheme(this, layBase);
		View vwDiv = findViewById(R.id.divider);
		vwDiv.setBackgroundColor(App.getDivider(this));
		// Needs the layout inflated above, because it looks up the tab views by id.
		setListeners();
		// The lists and both database helpers must exist before showItems and the click handlers
		// use them.
		arrNames = new ArrayList<String>();
		arrIds= new ArrayList<Integer>();
		arrPuids= new ArrayList<String>();
		mDbHelper = new DbAdapter(this);
		mWishDb = new WishDb(this);
		layout = findViewById(R.id.view_empty); 
		layoutWish = findViewById(R.id.view_wish); 
		Button btnDelete = findViewById(R.id.btn_delete);
		Button btnCheckAll = findViewById(R.id.btn_checkall);
		Button btnUncheckAll = findViewById(R.id.btn_uncheckall);
		Button btnDelete2 = findViewById(R.id.btn_delete2);
		Button btnCheckAll2 = findViewById(R.id.btn_checkall2);
		Button btnUncheckAll2 = findViewById(R.id.btn_uncheckall2);
		Button btnDeleteWish = findViewById(R.id.btn_delete_wish);
		Button btnCheckAllWish = findViewById(R.id.btn_checkall_wish);
		Button btnUncheckAllWish = findViewById(R.id.btn_uncheckall_wish);
		// Fills both lists before any button can be pressed, so checkAll and clickDelete always
		// see built rows.
		showItems();
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickDelete();
			}
		});
		// The second set of My Books buttons calls the same methods as the first, so both act on
		// the same list.
		btnDelete2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickDelete();
			}
		});
		btnCheckAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkAll();
			}
		});
		btnUncheckAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uncheckAll();
			}
		});
		btnCheckAll2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkAll();
			}
		});
		btnUncheckAll2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uncheckAll();
			}
		});
		btnDeleteWish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickDeleteWish();
			}
		});
		btnCheckAllWish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkAllWish();
			}
		});
		btnUncheckAllWish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uncheckAllWish();
			}
		});
	}

	/**
	 * Casts each child to CheckBox; this holds because showItems adds only CheckBox views to
	 * layout.
	 */
	private void checkAll(){
		for (int i = 0; i < layout.getChildCount(); i++) {
			CheckBox cb = (CheckBox) layout.getChildAt(i);
			cb.setChecked(true);
		}
	}

	private void uncheckAll(){
		for (int i = 0; i < layout.getChildCount(); i++) {
			CheckBox cb = (CheckBox) layout.getChildAt(i);
			cb.setChecked(false);
		}
	}
	
	private void checkAllWish(){
		for (int i = 0; i < layoutWish.getChildCount(); i++) {
			CheckBox cb = (CheckBox) layoutWish.getChildAt(i);
			cb.setChecked(true);
		}
	}

	private void uncheckAllWish(){
		for (int i = 0; i < layoutWish.getChildCount(); i++) {
			CheckBox cb = (CheckBox) layoutWish.getChildAt(i);
			cb.setChecked(false);
		}
	}

	/**
	 * Collects the checked My Books boxes, then either prompts the user or opens the confirm
	 * dialog; state from an earlier click is cleared first so no stale ids are deleted.
	 */
	private void clickDelete(){
		StringBuilder sb = new StringBuilder("");
		arrNames.clear();
		arrIds.clear();
		arrPuids.clear();
		intDeleteCount = 0;
		for (int i = 0; i < layout.getChildCount(); i++) {
			CheckBox cb = (CheckBox) layout.getChildAt(i);
			if (cb.isChecked()) {
				sb.append("name=" + cb.getText());
				sb.append("tag=" +  cb.getTag());
				sb.append("id=" + cb.getId());
				sb.append("\n");
				arrNames.add(cb.getText().toString());
				arrIds.add(cb.getId());
				// The tag is the third cursor column set in showItems; gathered but not read by
				// the delete path.
				arrPuids.add(cb.getTag().toString());
				intDeleteCount = intDeleteCount + 1;
			}
		}
		// With nothing checked, no dialog opens and the user is asked to check a book.
		if(intDeleteCount==0){
			Toast toast = Toast.makeText(this, sb.append("Please check a book to delete"), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset());
			toast.show();
		} else {
			confirmDelete();
		}
	}

	/**
	 * Builds the My Books confirm dialog from the gathered lists; it must run after clickDelete
	 * has filled them.
	 */
	private void confirmDelete(){
		try {
			myAlertDialog = new AlertDialog.Builder(Delete.this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Confirm Bulk Delete");
			// With two boxes checked, say Dune and Emma, the text ends with "(2 checked)" followed
			// by Dune and Emma each on its own line.
			String strMsg = "Are you sure you want to delete the following books from My Books?\n(" + intDeleteCount + " checked)\n";
			for (int i = 0; i < arrIds.size(); i++) {
				strMsg = strMsg + "\n" + arrNames.get(i);
			}
			myAlertDialog.setMessage(strMsg);  
			myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens and closes the helper around each single deletion, passing the
					// checkbox id, which showItems set to the row id.
					for (int i = 0; i < arrIds.size(); i++) {
						mDbHelper.open();
						mDbHelper.deleteNote(arrIds.get(i));
						mDbHelper.close();
					}
					if (myAlertDialog.isShowing()) {
						try {
							myAlertDialog.dismiss();
						} catch (Exception e) {
						}
					}
					Toast toast = Toast.makeText(Delete.this, intDeleteCount + " books deleted from My Books", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset());
					toast.show();
					// showItems adds onto these counts, so without this reset a list of 10 books
					// with 3 deleted would report 17.
					intCount = 0;
					intCountWish = 0;
					// Old rows are dropped so deleted books do not stay on screen; showItems then
					// rebuilds both lists from the databases.
					layout.removeAllViews();
					arrNames.clear();
					arrIds.clear();
					arrPuids.clear();
					intDeleteCount = 0;
					showItems();
				}
			});
			myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel deletes nothing; it only clears the gathered selection so the next
					// click starts fresh.
					arrNames.clear();
					arrIds.clear();
					arrPuids.clear();
					intDeleteCount = 0;
				}
			});
			myAlertDialog.show();
		} catch (Exception e){
			// Any failure while building or showing the dialog is logged and no deletion happens.
			Log.i("Delete", e.getMessage());
		}
	}

	/**
	 * Wish List counterpart of clickDelete, reading layoutWish and handing off to
	 * confirmDeleteWish.
	 */
	private void clickDeleteWish(){
		StringBuilder sb = new StringBuilder("");
		arrNames.clear();
		arrIds.clear();
		arrPuids.clear();
		intDeleteCount = 0;
		for (int i = 0; i < layoutWish.getChildCount(); i++) {
			// Only clickable children are considered before the cast to CheckBox.
			if (layoutWish.getChildAt(i).isClickable()) {
				CheckBox cb = (CheckBox) layoutWish.getChildAt(i);
				if (cb.isChecked()) {
					sb.append("name=" + cb.getText());
					sb.append("tag=" +  cb.getTag());
					sb.append("id=" + cb.getId());
					sb.append("\n");
					arrNames.add(cb.getText().toString());
					arrIds.add(cb.getId());
					arrPuids.add(cb.getTag().toString());
					intDeleteCount = intDeleteCount + 1;
				}
			}
		}
		if(intDeleteCount==0){
			Toast toast = Toast.makeText(this, sb.append("Please check a book to delete"), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset());
			toast.show();
		}else{
			confirmDeleteWish();
		}

	}

	/**
	 * Same flow as confirmDelete, but deletions go through mWishDb and the text names the Wish
	 * List.
	 */
	private void confirmDeleteWish(){
		try {
			myAlertDialog = new AlertDialog.Builder(Delete.this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Confirm Bulk Delete");
			String strMsg = "Are you sure you want to delete the following books from the Wish List?\n(" + intDeleteCount + " checked)\n";
			for (int i = 0; i < arrIds.size(); i++) {
				strMsg = strMsg + "\n" + arrNames.get(i);
			}
			myAlertDialog.setMessage(strMsg);  
			myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Each checked id is passed to WishDb.deleteNote with the helper opened and
					// closed around every call.
					for (int i = 0; i < arrIds.size(); i++) {
						mWishDb.open();
						mWishDb.deleteNote(arrIds.get(i));
						mWishDb.close();
					}
					if (myAlertDialog.isShowing()) {
						myAlertDialog.dismiss();
					}
					Toast toast = Toast.makeText(Delete.this, intDeleteCount + " books deleted from Wish List", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset());
					toast.show();
					// Both counts are reset because showItems rebuilds and recounts both lists,
					// not just the Wish List.
					intCount = 0;
					intCountWish = 0;
					// showItems clears layoutWish as well at its start, so the Wish List is
					// rebuilt too.
					layout.removeAllViews();
					arrNames.clear();
					arrIds.clear();
					arrPuids.clear();
					intDeleteCount = 0;
					showItems();
				}
			});
			myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					arrNames.clear();
					arrIds.clear();
					arrPuids.clear();
					intDeleteCount = 0;
				}
			});
			myAlertDialog.show();
		} catch (Exception e){
			Log.i("Delete", e.getMessage());
		}
	}

	/**
	 * Rebuilds both checkbox lists from the two databases, adds each row to the matching count and
	 * updates the status lines; callers must zero the counts first.
	 */
	private void showItems() {
		// (A) Init Layout
		try {
			layout.removeAllViews();
			layoutWish.removeAllViews();
			// (B) Get All Items
			DbAdapter db = new DbAdapter(this);
			db.open();
			Cursor cursor = db.getItemsAsc();
			// (C) Append Rows
			if (cursor.moveToFirst()) {
				do {
					// Reads columns by position: 0 as the int id, 1 as the label and 2 as the tag,
					// so the query column order must match.
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					String puid = cursor.getString(2);
					CheckBox checkBox = new CheckBox(this);
					checkBox.setText(name);
					checkBox.setTag(puid);
					// The row id doubles as the view id, which the delete methods read back with
					// getId.
					checkBox.setId(id);
					layout.addView(checkBox);
					intCount = intCount + 1;
				} while(cursor.moveToNext());
			}
			cursor.close();
			db.close();
			TextView tvStatus = findViewById(R.id.status);
			tvStatus.setText(intCount + " books in My Books");
			// The top button row shows only above 15 books; 16 books shows it, 15 hides it.
			if (intCount > 15){
				LinearLayout laySearch = findViewById(R.id.top_buttons);
				laySearch.setVisibility(View.VISIBLE);
			}else{
				LinearLayout laySearch = findViewById(R.id.top_buttons);
				laySearch.setVisibility(View.GONE);
			}
			WishDb dbWish = new WishDb(this);
			dbWish.open();
			dbWish.getCount();
			Cursor cursorWish = dbWish.getItemsAsc();
			// (C) Append Rows
			if (cursorWish.moveToFirst()) {
				do {
					int id = cursorWish.getInt(0);
					String name = cursorWish.getString(1);
					String puid = cursorWish.getString(2);
					CheckBox checkBox = new CheckBox(this);
					checkBox.setText(name);
					checkBox.setTag(puid);
					checkBox.setId(id);
					layoutWish.addView(checkBox);
					intCountWish = intCountWish + 1;
				} while(cursorWish.moveToNext());
			}
			cursorWish.close();
			dbWish.close();
			TextView tvStatusWish = findViewById(R.id.status_wish);
			tvStatusWish.setText(intCountWish + " books in Wish List");
		} catch (Exception e) {
			Log.e("Delete", "error=" +  e.toString());
		}		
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
	 * Shared handler for the four tabs; ids it does not list do nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			Intent intent = null;
			switch (view.getId()) {
			case R.id.tab1: 
				intent = new Intent(Delete.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// CLEAR_TOP returns to an existing Main and drops the screens above it instead of
				// stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.tab2:	
				intent = new Intent(Delete.this, Search.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;
			case R.id.tab3:
				intent = new Intent(Delete.this, Dashboard.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;
			case R.id.tab4:
				intent = new Intent(Delete.this, Wishlist.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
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
			intent = new Intent(Delete.this, Main.class);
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
	
	/**
	 * Dismisses an open dialog when the screen leaves the foreground; a failed dismiss is ignored.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (myAlertDialog != null) {
			if (myAlertDialog.isShowing()) {
				try {
					myAlertDialog.dismiss();
				} catch (Exception e) {}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The dialog is dismissed before super.onDestroy so it does not outlive its window.
		if (myAlertDialog != null) {
			if (myAlertDialog.isShowing()) {
				try {
					myAlertDialog.dismiss();
				} catch (Exception e) {}
			}
		}
		super.onDestroy();
	}

}
