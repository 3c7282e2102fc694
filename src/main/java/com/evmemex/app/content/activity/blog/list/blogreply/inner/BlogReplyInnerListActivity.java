/*
 * Shows the nested replies under one blog reply and lets the user post a new one, but only after a
 * reply-right check allows it. The listing sits in the shared DataLoader cache under mDataKey,
 * which onResume builds from the blogReplyPkey extra. The loader reports back through
 * didDataLoadFininsh, which copies the cached list into mBlogReplyData and redraws. Reply rights
 * are fetched again on every resume and stored by didBlogRequest_checkBlogReplyRight; sendMessage
 * reads them to either post or redirect to payment, a popup dialog, SMS verification or an alert.
 * A successful post clears the cache entry and reloads it, and leaving returns the reply total to
 * the caller.
 */
package com.evmemex.app.content.activity.blog.list.blogreply.inner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.Dialog.DialogHelper;
import com.evmemex.app.content.activity.base.RecyclerViewScrollListener;
import com.evmemex.app.content.activity.memberprofile.MemberProfileActivity;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.activity.sms.SmsPhoneActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.ActivityResultHelper;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.Blog;
import com.evmemex.app.request.BlogReply;
import com.evmemex.app.request.BlogRequest;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.DataObject;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.PhoneCountryCode;
import com.evmemex.app.request.PhoneVerificationRequest;

import java.util.ArrayList;

/**
 * Takes callbacks from four sources: BlogRequest for posting and rights, DataLoader for the
 * listing, the adapter for avatar taps, and PhoneVerificationRequest for SMS code results.
 */
public class BlogReplyInnerListActivity extends AppCompatActivity implements BlogRequest.Delegate, DataLoader.DataLoaderDelegate, BlogReplyInnerListAdapter.OnItemClickListener, PhoneVerificationRequest.Delegate {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private TextView etChatInput;
    private RelativeLayout mLlchatInput;
    private ImageView mIvSendBtn;
    /**
     * Backing list for the adapter; a null element is the load-more footer row, added in
     * onLoadMore and removed when the list is replaced or by dismissLoadMoreProgressBar.
     */
    private ArrayList<BlogReply> mBlogReplyData;
    private BlogReplyInnerListAdapter mAdapter;
    /**
     * Cache entry for mDataKey, read again in onResume and showBlogReplyData; onLoadMore and
     * myFinish use its flags.
     */
    private DataObject mDataDict;
    private BlogRequest mBlogRequest;
    /**
     * Key of the parent reply, used for the cache key, the rights check, posting and the returned
     * result.
     */
    private String mBlogReplyPkey;
    private RecyclerViewScrollListener mRecyclerViewScrollListener;
    /**
     * Filled by didBlogRequest_checkBlogReplyRight; status 0 blocks posting and the redirect
     * action picks the detour (1 payment, 11 SMS). Until the first callback both are 0, so
     * sendMessage takes the blocked branch.
     */
    private int mReplyBlogRightStatus, mReplyBlogRightRedirectAction;
    public String mReplyBlogRightRedirectMessage;
    public int mReplyBlogRightRedirectDefaultPlan;
    /**
     * Assigned in onResume; every loader call and every delegate callback in this screen is
     * filtered by it.
     */
    private String mDataKey;
    private ArrayList<PhoneCountryCode> mReplyBlogRightCountryCodeArrayList;
    private String mReplyBlogRightUserCountry;
    private String mReplyBlogRightDesc;
    private PhoneVerificationRequest mPhoneVerificationRequest;
    private String smsProvider;
    /**
     * Replaced only when a rights check carries non-null dialog data, so an earlier value can
     * remain.
     */
    private DialogData mDialogData;

    /**
     * onActivityResult only forwards to super, so profile results change nothing here.
     */
    private static final int RequestCode_MemberProfile = 1;

    /**
     * Builds the toolbar, the input row and both request objects. A missing parent key shows an
     * alert whose confirm button finishes the activity, but setup continues while it is shown.
     */
    @Override
    protected void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);
        setContentView(R.layout.activity_blog_reply_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        TextView textView = findViewById(R.id.my_toolbar_title);
        textView.setText(R.string.blogreply_list_title);

        swipeRefreshLayout = findViewById(R.id.sl);
        recyclerView = findViewById(R.id.recyclerView);

        mBlogReplyData = new ArrayList<>();
        etChatInput = findViewById(R.id.etChatInput);
        mLlchatInput = findViewById(R.id.llchatInput);
        mIvSendBtn = findViewById(R.id.ivChatBtn);
        // Every tap goes through sendMessage, which checks the stored reply rights before posting
        // anything.
        mIvSendBtn.setOnClickListener(v -> {
            sendMessage();
        });

        mBlogRequest = new BlogRequest(BlogReplyInnerListActivity.this);
        mBlogRequest.mDelegate = this;

        mPhoneVerificationRequest = new PhoneVerificationRequest(BlogReplyInnerListActivity.this);
        mPhoneVerificationRequest.mDelegate = this;

        Bundle data = getIntent().getExtras();
        // The launching intent must carry extras; when only the key is absent, getString returns
        // null and the alert below is shown.
        mBlogReplyPkey = data.getString("blogReplyPkey", null);
        if (mBlogReplyPkey == null) {
            SingolAlertView alert = new SingolAlertView(BlogReplyInnerListActivity.this);
            alert.setTitle(R.string.blogreply_innerlist_noblogfound_title);
            alert.addMessage(R.string.blogreply_innerlist_noblogfound_message);
            alert.addButton(R.string.Confirm, (View v) -> {
                finish();
            });

            alert.show(BlogReplyInnerListActivity.this);
        }

        DataLoader.SharedLoader(BlogReplyInnerListActivity.this).clearDataWithKey(DataLoader.getBlogReplyInnerListingWithBlogPkey(mBlogReplyPkey));

        initRecyclerView();
    }

    /**
     * Wires the adapter, a scroll listener that pages and preloads photos, the layout manager and
     * pull-to-refresh.
     */
    public void initRecyclerView() {
        mAdapter = new BlogReplyInnerListAdapter(this, mBlogReplyData);
        mAdapter.setOnItemClickListener(this);
        mRecyclerViewScrollListener = new RecyclerViewScrollListener(this) {
            @Override
            public void onLoadMore(int firstShowTime, String key) {
                // At most one page request runs at a time, so repeated scroll events add neither a
                // second footer nor a second request.
                if (mDataDict.mIsRequesting) {
                    return;
                }

                // The null row makes the adapter show a progress footer at the end until the next
                // page replaces the list.
                mBlogReplyData.add(null);
                mAdapter.notifyItemInserted(mBlogReplyData.size() - 1);
                DataLoader.SharedLoader(BlogReplyInnerListActivity.this).requestBlogReplyInnerListingWithKey(mDataKey);
            }

            @Override
            public void onPreloadLoadMore(int startVisibleLoadMoreImage, int endVisibleLoadMoreImage, int startPreloadLoadMoreImage, int endPreloadLoadMoreImage) {
                try {
                    // Earlier preloads are cancelled first so fast scrolling does not queue stale
                    // images.
                    PicassoHelper.cancelPreloadImage(BlogReplyInnerListActivity.this);
                    if (mBlogReplyData == null) {
                        return;
                    }
                    BlogReply obj;
                    String imageUrl = null;
                    // Both bounds are inclusive and indexes past the end are skipped; with 12 rows
                    // and a range of 10 to 15, only rows 10 and 11 are preloaded.
                    for (int i = startVisibleLoadMoreImage; i <= endVisibleLoadMoreImage; i++) {
                        if (i < mBlogReplyData.size()) {
                            if (mBlogReplyData.get(i) == null) {
                                continue; //skip this case for loading data
                            }
                            obj = mBlogReplyData.get(i);
                            if (obj != null) {
                                imageUrl = AppGlobal.getPhotoUrl(obj.mPhoto);
                                PicassoHelper.preloadImage(BlogReplyInnerListActivity.this, imageUrl);
                            }
                        }
                    }
                    // Same filtering for the range ahead of the viewport.
                    for (int i = startPreloadLoadMoreImage; i <= endPreloadLoadMoreImage; i++) {
                        if (i < mBlogReplyData.size()) {
                            if (mBlogReplyData.get(i) == null) {
                                continue; //skip this case for loading data
                            }
                            obj = mBlogReplyData.get(i);
                            if (obj != null) {
                                imageUrl = AppGlobal.getPhotoUrl(obj.mPhoto);
                                PicassoHelper.preloadImage(BlogReplyInnerListActivity.this, imageUrl);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Preload failures are logged and reported but never rethrown, so scrolling
                    // carries on.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(mAdapter);

        // Same view already found in onCreate.
        swipeRefreshLayout = findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The loader decides whether this key may refresh now; when it may not, the spinner is
            // stopped here because no load will finish to stop it.
            if (DataLoader.SharedLoader(BlogReplyInnerListActivity.this).canRefresh(mDataKey)) {
                // Old data is kept in the loader before refresh clears the entry.
                DataLoader.SharedLoader(BlogReplyInnerListActivity.this).keepOldDataForErrorUse(mDataKey);
                refresh();
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Copies the cache entry into the adapter list, syncs the scroll listener and hides every
     * progress indicator. Called from didDataLoadFininsh and from onResume when cached data is
     * already present.
     */
    public void showBlogReplyData() {
        mDataDict = DataLoader.SharedLoader(BlogReplyInnerListActivity.this).getDataWithKey(mDataKey);
        // The paging cursor and last-page flag come from the cache, so the next onLoadMore
        // continues where the cached data ends.
        mRecyclerViewScrollListener.firstShowTime = mDataDict.mFirstShowTime;
        mRecyclerViewScrollListener.isLastPage = mDataDict.mIsLastPage;
        mBlogReplyData.clear();
        // Replacing the whole list drops any footer row that onLoadMore added; the dismiss call
        // below then only checks the new last element.
        mBlogReplyData.addAll(mDataDict.mListingData);

        // The server decides through mCanReply whether the input row is shown at all.
        mLlchatInput.setVisibility(mDataDict.mCanReply ? View.VISIBLE : View.GONE);
        if (mDataDict.mCurrentPage == 1) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }
        dismissLoadMoreProgressBar();
        mAdapter.notifyDataSetChanged();
        if (mRecyclerViewScrollListener != null) {
            // Releases the listener's loading lock so it can fire onLoadMore again.
            mRecyclerViewScrollListener.setLoaded();
        }
        swipeRefreshLayout.setRefreshing(false);
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        // The list always ends scrolled to its last row, including after a post or a new page.
        recyclerView.scrollToPosition(mBlogReplyData.size() - 1);

    }

    /**
     * Clears the entry and requests the listing again; the result arrives in didDataLoadFininsh.
     * Used for pull-to-refresh, after a post and on didDataLoadRefresh.
     */
    public void refresh() {
        DataLoader.SharedLoader(BlogReplyInnerListActivity.this).clearDataWithKey(mDataKey);
        DataLoader.SharedLoader(BlogReplyInnerListActivity.this).requestBlogReplyInnerListingWithKey(mDataKey);
    }

    /**
     * Removes only a trailing null footer. The notify index is the size after removal, which
     * equals the removed position: with 6 rows and the footer at 5, the size becomes 5 and row 5
     * is reported removed.
     */
    private void dismissLoadMoreProgressBar() {
        if (mBlogReplyData != null && mAdapter != null && mBlogReplyData.size() > 0 && mBlogReplyData.get(mBlogReplyData.size() - 1) == null) {
            mBlogReplyData.remove(mBlogReplyData.size() - 1);
            mAdapter.notifyItemRemoved(mBlogReplyData.size());
        }
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, so rights changed on the payment or SMS screens are
        // fetched again.
        super.onResume();
        AppPixel.setScreenName(BlogReplyInnerListActivity.this, "BlogReplyListActivity");
        checkReplyRight();
        mDataKey = DataLoader.getBlogReplyInnerListingWithBlogPkey(mBlogReplyPkey);
        // Registers for loader callbacks before any request below can finish.
        DataLoader.SharedLoader(BlogReplyInnerListActivity.this).addDelegate(this);
        DataLoader.SharedLoader(BlogReplyInnerListActivity.this).checkAndClearExpriedData(mDataKey);

        mDataDict = DataLoader.SharedLoader(BlogReplyInnerListActivity.this).getDataWithKey(mDataKey);
        mDataDict.mIsUsing = true;

        // Three states: a request is already running, so only the spinner is shown; nothing is
        // loaded yet, so a request starts; otherwise the cached list is shown at once.
        if (mDataDict.mIsRequesting) {
            findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        } else if (!mDataDict.mIsLoaded && !mDataDict.mIsLastPage) {
            findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            DataLoader.SharedLoader(BlogReplyInnerListActivity.this).requestBlogReplyInnerListingWithKey(mDataKey);
        } else {
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
            showBlogReplyData();
        }
    }

    /**
     * The entry is dropped so the next opening loads from scratch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DataLoader.SharedLoader(BlogReplyInnerListActivity.this).clearDataWithKey(mDataKey);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Blocked (status 0): action 1 opens payment; otherwise a popup dialog is tried, then SMS for
     * action 11, then an alert with the server message. Allowed: the typed text is posted.
     */
    public void sendMessage() {
        if (mReplyBlogRightStatus == 0) {
            if (mReplyBlogRightRedirectAction == 1) {
                showVipView();
            } else {
                //check if have popup dialog
                boolean result = DialogHelper.SharedHelper().showDialog(mDialogData, mDialogCallBack);
                // When no dialog is shown, the SMS or alert path runs instead.
                if (!result) {
                    if (mReplyBlogRightRedirectAction == 11) { //sms
                        showSMSPhone();
                    } else {
                        SingolAlertView alert = new SingolAlertView(BlogReplyInnerListActivity.this);
                        alert.setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title));
                        alert.addMessage(mReplyBlogRightRedirectMessage);
                        alert.addButton(R.string.Confirm, (View v) -> {
                            checkReplyRight();
                        });
                        // The alert cannot be dismissed without confirming, and confirming starts
                        // a new rights check.
                        alert.setCancelable(false);
                        alert.show(BlogReplyInnerListActivity.this);
                    }
                }
            }
        } else {
            String feed = String.valueOf(etChatInput.getText());
            String check = feed.trim();
            // Whitespace-only input is cleared and nothing is sent; other text is posted as typed.
            if (check.isEmpty()) { //blank input
                etChatInput.setText("");
                return;
            }
            // After the check above this only rejects empty text.
            if (feed.trim().length() > 0) {
                findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                // The spinner stays until the reload after didBlogRequest_AddBlogInnerReply
                // reaches showBlogReplyData, or until an error hides it.
                mBlogRequest.addBlogInnerReply(mBlogReplyPkey, feed);
                //disable keyboard
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(etChatInput.getWindowToken(), 0);
            }
        }
    }

    /**
     * Asynchronous; results land in didBlogRequest_checkBlogReplyRight.
     */
    public void checkReplyRight() {
        mBlogRequest.checkBlogReplyRight(mBlogReplyPkey, false);
    }

    private void showVipView() {
        Intent intent = new Intent(this, PaymentPlanActivity.class);
        intent.putExtra("comeFrom", "addBlogReply");
        startActivity(intent);
    }

    /**
     * Uses the values stored by the last rights check or error callback.
     */
    private void showSMSPhone() {
        intentToSMS(mReplyBlogRightCountryCodeArrayList, mReplyBlogRightUserCountry, mReplyBlogRightDesc, smsProvider);
    }

    /**
     * The home arrow and back both go through myFinish, so both return the same result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                myFinish();
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        myFinish();
    }

    /**
     * The result is set only when the listing has loaded; otherwise the caller receives the
     * default RESULT_CANCELED with no data.
     */
    private void myFinish() {
        if (mDataDict.mIsLoaded) {
            Intent intent = new Intent();
            intent.putExtra("total", mDataDict.mTotal);
            intent.putExtra("blogReplyPkey", mBlogReplyPkey);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }


    /**
     * Hides the spinner and does nothing more on a forced re-login. Only statusCode 13 produces
     * UI: its message is shown first with the redirect logic on confirm, or the redirect runs at
     * once when the message is empty.
     */
    @Override
    public void didBlogRequest_Error(BlogRequest request, int statusCode, String message, int replyBlogRightRedirectAction, int replyBlogRightRedirectDefaultPlan, ETConnection.ConnectionErrorType type, int errorStatus, ArrayList<PhoneCountryCode> phoneCountryCodeArrayList, String userCountry, String desc, String smsProvider, String code, DialogData dialogData) {
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        if (!GeneralHelper.isForceReLogin(this, type, errorStatus)) {
            View.OnClickListener listener = v -> {
                if (replyBlogRightRedirectAction == 1) {
                    showVipView();
                } else {
                    //check if have popup dialog
                    boolean result = DialogHelper.SharedHelper().showDialog(dialogData, mDialogCallBack);
                    if (!result) {
                        if (replyBlogRightRedirectAction == 11) { //sms
                            // Stored in fields because showSMSPhone and intentToSMS read the
                            // fields, not these arguments.
                            mReplyBlogRightCountryCodeArrayList = phoneCountryCodeArrayList;
                            mReplyBlogRightUserCountry = userCountry;
                            mReplyBlogRightDesc = desc;
                            this.smsProvider = smsProvider;
                            showSMSPhone();
                        } else if (statusCode == 11) {

                            finish();
                        }
                    }
                }
            };

            // Any other status code ends here with only the spinner hidden.
            if (statusCode == 13) {
                if (message != null && !message.isEmpty()) {
                    SingolAlertView alert = new SingolAlertView(this);
                    alert.setTitle(R.string.message);
                    alert.addMessage(message);
                    alert.addButton(R.string.Confirm, listener);
                    alert.show(this);
                } else {
                    // The listener never reads its View argument, so null is passed.
                    listener.onClick(null);
                }
            }
        }
    }

    /**
     * The new reply is not inserted locally; it appears once the cleared entry is reloaded.
     */
    @Override
    public void didBlogRequest_AddBlogInnerReply(String message) {
        etChatInput.setText("");
        refresh();
    }

    /**
     * These BlogRequest callbacks need no handling here; the inner listing comes through
     * DataLoader, not through the getBlogReplyInnerList callback.
     */
    @Override
    public void didBlogRequest_AddBlogReply(String message) {

    }

    @Override
    public void didBlogRequest_AddPhotoFinished(String message) {

    }

    @Override
    public void didBlogRequest_AddBlogFinished(String message) {

    }

    @Override
    public void didBlogRequest_RemoveBlogFinished(String blogPkey, String message) {

    }

    @Override
    public void didBlogRequest_getBlogReplyInnerList(BlogRequest request, String key, int page, ArrayList<BlogReply> blogs, ArrayList<BlogReply> likedMemberList, String nextPageTime, boolean isLastPage, boolean canReply) {

    }

    @Override
    public void didBlogRequest_GetBlogReplyList(BlogRequest request, String key, int page, ArrayList<BlogReply> blogs, String nextPageTime, boolean isLastPage, boolean canReplyBlog) {

    }

    /**
     * Stores every rights field for sendMessage; smsProvider and mDialogData change only when
     * dialog data is present.
     */
    @Override
    public void didBlogRequest_checkBlogReplyRight(BlogRequest request, int status, int redirectAction, String redirectMessage, int defaultPlan, ArrayList<PhoneCountryCode> phoneCountryCodeArrayList, String userCountry, String desc, DialogData dialogData) {
        mReplyBlogRightStatus = status;
        mReplyBlogRightRedirectAction = redirectAction;
        mReplyBlogRightRedirectMessage = redirectMessage;
        mReplyBlogRightRedirectDefaultPlan = defaultPlan;
        mReplyBlogRightCountryCodeArrayList = phoneCountryCodeArrayList;
        mReplyBlogRightUserCountry = userCountry;
        mReplyBlogRightDesc = desc;
        if (dialogData != null) {
            smsProvider = dialogData.smsProvider;
            mDialogData = dialogData;
        }
    }

    @Override
    public void didBlogRequest_LikeBlogFinished(String message) {

    }

    @Override
    public void didBlogRequest_GetListFinished(BlogRequest request, ArrayList<Blog> blogs, String key, boolean isLastPage, String nextPageTime) {

    }

    @Override
    public void didBlogRequest_GetLatestBlogFinished(Blog blog) {

    }

    @Override
    public void didBlogRequest_getSingleBlog(String blogPkey, Blog blog) {

    }

    /**
     * Opens the profile of the reply's author, but not the current member's own; the member's key
     * must be non-null for the equals call.
     */
    @Override
    public void onProfilePicClicked(View view, int position) {
        //Start Profile
        BlogReply obj = mBlogReplyData.get(position);
        if (!AppGlobal.mMember().mRandomKey.equals(obj.mRandomKey)) {
            // Hands the reply to the profile screen before launch, alongside its keys.
            MemberProfileActivity.setTempMemberData(obj);
            Intent intent = new Intent(this, MemberProfileActivity.class);
            intent.putExtra("randomKey", obj.mRandomKey);
            intent.putExtra("userKey", obj.mUserPkey);
            intent.putExtra("comeFrom", "blogInnerReply");
            startActivityForResult(intent, RequestCode_MemberProfile);
        }

    }

    @Override
    public void didDataLoadFininsh(String key) {
        // Loader callbacks for other keys are ignored.
        if (!key.equalsIgnoreCase(mDataKey)) {
            return;
        }
        showBlogReplyData();

        if (mRecyclerViewScrollListener != null) { //trigger preload once
            // Starts one preload pass after the first load, without a scroll: rows 13 to
            // preloadImageSize plus 13 inclusive, plus row 0 from the second range; if
            // preloadImageSize were 10, that is rows 13 to 23 and row 0.
            mRecyclerViewScrollListener.onPreloadLoadMore(13, RecyclerViewScrollListener.preloadImageSize + 13, 0, 0);
        }
    }

    @Override
    public void didDataLoadRefresh(String key) {
        if (!key.equalsIgnoreCase(mDataKey)) {
            return;
        }
        // The spinner change is posted to the main thread whichever thread calls this; refresh
        // itself runs directly.
        runOnUiThread(() -> {
            findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        });
        refresh();
    }

    @Override
    public void didDataLoadFail(String key) {

    }

    /**
     * When a popup's result returns, isPopupShow on the stored dialog data is reset to false.
     */
    private ActivityResultHelper.Callback mDialogCallBack = new ActivityResultHelper.Callback() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (mDialogData != null) {
                mDialogData.isPopupShow = false;
            }
        }
    };

    /**
     * Only smsProvider comes from the parameters; the country list, country and description come
     * from the fields, which callers set beforehand.
     */
    private void intentToSMS(ArrayList<PhoneCountryCode> phoneCountryCodeArrayList, String userCountry, String desc, String smsProvider) {
        Intent intent = new Intent(this, SmsPhoneActivity.class);
        intent.putParcelableArrayListExtra("countryCodeArrayList", mReplyBlogRightCountryCodeArrayList);
        intent.putExtra("userCountry", mReplyBlogRightUserCountry);
        intent.putExtra("desc", mReplyBlogRightDesc);
        intent.putExtra("function", "Login");
        intent.putExtra("provider", smsProvider);
        startActivity(intent);
    }

    @Override
    public void didPhoneVerificationRequest_VerifyCodeFinished(boolean result, int statusCode, String message, String action) {
        findViewById(R.id.tips_layout).setVisibility(View.GONE);
        if (!TextUtils.isEmpty(message)) {
            SingolAlertView view = new SingolAlertView(this);
            view.setTitle(result ? R.string.sms_code_verify_success_title : R.string.Activity_Msg_Alert_Title)
                    .addMessage(message).addButton(R.string.Confirm, null).show(this);
        }
    }

    @Override
    public void didPhoneVerificationRequest_Error(PhoneVerificationRequest request, int statusCode, String message, ETConnection.ConnectionErrorType type, int errorStatus) {
        findViewById(R.id.tips_layout).setVisibility(View.GONE);
        // A forced re-login ends handling; otherwise AppGlobal builds the text for a confirm-only
        // alert.
        if (GeneralHelper.isForceReLogin(this, type, errorStatus)) {
            return;
        }
        String popupMessage = AppGlobal.showErrorMeesageWithType(this, message, type, this, request, statusCode, errorStatus);
        AppGlobal.showAlertConfirmOnly(this, popupMessage, null);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

}
