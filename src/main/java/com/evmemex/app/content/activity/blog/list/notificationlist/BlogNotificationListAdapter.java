/*
 * Shows notifications in a RecyclerView using three row kinds: a null entry becomes a load-more
 * spinner, an entry whose mUserPKey equals "-999" becomes a section header, and any other entry
 * becomes a notification row. getItemViewType picks the kind from the entry, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder dispatches on the holder's class. The adapter
 * keeps the caller's list reference, so changes the caller makes to that list appear after a
 * notify call. Clicks and long clicks on notification rows go to the listener set through
 * setOnItemClickListener, along with the row's current layout position.
 */
package com.evmemex.app.content.activity.blog.list.notificationlist;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.request.Notice;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class BlogNotificationListAdapter extends RecyclerView.Adapter<BlogNotificationListAdapter.ViewHolder>{

    private OnItemClickListener mOnItemClickListener;
    private Context mContext;
    /**
     * Public and replaced by the constructor argument, so the empty list created here is discarded
     * as soon as the adapter is built.
     */
    public ArrayList<Notice> mDataset = new ArrayList<>();

    /**
     * These three codes link getItemViewType to onCreateViewHolder and must stay distinct.
     */
    private final int VIEW_LOAD = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_HEADER = 2;
    /**
     * Sentinel user key: any non-null entry carrying it is drawn as a header row, not as a
     * notification.
     */
    public static final String headerMemberPkey = "-999";

    public BlogNotificationListAdapter(Context context, ArrayList<Notice> dataset) {
        mContext = context;
        mDataset = dataset;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public BlogNotificationListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,  int viewType) {
        // Any code other than LOAD or HEADER falls through to the notification layout.
        if(viewType == VIEW_LOAD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_on_load_more, parent, false);
            return new ProgressViewHolder(view);
        } else if(viewType == VIEW_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_blog_notification_list_header, parent, false);
            return new HeaderHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_blog_notification_list, parent, false);
            return new ViewHolder(view);
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Null entries are load-more placeholders. Non-null entries need a non-null mUserPKey,
        // because it is compared with equals here.
        Notice item = mDataset.get(position);
        if(item == null) {
            return VIEW_LOAD;
        } else if (item.mUserPKey.equals(headerMemberPkey)) {
            return VIEW_HEADER;
        } else {
            return VIEW_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(final BlogNotificationListAdapter.ViewHolder holder,  int position) {
        // ProgressViewHolder and HeaderHolder both extend ViewHolder, so these subclass checks
        // must come before the final else branch. Otherwise every holder would be bound as a
        // notification row.
        if(holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else if (holder instanceof HeaderHolder) {
            // A header's text depends on its own entry's read flag: read gives the older-messages
            // string and unread gives the new-messages string.
            if (mDataset.get(position).mIsRead) {
                ((HeaderHolder) holder).tvHeader.setText(mContext.getResources().getString(R.string.blog_notification_list_header_old_msg));
            } else {
                ((HeaderHolder) holder).tvHeader.setText(mContext.getResources().getString(R.string.blog_notification_list_header_new_msg));
            }
        } else {
            Notice notice = mDataset.get(position);

            // 设置监听事件
            if (mOnItemClickListener != null) {
                // The position is read when the click happens, through getLayoutPosition, not
                // captured at bind time. A row that shifts after later inserts or removals
                // therefore still reports where it is now.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView, pos);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onItemLongClick(holder.itemView, pos);
                        // Returns false, so the long press is reported as not consumed.
                        return false;
                    }
                });
            }

            // 设置通知内容
            List<String> sections = Arrays.asList(notice.mNotice.split(Pattern.quote(notice.mName), -1));
            // Pattern.quote makes the name match literally even if it holds regex characters. The
            // -1 limit keeps empty pieces at the ends. For example, notice "Sam liked your post"
            // with name "Sam" splits into ["", " liked your post"]. That renders as " ", then a
            // blue "Sam ", then " liked your post ". Each later piece follows one occurrence of
            // the name.
            holder.tvMessage.setText(sections.get(0).trim() + " ");
            for (int i = 1; i < sections.size(); i ++) {
                String sectionString = sections.get(i);
                Spannable spannableString = new SpannableString(notice.mName + " ");
                // The blue span covers the name and its trailing space, and is exclusive at both
                // ends so appended text is not coloured.
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.blog_text_blue)), 0,spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // setText on the first piece has already replaced the recycled row's old text, so
                // these appends build on a fresh value.
                holder.tvMessage.append(spannableString);
                SpannableString spannableSection = new SpannableString(sectionString + " ");
                holder.tvMessage.append(spannableSection);
            }
            // Skips empty text and the literal string "null". The old text is cleared in that
            // case, so a recycled row does not keep the previous row's description.
            if (notice.mDescription != null && !notice.mDescription.isEmpty() && !notice.mDescription.equals("null")) {
                holder.tvBlogContent.setText(notice.mDescription);
            } else {
                holder.tvBlogContent.setText("");
            }

            // 设置背景颜色
            if (mDataset.get(position).mIsRead) {
                holder.contentView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorTransparent));
            } else {
                holder.contentView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.blog_notification_new_bg));
            }

            // 加载头像
            PicassoHelper.load(mContext, holder, AppGlobal.getPhotoUrl(notice.mPhoto), holder.ivProfilePic, R.drawable.empty_circle_photo, R.drawable.empty_circle_photo, new CropCircleTransformation());
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Cancels any Picasso request whose tag is this holder. The holder is passed to
        // PicassoHelper.load when binding, so a slow image cannot land in a row that now shows
        // another notice.
        Picasso.get().cancelTag(holder);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Positions given to these callbacks are layout positions, which index into mDataset.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }


    /**
     * Extends the notification ViewHolder so every kind fits the adapter's single holder type.
     * Only progressBar is used when binding.
     */
    public static class ProgressViewHolder extends ViewHolder {

        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.pbLoadMore);
        }
    }

    // 列表的item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Bound only in the notification branch of onBindViewHolder.
         */
        private RelativeLayout contentView;
        private ImageView ivProfilePic;
        private TextView tvMessage;
        private TextView tvBlogContent;

        public ViewHolder(View v) {
            super(v);
            contentView = v.findViewById(R.id.contentView);
            ivProfilePic = v.findViewById(R.id.ivProfilePic);
            tvMessage = v.findViewById(R.id.tvMessage);
            tvBlogContent = v.findViewById(R.id.tvBlogContent);
        }
    }

    /**
     * Also extends the notification ViewHolder; onBindViewHolder uses only tvHeader for it.
     */
    public static class HeaderHolder extends ViewHolder {

        private TextView tvHeader;
        public HeaderHolder(View v) {
            super(v);
            tvHeader = v.findViewById(R.id.tvHeader);
        }
    }
}
