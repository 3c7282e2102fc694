/*
 * Shows a pull-to-refresh, paged list of chat members whose rows come from a shared DataLoader
 * entry named by mDataKey. When the fragment is displayed it registers as a DataLoader delegate
 * and reads the cached DataObject. It then waits for a running request, starts one, or shows the
 * cached rows. A finished load calls didDataLoadFininsh, which copies the listing into mDataset
 * and binds or notifies the adapter. Scrolling to the end appends a null placeholder row and
 * requests the next page. Swipe refresh and chat push messages both clear the entry and request it
 * again under the same key.
 */
package com.evmemex.app.content.activity.bottomview.flagment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.base.BaseFragment;
import com.evmemex.app.content.activity.base.RecyclerViewScrollListener;
import com.evmemex.app.content.activity.chat.ChatDetailActivity;
import com.evmemex.app.content.activity.chat.ChatMemberAdapter;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.framework.fcm.MyFcmListenerService;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.DataObject;
import com.evmemex.app.request.Member;

import java.util.ArrayList;

public class ListingDemoFragment_1 extends BaseFragment implements DataLoader.DataLoaderDelegate {

    // 宣告RecyclerView
    private RecyclerView recyclerView;
    // layoutManager
    private RecyclerView.LayoutManager layoutManager;
    // 自訂的Adapter
    private ChatMemberAdapter mChatMemberAdapter;
    // SwipeRefreshLayout
    private SwipeRefreshLayout swipeRefreshLayout;
    // 列表 data
    private ArrayList<Member> mDataset = new ArrayList<Member>();
    // 載入的 data
    private DataObject mDataDict;
    // 空訊息
    private String emptyMsg = "";
    // View 完成載入
    private boolean mIsViewLoaded = false;
    // View
    private View view;
    // Data Key
    private String mDataKey = "kType_ChatListing_AllMember";
    // RecyclerView 捲動監聽
    private RecyclerViewScrollListener mRecyclerViewScrollListener;

    // 推播監聽
    private GCMListener gcmListener;

    /**
     * Android recreates fragments through this public no-argument constructor, so setup data
     * travels in the arguments Bundle instead.
     */
    public ListingDemoFragment_1() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * The "type" string is read back in showMemberData and handed to ChatMemberAdapter, with "3"
     * used when it is absent.
     */
    public static ListingDemoFragment_1 newInstance(String type) {
        ListingDemoFragment_1 fragment = new ListingDemoFragment_1();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    // 填充Fragment的view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.base_fragment_listingdemo, container, false);

        // Init
        initChatList(view);
        // willBeDisplayed keeps retrying until this flag is set, so it runs only after the views,
        // the scroll listener and mDataDict exist.
        mIsViewLoaded = true;
        return view;
    }

    private void initChatList(View view) {

        // 顯示loading話面
        view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

        // RecyclerView
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_recycler_view);
        recyclerView.setHasFixedSize(false);

        // 使用LinearLayout
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
            @Override
            public void onLoadMore(int currentPage, String actionType) { // 上拉控制更多
                // A load-more while a request is in flight would append a second null placeholder
                // row, so it returns early.
                if(mDataDict.mIsRequesting) return;
                // A null entry acts as the loading-more row and goes at the end;
                // dismissLoadMoreProgressBar removes a trailing null once data arrives.
                mDataset.add(null);
                mChatMemberAdapter.notifyItemInserted(mDataset.size() - 1);
                DataLoader.SharedLoader(getContext()).requestChatListing(mDataKey);
            }

            @Override
            public void onPreloadLoadMore(int startPrevious, int endPrevious, int startFollowing, int endFollowing) {
                // Pending preloads are cancelled first, so only the current window is fetched.
                // Both ranges are inclusive, and indices past the list end or on the null
                // placeholder are skipped.
                PicassoHelper.cancelPreloadImage(getContext());
                if (mDataset == null) return;

                for (int i = startPrevious; i <= endPrevious; i++) {
                    if( i < mDataset.size() && mDataset.get(i) != null ) {
                        String photoUrl = AppGlobal.getPhotoUrl(mDataset.get(i).mPhoto);
                        if( getContext() != null) PicassoHelper.preloadImage(getContext(), photoUrl);
                    }
                }



                for (int i = startFollowing; i <= endFollowing; i++) {
                    if( i < mDataset.size() && mDataset.get(i) != null ) {
                        String photoUrl = AppGlobal.getPhotoUrl(mDataset.get(i).mPhoto);
                        if( getContext() != null) PicassoHelper.preloadImage(getContext(), photoUrl);
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        // 實作swipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);     // 設置進度動畫背風景
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,              // 設置進度動畫顏色
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When no refresh is allowed the spinner is stopped here; otherwise the spinner
                // stays until showMemberData turns it off.
                if( DataLoader.SharedLoader(getContext()).canRefresh(mDataKey) ) {
                    // This must run before refresh(), because refresh() calls clearDataWithKey on
                    // the same key.
                    DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);
                    refresh();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        // Loads an early snapshot so onLoadMore's mIsRequesting check has an object before
        // willBeDisplayed has run.
        mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
    }

    @Override
    public void willBeDisplayed() {
        // This may be called before onCreateView finishes. If so, it re-posts itself every 100 ms
        // on the current thread's Handler until mIsViewLoaded is true.
        if( mIsViewLoaded == false ) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    willBeDisplayed();
                }
            }, 100);
            return;
        }

        super.willBeDisplayed();

        //註冊為delegate
        DataLoader.SharedLoader(getContext()).addDelegate(this);
        // 確認超過time stamp 清除所有 data
        DataLoader.SharedLoader(getContext()).checkAndClearExpriedData(mDataKey);
        // 更新最新資料
        mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
        mDataDict.mIsUsing = true;

        // A request is already in flight, so only the progress layout is shown; its completion
        // callback will draw the rows.
        if( mDataDict.mIsRequesting ) {
            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        } else if( mDataDict.mIsLoaded == false && mDataDict.mIsLastPage == false ) {
            // 顯示loading話面
            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            //開始下載資料
            DataLoader.SharedLoader(getContext()).requestChatListing(mDataKey);
        } else {
            // 不顯示loading話面
            view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
            // 顯示資料
            showMemberData();
        }

    }

    @Override
    public void willBeHidden() {
        super.willBeHidden();
        //移除delegate
        DataLoader.SharedLoader(getContext()).removeDelegate(this);
    }

    @Override
    public void refresh() {
        // 刪除data
        DataLoader.SharedLoader(getContext()).clearDataWithKey(mDataKey);
        // 請求data
        DataLoader.SharedLoader(getContext()).requestChatListing(mDataKey);
    }

    @Override
    public void goToTop() {
        // newInstance never stores "index", so the default 0 applies and the check passes whenever
        // recyclerView exists.
        int index = getArguments().getInt("index", 0);
        if (index >= 0 && recyclerView != null) {
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
            llm.scrollToPositionWithOffset(0, 0);
        }
    }

    // 移除載入更多的LoadMore
    private void dismissLoadMoreProgressBar() {
        // The notify position is the size after removal, which is the removed row's old index. For
        // example, 11 entries with null at index 10 leave a size of 10 and notify position 10.
        if( mDataset != null && mChatMemberAdapter != null && mDataset.size() > 0 && mDataset.get(mDataset.size() - 1) == null ) {
            mDataset.remove(mDataset.size() - 1);
            mChatMemberAdapter.notifyItemRemoved(mDataset.size());
        }
    }

    /**
     * The listener is created once and reused, so removeGCMListener passes the same instance that
     * was added.
     */
    public void registerGCMListener() {
        if (gcmListener == null) {
            gcmListener = new GCMListener();
        }
        MyFcmListenerService.addListener(gcmListener);
    }

    public void removeGCMListener() {
        MyFcmListenerService.removeListener(gcmListener);
    }

    @Override
    public void didDataLoadFininsh(String key) {
        // Only this fragment's own key triggers a redraw, since showMemberData always reads
        // mDataKey.
        if( key.equalsIgnoreCase(mDataKey) ) {
            showMemberData();
            if( mRecyclerViewScrollListener != null ) {
                // After a load this preloads images for rows 13 through 13 + preloadImageSize. The
                // following range 0 to 0 covers only row 0.
                mRecyclerViewScrollListener.onPreloadLoadMore(13, RecyclerViewScrollListener.preloadImageSize + 13, 0, 0);
            }
        }
    }

    @Override
    public void didDataLoadFail(String key) {

    }

    @Override
    public void didDataLoadRefresh(String key) {
        // This can be reached from GCMListener, so the view changes are posted to the UI thread.
        // refresh() still runs on the calling thread.
        if( key.equalsIgnoreCase(mDataKey) ) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ((TextView)view.findViewById(R.id.tvLoadingMsg)).setText(getResources().getString(R.string.base_string_received_notificaiton));
                    view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                }
            });
            refresh();
        }
    }

    public void showMemberData() {
        // 重新獲取data
        mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
        // Copies the entry's paging state into the scroll listener, so it knows when no further
        // pages exist.
        this.mRecyclerViewScrollListener.firstShowTime = mDataDict.mFirstShowTime;
        this.mRecyclerViewScrollListener.isLastPage = mDataDict.mIsLastPage;
        // 刪除舊有資料 change
        mDataset.clear();
        // The list is cleared and refilled in place, so the same list object that was passed to
        // the adapter's constructor stays in use.
        mDataset.addAll(mDataDict.mListingData);

        // 初次載入 scrollToTop
        if( mDataDict.mCurrentPage == 1 ) {
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
            llm.scrollToPositionWithOffset(0, 0);
        }

        // 沒有資料且有伺服器訊息時顯示該訊息，否則顯示預設空訊息
        if( mDataset != null && mDataset.size() != 0 || mDataDict.mMessage == null || mDataDict.mMessage.isEmpty() ) {
            // getResources needs an attached fragment, so a fixed fallback string is used when the
            // fragment is not added.
            if (isAdded()) {
                emptyMsg = getResources().getString(R.string.base_string_empty_message);
            } else {
                emptyMsg = "沒有可顯示的內容";
            }
        } else {
            emptyMsg = mDataDict.mMessage;
        }

        // 移除在最後顯示 loadingmore
        dismissLoadMoreProgressBar();

        // 如果沒有adapter 則 新建 有 adapter則notifyDataSetChanged
        if( mChatMemberAdapter == null ) {
            // The adapter is built only once; later loads reuse it and only notify it.
            mChatMemberAdapter = new ChatMemberAdapter(getContext(), mDataset, getArguments().getString("type", "3"));

            mChatMemberAdapter.setDelegateListener(new ChatMemberAdapter.Delegate() {
                @Override
                public void setEmptyViewContent(View emptyView) {
                    ((TextView) emptyView).setText(emptyMsg);
                }

                @Override
                public void onItemClick(View itemView, int position) {
                    Intent intent = new Intent(itemView.getContext(), ChatDetailActivity.class);
                    // Rows are read from the adapter's list at the clicked position, and these
                    // extra keys carry the member's fields into ChatDetailActivity.
                    intent.putExtra("memberKey", mChatMemberAdapter.mDataset.get(position).mPkey);
                    intent.putExtra("randomKey", mChatMemberAdapter.mDataset.get(position).mRandomKey);
                    intent.putExtra("memberPhoto", mChatMemberAdapter.mDataset.get(position).mPhoto);
                    intent.putExtra("memberName", mChatMemberAdapter.mDataset.get(position).mName);
                    intent.putExtra("memberAge", mChatMemberAdapter.mDataset.get(position).mAge);
                    startActivityForResult(intent, 0);
                }

                @Override
                public void onItemLongClick(View itemView, int position) {
                }
            });
            recyclerView.setAdapter(mChatMemberAdapter);
        } else {
            // A full notify is used because the whole list was just replaced.
            mChatMemberAdapter.notifyDataSetChanged();
        }

        // Marks the load as finished on the scroll listener after the rows are in place, so it can
        // trigger onLoadMore again.
        if( mRecyclerViewScrollListener != null ) mRecyclerViewScrollListener.setLoaded();

        // 停止 loading話面
        swipeRefreshLayout.setRefreshing(false);
        // 隱藏 loading話面
        view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }

    /**
     * This inner class reads the enclosing fragment's mDataDict and calls its didDataLoadRefresh,
     * so it acts on this fragment's state.
     */
    class GCMListener implements MyFcmListenerService.PlayServiceGCMReceiverListener {
        @Override
        public void didPlayServiceReceiverReceiveMessage(Bundle data) {

            // 確認是有對象的chat包
            if (data.containsKey("isChatNotification")) {
                //避免 重複 notify
                if( mDataDict.mIsRequesting ) return;
                // The literal matches mDataKey's initial value, so the key check in
                // didDataLoadRefresh passes and the list reloads.
                didDataLoadRefresh("kType_ChatListing_AllMember");
            }
        }
    }
}
