/*
 * Shows the matched-member chat list in a RecyclerView, backed by a listing that the shared
 * DataLoader caches under mDataKey. When the fragment is shown, willBeDisplayed registers it as a
 * loader delegate and clears the cached entry. It then either waits for a request already in
 * flight, starts a new request, or renders what is cached. Each finished load reaches
 * didDataLoadFininsh, which calls showMemberData to rebuild mDataset from mDataDict.mListingData,
 * refresh the adapter and queue photo preloads. Scrolling to the end, pull-to-refresh and chat
 * push notifications all lead back into the loader. Rows flagged as unread mutual likes are
 * reported in one batch through YesNoRequest, after which the unread count is requested.
 */
package com.evmemex.app.content.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.base.BaseFragment;
import com.evmemex.app.content.activity.base.RecyclerViewScrollListener;
import com.evmemex.app.content.activity.memberprofile.MemberProfileActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.fcm.MyFcmListenerService;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.DataObject;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.YesNoRequest;

import java.util.ArrayList;
import java.util.Iterator;

public class ChatMatchedMemberListFragment extends BaseFragment implements YesNoRequest.UnreadCountDelegate, DataLoader.DataLoaderDelegate {

    private RelativeLayout notifyCountLayout;

    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    private RecyclerViewScrollListener mRecyclerViewScrollListener;
    /**
     * Rows for the adapter. A null entry is not a member: showMemberData puts one at index 0, and
     * onLoadMore appends one at the end as a loading row.
     */
    private ArrayList<Member> mDataset = new ArrayList<>();
    private ChatMatchedMemberListAdapter mAdapter;
    private YesNoRequest				mYesNoRequest;
    private String emptyMsg = "";
    private View view;
    /**
     * Set only at the end of onCreateView. willBeDisplayed polls it because the views and
     * listeners it uses are created there.
     */
    private boolean mIsViewLoaded = false;
    /**
     * Loader entry for mDataKey. It is read again from the loader in initChatList, willBeDisplayed
     * and showMemberData, so it follows whatever the loader currently holds for the key.
     */
    private DataObject       mDataDict;
    /**
     * Key for this listing in DataLoader. Loader callbacks are matched against it
     * case-insensitively.
     */
    private String           mDataKey = "kType_ChatListing_MatchedMember";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

    }

    /**
     * Stores index in the arguments, where goToTop reads it back.
     */
    public static ChatMatchedMemberListFragment newInstance(int index) {
        ChatMatchedMemberListFragment f = new ChatMatchedMemberListFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view         = inflater.inflate(R.layout.fragment_matched_chat_member_list, container, false);
        // Runs before mIsViewLoaded is set, so a waiting willBeDisplayed proceeds only once the
        // RecyclerView, scroll listener, refresh layout and mDataDict exist.
        initChatList(view);
        mIsViewLoaded   = true;
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    private void initChatList(View v){
        // The progress overlay stays visible until showMemberData renders data.
        v.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

        recyclerView    = v.findViewById(R.id.fragment_recycler_view);
        recyclerView.setHasFixedSize(false);

        /**
         *  Set the InfiniteScroll listener in RecyclerView
         */
        layoutManager   = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        mRecyclerViewScrollListener    = new RecyclerViewScrollListener(getContext()) {
            @Override
            public void onLoadMore(int current_page, String preloadType) {
                // Skips while the loader is still fetching this key, so a second page request and
                // a second loading row are not added.
                if (mDataDict.mIsRequesting)
                    return;

                // A trailing null row acts as the loading footer. The next showMemberData call
                // clears the list, and dismissLoadMoreProgressBar drops any null left at the end.
                mDataset.add(null);
                mAdapter.notifyItemInserted(mDataset.size() - 1);

                DataLoader.SharedLoader(getContext()).requestChatListing(mDataKey);
            }

            @Override
            public void onPreloadLoadMore(int oldStart, int oldEnd, int newStart, int newEnd) {
                // Pending preloads are cancelled first. Photos are then queued for both inclusive
                // index ranges, skipping indices past the list end and null rows.
                PicassoHelper.cancelPreloadImage(getContext());
                if (mDataset == null)
                    return;
                for (int i = oldStart; i <= oldEnd; i++) {
                    if (i < mDataset.size()) {
                        if (mDataset.get(i) == null)
                            continue;
                        String url = AppGlobal.getPhotoUrl(mDataset.get(i).mPhoto);
                        if (getContext() != null) {
                            PicassoHelper.preloadImage(getContext(), url);
                        }
                    }
                }

                for (int i = newStart; i <= newEnd; i++) {
                    if (i < mDataset.size()) {
                        if (mDataset.get(i) == null)
                            continue;
                        String url = AppGlobal.getPhotoUrl(mDataset.get(i).mPhoto);
                        if (getContext() != null) {
                            PicassoHelper.preloadImage(getContext(), url);
                        }
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        swipeRefreshLayout = v.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshes only when the loader allows it, after asking it to keep the old data
                // for error use. Otherwise the spinner is stopped at once, so no refresh callback
                // is waited for.
                if (DataLoader.SharedLoader(getContext()).canRefresh(mDataKey)) {
                    DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);
                    refresh();
                }else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        
        // Answers to read-flag and unread-count requests come back through the didYesNoRequest_
        // methods below.
        this.mYesNoRequest = new YesNoRequest(this.getContext());
        this.mYesNoRequest.mUnreadDelegate  = this;
        this.mDataDict  = DataLoader.SharedLoader(this.getContext()).getDataWithKey(mDataKey);
    }

    @Override
    public void willBeDisplayed(){
        // May be called before onCreateView has run. It retries every 100 ms until the view is
        // loaded.
        if(!mIsViewLoaded){
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    willBeDisplayed();
                }
            }, 100);
            return;
        }
        super.willBeDisplayed();
        DataLoader.SharedLoader(getContext()).addDelegate(this);
        DataLoader.SharedLoader(getContext()).clearDataWithKey(mDataKey);

        this.mDataDict  = DataLoader.SharedLoader(this.getContext()).getDataWithKey(mDataKey);
        this.mDataDict.mIsUsing = true;
        // After the clear there are three cases. A request in flight shows only the spinner. A
        // listing that is neither loaded nor marked as last page shows the spinner and starts a
        // request. Anything else renders the cached data directly.
        if(this.mDataDict.mIsRequesting){
            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        }else if(!this.mDataDict.mIsLoaded && !this.mDataDict.mIsLastPage) {
            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            DataLoader.SharedLoader(this.getContext()).requestChatListing(this.mDataKey);
        }else{
            view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
            showMemberData();
        }
    }

    @Override
    public void willBeHidden(){
        super.willBeHidden();
        // Callbacks are stopped while hidden. The same happens in onDestroyView, because
        // showMemberData touches view, recyclerView and swipeRefreshLayout.
        DataLoader.SharedLoader(this.getContext()).removeDelegate(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DataLoader.SharedLoader(this.getContext()).removeDelegate(this);
    }

    @Override
    public void refresh() {
        // Drops the cached listing and fetches it again. The result arrives through
        // didDataLoadFininsh, or through didDataLoadFail.
        DataLoader.SharedLoader(this.getContext()).clearDataWithKey(this.mDataKey);
        DataLoader.SharedLoader(this.getContext()).requestChatListing(this.mDataKey);
    }

    @Override
    public void goToTop(){
        // Scrolls to the first row when the stored index is not negative and the list has been
        // created.
        int position    = getArguments().getInt("index", 0);
        if (position>=0 && recyclerView!=null)
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
    }

    /**
     * Removes only a null at the end of the list. Because the size has shrunk, notifyItemRemoved
     * gets the removed index: with 5 rows and a null at index 4, the size becomes 4 and position 4
     * is reported.
     */
    private void dismissLoadMoreProgressBar() {
        if (mDataset != null && mAdapter != null) {
            if (mDataset.size() > 0 && mDataset.get(mDataset.size() - 1) == null) {
                mDataset.remove(mDataset.size() - 1);
                mAdapter.notifyItemRemoved(mDataset.size());
            }
        }
    }

    /**
     * Collects the keys of members whose mutual like is unread and not yet reported. Each one is
     * marked as sent before the request, so later calls skip it. Two such members A and B give
     * "[{'pkey':'A'},{'pkey':'B'}]". When none qualify, nothing is sent.
     */
    public void updateBothLikeReadFlag() {
        if (mDataset != null && mDataset.size() > 0) {
            String matchPkeys = "";
            Iterator<Member> iterator = mDataset.iterator();
            while (iterator.hasNext()) {
                Member member = iterator.next();
                if (member == null)
                    continue;
                if(!member.mIsbothLikeUnread || member.mIsUnreadRecordSent)
                    continue;
                if (matchPkeys.length() > 0)
                    matchPkeys += ",";
                member.mIsUnreadRecordSent = true;
                matchPkeys += "{'pkey':'"+ member.mPkey + "'}";
            }

            if (matchPkeys.length() > 0)
                mYesNoRequest.updateBothLikeReadFlag("[" + matchPkeys + "]");
        }
    }

    public void registerGCMListener() {
        // Created once and reused, so removeGCMListener removes the same instance that was added.
        if(gcmListener == null)
            this.gcmListener = new GCMListener();
        MyFcmListenerService.addListener(gcmListener);
    }
    public void removeGCMListener() {
        MyFcmListenerService.removeListener(gcmListener);
    }
    private GCMListener gcmListener;
    class GCMListener implements MyFcmListenerService.PlayServiceGCMReceiverListener {
        @Override
        public void didPlayServiceReceiverReceiveMessage(Bundle data) {
            // Only messages carrying isChatNotification trigger a reload, and only when this
            // listing is not already being fetched.
            if (data.containsKey("isChatNotification") && !mDataDict.mIsRequesting)
                didDataLoadRefresh(mDataKey);
        }
    }

    @Override
    public void didYesNoRequest_UpdateReadFlagFinished(String errorMessage) {
        // Runs whatever errorMessage holds, so the unread count is fetched after every read-flag
        // update.
        mYesNoRequest.getUnreadCount();
    }

    @Override
    public void didYesNoRequest_UnreadCountFinished(int total, int chat, int like, int other) {
    }

    @Override
    public void didYesNoRequest_Error(YesNoRequest request, int error_code, String error_message, int appError, int app_ErrorFlag, ETConnection.ConnectionErrorType errorType, int connTag, DialogData dialogData) {

    }

    public void showMemberData(){
        // Resources and the adapter context need an attached fragment. Retry every 100 ms until it
        // is added, unless it was removed or detached after its view was created.
        if(!this.isAdded()){
            if (mIsViewLoaded)
                return;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMemberData();
                }
            }, 100);
            return;
        }

        // Paging state from the loader entry is copied into the scroll listener before the rows
        // are rebuilt.
        this.mDataDict  = DataLoader.SharedLoader(this.getContext()).getDataWithKey(mDataKey);
        mRecyclerViewScrollListener.firstShowTime   = mDataDict.mFirstShowTime;
        mRecyclerViewScrollListener.isLastPage      = mDataDict.mIsLastPage;
        // Clearing discards the old rows, including any trailing loading row from onLoadMore.
        mDataset.clear();
        mDataset.add(null); // placeholder slot at position 0
        mDataset.addAll(mDataDict.mListingData);
        // Page 1 means a freshly loaded listing, so the list jumps to the top.
        if (mDataDict.mCurrentPage == 1)
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);

        // The loader's message becomes the empty text only when the listing is empty and the
        // message is non-empty. Otherwise R.string.empty_msg is used.
        if (mDataDict.mListingData.size() == 0 && mDataDict.mMessage != null && !mDataDict.mMessage.isEmpty()) {
            emptyMsg    = mDataDict.mMessage;
        } else {
            emptyMsg    = getResources().getString(R.string.empty_msg);
        }

        // With an empty listing, mDataset is just [null]. That null is also the last row, so it is
        // removed here and the adapter gets zero rows.
        dismissLoadMoreProgressBar();

        // Reports unread mutual likes in the rows just loaded. Rows already marked as sent are
        // skipped.
        updateBothLikeReadFlag();

        // The adapter and its delegate are built on the first render only. Later renders just
        // notify it of the rebuilt list.
        if (this.mAdapter == null) {

            this.mAdapter    = new ChatMatchedMemberListAdapter(getContext(), mDataset, "4");
            this.mAdapter.setDelegateListener(new ChatMatchedMemberListAdapter.Delegate() {
                @Override
                public void setEmptyViewContent(View emptyView) {
                    TextView textView = (TextView) emptyView;
                    textView.setText(emptyMsg);
                }

                @Override
                public void onItemClick(View view, int position) {
                    // The member is handed over through setTempMemberData before the activity
                    // starts. Its keys and the row position also travel as intent extras.
                    MemberProfileActivity.setTempMemberData(mAdapter.mDataset.get(position));
                    Intent nextIntent = new Intent(view.getContext(), MemberProfileActivity.class);
                    nextIntent.putExtra("randomKey", mAdapter.mDataset.get(position).mRandomKey);
                    nextIntent.putExtra("userKey", mAdapter.mDataset.get(position).mPkey);
                    nextIntent.putExtra("position", position);
                    view.getContext().startActivity(nextIntent);
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            });

            recyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        if (mRecyclerViewScrollListener!=null)
            mRecyclerViewScrollListener.setLoaded();
        // Ends both the pull-to-refresh spinner and the full-screen progress overlay.
        swipeRefreshLayout.setRefreshing(false);
        view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }

    @Override
    public void didDataLoadFininsh(String dataKey){
        // The loader reports every key to its delegates, so loads for other listings are ignored.
        if(!dataKey.equalsIgnoreCase(this.mDataKey))
            return;
        showMemberData();

        if(mRecyclerViewScrollListener!=null) {
            // Queues photo preloads for rows from 13 up to 13 plus preloadImageSize. The second
            // range covers only index 0, which is skipped when it holds the null placeholder or
            // lies past the list end.
            mRecyclerViewScrollListener.onPreloadLoadMore(13, 13 + RecyclerViewScrollListener.preloadImageSize, 0, 0);
        }
    }

    @Override
    public void didDataLoadRefresh(String dataKey){
        // Does nothing unless attached, because getActivity and getResources are used below.
        if(!this.isAdded())
            return;
        if(dataKey.equalsIgnoreCase(this.mDataKey)){
            // The overlay changes are posted to the UI thread because this is also called from the
            // push-notification listener. The refresh call itself runs on the caller's thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) view.findViewById(R.id.tvLoadingMsg)).setText(getResources().getString(R.string.base_string_received_notificaiton));
                    view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                }
            });
            refresh();
            return;
        }
    }

    @Override
    public void didDataLoadFail(String dataKey){

    }
}
