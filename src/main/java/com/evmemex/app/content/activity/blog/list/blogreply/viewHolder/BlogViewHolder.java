/*
 * Caches the views of one blog post row: text, images, and the like, reply, remove and more-action
 * controls. They are looked up by id once per holder, so the adapter can bind them through public
 * fields each time the holder is reused. RecyclerView recycles holders, so anything a bind sets on
 * these views, such as visibility, stays until a later bind changes it.
 */
package com.evmemex.app.content.activity.blog.list.blogreply.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;

public class BlogViewHolder extends RecyclerView.ViewHolder {

    public TextView tvNameAndAge;
    public ImageView ivRemove;
    public ImageView ivProfilePic;
    public TextView tvBlogContent;
    public ImageView ivBlogContent;
    public LinearLayout moreContainer;
    public LinearLayout numLikeContainer;
    public ImageView ivLike;
    public TextView tvNumberOfLike;
    public LinearLayout replyContainer;
    public ImageView ivReply;
    public TextView tvNumberOfReply;
    public ImageView ivMoreAction;

    /**
     * Each lookup runs against the row passed in. An id missing from that layout leaves the field
     * null, and a view of another type fails its cast with ClassCastException.
     */
    public BlogViewHolder(View view) {
        super(view);
        tvNameAndAge = (TextView) view.findViewById(R.id.tvNameAndAge);
        ivRemove = (ImageView) view.findViewById(R.id.ivRemove);
        ivProfilePic = (ImageView) view.findViewById(R.id.ivProfilePic);
        tvBlogContent = (TextView) view.findViewById(R.id.tvBlogContent);
        ivBlogContent = (ImageView) view.findViewById(R.id.ivBlogContent);
        moreContainer = (LinearLayout) view.findViewById(R.id.moreContainer);
        numLikeContainer = (LinearLayout) view.findViewById(R.id.numLikeContainer);
        ivLike = (ImageView) view.findViewById(R.id.ivLike);
        tvNumberOfLike = (TextView) view.findViewById(R.id.tvNumberOfLike);
        replyContainer = (LinearLayout) view.findViewById(R.id.replyContainer);
        ivReply = (ImageView) view.findViewById(R.id.ivReply);
        tvNumberOfReply = (TextView) view.findViewById(R.id.tvNumberOfReply);
        ivMoreAction = (ImageView) view.findViewById(R.id.ivMoreAction);
    }
}
