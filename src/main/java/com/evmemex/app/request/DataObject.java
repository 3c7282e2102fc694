package com.evmemex.app.request;

import java.util.ArrayList;

/**
 * One cached, paged listing kept by DataLoader under its key: the rows loaded so far and the
 * paging / request state the list screens read.
 */
public class DataObject implements Cloneable {

    // Request and paging state
    public boolean mIsUsing = false;
    public boolean mIsRequesting = false;
    public boolean mIsLoaded = false;
    public boolean mIsLastPage = false;
    /**
     * Incremented before each request, so the first request of a new object sends page 1.
     */
    public int mCurrentPage = 0;
    /**
     * Set to 1 once a reply has been applied.
     */
    public int mAction = 0;
    public int mRetryCount = 0;

    /**
     * Server snapshot marker sent back with every later page; "" before the first reply.
     */
    public String mFirstShowTime = "";
    public String mKeyList = "";

    // Wall-clock milliseconds: first page loaded / last page loaded.
    public long mFirstLoadDate = 0;
    public long mReloadTime = 0;

    // Values of the last reply
    public String mTotal = "";
    public String mBrowseRecordResultCode = "";
    public String mMessage = "";
    public String mListingType = "";
    public boolean mIsEmptyList = false;
    public boolean mShowSearchButton = false;
    public boolean mCanReply = false;
    public String mTipsIcon = "";
    public String mTipsContent = "";

    /**
     * Rows of any listing type (Member, Blog, BlogReply, Notice ...), hence the raw list.
     */
    public ArrayList mListingData = new ArrayList();

    public DataObject() {
    }

    /**
     * True when the listing was never loaded or its last load is more than the given number of
     * seconds ago.
     */
    public boolean isExpireWithInterval(int seconds) {
        if (mReloadTime == 0) return true;

        return System.currentTimeMillis() - mReloadTime > (long) seconds * 1000;
    }

    /**
     * A snapshot: the row list is copied, so later changes to this object's list do not show in
     * the clone (the rows themselves are shared).
     */
    @Override
    public Object clone() {
        try {
            DataObject copy = (DataObject) super.clone();
            copy.mListingData = new ArrayList(mListingData);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
