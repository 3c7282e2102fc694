/*
 * Shows the current member's own blog posts in a RecyclerView, backed by a shared DataLoader cache
 * entry keyed by mDataKey. willBeDisplayed registers this fragment as a loader delegate and then
 * either shows the cached listing, waits for a request already running, or starts one.
 * didDataLoadFininsh feeds the result into showBlogData, which copies the listing into mDataset,
 * the same list the adapter draws. Scrolling near the end appends a null footer and asks the
 * loader for the next page, and swipe-to-refresh clears the entry and reloads it. Like, reply and
 * remove taps go through BlogRequest, whose delegate callbacks remove posts or undo a failed like,
 * while the reply screen's result patches like and reply counts in place.
 */
package com.evmemex.app.content.activity.blog.list.mylist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.base.BaseFragment;
import com.evmemex.app.content.activity.base.RecyclerViewScrollListener;
import com.evmemex.app.content.activity.blog.list.BlogListAdapter;
import com.evmemex.app.content.activity.blog.list.blogreply.outer.BlogReplyListActivity;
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

import java.util.ArrayList;

public class BlogListMyFragment extends BaseFragment implements DataLoader.DataLoaderDelegate, BlogListAdapter.OnItemClickListener, BlogRequest.Delegate {
    private View        view;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout    swipeRefreshLayout;
    private LinearLayout emptyView;
    private Context     context;
    private RecyclerViewScrollListener mRecyclerViewScrollListener;
    private BlogListAdapter adapter;
    /**
     * Entries are Blog items plus, at most, one trailing null, which stands for the load-more
     * footer while a next page is being fetched.
     */
    private ArrayList<Blog> mDataset = new ArrayList<>();

    /**
     * Loader entry for mDataKey. It is assigned in willBeDisplayed and again in showBlogData, and
     * onLoadMore reads its mIsRequesting flag.
     */
    private DataObject       mDataDict;
    /**
     * Set to true only at the end of onCreateView. willBeDisplayed and showBlogData poll or stop
     * based on it.
     */
    private boolean          mIsViewLoaded = false;
    private boolean          isAutoLoadData = false;

    /**
     * Matched in onActivityResult to recognise the result of the reply screen started in
     * onReplyClicked.
     */
    private static final int RequestCode_BlogReplyList  = 2;
    private static final String KEY_IS_AUTO_LOAD_DATA = "isAutoLoadData";
    /**
     * Cache key shared with DataLoader. The same literal is cleared directly in
     * didBlogRequest_RemoveBlogFinished.
     */
    private String           mDataKey = "kType_BlogListing_MySelf";
    private BlogRequest blogRequest;

    /**
     * The flag goes into the arguments Bundle rather than a field, so initVar can read it back
     * when the fragment is recreated from its arguments.
     */
    public static BlogListMyFragment newInstance(boolean isAutoLoadData) {
        BlogListMyFragment fragment = new BlogListMyFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_AUTO_LOAD_DATA, isAutoLoadData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Order matters here. findViewById must run before initView, which uses recyclerView and
     * swipeRefreshLayout. initVar must come before initView, which needs context and the auto-load
     * flag. mIsViewLoaded is set before willBeDisplayed, because otherwise that call would keep
     * rescheduling itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_blog_list_my, container, false);
        findViewById();
        initVar();
        initView();
        mIsViewLoaded = true;
        if (isAutoLoadData) {
            willBeDisplayed();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The global flag is reset before reloading, so each forced reload happens on one resume
        // only. The entry is cleared and requested again while the progress layout shows.
        if (AppGlobal.isForceReloadOwnBlog) {
            AppGlobal.isForceReloadOwnBlog = false;
            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            DataLoader.SharedLoader(getContext()).clearDataWithKey(mDataKey);
            DataLoader.SharedLoader(getContext()).requestBlogMemberListingWithKey(mDataKey);
        }
    }

    private void findViewById() {
        swipeRefreshLayout  =  view.findViewById(R.id.sl);
        recyclerView        =  view.findViewById(R.id.recyclerView);
        emptyView           =  view.findViewById(R.id.emptyView);
    }

    private void initVar() {
        // context is the host activity, which is why onRemoveClicked can cast it to Activity.
        context = getActivity();
        Bundle args = getArguments();
        if (args != null) {
            isAutoLoadData = args.getBoolean(KEY_IS_AUTO_LOAD_DATA, false);
        }
        blogRequest = new BlogRequest(context);
        // Routes every BlogRequest result and error back into the didBlogRequest_* methods below.
        blogRequest.mDelegate = this;
    }

    private void initView() {
        // The adapter is given the same list instance as mDataset, so changing mDataset and then
        // calling a notify method is enough to update the screen.
        adapter = new BlogListAdapter(context, mDataset, 2);
        adapter.setOnItemClickListener(this);
        mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
            @Override
            public void onLoadMore(int page, String firstShowTime) {
                if (mDataDict.mIsRequesting)
                    return;

                mDataset.add(null);
                adapter.notifyItemInserted(mDataset.size() - 1);
                DataLoader.SharedLoader(getContext()).requestBlogMemberListingWithKey(mDataKey);
            }

            @Override
            public void onPreloadLoadMore(int preStartPos, int preEndPos, int lazyLoadStartPos, int lazyLoadEndPos){

                PicassoHelper.cancelPreloadImage(getContext());
                if (mDataset == null) {
                    return;
                }
                // preload photos
                for(int i=preStartPos; i<=preEndPos; i++) {
                    if (i >= mDataset.size()) {
                        continue;
                    }
                    if (mDataset.get(i) == null) {
                        continue;
                    }
                    Blog blog = mDataset.get(i);
                    if (blog == null) {
                        continue;
                    }
                    String photoUrl = AppGlobal.getPhotoUrl(blog.mPhoto);
                    // getContext() is null once the fragment is detached, and a preload started
                    // then would have no context to use.
                    if (getContext() != null) {
                        PicassoHelper.preloadImage(getContext(), photoUrl);
                    }
                }

                for(int i=lazyLoadStartPos; i<=lazyLoadEndPos; i++) {
                    if (i >= mDataset.size()) {
                        continue;
                    }
                    if (mDataset.get(i) == null) {
                        continue;
                    }
                    Blog blog = mDataset.get(i);
                    if (blog == null) {
                        continue;
                    }
                    String photoUrl = AppGlobal.getPhotoUrl(blog.mPhoto);
                    if (getContext() != null) {
                        PicassoHelper.preloadImage(getContext(), photoUrl);
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        swipeRefreshLayout = view.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // When the loader refuses a refresh, the spinner is stopped at once, because no
                // load will arrive to stop it.
                if (DataLoader.SharedLoader(getContext()).canRefresh(mDataKey)) {

                    // This must run before refresh(), because refresh clears the entry for
                    // mDataKey and the old data would otherwise be gone.
                    DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);
                    refresh();

                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Can be called before onCreateView has run. In that case it re-posts itself every 100 ms
     * until the view exists. Once the view exists, it registers for loader callbacks, expires
     * stale data and marks the entry as in use. It then takes one of three paths: if a request is
     * running, it shows the spinner and waits for didDataLoadFininsh. If the data is loaded or
     * already at its last page, it shows the data at once. Otherwise it starts the first request.
     */
    @Override
    public void willBeDisplayed() {
        if (mIsViewLoaded == false) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    willBeDisplayed();
                }
            }, 100);

        } else {

            super.willBeDisplayed();
            DataLoader.SharedLoader(getContext()).addDelegate(this);
            DataLoader.SharedLoader(getContext()).checkAndClearExpriedData(mDataKey);
            mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
            mDataDict.mIsUsing = true;

            if (mDataDict.mIsRequesting) {

                view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

            } else {

                if (mDataDict.mIsLoaded || mDataDict.mIsLastPage) {

                    view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
                    showBlogData();

                } else {

                    view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                    DataLoader.SharedLoader(getContext()).requestBlogMemberListingWithKey(mDataKey);
                }
            }
        }
    }

    @Override
    public void willBeHidden() {
        super.willBeHidden();
        DataLoader.SharedLoader(getContext()).removeDelegate(this);
    }

    @Override
    public void refresh() {
        DataLoader.SharedLoader(getContext()).clearDataWithKey(mDataKey);
        DataLoader.SharedLoader(getContext()).requestBlogMemberListingWithKey(mDataKey);
    }

    @Override
    public void goToTop() {
        if (getArguments() == null || getArguments().getInt("index", 0) < 0) {
            return;
        }
        if (recyclerView != null) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            linearLayoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    /**
     * Removes the footer only when the last entry is null. notifyItemRemoved receives the size
     * after removal, which equals the removed index. For example, with 21 entries and null at 20,
     * the remove leaves a size of 20 and notifies position 20.
     */
    private void dismissLoadMoreProgressBar() {
        if (mDataset == null)
            return;
        if (adapter == null)
            return;
        if (mDataset.size()<=0)
            return;

        if (mDataset.get(mDataset.size()-1) == null) {
            mDataset.remove(mDataset.size()-1);
            adapter.notifyItemRemoved(mDataset.size());
        }
    }

    public void showBlogData() {
        // Called from loader callbacks that may come before the fragment is attached, so it
        // retries every 100 ms until it is, unless it was removed or detached after its view was
        // created.
        if (!isAdded()) {
            if (mIsViewLoaded) {
                return;
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    showBlogData();
                }
            }, 100);
            return;
        }

        // Fetching the entry here keeps mDataKey's current state in mDataDict for onLoadMore's
        // mIsRequesting check.
        mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
        // Passes the loader's paging state to the scroll listener, so the next onLoadMore call
        // knows the first show time and whether the last page was reached.
        mRecyclerViewScrollListener.firstShowTime = mDataDict.mFirstShowTime;
        mRecyclerViewScrollListener.isLastPage = mDataDict.mIsLastPage;

        // The list is emptied and refilled in place rather than replaced, so the adapter's
        // reference to it stays valid. This also drops any footer added by onLoadMore.
        mDataset.clear();
        mDataset.addAll(mDataDict.mListingData);

        // Only a first-page result scrolls back to the top. Later pages keep the reader's
        // position.
        if (mDataDict.mCurrentPage == 1) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            linearLayoutManager.scrollToPositionWithOffset(0, 0);
        }

        // After the refill, this removes a trailing null only if the loader's own listing ends
        // with one.
        dismissLoadMoreProgressBar();
        adapter.setmDataset(mDataset);
        adapter.notifyDataSetChanged();
        if (mRecyclerViewScrollListener != null) {
            mRecyclerViewScrollListener.setLoaded();
        }
        swipeRefreshLayout.setRefreshing(false);
        view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        // For example, a first page with no posts hides the list and shows emptyView.
        showEmptyView(mDataset.size() == 0);
    }

    /**
     * Keeps exactly one of emptyView and recyclerView visible.
     */
    public void showEmptyView(boolean isEmpty) {
        if (isEmpty) {

            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

        } else {

            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the first position whose key equals blogPkey exactly, or -1 when none matches;
     * null footer entries are skipped.
     */
    private int getPosByBlogPkey(String blogPkey) {
        for (int pos=0; pos<mDataset.size(); pos++) {
            Blog item = mDataset.get(pos);
            // The comparison is case-sensitive, unlike the equalsIgnoreCase lookup in
            // onActivityResult.
            if (item != null && item.mPkey.equals(blogPkey)) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * getContext() is used directly, so this assumes the fragment is still attached when it runs.
     */
    private void showVipView() {
        Intent intent = new Intent(getContext(), PaymentPlanActivity.class);
        intent.putExtra("comeFrom", "likeBlog");
        getContext().startActivity(intent);
    }

    //==============================================================================================
    // MARK: - Did Data Load Delegate
    //==============================================================================================

    @Override
    public void didDataLoadRefresh(String dataKey) {
        if (!isAdded()) {
            return;
        }
        if (!dataKey.equalsIgnoreCase(mDataKey)) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            }
        });
        refresh();
    }

    @Override
    public void didDataLoadFininsh(String dataKey) {
        if (!dataKey.equalsIgnoreCase(mDataKey)) {
            return;
        }
        showBlogData();
        if (mRecyclerViewScrollListener != null) {
            mRecyclerViewScrollListener.onPreloadLoadMore(13, 13+RecyclerViewScrollListener.preloadImageSize, 0, 0);
        }
    }

    @Override
    public void didDataLoadFail(String dataKey) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCode_BlogReplyList) {
                adapter.notifyDataSetChanged();
                BlogReplyListActivity.clearAllBlog();
                String blogPkey = data.getExtras().getString("blogPkey", null);
                String isLiked = data.getExtras().getString("isLiked", "0");
                int likeNum = data.getExtras().getInt("likeNum", 0);
                String replyNum = data.getExtras().getString("replyNum", "");
                if (blogPkey == null) {
                    return;
                }
                for (Blog blog : mDataset) {
                    if (blog.mPkey.equalsIgnoreCase(blogPkey)) {
                        blog.mUserLiked = isLiked;
                        blog.mLikeNum = likeNum;
                        blog.mReplyNum = replyNum;
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    //==============================================================================================
    // MARK: - Did Blog Request Delegate
    //==============================================================================================
    @Override
    public void didBlogRequest_RemoveBlogFinished(String result, String blogPkey) {
        int blogPos = getPosByBlogPkey(blogPkey);
        adapter.removeItem(blogPos);
        DataLoader.SharedLoader(context).clearDataWithKey("kType_BlogListing_MySelf");
        if (mDataset.size() == 0) {
            showEmptyView(true);
        }
    }

    @Override
    public void onMoreActionClicked(View view, int position) {
        // no this feature in my blog list
    }

    @Override
    public void onProfilePicClicked(View view, int position) {
        // no this feature in my blog list
    }

    @Override
    public void onMoreClicked(View view, int position) {
        // no this feature in my blog list
    }

    @Override
    public void onLikeClicked(View view, int position) {
        Blog blog = mDataset.get(position);
        blogRequest.likeBlog(blog.mPkey);
    }

    @Override
    public void didBlogRequest_LikeBlogFinished(String blogPkey) {

    }

    @Override
    public void onReplyClicked(View view, int position) {
        Blog blog = mDataset.get(position);
        BlogReplyListActivity.setBlog(blog);
        Intent intent = new Intent(context, BlogReplyListActivity.class);
        intent.putExtra("blogPkey", blog.mPkey);
        intent.putExtra("targetMemberKey", blog.mRandomKey);
        intent.putExtra("comeFrom", "blogListMy");
        startActivityForResult(intent, RequestCode_BlogReplyList);
    }

    @Override
    public void onRemoveClicked(View view, int position, Blog removeBlog) {
        SingolAlertView alertView = new SingolAlertView(context);
        alertView.setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title));
        alertView.addMessage(getResources().getString(R.string.blog_list_my_remove_msg));

        // add cancel button
        String cancelText = getResources().getString(R.string.Cancel);
        alertView.addButton(cancelText, null);

        // add confirm button
        String confirmText = getResources().getString(R.string.Confirm);
        alertView.addButton(confirmText, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (removeBlog != null) {
                    blogRequest.removeBlog(removeBlog.mPkey);
                }
            }
        });
        // show alert view
        alertView.show((Activity) context);
    }

    @Override
    public void didBlogRequest_Error(BlogRequest blogRequest, int requestType, final String message, final int type, final int flag, ETConnection.ConnectionErrorType errorType, int statusCode, ArrayList<PhoneCountryCode> list, String phone, String countryCode, String searchPhone, String blogPkey, DialogData dialogData) {
        if (GeneralHelper.isForceReLogin(context, errorType, statusCode)) {
            return;
        }
        if (requestType == BlogRequest.BlogRequestType_LikeBlog) {
            // like failed: revert the liked state of the blog
            int blogPos = getPosByBlogPkey(blogPkey);
            Blog blog = blogPos >= 0 ? mDataset.get(blogPos) : null;
            if (blog != null && blog.isLiked()) {
                blog.setLiked(false);
                blog.mLikeNum--;
                adapter.notifyDataSetChanged();
            }
            if (message.trim().isEmpty()) {
                showVipView();
            } else {
                if (type == 1) {
                    SingolAlertView alertView = new SingolAlertView(getActivity());
                    alertView.setTitle(R.string.Activity_Msg_Alert_Title);
                    alertView.addMessage(message);
                    alertView.addButton(
                            getActivity().getResources().getString(R.string.Confirm),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showVipView();
                                }
                            });
                    alertView.show(getActivity());
                    return;
                }
                String errmsg = AppGlobal.showErrorMeesageWithType(context, message, errorType, this, blogRequest, requestType, statusCode);
                AppGlobal.showAlertConfirmOnly(context, errmsg, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            }
        } else {
            String errmsg = AppGlobal.showErrorMeesageWithType(context, message, errorType, this, blogRequest, requestType, statusCode);
            AppGlobal.showAlertConfirmOnly(context, errmsg, new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
    }

    @Override
    public void didBlogRequest_AddBlogFinished(String s) {

    }

    @Override
    public void didBlogRequest_AddPhotoFinished(String s) {

    }

    @Override
    public void didBlogRequest_GetListFinished(BlogRequest blogRequest, ArrayList<Blog> arrayList, String s, boolean isTest, String s1) {

    }

    @Override
    public void didBlogRequest_GetLatestBlogFinished(Blog blog) {

    }

    @Override
    public void didBlogRequest_GetBlogReplyList(BlogRequest blogRequest, String s, int i, ArrayList<BlogReply> arrayList, String s1, boolean b, boolean b1) {

    }

    @Override
    public void didBlogRequest_AddBlogReply(String s) {

    }

    @Override
    public void didBlogRequest_AddBlogInnerReply(String s) {

    }

    @Override
    public void didBlogRequest_getBlogReplyInnerList(BlogRequest blogRequest, String s, int i, ArrayList<BlogReply> arrayList, ArrayList<BlogReply> innerList, String s1, boolean b, boolean b2) {

    }

    @Override
    public void didBlogRequest_checkBlogReplyRight(BlogRequest blogRequest, int buttonType, int i1, String s, int i2, ArrayList<PhoneCountryCode> arrayList, String s1, String s2, DialogData dialogData) {

    }

    @Override
    public void didBlogRequest_getSingleBlog(String s, Blog blog) {

    }
}
