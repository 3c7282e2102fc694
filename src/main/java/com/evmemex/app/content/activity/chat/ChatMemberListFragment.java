package com.evmemex.app.content.activity.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.base.BaseFragment;
import com.evmemex.app.content.activity.base.RecyclerViewScrollListener;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.BadgeReloadHelper;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.fcm.MyFcmListenerService;
import com.evmemex.app.request.ChatRequest;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.DataObject;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Member;

import java.util.ArrayList;

/**
 * Chat tab: the member's conversations from the shared DataLoader under mDataKey, with paging,
 * pull to refresh, push refresh, a tips banner and a read-all action.
 */
public class ChatMemberListFragment extends BaseFragment implements DataLoader.DataLoaderDelegate, ChatRequest.ChatMemberListDelegate {

    private static final int RequestCode_ChatDetail = 0;

    private View view;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ChatMemberListAdapter mAdapter;
    private RecyclerViewScrollListener mRecyclerViewScrollListener;
    private final ArrayList<Member> mDataset = new ArrayList<>();
    private DataObject mDataDict;
    private String emptyMsg = "";
    private boolean mIsViewLoaded = false;
    private final String mDataKey = "kType_ChatListing_AllMember";
    private ChatRequest mChatRequest;
    private GCMListener gcmListener;

    public static ChatMemberListFragment newInstance(int index) {
        ChatMemberListFragment f = new ChatMemberListFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_chat_member_list, container, false);
        initChatList(view);
        mIsViewLoaded = true;
        return view;
    }

    private void initChatList(View v) {
        v.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

        recyclerView = v.findViewById(R.id.fragment_recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
            @Override
            public void onLoadMore(int currentPage, String firstShowTime) {
                if (mDataDict == null || mDataDict.mIsRequesting) return;
                // A trailing null is the load-more row; showMemberData removes it.
                mDataset.add(null);
                mAdapter.notifyItemInserted(mDataset.size() - 1);
                DataLoader.SharedLoader(getContext()).requestChatListing(mDataKey);
            }

            @Override
            public void onPreloadLoadMore(int startPrevious, int endPrevious, int startFollowing, int endFollowing) {
                PicassoHelper.cancelPreloadImage(getContext());
                preload(startPrevious, endPrevious);
                preload(startFollowing, endFollowing);
            }
        };
        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        swipeRefreshLayout = v.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (DataLoader.SharedLoader(getContext()).canRefresh(mDataKey)) {
                DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);
                refresh();
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        mChatRequest = new ChatRequest(getContext());
        mChatRequest.mChatMemberListDelegate = this;
        v.findViewById(R.id.tvReadAll).setOnClickListener(button -> mChatRequest.readAllMsg());
    }

    private void preload(int start, int end) {
        for (int i = start; i <= end; i++) {
            if (i >= 0 && i < mDataset.size() && mDataset.get(i) != null && getContext() != null) {
                PicassoHelper.preloadImage(getContext(), AppGlobal.getPhotoUrl(mDataset.get(i).mPhoto == null ? "" : mDataset.get(i).mPhoto));
            }
        }
    }

    @Override
    public void willBeDisplayed() {
        // Shown before onCreateView: try again every 100 ms until the view exists.
        if (!mIsViewLoaded) {
            new Handler().postDelayed(this::willBeDisplayed, 100);
            return;
        }
        super.willBeDisplayed();

        DataLoader.SharedLoader(getContext()).addDelegate(this);
        DataLoader.SharedLoader(getContext()).checkAndClearExpriedData(mDataKey);
        mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
        mDataDict.mIsUsing = true;

        if (mDataDict.mIsRequesting) {
            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        } else if (!mDataDict.mIsLoaded && !mDataDict.mIsLastPage) {
            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            DataLoader.SharedLoader(getContext()).requestChatListing(mDataKey);
        } else {
            view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
            showMemberData();
        }
    }

    @Override
    public void willBeHidden() {
        super.willBeHidden();
        DataLoader.SharedLoader(getContext()).removeDelegate(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DataLoader.SharedLoader(getContext()).removeDelegate(this);
    }

    @Override
    public void refresh() {
        DataLoader.SharedLoader(getContext()).clearDataWithKey(mDataKey);
        DataLoader.SharedLoader(getContext()).requestChatListing(mDataKey);
    }

    @Override
    public void goToTop() {
        if (recyclerView != null)
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
    }

    private void dismissLoadMoreProgressBar() {
        if (mAdapter != null && mDataset.size() > 0 && mDataset.get(mDataset.size() - 1) == null) {
            mDataset.remove(mDataset.size() - 1);
            mAdapter.notifyItemRemoved(mDataset.size());
        }
    }

    public void showMemberData() {
        if (!isAdded()) {
            new Handler().postDelayed(this::showMemberData, 100);
            return;
        }
        mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
        mRecyclerViewScrollListener.firstShowTime = mDataDict.mFirstShowTime;
        mRecyclerViewScrollListener.isLastPage = mDataDict.mIsLastPage;

        mDataset.clear();
        mDataset.addAll(mDataDict.mListingData);
        if (mDataDict.mCurrentPage == 1) goToTop();

        // The server message is shown for an empty list when it sent one.
        if (mDataset.size() == 0 && mDataDict.mMessage != null && !mDataDict.mMessage.isEmpty()) {
            emptyMsg = mDataDict.mMessage;
        } else {
            emptyMsg = getResources().getString(R.string.base_string_empty_message);
        }

        showTips(mDataDict.mTipsIcon, mDataDict.mTipsContent);
        dismissLoadMoreProgressBar();

        if (mAdapter == null) {
            mAdapter = new ChatMemberListAdapter(getContext(), mDataset, "3");
            mAdapter.setDelegateListener(new ChatMemberAdapter.Delegate() {
                @Override
                public void setEmptyViewContent(View emptyView) {
                    ((TextView) emptyView).setText(emptyMsg);
                }

                @Override
                public void onItemClick(View itemView, int position) {
                    if (position < 0 || position >= mDataset.size() || mDataset.get(position) == null) return;
                    Member member = mDataset.get(position);
                    Intent intent = new Intent(itemView.getContext(), ChatDetailActivity.class);
                    intent.putExtra("memberKey", member.mPkey);
                    intent.putExtra("randomKey", member.mRandomKey);
                    intent.putExtra("memberPhoto", member.mPhoto);
                    intent.putExtra("memberName", member.mName);
                    intent.putExtra("memberAge", member.mAge);
                    intent.putExtra("memberLocation", member.mLocation);
                    intent.putExtra("memberIndustry", member.mIndustry);
                    intent.putExtra("isBlocked", member.mIsBlocked);
                    // ChatDetailActivity reads this extra with a lower-case f.
                    intent.putExtra("comefrom", "ChatListing");
                    startActivityForResult(intent, RequestCode_ChatDetail);
                }

                @Override
                public void onItemLongClick(View itemView, int position) {
                }
            });
            recyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }

        if (mRecyclerViewScrollListener != null) mRecyclerViewScrollListener.setLoaded();
        swipeRefreshLayout.setRefreshing(false);
        view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }

    private void showTips(String icon, String content) {
        View tipsLayout = view.findViewById(R.id.tips_layout);
        if (content == null || content.trim().isEmpty() || content.equals("null")) {
            tipsLayout.setVisibility(View.GONE);
            return;
        }
        tipsLayout.setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.tvTips)).setText(content);
        ImageView ivTips = view.findViewById(R.id.ivTipsIcon);
        if (icon != null && !icon.trim().isEmpty() && !icon.equals("null")) {
            ivTips.setVisibility(View.VISIBLE);
            PicassoHelper.load(getContext(), getActivity(), AppGlobal.getPhotoUrl(icon), ivTips, R.drawable.empty_photo, R.drawable.empty_photo);
        } else {
            ivTips.setVisibility(View.GONE);
        }
    }

    private int getPositionWithPkey(String pkey) {
        for (int i = 0; i < mDataset.size(); i++) {
            if (mDataset.get(i) != null && mDataset.get(i).mPkey != null && mDataset.get(i).mPkey.equals(pkey)) return i;
        }
        return -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RequestCode_ChatDetail || resultCode != Activity.RESULT_OK || data == null) return;

        int position = getPositionWithPkey(data.getStringExtra("memberKey"));
        if (position < 0 || mAdapter == null) return;
        Member member = mDataset.get(position);
        if ("UpdateMemberListLatestMsg".equals(data.getStringExtra("action"))) {
            // The conversation was just read in full, so its unread count is cleared too.
            member.latestMessage = data.getStringExtra("latestMessage");
            member.msgTimeText = data.getStringExtra("latestMsgTimeText");
            member.msgDateText = null;
            member.msgDateTimeText = data.getStringExtra("msgDateTimeText");
            if (data.getStringExtra("latestType") != null) member.mChatMessageType = data.getStringExtra("latestType");
            member.unreadEmailNum = 0;
            mAdapter.notifyItemChanged(position);
        } else if ("RemoveConversation".equals(data.getStringExtra("action"))) {
            mDataset.remove(position);
            if (mDataDict != null) mDataDict.mListingData.remove(member);
            mAdapter.notifyDataSetChanged();
        }
        BadgeReloadHelper.SharedHelper(getContext()).setReloadNow();
    }

    public void registerGCMListener() {
        if (gcmListener == null) gcmListener = new GCMListener();
        MyFcmListenerService.addListener(gcmListener);
    }

    public void removeGCMListener() {
        MyFcmListenerService.removeListener(gcmListener);
    }

    class GCMListener implements MyFcmListenerService.PlayServiceGCMReceiverListener {
        @Override
        public void didPlayServiceReceiverReceiveMessage(Bundle data) {
            // Only chat pushes reload the list, and not while a load is running.
            if (data.containsKey("isChatNotification") && (mDataDict == null || !mDataDict.mIsRequesting))
                didDataLoadRefresh(mDataKey);
        }
    }

    @Override
    public void didDataLoadFininsh(String key) {
        if (!key.equalsIgnoreCase(mDataKey)) return;
        showMemberData();
        if (mRecyclerViewScrollListener != null)
            mRecyclerViewScrollListener.onPreloadLoadMore(13, RecyclerViewScrollListener.preloadImageSize + 13, 0, 0);
    }

    @Override
    public void didDataLoadFail(String key) {
        if (key.equalsIgnoreCase(mDataKey) && swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void didDataLoadRefresh(String key) {
        if (!key.equalsIgnoreCase(mDataKey) || !isAdded() || view == null) return;
        getActivity().runOnUiThread(() -> {
            ((TextView) view.findViewById(R.id.tvLoadingMsg)).setText(getResources().getString(R.string.base_string_received_notificaiton));
            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        });
        refresh();
    }

    @Override
    public void didChatRequest_ReadAllMsgFinished(String resultMessage) {
        for (Member member : mDataset) {
            if (member != null) member.unreadEmailNum = 0;
        }
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
        BadgeReloadHelper.SharedHelper(getContext()).setReloadNow();
    }

    @Override
    public void didChatRequest_Error(ChatRequest chatRequest, ETConnection connection, int requestType, String resultMessage, int redirectActionType, int showPopUpType, DialogData dialogData, ETConnection.ConnectionErrorType errorType, int errorCode) {
        if (getContext() == null || GeneralHelper.isForceReLogin(getContext(), errorType, errorCode)) return;
        AppGlobal.showAlertConfirmOnly(getContext(), AppGlobal.showErrorMeesageWithType(getContext(), resultMessage, errorType, this, chatRequest, requestType, errorCode), null);
    }
}
