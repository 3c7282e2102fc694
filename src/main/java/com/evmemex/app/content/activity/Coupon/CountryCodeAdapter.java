/*
 * Builds the rows of a country-code picker list, where each row shows a CountryCode's country name
 * and, beside it, its description prefixed with a plus sign. Rows are inflated once and then
 * reused through a holder kept in the view tag, so each position only rewrites the two texts.
 */
package com.evmemex.app.content.activity.Coupon;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evmemex.app.R;
import com.evmemex.app.request.CountryCode;

import java.util.ArrayList;

public class CountryCodeAdapter extends ArrayAdapter<CountryCode> {
    private ArrayList<CountryCode> countryCodes;
    private Context mContext;

    public CountryCodeAdapter(Context context, ArrayList<CountryCode> countryCodes) {
        super(context, R.layout.item_country_code, countryCodes);
        mContext = context;
        this.countryCodes = countryCodes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CountryCode countryCode = countryCodes.get(position);
        ViewHolder viewHolder;
        TextView view;
        // A recycled row already carries its holder in the tag, so inflation and view lookup
        // happen only for new rows.
        if (convertView == null) {
            convertView = ((Activity) this.mContext).getLayoutInflater().inflate(R.layout.item_country_code, null);
            viewHolder = new ViewHolder();
            viewHolder.tvCountryName = (TextView) convertView.findViewById(R.id.tvCountryName);
            viewHolder.tvCountryCode = (TextView) convertView.findViewById(R.id.tvCountryCode);
            convertView.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.tvCountryName.setText(countryCode.getCountry());
        view = viewHolder.tvCountryCode;
        // For a description of 44, the code text reads +44.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("+");
        stringBuilder.append(countryCode.getDescription());
        view.setText(stringBuilder.toString());
        return convertView;
    }

    /**
     * Counts straight from the list given to the constructor, which is the same list getView
     * reads.
     */
    public int getCount() {
        return this.countryCodes.size();
    }

    private class ViewHolder {
        TextView tvCountryCode;
        TextView tvCountryName;

        private ViewHolder() {
        }
    }
}
