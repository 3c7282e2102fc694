/*
 * Supplies spinner rows for a list of PhoneCountryCode entries and shows each entry's
 * country-with-code text in both the closed spinner and its drop-down. The count and the items
 * come from the list passed to the constructor, not from the ArrayAdapter's own storage. Both view
 * methods share one row builder, which reuses recycled rows through a holder kept in the view's
 * tag.
 */
package com.evmemex.app.content.activity.sms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evmemex.app.R;
import com.evmemex.app.request.PhoneCountryCode;

import java.util.ArrayList;

public class CountryCodeSpinnerAdapter extends ArrayAdapter {

    private ArrayList<PhoneCountryCode> countryCodeArrayList;
    private LayoutInflater inflater;

    /**
     * The list is kept as given, and getCount and getItem read it directly, so the super
     * constructor is given no items.
     */
    public CountryCodeSpinnerAdapter(@NonNull Context context, int resource, ArrayList<PhoneCountryCode> _countryCodeArrayList) {
        super(context, resource);
        countryCodeArrayList = _countryCodeArrayList;
    }

    @Nullable
    @Override
    public PhoneCountryCode getItem(int position) {
        return countryCodeArrayList.get(position);
    }

    @Override
    public int getCount() {
        return this.countryCodeArrayList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return rowview(convertView, position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return rowview(convertView, position);
    }

    private View rowview(View convertView, int position) {

        PhoneCountryCode rowItem = getItem(position);
        viewHolder holder;
        View rowview;

        // A new row is inflated and its title view is cached in a holder stored as the view's tag.
        // A recycled row hands back that holder, so findViewById runs once per row view.
        if (convertView == null) {
            holder = new viewHolder();

            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowview = inflater.inflate(R.layout.item_country_code_spinner, null, false);

            holder.txtTitle = rowview.findViewById(R.id.title);
            rowview.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
            rowview = convertView;
        }

        holder.txtTitle.setText(rowItem.getCountryWithCode());
        return rowview;
    }

    private class viewHolder {
        TextView txtTitle;
    }

}
