/*
 * Caches the views of one reply row, found by id once when the holder is created. Binding code
 * then reaches them through public fields instead of searching the layout on each bind.
 */
package com.evmemex.app.content.activity.blog.list.blogreply.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;

public class BlogReplyViewHolder extends RecyclerView.ViewHolder {

    public ImageView  ivProfilePic;
    public TextView   tvNameAndAge;
    public TextView   tvBlogReplyContent;
    public TextView   tvBlogReplyMore;
    public TextView   tvBlogReplyButton;
    public TextView   tvUnreadIcon;
    public TextView   tvLeftMargin;
    public RelativeLayout bottomDivider;

    /**
     * findViewById returns null for any id the inflated row lacks, so a field can be null when a
     * different layout is passed in. Each cast also assumes the view found has that exact type.
     */
    public BlogReplyViewHolder(View view) {

        super(view);
        ivProfilePic        = (ImageView) view.findViewById(R.id.ivProfilePic);
        tvNameAndAge        = (TextView) view.findViewById(R.id.tvNameAndAge);
        tvBlogReplyContent  = (TextView) view.findViewById(R.id.tvBlogReplyContent);
        tvBlogReplyMore     = (TextView) view.findViewById(R.id.tvBlogReplyMore);
        tvBlogReplyButton   = (TextView) view.findViewById(R.id.tvBlogReplyButton);
        tvUnreadIcon        = (TextView) view.findViewById(R.id.tvUnreadIcon);
        tvLeftMargin        = (TextView) view.findViewById(R.id.tvLeftMargin);
        bottomDivider       = (RelativeLayout) view.findViewById(R.id.bottomDivider);
    }

}
