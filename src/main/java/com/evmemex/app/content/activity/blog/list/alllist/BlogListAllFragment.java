/*
 * Shows a paged list of blog posts, either from all members or from one member, backed by an entry
 * in the shared DataLoader cache named by mDataKey. willBeDisplayed registers this fragment as a
 * loader delegate, takes a clone of the cached entry, and either shows it or requests the first
 * page. didDataLoadFininsh then passes results to showBlogData, which rebuilds mDataset from that
 * clone and updates the adapter. Scrolling near the end appends a null placeholder row and asks
 * for the next page, and swipe-to-refresh clears the key and requests again. Screens opened from a
 * row report removals or like and reply changes through onActivityResult, which edits both
 * mDataset and the loader's cached listing.
 */
package com.evmemex.app.content.activity.blog.list.alllist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.base.BaseFragment;
import com.evmemex.app.content.activity.base.RecyclerViewScrollListener;
import com.evmemex.app.content.activity.blog.list.BlogListAdapter;
import com.evmemex.app.content.activity.blog.list.BlogListContainerActivity;
import com.evmemex.app.content.activity.blog.list.blogreply.outer.BlogReplyListActivity;
import com.evmemex.app.content.activity.blog.listingpopup.ListPopupWindowAdapter;
import com.evmemex.app.content.activity.memberprofile.MemberProfileActivity;
import com.evmemex.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.Blog;
import com.evmemex.app.request.BlogReply;
import com.evmemex.app.request.BlogRequest;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.DataObject;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.PhoneCountryCode;
import com.evmemex.app.request.ReportUserRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives four kinds of callback: loader updates for the listing, row taps from BlogListAdapter,
 * BlogRequest results and ReportUserRequest results. Of the BlogRequest callbacks, only the error
 * callback does anything.
 */
public class BlogListAllFragment extends BaseFragment implements DataLoader.DataLoaderDelegate, BlogListAdapter.OnItemClickListener, BlogRequest.Delegate, ReportUserRequest.Delegate {

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult, so they must stay
     * distinct.
     */
    private static final int RequestCode_MemberProfile = 1;
    private static final int RequestCode_BlogReplyList = 2;
    private static final int RequestCode_BlogReport = 3;
    private static final int RequestCode_BlogMoreList = 4;

    /**
     * Set from getActivity() in initVar and used for the adapter, the requests and the intents.
     */
    private Context context;
    private View view;
    /**
     * Rows shown by the adapter. A null entry is the load-more placeholder added by onLoadMore and
     * taken off by dismissLoadMoreProgressBar.
     */
    private ArrayList<Blog> mDataset = new ArrayList<>();
    private BlogListAdapter adapter;

    private BlogRequest blogRequest;
    private ReportUserRequest mReportUserRequest;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout emptyView;
    private RecyclerViewScrollListener mRecyclerViewScrollListener;

    /**
     * Replaced only under the conditions checked in willBeDisplayed and showBlogData, so a reload
     * running in the background does not swap out the list on screen.
     */
    private DataObject mDataDict;        //Copy of the data object currently shown
    /**
     * Either the per-member key derived from targetMemberKey or the fixed all-member key.
     * willBeDisplayed and didDataLoadFininsh compare it with that fixed string to pick all-member
     * behaviour.
     */
    private String mDataKey;

    /**
     * Passed to the adapter. A value of 3 also makes checkReportBlogFinish close the host activity
     * after a report or removal.
     */
    private int listType; // 1:all members / 3:blogs of a single member
    private String targetMemberKey;
    private boolean isFromProfile = false;
    /**
     * Set true only at the end of onCreateView. willBeDisplayed and showBlogData poll on it before
     * touching views.
     */
    private boolean mIsViewLoaded = false;
    private boolean isAutoLoadData = false;

    /**
     * Set by refresh and cleared after didDataLoadFininsh has shown the data. While set,
     * showBlogData takes a new clone and the all-member list accepts a page-1 reload.
     */
    private boolean isManualRefresh = false;
    /**
     * Row index chosen in the report popup, read back when the reason screen returns
     * RequestCode_BlogReport.
     */
    private int removeBlogPosition;
    private static final String KEY_IS_FROM_PROFILE = "isFromProfile";
    private static final String KEY_TARGET_MEMBER_KEY = "targetMemberKey";
    private static final String KEY_IS_AUTO_LOAD_DATA = "isAutoLoadData";

    /**
     * Options travel in the arguments bundle, which initVar reads. A null or empty targetMemberKey
     * selects the all-member list (listType 1), because getString with a default returns "" for a
     * null value. Any other key lists that member's blogs (listType 3).
     */
    public static BlogListAllFragment newInstance(boolean isAutoLoadData, String targetMemberKey, boolean isFromProfile) {
        BlogListAllFragment fragment = new BlogListAllFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_AUTO_LOAD_DATA, isAutoLoadData);
        args.putString(KEY_TARGET_MEMBER_KEY, targetMemberKey);
        args.putBoolean(KEY_IS_FROM_PROFILE, isFromProfile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // findViewById must run before initView, which wires recyclerView and swipeRefreshLayout.
        // initVar must also come first, because the adapter needs context and listType.
        view = inflater.inflate(R.layout.fragment_blog_list_all, container, false);
        findViewById();
        initVar();
        initView();

        // Marked loaded only after every field is ready. A pending willBeDisplayed retry proceeds
        // only from here on.
        mIsViewLoaded = true;
        // With auto-load the first display starts here, without waiting for an outside
        // willBeDisplayed call.
        if (isAutoLoadData) {
            willBeDisplayed();
        }

        return view;
    }

    private void findViewById() {
        swipeRefreshLayout = view.findViewById(R.id.sl);
        recyclerView = view.findViewById(R.id.recyclerView);
        emptyView  = view.findViewById(R.id.emptyView);
    }

    private void initVar() {
        context = getActivity();

        // Without arguments the defaults from the field declarations stay in place.
        Bundle bundle = getArguments();
        if (bundle != null) {
            isFromProfile = bundle.getBoolean(KEY_IS_FROM_PROFILE, false);
            isAutoLoadData = bundle.getBoolean(KEY_IS_AUTO_LOAD_DATA, false);
            targetMemberKey = bundle.getString(KEY_TARGET_MEMBER_KEY, "");
        }

        // For example, targetMemberKey "abc" gives the key from
        // getBlogMemberListingKeyWithMemberPkey("abc") and listType 3, while "" gives the fixed
        // all-member key and listType 1.
        if (targetMemberKey.length() > 0) {
            mDataKey = DataLoader.getBlogMemberListingKeyWithMemberPkey(targetMemberKey);
            listType = 3;
        } else {
            mDataKey = "kType_BlogListing_AllMember";
            listType = 1;
        }

        // Both requests report back to this fragment through the delegate callbacks further down.
        blogRequest = new BlogRequest(context);
        blogRequest.mDelegate = this;
        mReportUserRequest = new ReportUserRequest(context);
        mReportUserRequest.mDelegate = this;
    }

    /**
     * Builds the adapter, the paging and preloading scroll listener, the list's layout and
     * dividers, and the pull-to-refresh handler.
     */
    private void initView() {
        adapter = new BlogListAdapter(context, mDataset, listType);
        adapter.setOnItemClickListener(this);

        mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
            @Override
            public void onLoadMore(int current_page, String first_show_time) {
                // The snapshot's request flag prevents a second placeholder and a duplicate page
                // request while one is in flight.
                if (mDataDict.mIsRequesting) {
                    return;
                }

                // The null row acts as a progress footer. showBlogData removes it through
                // dismissLoadMoreProgressBar once the page arrives.
                mDataset.add(null);
                adapter.notifyItemInserted(mDataset.size() - 1);
                // Only the key is passed, so the loader decides which page comes next.
                DataLoader.SharedLoader(getContext()).requestBlogMemberListingWithKey(mDataKey);
            }


            // Preloads photo URLs for the visible and cache row ranges, both inclusive and clipped
            // to the dataset size. Any exception is logged to Crashlytics instead of being thrown.
            // For example, (13, 13 + preloadImageSize, 0, 0) preloads rows 13 through 13 +
            // preloadImageSize and also row 0.
            @Override
            public void onPreloadLoadMore(int startVisibleRow, int endVisibleRow, int startCacheRow, int endCacheRow){
                try {

                    // Pending preloads are cancelled first, so requests for rows no longer near
                    // the viewport do not keep running.
                    PicassoHelper.cancelPreloadImage(getContext());
                    if (mDataset == null){
                        return;
                    }

                    for (int i=startVisibleRow; i<=endVisibleRow; i++) {
                        if (i>=mDataset.size()){
                            break;
                        }

                        // Null placeholder rows are skipped because they have no photo.
                        if (mDataset.get(i) != null){
                            Blog mBlog = mDataset.get(i);
                            if (mBlog != null){
                                String url = AppGlobal.getPhotoUrl(mBlog.mPhoto);
                                if (getContext() != null){
                                    PicassoHelper.preloadImage(getContext(),url);
                                }
                            }
                        }
                    }

                    // The second pass covers the cache range with the same rules as the visible
                    // range.
                    for (int i=startCacheRow; i<=endCacheRow; i++) {
                        if (i>=mDataset.size()){
                            break;
                        }

                        if (mDataset.get(i) != null){
                            Blog mBlog = mDataset.get(i);
                            if (mBlog != null){
                                String url = AppGlobal.getPhotoUrl(mBlog.mPhoto);
                                if (getContext() != null){
                                    PicassoHelper.preloadImage(getContext(),url);
                                }
                            }
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

        };
        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(decoration);

        swipeRefreshLayout = view.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light
        );
        // If the loader refuses a refresh for this key, no load will finish to stop the spinner,
        // so it is stopped here. Otherwise the old data is kept for error use before the key is
        // cleared.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (DataLoader.SharedLoader(getContext()).canRefresh(mDataKey)) {
                    DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);
                    refresh();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Registers for loader callbacks, then shows the cached listing or starts the first request.
     * If called before the view exists, it re-posts itself every 100 ms until onCreateView sets
     * mIsViewLoaded.
     */
    @Override
    public void willBeDisplayed() {
        if (!mIsViewLoaded) { // view not created yet, try again shortly
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    willBeDisplayed();
                }
            }, 100);
            return;
        }

        super.willBeDisplayed();

        DataLoader.SharedLoader(getContext()).addDelegate(this);
        // The all-member key goes through getOtherData, while a member key goes through
        // checkAndClearExpriedData.
        if (mDataKey.equals("kType_BlogListing_AllMember")) {
            DataLoader.SharedLoader(getContext()).getOtherData(mDataKey);
        }else {
            DataLoader.SharedLoader(getContext()).checkAndClearExpriedData(mDataKey);
        }

        DataObject temp = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);

        // The flag is set on the loader's own entry, not on the clone kept in mDataDict.
        temp.mIsUsing = true;     //Mark the data as in use
        // The first display always takes a clone. Later, an existing snapshot is kept while the
        // loader is still requesting, so the screen does not switch to half-loaded data.
        if (mDataDict == null) {
            mDataDict = (DataObject) temp.clone();
        } else if (!temp.mIsRequesting) {
            mDataDict = (DataObject) temp.clone();
        }

        // There are three outcomes. If a request is running, the progress view is shown and
        // didDataLoadFininsh fills the list. If the entry is neither loaded nor at its last page,
        // the first page is requested. Otherwise the data is shown right away; for example,
        // mIsLoaded false with mIsLastPage true displays without a request.
        if (mDataDict.mIsRequesting) {
            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        } else {
            if (!mDataDict.mIsLoaded && !mDataDict.mIsLastPage) { //hasn't received any data form server yet, need to load data
                view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                DataLoader.SharedLoader(getContext()).requestBlogMemberListingWithKey(mDataKey);
            }else{
                view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
                showBlogData();
            }
        }
    }

    /**
     * Unregistering stops loader callbacks while hidden. The next willBeDisplayed reads the cached
     * state again.
     */
    @Override
    public void willBeHidden() {
        super.willBeHidden();
        DataLoader.SharedLoader(getContext()).removeDelegate(this);
    }

    /**
     * The flag must be set before the request so the finished load is accepted. Clearing the key
     * first makes the request start from an empty entry.
     */
    @Override
    public void refresh() {
        isManualRefresh = true;
        DataLoader.SharedLoader(getContext()).clearDataWithKey(mDataKey);
        DataLoader.SharedLoader(getContext()).requestBlogMemberListingWithKey(mDataKey);
    }

    /**
     * Does nothing when there are no arguments. newInstance never stores "index", so it defaults
     * to 0 and the list scrolls to the top, unless a negative index was stored.
     */
    @Override
    public void goToTop(){
        if(getArguments() == null) {
            return;
        }
        int index = getArguments().getInt("index", 0);
        if (index >= 0) {
            if(recyclerView != null){
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored. Three of the four codes share the same removal
        // extras: RemovedBlogPkey drops one row, and RemovedBlogUserPkey drops every row whose
        // mRandomKey matches.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == RequestCode_BlogMoreList) {
                if (data == null) return;
                String removedBlogPkey = data.getExtras().getString("RemovedBlogPkey", null);
                String removedBlogUserPkey = data.getExtras().getString("RemovedBlogUserPkey", null);

                // Each removal helper ignores null, so either extra alone is enough.
                if (removedBlogPkey != null || removedBlogUserPkey != null){
                    removeBlogWithPkey(removedBlogPkey);
                    removeBlogWithUserPkey(removedBlogUserPkey);
                }

            }else if (requestCode == RequestCode_MemberProfile) {
                if (data == null) return;
                String removedBlogPkey = data.getExtras().getString("RemovedBlogPkey", null);
                String removedBlogUserPkey = data.getExtras().getString("RemovedBlogUserPkey", null);

                if (removedBlogPkey != null || removedBlogUserPkey != null){
                    removeBlogWithPkey(removedBlogPkey);
                    removeBlogWithUserPkey(removedBlogUserPkey);

                    //check remove blog because of same userRandomKey
                    if (listType == 3) {
                        checkReportBlogFinish();
                    }
                }else {
                    // With no removal, the profile may return a changed like state. isLiked
                    // arrives as a String, and likeNum defaults to 0.
                    String result_blogPkey = data.getStringExtra("blogPkey");
                    String result_isLiked = data.getStringExtra("isLiked");
                    int result_likeNum = data.getIntExtra("likeNum", 0);
                    if (result_blogPkey != null && result_isLiked != null) {
                        updateBlog(result_blogPkey, result_isLiked, result_likeNum);
                        // Notified here rather than in updateBlog, because updateBlog only edits
                        // the row in place.
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if (requestCode == RequestCode_BlogReplyList) {
                if (data == null) return;
                String removedBlogPkey = data.getExtras().getString("RemovedBlogPkey", null);
                String removedBlogUserPkey = data.getExtras().getString("RemovedBlogUserPkey", null);

                if (removedBlogPkey != null || removedBlogUserPkey != null){
                    removeBlogWithPkey(removedBlogPkey);
                    removeBlogWithUserPkey(removedBlogUserPkey);

                    //check remove blog because of same userRandomKey
                    if (listType == 3) {
                        checkReportBlogFinish();
                    }
                }else{
                    // Missing extras fall back to isLiked "0", likeNum 0 and replyNum "". Without
                    // a blogPkey nothing is updated.
                    String blog_pkey = data.getExtras().getString("blogPkey", null);
                    String isLiked = data.getExtras().getString("isLiked", "0");
                    int likeNum = data.getExtras().getInt("likeNum", 0);
                    String replyNum = data.getExtras().getString("replyNum", "");
                    if (blog_pkey == null) return;

                    // Matches ignoring case and updates only the first row found, including its
                    // reply count.
                    for (Blog blog : mDataset) {
                        if (blog.mPkey.equalsIgnoreCase(blog_pkey)) {
                            blog.mUserLiked = isLiked;
                            blog.mLikeNum = likeNum;
                            blog.mReplyNum = replyNum;
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

            } else if (requestCode == RequestCode_BlogReport) {
                // The reason key chosen on the selection screen is sent along, or "" when it is
                // missing.
                String reportTypeKey = "";
                if(data.hasExtra("typeKey")){
                    reportTypeKey = data.getStringExtra("typeKey");
                }

                // The reported user is the poster of the row saved by onMoreActionClicked. The row
                // is removed at once, before the report request answers.
                Blog blog = mDataset.get(removeBlogPosition);
                mReportUserRequest.addReportUser(blog.mUserPKey, reportTypeKey);

                //remove the object
                DataObject mBlogData = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
                // The row is also removed from the loader's cached listing, so the cached entry no
                // longer holds it.
                mBlogData.mListingData.remove(blog);
                adapter.removeItem(removeBlogPosition);
            }

        }
    }

    /**
     * Removes only the first row whose mPkey equals the key exactly, from both the loader's cached
     * listing and the adapter. A null key does nothing.
     */
    public void removeBlogWithPkey(String wBlogPkey){
        if(wBlogPkey != null){
            for(int i = 0; i < mDataset.size(); i++){
                Blog blog = mDataset.get(i);
                if(blog.mPkey.equals(wBlogPkey)){
                    DataObject mBlogData = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
                    mBlogData.mListingData.remove(blog);
                    adapter.removeItem(i);
                    break;
                }
            }
        }
    }

    /**
     * Removes every row whose mRandomKey equals the given value, skipping null placeholder rows. A
     * null value does nothing.
     */
    public void removeBlogWithUserPkey(String userPkey){
        if(userPkey != null) {
            for (int i = 0; i < mDataset.size(); i++) {
                Blog blog = mDataset.get(i);
                if(blog != null && blog.mRandomKey.equals(userPkey)){
                    DataObject mBlogData = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
                    mBlogData.mListingData.remove(blog);
                    adapter.removeItem(i);
                    // The index is stepped back after each removal, so the row that moves into
                    // position i is checked too.
                    i--;
                }
            }
        }
    }

    /**
     * Updates only the first row with an exact mPkey match and leaves adapter notification to the
     * caller.
     */
    private void updateBlog(String blogPkey, String isLiked, int likeNum) {
        for (Blog blog : mDataset) {
            if (blog.mPkey.equals(blogPkey)) {
                blog.mUserLiked = isLiked;
                blog.mLikeNum = likeNum;
                break;
            }
        }
    }

    /**
     * Only a trailing null placeholder is removed. notifyItemRemoved receives the size after
     * removal, which is the old last index. For example, 21 entries with null at index 20 leave 20
     * entries and notify position 20.
     */
    private void dismissLoadMoreProgressBar(){
        if (mDataset != null
                && adapter != null
                && mDataset.size() > 0
                && mDataset.get(mDataset.size() - 1) == null){
            mDataset.remove(mDataset.size() - 1);
            adapter.notifyItemRemoved(mDataset.size());
        }
    }

    public void showBlogData() {

        // Polls every 100 ms until the fragment is attached, unless it was removed or detached after
        // its view was created. getContext and the views below need an attached fragment.
        if (!this.isAdded()) {
            if (mIsViewLoaded) {
                return;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBlogData();
                }
            }, 100);
            return;
        }

        // tempData is the loader's live entry, while mDataDict is the copy that drives the screen.
        DataObject tempData = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);

        //only update data background when finish load data or try to refresh data
        if (mDataDict == null || !mDataDict.mIsLoaded || isManualRefresh || tempData.mCurrentPage > 1){
            mDataDict = (DataObject) tempData.clone();
        }

        // Passes the snapshot's paging state to the scroll listener, which uses it for the next
        // load-more.
        mRecyclerViewScrollListener.firstShowTime = mDataDict.mFirstShowTime;
        mRecyclerViewScrollListener.isLastPage = mDataDict.mIsLastPage;

        // The rows are rebuilt in full from the snapshot each time, not appended.
        mDataset.clear();
        mDataset.addAll(mDataDict.mListingData);

        int currentPage = mDataDict.mCurrentPage;

        dismissLoadMoreProgressBar();

        adapter.notifyDataSetChanged();
        if (mRecyclerViewScrollListener != null) {
            // Marks the pending page as handled on the scroll listener.
            mRecyclerViewScrollListener.setLoaded();
        }
        swipeRefreshLayout.setRefreshing(false);
        view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        // An empty list hides the RecyclerView and shows the empty view instead.
        showEmptyView(mDataset.size() == 0);
    }

    /**
     * Exactly one of emptyView and recyclerView is visible after each call.
     */
    public void showEmptyView(boolean isEmpty){
        if(isEmpty){
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }else{
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started from the context rather than through startActivityForResult, so no result comes back
     * to this fragment.
     */
    private void showVipView() {
        Intent intent = new Intent(getContext(), PaymentPlanActivity.class);
        intent.putExtra("comeFrom", "likeBlog");
        getContext().startActivity(intent);
    }

    /**
     * Returns the index of the first non-null row whose mPkey equals blogPkey exactly, or -1 when
     * there is none.
     */
    private int getPosByBlogPkey(String blogPkey){
        for (int i =0 ; i < mDataset.size(); i++){
            if (mDataset.get(i) != null && mDataset.get(i).mPkey.equals(blogPkey)){
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onProfilePicClicked(View view, int position) {
        if (isFromProfile) { //opened from this member's profile, go back to it
            ((Activity)context).finish();
        } else {
            Blog item = mDataset.get(position);
            // The tapped blog is handed to MemberProfileActivity before the intent starts. The
            // profile's result comes back under RequestCode_MemberProfile.
            MemberProfileActivity.setTempMemberData(item);

            Intent intent = new Intent(context, MemberProfileActivity.class);
            intent.putExtra("randomKey", item.mRandomKey);
            intent.putExtra("userKey", item.mUserPKey);
            intent.putExtra("comeFrom", "blogListAll");
            startActivityForResult(intent, RequestCode_MemberProfile);
        }
    }

    @Override
    public void onLikeClicked(View view, int position) {
        // Only sends the request. didBlogRequest_LikeBlogFinished is empty, and on failure
        // didBlogRequest_Error undoes a liked state on the row.
        Blog item = mDataset.get(position);
        blogRequest.likeBlog(item.mPkey);
    }

    @Override
    public void onReplyClicked(View view, int position) {
        Blog blog = mDataset.get(position);
        // The blog object is handed over directly in addition to its keys in the extras. comeFrom
        // tells the reply screen which kind of list opened it.
        BlogReplyListActivity.setBlog(blog);
        Intent it = new Intent(context, BlogReplyListActivity.class);
        it.putExtra("blogPkey", blog.mPkey);
        it.putExtra("targetMemberKey", blog.mRandomKey);
        if (listType == 3) {
            it.putExtra("comeFrom", "blogListMember");
        } else {
            it.putExtra("comeFrom", "blogListAll");
        }
        startActivityForResult(it, RequestCode_BlogReplyList);
    }

    @Override
    public void onMoreClicked(View view, int position) {
        Blog blog = mDataset.get(position);
        // Fills the title with R.string.he when the current member isFemale() and R.string.she
        // otherwise. It switches to the own-blog title when the poster's random key equals the
        // current member's.
        String title = getResources().getString(R.string.blog_list_member_all_title, AppGlobal.mMember().isFemale()? getResources().getString(R.string.he) : getResources().getString(R.string.she));

        if (AppGlobal.mMember().mRandomKey.equals(blog.mRandomKey)){
            title = getResources().getString(R.string.blog_list_my_title);
        }

        // Opens the poster's own blog list. Its removals come back under RequestCode_BlogMoreList.
        Intent intent = BlogListContainerActivity.newIntent(context, false, true, false, false, true, title, blog.mRandomKey, false, false);
        startActivityForResult(intent, RequestCode_BlogMoreList);
    }

    @Override
    public void onMoreActionClicked(View view, int position) {
        // The popup has one entry, so the tapped index pos is not needed. The row position is
        // saved for onActivityResult instead.
        List<String> items = new ArrayList<>();
        items.add(getResources().getString(R.string.action_report_user));

        ListPopupWindowAdapter.showListPopupWindow(getActivity(), view, items, new ListPopupWindowAdapter.OnClickDeleteButtonListener() {
            @Override
            public void onClickDeleteButton(int pos) {
                removeBlogPosition = position;
                Intent intent = new Intent(getActivity(), TypeSelectionActivity.class);
                // The reason screen receives the type name in lower case and the report action
                // text as its title.
                intent.putExtra("typeName", "reportBlogReason".toLowerCase());
                intent.putExtra("typeTitle", getResources().getString(R.string.action_report_user));
                startActivityForResult(intent, RequestCode_BlogReport);
            }
        });
    }

    // MARK: - DataLoaderDelegate
    @Override
    public void didDataLoadFininsh(String dataKey) {
        // The loader is shared, so callbacks arrive for every key. Only this fragment's key is
        // handled.
        DataObject tempData = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);

        if (dataKey.equalsIgnoreCase(mDataKey)) {
            if (mDataKey.equals("kType_BlogListing_AllMember")) {
                // Only the all-member list skips this case. Member lists always redisplay when
                // their key finishes.
                if (mDataDict.mIsLoaded && !isManualRefresh && tempData.mCurrentPage <= 1){ //keep showing the current data
                    return;
                }
            }

            showBlogData();
            // The flag is cleared only after showBlogData has used it to take a new snapshot.
            isManualRefresh = false;

            if (mRecyclerViewScrollListener != null){
                // After each display, photos for rows 13 through 13 + preloadImageSize and for row
                // 0 are preloaded.
                mRecyclerViewScrollListener.onPreloadLoadMore(13, 13 + RecyclerViewScrollListener.preloadImageSize,0,0);
            }
        }
    }

    @Override
    public void didDataLoadFail(String dataKey) {

    }

    @Override
    public void didDataLoadRefresh(String dataKey) {
        // Reacts to a refresh started by the loader, but only when attached and only for this
        // fragment's key.
        if (!this.isAdded()) {
            return;
        }

        if (!dataKey.equalsIgnoreCase(mDataKey)) {
            return;
        }

        // The progress view change is posted to the main thread with runOnUiThread. refresh() then
        // marks the reload as manual so its result is shown.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            }
        });

        refresh();
    }

    /**
     * The BlogRequest callbacks from here through didBlogRequest_getSingleBlog do nothing in this
     * fragment.
     */
    @Override
    public void didBlogRequest_GetListFinished(BlogRequest request, ArrayList<Blog> blogArray, String type, boolean isLastPage, String firstShowTime) {

    }

    @Override
    public void didBlogRequest_GetLatestBlogFinished(Blog blog) {

    }

    @Override
    public void didBlogRequest_AddPhotoFinished(String result) {

    }

    @Override
    public void didBlogRequest_RemoveBlogFinished(String wUserPkey, String wBlogPkey) {

    }

    @Override
    public void didBlogRequest_AddBlogFinished(String wBlogText) {

    }

    @Override
    public void didBlogRequest_GetBlogReplyList(BlogRequest request, String type, int size, ArrayList<BlogReply> replyArray, String pKey, boolean isAdmin, boolean isBlogOwner) {

    }

    @Override
    public void didBlogRequest_AddBlogInnerReply(String replyText) {

    }

    @Override
    public void didBlogRequest_AddBlogReply(String replyText) {

    }

    @Override
    public void didBlogRequest_checkBlogReplyRight(BlogRequest request, int kRequestCode, int result, String message, int failCode, ArrayList<PhoneCountryCode> phoneCountryCodeArray, String remainsNumber, String priceStr, DialogData dialogData) {

    }

    @Override
    public void didBlogRequest_getBlogReplyInnerList(BlogRequest request, String type, int size, ArrayList<BlogReply> innerReplyArray, ArrayList<BlogReply> replyArray, String pKey, boolean isAdmin, boolean isBlogOwner) {

    }

    @Override
    public void didBlogRequest_LikeBlogFinished(String wBlogpkey) {
    }

    @Override
    public void didBlogRequest_getSingleBlog(String requestCode, Blog mBlog) {

    }

    @Override
    public void didBlogRequest_Error(BlogRequest request, int kRequestCode, String message, int failCode, int kFlurryEvent, ETConnection.ConnectionErrorType errorType, int errorCode, ArrayList<PhoneCountryCode> resultDictArray, String correntNumber, String priceStr, String priceStrPerDate, String data, DialogData bookExpiredDialogData) { //request send fail
        // When the error forces a new login, no other handling takes place.
        if(GeneralHelper.isForceReLogin(context, errorType, errorCode)){
            return;
        }

        // 7: like blog request
        if (kRequestCode == 7) {
            // For a like failure, data carries the blog key. A row still marked liked is set back
            // to unliked, and its count drops by one.
            if (!TextUtils.isEmpty(data)){
                int position = getPosByBlogPkey(data);
                if (position >= 0) {
                    Blog blog = mDataset.get(position);
                    if (blog.isLiked()){
                        blog.setLiked(false);
                        blog.mLikeNum--;
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            // A blank message opens the payment plan screen. failCode 1 shows the message with a
            // confirm button that opens it. Any other failure shows a generic error alert whose
            // confirm does nothing.
            if (message.trim().isEmpty()) {
                showVipView();

            } else if (failCode == 1) {
                SingolAlertView alertView = new SingolAlertView(getActivity());
                alertView.setTitle(R.string.Activity_Msg_Alert_Title);
                alertView.addMessage(message);
                alertView.addButton(getActivity().getResources().getString(R.string.Confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showVipView();
                    }
                });
                alertView.show(getActivity());
            } else {
                AppGlobal.showAlertConfirmOnly(context, AppGlobal.showErrorMeesageWithType(context, message, errorType, this, request, kRequestCode, errorCode), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        }
    }

    @Override
    public void didReportUserRequest_AddFinished(String wMessage) {
        // The message is shown only when it is non-empty and the fragment is attached. Either way,
        // checkReportBlogFinish runs, after confirm or right away.
        if (wMessage != null && !wMessage.isEmpty() && this.isAdded()) {
            new SingolAlertView(getActivity())
                    .setTitle(R.string.Activity_Msg_Alert_Title)
                    .addMessage(wMessage)
                    .addButton(R.string.Confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkReportBlogFinish();
                        }
                    })
                    .show(getActivity());
        }else{
            checkReportBlogFinish();
        }
    }

    @Override
    public void didReportUserRequest_RemoveFinished(String wMessage) {

    }

    /**
     * Only in a single-member list: returns RESULT_OK with RemovedBlogUserPkey set to
     * targetMemberKey and closes the host activity. A caller handling this result, as
     * onActivityResult above does, then removes that member's rows. In the all-member list this
     * does nothing.
     */
    public void checkReportBlogFinish(){
        if (listType == 3) {
            //remove all blog of this member
            Intent intent = new Intent();
            intent.putExtra("RemovedBlogUserPkey", targetMemberKey);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    @Override
    public void didReportUserRequest_Error(ReportUserRequest request, int kRequestCode, String message, ETConnection.ConnectionErrorType errorType, int errorCode) {
        // As in the blog error path, a forced re-login ends handling. Otherwise the error is shown
        // with no action on confirm.
        if(GeneralHelper.isForceReLogin(getActivity(), errorType, errorCode)){
            return;
        }

        AppGlobal.showAlertConfirmOnly(getActivity(), AppGlobal.showErrorMeesageWithType(getActivity(), message, errorType, this, request, kRequestCode, errorCode), null);
    }

    /**
     * Row removal taps get no handling here. Removal happens only through the report flow and
     * child results.
     */
    @Override
    public void onRemoveClicked(View view, int position, Blog blog) {

    }
}
