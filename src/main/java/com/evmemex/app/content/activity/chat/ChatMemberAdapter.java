package com.evmemex.app.content.activity.chat;

import android.content.Context;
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

/**
 * Rows of chat partners with their latest message. A null entry is the load-more row; an empty
 * list shows one empty row whose text the delegate sets.
 */
public class ChatMemberAdapter extends RecyclerView.Adapter<ChatMemberAdapter.ViewHolder> {

    public ArrayList<Member> mDataset = new ArrayList<>();
    private Context mContext;
    private final int VIEW_LOAD = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_EMPTY = 2;

    public interface Delegate {
        void setEmptyViewContent(View emptyView);

        void onItemClick(View itemView, int position);

        void onItemLongClick(View itemView, int position);
    }

    private Delegate mDelegate;

    /**
     * The list is kept by reference, so the caller's changes show after a notify call. type is
     * the chat listing showType ("3" all conversations).
     */
    public ChatMemberAdapter(Context context, ArrayList<Member> dataset, String type) {
        this.mContext = context;
        this.mDataset = dataset;
    }

    public void setDelegateListener(Delegate delegate) {
        this.mDelegate = delegate;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Context context = itemView.getContext();
        public ImageView mIVMemberPhoto;
        public TextView mTVMemberName;
        public TextView mTVMessage;
        public TextView mTVTime;
        public TextView mTVUnreadNum;

        public ViewHolder(View v) {
            super(v);
            mIVMemberPhoto = v.findViewById(R.id.member_photo);
            mTVMemberName = v.findViewById(R.id.member_name);
            mTVMessage = v.findViewById(R.id.tvMessage);
            mTVTime = v.findViewById(R.id.tvTime);
            mTVUnreadNum = v.findViewById(R.id.tvUnreadNum);
        }
    }

    public static class EmptyViewHolder extends ViewHolder {
        public TextView mTVEmpty;

        public EmptyViewHolder(View v) {
            super(v);
            mTVEmpty = v.findViewById(R.id.tvEmpty);
            View button = v.findViewById(R.id.btnAction);
            if (button != null) button.setVisibility(View.GONE);
        }
    }

    public static class ProgressViewHolder extends ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.pbLoadMore);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_ITEM) {
            return new ViewHolder(inflater.inflate(R.layout.layout_item_chat_member, parent, false));
        } else if (viewType == VIEW_LOAD) {
            return new ProgressViewHolder(inflater.inflate(R.layout.progressbar_on_load_more, parent, false));
        }
        return new EmptyViewHolder(inflater.inflate(R.layout.layout_empty, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        if (mDataset.size() == 0) return VIEW_EMPTY;
        return mDataset.get(position) == null ? VIEW_LOAD : VIEW_ITEM;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else if (holder instanceof EmptyViewHolder) {
            if (mDelegate != null) mDelegate.setEmptyViewContent(((EmptyViewHolder) holder).mTVEmpty);
        } else {
            Member member = mDataset.get(position);
            if (mDelegate != null) {
                // The position is read at click time, so it stays right after rows move.
                holder.itemView.setOnClickListener(v -> mDelegate.onItemClick(holder.itemView, holder.getLayoutPosition()));
                holder.itemView.setOnLongClickListener(v -> {
                    mDelegate.onItemLongClick(holder.itemView, holder.getLayoutPosition());
                    return false;
                });
            }

            String name = isBlank(member.mName) ? "" : member.mName.trim();
            holder.mTVMemberName.setText(name + (isBlank(member.mAge) ? "" : ", " + member.mAge));

            String message = isBlank(member.latestMessage) ? "" : member.latestMessage;
            if ("image".equalsIgnoreCase(member.mChatMessageType))
                message = holder.context.getResources().getString(R.string.imageMessage);
            holder.mTVMessage.setText(message);

            String time = (isBlank(member.msgDateText) ? "" : member.msgDateText + " ") + (isBlank(member.msgTimeText) ? "" : member.msgTimeText);
            holder.mTVTime.setText(time.trim());

            if (member.unreadEmailNum > 0) {
                holder.mTVUnreadNum.setText(String.valueOf(member.unreadEmailNum));
                holder.mTVUnreadNum.setVisibility(View.VISIBLE);
            } else {
                holder.mTVUnreadNum.setVisibility(View.GONE);
            }

            // Pinned conversations ("isTopMsg" 1) are drawn on a tinted row.
            holder.itemView.setBackgroundResource("1".equals(member.showAtTop) ? R.color.chat_member_top_bg : android.R.color.transparent);
            holder.mTVMemberName.setAlpha(member.mIsBlocked != null && member.mIsBlocked ? 0.5f : 1f);

            PicassoHelper.load(holder.context, holder, AppGlobal.getPhotoUrl(member.mPhoto == null ? "" : member.mPhoto), holder.mIVMemberPhoto, R.drawable.empty_circle_photo, R.drawable.empty_circle_photo, new CropCircleTransformation());
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty() || text.equals("null");
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        Picasso.get().cancelTag(holder);
    }

    @Override
    public int getItemCount() {
        return mDataset.size() == 0 ? 1 : mDataset.size();
    }
}
