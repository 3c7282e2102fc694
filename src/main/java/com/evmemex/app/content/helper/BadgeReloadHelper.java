package com.evmemex.app.content.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.global.AppBuildInType;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.request.ChatRequest;
import com.evmemex.app.request.MemberRequest;
import com.evmemex.app.request.NoticeRequest;

import java.util.ArrayList;

/**
 * Keeps the unread counts behind the app's badges (chat, browse records, blog likes/replies) and
 * reloads them every AppBuildInType.RefreshType_BadgeReload seconds while reloading is not
 * stopped and a member is logged in.
 *
 * After each reload delegates get didBadgeReloaded with the count type; when a count went up
 * they also get didReceiveNewMessage with the same type. Types: 1 browse record, 3 chat,
 * 4 blog notice.
 */
public class BadgeReloadHelper implements ChatRequest.UnreadCountDelegate, NoticeRequest.UnreadCountDelegate, MemberRequest.BrowseRecordUnreadCountDelegate {

    public static final int CountType_BrowseRecord = 1;
    public static final int CountType_Chat = 3;
    public static final int CountType_BlogNotice = 4;

    private static final int DefaultReloadInterval = 30;

    public interface BadgeReloadHelperDelegate {
        void didReceiveNewMessage(int type);

        void didBadgeReloaded(int countType);
    }

    /**
     * While true the periodic reload skips its requests; it is set while the app is in the
     * background or its status is being checked. Starts stopped until the first login passes
     * the status check.
     */
    public static boolean sStopReloadBadge = true;

    private static BadgeReloadHelper sBadgeReloadHelper;

    /** Unread counts from the last reload; -1 until the first reply. */
    public int mChatUnreadCount = -1;
    public int mBrowseRecordUnreadCount = -1;
    public int mBlogLikeNoticeUnreadCount = -1;

    private final ArrayList<BadgeReloadHelperDelegate> mDelegates = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ChatRequest mChatRequest;
    private final NoticeRequest mNoticeRequest;
    private final MemberRequest mMemberRequest;

    private final Runnable mReloadRunnable = new Runnable() {
        @Override
        public void run() {
            if (!sStopReloadBadge) {
                getAllUnreadCount();
            }
            scheduleNextReload();
        }
    };

    /**
     * One shared helper; it is built from the first context given and keeps only its application
     * context.
     */
    public static synchronized BadgeReloadHelper SharedHelper(Context context) {
        if (sBadgeReloadHelper == null) {
            sBadgeReloadHelper = new BadgeReloadHelper(context.getApplicationContext());
        }
        return sBadgeReloadHelper;
    }

    private BadgeReloadHelper(Context context) {
        mChatRequest = new ChatRequest(context);
        mChatRequest.mUnreadDelegate = this;
        mNoticeRequest = new NoticeRequest(context);
        mNoticeRequest.mUnreadDelegate = this;
        mMemberRequest = new MemberRequest(context);
        mMemberRequest.mUnreadDelegate = this;

        scheduleNextReload();
    }

    public void addDelegate(BadgeReloadHelperDelegate delegate) {
        if (delegate != null && !mDelegates.contains(delegate)) {
            mDelegates.add(delegate);
        }
    }

    public void removeDelegate(BadgeReloadHelperDelegate delegate) {
        mDelegates.remove(delegate);
    }

    /**
     * Requests all unread counts now, whether or not the periodic reload is stopped; nothing is
     * sent without a logged-in member.
     */
    public void getAllUnreadCount() {
        if (TokenHelper.Selected_TokenInfo == null) return;
        mChatRequest.getUnreadCount();
        mNoticeRequest.getUnreadCount();
        mMemberRequest.getBrowseRecordUnreadCount();
    }

    /**
     * Runs the periodic reload at once (unless it is stopped) and restarts its interval from now.
     */
    public void setReloadNow() {
        mHandler.removeCallbacks(mReloadRunnable);
        mHandler.post(mReloadRunnable);
    }

    private void scheduleNextReload() {
        mHandler.removeCallbacks(mReloadRunnable);
        int interval = AppBuildInType.SharedBuildType().getIntegerValue(AppBuildInType.RefreshType_BadgeReload, DefaultReloadInterval);
        if (interval <= 0) interval = DefaultReloadInterval;
        mHandler.postDelayed(mReloadRunnable, interval * 1000L);
    }

    private void didCountReload(int countType, int oldCount, int newCount) {
        ArrayList<BadgeReloadHelperDelegate> delegates = new ArrayList<>(mDelegates);
        if (oldCount >= 0 && newCount > oldCount) {
            for (BadgeReloadHelperDelegate delegate : delegates) {
                delegate.didReceiveNewMessage(countType);
            }
        }
        for (BadgeReloadHelperDelegate delegate : delegates) {
            delegate.didBadgeReloaded(countType);
        }
    }

    //======================================================================
    // Request delegates
    //======================================================================
    @Override
    public void didChatRequest_UnreadCountFinished(int totalUnreadCount) {
        int oldCount = mChatUnreadCount;
        mChatUnreadCount = totalUnreadCount;
        didCountReload(CountType_Chat, oldCount, totalUnreadCount);
    }

    @Override
    public void didNoticeRequest_UnreadCountFinished(int totalCount) {
        int oldCount = mBlogLikeNoticeUnreadCount;
        mBlogLikeNoticeUnreadCount = totalCount;
        didCountReload(CountType_BlogNotice, oldCount, totalCount);
    }

    @Override
    public void didMemberRequest_BrowseRecordUnreadCountFinished(int totalCount) {
        int oldCount = mBrowseRecordUnreadCount;
        mBrowseRecordUnreadCount = totalCount;
        didCountReload(CountType_BrowseRecord, oldCount, totalCount);
    }

    // A failed reload keeps the last counts; the next reload tries again.
    @Override
    public void didChatRequest_Error(ChatRequest chatRequest, ETConnection connection, int requestType, String resultMessage, int redirectActionType, int showPopUpType, DialogData dialogData, ETConnection.ConnectionErrorType errorType, int errorCode) {
    }

    @Override
    public void didNoticeRequest_Error(NoticeRequest request, int type, String message, ETConnection.ConnectionErrorType errorType, int responseCode) {
    }

    @Override
    public void didMemberRequest_Error(MemberRequest request, int type, String message, ETConnection.ConnectionErrorType errorType, int responseCode) {
    }
}
