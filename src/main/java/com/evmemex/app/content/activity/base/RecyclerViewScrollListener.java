package com.evmemex.app.content.activity.base;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

/**
 * Drives paging and image preloading for a RecyclerView. The layout manager must be a
 * LinearLayoutManager, or onScrolled fails on the cast.
 */
public abstract class RecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private static Picasso sPicasso = null;
    // The minimum amount of items to have below your current scroll position
    private int visibleThreshold = 5;
    // The current page index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int totalItemCount;
    // True while waiting for the previous load to finish
    private boolean loading = true;
    private int firstVisibleItem;
    private int visibleItemCount;
    public final static Object TAG = new Object();

    public static int preloadImageSize = 30;
    public String firstShowTime;
    public boolean isLastPage = false;
    public RecyclerViewScrollListener( Context context) {
        if ( sPicasso == null ){
            sPicasso = Picasso.get();
        }
    }

    @Override
    public void onScrollStateChanged( RecyclerView view, int scrollState) {

        // Preloading runs only once scrolling stops. It uses the positions recorded by the last
        // onScrolled.
        if ( scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            // Range of items before the first visible one
            int beforeStart = firstVisibleItem - (preloadImageSize / 2);
            if (beforeStart < 0){
                beforeStart = 0;
            }

            int beforeEnd = firstVisibleItem - 1 >= 0 ? firstVisibleItem - 1 : 0;

            // Up to 15 items before the first visible one are preloaded, and whatever is left of
            // the 30-item budget goes after the visible ones. Example: first 20, visible 8, total
            // 100 gives before 5..19, extra 30-14=16, after 28..44.
            int preloadExtraImage = preloadImageSize - (beforeEnd - beforeStart);

            // Range of items after the visible ones
            int nextStart = firstVisibleItem + visibleItemCount;
            int nextEnd = nextStart + preloadExtraImage;

            // After-range ends are clamped to the last index. With an empty list they become -1.
            if (nextStart >= totalItemCount) {
                nextStart = totalItemCount - 1;
            }
            if (nextEnd >= totalItemCount) {
                nextEnd = totalItemCount - 1;
            }
            onPreloadLoadMore(beforeStart, beforeEnd, nextStart, nextEnd);
        }
    }


    @Override
    public void onScrolled( RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
        LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
        visibleItemCount = view.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        onScroll( firstVisibleItem, visibleItemCount, totalItemCount);
    }

    // This happens many times a second during a scroll, so be wary of the code you place here.
    // We are given a few useful parameters to help us work out if we need to load some more data,
    // but first we check if we are waiting for the previous load to finish.
    public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads the next page when fewer than visibleThreshold items lie past the visible window.
        // With total 100 and 8 visible, this happens once first reaches 87. loading starts true,
        // so nothing loads until setLoaded is called.
        if ( !loading && !isLastPage && (totalItemCount - visibleItemCount ) <= (firstVisibleItem + visibleThreshold)) {


            onLoadMore( currentPage + 1, firstShowTime);

            // set loading to true, so we don't call this again while waiting for the load to finish.
            loading = true;

            Log.i("Yaeye!", "end called");
        }
    }

    public void setReset(){
        currentPage = 0;
    }

    public boolean isLoaded(){
        // True only while no page has been confirmed loaded since the last reset.
        return currentPage == 0;
    }

    public void setLoaded(){
        setLoaded(true);
    }

    /**
     * Clears the loading flag. The page counter advances only when isRefresh is true, so
     * setLoaded(false) allows a retry of the same page.
     */
    public void setLoaded(boolean isRefresh){
        loading = false;
        if ( isRefresh ) {
            currentPage += 1;
        }
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore( int page, String firstShowTime );

    public abstract void onPreloadLoadMore( int position, int beforePosition, int afterPosition, int afterEndPosition);
}
