/*
 * Launches the app under Robolectric against one stub server started for the whole class, and
 * checks the start-up. It checks which API calls start-up makes and in what order, and how
 * app-status answers (maintenance, forced or optional update, blocked member) stop it or let it go
 * on. It also checks that a failed step is retried alone, and that a saved token decides between
 * the landing, profile and main screens. Before each test, the server's app status, the saved
 * token, the alert flag and any start block are reset, so tests do not depend on their order.
 * Restart tests sign up first, then launch a new AppHost that reads the saved token.
 */
package com.evmemex.app.content.activity.main;

import android.app.Activity;
import android.content.Intent;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.activity.memberprofile.SelfProfileActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.MemberRequest;
import com.evmemex.launcher.AppHost;
import com.evmemex.server.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * Shared by every test and never cleared, so its call log keeps growing; tests note its size
     * before acting and read only later calls through callsSince.
     */
    static StubServer server;
    AppHost host = new AppHost();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @Before
    public void reset() throws Exception {
        // Replaces the whole appStatus object, so keys an earlier test added, such as "blocked",
        // are dropped along with the values it changed.
        server.settings.put("appStatus", new JSONObject().put("forceUpdate", "0").put("maintenance", false).put("message", ""));
        // Clears the saved token, so a launch starts logged out unless the test signs up first.
        TokenHelper.ClearSavedToken(AppHost.app());
        // Static and kept between tests; tests that launch again and expect an alert set it back
        // to false themselves before that launch.
        GeneralHelper.isAppStatusAlertShown = false;
        // AppGlobal keeps its preferences object across tests: lift a block an earlier test left
        AppGlobal.setSharedAppStatus(AppHost.app(), AppGlobal.AppStatus_StartBlockUseTime, "");
    }

    private String text(int id) {
        return AppHost.app().getString(id);
    }

    /**
     * Returns only the calls logged from index from onward: with 10 calls before a launch and 14
     * after it, the last 4.
     */
    private List<String> callsSince(int from) {
        List<String> calls = server.calls();
        return calls.subList(from, calls.size());
    }

    /** Signs a new member up through AccountHelper from the landing page; the token is saved as the app saves it. */
    private String signUpFromLanding() throws Exception {
        Activity landing = host.launch();
        assertTrue(host.runUntilShown(LandingActivity.class, 20000));
        // Eight characters of a random UUID make an address not used before in this server's
        // accounts.
        String email = "m" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        AccountHelper.SharedHelper(host.current()).doSignUp(email, "secret12", "Amy", "female", "1995-04-01");
        // A fresh sign-up ends on the member's own profile screen; later tests rely on this as the
        // state the saved token restores.
        assertTrue(host.runUntilShown(SelfProfileActivity.class, 20000));
        return email;
    }

    @Test
    public void startUpRunsItsStepsInOrderThenOpensLanding() throws Exception {
        int from = server.calls().size();
        host.launch();
        assertTrue(host.runUntilShown(LandingActivity.class, 20000));
        List<String> steps = List.of("/api/General/AppStatus", "/api/General/GetAppURL", "/api/General/GetCulture",
                "/api/Account/CheckAutoLogin");
        // Other calls are filtered out, so the list must equal the four steps exactly: each step
        // called once and in this order.
        assertEquals(steps, callsSince(from).stream().filter(steps::contains).collect(java.util.stream.Collectors.toList()));
        // Once GetAppURL has run, the app's API base is the stub server's URL.
        assertEquals(server.url(), AppGlobal.Server_Api);
    }

    @Test
    public void maintenanceAndForceUpdateStopStartUpWithTheirAlert() throws Exception {
        // getJSONObject returns the stored object, so put changes the server's setting in place.
        server.settings.getJSONObject("appStatus").put("maintenance", true).put("message", "Down for maintenance");
        int from = server.calls().size();
        host.launch();
        // A condition that is never true just runs the app for three seconds.
        host.runUntil(() -> false, 3000);
        assertTrue(AppHost.showsText("Down for maintenance"));
        assertTrue(AppHost.showsText(text(R.string.Close)));
        // No GetAppURL call means start-up stopped at the AppStatus step.
        assertFalse(callsSince(from).contains("/api/General/GetAppURL"));

        server.settings.getJSONObject("appStatus").put("maintenance", false).put("forceUpdate", "1").put("message", "Please update");
        GeneralHelper.isAppStatusAlertShown = false;
        AppHost again = new AppHost();
        again.launch();
        again.runUntil(() -> false, 3000);
        assertTrue(AppHost.showsText("Please update"));
        // Forced update (forceUpdate "1") offers no Skip, unlike the optional "2" in
        // optionalUpdateGoesOnAfterSkip.
        assertFalse(AppHost.showsText(text(R.string.Skip)));
        assertFalse(callsSince(from).contains("/api/General/GetAppURL"));
    }

    @Test
    public void aBlockedMemberGetsTheAlertAndStopsAtAfterLogin() throws Exception {
        signUpFromLanding();
        server.settings.getJSONObject("appStatus").put("blocked", true);
        GeneralHelper.isAppStatusAlertShown = false;

        AppHost restart = new AppHost();
        restart.launch();
        // Waits until AfterLogin is the latest logged call, so nothing was requested after it.
        assertTrue(restart.runUntil(() -> server.calls().get(server.calls().size() - 1).equals("/api/Account/AfterLogin"), 20000));
        // Runs two more seconds so the alert shows and any later navigation would have happened.
        restart.runUntil(() -> false, 2000);
        assertTrue(AppHost.showsText(text(R.string.DataLoader_Retry_Busy)));
        assertTrue(restart.current() instanceof SplashActivity);
    }

    @Test
    public void optionalUpdateGoesOnAfterSkip() throws Exception {
        server.settings.getJSONObject("appStatus").put("forceUpdate", "2").put("message", "A new version is out");
        host.launch();
        host.runUntil(() -> false, 3000);
        assertTrue(AppHost.showsText("A new version is out"));
        assertTrue(AppHost.click(text(R.string.Skip)));
        assertTrue(host.runUntilShown(LandingActivity.class, 20000));
    }

    @Test
    public void failedStepShowsRetryAndRetryRepeatsThatStep() throws Exception {
        // Every GetCulture call now throws on the server, so the third start-up step fails.
        server.route("/api/General/GetCulture", false, c -> { throw new IllegalStateException("down"); });
        int from = server.calls().size();
        host.launch();
        // showsText can throw while windows change; that is counted as not shown yet.
        assertTrue(host.runUntil(() -> { try { return AppHost.showsText(text(R.string.Retry)); } catch (Exception e) { return false; } }, 20000));
        server.route("/api/General/GetCulture", false, c -> StubServer.reply(true, "", new JSONObject().put("culture", "en")));
        assertTrue(AppHost.click(text(R.string.Retry)));
        assertTrue(host.runUntilShown(LandingActivity.class, 20000));
        List<String> calls = callsSince(from);
        // GetCulture twice (the failure and the retry) but AppStatus once: Retry repeats only the
        // step that failed.
        assertEquals(2, calls.stream().filter("/api/General/GetCulture"::equals).count());
        assertEquals(1, calls.stream().filter("/api/General/AppStatus"::equals).count());
    }

    @Test
    public void autoLoginOpensProfileForAFreshSignUpAndTheMainScreenOnceTheProfileIsDone() throws Exception {
        signUpFromLanding();

        AppHost restart = new AppHost();
        int from = server.calls().size();
        restart.launch();
        assertTrue(restart.runUntilShown(SelfProfileActivity.class, 20000));
        assertTrue(callsSince(from).contains("/api/Account/AfterLogin"));

        // Filling in the location finishes the profile, so the third launch goes to the main
        // screen instead of the profile.
        new MemberRequest(AppHost.app()).updateMemberDetail(new String[][]{{"location", "1"}});
        restart.runUntil(() -> false, 2000);

        AppHost third = new AppHost();
        third.launch();
        assertTrue(third.runUntilShown(MainContentActivity.class, 20000));
    }

    @Test
    public void autoLoginWithAnExpiredAccessTokenRefreshesItAndGoesOn() throws Exception {
        String email = signUpFromLanding();
        String before = TokenHelper.Selected_TokenInfo.mAccessToken;
        // The server now treats this member's access token as expired, so auto-login has to
        // refresh it through /api/Login.
        server.accounts.expire(email);

        AppHost restart = new AppHost();
        int from = server.calls().size();
        restart.launch();
        assertTrue(restart.runUntilShown(SelfProfileActivity.class, 20000));
        assertTrue(callsSince(from).contains("/api/Login"));
        assertFalse(before.equals(TokenHelper.Selected_TokenInfo.mAccessToken));
    }

    @Test
    public void autoLoginWithARevokedTokenEndsOnLanding() throws Exception {
        String email = signUpFromLanding();
        server.accounts.revoke(email);

        AppHost restart = new AppHost();
        restart.launch();
        assertTrue(restart.runUntilShown(LandingActivity.class, 20000));
        // A revoked token is cleared, not kept for the next launch.
        assertTrue(TokenHelper.Selected_TokenInfo == null);
    }

    @Test
    public void launchFromAPushLogsTheOpenAndSetsItsFlag() throws Exception {
        String email = signUpFromLanding();
        AppGlobal.isChatNotificationReceived = false;

        // The app's own launch intent with a notificationType extra stands for opening the app
        // from a chat push.
        Intent push = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        push.putExtra("notificationType", "Chat");
        // The server records a push-open report as the member's pkey, a colon and the notification
        // type.
        String expected = server.accounts.member(email).pkey + ":Chat";
        AppHost pushed = new AppHost();
        pushed.start(push);
        assertTrue(pushed.runUntil(() -> server.general.reports.contains(expected), 10000));
        assertTrue(AppGlobal.isChatNotificationReceived);
        assertTrue(pushed.runUntilShown(SelfProfileActivity.class, 20000));
    }

    @Test
    public void comingBackFromTheBackgroundCallsReOpenOnce() throws Exception {
        signUpFromLanding();
        Activity profile = host.current();
        // Lets the sign-up's calls settle before counting, so they do not count as a ReOpen.
        host.runUntil(() -> false, 1000);
        int from = server.calls().size();

        // Pausing and stopping, then restarting and resuming, the same activity acts as a trip to
        // the background and back.
        host.controller(profile).pause().stop();
        host.controller(profile).restart().start().resume();
        host.runUntil(() -> false, 2000);
        assertEquals(1, callsSince(from).stream().filter("/api/General/ReOpen"::equals).count());

        // Opening another screen inside the app is not a return from the background, so the ReOpen
        // count stays at one.
        host.start(new Intent(profile, TermsActivity.class));
        host.runUntil(() -> false, 2000);
        assertEquals(1, callsSince(from).stream().filter("/api/General/ReOpen"::equals).count());
    }
}
