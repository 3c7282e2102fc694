/*
 * Backs a RecyclerView that shows payment records first and cancel-recurring messages after them,
 * in one position range. getItemViewType and onBindViewHolder split positions at mDataset.size():
 * lower positions bind a Payment row, and higher ones index paymentCancelRecurrings with that
 * offset removed. A message row with an action turns the text between its markers into a link.
 * Clicking the link either calls the PaymentRequest cancel with the progress view shown, opens the
 * message's URL, or starts CancelRecurringActivity for a result carrying hasRecurring and
 * cancelRecurringDate.
 */
package com.evmemex.app.content.activity.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.request.Payment;
import com.evmemex.app.request.PaymentCancelRecurring;
import com.evmemex.app.request.PaymentRequest;

import java.util.ArrayList;

public class PaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_ITEM = 1;
    public static final int VIEW_Other = 2;
    public ArrayList<Payment> mDataset = new ArrayList<>();
    public ArrayList<PaymentCancelRecurring> paymentCancelRecurrings = new ArrayList<>();
    /**
     * hasRecurring and cancelRecurringDate are read only when a details link is clicked, so values
     * the caller sets after binding are still the ones passed on.
     */
    public boolean hasRecurring = false;
    public boolean hasiTunesRecurring = false;
    public String cancelRecurringDate = "";

    /**
     * Marks both ends of the link text inside a message; every occurrence is removed before the
     * text is shown.
     */
    private static final String spanCharacter = "<a>";

    /**
     * Action codes compared with PaymentCancelRecurring.getAction(): 0 shows plain text, 2 cancels
     * through the request, 3 opens a web page, and 1 or any other value opens the details screen.
     */
    private static final int CancelRecurring_None = 0;
    private static final int CancelRecurring_ShowDetails = 1;
    private static final int CancelRecurring_API = 2;
    private static final int CancelRecurring_Web = 3;
    private Context mContext;
    private PaymentRequest mPaymentRequest;
    private View progressView;

    /**
     * Leaves the context, request and progress view null and both lists empty, so getItemCount
     * returns 0.
     */
    public PaymentAdapter() {
    }

    /**
     * Passes clicks on to the wrapped span and changes only how the link is drawn: a fixed colour
     * and no underline.
     */
    public static class CancelClickableSpan extends ClickableSpan {
        ClickableSpan clickableSpan;
        CancelClickableSpan(ClickableSpan span)
        {
            clickableSpan = span;
        }

        @Override
        public void onClick(View widget) {
            clickableSpan.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.parseColor("#76518d"));
            ds.setUnderlineText(false);
        }
    }

    /**
     * Both lists are kept by reference, not copied, so the caller's later changes show up after a
     * notify call; neither may be null, because getItemCount reads both sizes.
     */
    public PaymentAdapter(final Context mContext, final PaymentRequest mPaymentRequest, final View progressView, ArrayList<Payment> data, ArrayList<PaymentCancelRecurring> paymentCancelRecurrings) {
        this.mContext = mContext;

        this.mDataset = data;
        this.paymentCancelRecurrings = paymentCancelRecurrings;

        this.mPaymentRequest = mPaymentRequest;
        this.progressView = progressView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_payment_record, parent, false);
            return new ViewHolder(v);
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_textview, parent, false);
        return new DetailViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 payments and 2 messages, positions 0 to 2 are payment rows and positions 3 and 4
        // are message rows.
        if (position < mDataset.size())
        {
            return VIEW_ITEM;
        }
        return VIEW_Other;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder)
        {
            final String settledDate = mDataset.get(position).mSettledDate;
            final String bank = mDataset.get(position).mPlatform;
            final String refNo = mDataset.get(position).mInternalRefNum;
            final String currency = mDataset.get(position).mCurrency;
            final String amount = mDataset.get(position).mAmount;

            ViewHolder mHolder = (ViewHolder) holder;

            // The currency prefix is dropped when it is null, empty or the literal text "null";
            // currency "HKD" with amount "100" shows as "HKD100".
            mHolder.mTVPlatformAmount.setText((currency == null || currency.isEmpty() || currency.equals("null") ? "" : currency) + amount);

            mHolder.mTVSettledDate.setText(settledDate);
        }
        else
        {
            final DetailViewHolder mHolder = (DetailViewHolder) holder;

            // Following the example above, position 4 minus 3 payments reads message index 1.
            final PaymentCancelRecurring pcr = paymentCancelRecurrings.get(position - mDataset.size());
            String message = pcr.getMessage();

            if (pcr.getAction() == CancelRecurring_None) {
                mHolder.mTvOther.setText(pcr.getMessage());
            } else {
                // For "Tap <a>here<a> now", start is 4 and the last marker is at 11. Subtracting
                // the marker length gives 8, and once both markers are removed, indices 4 to 8
                // cover "here".
                int startLocation = message.indexOf(spanCharacter);
                int endLocation = message.lastIndexOf(spanCharacter);
                // The shift is skipped when there is only one marker. With a single
                // marker, start and end can meet and leave an empty span.
                if (endLocation > startLocation) {
                    endLocation = endLocation - spanCharacter.length();
                }
                message = message.replace(spanCharacter, "");
                SpannableString spannableString = new SpannableString(message);

                // With no marker, indexOf and lastIndexOf both return -1, so the text is shown
                // without a link.
                if (startLocation >= 0 && endLocation >= 0) {
                    CancelClickableSpan clickableSpan = new CancelClickableSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View view) {
                            // The action is read at click time from the PaymentCancelRecurring
                            // bound to this row.
                            switch (pcr.getAction()) {
                                case CancelRecurring_API:
                                    // Shows the progress view given to the constructor before
                                    // starting the cancel request.
                                    progressView.setVisibility(View.VISIBLE);
                                    mPaymentRequest.doCancelRecurring();
                                    break;
                                case CancelRecurring_Web:
                                    // In this case and the details case, mContext must be an
                                    // Activity, because it is cast to start the new screen.
                                    final Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pcr.getUrl()));
                                    ((Activity) mContext).startActivity(mIntent);
                                    break;
                                case CancelRecurring_ShowDetails:
                                default:
                                    // The request code lets the launching activity tell this
                                    // result apart from others.
                                    Intent intent = new Intent(mContext, CancelRecurringActivity.class);
                                    intent.putExtra("hasRecurring", hasRecurring);
                                    intent.putExtra("cancelRecurringDate", cancelRecurringDate);
                                    ((Activity)mContext).startActivityForResult(intent, PaymentRecordListActivity.RequestCode_CancelRecurring);
                                    break;
                            }
                        }
                    });
                    spannableString.setSpan(clickableSpan, startLocation, endLocation, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                mHolder.mTvOther.setText(spannableString);
                // LinkMovementMethod is what makes the ClickableSpan respond to taps inside the
                // TextView.
                mHolder.mTvOther.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size() + paymentCancelRecurrings.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        public TextView mTVPlatformAmount;
        public TextView mTVSettledDate;

        public ViewHolder(View v) {
            super(v);
            context = itemView.getContext();
            mTVPlatformAmount = v.findViewById(R.id.tvPlatformAmount);
            mTVSettledDate = v.findViewById(R.id.tvSettledDate);
        }
    }

    public static class DetailViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        public TextView mTvOther;

        public DetailViewHolder(View v) {
            super(v);
            context = itemView.getContext();
            mTvOther = v.findViewById(R.id.tvOther);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
