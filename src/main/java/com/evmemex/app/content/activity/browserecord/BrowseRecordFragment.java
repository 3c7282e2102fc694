/*
 * Shows a paged list of members that a shared DataLoader fetches under one fixed key, and sends
 * the server a read flag for rows marked unread. willBeDisplayed registers this fragment as a
 * loader delegate and either shows the cached data or requests the first page. The loader answers
 * through didDataLoadFininsh, which calls showMemberData to rebuild the list from a cloned
 * DataObject, add placeholder rows and create the adapter once. The scroll listener asks for later
 * pages, swipe-to-refresh clears and reloads the key, and YesNoHelper reports the results of like
 * taps back by member key. Row taps and the empty-view and hide-view buttons open the profile,
 * photo upload or payment screens.
 */
package com.evmemex.app.content.activity.browserecord;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.base.BaseFragment;
import com.evmemex.app.content.activity.base.RecyclerViewScrollListener;
import com.evmemex.app.content.activity.managephoto.UploadPhotoActivity;
import com.evmemex.app.content.activity.memberprofile.MemberProfileActivity;
import com.evmemex.app.content.activity.memberprofile.SelfProfileActivity;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.BadgeReloadHelper;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.DataObject;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.MemberRequest;
import com.evmemex.app.request.YesNoHelper;

import java.util.ArrayList;

public class BrowseRecordFragment extends BaseFragment implements MemberRequest.Delegate, DataLoader.DataLoaderDelegate, YesNoHelper.YesNoHelperDelegate {

    private View view;
    /**
     * Backing list handed to the adapter; null entries stand for the leading top row or the
     * trailing load-more spinner row, so every reader skips nulls.
     */
    private ArrayList<Member> mDataset = new ArrayList<>();

    // Paging System
    private BrowseRecordAdapter mAdapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerViewScrollListener mRecyclerViewScrollListener;
    /**
     * Private clone of the loader's DataObject for this key; it is replaced only when the loader's
     * copy is fully loaded, so a load in progress does not disturb the rows on screen.
     */
    private DataObject mDataDict;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * These three values are copied from mDataDict in showMemberData so the adapter callbacks can
     * read them later without touching the loader.
     */
    private String emptyMsg = "";
    private String browseRecordResultCode = "";
    private String browseRecordTotalNum = "0";
    private RelativeLayout notifyCountLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers for the like results for the life of the fragment; onDestroyView removes the
        // registration.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        YesNoHelper.getSharedHelper(getContext()).addDelegate(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        YesNoHelper.getSharedHelper(getContext()).removeDelegate(this);
        // Also drops the DataLoader delegate here, in case willBeHidden was not called before the
        // view went away.
        DataLoader.SharedLoader(getContext()).removeDelegate(this);
    }

    private MemberRequest mMemberRequest;
    private boolean mIsViewLoaded = false;

    /**
     * Key under which the shared DataLoader stores, requests and reports this listing; every
     * loader call and callback filter in this class uses it.
     */
    private String mDataKey = "kType_MemberListing_BrowseRecord";

    /**
     * The index goes into the arguments bundle, which goToTop reads back later.
     */
    public static BrowseRecordFragment newInstance(int index) {
        BrowseRecordFragment fragment = new BrowseRecordFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        view = inflater.inflate(R.layout.fragment_browse_record, container, false);
        initBrowseRecordList(view);

        // willBeDisplayed polls this flag and waits until the views that it touches exist.
        mIsViewLoaded = true;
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

    /**
     * Shows the progress overlay, sets up a vertical RecyclerView with paging and image
     * preloading, creates the request object that reports back to this fragment, and wires
     * pull-to-refresh.
     */
    private void initBrowseRecordList(View view)
    {

        view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

        recyclerView = view.findViewById(R.id.fragment_recycler_view);
        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        mMemberRequest = new MemberRequest(getContext());
        mMemberRequest.mDelegate = this;

        mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
            // Called by the scroll listener near the end of the list; it appends a null row, which
            // the adapter draws as a spinner, and asks the loader for the next page.
            @Override
            public void onLoadMore(int current_page, String firstShowTime) {
                // check if requesting
                if (mDataDict.mIsRequesting) {
                    return;
                }

                mDataset.add(null);
                mAdapter.notifyItemInserted(mDataset.size() - 1);
                DataLoader.SharedLoader(getContext()).requestMemberListingWithKey(mDataKey);

            }

            // Cancels pending preloads first, then preloads member photos for two inclusive index
            // ranges; indexes past the end of the list and null rows are skipped.
            @Override
            public void onPreloadLoadMore(int startVisibleIndex, int endVisibleIndex, int startFirstVisibleIndex, int endFirstVisibleIndex) {
                PicassoHelper.cancelPreloadImage(getContext());
                if (mDataset == null)
                    return;

                for (int i = startVisibleIndex; i <= endVisibleIndex; i++) {
                    if (i < mDataset.size()) {
                        if (mDataset.get(i) != null) {
                            Member member = mDataset.get(i);
                            if (member != null) {
                                String imageStr = AppGlobal.getPhotoUrl(member.mPhoto);
                                if (getContext() != null)
                                    PicassoHelper.preloadImage(getContext(), imageStr);
                            }
                        }
                    }
                }

                for (int i = startFirstVisibleIndex; i <= endFirstVisibleIndex; i++) {
                    if (i < mDataset.size()) {
                        if (mDataset.get(i) != null) {
                            Member member = mDataset.get(i);
                            if (member != null) {
                                String imageStr = AppGlobal.getPhotoUrl(member.mPhoto);
                                if (getContext() != null)
                                    PicassoHelper.preloadImage(getContext(), imageStr);
                            }
                        }
                    }
                }

            }
        };
        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        // ---- pull to refresh ----
        swipeRefreshLayout = view.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // When the loader refuses a refresh, the spinner is stopped at once,
                        // because no load will finish to stop it. Otherwise the key's data is kept
                        // with the loader before refresh() clears it.
                        if (DataLoader.SharedLoader(getContext()).canRefresh(mDataKey)) {
                            DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);
                            refresh();
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
        );

    }


    /**
     * Runs each time the page becomes visible; until onCreateView has run it re-posts itself every
     * 100 ms.
     */
    @Override
    public void willBeDisplayed() {

        // not loaded view, wait
        if (!mIsViewLoaded) {
            // recall 100 ms again
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    willBeDisplayed();
                }
            }, 100);
            return;
        }

        super.willBeDisplayed();

        // register delegate and show data
        DataLoader.SharedLoader(getContext()).addDelegate(this);
        // Registering before reading means a load that finishes after this point still reaches
        // didDataLoadFininsh.
        DataLoader.SharedLoader(getContext()).getOtherData(mDataKey);

        DataObject tempData = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);

        // The local clone is replaced on the first display or when the loader holds finished data.
        // If the first-show time differs from the old clone, the list is scrolled back to the top
        // because the data set has changed.
        if (mDataDict == null || tempData.mIsLoaded == true) {

            // first show time changed, scroll to top
            if (mDataDict != null && recyclerView != null)
                if (!mDataDict.mFirstShowTime.equals(tempData.mFirstShowTime)) {
                    LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    mLayoutManager.scrollToPositionWithOffset(0, 0);
                }

            mDataDict = (DataObject) tempData.clone();
        }

        mDataDict.mIsUsing = true;

        // by default it will have data, show progress bar and wait loading finish
        if (mDataDict.mIsRequesting) {
            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        } else if (!mDataDict.mIsLoaded && !mDataDict.mIsLastPage) {
            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            DataLoader.SharedLoader(getContext()).requestMemberListingWithKey(mDataKey);
        } else {
            view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
            showMemberData();
        }

    }

    /**
     * Stops loader callbacks while hidden and clears every row's unread highlight, so the rows are
     * drawn as read when the page is next seen.
     */
    @Override
    public void willBeHidden() {
        super.willBeHidden();
        DataLoader.SharedLoader(getContext()).removeDelegate(this);

        // clear all is unread record flag
        if (mDataset != null)
            for (Member m :
                    mDataset) {
                if (m == null) continue;
                m.mIsUnreadRecord = false;
            }
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Set by refresh() so that didDataLoadFininsh accepts a page-1 result even though the local
     * copy is already loaded.
     */
    private boolean isManualRefresh=false;

    /**
     * Clears the loader's data for this key before requesting, so the request starts again from
     * the first page.
     */
    @Override
    public void refresh() {
        isManualRefresh = true;
        DataLoader.SharedLoader(getContext()).clearDataWithKey(mDataKey);
        DataLoader.SharedLoader(getContext()).requestMemberListingWithKey(mDataKey);
    }

    /**
     * Scrolls to the top only when the stored index is not negative and the list view exists.
     */
    @Override
    public void goToTop()
    {
        // scroll to top
        int index = getArguments().getInt("index", 0);
        if (index >=0)
        if (recyclerView != null) {
            LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            mLayoutManager.scrollToPositionWithOffset(0, 0);
        }
    }


    /**
     * Removes the trailing null spinner row if there is one. After the removal the old last index
     * equals the new size; for example, size 21 with null at index 20 becomes size 20, and
     * notifyItemRemoved(20) is called.
     */
    private void dismissLoadMoreProgressBar() {
        if (mDataset == null) return;
        if (mAdapter == null) return;


        if (mDataset.size() > 0) {
            if (mDataset.get(mDataset.size() - 1) == null) {
                mDataset.remove(mDataset.size() - 1);
                mAdapter.notifyItemRemoved(mDataset.size());
            }
        }
    }


    /**
     * Shows the count on the badge when it is positive and hides the badge at zero or below; does
     * nothing while notifyCountLayout is null.
     */
    public void updateMenuItemBadge(int count) {
        if (notifyCountLayout != null) {
            TextView tvNotifcationBadge = notifyCountLayout.findViewById(R.id.tvNotifcationBadge);
            if (count > 0) {
                tvNotifcationBadge.setText(String.valueOf(count));
                tvNotifcationBadge.setVisibility(View.VISIBLE);
            } else {
                tvNotifcationBadge.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Matches member keys without regard to case, skips null rows, and returns the first match or
     * -1 when no row has the key.
     */
    public int getPositionWithPkey(String pkey) {
        int retIndex = -1;
        if (mDataset != null) {
            for (Member m :
                    mDataset) {
                if (m == null) continue;
                if (m.mPkey.equalsIgnoreCase(pkey)) {
                    retIndex = mDataset.indexOf(m);
                    break;
                }
            }
        }

        return retIndex;
    }

    /**
     * Returns null for -1, so a failed getPositionWithPkey lookup can be passed straight in;
     * RecyclerView also returns null for rows that are not laid out.
     */
    public RecyclerView.ViewHolder getViewHolderWithPosition(int position) {
        if (position == -1) return null;
        RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(position);
        return vh;
    }

    /**
     * Collects rows that are unread and not yet sent, marks each one as sent so later calls skip
     * it, and posts all of them in one request. For two such members A and B the body is
     * [{'pkey':'A'},{'pkey':'B'}]. When that request completes,
     * didMemberRequest_BrowseRecordUpdateUnreadFinished triggers a badge reload.
     */
    public void updateBrowseRecordUnreadFlag()
    {
        if (mDataset != null && mDataset.size() > 0) {

            String content = "";
            for (Member m // Read-Only
                    : mDataset) {
                if (m == null) continue;
                if (m.mIsUnreadRecord) // if is unread record
                {
                    if (m.mIsUnreadRecordSent == false) {
                        if (content.length() > 0)
                            content += ",";
                        m.mIsUnreadRecordSent = true;
                        String nodeContent = "{'pkey':'" + m.mPkey + "'}";
                        content += nodeContent;
                    }
                }
            }

            if (content.length() > 0) {
                content = "[" + content + "]";
                mMemberRequest.updateBrowseRecordReadFlag(content);
            }

        }
    }

    /**
     * Rebuilds the whole list from the clone. If the fragment is not attached yet, it retries
     * every 100 ms, because getContext and getResources need an attached fragment.
     */
    public void showMemberData() {

        if (isAdded() == false) {
            // recall 100 ms again
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMemberData();
                }
            }, 100);
            return;
        }

        DataObject tempData = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);

        // in loading, don't update current data, if complete load with no error
        if (mDataDict == null || (tempData.mIsLoaded && !tempData.mIsRequesting))
            mDataDict = (DataObject) tempData.clone();

        mRecyclerViewScrollListener.firstShowTime = mDataDict.mFirstShowTime;
        mRecyclerViewScrollListener.isLastPage = mDataDict.mIsLastPage;

                // The list is rebuilt from scratch on every call; this also drops any spinner row
                // that onLoadMore added.
                mDataset.clear();

                // add first null for-avoiding scroll to top when show loading progress; none when the
                // server asks for a photo (2) or profile (3): the empty row then shows with its button
                if (!mDataDict.mBrowseRecordResultCode.equals("2") && !mDataDict.mBrowseRecordResultCode.equals("3"))
                    mDataset.add(null);

                // indicate number of rows (add data to end )
                mDataset.addAll(mDataDict.mListingData);


                int currentPage = mDataDict.mCurrentPage;
                browseRecordResultCode = mDataDict.mBrowseRecordResultCode;
                browseRecordTotalNum = mDataDict.mTotal;
                emptyMsg = mDataDict.mMessage;

                // dismiss paging
                dismissLoadMoreProgressBar();


                // Read flags are sent only for a non-empty listing, after the rows have been
                // added.
                if (mDataDict.mIsEmptyList == false) {
                    updateBrowseRecordUnreadFlag();

                }

                // if btnResultCode is 4, 5, 6, 7, need paywall
                if (browseRecordResultCode.equals("4") || browseRecordResultCode.equals("5") ||
                        browseRecordResultCode.equals("6") || browseRecordResultCode.equals("7")) {
                    // For these codes a placeholder Member whose only set field is the key "-999"
                    // goes at the end of the list. setHideViewContent counts it as one of the two
                    // non-member rows.
                    Member m = new Member();
                    m.mPkey = "-999";
                    mDataset.add(m);
                }

        // if there's no adapter, create
              if (mAdapter == null) {
                    mAdapter = new BrowseRecordAdapter(getContext(), mDataset);
                    mAdapter.setOnItemClickListener(new BrowseRecordAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, final int position) {

                            // A null row at the tapped position (top or spinner row) does nothing.
                            Member selectedMember = mAdapter.mDataset.get(position);

                            // try to open profile activity
                            if (selectedMember != null) {

                                // Which screen receives the temp data depends on matching the
                                // signed-in member's pkey, while the activity to launch depends on
                                // matching randomKey; the two checks are separate.
                                if (AppGlobal.mMember().mPkey.equals(selectedMember.mPkey)) {
                                    SelfProfileActivity.setTempMemberData(selectedMember);
                                } else
                                    MemberProfileActivity.setTempMemberData(selectedMember);

                                Intent intent = null;
                                if (AppGlobal.mMember().mRandomKey.equals(selectedMember.mRandomKey)) {
                                    intent = new Intent(view.getContext(), SelfProfileActivity.class);
                                }
                                else
                                    intent = new Intent(view.getContext(), MemberProfileActivity.class);

                                intent.putExtra("randomKey", selectedMember.mRandomKey);
                                intent.putExtra("userKey", selectedMember.mPkey);
                                intent.putExtra("position", position);

                                // Start new activity.
                                view.getContext().startActivity(intent);

                            }

                        }

                        @Override
                        public void onItemLongClick(View view, final int position) {

                        }

                    });

                    mAdapter.setDelegateListener(new BrowseRecordAdapter.Delegate() {

                        @Override
                        public boolean isEmptyList() {
                            // The list counts as empty when the loader flagged it so or when no
                            // rows are left, as in the [null] case traced above.
                            return mDataDict.mIsEmptyList || mDataset == null || mDataset.size() == 0;

                        }

                        @Override
                        public void setEmptyViewContent(View v, View v2) {

                            Button btn = (Button) v2;
                            TextView textView = (TextView) v;

                            textView.setText(emptyMsg);

                            // if code is 2, upload photo
                            // if code is 3, update profile
                            if (browseRecordResultCode.equals("2") || browseRecordResultCode.equals("3")) {
                                if (browseRecordResultCode.equals("2")) {
                                    btn.setText(getResources().getString(R.string.upload_photo));
                                    btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Upload Photo
                                            Intent intent = null;
                                            intent = new Intent(view.getContext(), UploadPhotoActivity.class);

                                            // Start new activity.
                                            view.getContext().startActivity(intent);
                                        }
                                    });
                                } else if (browseRecordResultCode.equals("3")) {
                                    btn.setText(getResources().getString(R.string.update_profile));

                                    btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Update Profile
                                            Intent intent = null;

                                            // Open Self Profile Activity
                                            SelfProfileActivity.setTempMemberData(AppGlobal.mMember());
                                            intent = new Intent(view.getContext(), SelfProfileActivity.class);
                                            intent.putExtra("userKey", AppGlobal.mMember().mPkey);

                                            // Start new activity.
                                            view.getContext().startActivity(intent);
                                        }
                                    });

                                }
                                btn.setVisibility(View.VISIBLE);
                            } else {
                                btn.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void setHideViewContent(BrowseRecordAdapter.HideViewHolder vh) {
                            int num = 0;
                            try {
                                // The two subtracted rows are the leading null and the trailing
                                // "-999" placeholder. For example, total "30" with 20 members
                                // gives a size of 22, so 30 - 20 = 10 and "+ 10" is shown. A total
                                // that cannot be parsed leaves num at 0, which hides the label.
                                num = Integer.parseInt(browseRecordTotalNum) - (mDataset.size() - 2);
                            } catch (Exception e) {

                            }

                            if (num > 0) {
                                vh.mTVUnreadNum.setVisibility(View.VISIBLE);
                                vh.mTVUnreadNum.setText("+ " + num);
                            }
                            else
                                vh.mTVUnreadNum.setVisibility(View.GONE);

                            vh.mTVUnreadNum.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Payment
                                    Intent intent = new Intent(getContext(), PaymentPlanActivity.class);
                                    intent.putExtra("comeFrom", "browse");
                                    getContext().startActivity(intent);
                                }
                            });
                        }

                        @Override
                        public void onImageButtonLikeClick(View v, int position) // Like btn click
                        {

                            // Null rows are ignored; the like goes to YesNoHelper, and its result
                            // returns through YesNoHelperAddYesNoFinished.
                            Member m = mAdapter.mDataset.get(position);
                            if (m != null)
                                YesNoHelper.getSharedHelper(getContext()).addYesNo(m, true, false);

                        }
                    });

                    recyclerView.setAdapter(mAdapter);
            } else {

                  mAdapter.notifyDataSetChanged();
              }

        if (mRecyclerViewScrollListener != null) {
            // Tells the scroll listener that the page has arrived, so it may ask for the next one.
            mRecyclerViewScrollListener.setLoaded();
        }

        // It will set refresh to false ONLY IF View is Refresh, else it will do nothing
        swipeRefreshLayout.setRefreshing(false);

        // Hide the progress saying ~ Just for first page display
        view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }


    /**
     * Results for other keys are ignored. Results for this key are shown only when the local copy
     * was not loaded, when a later page arrived, or after a manual refresh, so an unrequested
     * page-1 reload does not replace the rows. mDataDict is set in willBeDisplayed before the
     * delegate is added, so it is not null here.
     */
    @Override
    public void didDataLoadFininsh(String dataKey) {

        DataObject tempData = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);

        if (dataKey.equalsIgnoreCase(mDataKey))
            if (mDataDict.mIsLoaded == false || tempData.mCurrentPage > 1 || isManualRefresh) {
                isManualRefresh = false;
                showMemberData();
                if (mRecyclerViewScrollListener != null)
                    mRecyclerViewScrollListener.onPreloadLoadMore(13, RecyclerViewScrollListener.preloadImageSize+13, 0, 0);

            }
    }

    @Override
    public void didDataLoadFail(String dataKey) {

    }

    /**
     * The loader's request to reload this key shows the progress overlay on the UI thread, because
     * this callback may not come on it, and then starts a normal refresh.
     */
    @Override
    public void didDataLoadRefresh(String datakey) {
        if (isAdded() == false) return;

        if (datakey.equalsIgnoreCase(mDataKey) == false) return;

        // show progress while reloading
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            }
        });

        refresh();
    }

    @Override
    public void didMemberRequest_GetMemberListFinished(MemberRequest memberRequest, ArrayList<Member> memberList, String firstShowTime, String requestUrl, boolean isLastPage, String pageTitle, String goodnightMsg, String statusLabel, boolean isNewAdded, boolean isUpdate) {

    }

    @Override
    public void didMemberRequest_UpdateListingTypeFinished(MemberRequest memberRequest) {

    }

    @Override
    public void didMemberRequest_GetMemberDetailFinished(Member m, int errorCode) {

    }

    @Override
    public void didMemberRequest_ShowDailyPromoteFinished(ArrayList<DialogData> dataArray) {

    }

    @Override
    public void didMemberRequest_BrowseRecordUnreadCountFinished(int count) {

    }

    /**
     * Once the server has recorded the read flags, the badge helper is asked to reload its counts.
     */
    @Override
    public void didMemberRequest_BrowseRecordUpdateUnreadFinished(String result) {
        BadgeReloadHelper.SharedHelper(getContext()).setReloadNow();

    }

    /**
     * Force-relogin errors are left to that separate flow. Errors from request code 8 produce no
     * alert; all others show the formatted message in a confirm-only dialog.
     */
    @Override
    public void didMemberRequest_Error(MemberRequest memberRequest, int requestCode, String message, ETConnection.ConnectionErrorType errorType, int code) {
        // if it is force re-login request, we won't do anything
        if (GeneralHelper.isForceReLogin(getContext(), errorType, code)) return;

        if (requestCode != 8) {
            String errorMsg = AppGlobal.showErrorMeesageWithType(getContext(), message, errorType, this, memberRequest, requestCode, code);
            AppGlobal.showAlertConfirmOnly(getContext(), errorMsg, null);
        }
    }

    @Override
    public void YesNoHelperAddYesNo(String pkey) {
    }

    /**
     * A false flag marks the row liked, and the row is redrawn either way; keys that are no longer
     * in the list are ignored.
     */
    @Override
    public void YesNoHelperAddYesNoFinished(Boolean yesNoFlag, String pkey) {

        int position = getPositionWithPkey(pkey);
        if (position > -1) {

            if (yesNoFlag == false) {
                mAdapter.mDataset.get(position).mIsLiked = true;
            }

            mAdapter.notifyItemChanged(position);

        }

    }

    /**
     * On failure the member is left unchanged and only its row is redrawn, if the key is still in
     * the list.
     */
    @Override
    public void YesNoHelperAddYesNoFail(String pkey) {
        int position = getPositionWithPkey(pkey);
        if (position > -1) {
            mAdapter.notifyItemChanged(position);
        }

    }
}
