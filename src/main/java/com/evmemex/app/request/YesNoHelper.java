/*
 * Queues yes/no choices on members and sends them to the server through YesNoRequest, either one
 * request per member or batched into one list request, after gating each choice on a cached daily
 * right check. The immediate queue sends one member at a time and keeps its head until the reply
 * or error callback removes it. The list queue collects members and flushes them when it reaches
 * the configured size or after the configured interval, keeping a sent snapshot so each member of
 * a failed batch can be reported. Reply callbacks may then open a chat or a broadcast-chat popup,
 * or queue matched-member popups that are shown one at a time at least ten seconds apart, using a
 * time stored in shared preferences. mActivity must be set through setCurrentActivity before any
 * reply that opens a screen.
 */
package com.evmemex.app.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.evmemex.app.R;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.content.activity.Dialog.BecomeFreeTrialVIPPopupActivity;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.Dialog.DialogHelper;
import com.evmemex.app.content.activity.Dialog.TrialBecomeVipPopupActivity;
import com.evmemex.app.content.activity.chat.ChatDetailActivity;
import com.evmemex.app.content.activity.chat.ChatMatchedMemberListActivity;
import com.evmemex.app.content.activity.managephoto.UploadPhotoActivity;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.activity.userbcchat.UserBCChatActivity;
import com.evmemex.app.content.activity.yesno.ChatRecommendActivity;
import com.evmemex.app.content.global.AppBuildInType;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.ActivityResultHelper;
import com.evmemex.app.content.helper.BadgeReloadHelper;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.Connectivity;
import com.evmemex.app.framework.connection.ETConnection;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The constructor sets this object as the delegate of both YesNoRequest and UserBCChatRequest, so
 * the replies to both kinds of request arrive in the did... callbacks below.
 */
public class YesNoHelper implements YesNoRequest.Delegate, UserBCChatRequest.Delegate {

    /**
     * Values returned by getRightStatus: Requesting until a right check has answered, then Granted
     * or Decline.
     */
    public static final int kCheckRightStatus_Requesting = 0;
    public static final int kCheckRightStatus_Granted = 1;
    public static final int kCheckRightStatus_Decline = 2;
    private static final String kLastShowTimeMatchedPopup = "kLastShowTimeMatchedPopup";
    /**
     * Minimum gap between two matched popups, in seconds; it is compared with a difference in
     * seconds and multiplied by 1000 for Handler delays.
     */
    private static final int timeIntervalShowMatchedPopup = 10;

    private static YesNoHelper sYesNoHelper;
    /**
     * Pkeys of every member that addYesNo accepted; this class only appends to it.
     */
    public ArrayList<String> mAddedMembers;
    private Context mContext;
    private YesNoRequest mYesNoRequest;
    private UserBCChatRequest mUserBCChatRequest;
    /**
     * True while a delayed flush of the list queue is posted, so repeated adds post at most one
     * timer.
     */
    private boolean mHasScheduleSendYesNo = false;
    /**
     * Epoch milliseconds at which the first member entered the list queue since the last flush; 0
     * means no batching window is open.
     */
    private long mSendYesNoDate = 0;
    private ArrayList<YesNoHelperDelegate> mDelegates;
    /**
     * Immediate queue in send order; while mIsQueueRequesting is true, index 0 is the member whose
     * ClickYesNo request is in flight, and the callbacks read it by position.
     */
    private ArrayList<Member> mMemberQueue;
    /**
     * Yes/no value and from flag for each member in mMemberQueue, keyed by the same Member
     * objects.
     */
    private Map<Member, Boolean> mYesNoQueue;
    private Map<Member, Boolean> mFromQueue;
    /**
     * Each flag allows only one request in flight for its queue and is cleared by that queue's
     * reply or error callback.
     */
    private boolean mIsQueueRequesting;
    private boolean mIsListQueueRequesting;
    /**
     * Members waiting for the next list flush, with their yes/no values in mYesNoListQueue.
     */
    private ArrayList<Member> mMemberListQueue;
    private Map<Member, Boolean> mYesNoListQueue;
    /**
     * Members already sent in the current list request; they are kept only so the error callback
     * can report each one.
     */
    private ArrayList<Member> mSentMemberListQueue;
    private Map<Member, Boolean> mSentYesNoListQueue;
    /**
     * Becomes true after either the success or the error callback of the right check; until then
     * getRightStatus reports Requesting.
     */
    private boolean mIsCheckedRight;
    private boolean mIsUserHasRight;
    private boolean mIsRightRequesting;
    private String mRightMessage;
    /**
     * Today's counted yes clicks: seeded by the server, raised locally by addCountClickYes, and
     * set to -1 after a failed right check.
     */
    private int mNumAlreadyClickToday;
    /**
     * Daily limit on yes clicks; -1 means no limit in getRightStatus, and resetRightInfo sets it
     * to 0.
     */
    private int mMaxDailyLimitClickForNonVIP;
    private String mBecomeVIPToUseUnlimitedYesNo;
    /**
     * Members already counted, so that each member adds at most one to the daily count.
     */
    private ArrayList<Member> mCountClickYes;
    private Activity mActivity;
    /**
     * 3 opens photo upload and 10 allows the payment screen in showNoRightMessage.
     */
    private int mShowPopUpType;

    /**
     * Set when a single or list reply has closureReason 7; cleared by the unread-count reply.
     */
    private boolean mShowChatRecommendPopup;

    /**
     * Pending matched popups; the head is the popup that is currently shown or waiting to be
     * shown.
     */
    private ArrayList<Intent> mChatRecommendIntentQueue;

    private DialogData mDialogData;

    /**
     * Created in the constructor, so it posts to the looper of the thread that built the helper;
     * it is used for addYesNo retries and for matched popup delays.
     */
    private Handler mHandle;

    /**
     * Creates the shared instance lazily with the first context passed; contexts passed on later
     * calls are ignored.
     */
    public static YesNoHelper getSharedHelper(Context ctx) {
        if (sYesNoHelper == null) {
            sYesNoHelper = new YesNoHelper(ctx);
        }

        return sYesNoHelper;
    }

    public YesNoHelper(Context ctx) {
        this.mContext = ctx;

        this.mYesNoRequest = new YesNoRequest(this.mContext);
        this.mYesNoRequest.mDelegate = this;

        this.mUserBCChatRequest = new UserBCChatRequest(this.mContext);
        this.mUserBCChatRequest.mDelegate = this;

        this.mDelegates = new ArrayList<YesNoHelperDelegate>();
        this.mMemberQueue = new ArrayList<Member>();
        this.mAddedMembers = new ArrayList<String>();
        this.mYesNoQueue = new HashMap<Member, Boolean>();
        this.mFromQueue = new HashMap<Member, Boolean>();
        mCountClickYes = new ArrayList<Member>();
        this.mMemberListQueue = new ArrayList<Member>();
        this.mYesNoListQueue = new HashMap<Member, Boolean>();
        this.mSentMemberListQueue = new ArrayList<Member>();
        this.mSentYesNoListQueue = new HashMap<Member, Boolean>();

        mChatRecommendIntentQueue = new ArrayList<Intent>();

        mHandle = new Handler();

    }

    /**
     * Duplicates are ignored, so each delegate is called once per event.
     */
    public void addDelegate(YesNoHelperDelegate delegate) {
        if (!mDelegates.contains(delegate))
            mDelegates.add(delegate);
    }

    public void removeDelegate(YesNoHelperDelegate delegate) {
        if (mDelegates.contains(delegate))
            mDelegates.remove(delegate);
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.mActivity = currentActivity;
    }

    /**
     * Pkeys of the pending members in both queues, including the in-flight immediate head; members
     * already sent in a list request are in neither queue.
     */
    public ArrayList<String> getAddedMemberPkeys() {
        ArrayList<String> pkeys = new ArrayList<String>();
        for (Member member : mMemberQueue) {
            pkeys.add(member.mPkey);
        }

        for (Member member : mMemberListQueue) {
            pkeys.add(member.mPkey);
        }

        return pkeys;
    }

    /**
     * The immediate queue has priority: when it is idle and non-empty its head is sent. Otherwise,
     * if no list request is in flight, the list queue is scheduled or flushed. When both queues
     * are empty the badge helper is asked to reload. Every reply and error callback calls this
     * again, so the queues drain as a chain.
     */
    private void sendNext() {
        if (!mIsQueueRequesting && mMemberQueue.size() > 0) {
            // Set before sending so a re-entrant sendNext cannot send the same head twice.
            mIsQueueRequesting = true;
            Member member = mMemberQueue.get(0);
            Boolean isYes = mYesNoQueue.get(member);
            Boolean from = mFromQueue.get(member);
            this.mYesNoRequest.ClickYesNo(isYes, member.mPkey, from);
        } else if (!mIsListQueueRequesting && mMemberListQueue.size() > 0) {
            // Seconds since the batching window opened, as a negative number: a first entry added
            // 3.9 s ago gives -3, because integer division truncates toward zero.
            long delaySendTime = (mSendYesNoDate - System.currentTimeMillis()) / 1000;

            int sendListbleMembersCount = mMemberListQueue.size();
            // Waits while the batch is small and young, and flushes otherwise. With both defaults
            // at 5, three members whose first was added 3 s ago give -3 > -5, so a timer is
            // scheduled; five members, or a window 6 s old (-6), are sent now.
            if (sendListbleMembersCount < AppBuildInType.SharedBuildType().getIntegerValue("yesNoMaxInQueue", 5) && delaySendTime > -AppBuildInType.SharedBuildType().getIntegerValue("yesNoSendInterval", 5)) {
                scheduleSendYesNoList();
            } else {
                sendYesNoListImmediately();
            }
        } else if (mMemberQueue.size() == 0 && mMemberListQueue.size() == 0) {
            BadgeReloadHelper.SharedHelper(mContext).setReloadNow();
        }
    }

    /**
     * Joins the pending pkeys and their yes/no values into two parallel comma lists; for example,
     * A yes and B no give "A,B" and "true,false". It also moves the entries into the sent snapshot
     * and empties the pending queue.
     */
    public void sendYesNoListImmediately() {
        if (mMemberListQueue.size() > 0) {
            mIsListQueueRequesting = true;

            String memberPkeys = "";
            String types = "";

            for (int i = 0; i < mMemberListQueue.size(); ++i) {
                memberPkeys += (memberPkeys == "" ? "" : ",") + mMemberListQueue.get(i).mPkey;
                types += (types == "" ? "" : ",") + mYesNoListQueue.get(mMemberListQueue.get(i)).toString();
                // Copied so that the list error callback can name each failed member.
                mSentMemberListQueue.add(mMemberListQueue.get(i));
                mSentYesNoListQueue.put(mMemberListQueue.get(i), mYesNoListQueue.get(mMemberListQueue.get(i)));
            }

            mMemberListQueue.clear();
            mYesNoListQueue.clear();

            // Closes the batching window, so the next addYesNo with wait set opens a new one.
            mSendYesNoDate = 0;

            mYesNoRequest.ClickYesNoList(types, memberPkeys);
        }
    }

    /**
     * A full queue goes straight to sendNext, which flushes it. Otherwise one delayed sendNext is
     * posted after yesNoSendInterval seconds (default 5, so 5000 ms), and adds made during that
     * wait do not extend it.
     */
    private void scheduleSendYesNoList() {
        if (mMemberListQueue.size() >= AppBuildInType.SharedBuildType().getIntegerValue("yesNoMaxInQueue", 5)) {
            this.sendNext();
        } else {
            if (!mHasScheduleSendYesNo) {
                mHasScheduleSendYesNo = true;

                // The no-argument Handler uses the looper of the calling thread, not mHandle.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Runs after the configured send interval
                        mHasScheduleSendYesNo = false;
                        // Re-evaluates from scratch: because at least 5 s have passed since the
                        // window opened, delaySendTime is at most -5, so the list is flushed.
                        sendNext();
                    }
                }, AppBuildInType.SharedBuildType().getIntegerValue("yesNoSendInterval", 5) * 1000);
            }
        }

        return;
    }

    /**
     * Uses the immediate queue, the same as passing wait as false.
     */
    public void addYesNo(Member member, Boolean isYes, Boolean from) {
        addYesNo(member, isYes, from, false);
    }

    /**
     * Gates on getRightStatus. Granted queues the choice, Decline reports a failure and explains
     * why, and Requesting starts a check and retries this same call one second later until the
     * status settles. from is stored only for the immediate queue; list requests carry no from
     * value.
     */
    public void addYesNo(final Member member, final Boolean isYes, final Boolean from, final Boolean wait) {
        if (member == null)
            return;

        // A member already pending in either queue is ignored with no delegate call.
        if (mMemberQueue.contains(member) || mMemberListQueue.contains(member))
            return;

        int rightStatus = getRightStatus();
        if (rightStatus == kCheckRightStatus_Granted) {
            if (isYes) {
                // Counted before sending, so the local daily count rises even if the request later
                // fails.
                this.addCountClickYes(member);
            }
            this.mAddedMembers.add(member.mPkey);
            if (wait) {
                mMemberListQueue.add(member);
                mYesNoListQueue.put(member, isYes);
                // Only the first entry of a window stamps the time, so the window ages from the
                // oldest pending member.
                if (mSendYesNoDate == 0)
                    this.mSendYesNoDate = System.currentTimeMillis();
                this.scheduleSendYesNoList();
            } else {
                mMemberQueue.add(member);
                mYesNoQueue.put(member, isYes);
                mFromQueue.put(member, from);
                this.sendNext();
            }
        } else if (rightStatus == kCheckRightStatus_Decline) {
            // Each delegate hears about the failure before any message is shown; without a
            // network, a plain no-network alert replaces the right message.
            for (YesNoHelperDelegate delegate : mDelegates) {
                delegate.YesNoHelperAddYesNoFail(member.mPkey);
            }
            if (Connectivity.isNetworkConnected(mContext)) {
                showNoRightMessage();
            } else {
                AppGlobal.showAlertConfirmOnly(mContext, mContext.getResources().getString(R.string.NoNetwork_Error), null);
            }

        } else {
            // checkYesNoRight sends only when neither queue has a request in flight, but the retry
            // below is posted regardless, so the call repeats every second until a check
            // completes.
            checkYesNoRight();

            mHandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // delay 1s for checking right, check again
                    addYesNo(member, isYes, from, wait);
                }
            }, 1000);
        }
    }

    public void getUnreadMatchedUserList() {
        mYesNoRequest.getUnreadMatchedUserList();
    }

    /**
     * Drops the pending immediate entries and leaves the list queue and sent snapshot alone; for
     * example, [A, B, C] with A in flight becomes [A].
     */
    public void clearAllYesNo() {
        // The head stays while its request is in flight; the reply callbacks still read it.
        mMemberQueue.subList(mIsQueueRequesting ? 1 : 0, mMemberQueue.size()).clear();
        // Keeps the yes/no values only for members still queued, which leaves at most the
        // in-flight head.
        mYesNoQueue.keySet().retainAll(mMemberQueue);
    }

    public void checkYesNoRight() {
        if (!mIsQueueRequesting && !mIsListQueueRequesting) {
            mIsRightRequesting = true;
            mYesNoRequest.requestCheckYesNoRight();
        }
    }

    /**
     * With a limit of 20, a count of 19 gives Granted and 20 gives Decline; a limit of -1 never
     * declines on count. A failed check leaves mIsUserHasRight false, so the status stays Decline
     * until resetRightInfo or a successful check.
     */
    public int getRightStatus() {
        if (mIsCheckedRight) {
            if (mIsUserHasRight) {
                if (mMaxDailyLimitClickForNonVIP == -1
                        || getClickedYesCount() < mMaxDailyLimitClickForNonVIP) {
                    return YesNoHelper.kCheckRightStatus_Granted;
                }
            }

            return YesNoHelper.kCheckRightStatus_Decline;
        }
        return YesNoHelper.kCheckRightStatus_Requesting;
    }

    private int getClickedYesCount() {
        return mNumAlreadyClickToday;
    }

    /**
     * A member is counted only when mIsReplyCase is explicitly false; a null value is treated as a
     * reply case and is not counted.
     */
    private void addCountClickYes(Member m) {
        if (!this.mCountClickYes.contains(m)) {
            boolean isReplyCase = (m.mIsReplyCase == null ? true : m.mIsReplyCase);
            if (!isReplyCase) {// if sender send yes like, not count
                this.mCountClickYes.add(m);
                this.mNumAlreadyClickToday++;
            }
        }
    }

    /**
     * Type 3 sends the user to photo upload instead of showing any message. Otherwise the text is
     * the server's error message, replaced by the become-VIP text when that text is non-empty. The
     * payment screen opens only for type 10 with the count at or over the limit, such as 20 of 20;
     * after a failed check both values are -1, so type 10 also opens payment. In other cases the
     * server dialog is shown, with a plain alert as fallback when DialogHelper returns false.
     */
    public void showNoRightMessage() {
        if (mShowPopUpType == 3) {
            this.showPopUpWithType(mActivity, mShowPopUpType);
        } else {
            String message = mRightMessage;

            boolean showPayment = mShowPopUpType == 10;
            if (mBecomeVIPToUseUnlimitedYesNo != null && mBecomeVIPToUseUnlimitedYesNo.length() > 0) {
                message = mBecomeVIPToUseUnlimitedYesNo;
            }

            if (mNumAlreadyClickToday >= mMaxDailyLimitClickForNonVIP && showPayment) {
                showPayment(message);
            } else {
                if (!DialogHelper.SharedHelper().showDialog(mDialogData, dialogCallBack)) {
                    SingolAlertView alertView = new SingolAlertView(mActivity);
                    alertView.setTitle(R.string.YESNO_Check_Right_Alert_Title);
                    alertView.addMessage(message);
                    alertView.addButton(R.string.YESNO_Check_Right_Alert_Confirm, null);
                    alertView.show(mActivity);
                }
            }
        }
    }

    private void showPayment(String message) {
        Intent intent = new Intent(mActivity, PaymentPlanActivity.class);
        intent.putExtra("customMessage", message);
        intent.putExtra("comeFrom", "yesNo");
        mActivity.startActivity(intent);
    }

    /**
     * Only type 3 has an action; any other type returns without showing anything.
     */
    public void showPopUpWithType(final Activity activity, int type) {
        if (type == 3) {
            // Show upload photo view.
            Intent intent = new Intent(activity, UploadPhotoActivity.class);
            intent.putExtra("isPopup", "1");
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.top_to_bottom, R.anim.bottom_to_top);
            return;
        }
    }

    /**
     * Puts getRightStatus back to Requesting, so the next addYesNo fetches rights again;
     * mCountClickYes and mDialogData keep their contents.
     */
    public void resetRightInfo() {
        mRightMessage = "";
        mNumAlreadyClickToday = 0;
        mMaxDailyLimitClickForNonVIP = 0;
        mBecomeVIPToUseUnlimitedYesNo = "";
        mIsCheckedRight = false;
        mIsUserHasRight = false;
        mIsRightRequesting = false;
        mShowPopUpType = 0;
    }

    /**
     * Clears only the flag set for closureReason 7; the counts are not used here.
     */
    @Override
    public void didYesNoRequest_UnreadCountFinished(int reminder, int chatCounter, int uchatCount, int chat_unknown_count) {
        if (mShowChatRecommendPopup) {
            mShowChatRecommendPopup = false;
        }
    }

    /**
     * Reply for the head of mMemberQueue, which sendNext sent alone. The steps run in this order:
     * open the chat or handle the closure reason, show the matched popup, notify the delegates,
     * then remove the head, release the flag and send the next member.
     */
    @Override
    public void didYesNoRequest_ClickYesNoFinished(boolean shouldOpendChat, int closureReason, int unreadMatchedCount, ArrayList<Member> unreadMatchedUsers, boolean canSendMsg, boolean hideMember) {
        Member member = mMemberQueue.get(0);
        if (shouldOpendChat) {
            Intent intent = new Intent(mActivity, ChatDetailActivity.class);

            intent.putExtra("fromYesNo", true);
            intent.putExtra("memberKey", member.mPkey);
            intent.putExtra("randomKey", member.mRandomKey);
            intent.putExtra("memberPhoto", member.mPhoto);
            intent.putExtra("memberName", member.mName);
            intent.putExtra("memberAge", member.mAge);
            intent.putExtra("memberLocation", member.mLocation);
            intent.putExtra("memberIndustry", member.mIndustry);

            mActivity.startActivity(intent);
        } else {
            // Marks the Member object that addYesNo queued.
            member.mIsLiked = true;
            // Reason 6 requests broadcast-chat popup content, which is answered in
            // didUserBCChatRequest_FillContentPopUpFinished. Reason 7 requests the unread count
            // and raises the flag.
            if (closureReason == 6) {
                mUserBCChatRequest.fillContentPopUp(String.valueOf(0));
            } else if (closureReason == 7) {
                mShowChatRecommendPopup = true;
                mYesNoRequest.getUnreadCount();
            }
        }
        if (unreadMatchedCount > 0) {
            this.showUnreadMatchedPopup(unreadMatchedCount, unreadMatchedUsers, canSendMsg, hideMember);
        }

        for (YesNoHelperDelegate delegate : mDelegates) {
            delegate.YesNoHelperAddYesNoFinished(shouldOpendChat, member.mPkey);
        }

        mYesNoQueue.remove(member);
        mMemberQueue.remove(0);
        this.mIsQueueRequesting = false;

        this.sendNext();
    }

    /**
     * Same closure and matched-popup handling as the single reply, but nothing opens a chat and no
     * delegate gets a Finished call for list members; the sent snapshot is discarded.
     */
    @Override
    public void didYesNoRequest_ClickYesNoListFinished(boolean shouldOpendChat, int closureReason, int unreadMatchedCount, ArrayList<Member> unreadMatchedUsers, boolean canSendMsg, boolean hideMember) {
        if (closureReason == 6) {
            mUserBCChatRequest.fillContentPopUp(String.valueOf(0));
        } else if (closureReason == 7) {
            mShowChatRecommendPopup = true;
            mYesNoRequest.getUnreadCount();
        }
        if (unreadMatchedCount > 0) {
            this.showUnreadMatchedPopup(unreadMatchedCount, unreadMatchedUsers, canSendMsg, hideMember);
        }

        mSentMemberListQueue.clear();
        mSentYesNoListQueue.clear();

        mIsListQueueRequesting = false;

        this.sendNext();
    }

    @Override
    public void didYesNoRequest_GetListFinished(YesNoRequest request, ArrayList<Member> members, String listTitle, boolean hasMore) {

    }

    @Override
    public void didYesNoRequest_GetUnreadMatchedUserListFinished(int count, ArrayList<Member> unreadMatchedUsers, boolean canSendMsg, boolean hideMember) {
        if (count > 0) {
            this.showUnreadMatchedPopup(count, unreadMatchedUsers, canSendMsg, hideMember);
        }
    }

    public void clearUnreadMatchedPopupQueue() {
        mChatRecommendIntentQueue.clear();
    }

    /**
     * Builds a ChatRecommendActivity intent and appends it to the popup queue. It starts at once
     * only when the queue was empty and at least 10 s have passed since the last show. For
     * example, if the last show was 4 s ago, the runnable is posted after (10 - 4) * 1000 = 6000
     * ms. When popups are already queued, the intent waits for showNextUnreadMatchedPopup.
     */
    private void showUnreadMatchedPopup(int matchedCount, ArrayList<Member> unreadMatchedUsers, boolean canSendMsg, boolean hideMember) {
        if (ChatMatchedMemberListActivity.isActivityShown || unreadMatchedUsers == null || unreadMatchedUsers.size() <= 0 || !showMatchedPopupViewValidation()) {
            return;
        }

        String[] photoUrls = new String[unreadMatchedUsers.size()];

        for (int i = 0; i < unreadMatchedUsers.size(); ++i) {
            photoUrls[i] = unreadMatchedUsers.get(i).mPhoto;
            // In each photo URL, "_s1" is replaced with "_s2".
            photoUrls[i] = photoUrls[i].replace("_s1", "_s2");
        }

        String memberName = unreadMatchedUsers.get(0).mName;

        Intent intent = new Intent(mActivity, ChatRecommendActivity.class);
        // Number of matches beyond the photos passed: 7 matched and 3 users give "4".
        intent.putExtra("extraMatchedCount", String.valueOf(matchedCount - unreadMatchedUsers.size()));
        Bundle bundle = new Bundle();
        bundle.putStringArray("memberPhotos", photoUrls);
        intent.putExtras(bundle);
        intent.putExtra("memberName", memberName);
        intent.putExtra("canSentMsg", canSendMsg);
        intent.putExtra("hideMember", hideMember);

        if (mChatRecommendIntentQueue.size() <= 0) {
            long diff = getMatchedPopupViewTimeDiff();
            if (diff >= timeIntervalShowMatchedPopup) {
                mActivity.startActivity(intent);
            } else {
                mHandle.postDelayed(matchedPopupRunnable, (timeIntervalShowMatchedPopup - diff) * 1000);
            }
        }

        // Applied to the current activity whether or not a popup was started above.
        MyApplication.getApplication().mCurrentActivity.overridePendingTransition(R.anim.top_to_bottom, R.anim.bottom_to_top);

        // Appended even when started at once, so the head is the shown popup and
        // showNextUnreadMatchedPopup removes it.
        mChatRecommendIntentQueue.add(intent);
    }

    /**
     * Shows the head when the current screen allows it. Otherwise showNextUnreadMatchedPopup drops
     * that head, so a blocked popup is discarded, not deferred, and the next one is tried 10 s
     * later.
     */
    private Runnable matchedPopupRunnable = new Runnable() {
        @Override
        public void run() {
            if (mChatRecommendIntentQueue.size() > 0 && showMatchedPopupViewValidation()) {
                Intent intent = mChatRecommendIntentQueue.get(0);
                mActivity.startActivity(intent);
                MyApplication.getApplication().mCurrentActivity.overridePendingTransition(R.anim.top_to_bottom, R.anim.bottom_to_top);
            } else {
                showNextUnreadMatchedPopup();
            }
        }
    };

    /**
     * Removes the head, which is the popup just shown or skipped, and stores now as the last show
     * time in the "singol" preferences. If more popups remain, the runnable is posted after the
     * full 10 s.
     */
    public void showNextUnreadMatchedPopup() {
        if (mChatRecommendIntentQueue.size() > 0) {
            mChatRecommendIntentQueue.remove(0);
        }

        SharedPreferences sharedPre = mActivity.getSharedPreferences("singol", 0);
        Date date = new Date();
        sharedPre.edit().putLong(kLastShowTimeMatchedPopup, date.getTime()).apply();

        if (mChatRecommendIntentQueue.size() > 0) {
            mHandle.postDelayed(matchedPopupRunnable, timeIntervalShowMatchedPopup * 1000);
        }

    }

    /**
     * Popups are refused over the payment screen, the matched member list and the two VIP popups;
     * any other current activity allows them.
     */
    private boolean showMatchedPopupViewValidation() {
        Activity currentActivity = MyApplication.getApplication().mCurrentActivity;

        // prevent illegal display
        if (currentActivity instanceof PaymentPlanActivity) {
            return false;
        }
        if (currentActivity instanceof ChatMatchedMemberListActivity) {
            return false;
        }
        if (currentActivity instanceof BecomeFreeTrialVIPPopupActivity) {
            return false;
        }
        if (currentActivity instanceof TrialBecomeVipPopupActivity) {
            return false;
        }

        return true;
    }

    /**
     * Seconds since the stored last show; with no stored value the read gives 0, so the difference
     * covers the whole epoch and the first popup shows at once.
     */
    private long getMatchedPopupViewTimeDiff() {
        SharedPreferences sharedPre = mActivity.getSharedPreferences("singol", 0);
        long lastShowTime = sharedPre.getLong(kLastShowTimeMatchedPopup, 0);

        Date now = new Date();
        long nowTimeMs = now.getTime();

        long diff = (nowTimeMs - lastShowTime) / 1000;
        return diff;
    }

    public void sendListType(int filter) {
        mYesNoRequest.requestSaveListingType(filter);
    }

    /**
     * Success means the right is granted with the server's counts, and the limit may be -1 for no
     * limit. The error text is emptied, so showNoRightMessage uses the become-VIP text or an empty
     * message.
     */
    @Override
    public void didYesNoRequest_CheckYesNoRight(int clickedCount, int maxDailyLimitClickForNonVIP, String becomeVIPToUseUnlimitedYesNo, int showPopUpType, DialogData dialogData) {
        mIsRightRequesting = false;
        mIsCheckedRight = true;
        mIsUserHasRight = true;

        mNumAlreadyClickToday = clickedCount;
        mMaxDailyLimitClickForNonVIP = maxDailyLimitClickForNonVIP;
        mBecomeVIPToUseUnlimitedYesNo = becomeVIPToUseUnlimitedYesNo;
        mRightMessage = "";
        mShowPopUpType = showPopUpType;
        mDialogData = dialogData;
    }

    /**
     * Errors are handled per request type; each branch releases the matching requesting flag.
     */
    @Override
    public void didYesNoRequest_Error(YesNoRequest sender, int requestType, String message, int firstExtra, int secondExtra, ETConnection.ConnectionErrorType type, int code, DialogData dialogData) {
        if (requestType == YesNoRequest.YesNoRequestType_CheckMatchRight) {
            this.isMatchRightRequesting = false;
            this.isMatchRightHasRight = false;
            this.dialogDataMatchRight = dialogData;
        } else if (requestType == YesNoRequest.YesNoRequestType_CheckYesNoRight) {
            mIsRightRequesting = false;
            mIsCheckedRight = true;
            mIsUserHasRight = false;

            // Both values -1 make the count-over-limit test in showNoRightMessage true.
            mNumAlreadyClickToday = -1;
            mMaxDailyLimitClickForNonVIP = -1;
            mRightMessage = message;
            mBecomeVIPToUseUnlimitedYesNo = "";
            // secondExtra carries the popup type that showNoRightMessage uses.
            mShowPopUpType = secondExtra;
            mDialogData = dialogData;
        } else if (requestType == YesNoRequest.YesNoRequestType_ClickYesNo) {
            this.mIsQueueRequesting = false;
            // Only one single request is ever in flight, so the failure belongs to the head.
            Member failedMember = mMemberQueue.get(0);
            for (YesNoHelperDelegate delegate : mDelegates) {
                delegate.YesNoHelperAddYesNoFail(failedMember.mPkey);
            }

            mYesNoQueue.remove(failedMember);
            mMemberQueue.remove(0);
            this.mIsQueueRequesting = false;

            // The queue moves on before the alert is shown.
            this.sendNext();

            // The alert is skipped when GeneralHelper reports a forced re-login.
            if (!GeneralHelper.isForceReLogin(mActivity, type, code)) {
                AppGlobal.showAlertConfirmOnly(mContext, AppGlobal.showErrorMeesageWithType(mContext, message, type, this, sender, requestType, code), null);
            }
        } else if (requestType == YesNoRequest.YesNoRequestType_ClickYesNoList) {
            // Every member of the failed batch is reported to every delegate; none of them is
            // queued again.
            for (Member failedMember : mSentMemberListQueue) {
                for (YesNoHelperDelegate delegate : mDelegates) {
                    delegate.YesNoHelperAddYesNoFail(failedMember.mPkey);
                }
            }
            mSentMemberListQueue.clear();
            mSentYesNoListQueue.clear();
            this.mIsListQueueRequesting = false;
            this.sendNext();
        }
    }

    @Override
    public void didUserBCChatRequest_SendNoRecordBCMsgFinished(String jsonString) {

    }

    @Override
    public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat userBCChat) {

    }

    @Override
    public void didUserBCChatRequest_UpdateDetailFinished(String message) {

    }

    /**
     * Opens UserBCChatActivity only when the server asks for it and that activity is not already
     * shown.
     */
    @Override
    public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat userBCChat, boolean isVipPopupOpen, boolean isOpenPopup) {
        if (isOpenPopup) {
            if (!UserBCChatActivity.isActivityShown) {
                Intent intent = new Intent(mActivity, UserBCChatActivity.class);
                intent.putExtra("comeFrom", String.valueOf(0));
                intent.putExtra("notShowSelectMessage", String.valueOf(isVipPopupOpen));

                // A literal "null" string is treated as absent and becomes "", as is the template
                // key below.
                String customMessage = userBCChat != null && (userBCChat.mCustomMessage != null && !userBCChat.mCustomMessage.equals("null")) ? userBCChat.mCustomMessage : "";
                intent.putExtra("customMessage", customMessage);

                String templateKey = userBCChat != null && (userBCChat.mTemplateKey != null && !userBCChat.mTemplateKey.equals("null")) ? userBCChat.mTemplateKey : "";
                intent.putExtra("templateKey", templateKey);

                // A missing approval status is passed as the string "null".
                String approvalStatus = userBCChat != null && (userBCChat.mApprovalStatus != null) ? userBCChat.mApprovalStatus : "null";
                intent.putExtra("approvalStatus", approvalStatus);

                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.top_to_bottom, R.anim.bottom_to_top);
            }
        }

    }

    @Override
    public void didUserBCChatRequest_GetSettingFinished(UserBCChat userBCChat) {

    }

    /**
     * Same alert rule as for yes/no errors: no alert when a forced re-login applies.
     */
    @Override
    public void didUserBCChatRequest_Error(UserBCChatRequest sender, int requestType, String message, int firstExtra, int secondExtra, ETConnection.ConnectionErrorType type, int code) {
        if (!GeneralHelper.isForceReLogin(mActivity, type, code)) {
            AppGlobal.showAlertConfirmOnly(mContext, AppGlobal.showErrorMeesageWithType(mContext, message, type, this, sender, requestType, code), null);
        }
    }

    /**
     * Kept apart from the yes/no right; the flag is cleared by didYesNoRequest_CheckMatchRight or
     * by the error callback.
     */
    public void checkMatchRight() {
        isMatchRightRequesting = true;
        mYesNoRequest.requestCheckMatchRight();
    }
    /**
     * Match-right result: whether a request is pending, whether the right was granted, and the
     * server's dialog data after an error, which success clears.
     */
    public boolean isMatchRightRequesting = false;
    public boolean isMatchRightHasRight = false;
    public DialogData dialogDataMatchRight = null;

    @Override
    public void didYesNoRequest_CheckMatchRight(String title) {
        isMatchRightRequesting = false;
        isMatchRightHasRight = true;
        dialogDataMatchRight = null;
    }

    @Override
    public void didYesNoRequest_CheckYesNoSearchRight(boolean hasRight) {

    }

    /**
     * Callbacks for registered delegates; the Finished callback receives shouldOpendChat as its
     * Boolean argument.
     */
    public interface YesNoHelperDelegate {
        public void YesNoHelperAddYesNo(String pkey);

        public void YesNoHelperAddYesNoFail(String pkey);

        public void YesNoHelperAddYesNoFinished(Boolean isYesNo, String pkey);
    }

    /**
     * When the dialog's activity returns a result, marks the stored dialog data as no longer
     * shown.
     */
    private ActivityResultHelper.Callback dialogCallBack = new ActivityResultHelper.Callback() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (mDialogData != null) {
                mDialogData.isPopupShow = false;
            }
        }
    };
}
