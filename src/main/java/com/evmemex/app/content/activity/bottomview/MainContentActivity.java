package com.evmemex.app.content.activity.bottomview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.base.BaseFragment;
import com.evmemex.app.content.activity.base.NonSwipeableViewPager;
import com.evmemex.app.content.activity.bottomview.adapter.MainContentAdapter;
import com.evmemex.app.content.activity.chat.ChatDetailActivity;
import com.evmemex.app.content.activity.chat.ChatMemberListFragment;
import com.evmemex.app.content.activity.memberprofile.SelfProfileActivity;
import com.evmemex.app.content.activity.yesno.YesNoSelectFragment;
import com.evmemex.app.content.global.AppBuildInType;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.global.AppNotificationSetting;
import com.evmemex.app.content.helper.BadgeReloadHelper;
import com.evmemex.app.content.helper.WebPromptHelper;
import com.evmemex.app.content.setting.SettingActivity;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.YesNoHelper;

/**
 * Main screen after login: four pages (0 yes/no, 1 chat, 2 browse records, 3 blog) in a
 * non-swipeable pager with a bottom bar. Tapping a tab hides the old page and shows the new one
 * (BaseFragment.willBeHidden / willBeDisplayed); tapping the current tab scrolls it to the top.
 * Extras: page (tab to show), index (yes/no list type, see changeYesNoListType), signup.
 */
public class MainContentActivity extends AppCompatActivity implements BadgeReloadHelper.BadgeReloadHelperDelegate {

    public static MainContentActivity sMainContentActivity;
    /**
     * Inner page of the yes/no tab (0 yes/no list, 1 matched list); YesNoSelectFragment reads it
     * on resume.
     */
    public static int yesno_fragment_pos = 0;

    private static final int[] TAB_IDS = {R.id.tabYesNo, R.id.tabChat, R.id.tabBrowse, R.id.tabBlog};
    private static final int[] BADGE_IDS = {R.id.tvBadgeYesNo, R.id.tvBadgeChat, R.id.tvBadgeBrowse, R.id.tvBadgeBlog};

    private NonSwipeableViewPager mViewPager;
    private MainContentAdapter mAdapter;
    private int mCurrentPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The adapter builds its four pages anew each time, so fragments saved by a previous
        // instance are not restored (they would not be the adapter's pages).
        super.onCreate(null);
        sMainContentActivity = this;
        setContentView(R.layout.activity_main_content);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        findViewById(R.id.tvProfile).setOnClickListener(v -> {
            SelfProfileActivity.setTempMemberData(AppGlobal.mMember());
            Intent intent = new Intent(v.getContext(), SelfProfileActivity.class);
            intent.putExtra("userKey", AppGlobal.mMember().mPkey);
            startActivity(intent);
        });
        findViewById(R.id.tvSetting).setOnClickListener(v -> startActivity(new Intent(v.getContext(), SettingActivity.class)));

        // Not "pager": the yes/no page's inner pager has that id, and pager ids name the pages.
        mViewPager = findViewById(R.id.mainPager);
        mAdapter = new MainContentAdapter(getSupportFragmentManager());
        // All pages stay alive: YesNoSelectFragment keeps its inner pages in fields that a
        // rebuilt view would orphan.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mAdapter);

        for (int i = 0; i < TAB_IDS.length; i++) {
            final int page = i;
            findViewById(TAB_IDS[i]).setOnClickListener(v -> changeFunction(page));
        }

        // The pages build their views in the first layout pass; they are shown after it.
        final int startPage = getIntent().getIntExtra("page", 0);
        mViewPager.post(() -> {
            changeFunction(startPage);
            if (getIntent().hasExtra("index")) changeYesNoListType(getIntent().getIntExtra("index", 0));
            showEntryPopUp();
            setGCMListener(true);
            // Both prompt on the current activity, which this one is once resumed.
            WebPromptHelper.showPromptViewWithAction(WebPromptHelper.WebPromptAction_OpenApp);
            AppNotificationSetting.showEnableNotificationAlert();
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra("page")) changeFunction(intent.getIntExtra("page", 0));
        if (intent.hasExtra("index")) changeYesNoListType(intent.getIntExtra("index", 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        sMainContentActivity = this;
        AppPixel.setScreenName(this, "MainContentActivity");
        YesNoHelper.getSharedHelper(this).setCurrentActivity(this);
        BadgeReloadHelper.SharedHelper(this).addDelegate(this);
        BadgeReloadHelper.SharedHelper(this).getAllUnreadCount();
        updateBadges();
        if (mCurrentPage >= 0) {
            setGCMListener(true);
            handleNotificationReceived();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BadgeReloadHelper.SharedHelper(this).removeDelegate(this);
        setGCMListener(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sMainContentActivity == this) sMainContentActivity = null;
    }

    @Override
    public void onBackPressed() {
        AppGlobal.closeApp(this);
    }

    /**
     * Shows tab page (0 yes/no, 1 chat, 2 browse records, 3 blog); the current tab scrolls to top.
     */
    public void changeFunction(int page) {
        if (page < 0 || page >= mAdapter.getCount()) return;
        if (page == mCurrentPage) {
            ((BaseFragment) mAdapter.getItem(page)).goToTop();
            return;
        }
        if (mCurrentPage >= 0) ((BaseFragment) mAdapter.getItem(mCurrentPage)).willBeHidden();
        mViewPager.setCurrentItem(page, false);
        mCurrentPage = page;
        ((BaseFragment) mAdapter.getItem(page)).willBeDisplayed();

        for (int i = 0; i < TAB_IDS.length; i++) {
            TextView tab = findViewById(TAB_IDS[i]);
            tab.setTextColor(ContextCompat.getColor(this, i == page ? R.color.colorPrimary : R.color.main_tab_text));
        }
    }

    /**
     * Sets the list the yes/no tab shows (0 member listing as a list, 1 yes/no listing as a grid):
     * the choice and its view type are saved on the server, which then serves that list, and the
     * yes/no page is reloaded.
     */
    public void changeYesNoListType(int type) {
        YesNoHelper.getSharedHelper(this).sendListType(type);
        DataLoader.SharedLoader(this).updateListingType(type);
        yesno_fragment_pos = 0;
        YesNoSelectFragment yesNoSelectFragment = (YesNoSelectFragment) mAdapter.getItem(0);
        if (yesNoSelectFragment.getView() != null) yesNoSelectFragment.refresh();
    }

    private void setGCMListener(boolean register) {
        YesNoSelectFragment yesNoSelectFragment = (YesNoSelectFragment) mAdapter.getItem(0);
        ChatMemberListFragment chatMemberListFragment = (ChatMemberListFragment) mAdapter.getItem(1);
        if (register) {
            // The yes/no page builds its inner pages with its view.
            if (yesNoSelectFragment.getView() != null) yesNoSelectFragment.registerGCMListener();
            chatMemberListFragment.registerGCMListener();
        } else {
            if (yesNoSelectFragment.getView() != null) yesNoSelectFragment.removeGCMListener();
            chatMemberListFragment.removeGCMListener();
        }
    }

    /**
     * Runs once after login: the popup the server asked for in AppGlobal.showPopUpType, then the
     * page of a push notification that opened the app.
     */
    private void showEntryPopUp() {
        View root = findViewById(R.id.mainPager);
        int popUpType = AppGlobal.showPopUpType;
        AppGlobal.showPopUpType = AppBuildInType.POPUP_NONE;
        if (popUpType == AppBuildInType.POPUP_UPLOAD_PHOTO_REMINDER) {
            GeneralHelper.showUploadPhotoReminderPopUp(this, root);
        } else if (popUpType == AppBuildInType.POPUP_FILLIN_PROFILE_REMINDER) {
            GeneralHelper.showFillinProfileReminderPopUp(this, root);
        } else if (popUpType == AppBuildInType.POPUP_CHAT_RECOMMEND_BOX) {
            // Unread matches are fetched; YesNoHelper shows the match popup for them.
            YesNoHelper.getSharedHelper(this).getUnreadMatchedUserList();
        }
        handleNotificationReceived();
    }

    /**
     * A push tapped while the app was closed sets these flags in SplashActivity: a chat push opens
     * the chat tab and the conversation, a browse push the browse tab, a blog push the blog tab.
     */
    private void handleNotificationReceived() {
        if (AppGlobal.isChatNotificationReceived) {
            AppGlobal.isChatNotificationReceived = false;
            changeFunction(1);
            if (AppGlobal.notificationReceivedPkey != null && AppGlobal.notificationReceivedRandomKey != null) {
                Intent intent = new Intent(this, ChatDetailActivity.class);
                intent.putExtra("memberKey", AppGlobal.notificationReceivedPkey);
                intent.putExtra("randomKey", AppGlobal.notificationReceivedRandomKey);
                startActivity(intent);
            }
        } else if (AppGlobal.isBrowseNotificationReceived) {
            AppGlobal.isBrowseNotificationReceived = false;
            changeFunction(2);
        } else if (AppGlobal.isBlogLikeNotificationReceived || AppGlobal.isBlogReplyNotificationReceived || AppGlobal.isBlogInnerReplyNotificationReceived) {
            AppGlobal.isBlogLikeNotificationReceived = false;
            AppGlobal.isBlogReplyNotificationReceived = false;
            AppGlobal.isBlogInnerReplyNotificationReceived = false;
            changeFunction(3);
        }
        AppGlobal.notificationReceivedPkey = null;
        AppGlobal.notificationReceivedRandomKey = null;
    }

    private void updateBadges() {
        BadgeReloadHelper helper = BadgeReloadHelper.SharedHelper(this);
        int[] counts = {0, helper.mChatUnreadCount, helper.mBrowseRecordUnreadCount, helper.mBlogLikeNoticeUnreadCount};
        for (int i = 0; i < BADGE_IDS.length; i++) {
            TextView badge = findViewById(BADGE_IDS[i]);
            badge.setText(counts[i] > 99 ? "99+" : String.valueOf(counts[i]));
            badge.setVisibility(counts[i] > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void didBadgeReloaded(int countType) {
        updateBadges();
    }

    @Override
    public void didReceiveNewMessage(int type) {
    }
}
