/*
 * Robolectric tests that drive the app's main screen against one stub server shared by every test,
 * which each test seeds with members, answers, profile views, routes or settings before logging in
 * through Members.loginToMain. Each test then clicks views, polls with host.runUntil until the
 * screen or the server reaches the expected state, and asserts on visible views, intent extras,
 * the list of called paths and the server's stored likes. Views are located by text through row,
 * find and shows, which walk only the shown views of the screen in front. Tests that change the
 * shared routes or settings put them back in a finally block so later tests see the usual server.
 */
package com.evmemex.app.content.activity.bottomview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.evmemex.app.Members;
import com.evmemex.app.R;
import com.evmemex.app.content.activity.chat.ChatMatchedMemberListActivity;
import com.evmemex.app.content.activity.main.SplashActivity;
import com.evmemex.app.content.activity.managephoto.UploadPhotoActivity;
import com.evmemex.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.activity.yesno.ChatRecommendActivity;
import com.evmemex.app.content.activity.yesno.YesNoSelectFragment;
import com.evmemex.app.content.activity.yesno.search.YesNoSearchActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.BadgeReloadHelper;
import com.evmemex.app.framework.fcm.MyFcmListenerService;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.YesNoHelper;
import com.evmemex.launcher.AppHost;
import com.evmemex.server.Accounts;
import com.evmemex.server.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Started once in startServer and kept for the whole class, so members, routes and settings
     * one test leaves behind are still there for the next.
     */
    static StubServer server;
    /**
     * JUnit creates a new instance for each test method, so every test gets its own host.
     */
    AppHost host = new AppHost();
    /**
     * Five characters from the start of a random UUID (for example "3f9a1") make each test's
     * member names unique on the shared server.
     */
    String tag = UUID.randomUUID().toString().substring(0, 5);

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @Before
    public void reset() {
        // The app's singletons outlive a test here (one process per test run, a new application per test):
        // each test starts them anew, as a new process would.
        ReflectionHelpers.setStaticField(DataLoader.class, "sDataLoader", null);
        ReflectionHelpers.setStaticField(YesNoHelper.class, "sYesNoHelper", null);
        ReflectionHelpers.setStaticField(BadgeReloadHelper.class, "sBadgeReloadHelper", null);
        ReflectionHelpers.setStaticField(AppGlobal.class, "_mySharedPreference", null);
        ReflectionHelpers.setStaticField(AppGlobal.class, "_myEditor", null);
    }

    /**
     * Appends the test's tag, so member("Mia", "female") creates a member named, for example,
     * "Mia3f9a1", and tests match rows by that full name.
     */
    private Accounts.Member member(String name, String gender) {
        return Members.create(server, name + tag, gender);
    }

    /** In the screen in front, the row of a list whose text begins with the given one, and its view of the given id. */
    private View row(String text, int id) {
        // The search starts at the current activity's decor view, so only the screen in front is
        // searched.
        View row = find(host.current().getWindow().getDecorView(), text, id);
        // Narrows the found row to its own view with the id, which the caller then clicks or
        // reads.
        return row == null ? null : row.findViewById(id);
    }

    /**
     * Depth-first search that returns the first matching row view or null.
     */
    private static View find(View v, String text, int id) {
        // A view that is not shown is skipped along with all of its children, so hidden pages of
        // the pager are never matched.
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) {
            while (v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
            // A text match whose row lacks the id yields null here, and the loop below then keeps
            // searching the remaining siblings.
            return v.findViewById(id) != null ? v : null;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, id);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * True as soon as a row with that text prefix holds the id, which makes it usable as a polling
     * condition.
     */
    private boolean shows(String text, int id) {
        return row(text, id) != null;
    }

    /** Waits until the host has ended a finished screen and handed its result to the screen that started it. */
    private void ended(Activity finished) throws Exception {
        assertTrue(host.runUntil(finished::isDestroyed, 5000));
    }

    @Test
    public void tabsSwitchPagesBadgesCountAndABrowsePushOpensItsPage() throws Exception {
        Accounts.Member me = member("Mia", "female");
        server.onProfileView.accept(member("Noah", "male"), me);
        MainContentActivity main = Members.loginToMain(host, me);
        TextView badge = main.findViewById(R.id.tvBadgeBrowse);
        // Noah viewing Mia's profile before log-in is what the badge is expected to count as "1".
        assertTrue(host.runUntil(() -> badge.getVisibility() == View.VISIBLE, 10000));
        assertEquals("1", badge.getText().toString());

        main.findViewById(R.id.tabBrowse).performClick();
        ViewGroup pager = main.findViewById(R.id.mainPager);
        // The browse tab selects page 2 of the pager, and the yes/no tab below selects page 0.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) pager).getCurrentItem());
        assertTrue(host.runUntil(() -> shows("Noah" + tag, R.id.item_btn_like), 10000));
        main.findViewById(R.id.tabYesNo).performClick();
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) pager).getCurrentItem());

        main.onBackPressed();
        main.onBackPressed();
        // After two back presses, the next activity started from the application must be the
        // launcher home screen.
        Intent home = shadowOf(AppHost.app()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // A push tapped while the app is closed: start-up logs in again and shows the browse page once.
        AppHost again = new AppHost();
        // A separate host starts from SplashActivity with the extra that a tapped browse push
        // would carry.
        again.start(new Intent(AppHost.app(), SplashActivity.class).putExtra("isBrowseNotification", "1"));
        assertTrue(again.runUntilShown(MainContentActivity.class, 20000));
        MainContentActivity opened = (MainContentActivity) again.current();
        assertTrue(again.runUntil(() -> ((androidx.viewpager.widget.ViewPager) opened.findViewById(R.id.mainPager)).getCurrentItem() == 2, 5000));
        // The global flag has been cleared after start-up acted on it.
        assertFalse(AppGlobal.isBrowseNotificationReceived);
    }

    @Test
    public void gridListsOthersBatchedAndSingleLikesAreStoredAndAMatchOpensThePopUp() throws Exception {
        Accounts.Member me = member("Olga", "female");
        Accounts.Member paul = member("Paul", "male");
        Accounts.Member quin = member("Quin", "male");
        // Paul has already answered yes to Olga, so her like below completes a match.
        server.members.answer(paul, me, true);
        server.onProfileView.accept(quin, me);
        Members.loginToMain(host, me);
        // The trailing comma in these prefixes restricts the match to text where the name is
        // followed by a comma.
        assertTrue(host.runUntil(() -> shows("Paul" + tag + ",", R.id.ivLike) && shows("Quin" + tag + ",", R.id.ivLike), 15000));
        // The logged-in member never appears in her own grid.
        assertFalse(shows("Olga" + tag + ",", R.id.ivLike));
        assertEquals("Hong Kong Island", ((TextView) row("Paul" + tag + ",", R.id.item_member_location)).getText().toString());

        // Grid likes wait for a batch; Paul liked back, so the match pop-up follows.
        row("Paul" + tag + ",", R.id.ivLike).performClick();
        assertTrue(host.runUntilShown(ChatRecommendActivity.class, 20000));
        assertTrue(server.members.liked(me, paul));
        // The calls list holds paths, and contains compares whole strings, so this batch path and
        // the single "/api/YesNo/Click" checked below are told apart.
        assertTrue(server.calls().contains("/api/YesNo/ClickList"));
        host.current().findViewById(R.id.btnClose).performClick();

        // The visitors page likes one member at a time.
        assertTrue(host.runUntilShown(MainContentActivity.class, 5000));
        host.current().findViewById(R.id.tabBrowse).performClick();
        assertTrue(host.runUntil(() -> shows("Quin" + tag, R.id.item_btn_like), 10000));
        row("Quin" + tag, R.id.item_btn_like).performClick();
        assertTrue(host.runUntil(() -> server.members.liked(me, quin), 10000));
        assertTrue(server.calls().contains("/api/YesNo/Click"));
    }

    @Test
    public void aGridThatCannotBeLoadedTakesDownItsLoadingOverlay() throws Exception {
        Accounts.Member me = member("Ida", "female");
        // The stored listing handler is read with its lower-case key, so the replacement route can
        // forward to it and the finally block can restore it.
        Map<String, StubServer.Handler> routes = ReflectionHelpers.getField(server, "routes");
        StubServer.Handler listing = routes.get("/api/yesno/listing");
        AtomicInteger refused = new AtomicInteger();
        server.route("/api/YesNo/Listing", true, c -> {
            // Requests from other members still get normal listings; only Ida's are refused and
            // counted.
            if (!c.member.pkey.equals(me.pkey)) return listing.handle(c);
            refused.incrementAndGet();
            return StubServer.reply(false, "", null);
        });
        try {
            MainContentActivity main = Members.loginToMain(host, me);
            // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives the fragment
            // at position 0, which is the yes/no page.
            YesNoSelectFragment yesNo = (YesNoSelectFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainPager + ":0");
            // The first answer and the one retry both fail.
            assertTrue(host.runUntil(() -> refused.get() >= 2, 15000));
            assertTrue(host.runUntil(() -> yesNo.yesNoFragment.getView().findViewById(R.id.progress_layout).getVisibility() == View.GONE, 5000));
        } finally {
            server.route("/api/YesNo/Listing", true, listing);
        }
    }

    public void aBatchOfGridLikesThatFailsTurnsTheirLikeIconsOffAgain() throws Exception {
        Accounts.Member me = member("Ada", "female");
        Accounts.Member ben = member("Ben", "male");
        Members.loginToMain(host, me);
        assertTrue(host.runUntil(() -> shows("Ben" + tag + ",", R.id.ivLike), 15000));

        StubServer.Handler clickList = ReflectionHelpers.<Map<String, StubServer.Handler>>getField(server, "routes").get("/api/yesno/clicklist");
        server.route("/api/YesNo/ClickList", true, c -> StubServer.reply(false, "", null));
        try {
            int from = server.calls().size();
            row("Ben" + tag + ",", R.id.ivLike).performClick();
            assertEquals(R.drawable.yn_listing_like_on, likeIcon("Ben" + tag + ","));
            assertTrue(host.runUntil(() -> server.calls().lastIndexOf("/api/YesNo/ClickList") >= from, 20000));
            assertTrue(host.runUntil(() -> likeIcon("Ben" + tag + ",") == R.drawable.yn_listing_like_off, 5000));
            assertFalse(server.members.liked(me, ben));
        } finally {
            server.route("/api/YesNo/ClickList", true, clickList);
        }
    }

    /**
     * Returns the resource id the like icon's drawable was created from, which Robolectric's
     * shadow records.
     */
    private int likeIcon(String text) {
        return shadowOf(((ImageView) row(text, R.id.ivLike)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Any exception, such as a NullPointerException while the occupation row is not shown yet,
     * returns "?" so a polling caller keeps waiting instead of failing.
     */
    private String occupationShown() {
        try {
            return ((TextView) row(AppHost.app().getString(R.string.occupation), R.id.tvValue)).getText().toString();
        } catch (Exception e) {
            return "?";
        }
    }

    @Test
    public void searchCriteriaAreSavedAndAppliedAndResetClearsThem() throws Exception {
        Accounts.Member me = member("Rita", "female");
        Accounts.Member sam = member("Sam", "male");
        Accounts.Member tom = member("Tom", "male");
        // Birthday, height and occupation codes are set so that only Sam meets the criteria chosen
        // below, as the check after the search shows.
        sam.birthday = "1990-01-01";
        sam.profile.put("height", "3");
        sam.profile.put("occupation", "2");
        tom.birthday = "2004-01-01";
        tom.profile.put("occupation", "3");
        MainContentActivity main = Members.loginToMain(host, me);
        assertTrue(host.runUntil(() -> shows("Sam" + tag + ",", R.id.ivLike) && shows("Tom" + tag + ",", R.id.ivLike), 15000));

        main.findViewById(R.id.ivSearch).performClick();
        assertTrue(host.runUntilShown(YesNoSearchActivity.class, 5000));
        Activity search = host.current();
        ((CrystalRangeSeekbar) row(AppHost.app().getString(R.string.age), R.id.seekBar)).setMinStartValue(30).setMaxStartValue(45).apply();
        ((CrystalRangeSeekbar) row(AppHost.app().getString(R.string.height), R.id.seekBar)).setMinStartValue(165).setMaxStartValue(190).apply();
        View occupation = row(AppHost.app().getString(R.string.occupation), R.id.tvValue);
        while (!(occupation.getParent() instanceof RecyclerView)) occupation = (View) occupation.getParent();
        occupation.performClick();
        assertTrue(host.runUntilShown(TypeSelectionActivity.class, 5000));
        Activity types = host.current();
        // Picks the first entry whose text contains "Engineering" in the type list.
        shadowOf((ListView) types.findViewById(R.id.lvType)).clickFirstItemContainingText("Engineering");
        shadowOf(types).clickMenuItem(R.id.action_complete);
        ended(types);
        assertTrue(host.runUntil(() -> occupationShown().equals("Engineering"), 2000));
        shadowOf(search).clickMenuItem(R.id.action_complete);
        // Waits first for finish to be called, then in ended for destruction, after which the grid
        // is expected to reload with the criteria.
        assertTrue(host.runUntil(search::isFinishing, 5000));
        ended(search);
        assertTrue(host.runUntil(() -> shows("Sam" + tag + ",", R.id.ivLike) && !shows("Tom" + tag + ",", R.id.ivLike), 15000));

        main.findViewById(R.id.ivSearch).performClick();
        assertTrue(host.runUntilShown(YesNoSearchActivity.class, 5000));
        Activity again = host.current();
        // A second opening of the search screen shows the saved occupation again.
        assertTrue(host.runUntil(() -> occupationShown().equals("Engineering"), 2000));
        shadowOf(again).clickMenuItem(R.id.action_reset);
        // Reset shows the blank placeholder string in place of the chosen occupation.
        assertTrue(host.runUntil(() -> occupationShown().equals(AppHost.app().getString(R.string.yesno_search_blank)), 2000));
        shadowOf(again).clickMenuItem(R.id.action_complete);
        assertTrue(host.runUntil(again::isFinishing, 5000));
        ended(again);
        // With the criteria cleared, both Sam and Tom are listed again.
        assertTrue(host.runUntil(() -> shows("Sam" + tag + ",", R.id.ivLike) && shows("Tom" + tag + ",", R.id.ivLike), 15000));
    }

    /**
     * Like occupationShown, turns an exception into false so the check can be polled.
     */
    private static boolean showsText(String text) {
        try {
            return AppHost.showsText(text);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void searchKeptForVIPShowsTheVIPAlertAndThenThePlans() throws Exception {
        // org.json's put returns the object it changed, so vipOnly holds the shared settings
        // object, and the finally block turns search back off for later tests.
        JSONObject vipOnly = server.settings.getJSONObject("memberRules").getJSONObject("vipOnly").put("search", true);
        try {
            MainContentActivity main = Members.loginToMain(host, member("Dee", "female"));
            main.findViewById(R.id.ivSearch).performClick();
            assertTrue(host.runUntilShown(YesNoSearchActivity.class, 5000));
            shadowOf(host.current()).clickMenuItem(R.id.action_complete);
            assertTrue(host.runUntil(() -> showsText(AppHost.app().getString(R.string.Alert_Message_Become_VIP)), 5000));
            assertTrue(AppHost.click(AppHost.app().getString(R.string.Confirm)));
            assertTrue(host.runUntilShown(PaymentPlanActivity.class, 5000));
            // The plan screen is told it was opened from the search.
            assertEquals("search", host.current().getIntent().getStringExtra("comeFrom"));
        } finally {
            vipOnly.put("search", false);
        }
    }

    @Test
    public void matchesKeptForVIPShowTheServersDialog() throws Exception {
        JSONObject vipOnly = server.settings.getJSONObject("memberRules").getJSONObject("vipOnly").put("match", true);
        // The expected dialog text is read from the same server settings.
        String message = server.settings.getJSONObject("memberRules").getJSONObject("vipOnlyMessage").getString("match");
        try {
            MainContentActivity main = Members.loginToMain(host, member("Eve", "female"));
            main.findViewById(R.id.tvFunctionDesc).performClick();
            // The first tap only loads the dialog data held by the shared YesNoHelper; the second
            // tap below shows the server's message.
            assertTrue(host.runUntil(() -> YesNoHelper.getSharedHelper(main).dialogDataMatchRight != null, 5000));
            main.findViewById(R.id.tvFunctionDesc).performClick();
            assertTrue(host.runUntil(() -> showsText(message), 5000));
            assertTrue(AppHost.click(AppHost.app().getString(R.string.Confirm)));
            assertTrue(host.runUntilShown(PaymentPlanActivity.class, 5000));
            // The plan screen receives "YesNoMatch" as its comeFrom extra here, where the search
            // test expects "search".
            assertEquals("YesNoMatch", host.current().getIntent().getStringExtra("comeFrom"));
        } finally {
            vipOnly.put("match", false);
        }
    }

    @Test
    public void matchedMembersAreListedAndTheirUnreadMarkIsClearedOnceSeen() throws Exception {
        Accounts.Member me = member("Uma", "female");
        Accounts.Member vic = member("Vic", "male");
        // Yes answers in both directions make Uma and Vic a match before log-in.
        server.members.answer(vic, me, true);
        server.members.answer(me, vic, true);
        MainContentActivity main = Members.loginToMain(host, me);
        // The condition is never true, so this only waits out the 2000 ms limit, and its result is
        // ignored.
        host.runUntil(() -> false, 2000);

        // The first tap asks for the right to the list, a tap after the answer opens it.
        main.findViewById(R.id.tvFunctionDesc).performClick();
        assertTrue(host.runUntil(() -> YesNoHelper.getSharedHelper(main).isMatchRightHasRight, 5000));
        main.findViewById(R.id.tvFunctionDesc).performClick();
        assertTrue(host.runUntilShown(ChatMatchedMemberListActivity.class, 5000));
        assertTrue(host.runUntil(() -> shows("Vic" + tag, R.id.tvUnreadIcon), 10000));
        assertEquals(View.VISIBLE, row("Vic" + tag, R.id.tvUnreadIcon).getVisibility());
        // Waiting for the unread-count call also gives the read-flag update time to be sent, which
        // the next line checks.
        assertTrue(host.runUntil(() -> server.calls().contains("/api/YesNo/GetUnreadCount"), 5000));
        assertTrue(server.calls().contains("/api/YesNo/UpdateReadFlag"));

        Accounts.Member wes = member("Wes", "male"); // a match made meanwhile comes with a chat push
        server.members.answer(wes, me, true);
        server.members.answer(me, wes, true);
        Bundle push = new Bundle();
        push.putString("isChatNotification", "1");
        // The push is handed straight to the listener's static handler with the chat flag, and the
        // open list must then show Wes.
        MyFcmListenerService.onMessageReceived(AppHost.app(), push);
        assertTrue(host.runUntil(() -> shows("Wes" + tag, R.id.tvUnreadIcon), 10000));
    }

    @Test
    public void visitorsShowReadFlagsThePaywallRowAndTheEmptyStateButton() throws Exception {
        Accounts.Member me = member("Wen", "female");
        // Four members view Wen's profile, in the order Xav, Yul, Zed, Abe.
        for (String name : new String[]{"Xav", "Yul", "Zed", "Abe"}) server.onProfileView.accept(member(name, "male"), me);
        MainContentActivity main = Members.loginToMain(host, me);
        main.findViewById(R.id.tabBrowse).performClick();
        assertTrue(host.runUntil(() -> shows("Abe" + tag, R.id.item_btn_like), 10000));
        assertEquals(View.VISIBLE, row("Abe" + tag, R.id.tvUnreadIcon).getVisibility());
        assertTrue(shows("Zed" + tag, R.id.item_btn_like) && shows("Yul" + tag, R.id.item_btn_like));
        // Xav, the first of the four to view, is not listed as a row with a like button, while the
        // three later ones are.
        assertFalse(shows("Xav" + tag, R.id.item_btn_like));
        assertTrue(host.runUntil(() -> server.calls().contains("/api/BrowseRecord/UpdateReadFlag"), 5000));
        View visitors = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainPager + ":2").getView();
        ((RecyclerView) visitors.findViewById(R.id.fragment_recycler_view)).scrollToPosition(4);
        assertTrue(host.runUntil(() -> shows("+ 1", R.id.tvUnreadNum), 2000));
        assertTrue(AppHost.click("+ 1"));
        assertTrue(host.runUntilShown(PaymentPlanActivity.class, 5000));
        // The plan screen opened from the "+ 1" row is told it came from "browse".
        assertEquals("browse", host.current().getIntent().getStringExtra("comeFrom"));

        // After a log-out, a member nobody viewed yet and without a photo is asked for one.
        AppGlobal.Logout(main);
        // Replacing the field makes row and shows search the new host's screen from here on.
        host = new AppHost();
        MainContentActivity empty = Members.loginToMain(host, member("Bea", "female"));
        empty.findViewById(R.id.tabBrowse).performClick();
        // The empty-state text is read from the server settings rather than from app resources.
        String text = server.settings.getJSONObject("memberRules").getString("noVisitorsUploadPhoto");
        assertTrue(host.runUntil(() -> shows(text, R.id.btnAction), 10000));
        assertTrue(AppHost.click(AppHost.app().getString(R.string.upload_photo)));
        assertTrue(host.runUntilShown(UploadPhotoActivity.class, 5000));
    }

    @Test
    public void aListTypeChosenFromALinkIsSavedOnTheServer() throws Exception {
        Accounts.Member me = member("Cal", "female");
        MainContentActivity main = Members.loginToMain(host, me);
        // Delivers a new intent to the running main screen, as a link would, with page 0 and index
        // 0.
        host.controller(main).newIntent(new Intent(main, MainContentActivity.class).putExtra("page", 0).putExtra("index", 0));
        assertTrue(host.runUntil(() -> "list".equals(server.members.viewType.get(me.pkey)), 5000));
        // Index 0 is stored on the server as list type "0", alongside the "list" view type polled
        // above.
        assertEquals("0", server.members.listType.get(me.pkey));
    }
}
