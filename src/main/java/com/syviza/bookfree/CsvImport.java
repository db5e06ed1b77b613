/*
 * Builds the CSV import screen on TabScreen's shared layout setup, tabs and menu. Each press of
 * its one button builds a new two-button dialog: one button closes the dialog, the other opens the
 * paid edition's store page.
 */
package com.syviza.bookfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * CSV import screen. As with CSV export, the free edition's import button opens the upgrade
 * dialog.
 */
public class CsvImport extends TabScreen {

    /**
     * Kept in a field so the dismiss listener can reach the dialog. Each showUpgrade call replaces
     * it with a newly built one.
     */
    private AlertDialog myAlertDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The TabScreen overload sets the content view, so btn_import can be found only after this
        // call.
        onCreate(savedInstanceState, R.layout.csvimport);
        findViewById(R.id.btn_import).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showUpgrade();
            }
        });
    }

    private void showUpgrade() {
        myAlertDialog = new AlertDialog.Builder(this).create();
        myAlertDialog.setIcon(R.drawable.dialog);
        myAlertDialog.setTitle("Not Available in Free Version");
        myAlertDialog.setMessage("CSV Import is not available in the free version of this app.\n\nPlease purchase the full version to use this feature. (plus, the paid version has no ads!)\n\nNote: If you buy the full version, you don't need to re-enter your books. Just backup your books from the free version and restore them in the paid version.");
        // The positive slot carries the decline choice here. Its listener dismisses only while the
        // dialog is still showing.
        myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (myAlertDialog.isShowing()) {
                    myAlertDialog.dismiss();
                }
            }
        });
        myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "More Info", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The market: URI is resolved by whatever store app handles that scheme, pointed
                // at the paid edition's package id.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.syviza.book"));
                startActivity(intent);
            }
        });
        myAlertDialog.show();
    }
}
