package com.evmemex.app.content.activity.blog.list.blogreply.viewHolder;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;

/**
 * Holds the "load more" spinner row of the blog reply lists; the layout it wraps
 * (progressbar_on_load_more) must contain a ProgressBar with id pbLoadMore.
 */
public class ProgressViewHolder extends RecyclerView.ViewHolder {

    public ProgressBar progressBar;

    public ProgressViewHolder(View view) {
        super(view);
        progressBar = (ProgressBar) view.findViewById(R.id.pbLoadMore);
    }

}
