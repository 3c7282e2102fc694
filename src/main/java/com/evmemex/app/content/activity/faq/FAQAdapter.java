/*
 * Adapts a list of FAQ entries for a RecyclerView, using three row kinds. A null entry, or
 * whatever sits at the last position, is a report row with a button to UserCommentActivity; an
 * entry with mQuestion set is a question row; any other entry is a category row. getItemViewType
 * chooses the row kind, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills the row based on the holder's class. The list is shared with the caller
 * and getItemCount reads its size on every call. Question taps are passed to the
 * OnItemClickListener together with the row's position.
 */
package com.evmemex.app.content.activity.faq;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.request.FAQ;

import java.util.ArrayList;

public class FAQAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Member variables.
    public ArrayList<FAQ> mDataset = new ArrayList<>();
    private Context mContext;

    /**
     * Type codes returned by getItemViewType and compared in onCreateViewHolder.
     */
    public static final int VIEW_Category = 1;
    public static final int VIEW_Question = 2;
    public static final int VIEW_Report = 3;
    public static final int VIEW_Null = 3;

    //Listener
    private OnItemClickListener mOnItemClickListener;

    /**
     * Leaves mContext null and mDataset as an empty list, so the adapter shows no rows until it
     * gets data.
     */
    public FAQAdapter() {}
    public FAQAdapter(Context context, ArrayList<FAQ> data) {
        this.mContext = context;
        this.mDataset = data;
    }

    //Listener
    public void setOnItemClickListener(OnItemClickListener la) {
        this.mOnItemClickListener = la;
    }

    /**
     * Receives the clicked row view and its current layout position.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Category and report codes get their own layouts; every other code falls through to the
        // question layout.
        if (viewType == VIEW_Category) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_item_faq_category, viewGroup, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }else if(viewType == VIEW_Report) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_item_faq_report, viewGroup, false);
            ReportViewHolder vh = new ReportViewHolder(v);
            return vh;
        }else if (viewType == VIEW_Report) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_item_null, viewGroup, false);
            NullHolder vh = new NullHolder(v);
            return vh;
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_item_faq_question, viewGroup, false);
            QuestionViewHolder vh = new QuestionViewHolder(v);
            return vh;
        }
    }

    @Override
    public int getItemViewType(int position) {
        //define category and question
        if ((mDataset.size() - 1) == position) {
            return VIEW_Report;
        } else if (mDataset.get(position) == null){
            return VIEW_Report;
        } else if (mDataset.get(position).mQuestion != null ){
            return VIEW_Question;
        } else {
            return VIEW_Category;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder3, int i) {
        // The category row holder is the class named ViewHolder.
        if (holder3 instanceof ViewHolder) {

            ViewHolder holder = (ViewHolder) holder3;
            holder.mTVCategory.setText(mDataset.get(i).mCategory);

        } else if (holder3 instanceof ReportViewHolder) {
            ReportViewHolder holder = (ReportViewHolder) holder3;
            // The listener is set again on every bind, replacing the one from the row's previous
            // use. comeFrom_Faq makes UserCommentActivity show the ask-question title.
            holder.mBtnUserComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), UserCommentActivity.class);
                    intent.putExtra("comeFrom", UserCommentActivity.comeFrom_Faq);
                    view.getContext().startActivity(intent);
                }
            });

            // The last row hides the comment section and earlier report rows show it. With the two
            // trailing nulls the activity adds, the button appears once, on the second-to-last
            // row.
            if ((mDataset.size() - 1) == i){
                holder.mLinUserComment.setVisibility(View.GONE);
            } else {
                holder.mLinUserComment.setVisibility(View.VISIBLE);
            }

        } else if (holder3 instanceof NullHolder) {


        } else {

            final QuestionViewHolder holder = (QuestionViewHolder) holder3;
            holder.mTVQuestion.setText(mDataset.get(i).mQuestion);

            //set onClick
            if (mOnItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens rather than taken from the
                        // bind-time index, so it matches the row's current place in the layout.
                        int position = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView, position);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Looks up the question row's views once for each inflated row, and rebinding reuses them.
     */
    public static class QuestionViewHolder extends RecyclerView.ViewHolder {
        // view
        public TextView mTVQuestion;
        public LinearLayout mLQuestion;
        public View mVDivider;
        // member
        private final Context context;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();

            mLQuestion = (LinearLayout) itemView.findViewById(R.id.question_layout);
            mVDivider = itemView.findViewById(R.id.vDivider);
            mTVQuestion = (TextView) itemView.findViewById(R.id.tvQuestion);
        }
    }

    /**
     * Holds the category row's title view.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // view
        public TextView mTVCategory;
        // member
        private final Context context;

        public ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();

            mTVCategory = (TextView) itemView.findViewById(R.id.tvCategory);
        }

    }

    /**
     * Holds the report row's button and the section that onBindViewHolder shows or hides.
     */
    public static class ReportViewHolder extends RecyclerView.ViewHolder {
        // view
        public Button mBtnUserComment;
        public LinearLayout mLinUserComment;
        // member
        private Context context;

        public ReportViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();

            mBtnUserComment = (Button) itemView.findViewById(R.id.btnUserComment);
            mLinUserComment = (LinearLayout) itemView.findViewById(R.id.linUserComment);
        }
    }

    /**
     * A holder for the empty-item layout; it holds no views to bind.
     */
    public static class NullHolder extends RecyclerView.ViewHolder {
        // member
        private Context context;

        public NullHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();

        }
    }

}
