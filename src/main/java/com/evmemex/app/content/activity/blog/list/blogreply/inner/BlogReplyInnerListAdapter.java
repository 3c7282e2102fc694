/*
 * Shows a flat list of BlogReply items in a RecyclerView, where each null entry becomes a
 * load-more spinner row and every other entry becomes a reply row with a circular profile picture,
 * name and text. Reply rows hide the unread, reply and more controls of the shared reply layout.
 * They indent when the reply is an inner reply and draw a bottom divider only on the last
 * position. Taps on the name or picture go to an optional listener with the adapter position. The
 * list is a public field held by reference, so the owner changes it and then notifies the adapter.
 */
package com.evmemex.app.content.activity.blog.list.blogreply.inner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.blog.list.blogreply.viewHolder.BlogReplyViewHolder;
import com.evmemex.app.content.activity.blog.list.blogreply.viewHolder.ProgressViewHolder;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.request.BlogReply;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class BlogReplyInnerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes from getItemViewType. onCreateViewHolder tests only VIEW_LOAD, so any other
     * code inflates a reply row.
     */
    private final int VIEW_LOAD = 0;
    private final int VIEW_REPLY_MEMBER = 3;

    private Context mContext;
    /**
     * Public and not copied, so callers can append or remove entries, such as a trailing null for
     * the spinner. They must then notify the adapter, because getItemCount and getItemViewType
     * read this list directly.
     */
    public ArrayList<BlogReply> mDataset;
    /**
     * May stay null, so every click handler checks it before calling.
     */
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onProfilePicClicked(View view, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public BlogReplyInnerListAdapter(Context context, ArrayList<BlogReply> mDataset) {
        this.mContext = context;
        this.mDataset = mDataset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_LOAD) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_on_load_more, parent, false);
            return new ProgressViewHolder(v);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_blogreply_member, parent, false);
        return new BlogReplyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the spinner placeholder. For example, [r1, r2, null] gives types 3, 3
        // and 0.
        BlogReply match = mDataset.get(position);
        if (match == null) {
            return VIEW_LOAD;
        } else {
            return VIEW_REPLY_MEMBER;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ProgressViewHolder) {
            ProgressViewHolder progressHolder = (ProgressViewHolder) holder;
            progressHolder.progressBar.setIndeterminate(true);
        } else if (holder instanceof BlogReplyViewHolder) {
            final BlogReply reply = mDataset.get(position);
            BlogReplyViewHolder blogReplyHolder = (BlogReplyViewHolder) holder;

            //set pic
            PicassoHelper.load(mContext, holder, AppGlobal.getPhotoUrl(reply.mPhoto), blogReplyHolder.ivProfilePic,
                    R.drawable.empty_circle_photo, R.drawable.empty_circle_photo, new CropCircleTransformation());

            blogReplyHolder.tvNameAndAge.setText(reply.getNameAndAge());
            blogReplyHolder.tvBlogReplyContent.setText(reply.mReplyContent);

            // The reply layout is shared with the outer adapter, which shows these controls, so
            // they are hidden on every bind here.
            blogReplyHolder.tvUnreadIcon.setVisibility(View.GONE);
            blogReplyHolder.tvBlogReplyButton.setVisibility(View.GONE);
            blogReplyHolder.tvBlogReplyMore.setVisibility(View.GONE);

            // Set in both branches because holders are recycled, and a reused holder would
            // otherwise keep the previous row's indent.
            if (reply.mIsInnerReply) {
                blogReplyHolder.tvLeftMargin.setVisibility(View.VISIBLE);
            } else {
                blogReplyHolder.tvLeftMargin.setVisibility(View.GONE);
            }

            blogReplyHolder.tvNameAndAge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // Reports the position captured when this row was bound.
                        mOnItemClickListener.onProfilePicClicked(v, position);
                    }
                }
            });
            blogReplyHolder.ivProfilePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onProfilePicClicked(v, position);
                    }
                }
            });

            // With 5 entries only position 4 shows the divider. If the last entry is a null
            // spinner, no reply row shows it, because that position binds a ProgressViewHolder.
            if (position == mDataset.size() - 1) {
                blogReplyHolder.bottomDivider.setVisibility(View.VISIBLE);
            } else {
                blogReplyHolder.bottomDivider.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancels Picasso requests tagged with this holder, the same object passed to
        // PicassoHelper.load in onBindViewHolder, so a slow load cannot land in a reused row.
        Picasso.get().cancelTag(holder);
    }
}
