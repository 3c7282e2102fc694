/*
 * Shows a RecyclerView list of member browse records, where each position of the backing Member
 * list becomes one of five row kinds. getItemViewType picks the kind from the list entry,
 * onCreateViewHolder inflates the matching layout and holder class, and onBindViewHolder fills it.
 * Header, hidden-entry and empty rows get their content from a Delegate, while normal rows bind
 * member fields directly. Clicks go to the OnItemClickListener, likes go to the Delegate, and the
 * chat button opens ChatDetailActivity. The Delegate and listener are optional, and each is
 * checked for null at bind time.
 */
package com.evmemex.app.content.activity.browserecord;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.chat.ChatDetailActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.framework.plugin.AutoResizeTextView;
import com.evmemex.app.request.Member;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class BrowseRecordAdapter extends RecyclerView.Adapter<BrowseRecordAdapter.ViewHolder> {

    /**
     * Base holder for all row kinds, since every other holder extends it. The item-row lookups run
     * for those layouts too and give null where a layout lacks those ids.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Used as the Picasso context when loading the member photo during binding.
         */
        private final Context context = itemView.getContext();
        private TextView mTVMemberName;
        private TextView mTVUnreadIcon;
        private ImageView mIVMemberPhoto;
        private TextView mTVMemberLocationIndustry;
        private ImageView mIVBtnChat;
        public ImageView mIVBtnLike;

        public ViewHolder(View v) {
            super(v);
            mTVMemberName = (TextView) v.findViewById(R.id.member_name);
            mTVUnreadIcon = (TextView) v.findViewById(R.id.tvUnreadIcon);
            mIVMemberPhoto = (ImageView) v.findViewById(R.id.member_photo);
            mTVMemberLocationIndustry = (TextView) v.findViewById(R.id.member_location_industry);
            mIVBtnChat = (ImageView) v.findViewById(R.id.item_btn_chat);
            mIVBtnLike = (ImageView) v.findViewById(R.id.item_btn_like);
        }
    }

    public static class ProgressViewHolder extends ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.pbLoadMore);
        }
    }

    public static class EmptyViewHolder extends ViewHolder {
        private final Context context = itemView.getContext();
        public TextView mTVEmpty;
        public Button mBtnAction;

        public EmptyViewHolder(View v) {
            super(v);
            mTVEmpty = (TextView) v.findViewById(R.id.tvEmpty);
            mBtnAction = (Button) v.findViewById(R.id.btnAction);
        }
    }

    public static class HideViewHolder extends ViewHolder {
        public TextView mTVUnreadNum;

        public HideViewHolder(View v) {
            super(v);
            // The view is cast to AutoResizeTextView but stored as a plain TextView, so callers
            // see only TextView methods.
            mTVUnreadNum = (AutoResizeTextView) v.findViewById(R.id.tvUnreadNum);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public TextView tvDesc;
        public TextView tvEmptyDesc1;
        public TextView tvEmptyDesc2;

        public HeaderViewHolder(View v) {
            super(v);
            tvDesc = (TextView) v.findViewById(R.id.tvDesc);
            tvEmptyDesc1 = (TextView) v.findViewById(R.id.tvEmptyDesc1);
            tvEmptyDesc2 = (TextView) v.findViewById(R.id.tvEmptyDesc2);
        }

        /**
         * The pronoun is R.string.he when the signed-in member's gender, trimmed and lowercased,
         * equals "female", and R.string.she otherwise, including when the gender is null. tvDesc
         * ends up hidden in both branches, so tvEmptyDesc1 carries the visible message.
         */
        public void setIsEmptyList(Context context, Boolean isEmpty) {
            String heOrShe = AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female") ? context.getResources().getString(R.string.he) : context.getResources().getString(R.string.she);
            tvDesc.setText(context.getResources().getString(R.string.browse_record_desc, heOrShe));
            // For an empty list, desc3 is shown and the second line is visible. Otherwise desc4 is
            // shown with the pronoun and the second line is hidden.
            if (isEmpty) {
                tvDesc.setVisibility(View.GONE);
                tvEmptyDesc1.setText(context.getResources().getString(R.string.browse_record_empty_desc3));
                tvEmptyDesc1.setVisibility(View.VISIBLE);
                tvEmptyDesc2.setVisibility(View.VISIBLE);
            } else {
                tvDesc.setVisibility(View.GONE);
                tvEmptyDesc1.setText(context.getResources().getString(R.string.browse_record_empty_desc4, heOrShe));
                tvEmptyDesc1.setVisibility(View.VISIBLE);
                tvEmptyDesc2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callbacks the host supplies for the non-member rows and for like clicks. Without a delegate
     * those rows are left unbound and like buttons get no listener.
     */
    public interface Delegate {
        void onImageButtonLikeClick(View v, int position);

        void setEmptyViewContent(View tvEmpty, View btnAction);

        void setHideViewContent(HideViewHolder holder);

        boolean isEmptyList();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * View-type codes returned by getItemViewType and tested in onCreateViewHolder. Any code not
     * matched there falls through to the empty layout.
     */
    private final int VIEW_LOAD = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_EMPTY = 2;
    private final int VIEW_HIDE = 3;
    private final int VIEW_HEADER = 4;
    /**
     * Marker key: a Member whose mPkey equals this string is drawn as a hidden-entry row instead
     * of a member row.
     */
    public static final String hideMemberPkey = "-999";
    public ArrayList<Member> mDataset = new ArrayList<Member>();
    private Delegate mDelegate;
    private OnItemClickListener mOnItemClickListener;
    private Context mContext;

    public BrowseRecordAdapter() {

    }

    /**
     * Keeps the caller's list reference, not a copy, so the caller's later edits show once it
     * notifies the adapter.
     */
    public BrowseRecordAdapter(Context context, ArrayList<Member> myDataset) {
        mContext = context;
        mDataset = myDataset;
    }

    public void setDelegateListener(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public BrowseRecordAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
        // Any viewType other than item, load, hide or header, VIEW_EMPTY included, gets the empty
        // layout.
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_browse_record, parent, false);
            return new ViewHolder(v);
        } else if (viewType == VIEW_LOAD) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_on_load_more, parent, false);
            return new ProgressViewHolder(v);
        } else if (viewType == VIEW_HIDE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_browse_record_hide, parent, false);
            return new HideViewHolder(v);
        } else if (viewType == VIEW_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_browse_record_header, parent, false);
            return new HeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
            return new EmptyViewHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An empty dataset still reports one item (see getItemCount), and that single position
        // becomes the empty row.
        if (mDataset.size() == 0) {
            return VIEW_EMPTY;
        } else {
            Member member = mDataset.get(position);
            // Null entries are placeholders: at position 0 a null is the header, and at any other
            // position it is the load-more spinner.
            if (member == null) {
                if (position == 0) {
                    return VIEW_HEADER;
                }
                return VIEW_LOAD;
            } else if (member.mPkey.equals(hideMemberPkey)) {
                return VIEW_HIDE;
            }
            return VIEW_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Holders are told apart by class, not by view type. The subclass checks must come before
        // the final branch, because every holder is also a ViewHolder.
        if (holder instanceof BrowseRecordAdapter.ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else if (holder instanceof BrowseRecordAdapter.EmptyViewHolder) {
            if (mDelegate != null) {
                final EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
                mDelegate.setEmptyViewContent(emptyViewHolder.mTVEmpty, emptyViewHolder.mBtnAction);
            }
        } else if (holder instanceof BrowseRecordAdapter.HideViewHolder) {
            if (mDelegate != null) {
                mDelegate.setHideViewContent((HideViewHolder) holder);
            }
        } else if (holder instanceof BrowseRecordAdapter.HeaderViewHolder) {
            // The header text depends on the delegate's isEmptyList, not on mDataset, which at
            // least holds the null header entry here.
            if (mDelegate != null) {
                ((HeaderViewHolder) holder).setIsEmptyList(mContext, mDelegate.isEmptyList());
            }
        } else {
            // Click listeners are set again on every bind, replacing those of the member this
            // holder showed before.
            if (mOnItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read when the click happens, not captured at bind time,
                        // so it stays right after items shift.
                        int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView, pos);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onItemLongClick(holder.itemView, pos);
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
            }

            // These values are captured at bind time for the chat button. Unlike the click
            // callbacks, it always opens the member that was bound.
            final String _name = mDataset.get(position).mName;
            final String _location = mDataset.get(position).mLocation;
            final String _industry = mDataset.get(position).mIndustry;
            final String _pkey = mDataset.get(position).mPkey;
            final String _age = mDataset.get(position).mAge;
            final String _photo = mDataset.get(position).mPhoto;
            final String _randomKey = mDataset.get(position).mRandomKey;

            // The holder itself is passed as well, and onViewRecycled cancels Picasso requests
            // tagged with the holder.
            PicassoHelper.load(holder.context, holder, AppGlobal.getPhotoUrl(mDataset.get(position).mPhoto), holder.mIVMemberPhoto, R.drawable.empty_circle_photo, R.drawable.empty_circle_photo, new CropCircleTransformation());

            // Blank names and the literal string "null" are shown as empty text. Other names are
            // trimmed.
            holder.mTVMemberName.setText(_name != null && !_name.trim().isEmpty() && !_name.equals("null") ? _name.trim() : "");
            // The comma appears only when both parts are usable. For example, "Taipei" and
            // "Finance" give "Taipei, Finance", a null location with "Finance" gives "Finance",
            // and "null" with "" gives "".
            holder.mTVMemberLocationIndustry.setText(((_location != null && !_location.isEmpty() && !_location.equals("null")) ? _location : "") +
                    ((_industry != null && !_industry.isEmpty() && !_industry.equals("null") && _location != null && !_location.isEmpty() && !_location.equals("null")) ? ", " : "") +
                    ((_industry != null && !_industry.isEmpty() && !_industry.equals("null")) ? _industry : ""));
            // A null flag counts as not unread.
            if (mDataset.get(position).mIsUnreadRecord != null && mDataset.get(position).mIsUnreadRecord) {
                holder.mTVUnreadIcon.setVisibility(View.VISIBLE);
            } else {
                holder.mTVUnreadIcon.setVisibility(View.GONE);
            }

            if (mDataset.get(position).mIsLiked != null && mDataset.get(position).mIsLiked) {
                holder.mIVBtnLike.setImageResource(R.drawable.like_icon2_on);

                // For an already-liked member, the button's listener is replaced with one that
                // does nothing, so a listener left from an earlier bind of this holder cannot fire
                // a like.
                if (mDelegate != null) {
                    holder.mIVBtnLike.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                        }
                    });
                }
            } else {
                holder.mIVBtnLike.setImageResource(R.drawable.like_icon2);

                if (mDelegate != null) {
                    holder.mIVBtnLike.setOnClickListener(new View.OnClickListener() {
                        // Per-listener flag: once this listener has fired, further taps are
                        // ignored until the row is bound again and a new listener is set.
                        boolean isClicked = false;

                        public void onClick(View v) {
                            if (isClicked) return;
                            isClicked = true;
                            // The "on" icon is set before the delegate is called, so the button
                            // looks liked right after the tap.
                            holder.mIVBtnLike.setImageResource(R.drawable.like_icon2_on);
                            mDelegate.onImageButtonLikeClick(v, holder.getLayoutPosition());
                        }
                    });
                }
            }

            // The chat button works even without a delegate or item listener, and it passes the
            // captured member fields as intent extras.
            holder.mIVBtnChat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent_chat_detail = new Intent(v.getContext(), ChatDetailActivity.class);
                    intent_chat_detail.putExtra("memberKey", _pkey);
                    intent_chat_detail.putExtra("randomKey", _randomKey);
                    intent_chat_detail.putExtra("memberPhoto", _photo);
                    intent_chat_detail.putExtra("memberName", _name);
                    intent_chat_detail.putExtra("memberAge", _age);
                    intent_chat_detail.putExtra("memberLocation", _location);
                    intent_chat_detail.putExtra("memberIndustry", _industry);
                    v.getContext().startActivity(intent_chat_detail);
                }
            });
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Stops a photo load started for an earlier member from landing in this holder after it is
        // reused.
        Picasso.get().cancelTag(holder);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Returns at least 1, so the empty row can be shown when there is no data.
        return (mDataset.size() == 0) ? 1 : mDataset.size();
    }
}
