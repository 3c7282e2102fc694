/*
 * A RecyclerView adapter that shows matched members in four kinds of row: member rows, a header, a
 * load-more spinner and a single empty row. getItemViewType picks each row's kind from the
 * dataset, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the row
 * according to its holder class. Member rows pass clicks to an optional Delegate, and their chat
 * button opens ChatDetailActivity with the member's fields. Photo loads get the holder passed in,
 * and onViewRecycled cancels Picasso requests tagged with that holder.
 */
package com.evmemex.app.content.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.request.Member;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class ChatMatchedMemberListAdapter extends RecyclerView.Adapter<ChatMatchedMemberListAdapter.ViewHolder> {

    /**
     * Null entries are layout markers, not members: at index 0 a null is the header, and anywhere
     * else it is the load-more row. The three-argument constructor stores the caller's list
     * itself, so the caller's later edits show up here.
     */
    public ArrayList<Member> mDataset = new ArrayList<>();
    private Context mContext;
    /**
     * VIEW_HEADER is 4, not 3, and onCreateViewHolder sends any code it does not match, VIEW_EMPTY
     * included, to the empty layout.
     */
    private final int VIEW_LOAD = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_EMPTY = 2;
    private final int VIEW_HEADER = 4;

    // provide a reference to the type of views that you are using (custom ViewHolder)
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Used as the Picasso context when the member photo is bound.
         */
        private final Context context = itemView.getContext();

        public TextView mTVMemberName;
        public TextView mTVMemberLocationIndustry;
        public ImageView mIVMemberPhoto;
        public TextView mTVUnReadIcon;
        private ImageView mIVBtnChat;

        public ViewHolder(View v) {
            super(v);
            mTVMemberName = v.findViewById(R.id.member_name);
            mTVMemberLocationIndustry = v.findViewById(R.id.member_location_industry);
            mIVMemberPhoto = v.findViewById(R.id.member_photo);
            mTVUnReadIcon = v.findViewById(R.id.tvUnreadIcon);
            mIVBtnChat = v.findViewById(R.id.item_btn_chat);
        }
    }

    /**
     * The base constructor also runs first, so it looks up the member-row ids in this layout too,
     * and any id the layout lacks leaves its field null.
     */
    public static class EmptyViewHolder extends ViewHolder {
        private final Context context = itemView.getContext();
        public TextView mTVEmpty;

        public EmptyViewHolder(View v) {
            super(v);
            mTVEmpty = v.findViewById(R.id.tvEmpty);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public TextView tvDesc;
        public TextView tvEmptyDesc1;
        public TextView tvEmptyDesc2;

        public HeaderViewHolder(View v) {
            super(v);
            tvDesc = v.findViewById(R.id.tvDesc);
            tvEmptyDesc1 = v.findViewById(R.id.tvEmptyDesc1);
            tvEmptyDesc2 = v.findViewById(R.id.tvEmptyDesc2);
        }

        /**
         * Both branches hide tvDesc, so tvDesc's pronoun text is never shown. When true, it shows
         * the fixed empty_desc3 text plus tvEmptyDesc2. When false, it shows empty_desc4 with a
         * pronoun and hides tvEmptyDesc2.
         */
        public void setIsEmptyList(Context context, Boolean isTrue) {

            // The pronoun depends on the signed-in member's gender, trimmed and lowercased: "
            // Female " becomes "female" and picks R.string.he, while a null or any other gender
            // picks R.string.she.
            tvDesc.setText(context.getResources().getString(R.string.browse_record_desc, AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female") ? context.getResources().getString(R.string.he) :
                    context.getResources().getString(R.string.she)));

            if (isTrue) {
                tvDesc.setVisibility(View.GONE);
                tvEmptyDesc1.setText(context.getResources().getString(R.string.browse_record_empty_desc3));
                tvEmptyDesc1.setVisibility(View.VISIBLE);
                tvEmptyDesc2.setVisibility(View.VISIBLE);
            } else {
                tvDesc.setVisibility(View.GONE);
                tvEmptyDesc1.setText(context.getResources().getString(R.string.browse_record_empty_desc4, AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female") ? context.getResources().getString(R.string.he) :
                        context.getResources().getString(R.string.she)));
                tvEmptyDesc1.setVisibility(View.VISIBLE);
                tvEmptyDesc2.setVisibility(View.GONE);
            }

        }

    }

    public static class ProgressViewHolder extends ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.pbLoadMore);
        }
    }

    public interface Delegate {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

        void setEmptyViewContent(View view);
    }

    /**
     * May stay null, and then member rows get no click listeners and the empty row's text is left
     * unfilled.
     */
    private Delegate mDelegate;

    /**
     * Leaves mContext null and the dataset empty, so the list shows just the one empty row.
     */
    public ChatMatchedMemberListAdapter() {

    }

    public void setDelegateListener(Delegate delegate) {
        this.mDelegate = delegate;
    }

    public ChatMatchedMemberListAdapter(Context context, ArrayList<Member> dataset, String theme) {
        this.mContext = context;
        this.mDataset = dataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // create a new view

        if (viewType == VIEW_ITEM) {
            // Inflates with attachToRoot false because RecyclerView adds the row view to the
            // parent itself.
            final View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_matched_chat_list, parent, false);
            final ViewHolder vh = new ViewHolder(itemLayoutView);
            return vh;
        } else if (viewType == VIEW_LOAD) {
            final View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_on_load_more, parent, false);
            final ProgressViewHolder vh = new ProgressViewHolder(itemLayoutView);
            return vh;
        } else if (viewType == VIEW_HEADER) {
            final View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_chatmatchmemberlist_header, parent, false);
            final HeaderViewHolder vh = new HeaderViewHolder(itemLayoutView);
            return vh;
        } else {
            final View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
            final EmptyViewHolder vh = new EmptyViewHolder(itemLayoutView);
            return vh;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The empty check must come first, because getItemCount reports 1 for an empty list and
        // get(0) would throw. For example, [null, m1, m2, null] maps to header, item, item, load.
        if (mDataset.size() == 0)
            return VIEW_EMPTY;
        // a null entry at the top is the header, elsewhere it is the load-more row
        return mDataset.get(position) != null ? VIEW_ITEM : position == 0 ? VIEW_HEADER : VIEW_LOAD;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The three subclasses are tested before the plain ViewHolder fallback, since every holder
        // is an instance of ViewHolder.
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else if (holder instanceof EmptyViewHolder) {
            if (mDelegate != null)
                mDelegate.setEmptyViewContent(((EmptyViewHolder) holder).mTVEmpty);
        } else if (holder instanceof HeaderViewHolder) {
            // the header needs no binding
        } else {
            // Listeners are set again on each bind. They read getLayoutPosition when the click
            // happens rather than using the captured position, so inserts or removals after
            // binding still report the right row.
            if (mDelegate != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = holder.getLayoutPosition();
                        mDelegate.onItemClick(holder.itemView, pos);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        int pos = holder.getLayoutPosition();
                        mDelegate.onItemLongClick(holder.itemView, pos);
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
            }


            // These values are captured as finals so the chat-button listener keeps this member's
            // data even after the holder is rebound.
            final String _name = mDataset.get(position).mName;
            final String _location = mDataset.get(position).mLocation;
            final String _industry = mDataset.get(position).mIndustry;
            final String _pkey = mDataset.get(position).mPkey;
            final String _randomKey = mDataset.get(position).mRandomKey;
            final String _age = mDataset.get(position).mAge;
            final String _photo = mDataset.get(position).mPhoto;
            final Boolean _isBlocked = mDataset.get(position).mIsBlocked;

            // A null name, a blank name or the literal string "null" shows as empty text, and any
            // other name is shown trimmed.
            holder.mTVMemberName.setText((_name != null && !_name.trim().isEmpty() && !_name.equals("null")) ? _name.trim() : "");
            // The comma appears only when both parts are valid. So "Taipei" with "IT" gives
            // "Taipei, IT", a missing location gives "IT", and a missing industry gives "Taipei".
            // Unlike the name, these parts are not trimmed.
            holder.mTVMemberLocationIndustry.setText(((_location != null && !_location.isEmpty() && !_location.equals("null")) ? _location : "") +
                    ((_industry != null && !_industry.isEmpty() && !_industry.equals("null") && _location != null && !_location.isEmpty() && !_location.equals("null")) ? ", " : "") +
                    ((_industry != null && !_industry.isEmpty() && !_industry.equals("null")) ? _industry : ""));

            holder.mTVUnReadIcon.setVisibility(mDataset.get(position).mIsbothLikeUnread ? View.VISIBLE : View.GONE);

            // The same empty-circle drawable serves as both the placeholder and the error image.
            // The holder is passed in, and onViewRecycled cancels Picasso requests tagged with it.
            PicassoHelper.load(holder.context, holder, AppGlobal.getPhotoUrl(mDataset.get(position).mPhoto), holder.mIVMemberPhoto, R.drawable.empty_circle_photo, R.drawable.empty_circle_photo, new CropCircleTransformation());

            // The extras carry the raw captured values, not the cleaned display strings, so a
            // literal "null" location is passed on unchanged.
            holder.mIVBtnChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intentChatDetailActivity = new Intent(view.getContext(), ChatDetailActivity.class);
                    intentChatDetailActivity.putExtra("memberKey", _pkey);
                    intentChatDetailActivity.putExtra("randomKey", _randomKey);
                    intentChatDetailActivity.putExtra("memberPhoto", _photo);
                    intentChatDetailActivity.putExtra("memberName", _name);
                    intentChatDetailActivity.putExtra("memberAge", _age);
                    intentChatDetailActivity.putExtra("memberLocation", _location);
                    intentChatDetailActivity.putExtra("memberIndustry", _industry);
                    intentChatDetailActivity.putExtra("isBlocked", _isBlocked);
                    view.getContext().startActivity(intentChatDetailActivity);
                }
            });

        }
    }

    @Override
    public void onViewRecycled(final ViewHolder holder) {
        // Cancels requests tagged with this holder, so a slow load cannot put an earlier member's
        // photo into the recycled row.
        Picasso.get().cancelTag(holder);
    }

    @Override
    public int getItemCount() {
        // Reports 1 for an empty dataset, which gives getItemViewType a position 0 to map to
        // VIEW_EMPTY.
        return mDataset.size() == 0 ? 1 : mDataset.size();
    }


}
