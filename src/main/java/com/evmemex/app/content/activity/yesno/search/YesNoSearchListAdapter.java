/*
 * Shows the YesNoSearch list as a RecyclerView with two kinds of rows. The view type is each
 * item's getType value: 2 gives a range slider row, and any other value gives a text row. The
 * adapter holds the list it was given and does not copy it, so changes the fragment makes appear
 * after notifyDataSetChanged. Slider moves are written straight into the item. Clicks on text rows
 * go to the registered listener, which opens the selection screen.
 */
package com.evmemex.app.content.activity.yesno.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.evmemex.app.R;
import com.evmemex.app.request.YesNoSearch;

import java.util.ArrayList;

public class YesNoSearchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnItemClickListener mOnItemClickListener;
    /**
     * After construction this holds the caller's list itself, so both sides see the same items.
     */
    public ArrayList<YesNoSearch> mDataset = new ArrayList<>();
    private Context mContext;

    public YesNoSearchListAdapter(Context context, ArrayList<YesNoSearch> dataSet) {
        mContext = context;
        mDataset = dataSet;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View type 2 comes from getItemViewType; every other value falls back to the text layout.
        if(viewType == 2) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_yesno_search_slider, parent, false);

            return new sliderViewHolder(itemView);

        } else {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_yesno_search_text, parent, false);

            return new textViewHolder(itemView);
        }
    }

    // return the type of the view at position
    @Override
    public int getItemViewType(int position) {
        YesNoSearch item = mDataset.get(position);
        return item.getType();
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder _holder, final int position) {

        final YesNoSearch item = mDataset.get(position);

        if (_holder instanceof sliderViewHolder) {

            final sliderViewHolder holder = (sliderViewHolder) _holder;
            // apply() reports to the listener: a recycled row's listener would write into its former item.
            holder.seekBar.setOnRangeSeekbarChangeListener(null);
            // Bounds are set before the start values so the start range is applied within the new
            // limits; gap 10 keeps the two thumbs at least 10 units apart.
            holder.seekBar.setMinValue(item.getSliderMin());
            holder.seekBar.setMaxValue(item.getSliderMax());
            holder.seekBar.setMinStartValue(item.getSliderValueFrom());
            holder.seekBar.setMaxStartValue(item.getSliderValueTo());
            holder.seekBar.setGap(10);
            holder.seekBar.apply();

            // The listener is attached only after apply, so it writes into the item this row is
            // now bound to. Each move stores both ends as ints and refreshes the label, so the
            // fragment's saveCriteria reads the current range straight from the items.
            holder.seekBar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
                @Override
                public void valueChanged(Number minValue, Number maxValue) {
                    item.setSliderValueFrom(minValue.intValue());
                    item.setSliderValueTo(maxValue.intValue());
                    holder.tvValue.setText(item.getFormattedSliderValue(mContext));
                }
            });

            holder.tvTitle.setText(item.getTitle());
            holder.tvValue.setText(item.getFormattedSliderValue(mContext));


        } else {

            textViewHolder holder = (textViewHolder) _holder;
            holder.tvTitle.setText(item.getTitle());

            // A value counts as set only when both its text and its value key are non-empty;
            // otherwise the blank placeholder shows in the tertiary color, and real values show in
            // red.
            if(item.getTxtValue() == null || item.getTxtValue().length() == 0 || item.getTxtValueKey().length() == 0) {

                holder.tvValue.setText(mContext.getResources().getString(R.string.yesno_search_blank));
                holder.tvValue.setTextColor(ContextCompat.getColor(mContext, R.color.textColorTertiary));

            } else {

                holder.tvValue.setText(item.getTxtValue());
                holder.tvValue.setTextColor(ContextCompat.getColor(mContext, R.color.textColorRed));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mOnItemClickListener != null) {
                        // The position is read when the click happens and not from the bind call,
                        // so it stays correct after rows move without being bound again.
                        mOnItemClickListener.onItemClick(view, holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts the shared list, so items the fragment adds or removes show only after it
        // notifies the adapter.
        return mDataset.size();
    }

    /**
     *  Slider View Holder
     */
    private static class sliderViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTitle, tvValue;
        private CrystalRangeSeekbar seekBar;

        public sliderViewHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvValue = (TextView) itemView.findViewById(R.id.tvValue);
            seekBar = (CrystalRangeSeekbar) itemView.findViewById(R.id.seekBar);
        }
    }

    /**
     *  Text View Holder
     */
    private static class textViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTitle, tvValue;

        public textViewHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvValue = (TextView) itemView.findViewById(R.id.tvValue);
        }
    }
}
