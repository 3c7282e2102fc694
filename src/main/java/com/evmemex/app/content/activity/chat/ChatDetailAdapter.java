/*
 * Shows a list of Chat records in a RecyclerView as chat bubbles, and draws null entries as a
 * load-more spinner row. getItemViewType picks the row kind, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder resets and fills each reused view: hidden-content and
 * action alerts, an image or text body, a day header when the day changes from the previous entry,
 * and alignment and colours by sender. Callers set the public fields and the two listeners before
 * rows are bound, because every bind reads them again. Clicks go back through OnItemClickListener,
 * and finished remote image loads go back through OnImageLoadListener, each with the holder's
 * position at the moment of the event.
 */
package com.evmemex.app.content.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.managephoto.UploadPhotoActivity;
import com.evmemex.app.content.activity.memberprofile.SelfProfileActivity;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.activity.userbcchat.UserBCChatActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.request.Chat;
import com.squareup.picasso.Callback;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * RecyclerView adapter over mDataset. A null element is a spinner row and any other element is a
 * chat bubble. Every view that a bind may change is set again on each bind, so a reused row does
 * not carry over the state of the message it showed before.
 */
public class ChatDetailAdapter extends RecyclerView.Adapter<ChatDetailAdapter.ViewHolder> {
    /**
     * Holds every sub-view of the chat item layout, looked up once per inflation. Both row kinds
     * use this class, so onCreateViewHolder can always return it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public Activity mActivity;
        private final Context context;
        public TextView mTVDate;
        public RelativeLayout mLayout;
        public TextView mTVMessage;
        private ImageView mIVPhoto;
        private LinearLayout mParentLayout;
        private LinearLayout mMsgParentLayout;
        private FrameLayout mParentFrameLayout;
        private FrameLayout mParentFrameLayout_Photo;
        private ImageView mIVHide;
        private LinearLayout mAlertLayout;
        private ImageView mIVAlertIcon;
        public TextView mTVAlertMsg;
        private LinearLayout mAlertLayout_vip;
        private ImageView mIVAlertIcon_vip;
        public TextView mTVAlertMsg_vip;
        public ImageView mIvPhotoMsg;
        public ProgressBar mPbLoadingMsg;
        public ImageView mIvPhotoError;
        public ImageView mIvNonSentIcon;
        public View mViewDimPhoto;

        /**
         * Looks up each child by id. When the inflated layout is the progress row, ids it lacks
         * leave their fields null, and the progress branch of onBindViewHolder never reads them.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            mTVDate = itemView.findViewById(R.id.tvDate);
            mIVPhoto = itemView.findViewById(R.id.profilePicImage);
            mTVMessage = itemView.findViewById(R.id.tvMessage);
            mLayout = itemView.findViewById(R.id.bubble_layout);
            mParentLayout = itemView.findViewById(R.id.bubble_layout_parent);
            mMsgParentLayout = itemView.findViewById(R.id.msg_layout_parent);
            mParentFrameLayout = itemView.findViewById(R.id.frame_layout_parent);
            mParentFrameLayout_Photo = itemView.findViewById(R.id.frame_layout_parent_photo);
            mIVHide = itemView.findViewById(R.id.ivHide);
            mAlertLayout = itemView.findViewById(R.id.alert_layout);
            mIVAlertIcon = itemView.findViewById(R.id.ivAlertIcon);
            mTVAlertMsg = itemView.findViewById(R.id.tvAlertMsg);
            mIvNonSentIcon = itemView.findViewById(R.id.ivNonSendIcon);
            mAlertLayout_vip = itemView.findViewById(R.id.alert_layout_vip);
            mIVAlertIcon_vip = itemView.findViewById(R.id.ivAlertIcon_vip);
            mTVAlertMsg_vip = itemView.findViewById(R.id.tvAlertMsg_vip);
            mIvPhotoMsg = itemView.findViewById(R.id.ivPhotoMsg);
            mPbLoadingMsg = itemView.findViewById(R.id.pbLoadingMsg);
            mIvPhotoError = itemView.findViewById(R.id.ivPhotoError);
            mViewDimPhoto = itemView.findViewById(R.id.viewDimPhoto);
        }
    }

    /**
     * Holder for the load-more row. It extends ViewHolder only so that one adapter type parameter
     * covers both row kinds.
     */
    public static class ProgressViewHolder extends ViewHolder {
        public ProgressBar progressBar;

        /**
         * The superclass constructor runs first and finds no bubble views in this layout. Only
         * progressBar is filled from the load-more layout.
         */
        public ProgressViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.pbLoadMore);
        }
    }

    /**
     * Backing list, shared by reference with the caller in the two-argument constructor, so the
     * caller's later changes show up here once the adapter is notified. Null entries stand for
     * spinner rows.
     */
    public ArrayList<Chat> mDataset;
    /**
     * When true, bubbles whose sender is not 1 take the system bubble colour instead of the usual
     * left-side colour.
     */
    public boolean mIsSystemMsg;
    /**
     * Must be assigned before a "/userbcchat" action text is tapped, because that handler calls
     * overridePendingTransition on it.
     */
    public Activity mActivity;
    /**
     * Set only by the two-argument constructor. The not-sent alert reads its strings and link
     * colour from it.
     */
    private Context mContext;
    /**
     * The view-type values returned by getItemViewType and tested in onCreateViewHolder.
     */
    private final int VIEW_LOAD = 0;
    private final int VIEW_ITEM = 1;
    /**
     * Photo reference loaded as the avatar of messages whose sender is not 1. It is also passed,
     * with mUserName, as an extra to the payment screen.
     */
    public String mUserPhoto = "";
    public String mUserName = "";
    /**
     * Compared case-insensitively with "0" on every bind to decide whether web URLs in message
     * text become links.
     */
    public String mUserKey = "";
    /**
     * Optional. Row, long-press, resend and photo clicks are wired only when this is non-null at
     * bind time.
     */
    private OnItemClickListener mOnItemClickListener;
    /**
     * Optional. It is told when a remote image message has finished loading.
     */
    private OnImageLoadListener mOnImageLoadListener;

    public interface OnImageLoadListener {

        /**
         * Called after a remote image loads into a row. position is the holder's layout position
         * at that moment.
         */
        void onImageMessageLoaded(View view, int position);
    }

    public interface OnItemClickListener {

        /**
         * Raised by the not-sent icon and by the error icon of a failed image upload.
         */
        void onResendClick(View view, int position);

        /**
         * Raised by a tap on the photo of an image message.
         */
        void onPhotoClick(View view, int position);

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Set this before the list binds. Rows already bound keep whatever listeners they were given.
     */
    public void setOnItemClickListener(@NonNull ChatDetailAdapter.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setOnImageLoadListener(@NonNull ChatDetailAdapter.OnImageLoadListener onImageLoadListener) {
        this.mOnImageLoadListener = onImageLoadListener;
    }

    /**
     * Leaves mContext unset, so this form does not provide the context the not-sent alert of
     * onBindViewHolder reads.
     */
    public ChatDetailAdapter() {
        mDataset = new ArrayList<>();
    }

    /**
     * Keeps the given list itself, not a copy.
     */
    public ChatDetailAdapter(Context context, ArrayList<Chat> myDataset) {
        mContext = context;
        mDataset = myDataset;
    }

    /**
     * Inflates the progress layout for VIEW_LOAD and the chat item layout for any other type. The
     * cast on return holds because ProgressViewHolder is a ViewHolder.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == VIEW_LOAD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_on_load_more, parent, false);
            viewHolder = new ProgressViewHolder(view);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_chat_detail, parent, false);
            viewHolder = new ViewHolder(v);
        }
        return (ViewHolder) viewHolder;
    }

    /**
     * A null element is a spinner row and anything else is a chat item. A null list or an index
     * out of range would throw here.
     */
    @Override
    public int getItemViewType(int position) {
        return mDataset.get(position) == null ? VIEW_LOAD : VIEW_ITEM;
    }

    /**
     * Binds one row. Spinner rows only get an indeterminate bar. A chat row goes through these
     * steps in order: content and alerts, then the day header, then the top margin, then sender
     * styling. needMarginTop collects whether any alert used the alert area, and if none did,
     * mAlertLayout is hidden at the end.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else {
            Chat chat = mDataset.get(position);
            // The previous entry decides whether a day header is shown. For position 0 it is null.
            // It may also be a null spinner entry, in which case the date and sender checks below
            // would dereference it.
            Chat chatPrev = position - 1 < 0 ? null : mDataset.get(position - 1);
            final String date = chat.mDisplayDate;
            String message = chat.mMessage;
            boolean needMarginTop = false;

            // Listeners read holder.getLayoutPosition() when the event happens, not the position
            // captured at bind time, so inserts or removals after binding still report the current
            // row.
            if (mOnItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final int position = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView, position);
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        final int position = holder.getLayoutPosition();
                        mOnItemClickListener.onItemLongClick(holder.itemView, position);
                        // Returning false tells the view the long press was not consumed.
                        return false;
                    }
                });

                holder.mIvNonSentIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onResendClick(view, pos);
                    }
                });
            }

            // Web links are detected only when mUserKey equals "0". For any other key the mask is
            // cleared, so a reused view does not keep links from an earlier bind.
            if ("0".equalsIgnoreCase(mUserKey)) {
                holder.mTVMessage.setAutoLinkMask(Linkify.WEB_URLS);
            } else {
                holder.mTVMessage.setAutoLinkMask(0);
            }
            // Resets state that only some branches set. The message click handler is added back
            // only by the action branch, and the VIP not-sent alert is shown again only for
            // unsendable own messages.
            holder.mTVMessage.setTextIsSelectable(true);
            holder.mTVMessage.setOnClickListener(null);
            holder.mAlertLayout_vip.setVisibility(View.GONE);

            // A message ending with the hide marker, after trimming, is shown without the marker,
            // with the hide icon and an underlined VIP prompt in the alert area. In this case the
            // image and action handling below is skipped.
            if (message != null && message.trim().endsWith("{##HideContent##}")) {
                needMarginTop = true;
                holder.mIVHide.setVisibility(View.VISIBLE);
                // replace removes every occurrence of the marker, not only the one at the end.
                holder.mTVMessage.setText(message.replace("{##HideContent##}", ""));
                holder.mTVMessage.setPadding(0, 0, 0, 0);
                holder.mIVAlertIcon.setVisibility(View.VISIBLE);
                holder.mIVAlertIcon.setImageResource(R.drawable.ic_error_white_24dp);
                holder.mIVAlertIcon.setColorFilter(ContextCompat.getColor(holder.context, R.color.colorAccent));
                holder.mTVAlertMsg.setPaintFlags(holder.mTVAlertMsg.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                holder.mTVAlertMsg.setText(holder.context.getResources().getString(R.string.msg_hide_become_vip));
                holder.mAlertLayout.setVisibility(View.VISIBLE);
                // Opens the payment plan screen with the peer's name and photo as extras.
                holder.mAlertLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), PaymentPlanActivity.class);
                        intent.putExtra("username", mUserName);
                        intent.putExtra("userPhoto", mUserPhoto);
                        v.getContext().startActivity(intent);
                    }
                });
            } else {
                holder.mIVHide.setVisibility(View.GONE);

                holder.mIvPhotoError.setVisibility(View.GONE);

                // mType must be non-null here, because equalsIgnoreCase is called on it.
                if (chat.mType.equalsIgnoreCase("image")) {

                    // The spinner and dim overlay start visible and are hidden by a successful
                    // remote load or by the failed-upload branch.
                    holder.mPbLoadingMsg.setVisibility(View.VISIBLE);
                    holder.mViewDimPhoto.setVisibility(View.VISIBLE);

                    // A non-empty temp path means the picture is a local file that has not yet
                    // been replaced by its remote URL. It is loaded only if the file still exists,
                    // and no callback is passed.
                    if (chat.mTempImageUrl != null && chat.mTempImageUrl.length() > 0) {
                        File imgFile = new File(chat.mTempImageUrl);
                        if (imgFile.exists()) {
                            // Blurred images go through the same load with a BlurConfig added.
                            if (chat.mIsBlur) {
                                PicassoHelper.load(holder.context, "MessagePhoto", imgFile, holder.mIvPhotoMsg, R.drawable.empty_photo_placeholder_s2, R.drawable.empty_photo_placeholder_s2, new RoundedCornersTransformation(0, 0), null,
                                        new PicassoHelper.BlurConfig(25, 3)
                                );
                            } else {
                                PicassoHelper.load(holder.context, "MessagePhoto", imgFile, holder.mIvPhotoMsg, R.drawable.empty_photo_placeholder_s2, R.drawable.empty_photo_placeholder_s2, new RoundedCornersTransformation(0, 0), null);
                            }
                        }
                        // Not sending and with no server key means the upload ended without a
                        // result. The spinner is hidden and the error icon is shown, and tapping
                        // it raises onResendClick.
                        if (!chat.mSending && (chat.mPkey == null || chat.mPkey.length() == 0)) {
                            holder.mPbLoadingMsg.setVisibility(View.GONE);
                            holder.mIvPhotoMsg.setOnClickListener(null);
                            holder.mIvPhotoError.setVisibility(View.VISIBLE);
                            holder.mIvPhotoError.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (mOnItemClickListener != null) {
                                        int pos = holder.getLayoutPosition();
                                        mOnItemClickListener.onResendClick(holder.itemView, pos);
                                    }
                                }
                            });
                        }
                    } else {
                        // With no temp path, message holds the image URL. On success the callback
                        // hides the spinner and dim overlay and notifies mOnImageLoadListener. On
                        // error it does nothing, so both stay visible.
                        if (chat.mIsBlur) {
                            PicassoHelper.load(holder.context, "MessagePhoto", message, holder.mIvPhotoMsg, R.drawable.empty_photo_placeholder_s2, R.drawable.empty_photo_placeholder_s2, new RoundedCornersTransformation(0, 0),
                                    new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            holder.mPbLoadingMsg.setVisibility(View.GONE);
                                            holder.mViewDimPhoto.setVisibility(View.GONE);
                                            if (mOnImageLoadListener != null) {
                                                int pos = holder.getLayoutPosition();
                                                mOnImageLoadListener.onImageMessageLoaded(holder.itemView, pos);
                                            }
                                        }

                                        @Override
                                        public void onError(Exception e) {

                                        }
                                    },
                                    new PicassoHelper.BlurConfig(25, 3)
                            );
                        } else {
                            PicassoHelper.load(holder.context, "MessagePhoto", message, holder.mIvPhotoMsg, R.drawable.empty_photo_placeholder_s2, R.drawable.empty_photo_placeholder_s2, new RoundedCornersTransformation(0, 0),
                                    new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            holder.mPbLoadingMsg.setVisibility(View.GONE);
                                            holder.mViewDimPhoto.setVisibility(View.GONE);
                                            if (mOnImageLoadListener != null) {
                                                int pos = holder.getLayoutPosition();
                                                mOnImageLoadListener.onImageMessageLoaded(holder.itemView, pos);
                                            }
                                        }

                                        @Override
                                        public void onError(Exception e) {

                                        }
                                    }
                            );
                        }
                    }

                    // Tapping the photo raises onPhotoClick with the current row position. This
                    // line runs for every image message, including the failed-upload case above.
                    holder.mIvPhotoMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnItemClickListener != null) {
                                int pos = holder.getLayoutPosition();
                                mOnItemClickListener.onPhotoClick(holder.itemView, pos);
                            }
                        }
                    });

                    // Only one of the two bubble frames is shown per row: the photo frame for
                    // images and the text frame otherwise.
                    holder.mParentFrameLayout.setVisibility(View.GONE);
                    holder.mParentFrameLayout_Photo.setVisibility(View.VISIBLE);

                } else {
                    // BlurMaskFilter needs a software layer to draw, because hardware-accelerated
                    // drawing ignores mask filters. The radius is a third of the text size, so
                    // 42px text gives a 14px blur.
                    if (chat.mIsBlur) {
                        holder.mTVMessage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        float radius = holder.mTVMessage.getTextSize() / 3;
                        BlurMaskFilter filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
                        holder.mTVMessage.getPaint().setMaskFilter(filter);
                    } else {
                        // Clears any blur that a reused view still has on its shared paint.
                        holder.mTVMessage.getPaint().setMaskFilter(null);
                    }
                    holder.mTVMessage.setText(message);
                    holder.mParentFrameLayout.setVisibility(View.VISIBLE);
                    holder.mParentFrameLayout_Photo.setVisibility(View.GONE);
                }

                // When both the action text and the action URL are non-empty, tapping the message
                // text opens an in-app screen. The alert area is hidden in this case, although the
                // alert text is set.
                if (chat.mActionText != null && !chat.mActionText.isEmpty() && chat.mActionURL != null && !chat.mActionURL.isEmpty()) {
                    needMarginTop = true;
                    holder.mIVAlertIcon.setVisibility(View.GONE);
                    holder.mTVAlertMsg.setPaintFlags(holder.mTVAlertMsg.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    holder.mTVAlertMsg.setText(chat.mActionText);
                    holder.mAlertLayout.setVisibility(View.GONE);

                    holder.mTVMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Matched on the lowercased URL. A path not listed here does nothing.
                            switch (chat.mActionURL.toLowerCase()) {
                                case "/userbcchat":
                                    Intent intentuserBCChat = new Intent(holder.context, UserBCChatActivity.class);
                                    intentuserBCChat.putExtra("comeFrom", String.valueOf(-1));
                                    holder.context.startActivity(intentuserBCChat);
                                    // Uses mActivity, which the caller sets, for the slide
                                    // animation.
                                    mActivity.overridePendingTransition(R.anim.top_to_bottom, R.anim.bottom_to_top);
                                    break;
                                case "/manage/edit":
                                    // Stores the current member for the profile screen and passes
                                    // that member's key as "userKey".
                                    SelfProfileActivity.setTempMemberData(AppGlobal.mMember());
                                    Intent intentProfile = new Intent(holder.context, SelfProfileActivity.class);
                                    intentProfile.putExtra("userKey", AppGlobal.mMember().mPkey);
                                    holder.context.startActivity(intentProfile);
                                    break;
                                case "/photo":
                                    Intent intentPhoto = new Intent(holder.context, UploadPhotoActivity.class);
                                    holder.context.startActivity(intentPhoto);
                                    break;
                            }
                        }
                    });
                }
            }

            // Both this entry's date and the previous entry's date are parsed as "yyyy-MM-dd
            // HH:mm:ss.SSS" and cut down to day precision. Any parse failure hides the header for
            // this row.
            try {
                Date chatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(date);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                boolean isNewDate = false;
                if (chatPrev != null) {
                    // Formatting to "yyyy-MM-dd" and parsing back drops the time of day. An entry
                    // at 00:10 after one at 23:50 the day before gives isNewDate true. Two entries
                    // on the same day give false.
                    Date date1 = format.parse(format.format(chatDate));
                    SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    String formattedDate2 = format.format(format2.parse(chatPrev.mDisplayDate));
                    Date date2 = format.parse(formattedDate2);
                    isNewDate = date1.after(date2);
                }

                // The header is shown only for the first row, or when this entry's day is strictly
                // later than the previous one's.
                if (chatPrev != null && isNewDate == false) {
                    holder.mTVDate.setVisibility(View.GONE);
                } else {
                    // The header reads "today", "yesterday" or month-day, each decided by
                    // comparing day-precision dates in the device's default time zone.
                    if (format.parse(format.format(new Date())).equals(format.parse(format.format(chatDate)))) {
                        holder.mTVDate.setText(holder.context.getResources().getString(R.string.today));
                    } else {
                        // 24 * 3600 * 1000 = 86,400,000 ms, one day, which fits in an int. If the
                        // current time is 09:00, this gives 09:00 on the day before, and its day
                        // is compared with the chat's day.
                        Date yesterday = new Date(new Date().getTime() - 24 * 3600 * 1000);
                        if (format.parse(format.format(yesterday)).equals(format.parse(format.format(chatDate)))) {
                            holder.mTVDate.setText(holder.context.getResources().getString(R.string.yesterday));
                        } else {
                            SimpleDateFormat formatDate = new SimpleDateFormat("MM-dd");
                            holder.mTVDate.setText(formatDate.format(chatDate));
                        }
                    }
                    holder.mTVDate.setVisibility(View.VISIBLE);
                }

            } catch (ParseException e) {
                holder.mTVDate.setVisibility(View.GONE);
                e.printStackTrace();
            }

            // A fresh LayoutParams with a 15-pixel top margin is set on the message row each bind.
            // The sender-change check chooses between two branches that set the same value.
            boolean isReplySender = false;
            if (chatPrev != null) {
                isReplySender = chatPrev.mSender != chat.mSender;
            }
            if (chatPrev != null && isReplySender) {
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params1.setMargins(0, 15, 0, 0);//寄件人間隔
                holder.mMsgParentLayout.setLayoutParams(params1);
            } else {
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params1.setMargins(0, 15, 0, 0);
                holder.mMsgParentLayout.setLayoutParams(params1);
            }

            // Sender 1 is drawn on the right with the right-hand bubble colour, white text and no
            // avatar. Any other sender is drawn on the left with the peer avatar.
            if (chat.mSender == 1) {
                holder.mIVPhoto.setVisibility(View.GONE);
                holder.mParentFrameLayout.getBackground().setColorFilter(ContextCompat.getColor(holder.context, R.color.color_bubble_right), PorterDuff.Mode.MULTIPLY);
                holder.mParentFrameLayout_Photo.getBackground().setColorFilter(ContextCompat.getColor(holder.context, R.color.color_bubble_right), PorterDuff.Mode.MULTIPLY);
                holder.mParentLayout.setGravity(Gravity.RIGHT);
                holder.mTVMessage.setTextColor(ContextCompat.getColor(holder.context, R.color.white_color));

                // An own message that cannot be sent shows the VIP alert. Its text is the first
                // string followed by the second in the link colour, and tapping it opens the
                // payment plan screen.
                if (!chat.mCanSent) {
                    needMarginTop = true;
                    holder.mAlertLayout_vip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), PaymentPlanActivity.class);
                            intent.putExtra("username", mUserName);
                            intent.putExtra("userPhoto", mUserPhoto);
                            v.getContext().startActivity(intent);
                        }
                    });

                    holder.mIVAlertIcon_vip.setImageResource(R.drawable.ic_error_white_24dp);
                    holder.mIVAlertIcon_vip.setColorFilter(ContextCompat.getColor(holder.context, R.color.colorAccent));

                    SpannableString msg1 = new SpannableString(mContext.getResources().getString(R.string.msg_not_sent_become_vip_1));
                    Spannable msg2Span = new SpannableString(mContext.getResources().getString(R.string.msg_not_sent_become_vip_2));
                    msg2Span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.linkColor)), 0, msg2Span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    holder.mTVAlertMsg_vip.setText(msg1);
                    holder.mTVAlertMsg_vip.append(msg2Span);

                    holder.mAlertLayout_vip.setVisibility(View.VISIBLE);
                }

                // For a broadcast message, the info alert is shown only when no non-null entry in
                // the whole list has sender 0. The first such entry ends the scan early.
                if (chat.mByUserBC) {
                    boolean mIsFirstMsg = true;
                    for (int i = 0; i < mDataset.size(); i++) {
                        if (mDataset.get(i) != null && mDataset.get(i).mSender == 0) {
                            mIsFirstMsg = false;
                            break;
                        }
                    }
                    if (mIsFirstMsg) {
                        needMarginTop = true;
                        holder.mIVAlertIcon.setVisibility(View.VISIBLE);
                        holder.mAlertLayout.setOnClickListener(null);
                        holder.mIVAlertIcon.setImageResource(R.drawable.ic_info_outline_white_24dp);
                        holder.mIVAlertIcon.setColorFilter(ContextCompat.getColor(holder.context, R.color.colorPrimary));
                        holder.mTVAlertMsg.setText(holder.context.getResources().getString(R.string.already_sent_userbc));
                        holder.mAlertLayout.setVisibility(View.VISIBLE);
                        holder.mTVAlertMsg.setTextColor(holder.context.getResources().getColor(R.color.textColorTertiary));
                    }
                }

                // The not-sent icon is hidden for both senders on every bind.
                holder.mIvNonSentIcon.setVisibility(View.GONE);

            } else {
                holder.mIVPhoto.setVisibility(View.VISIBLE);

                // The avatar comes from mUserPhoto, cropped to a circle, with the empty circle
                // drawable for both placeholder and error.
                PicassoHelper.load(holder.context, holder,
                        AppGlobal.getPhotoUrl(mUserPhoto),
                        holder.mIVPhoto,
                        R.drawable.empty_circle_photo, R.drawable.empty_circle_photo,
                        new CropCircleTransformation());
                holder.mParentFrameLayout.getBackground().setColorFilter(ContextCompat.getColor(holder.context, R.color.color_bubble_left), PorterDuff.Mode.MULTIPLY);
                holder.mParentFrameLayout_Photo.getBackground().setColorFilter(ContextCompat.getColor(holder.context, R.color.color_bubble_left), PorterDuff.Mode.MULTIPLY);
                holder.mTVMessage.setTextColor(ContextCompat.getColor(holder.context, R.color.black_color));

                // Applied after the left-side colour, so system threads override it for both
                // frames.
                if (mIsSystemMsg) {
                    holder.mParentFrameLayout.getBackground().setColorFilter(ContextCompat.getColor(holder.context, R.color.color_bubble_system), PorterDuff.Mode.MULTIPLY);
                    holder.mParentFrameLayout_Photo.getBackground().setColorFilter(ContextCompat.getColor(holder.context, R.color.color_bubble_system), PorterDuff.Mode.MULTIPLY);
                }

                holder.mParentLayout.setGravity(Gravity.LEFT);
                holder.mIvNonSentIcon.setVisibility(View.GONE);
            }

            // Only the hidden-content and first-broadcast paths leave the alert area visible. Any
            // path that did not set needMarginTop hides it, so a reused row does not keep an old
            // alert.
            if (!needMarginTop) {
                holder.mAlertLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Counts spinner placeholders as well as messages.
     */
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
