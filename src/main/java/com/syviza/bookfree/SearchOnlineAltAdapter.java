/*
 * Renders one online search result per row from four parallel lists (cover image, title,
 * description and barcode), plus action buttons whose visibility depends on the mode. Every button
 * carries the row's data joined into one string as its tag and uses the click listener supplied by
 * the activity, which decides what each button does.
 */
package com.syviza.bookfree;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class SearchOnlineAltAdapter extends ArrayAdapter<String> {

    private static final String TAG =
            SearchOnlineAltAdapter.class.getName();
    private String mMode = "add";

    ArrayList<String> mTitles;
    ArrayList<String> mCovers;
    ArrayList<String> mBlurbs;
    ArrayList<String> mBarcodes;
    private View.OnClickListener callbackListener;
    private Context mContext;

    public SearchOnlineAltAdapter(Context context, View.OnClickListener onClickListener, ArrayList<String> titles,
                                  ArrayList<String> covers, ArrayList<String> blurbs, ArrayList<String> barcodes, String mode) {
        // The row count comes from titles, so the other three lists must hold at least as many
        // entries.
        super(context, 0, titles);
        mContext = context;
        mTitles = titles;
        mCovers = covers;
        mBlurbs = blurbs;
        mBarcodes = barcodes;
        this.callbackListener = onClickListener;
        mMode = mode;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final String title = mTitles.get(position);
        final String cover = mCovers.get(position);
        final String blurb = mBlurbs.get(position);
        final String barcode = mBarcodes.get(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_search_online, parent, false);
        }

        Button addButton = convertView.findViewById(R.id.addCollection);
        Button addWishButton = convertView.findViewById(R.id.addWishlist);
        Button fromEditScreen = convertView.findViewById(R.id.fromEditScreen);

        // Both branches set all three buttons, so every row ends in a known state whatever a
        // reused view showed before.
        if (mMode.equals("edit")) {
            addButton.setVisibility(View.GONE);
            addWishButton.setVisibility(View.GONE);
            fromEditScreen.setVisibility(View.VISIBLE);
        } else {
            fromEditScreen.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            addWishButton.setVisibility(View.VISIBLE);
        }

        // cover thumbnail
        SimpleDraweeView thumbnail = convertView.findViewById(R.id.thumbnail);
        // A failure loading the cover is only logged, and the rest of the row is still filled in.
        try {
            thumbnail.setImageURI(Uri.parse(cover));
        } catch (Exception e) {
            Log.e(TAG, "error loading thumbnail: " + e.getMessage());
        }

        // Populate the data
        TextView txtTitle = convertView.findViewById(R.id.title);
        txtTitle.setText(title);

        TextView txtBlurb = convertView.findViewById(R.id.blurb);
        txtBlurb.setText(blurb);

        // The barcode is shown in the view with id release_date, prefixed with "Barcode: ".
        TextView txtBarcode = convertView.findViewById(R.id.release_date);
        txtBarcode.setText("Barcode: " + barcode);

        // Fields are joined with "|~|" in the order title, cover, blurb, barcode. For example,
        // "Dune|~|cover.jpg|~|Desert planet|~|9780441013593" is what the row listener forwards or
        // returns.
        String info = title + "|~|" + cover + "|~|" + blurb + "|~|" + barcode;
        addButton.setTag(info);
        addButton.setOnClickListener(callbackListener);
        addWishButton.setTag(info);
        addWishButton.setOnClickListener(callbackListener);
        fromEditScreen.setTag(info);
        fromEditScreen.setOnClickListener(callbackListener);
        return convertView;
    }
}
