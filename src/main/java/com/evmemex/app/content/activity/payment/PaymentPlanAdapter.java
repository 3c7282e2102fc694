/*
 * Builds the cards of a payment plan picker from a list of Payment entries. The row position alone
 * picks the tier colours and name: 0 is gold, 1 is silver and every later row is basic. Flags and
 * texts on each Payment decide the border, elevation, price lines, tips, exclusive-function block
 * and promotion badge. Each optional view is set visible or gone on every bind, so a recycled card
 * never keeps another plan's content. Clicks go to a Delegate set through setDelegateListener,
 * along with the holder and its current adapter position.
 */
package com.evmemex.app.content.activity.payment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Payment;

import java.util.ArrayList;

public class PaymentPlanAdapter extends RecyclerView.Adapter<PaymentPlanAdapter.viewHolder> {
    private static final int VIEW_TYPE_BIG = 1;
    private static final int VIEW_TYPE_SMALL = 2;
    /**
     * The constructor's list is kept by reference, and its order decides which tier each plan is
     * shown as.
     */
    public ArrayList<Payment> mDataset = new ArrayList<>();
    private Context mContext;
    /**
     * Stays null until setDelegateListener is called; clicks before then do nothing.
     */
    private Delegate mDelegate;
    public String currency = "$";

    public PaymentPlanAdapter(Context mContext, ArrayList<Payment> data) {
        this.mContext = mContext;
        this.mDataset = data;
    }

    public void setDelegateListener(Delegate delegate) {
        this.mDelegate = delegate;
    }

    @Override
    public viewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Both branches inflate the same big-plan layout, and getItemViewType only ever returns
        // the big type, so every row uses one layout.
        if (viewType == VIEW_TYPE_BIG) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_payment_plan_big, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_payment_plan_big, parent, false);
        }
        return new viewHolder(v);
    }

    @Override
    public void onBindViewHolder(final viewHolder holder, int position) {
        final Payment payment = mDataset.get(position);
        GradientDrawable mGradientDrawable = null;
        String planName;
        final String[] mainPrice = mDataset.get(position).mMainPrice.split("/");
        String pricePerMonth = payment.mMainPrice;
        String totalPrice = payment.mSubPrice;

        // The tier comes only from position, not from any Payment field; a list of four plans
        // shows as gold, silver, basic, basic.
        if (position == 0) { // GOLD
            mGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{ContextCompat.getColor(mContext, R.color.payment_plan_gold_bg_start_color),
                            ContextCompat.getColor(mContext, R.color.payment_plan_gold_bg_end_color),});
            // SRC_ATOP tints the title background: the drawable keeps its shape and takes the
            // given colour.
            holder.titleContainer.getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.payment_plan_gold_title_color), PorterDuff.Mode.SRC_ATOP);
            planName = mContext.getResources().getString(R.string.payment_plan_gold);
        } else if (position == 1) { // SILVER
            mGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{ContextCompat.getColor(mContext, R.color.payment_plan_silver_bg_start_color),
                            ContextCompat.getColor(mContext, R.color.payment_plan_silver_bg_end_color),});
            holder.titleContainer.getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.payment_plan_silver_title_color), PorterDuff.Mode.SRC_ATOP);
            planName = mContext.getResources().getString(R.string.payment_plan_silver);
        } else { // BASIC
            mGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{ContextCompat.getColor(mContext, R.color.payment_plan_basic_bg_start_color),
                            ContextCompat.getColor(mContext, R.color.payment_plan_basic_bg_end_color),});
            holder.titleContainer.getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.payment_plan_basic_title_color), PorterDuff.Mode.SRC_ATOP);
            planName = mContext.getResources().getString(R.string.payment_plan_basic);
        }

        // The default plan gets a 3dp border and no elevation, while the others get a zero-width
        // stroke and 2dp elevation. Both branches must run because holders are reused across rows.
        if (payment.isDefaultPlan) {
            holder.paymentPlanCardView.setCardElevation(0);
            mGradientDrawable.setStroke(GeneralHelper.convertDp2Px(mContext, 3), ContextCompat.getColor(mContext, R.color.payment_plan_border_color));
        } else {
            holder.paymentPlanCardView.setCardElevation(GeneralHelper.convertDp2Px(mContext, 2));
            mGradientDrawable.setStroke(0, ContextCompat.getColor(mContext, R.color.colorTransparent));
        }

        // getDimension returns the corner radius already converted to pixels.
        mGradientDrawable.setCornerRadius(mContext.getResources().getDimension(R.dimen.payment_plan_cell_corner_radius));

        // A plan name "Gold" with period "12" gives "Gold(12" plus the month text plus ")"; with
        // an empty period the title is the plan name alone.
        final String title = TextUtils.isEmpty(payment.mPeriod) ?
                planName : planName+"("+payment.mPeriod + mContext.getResources().getString(R.string.payment_plan_month)+")";
        SpannableString ss=  new SpannableString(title);
        // Only the first planName.length() characters, which are the plan name, are drawn 1.2
        // times larger; the period part keeps the normal size.
        ss.setSpan(new RelativeSizeSpan(1.2f), 0,planName.length(), 0);
        holder.tvTitle.setText(ss);

        // setBackground exists from API 16; older versions fall back to setBackgroundDrawable for
        // the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            holder.cellContainer.setBackground(mGradientDrawable);
        } else {
            holder.cellContainer.setBackgroundDrawable(mGradientDrawable);
        }

        // The main price is shown as it is, while the total line is hidden when mSubPrice is null
        // or empty.
        holder.tvPricePerMonth.setText(pricePerMonth);
        if (totalPrice != null && totalPrice.length() > 0) {
            holder.tvPriceTotal.setVisibility(View.VISIBLE);
            holder.tvPriceTotal.setText(totalPrice);
        }else {
            holder.tvPriceTotal.setVisibility(View.GONE);
        }

        if (payment.mTips != null && payment.mTips.length() > 0) {
            holder.tvTips.setVisibility(View.VISIBLE);
            holder.tvTips.setText(payment.mTips);
        } else {
            holder.tvTips.setVisibility(View.GONE);
        }

        // The exclusive-function block is shown only when the formatted text is non-null and
        // non-empty.
        String exclusiveFunction = payment.getFormattedExclusiveFunction();
        if(exclusiveFunction != null && exclusiveFunction.length() > 0) {
            holder.exclusiveFunctionView.setVisibility(View.VISIBLE);
            holder.tvDesc.setText(exclusiveFunction);
        } else {
            holder.exclusiveFunctionView.setVisibility(View.GONE);
        }

        // A plan flagged both popular and best price shows only the popular badge, because that
        // branch is checked first.
        if (payment.isPopularPlan) {
            holder.promoteView.setVisibility(View.VISIBLE);
            holder.ivPromote.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_payment_plan_popular));
            holder.tvPromote.setText(mContext.getResources().getString(R.string.payment_plan_popular_plan_msg));
            holder.tvPromote.getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.payment_plan_popular_bg), PorterDuff.Mode.SRC_ATOP);
            holder.tvPromote.setTextColor(ContextCompat.getColor(mContext, R.color.payment_plan_popular_text));
        }
        else if (payment.isBestPricePlan) {
            holder.promoteView.setVisibility(View.VISIBLE);
            holder.ivPromote.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_payment_plan_best_price));
            holder.tvPromote.setText(mContext.getResources().getString(R.string.payment_plan_best_price_plan_msg));
            holder.tvPromote.getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.payment_plan_best_price_bg), PorterDuff.Mode.SRC_ATOP);
            holder.tvPromote.setTextColor(ContextCompat.getColor(mContext, R.color.payment_plan_best_price_text));
        } else {
            holder.promoteView.setVisibility(View.GONE);
        }

        // The listener is replaced on each bind, and getAdapterPosition is read at click time. The
        // delegate therefore gets the row's current position, which can be
        // RecyclerView.NO_POSITION while a change is pending.
        holder.cellContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.onItemClick(v, holder, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_BIG;
    }

    /**
     * Finds each of the card's views once, when the holder is created, so binding does not search
     * the layout again.
     */
    public static class viewHolder extends RecyclerView.ViewHolder {
        protected TextView tvTitle;
        protected TextView tvPriceTotal;
        protected TextView tvPricePerMonth;
        protected TextView tvTips;
        protected TextView tvDesc;
        protected RelativeLayout cellContainer;
        protected RelativeLayout titleContainer;
        private CardView paymentPlanCardView;
        private LinearLayout exclusiveFunctionView;

        private RelativeLayout promoteView;
        private TextView tvPromote;
        private ImageView ivPromote;


        public viewHolder(View itemView) {
            super(itemView);

            this.promoteView = itemView.findViewById(R.id.promoteView);
            this.ivPromote = itemView.findViewById(R.id.ivPromote);
            this.tvPromote = itemView.findViewById(R.id.tvPromote);

            this.paymentPlanCardView = (CardView) itemView.findViewById(R.id.paymentPlanCardView);
            this.cellContainer =  itemView.findViewById(R.id.cellContainer);
            this.titleContainer = itemView.findViewById(R.id.titleContainer);
            this.tvTitle = itemView.findViewById(R.id.tvTitle);
            this.tvTips = itemView.findViewById(R.id.tvTips);
            this.exclusiveFunctionView = itemView.findViewById(R.id.exclusiveFunctionView);
            this.tvDesc = itemView.findViewById(R.id.tvDesc);
            this.tvPricePerMonth = itemView.findViewById(R.id.tvPricePerMonth);
            this.tvPriceTotal = itemView.findViewById(R.id.tvPriceTotal);
        }
    }

    /**
     * Receives the clicked container view, its holder and the adapter position read at click time.
     */
    public interface Delegate {
        void onItemClick(View view, viewHolder holder, int position);
    }
}
