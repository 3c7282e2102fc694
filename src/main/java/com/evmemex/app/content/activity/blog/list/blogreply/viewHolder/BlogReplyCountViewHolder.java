/*
 * Holds the reply-count TextView, found once by id from the row view, so binding code can set its
 * text without searching the layout again.
 */
package com.evmemex.app.content.activity.blog.list.blogreply.viewHolder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;

public class BlogReplyCountViewHolder extends RecyclerView.ViewHolder {

    public TextView tvBlogReplyCount;

    public BlogReplyCountViewHolder(View view) {
        super(view);
        tvBlogReplyCount = (TextView) view.findViewById(R.id.tvBlogReplyCount);
    }

}
