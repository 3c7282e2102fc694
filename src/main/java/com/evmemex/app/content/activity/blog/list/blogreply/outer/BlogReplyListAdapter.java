/*
 * Shows one blog post and its replies in a single RecyclerView. Position 0 is the blog. Position 1
 * is a reply-count header when getBlogReplyNum() is above zero. Every later position maps onto
 * mDataset with that offset, and null entries or out-of-range positions show a spinner.
 * getItemViewType, getItemCount and the reply branch of onBindViewHolder must all apply the same
 * offset. Taps go to the listener, and a like updates the shared Blog and the row in place before
 * the listener is told. When mBlogData is null the list is empty.
 */
package com.evmemex.app.content.activity.blog.list.blogreply.outer;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.blog.list.blogreply.viewHolder.BlogReplyCountViewHolder;
import com.evmemex.app.content.activity.blog.list.blogreply.viewHolder.BlogReplyViewHolder;
import com.evmemex.app.content.activity.blog.list.blogreply.viewHolder.BlogViewHolder;
import com.evmemex.app.content.activity.blog.list.blogreply.viewHolder.ProgressViewHolder;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.framework.imageBrowser.ImageBrowserActivity;
import com.evmemex.app.request.Blog;
import com.evmemex.app.request.BlogReply;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class BlogReplyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * onCreateViewHolder inflates a reply row for any code it does not match explicitly.
     */
    private final int VIEW_LOAD = 0;
    private final int VIEW_BLOG = 1;
    private final int VIEW_REPLY_COUNT = 2;
    private final int VIEW_REPLY_MEMBER = 3;

    private Context mContext;
    /**
     * Public and shared with the caller. Null means no blog yet, which makes getItemCount return
     * 0.
     */
    public Blog mBlogData;
    public ArrayList<BlogReply> mDataset;
    private OnItemClickListener mOnItemClickListener;

    /**
     * The single-argument onProfilePicClicked serves the blog row. The two-argument form and
     * onBlogReplyClicked serve reply rows, where the int is an index into mDataset, not an adapter
     * position.
     */
    public interface OnItemClickListener {
        void onLikeClicked(View view);

        void onMoreClicked(View view);

        void onMoreActionClicked(View view);

        void onRemoveClicked(View view);

        void onProfilePicClicked(View view);

        void onProfilePicClicked(View view, int position);

        void onBlogReplyClicked(View view, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public BlogReplyListAdapter(Context context, Blog blogData, ArrayList<BlogReply> mDataset) {
        this.mContext = context;
        this.mBlogData = blogData;
        this.mDataset = mDataset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_LOAD) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_on_load_more, parent, false);
            return new ProgressViewHolder(v);
        } else if (viewType == VIEW_BLOG) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_blog_list, parent, false);
            return new BlogViewHolder(view);
        } else if (viewType == VIEW_REPLY_COUNT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_blogreply_count, parent, false);
            return new BlogReplyCountViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_blogreply_member, parent, false);
            return new BlogReplyViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        if (mBlogData == null) {
            return 0;
        }
        // One row for the blog, one more for the header when getBlogReplyNum() > 0, plus one per
        // mDataset entry including null placeholders. For example, a reply count of 3 and mDataset
        // [r1, r2, r3, null] gives 1 + 1 + 4 = 6.
        int itemCuont = 1;
        if (mBlogData.getBlogReplyNum() > 0) {
            itemCuont = itemCuont + 1;
        }
        return itemCuont + mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (mBlogData == null) {
            return VIEW_LOAD;
        } else {
            if (position == 0) {
                return VIEW_BLOG;
            } else {
                // First adapter position that maps onto mDataset: 1 without the header and 2 with
                // it.
                int startingReplyPosition = 1;
                if (mBlogData.getBlogReplyNum() > 0) {
                    startingReplyPosition = 2;
                }

                // Only position 1 with the header shown gives a negative offset, so that is the
                // single header row.
                if ((position - startingReplyPosition) < 0) {
                    return VIEW_REPLY_COUNT;
                } else {
                    // With the header and mDataset [r1, r2, null], position 3 maps to index 1 and
                    // is a reply, while position 4 maps to index 2, which is null, and is a
                    // spinner. The bounds check also sends any position past the list to the
                    // spinner.
                    if ((position - startingReplyPosition) < mDataset.size() && (mDataset.get((position - startingReplyPosition)) != null)) {
                        return VIEW_REPLY_MEMBER;
                    } else {
                        return VIEW_LOAD;
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ProgressViewHolder) {
            ProgressViewHolder progressHolder = (ProgressViewHolder) holder;
            progressHolder.progressBar.setIndeterminate(true);
        } else if (holder instanceof BlogViewHolder) {
            // Captured as final so the click handlers below read and change this same Blog object.
            final Blog blog = mBlogData;
            final BlogViewHolder blogHolder = (BlogViewHolder) holder;

            //set pic
            PicassoHelper.load(mContext, holder, AppGlobal.getPhotoUrl(blog.mPhoto), blogHolder.ivProfilePic,
                    R.drawable.empty_circle_photo, R.drawable.empty_circle_photo, new CropCircleTransformation());

            //set image in container
            if (blog.mImage1.length() > 0) {
                PicassoHelper.load(mContext, holder, AppGlobal.getPhotoUrl(blog.mImage1), blogHolder.ivBlogContent,
                        R.drawable.empty_photo_placeholder_s2, R.drawable.empty_photo_placeholder_s2);
                // The content image is shown only when mImage1 is non-empty and hidden otherwise,
                // so a recycled holder does not keep an old image visible.
                blogHolder.ivBlogContent.setVisibility(View.VISIBLE);
            } else {
                blogHolder.ivBlogContent.setVisibility(View.GONE);
            }

            // In this adapter the more container is always shown and the remove icon always
            // hidden.
            blogHolder.moreContainer.setVisibility(View.VISIBLE);
            blogHolder.ivRemove.setVisibility(View.GONE);
            blogHolder.tvNameAndAge.setText(blog.getNameAndAge());
            blogHolder.tvBlogContent.setText(blog.mBlogContent);
            blogHolder.tvNumberOfLike.setText(mContext.getResources().getString(R.string.blog_number_of_like, blog.mLikeNum));
            blogHolder.tvNumberOfReply.setText(mContext.getResources().getString(R.string.blog_number_of_reply, blog.mReplyNum));

            // Hidden only when mReplyNum is an empty string. Null or any non-empty value, "0"
            // included, keeps the reply container visible.
            if (blog.mReplyNum != null && blog.mReplyNum.length() == 0) {
                blogHolder.replyContainer.setVisibility(View.GONE);
            } else {
                blogHolder.replyContainer.setVisibility(View.VISIBLE);
            }

            if (blog.isLiked()) {
                blogHolder.ivLike.setSelected(true);
                blogHolder.tvNumberOfLike.setSelected(true);
            } else {
                blogHolder.ivLike.setSelected(false);
                blogHolder.tvNumberOfLike.setSelected(false);
            }

            blogHolder.ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onRemoveClicked(v);
                    }
                }
            });
            blogHolder.ivBlogContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> photoUrlArrayList = new ArrayList<String>();
                    // Swaps "_s2" for "_s1" in the image path, so "abc_s2.jpg" becomes
                    // "abc_s1.jpg". The one-item list and a placeholder drawable go to
                    // ImageBrowserActivity under the extra keys below.
                    photoUrlArrayList.add(blog.mImage1.replace("_s2", "_s1"));
                    Intent intent = new Intent(mContext, ImageBrowserActivity.class);
                    intent.putStringArrayListExtra("photoUrlArrayList", photoUrlArrayList);
                    intent.putExtra("placeholderImage", R.drawable.empty_photo_placeholder);

                    mContext.startActivity(intent);
                }
            });

            blogHolder.tvNameAndAge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onProfilePicClicked(v);
                    }
                }
            });
            blogHolder.ivProfilePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onProfilePicClicked(v);
                    }
                }
            });
            blogHolder.numLikeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Liking only turns on, so a tap on an already-liked blog does nothing. The
                    // Blog's flag and count and the row's text and selected state change before
                    // the listener is called, so the row updates at once. The listener receives
                    // only the view.
                    if (blog.isLiked() == false) {
                        blog.setLiked(true);
                        blog.mLikeNum = blog.mLikeNum + 1;

                        blogHolder.tvNumberOfLike.setText(mContext.getResources().getString(R.string.blog_number_of_like, blog.mLikeNum));
                        blogHolder.numLikeContainer.setVisibility(View.VISIBLE);
                        blogHolder.ivLike.setSelected(true);
                        blogHolder.tvNumberOfLike.setSelected(true);

                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onLikeClicked(v);
                        }
                    }
                }
            });

            blogHolder.moreContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onMoreClicked(v);
                    }
                }
            });
            blogHolder.ivMoreAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onMoreActionClicked(v);
                    }
                }
            });

            //hide blog more action for author
            if (blog.mRandomKey.equalsIgnoreCase(AppGlobal.mMember().mRandomKey)) {
                // Hides the more-action button when the blog's mRandomKey matches the current
                // member's, ignoring case. Both branches are set because holders are recycled.
                blogHolder.ivMoreAction.setVisibility(View.GONE);
            } else {
                blogHolder.ivMoreAction.setVisibility(View.VISIBLE);
            }

        } else if (holder instanceof BlogReplyCountViewHolder) {
            BlogReplyCountViewHolder blogReplyCountViewHolder = (BlogReplyCountViewHolder) holder;

            //blog reply count
            String reference;
            String sex;
            // Chooses R.string.he when the member's trimmed, lower-cased gender is "female" and
            // R.string.she otherwise. R.string.you replaces either one when the current member
            // wrote the blog.
            if (AppGlobal.mMember().mGender.trim().toLowerCase().equals("female")) {
                sex = mContext.getResources().getString(R.string.he);
            } else {
                sex = mContext.getResources().getString(R.string.she);
            }
            if (AppGlobal.mMember().mRandomKey.equals(mBlogData.mRandomKey)) {
                reference = mContext.getResources().getString(R.string.you);
            } else {
                reference = sex;
            }
            // mReplyNum is placed straight in front of the formatted resource text. For example,
            // "3" followed by the text built from the reference word.
            String totalReplyText = mBlogData.mReplyNum + mContext.getResources().getString(R.string.blogreply_list_total_reply_count, reference);
            blogReplyCountViewHolder.tvBlogReplyCount.setText(totalReplyText);
        } else if (holder instanceof BlogReplyViewHolder) {
            int adjustedPosition;

            // Turns the adapter position into an mDataset index by subtracting 1 for the blog row
            // and 1 more when the header is shown. With the header, position 2 becomes index 0.
            // This must match the offset in getItemViewType.
            int startingReplyPosition = 0;
            if (mBlogData.getBlogReplyNum() > 0) {
                startingReplyPosition = startingReplyPosition + 1;
            }
            adjustedPosition = position - 1 - startingReplyPosition;

            final BlogReply reply = mDataset.get(adjustedPosition);
            // This mDataset index, not the adapter position, is what every reply-row callback
            // receives.
            final int replyPostion = adjustedPosition;
            final BlogReplyViewHolder blogReplyHolder = (BlogReplyViewHolder) holder;

            //set pic
            PicassoHelper.load(mContext, holder, AppGlobal.getPhotoUrl(reply.mPhoto), blogReplyHolder.ivProfilePic,
                    R.drawable.empty_circle_photo, R.drawable.empty_circle_photo, new CropCircleTransformation());

            blogReplyHolder.tvNameAndAge.setText(reply.getNameAndAge());
            blogReplyHolder.tvBlogReplyContent.setText(reply.mReplyContent);
            // Reply rows here never show the divider or the indent. Both are reset on each bind
            // because the layout is shared and holders are recycled.
            blogReplyHolder.bottomDivider.setVisibility(View.GONE);
            blogReplyHolder.tvBlogReplyButton.setVisibility(View.VISIBLE);

            // Set both ways so a recycled holder does not keep a stale unread marker.
            if (reply.mHasUnreadReply) {
                blogReplyHolder.tvUnreadIcon.setVisibility(View.VISIBLE);
            } else {
                blogReplyHolder.tvUnreadIcon.setVisibility(View.GONE);
            }
            blogReplyHolder.tvLeftMargin.setVisibility(View.GONE);

            blogReplyHolder.tvBlogReplyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onBlogReplyClicked(v, replyPostion);
                    }
                }
            });

            // The more link appears only when mNumOfInnerReply > 0 and shows that count. It calls
            // onBlogReplyClicked with the same index as the reply button, so the listener can tell
            // the two apart only by the view.
            if (reply.mNumOfInnerReply > 0) {
                blogReplyHolder.tvBlogReplyMore.setVisibility(View.VISIBLE);
                blogReplyHolder.tvBlogReplyMore.setText(mContext.getResources().getString(R.string.blogreply_list_reply_more,
                        String.valueOf(reply.mNumOfInnerReply)));
                blogReplyHolder.tvBlogReplyMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onBlogReplyClicked(v, replyPostion);
                        }
                    }
                });
            } else {
                blogReplyHolder.tvBlogReplyMore.setVisibility(View.GONE);
            }

            blogReplyHolder.tvNameAndAge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onProfilePicClicked(v, replyPostion);
                    }
                }
            });
            blogReplyHolder.ivProfilePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onProfilePicClicked(v, replyPostion);
                    }
                }
            });
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancels Picasso loads tagged with this holder, the tag passed to PicassoHelper.load
        // while binding, so an image cannot arrive in a row that now shows another item.
        Picasso.get().cancelTag(holder);
    }
}
