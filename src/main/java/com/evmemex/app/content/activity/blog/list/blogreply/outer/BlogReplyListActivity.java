/*
 * Shows one blog post with its paged replies, and lets the user post a reply, like the post, open
 * member profiles, open a reply's inner thread and report the author. The post itself comes first
 * from the static sBlogDatas cache and then from getSingleBlog. Reply pages come from the shared
 * DataLoader under a key built from the blog pkey in onResume. showBlogReplyData renders only once
 * both the post and a loaded page are present. Reply permission is re-fetched on every resume and
 * cached in the mReplyBlogRight fields that sendMessage checks. Child screens report back through
 * onActivityResult, and this screen hands like, reply and removal data to its own caller through
 * setResult.
 */
package com.evmemex.app.content.activity.blog.list.blogreply.outer;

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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.Dialog.DialogHelper;
import com.evmemex.app.content.activity.base.RecyclerViewScrollListener;
import com.evmemex.app.content.activity.blog.list.BlogListContainerActivity;
import com.evmemex.app.content.activity.blog.list.blogreply.inner.BlogReplyInnerListActivity;
import com.evmemex.app.content.activity.blog.listingpopup.ListPopupWindowAdapter;
import com.evmemex.app.content.activity.memberprofile.MemberProfileActivity;
import com.evmemex.app.content.activity.memberprofile.edit.TypeSelectionActivity;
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
import com.evmemex.app.request.ReportUserRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the delegate for blog, phone-verification, report and DataLoader callbacks, and as the
 * adapter's click listener, so all network and list events end up in this one activity.
 */
public class BlogReplyListActivity extends AppCompatActivity implements BlogRequest.Delegate, BlogReplyListAdapter.OnItemClickListener, DataLoader.DataLoaderDelegate, PhoneVerificationRequest.Delegate, ReportUserRequest.Delegate {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private BlogReplyListAdapter mAdapter;
    private BlogRequest mBlogRequest;
    private ReportUserRequest mReportUserRequest;
    private PhoneVerificationRequest mPhoneVerificationRequest;
    public int mReplyBlogRightRedirectDefaultPlan;
    private TextView etChatInput;
    private RelativeLayout mLlchatInput;
    private Blog mBlogData;
    /**
     * Backing list shared with the adapter. A null entry at the end stands for the load-more
     * progress row and is never a real reply.
     */
    private ArrayList<BlogReply> mBlogReplyData;
    private ImageView mIvSendBtn;
    private String mBlogPkey;
    /**
     * Extra "comeFrom" from the launching intent. "Profile" and "blogListMember" make the profile
     * and more buttons finish back to the caller instead of opening a new screen.
     */
    public String mComeFrom = null;

    /**
     * Filled by didBlogRequest_checkBlogReplyRight. A value of 0 blocks sending, and sendMessage
     * then branches on mReplyBlogRightRedirectAction.
     */
    private int mReplyBlogRightStatus;
    private int mReplyBlogRightRedirectAction;
    public String mReplyBlogRightRedirectMessage;
    private ArrayList<PhoneCountryCode> mReplyBlogRightCountryCodeArrayList;
    private String mReplyBlogRightUserCountry;
    private String mReplyBlogRightDesc;
    private String smsProvider;
    /**
     * Server-supplied dialog description from the last reply-right check. DialogHelper may show it
     * instead of the local alerts when sending is blocked.
     */
    private DialogData mDialogData;

    /**
     * Member key from the launching intent. It is compared with the post author's random key to
     * decide between finishing and opening a new profile or blog list.
     */
    private String mTargetMemberKey;

    /**
     * Process-wide cache of posts keyed by mPkey, shared by every instance. Other screens put a
     * post here before launching so the header can be built before getSingleBlog answers.
     */
    private static Map<String, Blog> sBlogDatas = new HashMap<>();

    /**
     * A later post with the same mPkey replaces the earlier one. The null check rebuilds the map
     * if it was ever cleared to null.
     */
    public static void setBlog(Blog blog){
        if(sBlogDatas == null) {
            sBlogDatas = new HashMap<>();
        }
        sBlogDatas.put(blog.mPkey, blog);
    }

    /**
     * Returns the removed cached post, or null when nothing was stored under that pkey.
     */
    public static Blog removeBlog(Blog blog){
        if(sBlogDatas!=null){
            return sBlogDatas.remove(blog.mPkey);
        }else {
            return null;
        }
    }

    public static void clearAllBlog(){
        if(sBlogDatas!=null){
            sBlogDatas.clear();
        }
    }

    /**
     * Result extra keys. A child screen returning either of them makes this screen pass its own
     * post's keys upward and close, so the caller can drop that post.
     */
    public static final String RemovedBlogPkey = "RemovedBlogPkey";
    public static final String RemovedBlogUserPkey = "RemovedBlogUserPkey";


    /**
     * Request codes that onActivityResult uses to tell apart the profile, inner reply, report
     * reason and member blog list screens.
     */
    private static final int RequestCode_MemberProfile = 1;
    private static final int RequestCode_BlogReply = 2;
    private static final int RequestCode_BlogReport = 3;
    private static final int RequestCode_BlogListAll= 4;

    /**
     * DataLoader entry for mDataKey, holding the listing, paging flags and mCanReply. It is first
     * fetched in onResume and fetched again in showBlogReplyData.
     */
    private DataObject mDataDict;
    /**
     * Derived from mBlogPkey in onResume. DataLoader callbacks for any other key are ignored.
     */
    private String mDataKey;

    private RecyclerViewScrollListener mRecyclerViewScrollListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_reply_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        TextView textView = findViewById(R.id.my_toolbar_title);
        textView.setText(R.string.blogreply_list_title);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.sl);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mBlogReplyData = new ArrayList<>();

        this.etChatInput = findViewById(R.id.etChatInput);
        this.mLlchatInput = findViewById(R.id.llchatInput);
        mIvSendBtn = findViewById(R.id.ivChatBtn);
        mIvSendBtn.setOnClickListener((view) -> {
            this.sendMessage();
        });

        mBlogRequest = new BlogRequest(this);
        mBlogRequest.mDelegate = this;

        mReportUserRequest = new ReportUserRequest(this);
        mReportUserRequest.mDelegate = this;

        mPhoneVerificationRequest = new PhoneVerificationRequest(this);
        mPhoneVerificationRequest.mDelegate = this;

        // getExtras() must not be null here, so the launcher has to supply at least one extra.
        mBlogPkey = this.getIntent().getExtras().getString("blogPkey", null);
        mTargetMemberKey = this.getIntent().getExtras().getString("targetMemberKey", null);
        this.mComeFrom = this.getIntent().getExtras().getString("comeFrom", null);
        // The alert finishes the screen only when Confirm is tapped.
        if(mBlogPkey==null) {
            SingolAlertView view = new SingolAlertView(this);
            view.setTitle(R.string.blogreply_list_noblogfound_title);
            view.addMessage(R.string.blogreply_list_noblogfound_message);
            view.addButton(R.string.Confirm, ((View v) ->{
                this.finish();
            }));
            view.show(this);
        }
        // Using the cached post lets the header and the later render work before the network copy
        // arrives.
        if(sBlogDatas.containsKey(mBlogPkey)){
            mBlogData = sBlogDatas.get(mBlogPkey);
        }
        // The answer comes back in didBlogRequest_getSingleBlog, which replaces mBlogData and
        // tries to render.
        mBlogRequest.getSingleBlog(mBlogPkey, mTargetMemberKey);

        DataLoader.SharedLoader(this).clearDataWithKey(this.mDataKey);

        initRecyclerView();
    }

    public void initRecyclerView(){
        // mBlogData may still be null here. showBlogReplyData later assigns mAdapter.mBlogData
        // once the post is known.
        mAdapter = new BlogReplyListAdapter(this, mBlogData, mBlogReplyData);
        mAdapter.setOnItemClickListener(this);

        mRecyclerViewScrollListener = new RecyclerViewScrollListener(this) {
            @Override
            public void onLoadMore(int current_page, String showingListKey) {
                // Avoids a second page request, and a second placeholder row, while the loader is
                // already fetching.
                if (mDataDict.mIsRequesting) // is already requesting data return
                    return;
                // Appends the null placeholder row. dismissLoadMoreProgressBar removes it after
                // the next page is rendered.
                mBlogReplyData.add(null);
                // 当加载更多时，在该位置生成一个 progress bar，添加位置为 list 的最后一个位置
                mAdapter.notifyItemInserted(mBlogReplyData.size() - 1);
                DataLoader.SharedLoader(BlogReplyListActivity.this).requestBlogReplyListingWithKey(mDataKey);
            }
            @Override
            public void onPreloadLoadMore(int firstItem, int lastItem, int showingFirstItem, int showingLastItem) {
                try {
                    String photoUrl = null;
                    PicassoHelper.cancelPreloadImage(BlogReplyListActivity.this);
                    if(mBlogReplyData == null)
                        return;
                    for(int i=firstItem;i<=lastItem;i++){
                        if(i >= mBlogReplyData.size())
                            break;
                        if (mBlogReplyData.get(i) == null)
                            continue;
                        BlogReply blogReply = mBlogReplyData.get(i);
                        if(blogReply == null)
                            continue;
                        photoUrl = AppGlobal.getPhotoUrl(blogReply.mPhoto);
                        PicassoHelper.preloadImage(BlogReplyListActivity.this, photoUrl);
                    }
                    for (int j = showingFirstItem; j <= showingLastItem  ; j++) {
                        if(j >= mBlogReplyData.size())
                            break;
                        if (mBlogReplyData.get(j) == null)
                            continue;
                        BlogReply blogReply = mBlogReplyData.get(j);
                        if(blogReply == null)
                            continue;
                        photoUrl = AppGlobal.getPhotoUrl(blogReply.mPhoto);
                        PicassoHelper.preloadImage(BlogReplyListActivity.this, photoUrl);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException(e);
                }
            }
        };

        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                                            android.R.color.holo_red_light,
                                            android.R.color.holo_orange_light,
                                            android.R.color.holo_green_light);
        // keepOldDataForErrorUse runs before refresh() clears the entry. If the loader refuses a
        // refresh, only the spinner is stopped.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (DataLoader.SharedLoader(this).canRefresh(this.mDataKey)){
                DataLoader.SharedLoader(this).keepOldDataForErrorUse(mDataKey);
                this.refresh();
            }
            else
                swipeRefreshLayout.setRefreshing(false);
        });
    }

    /**
     * Runs from onResume, didDataLoadFininsh and didBlogRequest_getSingleBlog. Whichever of the
     * post and the first page arrives second triggers the actual render, and the earlier call
     * returns early.
     */
    public void showBlogReplyData(){
        if(mBlogData == null){
            return;
        }
        if(!this.mDataDict.mIsLoaded){
            return;
        }

        // Re-reads the loader entry so the list and flags reflect the latest page. The loaded
        // check above uses the entry fetched in onResume.
        mDataDict = DataLoader.SharedLoader(this).getDataWithKey(this.mDataKey);

        // Hands paging state to the scroll listener so it stops asking for more after the last
        // page.
        this.mRecyclerViewScrollListener.firstShowTime = mDataDict.mFirstShowTime;

        this.mRecyclerViewScrollListener.isLastPage = mDataDict.mIsLastPage;
        // Replaces the whole list with the loader's accumulated listing instead of appending, so
        // the adapter always mirrors the loader entry.
        this.mBlogReplyData.clear();
        this.mBlogReplyData.addAll(mDataDict.mListingData);

        mAdapter.mBlogData = mBlogData;
        // The reply input is shown only when the loader entry says replying is allowed.
        this.mLlchatInput.setVisibility(this.mDataDict.mCanReply ? View.VISIBLE : View.GONE);
        // Page 1 means a fresh load or a refresh, so the list jumps back to the top. Later pages
        // keep the scroll position.
        if(this.mDataDict.mCurrentPage ==1 ){
            LinearLayoutManager llm = (LinearLayoutManager) this.recyclerView.getLayoutManager();
            //Scroll to position with offset 0
            llm.scrollToPositionWithOffset(0,0);
        }
        this.dismissLoadMoreProgressBar();
        mAdapter.notifyDataSetChanged();


        if (mRecyclerViewScrollListener != null) {
            mRecyclerViewScrollListener.setLoaded();
        }

        // Ends both the pull-to-refresh spinner and the full-screen progress layout, whichever one
        // started this load.
        swipeRefreshLayout.setRefreshing(false);
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }


    /**
     * Drops the cached entry and requests the first page again. The result arrives through
     * didDataLoadFininsh.
     */
    public void refresh() {

        DataLoader.SharedLoader(this).clearDataWithKey(mDataKey);
        DataLoader.SharedLoader(this).requestBlogReplyListingWithKey(this.mDataKey);
    }


    /**
     * Removes a trailing null placeholder if one is present. After removal the list size equals
     * the old index. Example: 21 entries with null at 20 shrink to 20, and notifyItemRemoved(20)
     * is sent.
     */
    private void dismissLoadMoreProgressBar(){
        if (mBlogReplyData != null && mAdapter != null && mBlogReplyData.size() > 0) {
            if (mBlogReplyData.get(mBlogReplyData.size() - 1) == null) {
                mBlogReplyData.remove(mBlogReplyData.size() - 1);
                mAdapter.notifyItemRemoved(mBlogReplyData.size());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports this screen's name to the analytics helper each time it becomes visible.
        AppPixel.setScreenName(this, "BlogReplyListActivity");

        // Re-checked on every resume, so returning from the payment or SMS screen updates the
        // cached reply permission before the next send.
        checkReplyRight();

        // mDataKey must be set before registering as delegate and before reading the entry, since
        // both depend on it.
        this.mDataKey = DataLoader.getBlogReplyListingWithBlogPkey(mBlogPkey);
        DataLoader.SharedLoader(this).addDelegate(this);
        DataLoader.SharedLoader(this).checkAndClearExpriedData(this.mDataKey);
        mDataDict = DataLoader.SharedLoader(this).getDataWithKey(mDataKey);
        mDataDict.mIsUsing = true;

        // Three states: a request is in flight (show progress and wait), data or the last page is
        // already there (render now), or nothing yet (show progress and request page 1).
        if(mDataDict.mIsRequesting){
            findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        }else if(mDataDict.mIsLoaded || mDataDict.mIsLastPage){
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
            showBlogReplyData();
        }else {
            findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            DataLoader.SharedLoader(this).requestBlogReplyListingWithKey(this.mDataKey);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the entry on destroy means a reopened screen for the same post starts from page
        // 1.
        super.onDestroy();

        DataLoader.SharedLoader(this).clearDataWithKey(mDataKey);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled child screens are ignored, so nothing changes unless the child set RESULT_OK.
        if (resultCode == RESULT_OK) {
            if(requestCode == RequestCode_BlogReply){
                String blogReplyPkey = data.getExtras().getString("blogReplyPkey", "");
                // "total" is parsed with Integer.parseInt, which throws on non-numeric text. An
                // empty value skips the update.
                String replyNum = data.getExtras().getString("total", "");
                if(blogReplyPkey!=null && replyNum!=null && !replyNum.isEmpty()){
                    // Only the first reply whose pkey matches, ignoring case, gets the new
                    // inner-reply count.
                    for(BlogReply reply: mBlogReplyData){
                        if(reply.mPkey.equalsIgnoreCase(blogReplyPkey)){
                            reply.mNumOfInnerReply = Integer.parseInt(replyNum);
                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }

            }else if(requestCode == RequestCode_MemberProfile){
                if(data == null)
                    return;
                String removedBlogPkey = data.getExtras().getString(RemovedBlogPkey, null);
                String removedBlogUserPkey = data.getExtras().getString(RemovedBlogUserPkey, null);
                if (removedBlogPkey != null || removedBlogUserPkey != null) {
                    this.getIntent().putExtra(RemovedBlogPkey, mBlogData.mPkey);
                    this.getIntent().putExtra(RemovedBlogUserPkey, mBlogData.mRandomKey);
                    this.setResult(RESULT_OK, this.getIntent());
                    this.finish();
                    return;
                }
                String blogPkey = data.getExtras().getString("blogPkey", null);
                String isLiked = data.getExtras().getString("isLiked", "");
                int likeNum = data.getExtras().getInt("likeNum", 0);
                if(blogPkey != null && blogPkey.equalsIgnoreCase(mBlogData.mPkey)){
                    mBlogData.mUserLiked = isLiked;
                    mBlogData.mLikeNum = likeNum;
                }
                mAdapter.notifyItemChanged(0);
            }else if(requestCode == RequestCode_BlogReport){
                // The report reason key chosen in TypeSelectionActivity defaults to empty, and the
                // report is filed against the post author's user key.
                String typeKey = "";
                if (data.hasExtra("typeKey")) {
                    typeKey = data.getStringExtra("typeKey");
                }
                findViewById(R.id.progress_layout).setVisibility(View.GONE);
                mReportUserRequest.addReportUser(this.mBlogData.mUserPKey, typeKey);
            }else if(requestCode == RequestCode_BlogListAll){
                if(data == null)
                    return;

                String removedBlogPkey = data.getExtras().getString(RemovedBlogPkey, null);
                String removedBlogUserPkey = data.getExtras().getString(RemovedBlogUserPkey, null);
                if (removedBlogPkey != null || removedBlogUserPkey != null) {
                    this.getIntent().putExtra(RemovedBlogPkey, mBlogData.mPkey);
                    this.getIntent().putExtra(RemovedBlogUserPkey, mBlogData.mRandomKey);
                    this.setResult(RESULT_OK, this.getIntent());
                    this.finish();
                    return;
                }
            }
        }
    }

    /**
     * When status is 0, sending is blocked. Action 1 opens the payment plans, a server dialog
     * takes priority next, action 11 opens SMS verification, and any other action shows the server
     * message, whose Confirm re-checks the right. When status is not 0, the typed text is sent.
     */
    public void sendMessage(){
        if(mReplyBlogRightStatus == 0){
            if (mReplyBlogRightRedirectAction == 1) {
                showVipView("addBlogReply");
            }else {

                if (DialogHelper.SharedHelper().showDialog(mDialogData, dialogCallBack))
                    return;

                if(mReplyBlogRightRedirectAction == 11){
                    showSMSPhone();
                }else {
                    SingolAlertView view = new SingolAlertView(this);
                    view.setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title));
                    view.addMessage(this.mReplyBlogRightRedirectMessage);
                    view.addButton(R.string.Confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkReplyRight();
                        }
                    });
                    view.setCancelable(false);
                    view.show(this);
                }
            }
        }else {
            String msg = String.valueOf(this.etChatInput.getText());
            if(msg.trim().isEmpty()){
                this.etChatInput.setText("");
                return;
            }
            // Empty input sends nothing.
            if(msg.trim().length() <= 0){
                return;
            }

            // The progress layout stays up until the refresh after didBlogRequest_AddBlogReply
            // renders, or until an error hides it.
            findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            mBlogRequest.addBlogReply(mBlogData.mPkey, msg);

            // Hides the keyboard once the reply has been submitted.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.etChatInput.getWindowToken(), 0);

        }
    }

    /**
     * The answer is cached by didBlogRequest_checkBlogReplyRight. It is not awaited, so a send
     * right after resume may still see the older values.
     */
    public void checkReplyRight(){
        this.mBlogRequest.checkBlogReplyRight(this.mBlogPkey, true);
    }

    /**
     * Hides the progress layout and defers to forced re-login first. Request codes 8, 7 and 11 lead
     * to the handler below: it runs at once when msg is empty, or after Confirm on an alert that
     * shows msg.
     */
    @Override
    public void didBlogRequest_Error(final BlogRequest request,final int requestCode, String msg, int redirectAction,int redirectDefaultPlan, ETConnection.ConnectionErrorType errorType, int resultCode,  ArrayList<PhoneCountryCode> countryCodeList, String userCountry, String desc, String smsProvider, String extra, DialogData data) {
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        BlogReplyListActivity activity = this;

        if (GeneralHelper.isForceReLogin(activity, errorType, resultCode)){
            return;
        }
        View.OnClickListener instance = (View v) -> {
            if (requestCode == 7) {
                if (this.mBlogData.isLiked()) {
                    this.mBlogData.setLiked(false);
                    this.mBlogData.mLikeNum--;
                    mAdapter.notifyDataSetChanged();
                }
                if (redirectAction == 1){
                    showVipView("likeBlog");
                }
                else {
                    DialogHelper.SharedHelper().showDialog(data, dialogCallBack);
                }
            }
            else if (redirectAction == 1){
                showVipView("addBlogReply");
            }
            else if (DialogHelper.SharedHelper().showDialog(data, dialogCallBack))
                return;
            else if (redirectAction == 11) {
                activity.mReplyBlogRightCountryCodeArrayList = countryCodeList;
                activity.mReplyBlogRightUserCountry = userCountry;
                activity.mReplyBlogRightDesc = desc;
                activity.smsProvider = smsProvider;
                showSMSPhone();
            } else if (requestCode == 11) {
                activity.finish();
            }

        };
        if (requestCode == 8 || requestCode == 7 || requestCode == 11) {
            if(msg==null||msg.isEmpty()){
                instance.onClick(null);
            }else {
                SingolAlertView view = new SingolAlertView(this);
                view.setTitle(R.string.message);
                view.addMessage(msg);
                view.addButton(R.string.Confirm, instance);
                view.show(this);
            }
        }
    }
    /**
     * Clears isPopupShow on the current mDialogData when the dialog's child screen returns, so the
     * same dialog data can be shown again on a later send.
     */
    private ActivityResultHelper.Callback dialogCallBack = new ActivityResultHelper.Callback() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (mDialogData == null)
                return;

            mDialogData.isPopupShow = false;
        }
    };

    @Override
    public void didBlogRequest_GetBlogReplyList(final BlogRequest request,String pkey, int currentPage, ArrayList<BlogReply> listingData, String listKey, boolean isLastPage, boolean isFromCache) {


    }

    /**
     * Clears the input, reloads replies from page 1 and bumps the local reply count, which
     * myFinish returns to the caller.
     */
    @Override
    public void didBlogRequest_AddBlogReply(String pkey) {
        this.etChatInput.setText("");
        this.refresh();
        mBlogData.addReplyNum(1);
    }

    @Override
    public void didBlogRequest_AddBlogFinished(String pkey) {

    }

    @Override
    public void didBlogRequest_RemoveBlogFinished(String pkey, String member) {
    }

    @Override
    public void didBlogRequest_AddPhotoFinished(String pkey) {

    }

    /**
     * The network copy replaces any cached post, and rendering proceeds if a page is already
     * loaded.
     */
    @Override
    public void didBlogRequest_getSingleBlog(String pkey, Blog blogData) {
        mBlogData = blogData;
        showBlogReplyData();
    }

    @Override
    public void didBlogRequest_LikeBlogFinished(String blogPkey) {
    }

    /**
     * Stores every field from the check. When dialogData is null, the previous mDialogData and
     * smsProvider are kept.
     */
    @Override
    public void didBlogRequest_checkBlogReplyRight(BlogRequest request, int status, int redirectAction, String message, int redirectDefaultPlan, ArrayList<PhoneCountryCode> countryCodeArrayList, String userCountry, String desc, DialogData dialogData) {
        this.mReplyBlogRightStatus = status;
        this.mReplyBlogRightRedirectAction = redirectAction;
        this.mReplyBlogRightRedirectMessage = message;
        this.mReplyBlogRightRedirectDefaultPlan = redirectDefaultPlan;
        this.mReplyBlogRightCountryCodeArrayList = countryCodeArrayList;
        this.mReplyBlogRightUserCountry = userCountry;
        this.mReplyBlogRightDesc = desc;
        if (dialogData != null) {
            this.smsProvider = dialogData.smsProvider;
            mDialogData = dialogData;
        }

    }

    @Override
    public void didBlogRequest_GetListFinished(BlogRequest request, ArrayList<Blog> blog, String loadKey, boolean isLastPage,String listUpdateTime) {
    }

    @Override
    public void didBlogRequest_getBlogReplyInnerList(BlogRequest request, String blogReplyPkey, int currentPage, ArrayList<BlogReply> replyData, ArrayList<BlogReply> InnerReplyData, String loadKey, boolean isLastPage, boolean isFromCache) {

    }

    @Override
    public void didBlogRequest_AddBlogInnerReply(String blogReplyPkey) {

    }

    @Override
    public void didBlogRequest_GetLatestBlogFinished(Blog blog) {

    }

    /**
     * Tapping the author of one's own post does nothing. When the screen was opened from that
     * author's profile, it finishes to go back instead of stacking another profile.
     */
    @Override
    public void onProfilePicClicked(View view) {
        if(AppGlobal.mMember().mRandomKey.equals(mBlogData.mRandomKey))
            return;
        if(this.mTargetMemberKey != null && this.mTargetMemberKey.equals(mBlogData.mRandomKey) && "Profile".equals(this.mComeFrom)){
            this.finish();
            return;
        }
        MemberProfileActivity.setTempMemberData(mBlogData);
        Intent intent = new Intent(this, MemberProfileActivity.class);
        intent.putExtra("randomKey", mBlogData.mRandomKey);
        intent.putExtra("userKey", mBlogData.mUserPKey);
        intent.putExtra("comeFrom", "blogReplyList");
        startActivityForResult(intent, RequestCode_MemberProfile);
    }

    /**
     * Same flow as the post author tap, but for the reply at the given adapter position.
     */
    @Override
    public void onProfilePicClicked(View view, int position) {
        BlogReply blogReplyData = mBlogReplyData.get(position);
        if(AppGlobal.mMember().mRandomKey.equals(blogReplyData.mRandomKey))
            return;
        if(this.mTargetMemberKey != null && this.mTargetMemberKey.equals(blogReplyData.mRandomKey) && "Profile".equals(this.mComeFrom)){
            this.finish();
            return;
        }
        MemberProfileActivity.setTempMemberData(blogReplyData);
        Intent intent = new Intent(this, MemberProfileActivity.class);
        intent.putExtra("randomKey", blogReplyData.mRandomKey);
        intent.putExtra("userKey", blogReplyData.mUserPkey);
        intent.putExtra("comeFrom", "blogReplyList");
        startActivityForResult(intent, RequestCode_MemberProfile);
    }

    @Override
    public void onLikeClicked(View view) {
        mBlogRequest.likeBlog(mBlogData.mPkey);
    }

    /**
     * With a target member, opens that member's full blog list titled by the viewer's gender (a
     * female viewer gets the R.string.he form), or by the "my" title for one's own post. If the
     * screen was opened from that list, it just finishes. Without a target member, it closes with
     * the usual result.
     */
    @Override
    public void onMoreClicked(View view) {
        if (mTargetMemberKey != null && !mTargetMemberKey.isEmpty()) {
            String titleStr = getResources().getString(R.string.blog_list_member_all_title, AppGlobal.mMember().isFemale() ? getResources().getString(R.string.he) : getResources().getString(R.string.she));
            if (AppGlobal.mMember().mRandomKey.equals(mBlogData.mRandomKey)) {
                titleStr = getResources().getString(R.string.blog_list_my_title);
            }
            if ("blogListMember".equalsIgnoreCase(mComeFrom)) {
                finish();
            } else {
                Intent intent = BlogListContainerActivity.newIntent(this, false, true, false, false, true, titleStr, mTargetMemberKey, false, false);
                startActivityForResult(intent, RequestCode_BlogListAll);
            }

        } else
            myFinish();
    }

    /**
     * The inner thread returns "blogReplyPkey" and "total", which onActivityResult uses to update
     * that reply's inner-reply count.
     */
    @Override
    public void onBlogReplyClicked(View view, int position) {
        Intent intent = new Intent(this, BlogReplyInnerListActivity.class);
        intent.putExtra("blogReplyPkey", mBlogReplyData.get(position).mPkey);
        startActivityForResult(intent, RequestCode_BlogReply);
    }

    @Override
    public void onMoreActionClicked(View view) {
        // The popup holds a single report entry, so any tap opens the report reason picker.
        List<String> datas = new ArrayList<>();
        datas.add(getResources().getString(R.string.action_report_user));

        ListPopupWindowAdapter.showListPopupWindow(this, view, datas, new ListPopupWindowAdapter.OnClickDeleteButtonListener() {
            @Override
            public void onClickDeleteButton(int p) {
                Intent intent = new Intent(BlogReplyListActivity.this, TypeSelectionActivity.class);
                intent.putExtra("typeName", "reportBlogReason".toLowerCase());
                intent.putExtra("typeTitle", getResources().getString(R.string.action_report_user));
                BlogReplyListActivity.this.startActivityForResult(intent, RequestCode_BlogReport);
            }
        });
    }

    @Override
    public void onRemoveClicked(View view) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:{
                this.myFinish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {

        this.myFinish();
    }

    /**
     * The result is set only after the reply list has loaded. mBlogData must be non-null at that
     * point, since its keys and counts are read.
     */
    private void myFinish(){
        if(mDataDict.mIsLoaded){
            Intent intent = new Intent();
            intent.putExtra("blogPkey", mBlogData.mPkey);
            intent.putExtra("isLiked", mBlogData.mUserLiked);
            intent.putExtra("likeNum", mBlogData.mLikeNum);
            intent.putExtra("replyNum", mBlogData.mReplyNum);
            this.setResult(RESULT_OK, intent);
        }
        this.finish();
    }

    /**
     * comeFrom is passed as an extra to the payment screen and names the feature that was blocked.
     */
    private void showVipView(String comeFrom){
        Intent intent = new Intent(this, PaymentPlanActivity.class);
        intent.putExtra("comeFrom", comeFrom);
        this.startActivity(intent);
    }


    /**
     * The extras are taken from the mReplyBlogRight fields, which the reply-right check or the
     * error handler fill before this runs.
     */
    private void intentToSMS(ArrayList<PhoneCountryCode>arrayList, String userCountry, String desc, String provider){
        Intent intent = new Intent(this, SmsPhoneActivity.class);
        intent.putParcelableArrayListExtra("countryCodeArrayList", mReplyBlogRightCountryCodeArrayList);
        intent.putExtra("userCountry", this.mReplyBlogRightUserCountry);
        intent.putExtra("desc", this.mReplyBlogRightDesc);
        intent.putExtra("function", "Login");
        intent.putExtra("provider", provider);
        startActivity(intent);
    }

    private void showSMSPhone(){
        this.intentToSMS(mReplyBlogRightCountryCodeArrayList, mReplyBlogRightUserCountry, mReplyBlogRightDesc, this.smsProvider);
    }

    /**
     * The DataLoader notifies every registered delegate, so keys for other listings are ignored.
     * After rendering, images from index 13 onward are preloaded, along with index 0.
     */
    @Override
    public void didDataLoadFininsh(String key) {
        if(!key.equalsIgnoreCase(this.mDataKey))
            return;
        showBlogReplyData();
        if(mRecyclerViewScrollListener!=null){
            mRecyclerViewScrollListener.onPreloadLoadMore(13, 13 + RecyclerViewScrollListener.preloadImageSize, 0,0);
        }
    }

    /**
     * The progress change goes through runOnUiThread in case this callback arrives off the main
     * thread. The reload itself is started directly.
     */
    @Override
    public void didDataLoadRefresh(String key) {
        if(!key.equalsIgnoreCase(this.mDataKey))
            return;
        BlogReplyListActivity activity = this;
        runOnUiThread(() -> activity.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE));
        refresh();
    }

    @Override
    public void didDataLoadFail(String key) {

    }

    /**
     * An alert appears only when the server sent a message. Its title depends on whether the code
     * was correct.
     */
    @Override
    public void didPhoneVerificationRequest_VerifyCodeFinished(boolean isCorret, int requestCode, String msg, String responeText) {
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        if (!TextUtils.isEmpty(msg))
            new SingolAlertView(this)
                    .setTitle(isCorret ? R.string.sms_code_verify_success_title : R.string.Activity_Msg_Alert_Title)
                    .addMessage(msg)
                    .addButton(R.string.Confirm, null)
                    .show(this);
    }


    /**
     * Forced re-login takes priority. Otherwise the error text is built from the type, and an
     * alert with only a confirm button is shown.
     */
    @Override
    public void didPhoneVerificationRequest_Error(PhoneVerificationRequest request, int requestCode, String msg, ETConnection.ConnectionErrorType errorType, int resultCode) {
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        if (GeneralHelper.isForceReLogin(this, errorType, resultCode))
            return;

        String errMsg = AppGlobal.showErrorMeesageWithType(this, msg, errorType, this, request, requestCode,
                resultCode);
        AppGlobal.showAlertConfirmOnly(this, errMsg, null);
    }

    /**
     * The screen closes after the optional message is confirmed, or right away when there is no
     * message.
     */
    @Override
    public void didReportUserRequest_AddFinished(String msg) {
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        if(msg != null && !msg.isEmpty()){
            SingolAlertView view = new SingolAlertView(this);
            view.setTitle(R.string.Activity_Msg_Alert_Title);
            view.addMessage(msg);
            view.addButton(R.string.Confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BlogReplyListActivity.this.checkReportBlogFinish();
                }
            });
            view.show(this);
        }else{
            checkReportBlogFinish();
        }
    }
    /**
     * Returns this post's pkey and the target member key as removal extras so the caller can drop
     * them. The member key is null when the screen was launched without one.
     */
    public void checkReportBlogFinish(){
        Intent intent = new Intent();
        intent.putExtra(RemovedBlogPkey, this.mBlogPkey);
        intent.putExtra(RemovedBlogUserPkey, this.mTargetMemberKey);

        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void didReportUserRequest_RemoveFinished(String msg) {
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }

    @Override
    public void didReportUserRequest_Error(ReportUserRequest request, int requestCode, String msg, ETConnection.ConnectionErrorType errorType, int resultCode) {
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        if (GeneralHelper.isForceReLogin(this, errorType, resultCode))
            return;

        String errMsg = AppGlobal.showErrorMeesageWithType(this, msg, errorType, this, request, requestCode,
                resultCode);
        AppGlobal.showAlertConfirmOnly(this, errMsg, null);
    }
}
