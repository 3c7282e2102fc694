/*
 * RecyclerView adapter that lists PaymentMethod rows using one item layout. It keeps the caller's
 * list as mDataset and binds rows from a separate element copy, mSortDataest. A click finds the
 * tapped row's object in mDataset with indexOf and passes that index to the Delegate. The index
 * refers to mDataset, not to the position on screen.
 */
package com.evmemex.app.content.activity.payment.PaymentMethod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;

import java.util.ArrayList;

public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.ViewHolder> {
    /**
     * Every row reports this same single view type.
     */
    private final int ViewType_Other = 1;

    public ArrayList<PaymentMethod> mDataset = new ArrayList<>();
    /**
     * Filled once in the constructor, so items added to the caller's list later do not change
     * getItemCount.
     */
    public ArrayList<PaymentMethod> mSortDataest = new ArrayList<>();

    private Context mContext;
    private Delegate mDelegate;
    public int mPlanPosition;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Context context;

        private LinearLayout paymentMethodContainer;
        private TextView tvName;
        private TextView tvPromoSentence;
        private TextView tvPaymentExtraPeriod;

        public ViewHolder(View v) {
            super(v);
            context = itemView.getContext();
            paymentMethodContainer = v.findViewById(R.id.paymentMethodContainer);
            tvName = v.findViewById(R.id.tvPaymentMethod);
            tvPromoSentence = v.findViewById(R.id.tvPromoSentence);
            tvPaymentExtraPeriod = v.findViewById(R.id.tvPaymentExtraPeriod);
        }
    }

    /**
     * mDataset is the caller's own list object, while mSortDataest is a new list holding the same
     * PaymentMethod references.
     */
    public PaymentMethodAdapter(Context context, ArrayList<PaymentMethod> myDataset) {
        mContext = context;
        mDataset = myDataset;
        for (PaymentMethod t : myDataset) {
            mSortDataest.add(t);
        }
    }

    /**
     * Rows bound before a delegate is set get no click listener.
     */
    public void setDelegateListener(Delegate delegate) {
        this.mDelegate = delegate;
    }

    @Override
    public PaymentMethodAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_method, parent, false);
        PaymentMethodAdapter.ViewHolder viewHolder = new PaymentMethodAdapter.ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final PaymentMethodAdapter.ViewHolder holder, final int position) {
        final PaymentMethod item = mSortDataest.get(position);

        // The name colour always comes from the white colour resource; item.nameTextColor is not
        // read here.
        holder.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.white_color));
        holder.tvName.setText(item.name);
        holder.tvPromoSentence.setTextColor(item.promoTextColor);
        holder.tvPromoSentence.setText(item.promoSentence);
        // The promo line is hidden when its text is null or empty.
        if (item.promoSentence == null || item.promoSentence.length() == 0) {
            holder.tvPromoSentence.setVisibility(View.GONE);
        }

        if (item.extraPeriod != null && !item.extraPeriod.isEmpty()) {
            holder.tvPaymentExtraPeriod.setText(item.extraPeriod);
            holder.tvPaymentExtraPeriod.setVisibility(View.VISIBLE);
        } else {
            holder.tvPaymentExtraPeriod.setVisibility(View.GONE);
        }

        // The listener captures the position at bind time and looks the object up again when
        // tapped.
        if (mDelegate != null) {
            holder.paymentMethodContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // PaymentMethod does not override equals, so indexOf matches by identity and
                    // returns the first occurrence; -1 would mean the object is absent.
                    int index = mDataset.indexOf(mSortDataest.get(position));
                    mDelegate.onItemClick(view, index, holder);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mSortDataest.size();
    }


    public interface Delegate {
        void onItemClick(View view, int position, PaymentMethodAdapter.ViewHolder holder);
    }

    @Override
    public int getItemViewType(int position) {
        return ViewType_Other;
    }
}
