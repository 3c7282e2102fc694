/*
 * Robolectric tests that drive the settings screens through an AppHost against the shared
 * StubServer. Each test creates a member on the server, logs in to the main screen, walks the
 * screens by clicking views, and waits with AppHost.runUntil for screens, server state or
 * on-screen text. Checks read both sides: what the server stored (member.profile, server.setting,
 * server.calls()) and what the app shows after a reload. The server is started once per class
 * before any test; reset() runs before each test. Tests that change server.settings put the value
 * back in a finally block so later tests see the defaults.
 */
package com.evmemex.app.content.setting;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.Members;
import com.evmemex.app.R;
import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.activity.faq.FAQActivity;
import com.evmemex.app.content.activity.faq.FAQAnsActivity;
import com.evmemex.app.content.activity.faq.UserCommentActivity;
import com.evmemex.app.content.activity.main.LandingActivity;
import com.evmemex.app.content.activity.main.LoginActivity;
import com.evmemex.app.content.activity.memberprofile.MemberProfileActivity;
import com.evmemex.app.content.activity.memberprofile.edit.ChangeEmailActivity;
import com.evmemex.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.activity.userbcchat.UserBCChatActivity;
import com.evmemex.app.content.activity.userbcchat.UserBCChatMsgPopupActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.YesNoHelper;
import com.evmemex.launcher.AppHost;
import com.evmemex.server.Accounts;
import com.evmemex.server.SettingRoutes;
import com.evmemex.server.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * Shared by every test in the class, so members and settings changes made by one test are
     * visible to the next.
     */
    static StubServer server;
    /**
     * JUnit builds a new instance per test, so each test gets its own screen stack; one test
     * replaces it to model a fresh start.
     */
    AppHost host = new AppHost();

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts the server only when none exists yet, but re-points the app's server property on
        // every call.
        server = AppHost.startServer();
    }

    private static String text(int id) {
        // Reads strings through the running Application, so expected texts come from the app's own
        // resources and follow its locale.
        return AppHost.app().getString(id);
    }

    @Before
    public void reset() {
        // The app's singletons outlive a test here (one process per test run): each test starts them anew, as a new process would.
        ReflectionHelpers.setStaticField(DataLoader.class, "sDataLoader", null);
        ReflectionHelpers.setStaticField(YesNoHelper.class, "sYesNoHelper", null);
    }

    /** Logs a new member in and opens the settings list from the main screen. */
    private Activity openSettings(Accounts.Member member) throws Exception {
        return openSettings(Members.loginToMain(host, member));
    }

    /** Opens the settings list from the main screen and waits until it shows its rows. */
    private Activity openSettings(Activity main) throws Exception {
        main.findViewById(R.id.tvSetting).performClick();
        // Waits up to 5 s for the settings screen to be in front, then up to 10 s below for its
        // content to turn visible.
        assertTrue(host.runUntilShown(SettingActivity.class, 5000));
        Activity setting = host.current();
        assertTrue(host.runUntil(() -> setting.findViewById(R.id.contentView).getVisibility() == View.VISIBLE, 10000));
        return setting;
    }

    /** Picks an option of the TypeSelectionActivity in front; the host hands its result back to the caller. */
    private void pick(Activity caller, String option) throws Exception {
        assertTrue(host.runUntilShown(TypeSelectionActivity.class, 5000));
        Activity picker = host.current();
        android.widget.ListView list = picker.findViewById(R.id.lvType);
        // The shadow ListView creates no rows by itself; populating it lets the text lookup find
        // the option's index.
        shadowOf(list).populateItems();
        assertTrue(shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(option)));
        // AppHost hands the picker's result to the screen that started it only while settling a
        // finished screen, after destroying it, so waiting for destruction makes sure the caller
        // has the result.
        assertTrue(host.runUntil(picker::isDestroyed, 5000));
    }

    /** Clicks the list row (a RecyclerView child) that shows the given text. */
    private static void clickRow(Activity activity, String text) {
        row(activity, text).performClick();
    }

    /** The first list row (a RecyclerView child) that shows the given text, or null. */
    private static View row(Activity activity, String text) {
        List<View> found = new java.util.ArrayList<>();
        // Searches only this activity's own window; the match is on text containing the given one,
        // ignoring case, in traversal order.
        activity.getWindow().getDecorView().findViewsWithText((java.util.ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) return null;
        View row = found.get(0);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    private static String greeting(Accounts.Member member) {
        // Turns the checked exception into an unchecked one so the call fits inside a
        // BooleanSupplier passed to runUntil.
        try { return server.setting.greeting(member).toString(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Test
    public void notificationEmailAndAccountStatusAreSavedAndReadBack() throws Exception {
        Accounts.Member member = Members.create(server, "Nora", "female");
        Activity setting = openSettings(member);

        setting.findViewById(R.id.rowNotification).performClick();
        assertTrue(host.runUntilShown(NotificationSettingActivity.class, 5000));
        Activity notify = host.current();
        // Turns off five switches; swNotifyBlogLike is left as it was, and the readback below
        // expects it still on.
        for (int id : new int[]{R.id.swNotifyMsg, R.id.swNotifyBrowse, R.id.swNotifyYesNo, R.id.swNotifyEmail, R.id.swNotifySound}) {
            ((SwitchCompat) notify.findViewById(id)).setChecked(false);
        }
        shadowOf(notify).clickMenuItem(R.id.action_save);
        // Saving finishes the screen, so isFinishing marks that the save was handed off.
        assertTrue(host.runUntil(notify::isFinishing, 5000));
        // Values as the stub server stored them from the save: the message interval as "-1", the
        // blog-like interval as "0", sound as "false".
        assertEquals("-1", member.profile.get("receiveNotifyMsgInterval"));
        assertEquals("0", member.profile.get("receiveBlogLikeNotifyInterval"));
        assertEquals("false", member.profile.get("enableNotificationSound"));

        setting.findViewById(R.id.rowReceiveEmail).performClick();
        pick(setting, text(R.string.type_selection_receive_email_no));
        // The choice is sent in the background, so the test polls the server's profile rather than
        // checking once.
        assertTrue(host.runUntil(() -> "false".equals(member.profile.get("subscribeEDM")), 5000));

        setting.findViewById(R.id.rowOthers).performClick();
        assertTrue(host.runUntilShown(OtherSettingActivity.class, 5000));
        Activity others = host.current();
        others.findViewById(R.id.rowDelAcc).performClick();
        pick(others, text(R.string.type_selection_account_inactive));
        assertTrue(host.runUntil(() -> "false".equals(member.profile.get("accActive")), 5000));

        // A new start (auto-login) reads them back; with app notifications off the main screen prompts and leads to them.
        host = new AppHost();
        // launch() clears the logged-in key and the push listeners, so the new start behaves like
        // a new process.
        host.launch();
        assertTrue(host.runUntilShown(MainContentActivity.class, 20000));
        assertFalse(AppGlobal.mMember().mSubscribeEDM);
        assertFalse(AppGlobal.mMember().mAccActive);
        // The click is retried on each pass until the prompt's button is on screen; an exception
        // counts as not yet.
        assertTrue(host.runUntil(() -> { try { return AppHost.click(text(R.string.notification_setting_goto_setting)); } catch (Exception e) { return false; } }, 5000));
        assertTrue(host.runUntilShown(NotificationSettingActivity.class, 5000));
        assertFalse(((SwitchCompat) host.current().findViewById(R.id.swNotifyMsg)).isChecked());
        // Blog-like notifications were never switched off, so the reloaded screen still shows them
        // on.
        assertTrue(((SwitchCompat) host.current().findViewById(R.id.swNotifyBlogLike)).isChecked());
        assertFalse(((SwitchCompat) host.current().findViewById(R.id.swNotifySound)).isChecked());
    }

    @Test
    public void otherSettingsOpenChangeEmailAndDeleteTheAccount() throws Exception {
        Accounts.Member member = Members.create(server, "Olga", "female");
        openSettings(member).findViewById(R.id.rowOthers).performClick();
        assertTrue(host.runUntilShown(OtherSettingActivity.class, 5000));
        Activity others = host.current();
        assertTrue(host.runUntil(() -> others.findViewById(R.id.contentView).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, others.findViewById(R.id.rowVIPRecords).getVisibility()); // no purchase records

        others.findViewById(R.id.rowChangeEmail).performClick();
        assertTrue(host.runUntilShown(ChangeEmailActivity.class, 5000));
        // Only marks the email screen finishing; the next runUntil destroys it and brings the
        // others screen back.
        host.current().finish();

        others.findViewById(R.id.rowRemoveAcc).performClick();
        assertTrue(host.runUntilShown(RemoveAccPopupActivity.class, 5000));
        host.current().findViewById(R.id.tvConfirm).performClick();
        // Removal ends the session, so the app lands on the landing screen; the server no longer
        // knows the email.
        assertTrue(host.runUntilShown(LandingActivity.class, 20000));
        assertNull(server.accounts.member(member.email));

        host.current().findViewById(R.id.btnLogin).performClick();
        assertTrue(host.runUntilShown(LoginActivity.class, 5000));
        ((EditText) host.current().findViewById(R.id.etEmail)).setText(member.email);
        ((EditText) host.current().findViewById(R.id.etPassword)).setText(Members.PASSWORD);
        host.current().findViewById(R.id.btnLogin).performClick();
        // Logging in with the removed account must show the server's error and keep the login
        // screen in front.
        assertTrue(host.runUntil(() -> { try { return AppHost.showsText("The user name or password is incorrect."); } catch (Exception e) { return false; } }, 10000));
        assertTrue(host.current() instanceof LoginActivity);
    }

    @Test
    public void faqShowsQuestionsAndAnAnswerAndFeedbackIsSent() throws Exception {
        Accounts.Member member = Members.create(server, "Fay", "female");
        openSettings(member).findViewById(R.id.rowFAQ).performClick();
        assertTrue(host.runUntilShown(FAQActivity.class, 5000));
        Activity faq = host.current();
        // The progress layout hides once the questions have loaded.
        assertTrue(host.runUntil(() -> faq.findViewById(R.id.progress_layout).getVisibility() == View.GONE, 10000));
        assertTrue(AppHost.showsText("Account"));

        clickRow(faq, "How do I delete my account?");
        assertTrue(host.runUntilShown(FAQAnsActivity.class, 5000));
        assertTrue(host.runUntil(() -> { try { return AppHost.showsText("Open Settings, then Others, then Delete account."); } catch (Exception e) { return false; } }, 10000));
        host.current().finish();

        faq.findViewById(R.id.btnUserComment).performClick();
        assertTrue(host.runUntilShown(UserCommentActivity.class, 5000));
        Activity comment = host.current();
        // Only runs the looper for about 500 ms so the comment screen's startup calls end before
        // the call count is taken.
        host.runUntil(() -> false, 500);
        int calls = server.calls().size();
        shadowOf(comment).clickMenuItem(R.id.action_confirm);
        // An empty text sets the required-field error and sends nothing: the server's call count
        // stays the same.
        assertEquals(text(R.string.error_field_required), String.valueOf(((EditText) comment.findViewById(R.id.txtContent)).getError()));
        assertEquals(calls, server.calls().size());

        ((EditText) comment.findViewById(R.id.txtContent)).setText("Please add a dark mode.");
        shadowOf(comment).clickMenuItem(R.id.action_confirm);
        assertTrue(host.runUntil(comment::isFinishing, 10000));
        SettingRoutes.Comment sent = server.setting.comments.get(server.setting.comments.size() - 1);
        // The identity check holds because the server records the same Member object the test
        // created.
        assertTrue(sent.member == member && sent.text.equals("Please add a dark mode.") && sent.comeFrom.equals("3"));
    }

    @Test
    public void greetingIsChosenOrWrittenAndAOneOffMessageIsSent() throws Exception {
        Accounts.Member member = Members.create(server, "Gina", "female");
        Accounts.Member other = Members.create(server, "Hugo", "male");
        Activity setting = openSettings(member);
        assertEquals(View.VISIBLE, setting.findViewById(R.id.rowUserBCChat).getVisibility());
        setting.findViewById(R.id.rowUserBCChat).performClick();
        assertTrue(host.runUntilShown(UserBCChatActivity.class, 5000));
        Activity greeting = host.current();
        // The choose row becomes clickable once the greeting data has loaded.
        assertTrue(host.runUntil(() -> greeting.findViewById(R.id.chooseMsg_layout).isClickable(), 10000));

        greeting.findViewById(R.id.chooseMsg_layout).performClick();
        pick(greeting, "Hello, I like your profile. Shall we chat?");
        greeting.findViewById(R.id.btnSave).performClick();
        // The picked template is stored by key; the check reads the server's greeting as raw JSON
        // text.
        assertTrue(host.runUntil(() -> greeting(member).contains("\"templateKey\":\"2\""), 5000));

        // Switches to writing a custom greeting, which the next save stores as text.
        greeting.findViewById(R.id.tvWrite).performClick();
        ((EditText) greeting.findViewById(R.id.tvMsg)).setText("Hi, I am Gina.");
        greeting.findViewById(R.id.btnSave).performClick();
        assertTrue(host.runUntil(() -> greeting(member).contains("Hi, I am Gina."), 5000));

        // Back on the main screen, a tap on the other member's photo in the yes/no grid opens his profile;
        // its free message is prefilled with the greeting.
        greeting.finish();
        setting.finish();
        assertTrue(host.runUntilShown(MainContentActivity.class, 5000));
        // Polls up to 15 s for a grid row whose text contains the other member's name followed by
        // a comma.
        assertTrue(host.runUntil(() -> row(host.current(), other.name + ",") != null, 15000));
        row(host.current(), other.name + ",").findViewById(R.id.item_member_photo).performClick();
        assertTrue(host.runUntilShown(MemberProfileActivity.class, 5000));
        host.current().findViewById(R.id.btnFreeSend).performClick();
        assertTrue(host.runUntilShown(UserBCChatMsgPopupActivity.class, 5000));
        Activity popup = host.current();
        assertTrue(host.runUntil(() -> "Hi, I am Gina.".equals(((TextView) popup.findViewById(R.id.etMsg)).getText().toString()), 10000));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // the popup takes taps after 2.5 s
        popup.findViewById(R.id.ivFreeSend).performClick();
        assertTrue(host.runUntil(popup::isFinishing, 10000));
        // Exactly one one-off message reaches the other member, and it opens his conversation with
        // this member.
        assertEquals(1, server.setting.oneOffMessagesTo(other).size());
        assertEquals("Hi, I am Gina.", server.chat.conversation(other, member).get(0).text);

        // A settings copy that keeps the greeting for VIP hides its row from a member who is not VIP.
        server.settings.getJSONObject("settingArea").put("greetingForVIPOnly", true);
        // The flag lives in the shared server settings, so it is cleared again even when an
        // assertion fails.
        try {
            host.current().finish();
            assertTrue(host.runUntilShown(MainContentActivity.class, 5000));
            // Only the settings row is checked: opening settings again reads the changed copy.
            assertEquals(View.GONE, openSettings(host.current()).findViewById(R.id.rowUserBCChat).getVisibility());
        } finally {
            server.settings.getJSONObject("settingArea").put("greetingForVIPOnly", false);
        }
    }

    @Test
    public void webPromptAfterReopenShowsTheServersPageAndItsLinksOpenTheirScreens() throws Exception {
        MainContentActivity main = Members.loginToMain(host, Members.create(server, "Wendy", "female"));
        // Lets the login's own calls finish before the web prompt is turned on.
        host.runUntil(() -> false, 1500);
        server.settings.getJSONObject("settingArea").getJSONObject("webPrompt").put("active", true);
        // Remembers the call count so only calls made after the reopen are searched for the reopen
        // request.
        int from = server.calls().size();
        try {
            host.controller(main).pause().stop();
            // Taking the main screen through stop and back to resume is what triggers the reopen
            // request.
            host.controller(main).restart().start().resume();
            assertTrue(host.runUntil(() -> server.calls().subList(from, server.calls().size()).contains("/api/General/ReOpen"), 5000));
        } finally {
            server.settings.getJSONObject("settingArea").getJSONObject("webPrompt").put("active", false);
        }
        assertTrue(host.runUntil(() -> { try { return AppHost.showsText("What's new"); } catch (Exception e) { return false; } }, 10000));

        WebView web = null;
        // Looks through the front screen's windows and windows of no screen; the last one holding
        // the web view wins.
        for (View root : AppHost.windows()) if (root.findViewById(R.id.wvContent) != null) web = root.findViewById(R.id.wvContent);
        assertNotNull(web);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith(server.url()));
        String page;
        // A WebView loads nothing under Robolectric, so the test fetches the loaded page itself to
        // check its links.
        try (InputStream in = new URL(url).openStream()) { page = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        assertTrue(page.contains("action://type=redirect&page=usercomment"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Android's host lookup error code; the client answers by loading an error page with a
        // retry button.
        client.onReceivedError(web, -2, "offline", url);
        String error = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The retry label is checked between tags, so it must be element text, not just anywhere
        // in the page.
        assertTrue(error.contains(text(R.string.Connection_Fail_Message)) && error.contains(">" + text(R.string.Retry) + "<"));

        // True means the client handled the action link itself; here it opens the comment screen
        // and the prompt is gone.
        assertTrue(client.shouldOverrideUrlLoading(web, "action://type=redirect&page=usercomment"));
        assertTrue(host.runUntilShown(UserCommentActivity.class, 5000));
        assertFalse(AppHost.showsText("What's new"));
    }

    @Test
    public void webPromptBecomeVipLinkWithoutComefromOpensThePlans() throws Exception {
        MainContentActivity main = Members.loginToMain(host, Members.create(server, "Vera", "female"));
        host.runUntil(() -> false, 1500);
        server.settings.getJSONObject("settingArea").getJSONObject("webPrompt").put("active", true);
        try {
            host.controller(main).pause().stop();
            host.controller(main).restart().start().resume();
            assertTrue(host.runUntil(() -> { try { return AppHost.showsText("What's new"); } catch (Exception e) { return false; } }, 10000));
        } finally {
            server.settings.getJSONObject("settingArea").getJSONObject("webPrompt").put("active", false);
        }
        WebView web = null;
        for (View root : AppHost.windows()) if (root.findViewById(R.id.wvContent) != null) web = root.findViewById(R.id.wvContent);
        assertNotNull(web);

        // An action link to becomevip with no comefrom part still leads to the payment plans.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "action://type=redirect&page=becomevip"));
        assertTrue(host.runUntilShown(PaymentPlanActivity.class, 5000));
    }

    @Test
    public void theCultureFromTheServerSetsTheLanguage() throws Exception {
        // Changes the culture for the login below only; "en" is put back afterwards for the other
        // tests.
        server.settings.put("culture", "zh-TW");
        try {
            MainContentActivity main = Members.loginToMain(host, Members.create(server, "Lin", "female"));
            // The first locale of the main screen's configuration must carry the server's tag.
            assertEquals("zh-TW", main.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
        } finally {
            server.settings.put("culture", "en");
        }
    }
}
