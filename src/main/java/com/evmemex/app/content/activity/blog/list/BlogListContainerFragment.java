package com.evmemex.app.content.activity.blog.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.Dialog.DialogHelper;
import com.evmemex.app.content.activity.base.BaseFragment;
import com.evmemex.app.content.activity.blog.BlogCreateActivity;
import com.evmemex.app.content.activity.blog.list.alllist.BlogListAllFragment;
import com.evmemex.app.content.activity.blog.list.mylist.BlogListMyFragment;
import com.evmemex.app.content.activity.blog.list.notificationlist.BlogNotificationListFragment;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.helper.ActivityResultHelper;
import com.evmemex.app.content.helper.BadgeReloadHelper;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.Blog;
import com.evmemex.app.request.BlogReply;
import com.evmemex.app.request.BlogRequest;
import com.evmemex.app.request.PhoneCountryCode;

import java.util.ArrayList;

/**
 * Hosts up to three blog list tabs (all, mine, notifications) in a ViewPager and keeps the create
 * button in step with a server-side check of whether the user may post.
 */
public class BlogListContainerFragment extends BaseFragment implements BlogRequest.Delegate, BadgeReloadHelper.BadgeReloadHelperDelegate {

    private static final String KEY_IS_SHOW_TAB_ALL = "isShowTabAll";
    private static final String KEY_IS_SHOW_TAB_MY = "isShowTabMy";
    private static final String KEY_IS_SHOW_TAB_NOTI = "isShowTabNoti";
    private static final String KEY_IS_AUTO_LOAD_DATA = "isAutoLoadData";
    private static final String KEY_IS_SHOW_LAYOUT_TAB = "isShowLayoutTab";
    private static final String KEY_TARGET_MEMBER_KEY = "targetMemberKey";
    private static final String KEY_IS_SHOW_CREATE = "isShowCreate";
    private static final String KEY_IS_FROM_PROFILE = "isFromProfile";

    /**
     * Positions only match tabs when every tab is shown; with a tab hidden, later tabs shift down
     * and these constants no longer name them.
     */
    private static final int POS_ALL = 0;
    private static final int POS_MY = 1;
    private static final int POS_NOTI = 2;

    Context context;

    // fragment
    private BaseFragment mCurrentFragment;
    private int mCurrentTabPos;

    private View view;
    private ViewPager viewPager;
    private TabLayout pagerTab;
    private FloatingActionButton fabCreate;
    private ArrayList<Fragment> fragments;

    // data for screen
    private boolean isShowTabAll;
    private boolean isShowTabMy;
    private boolean isShowTabNoti;
    private boolean isShowLayoutTab;
    private boolean isAutoLoadData;
    private boolean isShowCreate;
    private String targetMemberKey;
    private boolean isFromProfile;

    private BlogListAllFragment blogListAllFragment;
    private BlogListMyFragment blogListMyFragment;
    private BlogNotificationListFragment blogNotificationListFragment;

    private BlogListContainerPageAdapter adapter;
    private BlogRequest blogRequest;
    boolean isHasRight = false;
    boolean isChecking = false;
    boolean isRetryPending = false;
    /**
     * Zero is the default; 1 sends the create button to the payment plan screen instead of the
     * dialog.
     */
    int redirectActioType = 0;
    String apiMessage = "";
    LinearLayout progressContainer;
    DialogData mDialogData;

    /**
     * Every flag is written explicitly, so the defaults in initVar apply only when the arguments
     * are missing or built by the index overload.
     */
    public static BlogListContainerFragment newInstance(boolean isShowTabAll,
                                                        boolean isShowTabMy,
                                                        boolean isShowTabNoti,
                                                        boolean isShowLayoutTab,
                                                        boolean isAutoLoadData,
                                                        String targetMemberKey,
                                                        boolean isShowCreate,
                                                        boolean isFromProfile) {
        BlogListContainerFragment fragment = new BlogListContainerFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_SHOW_TAB_ALL, isShowTabAll);
        args.putBoolean(KEY_IS_SHOW_TAB_MY, isShowTabMy);
        args.putBoolean(KEY_IS_SHOW_TAB_NOTI, isShowTabNoti);
        args.putBoolean(KEY_IS_SHOW_LAYOUT_TAB, isShowLayoutTab);
        args.putBoolean(KEY_IS_AUTO_LOAD_DATA, isAutoLoadData);
        args.putString(KEY_TARGET_MEMBER_KEY, targetMemberKey);
        args.putBoolean(KEY_IS_SHOW_CREATE, isShowCreate);
        args.putBoolean(KEY_IS_FROM_PROFILE, isFromProfile);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores only "index", which initVar never reads, so all tabs are shown, the tab layout and
     * create button are visible, data is not auto-loaded and the target member key is empty.
     */
    public static BlogListContainerFragment newInstance(int index) {
        BlogListContainerFragment fragment = new BlogListContainerFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order matters: initVar needs the views from findViewById, and initView needs the
        // fragment list and context set by initVar.
        view = inflater.inflate(R.layout.fragment_blog_list_container, container, false);
        findViewById();
        initVar();
        initView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The right is checked again on every resume, so a change such as a new payment is
        // reflected before the next tap on create.
        checkBlogRight();
        // The delegate is added here and removed in onPause, so badge callbacks only reach this
        // fragment while it is resumed.
        BadgeReloadHelper.SharedHelper(context).addDelegate(this);
        BadgeReloadHelper.SharedHelper(context).getAllUnreadCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        BadgeReloadHelper.SharedHelper(context).removeDelegate(this);
    }

    @Override
    public void willBeDisplayed() {
        // Does nothing until initView has set the current fragment.
        if (mCurrentFragment != null) {
            checkBlogRight();
            setScreenName(mCurrentTabPos);
            mCurrentFragment.willBeDisplayed();
        }
    }

    @Override
    public void willBeHidden() {
        if (mCurrentFragment != null) {
            mCurrentFragment.willBeHidden();
        }
    }

    private void findViewById() {
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        pagerTab = (TabLayout) view.findViewById(R.id.pagerTab);
        fabCreate = (FloatingActionButton) view.findViewById(R.id.fabCreate);
        progressContainer = view.findViewById(R.id.upload_progress);
    }

    private void initVar() {
        // Read once at view creation; later calls use this reference rather than asking the
        // fragment again.
        context = getActivity();

        Bundle bundle = getArguments();
        if (bundle != null) {
            isShowTabAll = bundle.getBoolean(KEY_IS_SHOW_TAB_ALL, true);
            isShowTabMy = bundle.getBoolean(KEY_IS_SHOW_TAB_MY, true);
            isShowTabNoti = bundle.getBoolean(KEY_IS_SHOW_TAB_NOTI, true);
            isShowLayoutTab = bundle.getBoolean(KEY_IS_SHOW_LAYOUT_TAB, true);
            isAutoLoadData = bundle.getBoolean(KEY_IS_AUTO_LOAD_DATA, false);
            // Both missing and explicitly null keys fall back to the empty string.
            targetMemberKey = bundle.getString(KEY_TARGET_MEMBER_KEY, "");
            isShowCreate = bundle.getBoolean(KEY_IS_SHOW_CREATE, true);
            isFromProfile = bundle.getBoolean(KEY_IS_FROM_PROFILE, false);
        }

        blogRequest = new BlogRequest(context);
        blogRequest.mDelegate = this;

        fragments = new ArrayList<>();
        // All three children are always built, but only the enabled ones go into the list the
        // adapter pages over, so list index equals tab position.
        blogListAllFragment = BlogListAllFragment.newInstance(isAutoLoadData, targetMemberKey, isFromProfile);
        blogListMyFragment = BlogListMyFragment.newInstance(isAutoLoadData);
        blogNotificationListFragment = new BlogNotificationListFragment();


        if (isShowTabAll) {
            fragments.add(blogListAllFragment);
        }

        if (isShowTabMy) {
            fragments.add(blogListMyFragment);
        }

        if (isShowTabNoti) {
            fragments.add(blogNotificationListFragment);
        }

    }

    private void initView() {
        if (!isShowLayoutTab) {
            pagerTab.setVisibility(View.GONE);
        }

        if (isShowCreate) {
            fabCreate.setVisibility(View.VISIBLE);
        } else {
            fabCreate.setVisibility(View.GONE);
        }

        fabCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the right check is still in flight, shows the progress bar and calls this
                // handler again every 200 ms until a result or error clears isChecking.
                if (isChecking) {
                    progressContainer.setVisibility(View.VISIBLE);

                    // retry once the right check has finished
                    if (isRetryPending) {
                        return;
                    }
                    isRetryPending = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isRetryPending = false;
                            onClick(view);
                        }
                    }, 200);

                } else {
                    progressContainer.setVisibility(View.GONE);

                    // The action is chosen only after any server message is acknowledged, so the
                    // user sees why before being redirected.
                    View.OnClickListener onClickListener = view1 -> {
                        // With no right, redirect type 1 opens the payment plan; any other value
                        // shows the dialog data taken from the last error.
                        if (isHasRight) {
                            Intent intent = new Intent(context, BlogCreateActivity.class);
                            context.startActivity(intent);

                        } else if (redirectActioType == 1) {
                            showVipView();

                        } else {
                            DialogHelper.SharedHelper().showDialog(mDialogData, dialogCallBack);

                        }
                    };

                    // A non-empty message is shown first and the action runs from its confirm
                    // button; otherwise the action runs at once.
                    if ((apiMessage != null) && !apiMessage.isEmpty()) {
                        new SingolAlertView(context)
                                .setTitle(getString(R.string.Activity_Msg_Alert_Title))
                                .addMessage(apiMessage)
                                .addButton(R.string.Confirm, onClickListener)
                                .show((Activity) context);
                    } else {
                        // The handler ignores its view argument, so null is acceptable here.
                        onClickListener.onClick(null);
                    }
                }
            }
        });

        adapter = new BlogListContainerPageAdapter(getChildFragmentManager(), context, fragments);
        viewPager.setAdapter(adapter);
        // Must follow setAdapter so the tabs are created from the adapter's page titles before
        // custom views replace them.
        pagerTab.setupWithViewPager(viewPager);

        for (int i = 0; i < pagerTab.getTabCount(); i++) {
            TabLayout.Tab tab = pagerTab.getTabAt(i);
            // Only a notification tab shows the badge; its starting state comes from the shared
            // unread count, and didBadgeReloaded refreshes it later.
            tab.setCustomView(adapter.getCustomTabView(i, BadgeReloadHelper.SharedHelper(context).mBlogLikeNoticeUnreadCount > 0));
        }

        // Keeps every tab alive, so switching tabs never destroys a list and its scroll position.
        viewPager.setOffscreenPageLimit(fragments.size());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The create button is hidden on the notification tab and shown on the list tabs.
                if (fragments.get(position) instanceof BlogNotificationListFragment) {
                    fabCreate.hide();
                } else {
                    fabCreate.show();
                }

                changeFunction(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // init
        mCurrentFragment = (BaseFragment) adapter.getItem(POS_ALL);
    }

    /**
     * Selecting the tab that is already current scrolls it to the top; otherwise the old fragment
     * is hidden before the new one is shown.
     */
    public void changeFunction(int pos) {

        Log.d("DEBUG", "Change Function called : " + pos);
        if (mCurrentTabPos == pos) {
            if (mCurrentFragment != null) {
                mCurrentFragment.goToTop();
            }

        } else {
            if (mCurrentFragment != null) {
                mCurrentFragment.willBeHidden();
            }
            // change fragment
            viewPager.setCurrentItem(pos, false);

            mCurrentFragment = (BaseFragment) adapter.getItem(pos);
            mCurrentFragment.willBeDisplayed();
            mCurrentTabPos = pos;
            setScreenName(mCurrentTabPos);
        }

    }

    public void setScreenName(int pos){
        // Out-of-range positions are ignored rather than throwing.
        if (pos >= 0 && pos < fragments.size()){
            Fragment fragmentAtPosition = fragments.get(pos);

            if (fragmentAtPosition instanceof BlogListAllFragment) {
                AppPixel.setScreenName(context, "BlogListAllFragment");

            } else if (fragmentAtPosition instanceof BlogListMyFragment) {
                AppPixel.setScreenName(context, "BlogListMyFragment");

            } else if (fragmentAtPosition instanceof BlogNotificationListFragment) {
                AppPixel.setScreenName(context, "BlogNotificationListFragment");

            }
        }
    }

    private void updateBadge(boolean isShow) {

        int count = pagerTab.getTabCount();
        // The badge is only updated when all three tabs are shown, because position 2 is only
        // certain to be the notification tab then.
        if (count == 3) {
            TextView textView = pagerTab.getTabAt(2).getCustomView().findViewById(R.id.tvTabBadge);
            if (textView != null) {
                textView.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        }

    }

    final void showVipView() {
        Intent paymentPlanIntent = new Intent(context, PaymentPlanActivity.class);
        paymentPlanIntent.putExtra("comeFrom", "addBlog");
        context.startActivity(paymentPlanIntent);
    }

    private void checkBlogRight() {
        // Set before the request so create taps wait; it is cleared only by the check-right
        // success or error callback.
        isChecking = true;
        blogRequest.checkRight();
    }
    
    //======================================================================
    // BadgeReloadHelperDelegate Method
    //======================================================================
    @Override
    public void didBadgeReloaded(int countType) {
        // Only count type 4 affects the blog badge; all other types are ignored.
        if (countType == 4) {
            updateBadge(BadgeReloadHelper.SharedHelper(context).mBlogLikeNoticeUnreadCount > 0);
        }
    }

    //======================================================================
    // BlogRequest Delegate Method
    //======================================================================
    @Override
    public void didReceiveNewMessage(int messageId) {

    }

    @Override
    public void didBlogRequest_GetBlogReplyList(BlogRequest blogRequest, String blogID, int replyID, ArrayList<BlogReply> arrReplyList, String ns, boolean hasNextPage, boolean isSelfBooking) {

    }

    @Override
    public void didBlogRequest_GetListFinished(BlogRequest blogRequest, ArrayList<Blog> arrBlog, String ns, boolean isPrgram, String profileKey) {

    }

    @Override
    public void didBlogRequest_getSingleBlog(String BlogKey, Blog blog) {

    }

    @Override
    public void didBlogRequest_LikeBlogFinished(String BlogKey) {

    }

    @Override
    public void didBlogRequest_GetLatestBlogFinished(Blog blog) {

    }

    @Override
    public void didBlogRequest_AddPhotoFinished(String url) {

    }

    @Override
    public void didBlogRequest_AddBlogFinished(String key) {

    }

    @Override
    public void didBlogRequest_AddBlogReply(String blogRelpyKey) {

    }

    @Override
    public void didBlogRequest_AddBlogInnerReply(String blogRelpyInnerKey) {

    }

    @Override
    public void didBlogRequest_RemoveBlogFinished(String BlogKey, String LastReplyTime) {

    }

    @Override
    public void didBlogRequest_CheckRight(boolean isSuccess, String apiMessage) {
        isChecking = false;
        isHasRight = isSuccess;
        this.apiMessage = apiMessage;
        // A successful check clears any redirect left over from an earlier error.
        this.redirectActioType = 0;
    }

    @Override
    public void didBlogRequest_Error(BlogRequest blogRequest, int blogRequestType, String apiMessage, int redirectActionType, int displayExtraType, ETConnection.ConnectionErrorType Error, int Code, ArrayList<PhoneCountryCode> countryCodes, String imferredCountryCode, String dialCode, String title, String blogPkey, DialogData mDialogData) {
        // A failed right check ends the wait and keeps the message, redirect and dialog data for
        // the create button.
        if (blogRequestType == BlogRequest.BlogRequestType_CheckRight) {
            isChecking = false;
            isHasRight = false;
            this.apiMessage = apiMessage;
            this.redirectActioType = redirectActionType;
            this.mDialogData = mDialogData;
        }
    }

    //======================================================================
    // BlogRequest Delegate Method
    //======================================================================
    @Override
    public void didBlogRequest_getBlogReplyInnerList(BlogRequest blogRequest, String blogID, int replyID, ArrayList<BlogReply> arrReplyList, ArrayList<BlogReply> arrReplyInnerList, String ns, boolean hasNextPage, boolean isSelfBooking) {

    }

    @Override
    public void didBlogRequest_checkBlogReplyRight(BlogRequest blogRequest, int type, int right, String title, int free, ArrayList<PhoneCountryCode> countryCodes, String imferredCountryCode, String dialCode, DialogData mDialogData) {

    }

    //======================================================================
    // Dialog CallBack
    //======================================================================
    ActivityResultHelper.Callback dialogCallBack = new ActivityResultHelper.Callback() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

        }
    };

}
