/*
 * Adapts a list of {key, label} pairs into checkable rows for a ListView. Labels come from index
 * 1, and the checked state is read from the selected-key set on every bind, so the owner only
 * changes the set and calls notifyDataSetChanged.
 */
package com.evmemex.app.content.activity.memberprofile.edit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.evmemex.app.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * Rows of TypeSelectionActivity: each option is {key, label}; a row is checked when its key is in
 * the selected set the activity keeps.
 */
public class TypeAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<String[]> mOptions;
    /**
     * This is the caller's own set object, stored by reference, so the caller's changes appear on
     * the next redraw.
     */
    private final Set<String> mSelectedKeys;

    public TypeAdapter(Context context, ArrayList<String[]> options, Set<String> selectedKeys) {
        mContext = context;
        mOptions = options;
        mSelectedKeys = selectedKeys;
    }

    @Override
    public int getCount() {
        return mOptions.size();
    }

    @Override
    public String[] getItem(int position) {
        return mOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and both its text and its checked state are set each time, so
        // nothing carries over from its earlier position.
        View row = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.layout_item_type, parent, false);
        CheckedTextView tvType = row.findViewById(R.id.tvType);
        tvType.setText(mOptions.get(position)[1]);
        tvType.setChecked(mSelectedKeys.contains(mOptions.get(position)[0]));
        return row;
    }
}
