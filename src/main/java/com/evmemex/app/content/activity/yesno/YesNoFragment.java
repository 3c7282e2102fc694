/*
 * Shows members from the shared DataLoader entry under mDataKey in a two-column grid and sends
 * likes through the shared YesNoHelper. Loading is driven by willBeDisplayed, which registers with
 * the loader, drops expired data, and then waits for a request in flight, starts one, or draws
 * cached data. The loader answers through the didDataLoad callbacks. willBeHidden and
 * onDestroyView unregister from the loader, but the YesNoHelper delegate lasts from onCreate to
 * onDestroy so like results still update rows. The adapter holds mDataset, so the list is refilled
 * in place, not replaced.
 */
package com.evmemex.app.content.activity.yesno;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.base.BaseFragment;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.DataObject;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.YesNoHelper;

import java.util.ArrayList;

/**
 * Grid of yes/no candidates from the shared DataLoader under mDataKey. The server sends one batch
 * per request, so there is no load-more; pulling down asks for a fresh batch. A like is queued in
 * YesNoHelper and sent with the next batch of clicks.
 */
public class YesNoFragment extends BaseFragment implements DataLoader.DataLoaderDelegate, YesNoHelper.YesNoHelperDelegate {

    private View view;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private YesNoAdapter mAdapter;
    /**
     * The adapter keeps a reference to this list, so it is only cleared and refilled, never
     * reassigned.
     */
    private final ArrayList<Member> mDataset = new ArrayList<>();
    private DataObject mDataDict;
    /**
     * Read by setEmptyViewContent whenever the adapter draws the empty row; showMemberData sets it
     * before notifying.
     */
    private String emptyMsg = "";
    /**
     * Set to true at the end of onCreateView and never reset in this class; willBeDisplayed and
     * showMemberData decide whether to retry from it.
     */
    private boolean mIsViewLoaded = false;
    private final String mDataKey = DataLoader.kType_YesNoListing_Default;

    public static YesNoFragment newInstance(int index) {
        YesNoFragment f = new YesNoFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so like results arrive even while the page is
        // hidden.
        YesNoHelper.getSharedHelper(getContext()).addDelegate(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_yesno_grid, container, false);
        // The loading overlay stays up until showMemberData or didDataLoadFail hides it.
        view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

        recyclerView = view.findViewById(R.id.fragment_recycler_view);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        // The empty row spans the whole width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With an empty list only the empty row exists, so size is checked before get to
                // avoid reading past the list. A null entry also takes both columns; each member
                // takes one.
                return mDataset.size() == 0 || mDataset.get(position) == null ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        swipeRefreshLayout = view.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // When the loader refuses a refresh, the spinner is stopped at once and nothing is
            // requested. Otherwise the old data is kept for error use before refresh clears it, so
            // this order matters.
            if (DataLoader.SharedLoader(getContext()).canRefresh(mDataKey)) {
                DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);
                refresh();
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        mIsViewLoaded = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistered with the view, since the loader callbacks write to view widgets.
        DataLoader.SharedLoader(getContext()).removeDelegate(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        YesNoHelper.getSharedHelper(getContext()).removeDelegate(this);
    }

    @Override
    public void willBeDisplayed() {
        // Shown before onCreateView: try again every 100 ms until the view exists.
        if (!mIsViewLoaded) {
            // A Handler on the calling thread retries every 100 ms, with no limit, until
            // onCreateView has run.
            new Handler().postDelayed(this::willBeDisplayed, 100);
            return;
        }
        super.willBeDisplayed();
        DataLoader.SharedLoader(getContext()).addDelegate(this);
        // Expired data is dropped before the entry is read, so stale members are not drawn.
        DataLoader.SharedLoader(getContext()).checkAndClearExpriedData(mDataKey);
        mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
        mDataDict.mIsUsing = true;

        // A request already in flight just waits for its callback; an entry never loaded starts a
        // request; a loaded entry is drawn at once.
        if (mDataDict.mIsRequesting) {
            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        } else if (!mDataDict.mIsLoaded) {
            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            DataLoader.SharedLoader(getContext()).requestYesNoListingWithKey(mDataKey);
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
    public void refresh() {
        // The entry is cleared before the request, so the new batch replaces the old one instead
        // of joining it.
        DataLoader.SharedLoader(getContext()).clearDataWithKey(mDataKey);
        DataLoader.SharedLoader(getContext()).requestYesNoListingWithKey(mDataKey);
    }

    @Override
    public void goToTop() {
        if (recyclerView != null) recyclerView.scrollToPosition(0);
    }

    public void showMemberData() {
        if (!isAdded()) {
            // Retries until attached, unless it was removed or detached after its view was created.
            if (mIsViewLoaded) return;
            new Handler().postDelayed(this::showMemberData, 100);
            return;
        }
        // Read again instead of using the field, since refresh and the loader callbacks can run
        // after willBeDisplayed.
        mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
        mDataset.clear();
        mDataset.addAll(mDataDict.mListingData);

        // The server's message is used only for an empty list with a non-empty message; otherwise
        // the generic empty text is used.
        if (mDataset.size() == 0 && mDataDict.mMessage != null && !mDataDict.mMessage.isEmpty()) {
            emptyMsg = mDataDict.mMessage;
        } else {
            emptyMsg = getResources().getString(R.string.empty_msg);
        }

        // The adapter is built once and shares mDataset; later calls only notify it of the
        // refilled list.
        if (mAdapter == null) {
            mAdapter = new YesNoAdapter(getContext(), mDataset);
            mAdapter.setOnItemClickListener(new YesNoAdapter.OnItemClickListener() {
                @Override
                public void onLikeClick(View v, int position) {
                    // Clicks can arrive after the list changed, so a stale or out-of-range
                    // position or an empty row is ignored.
                    if (position < 0 || position >= mDataset.size() || mDataset.get(position) == null) return;
                    Member member = mDataset.get(position);
                    // The row shows as liked at once; YesNoHelperAddYesNoFail turns it back off if
                    // the like is refused.
                    member.mIsLiked = true;
                    YesNoHelper.getSharedHelper(getContext()).addYesNo(member, true, true, true);
                }

                @Override
                public void setEmptyViewContent(View v) {
                    ((TextView) v).setText(emptyMsg);
                }
            });
            recyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        // Page 1 means a fresh batch, so the grid scrolls back to the top.
        if (mDataDict.mCurrentPage == 1) goToTop();
        swipeRefreshLayout.setRefreshing(false);
        view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }

    private int getPositionWithPkey(String pkey) {
        for (int i = 0; i < mDataset.size(); i++) {
            // Linear search that skips null rows and null keys; returns -1 when the key is not on
            // screen.
            if (mDataset.get(i) != null && mDataset.get(i).mPkey != null && mDataset.get(i).mPkey.equals(pkey)) return i;
        }
        return -1;
    }

    @Override
    public void didDataLoadFininsh(String key) {
        // Keys are compared ignoring case, so another listing's load never redraws this grid.
        if (key.equalsIgnoreCase(mDataKey)) showMemberData();
    }

    @Override
    public void didDataLoadFail(String key) {
        // The null check covers a failure that arrives before onCreateView has run.
        if (key.equalsIgnoreCase(mDataKey) && swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void didDataLoadRefresh(String key) {
        if (!key.equalsIgnoreCase(mDataKey) || !isAdded() || view == null) return;
        // The loading text and overlay are set through runOnUiThread, while refresh runs on the
        // calling thread; the reload then ends in didDataLoadFininsh.
        getActivity().runOnUiThread(() -> {
            ((TextView) view.findViewById(R.id.tvLoadingMsg)).setText(getResources().getString(R.string.base_string_received_notificaiton));
            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        });
        refresh();
    }

    @Override
    public void YesNoHelperAddYesNo(String pkey) {
    }

    @Override
    public void YesNoHelperAddYesNoFail(String pkey) {
        // The like was refused, so the icon goes back to "off".
        int position = getPositionWithPkey(pkey);
        if (position > -1 && mAdapter != null) {
            mDataset.get(position).mIsLiked = false;
            mAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void YesNoHelperAddYesNoFinished(Boolean isYesNo, String pkey) {
        int position = getPositionWithPkey(pkey);
        // On success the row is redrawn from the member state the click already set.
        if (position > -1 && mAdapter != null) mAdapter.notifyItemChanged(position);
    }
}
