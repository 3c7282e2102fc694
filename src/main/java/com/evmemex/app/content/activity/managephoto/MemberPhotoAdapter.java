/*
 * Fills a RecyclerView grid of a member's photos from mDataset. Position 0 is drawn as an
 * add-photo tile, and each later position loads its photo URL through Picasso and shows approval
 * badges. A tap on a tile reaches the Delegate with the tile's current position, but only if a
 * delegate was set before the tile was bound. An empty list maps to the empty-message layout
 * through getItemViewType.
 */
package com.evmemex.app.content.activity.managephoto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.request.Photo;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MemberPhotoAdapter extends RecyclerView.Adapter<MemberPhotoAdapter.ViewHolder> {
    /**
     * The second constructor shares the caller's list by reference, so changes the caller makes to
     * it show after a notify call.
     */
    public ArrayList<Photo> mDataset = new ArrayList<>();
    private Context mContext;
    private Delegate mDelegate;

    /**
     * These view types are returned by getItemViewType and tested in onCreateViewHolder; any type
     * other than VIEW_ITEM inflates the empty layout.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_EMPTY = 2;


    /**
     * Leaves mDataset as an empty list and mContext as null.
     */
    public MemberPhotoAdapter() {

    }

    public MemberPhotoAdapter(Context context, ArrayList<Photo> arrayList) {
        mContext = context;
        mDataset = arrayList;
    }

    public void setDelegateListener(Delegate delegate){
        mDelegate = delegate;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;

        if (viewType == VIEW_ITEM){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_grid_member_photo, parent, false);
            holder = new ViewHolder(v);
        }else{
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
            // EmptyViewHolder extends ViewHolder, so the adapter's single holder type covers both
            // layouts.
            holder = new EmptyViewHolder(v);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the whole list is empty, so every position in a
        // non-empty list uses the photo layout.
        if (mDataset.size() == 0){
            return VIEW_EMPTY;
        }else{
            return VIEW_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (holder instanceof EmptyViewHolder){
            final EmptyViewHolder temp = (EmptyViewHolder) holder;
            temp.mTVEmpty.setText(temp.context.getResources().getString(R.string.no_photo_msg));
        }else{
            // Position 0 always shows the add-photo drawable and hides both badges, so the Photo
            // at index 0 is never drawn.
            if(position == 0){
                holder.mImageViewPhoto.setImageDrawable(holder.context.getResources().getDrawable(R.drawable.add_photo_rect_fill));
                holder.mIVWaitingForApproval.setVisibility(View.GONE);
                holder.mIVUnapprove.setVisibility(View.GONE);
            } else {
                String imageUrl = AppGlobal.getPhotoUrl(mDataset.get(position).mPhotoURL);

                // NO_CACHE makes Picasso skip the memory cache lookup, so a photo replaced under
                // the same URL is fetched again.
                Picasso.get().load(imageUrl)
                        .error(R.drawable.empty_photo)
                        .placeholder(R.drawable.empty_photo)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(holder.mImageViewPhoto);

                // An empty approval status marks a photo as waiting for approval, and "0" marks it
                // as unapproved; null or any other value hides both badges.
                if (mDataset.get(position).mApprovalStatus!=null && mDataset.get(position).mApprovalStatus.isEmpty()) {
                    holder.mIVWaitingForApproval.setVisibility(View.VISIBLE);
                } else {
                    holder.mIVWaitingForApproval.setVisibility(View.GONE);
                }

                if (mDataset.get(position).mApprovalStatus!=null && mDataset.get(position).mApprovalStatus.equals("0")) {
                    holder.mIVUnapprove.setVisibility(View.VISIBLE);
                } else {
                    holder.mIVUnapprove.setVisibility(View.GONE);
                }
            }

            // The listener is set only when a delegate exists at bind time, so setDelegateListener
            // must be called before binding for taps to work.
            if (mDelegate != null){
                holder.mLayoutPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getLayoutPosition is read at tap time, so the index stays correct after
                        // items move without a rebind.
                        mDelegate.onItemClick(view, holder.getLayoutPosition());
                    }
                });
            }
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        Picasso.get().cancelTag(holder);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each holder keeps its item view's context, which onBindViewHolder uses to load strings
         * and drawables.
         */
        private final Context context = itemView.getContext();

        public FrameLayout mLayoutPhoto;
        public ImageView mImageViewPhoto;
        public ImageView mIVWaitingForApproval;
        public ImageView mIVUnapprove;

        public ViewHolder(View v) {
            super(v);
            mLayoutPhoto = (FrameLayout) v.findViewById(R.id.photoLayout);
            mImageViewPhoto = (ImageView) v.findViewById(R.id.item_member_photo);
            mIVWaitingForApproval = (ImageView) v.findViewById(R.id.ivWaitingForApproval);
            mIVUnapprove = (ImageView) v.findViewById(R.id.ivUnapprove);
        }
    }

    /**
     * Inherits the photo view lookups from ViewHolder and adds the empty-message text view.
     */
    public static class EmptyViewHolder extends MemberPhotoAdapter.ViewHolder {
        private final Context context = itemView.getContext();
        public TextView mTVEmpty;

        public EmptyViewHolder(View v) {
            super(v);
            mTVEmpty = (TextView) v.findViewById(R.id.tvEmpty);
        }
    }

    public interface Delegate{
        void onItemClick(View view, int position);
    }
}
