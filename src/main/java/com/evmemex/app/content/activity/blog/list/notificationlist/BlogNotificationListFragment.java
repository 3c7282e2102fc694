/*
 * Shows the user's blog notifications, taking the data from the shared DataLoader under one fixed
 * key. onCreateView builds the views. willBeDisplayed registers the fragment as a loader delegate
 * and either shows cached data or starts a request. A finished load arrives in didDataLoadFininsh,
 * and showNotificationData then refills the list it shares with the adapter. Unread notices are
 * then reported once through NoticeRequest, and each completed report leads to one delayed badge
 * reload. willBeHidden unregisters and marks every shown notice as read locally. A scroll listener
 * adds a spinner row for load-more and preloads profile images.
 */
package com.evmemex.app.content.activity.blog.list.notificationlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.base.BaseFragment;
import com.evmemex.app.content.activity.base.RecyclerViewScrollListener;
import com.evmemex.app.content.activity.blog.list.blogreply.inner.BlogReplyInnerListActivity;
import com.evmemex.app.content.activity.blog.list.blogreply.outer.BlogReplyListActivity;
import com.evmemex.app.content.activity.memberprofile.MemberProfileActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.BadgeReloadHelper;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.DataObject;
import com.evmemex.app.request.Notice;
import com.evmemex.app.request.NoticeRequest;

import java.util.ArrayList;

public class BlogNotificationListFragment extends BaseFragment implements DataLoader.DataLoaderDelegate, NoticeRequest.Delegate{
    private View view;
    private Context context;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private BlogNotificationListAdapter adapter;
    /**
     * Its callbacks come back to this fragment, because initVar makes the fragment its delegate.
     */
    private NoticeRequest noticeRequest;
    private LinearLayout emptyView;

    /**
     * The same instance is handed to the adapter and is only cleared and refilled, never
     * reassigned, so the adapter always sees the current rows.
     */
    private ArrayList<Notice> mDataset = new ArrayList<>();
    /**
     * True while a badge reload is scheduled; reloadBadge uses it to drop repeated calls.
     */
    private boolean isWaitingReadRequest;

    // 其他数据
    private RecyclerViewScrollListener mRecyclerViewScrollListener;
    /**
     * Loader state for mDataKey, fetched in willBeDisplayed and showNotificationData. onLoadMore
     * reads it, so it must be set before the list can scroll.
     */
    private DataObject mDataDict;
    private String mDataKey = "kType_BlogListing_Notice";
    /**
     * Set at the end of onCreateView. willBeDisplayed waits for it, and showNotificationData uses
     * it to decide whether to retry.
     */
    private boolean mIsViewLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_blog_notification_list, container, false);
        // Order matters: views are found first and the context set next, because initView uses
        // both.
        findViewById();
        initVar();
        initView();
        mIsViewLoaded = true;
        return view;
    }

    private void findViewById() {
        swipeRefreshLayout = view.findViewById(R.id.sl);
        recyclerView = view.findViewById(R.id.recyclerView);
        emptyView = view.findViewById(R.id.emptyView);
    }

    private void initVar() {
        // The hosting activity at view creation. It is used for the adapter, requests and intents.
        context = getActivity();
        noticeRequest = new NoticeRequest(context);
        noticeRequest.mDelegate = this;
    }

    private void initView() {
        adapter = new BlogNotificationListAdapter(context, mDataset);

        adapter.setOnItemClickListener(new BlogNotificationListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Routing by type: "blogReply" opens the reply list for the blog, and
                // "blogInnerReply" opens the inner reply list. Any other type opens the member's
                // profile, except when the member is the current user. Each branch does nothing
                // when its key is null.
                Notice data = mDataset.get(position);
                // mType must be non-null for every notice row. The match ignores case.
                if (data.mType.equalsIgnoreCase("blogReply")) {
                    if (data.mBlogPkey != null) {
                        Intent intent = new Intent(context, BlogReplyListActivity.class);
                        intent.putExtra("blogPkey", data.mBlogPkey);
                        intent.putExtra("targetMemberKey", data.mRandomKey);
                        intent.putExtra("comeFrom", "blogNotice");
                        startActivity(intent);
                    }
                } else if (data.mType.equalsIgnoreCase("blogInnerReply")) {
                    if (data.mBlogReplyPkey != null) {
                        Intent intent = new Intent(context, BlogReplyInnerListActivity.class);
                        intent.putExtra("blogReplyPkey", data.mBlogReplyPkey);
                        intent.putExtra("comeFrom", "blogNotice");
                        startActivity(intent);
                    }
                } else {
                    if (data.mRandomKey != null && !AppGlobal.mMember().mRandomKey.equals(data.mRandomKey)) {

                        //把資料存在MemberProfileActivity
                        MemberProfileActivity.setTempMemberData(data);

                        Intent intent = new Intent(context, MemberProfileActivity.class);
                        intent.putExtra("randomKey", data.mRandomKey);
                        intent.putExtra("userKey", data.mUserPKey);
                        context.startActivity(intent);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
            @Override
            public void onLoadMore(int current_page, String lastID) {
                // No second page request is started while the loader is still busy with this key.
                if (mDataDict.mIsRequesting) return;
                // A null entry is drawn as the spinner row. showNotificationData rebuilds the
                // list, and dismissLoadMoreProgressBar drops a trailing null that is still left.
                mDataset.add(null);
                adapter.notifyItemInserted(mDataset.size() - 1);
                DataLoader.SharedLoader(getContext()).requestNoticeMemberListingWithKey(mDataKey);
            }

            @Override
            public void onPreloadLoadMore(int perLoadMoreFirstIndex, int preLoadMoreLastIndex, int preShowFirstIndex, int preShowLastIndex) {
                // Earlier preloads are cancelled before new ones are queued, so only the latest
                // ranges are fetched.
                PicassoHelper.cancelPreloadImage(BlogNotificationListFragment.this.getContext());
                if (mDataset == null) return;
                // Both ranges are inclusive. Indexes past the end are skipped, and null spinner
                // entries and notices without a photo queue nothing.
                for (int i  = perLoadMoreFirstIndex; i <= preLoadMoreLastIndex; i++) {
                    if( i < mDataset.size()) {
                        if (mDataset.get(i) != null) {
                            Notice data = mDataset.get(i);
                            if (data != null && data.mPhoto != null) {
                                String url = AppGlobal.getPhotoUrl(data.mPhoto);
                                if (BlogNotificationListFragment.this.getContext() != null) {
                                    PicassoHelper.preloadImage(BlogNotificationListFragment.this.getContext(), url);
                                }
                            }
                        }
                    }
                }
                for (int i = preShowFirstIndex; i <= preShowLastIndex; i++) {
                    // Here indexes outside the list on either side are skipped.
                    if(i >= 0 && i < mDataset.size()) {
                        if (mDataset.get(i) != null) {
                            Notice data = mDataset.get(i);
                            if (data != null && data.mPhoto != null) {
                                String url = AppGlobal.getPhotoUrl(data.mPhoto);
                                if (BlogNotificationListFragment.this.getContext() != null) {
                                    PicassoHelper.preloadImage(BlogNotificationListFragment.this.getContext(), url);
                                }
                            }
                        }
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        // Draws a line between rows, including spinner and header rows.
        DividerItemDecoration divider = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(divider);

        swipeRefreshLayout = view.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When the loader refuses a refresh, no reload starts here, so the indicator is
                // turned off at once.
                if (DataLoader.SharedLoader(getContext()).canRefresh(mDataKey)) {
                    // The old data is kept before refresh clears the key, so it must be called
                    // first.
                    DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);
                    refresh();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void willBeDisplayed() {
        // willBeDisplayed can be called before onCreateView has run; it retries every 100 ms until
        // the view exists.
        if (!mIsViewLoaded) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BlogNotificationListFragment.this.willBeDisplayed();
                }
            }, 100);
        } else {
            super.willBeDisplayed();
            // Registering is what makes load callbacks reach this fragment. willBeHidden removes
            // it again.
            DataLoader.SharedLoader(getContext()).addDelegate(this);
            // Expired data is cleared before the state is read, so stale listings go through the
            // request branch below.
            DataLoader.SharedLoader(getContext()).checkAndClearExpriedData(mDataKey);
            mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
            mDataDict.mIsUsing = true;
            // Three cases: a request in flight shows progress and waits for the callback. Data
            // already loaded, or the last page, is drawn now. Anything else starts a request.
            if (mDataDict.mIsRequesting) {
                view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            } else if (mDataDict.mIsLoaded || mDataDict.mIsLastPage) {
                view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
                showNotificationData();
            } else {
                view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                DataLoader.SharedLoader(getContext()).requestNoticeMemberListingWithKey(mDataKey);
            }
        }
    }

    @Override
    public void willBeHidden() {
        super.willBeHidden();
        // After unregistering, every loaded notice is marked read locally. notifyDataSetChanged
        // then redraws rows without the unread background and headers with the read text.
        DataLoader.SharedLoader(getContext()).removeDelegate(this);
        if (mDataset != null) {
            for (Notice notice: mDataset) {
                if (notice != null) {
                    notice.mIsRead = true;
                }
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refresh() {
        // Clears the cached listing, then requests it again. The result comes back through
        // didDataLoadFininsh.
        DataLoader.SharedLoader(getContext()).clearDataWithKey(mDataKey);
        DataLoader.SharedLoader(getContext()).requestNoticeMemberListingWithKey(mDataKey);
    }

    @Override
    public void goToTop() {
        // Scrolls only when an arguments bundle exists and its "index" value, 0 if absent, is not
        // negative.
        if (getArguments()!= null && getArguments().getInt("index", 0) >= 0) {
            if (recyclerView != null) {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
            }
        }
    }

    private void dismissLoadMoreProgressBar() {
        if (mDataset != null && adapter != null && mDataset.size() > 0) {
            // Only a trailing null is removed. With 21 entries and a null at index 20, the size
            // drops to 20, and notifyItemRemoved(20) names the index just removed.
            if (mDataset.get(mDataset.size() - 1) == null) {
                mDataset.remove(mDataset.size() - 1);
                adapter.notifyItemRemoved(mDataset.size());
            }
        }
    }

    public void showNotificationData() {
        // Data can arrive while the fragment is detached; this retries every 100 ms until it is
        // attached, unless it was removed or detached after its view was created.
        if (!isAdded()) {
            if (mIsViewLoaded) {
                return;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BlogNotificationListFragment.this.showNotificationData();
                }
            }, 100);
            return;
        }
        // Reloads the loader state and copies its first-show time and last-page flag into the
        // scroll listener before the list is rebuilt.
        mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
        mRecyclerViewScrollListener.firstShowTime = mDataDict.mFirstShowTime;
        mRecyclerViewScrollListener.isLastPage = mDataDict.mIsLastPage;
        // Cleared and refilled in place so the adapter's shared reference stays valid.
        mDataset.clear();
        mDataset.addAll(mDataDict.mListingData);
        // 添加头部
        addHeaderData();


        // 如果是第一頁德話，就要滾到上面
        if (mDataDict.mCurrentPage == 1) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }

        // Runs after the refill, so a spinner left at the end of the listing is removed before the
        // redraw.
        dismissLoadMoreProgressBar();

        // 更新已读数
        updateNoticeReadFlag();

        // One full redraw covers all the changes above.
        adapter.notifyDataSetChanged();
        if (mRecyclerViewScrollListener != null) {
            mRecyclerViewScrollListener.setLoaded();
        }
        // Ends the pull-to-refresh indicator and hides the progress overlay whatever triggered the
        // load.
        swipeRefreshLayout.setRefreshing(false);
        view.findViewById(R.id.progress_layout).setVisibility(View.GONE);

        //顯示EmptyView
        showEmptyView(mDataset.size() == 0);
    }

    private void addDummyData() {
        for (int i = 1; i < 30; i ++) {
            boolean isRead = i > 10 ? true : false;
            mDataset.add(new Notice("" + i, "Description " + i, "", "" + i, "User " + i, "female", "25", "https://photos.example/file/sample_profile.jpg", isRead, false));
        }
    }

    private void addHeaderData() {
    }

    /**
     * Reports each unread notice once. Notices not yet reported are grouped by type into three
     * lists of "{'pkey':'X'}" strings, and each list is wrapped in brackets. For example, two
     * "blogReply" notices with pkeys 5 and 7 give "[{'pkey':'5'},{'pkey':'7'}]".
     * mIsUnreadRecordSent is set even for unmatched types or null keys, so no notice is
     * reconsidered. Local mIsRead is not changed here.
     */
    public void updateNoticeReadFlag() {
        if (mDataset != null && mDataset.size() > 0) {
            ArrayList<String> blogLikeNoticeList = new ArrayList<>();
            ArrayList<String> blogReplyNoticeList = new ArrayList<>();
            ArrayList<String> blogInnerReplyNoticeList = new ArrayList<>();

            for (Notice notice: this.mDataset) {
                if (notice != null && !notice.mIsRead && !notice.mIsUnreadRecordSent) {

                    Log.e("NoticeTest", "notice.mType:" + notice.mType);

                    if (notice.mType.equalsIgnoreCase("blogReply")) {
                        if (notice.mBlogPkey != null) {
                            blogReplyNoticeList.add("{'pkey':'" + notice.mPkey + "'}");
                        }
                    } else if (notice.mType.equalsIgnoreCase("blogInnerReply")) {
                        if (notice.mBlogReplyPkey != null) {
                            blogInnerReplyNoticeList.add("{'pkey':'" + notice.mPkey + "'}");
                        }
                    } else if (notice.mType.equalsIgnoreCase("blogLike")) {
                        if (notice.mUserPKey != null) {
                            blogLikeNoticeList.add("{'pkey':'" + notice.mPkey + "'}");
                        }
                    }
                    notice.mIsUnreadRecordSent = true;
                }
            }

            // At most one request per type, and only when that type has entries.
            if (blogLikeNoticeList.size() > 0) {
                noticeRequest.updateBlogLikeReadFlag("[" + TextUtils.join(",", blogLikeNoticeList) + "]");
            }

            if (blogReplyNoticeList.size() > 0) {
                noticeRequest.updateBlogReplyReadFlag("[" + TextUtils.join(",", blogReplyNoticeList) + "]");
            }

            if (blogInnerReplyNoticeList.size() > 0) {
                noticeRequest.updateBlogInnerReplyReadFlag("[" + TextUtils.join(",", blogInnerReplyNoticeList) + "]");
            }



        }
    }

    /**
     * The empty view and the list are toggled as a pair, so exactly one of them is visible.
     */
    private void showEmptyView(boolean show) {
        if (show) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void didDataLoadFininsh(String aDataKey) {
        // The loader serves several delegates, so callbacks for other keys are ignored.
        if (!aDataKey.equalsIgnoreCase(mDataKey)) return;
        showNotificationData();

        // preload profile images
        if (mRecyclerViewScrollListener != null) {
            // Preloads images for indexes 13 through 13 + preloadImageSize. The second range, 0 to
            // 0, covers the first row.
            mRecyclerViewScrollListener.onPreloadLoadMore(13, 13 + RecyclerViewScrollListener.preloadImageSize, 0, 0);
        }
    }

    @Override
    public void didDataLoadFail(String aDataKey) {

    }

    @Override
    public void didDataLoadRefresh(String aDataKey) {
        // Skipped when the fragment is not attached, because getActivity is needed. The overlay is
        // posted to the UI thread, and refresh then runs on the calling thread.
        if(!isAdded()) return;
        if (!aDataKey.equalsIgnoreCase(mDataKey)) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            }
        });
        refresh();
    }

    @Override
    public void didNoticeRequest_Error(NoticeRequest request, int requestTag, String aKeyString, ETConnection.ConnectionErrorType errorType, int statusCode) {

    }

    @Override
    public void didNoticeRequest_GetListFinished(NoticeRequest request, ArrayList<Notice> data, String aDataKey, boolean moreData) {

    }

    @Override
    public void didNoticeRequest_UpdateBlogLikeUnreadFinished(String aDataString) {
        // All three update callbacks call reloadBadge, which merges replies that arrive close
        // together.
        reloadBadge();
    }

    @Override
    public void didNoticeRequest_UpdateBlogReplyUnreadFinished(String aDataString) {
        reloadBadge();
    }

    @Override
    public void didNoticeRequest_UpdateBlogInnerReplyUnreadFinished(String aDataString) {
        reloadBadge();
    }

    /**
     * The first call schedules a badge reload after 2000 ms, and calls during that wait return at
     * once. Three reports finishing within two seconds therefore cause a single reload. The flag
     * clears only after the reload runs.
     */
    public void reloadBadge() {
        if (isWaitingReadRequest) return;
        isWaitingReadRequest = true;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BadgeReloadHelper.SharedHelper(BlogNotificationListFragment.this.getContext()).setReloadNow();
                isWaitingReadRequest = false;
            }
        }, 2000);
    }
}
