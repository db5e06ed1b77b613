/*
 * Binds two parallel lists, ids and messages, into list rows. Each row shows a message and carries
 * Restore and Delete buttons tagged with the matching id. Both buttons are routed to one click
 * listener supplied by the caller.
 */
package com.syviza.bookfree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class RestoreAdapter extends ArrayAdapter<String> {
    private static final String TAG =
            RestoreAdapter.class.getName();

    private Context mContext;
    ArrayList<String> mIds;
    ArrayList<String> mMessages;
    private View.OnClickListener callbackListener;

    public RestoreAdapter(Context context, ArrayList<String> ids, ArrayList<String> messages, View.OnClickListener onClickListener) {
        // The adapter's item count comes from ids, so messages must hold at least as many entries;
        // position 3 reads element 3 of both lists.
        super(context, 0, ids);
        mContext = context;
        mIds = ids;
        mMessages = messages;
        this.callbackListener = onClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        String pid = mIds.get(position);
        String title = mMessages.get(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // A recycled row is reused as is, so every field and tag below is set again on each
            // call to keep stale data from an earlier position out of the row.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_restore, parent, false);
        }

        TextView txt = convertView.findViewById(R.id.title);
        txt.setText(title);

        Button restore = convertView.findViewById(R.id.restore);
        // The id travels on each button's tag. Restore and delete share one listener, so that
        // listener has to tell them apart by view id and read the id back with getTag().
        restore.setTag(pid);
        restore.setOnClickListener(callbackListener);

        Button delete = convertView.findViewById(R.id.delete);
        delete.setTag(pid);
        delete.setOnClickListener(callbackListener);
        return convertView;
    }
}
