/*
 * Shows a paged, pull-to-refresh list of blog entries for the key "kType_BlogListing_AllMember",
 * with the data served by the shared DataLoader. When the fragment is displayed it registers as
 * the loader's delegate and reads the DataObject for its key. It then waits for a request already
 * running, starts the first request, or renders the cached data. Loader callbacks copy the listing
 * into mDataset and update one adapter. Scrolling to the end appends a null row as a loading
 * footer and requests another page. Hiding the fragment removes it as a delegate.
 */
package com.evmemex.app.content.activity.bottomview.flagment;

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

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.BlogAddActivity;
import com.evmemex.app.content.activity.base.BaseFragment;
import com.evmemex.app.content.activity.base.RecyclerViewScrollListener;
import com.evmemex.app.content.activity.bottomview.adapter.DemoFragmentAdapter_2;
import com.evmemex.app.content.activity.memberprofile.MemberProfileActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.BadgeReloadHelper;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.request.Blog;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.DataObject;

import java.util.ArrayList;

public class ListingDemoFragment_2 extends BaseFragment
        implements DataLoader.DataLoaderDelegate, BadgeReloadHelper.BadgeReloadHelperDelegate {

    /**
     * Passed to the adapter when the adapter is built, and every later change is followed by a
     * notify call; a trailing null entry stands for the loading footer.
     */
    private ArrayList<Blog> mDataset = new ArrayList<Blog>();
    /**
     * Set from the adapter delegate to the position of the last like-button tap.
     */
    private int blogPos = -1;
    private View view;
    /**
     * Null until willBeDisplayed runs, so onLoadMore, which reads mIsRequesting, relies on the
     * fragment having been displayed first.
     */
    private DataObject mDataDict;
    private String mDataKey = "kType_BlogListing_AllMember";

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.LayoutManager layoutManager;
    private DemoFragmentAdapter_2 mAdapterDemoFragment2;

    private RecyclerViewScrollListener mRecyclerViewScrollListener;
    /**
     * Set only after onCreateView, and polled by willBeDisplayed so that loading never starts
     * before the views exist.
     */
    private boolean mIsViewLoaded = false;

    public ListingDemoFragment_2() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // Uses the view field, which is set in onCreateView, so the click only works once the
        // layout exists; BlogAddActivity starts with request code 0.
        mFloatingButtonAction = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ListingDemoFragment_2.this.view.getContext(), BlogAddActivity.class);
                startActivityForResult(intent, 0);
            }
        };
    }

    /**
     * The "index" argument is read by goToTop, which defaults to 0 when it is absent.
     */
    public static ListingDemoFragment_2 newInstance(int pos) {

        ListingDemoFragment_2 fragment = new ListingDemoFragment_2();

        Bundle args = new Bundle();
        args.putInt("index", pos);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because later callbacks look up the progress layout and the loading
        // message through it.
        view = inflater.inflate(R.layout.base_fragment_listingdemo, container, false);
        initBlogList(view);
        mIsViewLoaded = true ;
        return view;
    }

    private RelativeLayout notifyCountLayout;
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.base_menu_listingdemofragment_2,menu);
        MenuItem alertMenuItem = menu.findItem(R.id.action_notification);
        // Replaces the notification item's action view with a custom layout; notifyCountLayout
        // stays null until this runs, and updateMenuItemBadge does nothing while it is null.
        MenuItemCompat.setActionView(alertMenuItem, R.layout.base_menuitem_listingdemofragment_2);
        notifyCountLayout = (RelativeLayout) MenuItemCompat.getActionView(alertMenuItem);
        View view = notifyCountLayout.findViewById(R.id.notifcation_badge_layout);
        view.setOnClickListener(null);
        super.onCreateOptionsMenu(menu,inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The notification item is consumed here without any action.
            case R.id.action_notification:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initBlogList(View view) {

        // The progress layout stays visible until showMemberData renders data.
        view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

        // Recyclerview定義
        recyclerView = view.findViewById(R.id.fragment_recycler_view);
        // The item count changes with paging and with the footer row, so fixed size is off.
        recyclerView.setHasFixedSize(false);
        // 使用線性佈局
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // For example, with 20 rows a null is added at index 20 and the adapter is told of one
        // insert there; the call returns early while a request for the key is already in flight,
        // so at most one footer is added.
        mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
            @Override
            public void onLoadMore(int current_page, String isLastPage) {
                //更新數據只留留一個(isLoading)的筆數
                if (mDataDict.mIsRequesting) return ;
                // 把Loading拿起來
                mDataset.add(null);
                mAdapterDemoFragment2.notifyItemInserted(mDataset.size()-1);
                // 進行更新
                DataLoader.
                        SharedLoader(getContext()).
                        requestBlogMemberListingWithKey(mDataKey);
            }

            @Override
            public void onPreloadLoadMore(int startImageIndex, int endImageIndex, int startFinishImageIndex, int endFinishImageIndex) {
                String photoUrl ;
                PicassoHelper.cancelPreloadImage(getContext());
                if (mDataset == null) return;
                for (int i = startImageIndex; i <= endImageIndex; i++){
                   if (i >= mDataset.size()) continue;
                   if (mDataset.get(i)==null) continue;
                   photoUrl = AppGlobal.getPhotoUrl(mDataset.get(i).mPhoto);
                   if (getContext() == null) continue;
                   PicassoHelper.preloadImage(getContext(), photoUrl);
               }
                for (int i = startFinishImageIndex; i <= endFinishImageIndex; i++){
                    if (i >= mDataset.size()) continue;
                    if (mDataset.get(i)==null) continue;
                    photoUrl = AppGlobal.getPhotoUrl(mDataset.get(i).mPhoto);
                    if (getContext() == null) continue;
                    PicassoHelper.preloadImage(getContext(), photoUrl);
                }
            }
        };
        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);


        swipeRefreshLayout = view.findViewById(R.id.sl);
        // Set the styling of the pull to refresh refresh widget
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        // Set the color(s) of the pull to refresh progressbar.
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // Specify the right callback for the refresh push.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When the loader refuses a refresh, the spinner is stopped at once and nothing is
                // cleared.
                if (!DataLoader.SharedLoader(getContext()).canRefresh(mDataKey)) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                // Asks the loader to keep the current data for the key before refresh() clears it.
                DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);
                refresh();
            }
        });
    }

    @Override
    public void willBeDisplayed() {

        // Reschedules itself every 100 ms on a Handler of the calling thread until onCreateView
        // has run.
        if(!mIsViewLoaded) {
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    willBeDisplayed();
                }
            }, 100);
        } else {
            super.willBeDisplayed();

            // Registering before any request is made ensures the completion callback reaches this
            // fragment.
            DataLoader.SharedLoader(getContext()).addDelegate(this);
            // Expired data is checked before the DataObject is read, so the branches below see the
            // result of that check.
            DataLoader.SharedLoader(getContext()).checkAndClearExpriedData(mDataKey);
            mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
            mDataDict.mIsUsing = true;

            // If a request is in flight, only the progress is shown and didDataLoadFininsh does
            // the rendering; if nothing is loaded and more pages exist, a request starts;
            // otherwise the cached data is rendered at once.
            if (mDataDict.mIsRequesting) {
                view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

            } else if (!mDataDict.mIsLoaded && !mDataDict.mIsLastPage) {
                view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                DataLoader.SharedLoader(getContext()).requestBlogMemberListingWithKey(mDataKey);

            } else {
                view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
                showMemberData();
            }
        }

    }

    @Override
    public void willBeHidden() {
        super.willBeHidden();
        // While hidden, loader callbacks no longer reach this fragment; data that finishes loading
        // meanwhile is rendered from the cache on the next display.
        DataLoader.SharedLoader(getContext()).removeDelegate(this);
    }

    public void refresh(){
        // Clears the cached data for the key, then requests it again; the result arrives through
        // didDataLoadFininsh.
        DataLoader.SharedLoader(getContext()).clearDataWithKey(mDataKey);
        DataLoader.SharedLoader(getContext()).requestBlogMemberListingWithKey(mDataKey);
    }

    @Override
    public void goToTop() {
        int index = getArguments().getInt("index", 0);
        // Scrolls to the first row only after the list has been created.
        if (index >= 0 && recyclerView!=null) {
            LinearLayoutManager llm = (LinearLayoutManager)recyclerView.getLayoutManager();
            llm.scrollToPositionWithOffset(0, 0);
        }
    }

    /**
     * Removes only a trailing null footer. For example, with size 21 and a null at index 20, the
     * removal leaves size 20, and notifyItemRemoved(20) names the old index.
     */
    private void dismissLoadMoreProgressBar(){

        //若 mDataset 無任何物件 結束，不執行移除動作
        if( mDataset == null ||  mAdapterDemoFragment2==null) return;
        if (mDataset.size() <= 0) return;
        //若 mDataset 無 Loading 結束，不執行移除動作
        if (mDataset.get(mDataset.size()-1) == null){
            //把loading拉起來的結束
            mDataset.remove(mDataset.size()-1);
            mAdapterDemoFragment2.notifyItemRemoved(mDataset.size());
        }
    }

    @Override
    public void didReceiveNewMessage(int count) {

    }

    @Override
    public void didBadgeReloaded(int count) {

    }

    /**
     * A count above zero shows the number, and zero or less hides the badge.
     */
    public void updateMenuItemBadge(int count){
        if (notifyCountLayout !=null){
            TextView notifycationCount = notifyCountLayout.findViewById(R.id.tvNotifcationBadge);
            if (count > 0) {
                notifycationCount.setText(String.valueOf(count));
                notifycationCount.setVisibility(View.VISIBLE);
            } else {
                notifycationCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares keys case-insensitively and returns the index of the first match, or -1 when
     * nothing matches.
     */
    public int getPositionWithPkey(String pkey) {
        if( mDataset !=null ){
            for (Blog data : mDataset ){
                // The null loading footer can be in the list, so null entries are skipped.
                if (data == null) continue;
                if (data.mPkey.equalsIgnoreCase(pkey)){
                    return mDataset.indexOf(data);
                }
            }
        }
        return -1;
    }

    public RecyclerView.ViewHolder getViewHolderWithPosition(int position){
        // Maps the -1 "not found" value from getPositionWithPkey to null; RecyclerView also
        // returns null for positions that are not laid out.
        if (position==-1) return null ;
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
        return viewHolder;
    }

    //MARK:- showMemberData
    public void showMemberData() {

        // Re-reads the DataObject from the loader so that the latest object for the key is
        // rendered.
        mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
        // Copies the paging state into the scroll listener so that its load-more checks match the
        // loaded data.
        mRecyclerViewScrollListener.firstShowTime = mDataDict.mFirstShowTime;
        mRecyclerViewScrollListener.isLastPage    = mDataDict.mIsLastPage;
        // Clears and refills the list in place, so the list object given to the adapter keeps
        // receiving the new data.
        mDataset.clear();
        mDataset.addAll(mDataDict.mListingData);

        // Page 1 means a fresh listing, so the view jumps back to the top.
        if (mDataDict.mCurrentPage == 1){
            LinearLayoutManager llm = (LinearLayoutManager)recyclerView.getLayoutManager();
            llm.scrollToPositionWithOffset(0, 0);
        }
        dismissLoadMoreProgressBar();
        // The adapter and its listeners are built on the first render only; later renders just
        // notify the adapter.
        if (mAdapterDemoFragment2 == null) {
           mAdapterDemoFragment2 = new DemoFragmentAdapter_2(getContext(), mDataset);
            // MARK:- Listener -------------------------------------------
            mAdapterDemoFragment2.setOnItemClickListener(new DemoFragmentAdapter_2.OnItemClickListener(){
                @Override
                public void onItemClick(View view, int position) {
                    // Hands the tapped entry to MemberProfileActivity before starting it with the
                    // randomKey, userKey and position extras.
                    MemberProfileActivity.setTempMemberData(mAdapterDemoFragment2.mDataset.get(position));
                    MemberProfileActivity.setTempMemberData(mAdapterDemoFragment2.mDataset.get(position));
                    Intent intent = new Intent(view.getContext(), MemberProfileActivity.class);
                    intent.putExtra("randomKey",mAdapterDemoFragment2.mDataset.get(position).mRandomKey);
                    intent.putExtra("userKey",mAdapterDemoFragment2.mDataset.get(position).mUserPKey);
                    intent.putExtra("position",position);
                    view.getContext().startActivity(intent);
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            });

            mAdapterDemoFragment2.setDelegateListener(new DemoFragmentAdapter_2.Delegate(){

                public void onImageButtonLikeClick(View view, int position) {
                    // Only records the position of the tap.
                    ListingDemoFragment_2.this.blogPos = position ;
                }

                public void removeBlog(View view, int position) {

                }

            });
            recyclerView.setAdapter(mAdapterDemoFragment2);
        } else {
            mAdapterDemoFragment2.notifyDataSetChanged();
        }
        if(mRecyclerViewScrollListener !=null){
            // Tells the scroll listener that the load has ended.
            mRecyclerViewScrollListener.setLoaded();
        }
        // Ends both the pull-to-refresh spinner and the full-screen progress, whichever of them
        // started the load.
        swipeRefreshLayout.setRefreshing(false);
        view.findViewById(R.id.progress_layout).setVisibility(View.GONE);


    }
    //MARK:- DataLoader.DataLoaderDelegate
    @Override
    public void didDataLoadFininsh(String pKey) {

        // The loader serves many keys, so results for other keys are ignored; keys are compared
        // case-insensitively.
        if (!pKey.equalsIgnoreCase(mDataKey)) return;
        showMemberData();

        // Preload Image
        mRecyclerViewScrollListener.onPreloadLoadMore(13,13+RecyclerViewScrollListener.preloadImageSize,0,0);
    }

    @Override
    public void didDataLoadFail(String pKey) {
    }

    @Override
    public void didDataLoadRefresh(String pKey) {

        if (pKey.equalsIgnoreCase(mDataKey)) {

            // The UI work is posted to the main thread, while refresh() below runs on the thread
            // that delivered the callback; a loading message is shown until the reload renders.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    TextView t = view.findViewById(R.id.tvLoadingMsg);
                    t.setText(getResources().
                            getString(R.string.base_string_received_notificaiton));
                    view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                }
            });

            refresh();
        }
    }

}
