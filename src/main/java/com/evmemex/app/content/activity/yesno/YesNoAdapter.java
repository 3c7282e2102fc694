/*
 * Shows a list of Member entries in a RecyclerView using three row kinds. A member card is used
 * for normal entries, a loading spinner for null entries, and a single placeholder row when the
 * list is empty. Binding a member card fills in the name, age and location and loads the photo
 * through PicassoHelper. It also wires the taps: the photo and details open the profile, the like
 * icon goes to the host's OnItemClickListener, and the chat icon opens ChatDetailActivity with the
 * member's fields as extras. The list is shared by reference with the caller, which changes it and
 * notifies the adapter.
 */
package com.evmemex.app.content.activity.yesno;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.chat.ChatDetailActivity;
import com.evmemex.app.content.activity.memberprofile.MemberProfileActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.request.Member;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class YesNoAdapter extends RecyclerView.Adapter<YesNoAdapter.ViewHolder> {

    /**
     * The host gets the like tap with the row's layout position at click time, and is given the
     * empty row's TextView to fill in.
     */
    public interface OnItemClickListener {
        void onLikeClick(View view, int position);
        void setEmptyViewContent(View view);
    }

    /**
     * Held by reference and open to the host; a null entry stands for a loading row at that
     * position.
     */
    public ArrayList<Member> mDataset;
    private Context mContext;

    private OnItemClickListener mOnItemClickListener;

    /**
     * These values come from getItemViewType and are branched on in onCreateViewHolder.
     */
    private final int VIEW_LOAD = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_EMPTY = 2;

    /**
     * This constructor leaves mContext null, but binding a member row reads mContext for the
     * location tint and the profile intent, so member rows need the two-argument constructor.
     */
    public YesNoAdapter() {
        mDataset = new ArrayList<>();
    }

    /**
     * The caller's list replaces the freshly created one, so later changes the caller makes to it
     * show here once the adapter is notified.
     */
    public YesNoAdapter(Context mContext, ArrayList<Member> list) {
        mDataset = new ArrayList<>();
        this.mContext = mContext;
        this.mDataset = list;
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        // Any view type other than VIEW_ITEM or VIEW_LOAD gets the empty layout.
        if (viewType == VIEW_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_grid_item_yesno, parent, false);
            return new ViewHolder(view);

        } else if(viewType == VIEW_LOAD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_on_load_more, parent, false);
            return new ProgressViewHolder(view);

        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
            return new EmptyViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list still reports one row, so position 0 becomes the placeholder and the list
        // is never indexed.
        if (mDataset.size() == 0) return VIEW_EMPTY;
        return mDataset.get(position) == null ? VIEW_LOAD : VIEW_ITEM;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // ProgressViewHolder and EmptyViewHolder both extend ViewHolder, so these subtype checks
        // must come before the member branch.
        if (holder instanceof ProgressViewHolder)
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);

        else if (holder instanceof EmptyViewHolder) {

            if(mOnItemClickListener != null)
                mOnItemClickListener.setEmptyViewContent(((EmptyViewHolder) holder).mTVEmpty);

        } else {
            // For example, name "Ann" and age 30 give "Ann, 30".
            String memberDetails = mDataset.get(position).mName + ", " + mDataset.get(position).mAge;
            String memberLocation = mDataset.get(position).mLocation;
            // The size marker in the stored photo path is rewritten in place, e.g. "p_s1.jpg"
            // becomes "p_s2.jpg". Rebinding changes nothing further, and the chat intent later
            // sends the rewritten path.
            mDataset.get(position).mPhoto = mDataset.get(position).mPhoto.replace("_s1.", "_s2.");

            // The same drawable serves as both placeholder and error image, and the photo gets
            // corners of radius 23 with no margin.
            PicassoHelper.load(holder.context, this, AppGlobal.getPhotoUrl(mDataset.get(position).mPhoto), holder.mIVPhoto, R.drawable.empty_profile_photo, R.drawable.empty_profile_photo, new RoundedCornersTransformation(23, 0));

            holder.icLocation.setColorFilter(ContextCompat.getColor(mContext, R.color.yn_view_text_location));

            // The position is captured when the row is bound, unlike the like and chat handlers,
            // which read the layout position when tapped.
            holder.mIVPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intenetToMemberProfile(position);
                }
            });

            holder.mRLmemberDetailContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intenetToMemberProfile(position);

                }
            });

            // name and age
            holder.mTVMemberDetails.setText(memberDetails);
            // location
            if (!TextUtils.isEmpty(memberLocation) && !memberLocation.equals("null")) {
                // The location row shows only for a non-empty value other than the literal text
                // "null"; otherwise it is GONE and takes no space.
                holder.mLLlocation.setVisibility(View.VISIBLE);
                holder.mTVMemberLocation.setText(memberLocation);
            } else
                holder.mLLlocation.setVisibility(View.GONE);

            // Without a listener the like icon is left as it is, including any image or handler
            // from an earlier binding of this recycled holder.
            if (mOnItemClickListener != null) {

                // mIsLiked is a Boolean, so null counts as not liked.
                if (mDataset.get(position).mIsLiked != null && mDataset.get(position).mIsLiked) {
                    holder.mIVLike.setImageResource(R.drawable.yn_listing_like_on);
                    // The no-op handler replaces any handler from a previous binding, so tapping
                    // an already-liked member does nothing.
                    holder.mIVLike.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                } else {
                    holder.mIVLike.setImageResource(R.drawable.yn_listing_like_off);
                    holder.mIVLike.setOnClickListener(new View.OnClickListener() {
                        // Each bind makes a new listener, so this flag only blocks repeat taps
                        // until the row is bound again.
                        boolean isClicked = false;
                        @Override
                        public void onClick(final View view) {
                            if(isClicked)
                                return;
                            isClicked = true;
                            // The icon switches to "on" at once, before the host handles the like.
                            holder.mIVLike.setImageResource(R.drawable.yn_listing_like_on);
                            int pos = holder.getLayoutPosition();
                            mOnItemClickListener.onLikeClick(view, pos);
                        }
                    });
                }
            }

            holder.mIVChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when tapped, so it follows rows that moved after
                    // binding.
                    int position = holder.getLayoutPosition();
                    Intent i = new Intent(view.getContext(), ChatDetailActivity.class);
                    i.putExtra("memberKey", mDataset.get(position).mPkey);
                    i.putExtra("randomKey", mDataset.get(position).mRandomKey);
                    i.putExtra("memberPhoto", mDataset.get(position).mPhoto);
                    i.putExtra("memberName", mDataset.get(position).mName);
                    i.putExtra("memberAge", mDataset.get(position).mAge);
                    i.putExtra("memberLocation", mDataset.get(position).mLocation);
                    i.putExtra("memberIndustry", mDataset.get(position).mIndustry);

                    view.getContext().startActivity(i);
                }
            });
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Cancels the Picasso loads tagged with this holder when its row is recycled.
        Picasso.get().cancelTag(holder);
    }

    @Override
    public int getItemCount() {
        // Always at least one row, so the empty placeholder can be shown.
        return mDataset.size() == 0 ? 1 : mDataset.size();
    }

    public static class ProgressViewHolder extends ViewHolder {
        public ProgressBar progressBar;
        public ProgressViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.pbLoadMore);
        }
    }

    public static class EmptyViewHolder extends ViewHolder {
        public TextView mTVEmpty;
        private final Context context;
        public EmptyViewHolder(View view) {
            super(view);
            context = itemView.getContext();
            mTVEmpty = view.findViewById(R.id.tvEmpty);
        }
    }

    /**
     * Looks up the member card's views once per holder; the progress and empty holders extend it
     * so they can be returned as this adapter's holder type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Context context;

        private ImageView mIVPhoto;
        private ImageView mIVChat;
        public ImageView mIVLike;

        private RelativeLayout mRLmemberDetailContainer;
        private TextView mTVMemberDetails;
        private TextView mTVMemberLocation;
        private LinearLayout mLLlocation;
        private ImageView icLocation;

        public ViewHolder(View view) {
            super(view);
            context = itemView.getContext();

            mIVPhoto = view.findViewById(R.id.item_member_photo);
            mIVChat = view.findViewById(R.id.ivChat);
            mIVLike = view.findViewById(R.id.ivLike);

            mRLmemberDetailContainer = view.findViewById(R.id.rlMemberDetailConteiner);
            mTVMemberDetails = view.findViewById(R.id.item_member_details);
            mTVMemberLocation = view.findViewById(R.id.item_member_location);
            mLLlocation = view.findViewById(R.id.llLocation);
            icLocation = view.findViewById(R.id.ic_location);
        }
    }

    /**
     * Puts the member in MemberProfileActivity's temporary slot before starting it, and passes
     * both keys as extras; it uses the stored mContext, not the tapped view's.
     */
    private void intenetToMemberProfile(int position){

        MemberProfileActivity.setTempMemberData(mDataset.get(position));
        Intent i = new Intent(mContext, MemberProfileActivity.class);
        i.putExtra("randomKey", mDataset.get(position).mRandomKey);
        i.putExtra("userKey", mDataset.get(position).mPkey);
        mContext.startActivity(i);
    }


}
