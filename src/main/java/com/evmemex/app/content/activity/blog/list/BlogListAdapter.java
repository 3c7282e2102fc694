/*
 * Backs a RecyclerView of blog posts, where a null entry in mDataset marks a load-more spinner row
 * and every other entry is a Blog shown with author photo, optional content image, text, like
 * count and reply count. getItemViewType reads the entry to choose the row kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the row and wires
 * its taps to a single OnItemClickListener with the row's position. The list type given at
 * construction decides which option buttons appear. Images load through PicassoHelper with the
 * holder passed in, and onViewRecycled cancels Picasso work tagged with that holder.
 */
package com.evmemex.app.content.activity.blog.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.request.Blog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class BlogListAdapter extends RecyclerView.Adapter<BlogListAdapter.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and tested in onCreateViewHolder; VIEW_LOAD is
     * used only for null dataset entries.
     */
    private final int VIEW_LOAD = 0;
    private final int VIEW_ITEM = 1;

    /**
     * Callbacks for taps inside a blog row; each receives the adapter position captured when the
     * row was last bound, and none fires while no listener is set.
     */
    public interface OnItemClickListener {
        void onRemoveClicked(View v, int position, Blog blog);

        void onProfilePicClicked(View v, int position);

        void onLikeClicked(View v, int position);

        void onReplyClicked(View v, int position);

        void onMoreClicked(View v, int position);

        void onMoreActionClicked(View v, int position);
    }

    /**
     * May stay null; every click handler checks it before calling.
     */
    private OnItemClickListener mOnItemClickListener;

    public static final String hideMemberPkey = "-999";

    /**
     * Public and shared with the caller, so items added or removed outside the adapter show only
     * after the caller issues a notify call; null entries are allowed and become progress rows.
     */
    public ArrayList<Blog> mDataset;
    private Context mContext;

    public static final int LIST_TYPE_ALL = 1;
    public static final int LIST_TYPE_MY = 2;
    public static final int LIST_TYPE_MEMBER = 3;

    /**
     * One of LIST_TYPE_ALL, LIST_TYPE_MY or LIST_TYPE_MEMBER; any other value matches no case in
     * onBindViewHolder's switch, leaving moreContainer and ivRemove as the recycled view had them.
     */
    private int type;

    public BlogListAdapter(Context context, ArrayList<Blog> dataset, int type) {
        mContext = context;
        mDataset = dataset;
        this.type = type;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public BlogListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        ViewHolder holder;
        if (viewType == VIEW_LOAD) {
            // inflate the progress view
            View progressView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_on_load_more, parent, false);
            holder = new ProgressViewHolder(progressView);

        } else {
            // inflate the normal item view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_blog_list, parent, false);
            holder = new ViewHolder(v);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // a null item stands for the load-more progress row
        Blog item = mDataset.get(position);
        // Example: for a dataset [postA, postB, null], positions 0 and 1 return VIEW_ITEM and
        // position 2 returns VIEW_LOAD, giving a spinner at the end of the list.
        if (item == null) {
            return VIEW_LOAD;
        }

        return VIEW_ITEM;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // ProgressViewHolder extends ViewHolder, so this instanceof test is what keeps progress
        // rows out of the blog binding below.
        if (holder instanceof ProgressViewHolder) {
            ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
            progressViewHolder.progressBar.setIndeterminate(true);
        } else {
            // Every view state is set on each bind, both on and off, because holders are reused
            // and would otherwise keep another post's visibility, selection or listeners.
            final Blog blog = mDataset.get(position);

            // load profile image
            PicassoHelper.load(mContext, holder, AppGlobal.getPhotoUrl(blog.mPhoto), holder.ivProfilePic, R.drawable.empty_circle_photo, R.drawable.empty_circle_photo, new CropCircleTransformation());

            // load blog content image
            if (blog.mImage1.length() > 0) {
                // for image part
                PicassoHelper.load(mContext, holder, AppGlobal.getPhotoUrl(blog.mImage1), holder.ivBlogContent, R.drawable.empty_photo_placeholder_s2, R.drawable.empty_photo_placeholder_s2);
                // An empty mImage1 means a text-only post, so the image view is removed from
                // layout with GONE rather than left as blank space; mImage1 must not be null here.
                holder.ivBlogContent.setVisibility(View.VISIBLE);
            } else {
                // for text
                holder.ivBlogContent.setVisibility(View.GONE);
            }

            // list type decides which option buttons are shown
            switch (type) {
                // The switch decides moreContainer and ivRemove, with ivRemove shown only in
                // LIST_TYPE_MY; any ivMoreAction visibility set here is replaced right after by
                // the owner check, which hides that button whenever blog.mRandomKey equals
                // AppGlobal.mMember()'s mRandomKey ignoring case and shows it otherwise, in every
                // list type.
                case LIST_TYPE_ALL:
                    holder.moreContainer.setVisibility(View.VISIBLE);
                    holder.ivRemove.setVisibility(View.GONE);
                    holder.ivMoreAction.setVisibility(View.VISIBLE);
                    break;
                case LIST_TYPE_MY:
                    holder.moreContainer.setVisibility(View.GONE);
                    holder.ivRemove.setVisibility(View.VISIBLE);
                    holder.ivMoreAction.setVisibility(View.GONE);
                    break;
                case LIST_TYPE_MEMBER:
                    holder.moreContainer.setVisibility(View.GONE);
                    holder.ivRemove.setVisibility(View.GONE);
                    holder.ivMoreAction.setVisibility(View.VISIBLE);
                    break;
            }

            // more action button occurs on other user
            if (blog.mRandomKey.equalsIgnoreCase(AppGlobal.mMember().mRandomKey))
                holder.ivMoreAction.setVisibility(View.GONE);
            else holder.ivMoreAction.setVisibility(View.VISIBLE);

            holder.tvNameAndAge.setText(blog.getNameAndAge());
            holder.tvBlogContent.setText(blog.mBlogContent);
            // Counts go through string resources that take the number as a format argument.
            holder.tvNumberOfLike.setText(mContext.getResources().getString(R.string.blog_number_of_like, blog.mLikeNum));
            holder.tvNumberOfReply.setText(mContext.getResources().getString(R.string.blog_number_of_reply, blog.mReplyNum));

            // The icon and the count carry the selected state together, set both ways so a reused
            // row never keeps an earlier post's liked look.
            if (blog.isLiked()) {
                holder.ivLike.setSelected(true);
                holder.tvNumberOfLike.setSelected(true);
            } else {
                holder.ivLike.setSelected(false);
                holder.tvNumberOfLike.setSelected(false);
            }

            // add click listener
            holder.ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // Only this callback receives the Blog itself rather than just the
                        // position.
                        mOnItemClickListener.onRemoveClicked(v, position, blog);
                    }
                }
            });
            holder.tvNameAndAge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on the name or photo of a post whose mRandomKey matches
                    // AppGlobal.mMember()'s key, ignoring case, do nothing; both the name and the
                    // photo route to onProfilePicClicked.
                    if (mOnItemClickListener != null && !blog.mRandomKey.equalsIgnoreCase(AppGlobal.mMember().mRandomKey)) { // except me
                        mOnItemClickListener.onProfilePicClicked(v, position);
                    }
                }
            });
            holder.ivProfilePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null && !blog.mRandomKey.equalsIgnoreCase(AppGlobal.mMember().mRandomKey)) { // except me
                        mOnItemClickListener.onProfilePicClicked(v, position);
                    }
                }
            });
            holder.ivBlogContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the content image runs the reply container's click handler, so it
                    // ends in onReplyClicked with the same position.
                    holder.replyContainer.callOnClick();
                }
            });

            holder.numLikeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Liking is one-way here: the Blog's liked flag, its count and both selected
                    // states change at once, before the listener is told, and later taps on an
                    // already liked post are ignored. Example: mLikeNum 4 becomes 5 and the text
                    // is reformatted with 5.
                    if (!blog.isLiked()) {
                        blog.setLiked(true);
                        blog.mLikeNum++;
                        holder.tvNumberOfLike.setText(mContext.getResources().getString(R.string.blog_number_of_like, blog.mLikeNum));
                        holder.ivLike.setSelected(true);
                        holder.tvNumberOfLike.setSelected(true);

                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onLikeClicked(v, position);
                        }
                    }
                }
            });
            holder.replyContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onReplyClicked(v, position);
                    }
                }
            });
            holder.moreContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onMoreClicked(v, position);
                    }
                }
            });
            holder.ivMoreAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onMoreActionClicked(v, position);
                    }
                }
            });
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Cancels Picasso requests tagged with this holder, the same object passed to
        // PicassoHelper.load in onBindViewHolder.
        Picasso.get().cancelTag(holder);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public void removeItem(int position) {
        // Out-of-range positions remove nothing and fall back to a full refresh.
        if (position >= 0 && position < mDataset.size()) {
            mDataset.remove(position);
            notifyItemRemoved(position);
            // Rows from the removed position on are rebound so their click listeners capture their
            // new, shifted positions; for example, after removing position 2 of 5, the former
            // position 3 rebinds as 2.
            notifyItemRangeChanged(position, mDataset.size());
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the list reference only and makes no notify call, so the caller must notify the
     * adapter afterwards.
     */
    public void setmDataset(ArrayList<Blog> mDataset) {
        this.mDataset = mDataset;
    }

    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder so each bind does not search the layout tree again.
         */
        private TextView tvNameAndAge;
        private ImageView ivRemove, ivProfilePic;
        private TextView tvBlogContent;
        private ImageView ivBlogContent;
        private LinearLayout moreContainer;
        private LinearLayout numLikeContainer;
        private ImageView ivLike;
        private TextView tvNumberOfLike;
        private LinearLayout replyContainer;
        private ImageView ivReply;
        private TextView tvNumberOfReply;
        private ImageView ivMoreAction;

        public ViewHolder(View itemView) {
            super(itemView);

            tvNameAndAge = (TextView) itemView.findViewById(R.id.tvNameAndAge);
            ivRemove = (ImageView) itemView.findViewById(R.id.ivRemove);
            ivProfilePic = (ImageView) itemView.findViewById(R.id.ivProfilePic);
            tvBlogContent = (TextView) itemView.findViewById(R.id.tvBlogContent);
            ivBlogContent = (ImageView) itemView.findViewById(R.id.ivBlogContent);
            moreContainer = (LinearLayout) itemView.findViewById(R.id.moreContainer);
            numLikeContainer = (LinearLayout) itemView.findViewById(R.id.numLikeContainer);
            ivLike = (ImageView) itemView.findViewById(R.id.ivLike);
            tvNumberOfLike = (TextView) itemView.findViewById(R.id.tvNumberOfLike);
            replyContainer = (LinearLayout) itemView.findViewById(R.id.replyContainer);
            ivReply = (ImageView) itemView.findViewById(R.id.ivReply);
            tvNumberOfReply = (TextView) itemView.findViewById(R.id.tvNumberOfReply);

            ivMoreAction = (ImageView) itemView.findViewById(R.id.ivMoreAction);
        }
    }

    // holder for the load-more progress row
    public static class ProgressViewHolder extends ViewHolder {

        /**
         * Found in the progress layout; onBindViewHolder sets it indeterminate on every bind.
         */
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.pbLoadMore);
        }
    }
}
