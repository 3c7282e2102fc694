/*
 * Exercises the account flows against one stub server that all tests share: e-mail login, sign-up,
 * password reset by mailed link, Facebook, LINE and Apple logins, SMS login, the terms and about
 * links, log-out, a refused token, and push token registration. Before each test, and again inside
 * tests that log in twice, the saved token is cleared so the app starts as on a device where
 * nobody is logged in. Most flows begin with landing(), which builds a fresh host and launches
 * until the landing screen shows. The steps tap views by id on the screen in front and wait by
 * polling, and outcomes are checked both on screen and in the server's member records or its call
 * log.
 */
package com.evmemex.app.content.activity.main;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.evmemex.app.Members;
import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.AppleLoginDialog;
import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.activity.memberprofile.SelfProfileActivity;
import com.evmemex.app.content.activity.sms.SmsCodeActivity;
import com.evmemex.app.content.activity.sms.SmsPhoneActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.setting.SettingActivity;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.framework.gcm.PlayServiceHelper;
import com.evmemex.launcher.AppHost;
import com.evmemex.server.Accounts;
import com.evmemex.server.StubServer;
import com.facebook.FacebookActivity;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Started once per class; some tests change its settings, such as the Apple user, for the
     * flows that follow.
     */
    static StubServer server;
    /**
     * Replaced by landing() and by the tests that need a fresh launch.
     */
    AppHost host = new AppHost();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    /** No saved token, as on a device where nobody is logged in. */
    @Before
    public void loggedOut() {
        // Also called mid-test to log out between two flows.
        TokenHelper.ClearSavedToken(AppHost.app());
    }

    private static String text(int id) {
        return AppHost.app().getString(id);
    }

    private static String newEmail() {
        // Eight hex characters from a random UUID give an address not yet registered on the shared
        // server.
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    private void landing() throws Exception {
        // A new host per launch, so current() and the screen list reflect only this launch.
        host = new AppHost();
        host.launch();
        assertTrue(host.runUntilShown(LandingActivity.class, 20000));
    }

    private void type(int id, String value) {
        ((EditText) host.current().findViewById(id)).setText(value);
    }

    private void tap(int id) {
        host.current().findViewById(id).performClick();
    }

    private boolean waitForText(String text) throws Exception {
        // A failing lookup counts as not shown yet, and the wait lasts up to 10 s.
        return host.runUntil(() -> { try { return AppHost.showsText(text); } catch (Exception e) { return false; } }, 10000);
    }

    /** The text field of the alert in front (the app's prompts for an e-mail or a password). */
    private static EditText promptField() throws Exception {
        // The last window is the alert in front; its first shown text field is the prompt.
        List<View> windows = AppHost.windows();
        return (EditText) find(windows.get(windows.size() - 1), v -> v instanceof EditText);
    }

    private static View find(View v, java.util.function.Predicate<View> which) {
        // Depth-first in child order. A view that matches but is not shown is passed over, and its
        // children are still searched.
        if (which.test(v) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View e = find(((ViewGroup) v).getChildAt(i), which);
                if (e != null) return e;
            }
        }
        return null;
    }

    /**
     * Leaves the result to the caller, which awaits an error alert or the next screen.
     */
    private void loginWithEmail(String email, String password) throws Exception {
        landing();
        tap(R.id.btnLogin);
        assertTrue(host.runUntilShown(LoginActivity.class, 5000));
        type(R.id.etEmail, email);
        type(R.id.etPassword, password);
        tap(R.id.btnLogin);
    }

    /**
     * A wrong password shows the server's message; the right one opens the main screen, and a
     * member with an unfinished profile lands on their own profile.
     */
    @Test
    public void emailLoginOpensMainOrOwnProfileAndShowsTheServersMessageForAWrongPassword() throws Exception {
        Accounts.Member done = Members.create(server, "Ada", "female");
        // Only the name is filled and the remaining fields are empty, which the test expects to
        // count as an unfinished profile.
        Accounts.Member unfinished = server.accounts.create(newEmail(), Members.PASSWORD, "Bob", "", "", "");

        loginWithEmail(done.email, "wrong-password");
        assertTrue(waitForText("The user name or password is incorrect."));
        assertTrue(AppHost.click(text(R.string.Confirm)));
        // Retried on the same login screen after the alert is confirmed, with no new launch.
        type(R.id.etPassword, Members.PASSWORD);
        tap(R.id.btnLogin);
        assertTrue(host.runUntilShown(MainContentActivity.class, 20000));

        loggedOut();
        loginWithEmail(unfinished.email, Members.PASSWORD);
        assertTrue(host.runUntilShown(SelfProfileActivity.class, 20000));
        assertEquals(unfinished.pkey, host.current().getIntent().getStringExtra("userKey"));
    }

    /**
     * The same form is filled twice: first with a taken address, which must be refused, then with
     * a new one, which must open the own profile in sign-up mode.
     */
    @Test
    public void signUpFormOpensOwnProfileInSignUpModeAndRefusesATakenEmail() throws Exception {
        Accounts.Member taken = Members.create(server, "Cleo", "female");
        String email = newEmail();
        for (String address : new String[]{taken.email, email}) {
            landing();
            tap(R.id.btnSignup);
            assertTrue(host.runUntilShown(SignupActivity.class, 5000));
            type(R.id.etEmail, address);
            type(R.id.etPassword, Members.PASSWORD);
            type(R.id.etName, "Dora");
            tap(R.id.rbFemale);
            tap(R.id.tvBirthday);
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // The month is zero-based, so (1995, 3, 1) means April 1st and is stored as
            // "1995-04-01".
            picker.updateDate(1995, 3, 1);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the main looper so the date picker's result reaches the form before sign-up is
            // tapped.
            shadowOf(Looper.getMainLooper()).idle();
            tap(R.id.btnSignup);
            if (address.equals(taken.email)) {
                assertTrue(waitForText("Email is already registered"));
                assertTrue(host.current() instanceof SignupActivity);
            }
        }
        assertTrue(host.runUntilShown(SelfProfileActivity.class, 20000));
        assertTrue(host.current().getIntent().getBooleanExtra("signup", false));
        assertEquals("Dora", server.accounts.member(email).name);
        assertEquals("1995-04-01", server.accounts.member(email).birthday);
    }

    /**
     * A malformed address is refused on the field; a real one gets a mailed link that asks for a
     * new password and logs in, and that password then works for e-mail login.
     */
    @Test
    public void forgotPasswordMailsALinkWhoseNewPasswordThenLogsIn() throws Exception {
        Accounts.Member member = Members.create(server, "Edda", "female");
        landing();
        tap(R.id.tvForgotPassword);
        assertTrue(host.runUntilShown(ForgotPasswordActivity.class, 5000));
        type(R.id.etEmail, "not-an-address");
        tap(R.id.btnSend);
        assertEquals(text(R.string.base_string_invalid_email), ((EditText) host.current().findViewById(R.id.etEmail)).getError().toString());
        type(R.id.etEmail, member.email);
        tap(R.id.btnSend);
        assertTrue(waitForText("A link to reset your password has been sent to " + member.email));
        assertTrue(AppHost.click(text(R.string.Confirm)));
        assertTrue(host.runUntilShown(LandingActivity.class, 5000));

        // Keeps only the last "http…" word of the last mail sent to the member, which is the reset
        // link.
        String link = server.accountRoutes.lastSentTo(member.email).replaceAll(".* (http\\S+)$", "$1");
        // The app's launch intent carrying the link as data opens the app as the link would.
        Intent open = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName()).setData(Uri.parse(link));
        host = new AppHost();
        host.start(open);
        assertTrue(waitForText(text(R.string.DeepLink_ResetPassword_Title)));
        promptField().setText("newpass99");
        assertTrue(AppHost.click(text(R.string.Confirm)));
        assertTrue(waitForText("Your password has been changed."));
        assertTrue(AppHost.click(text(R.string.Confirm)));
        assertTrue(host.runUntilShown(MainContentActivity.class, 20000));

        loggedOut();
        loginWithEmail(member.email, "newpass99");
        assertTrue(host.runUntilShown(MainContentActivity.class, 20000));
    }

    /**
     * Facebook, LINE and Apple logins each go through the same external-login path; the results
     * depend on whether the identity is new and whether an e-mail comes with it.
     */
    @Test
    public void facebookLineAndAppleLogInThroughExternalLogin() throws Exception {
        // Facebook: a new identity with an e-mail becomes a new member who fills in the profile; next time the main screen
        FacebookActivity.localUserId = UUID.randomUUID().toString();
        // Static fields of the Facebook login screen decide which identity it hands back.
        FacebookActivity.localUserEmail = newEmail();
        landing();
        tap(R.id.btnFacebook);
        assertTrue(host.runUntilShown(SelfProfileActivity.class, 20000));
        Accounts.Member fb = server.accounts.member(FacebookActivity.localUserEmail);
        // Filling the missing profile fields on the server is what sends the second Facebook login
        // to the main screen instead of the profile.
        fb.gender = "male";
        fb.birthday = "1990-01-01";
        fb.location = "1";
        loggedOut();
        landing();
        tap(R.id.btnFacebook);
        assertTrue(host.runUntilShown(MainContentActivity.class, 20000));

        // LINE shares no e-mail: the app asks for one
        LineAuthenticationActivity.localUserId = UUID.randomUUID().toString();
        String lineEmail = newEmail();
        loggedOut();
        landing();
        tap(R.id.btnLine);
        assertTrue(waitForText(text(R.string.LandingActivity_FacebookReg_MissingEmail_Title)));
        promptField().setText(lineEmail);
        assertTrue(AppHost.click(text(R.string.LandingActivity_FacebookReg_Confirm)));
        assertTrue(host.runUntilShown(SelfProfileActivity.class, 20000));
        assertEquals("Local LINE User", server.accounts.member(lineEmail).name);

        // Apple with the e-mail of a member who has not joined it: refused, the app tells so
        JSONObject apple = server.settings.getJSONObject("accounts").getJSONObject("appleUser");
        // The Apple identity is new, but its e-mail already belongs to the Facebook member.
        apple.put("id", UUID.randomUUID().toString()).put("email", fb.email);
        loggedOut();
        landing();
        tap(R.id.btnApple);
        assertTrue(host.runUntilShown(AppleLoginDialog.class, 5000));
        assertNotNull(AppHost.followRedirect(host.current().findViewById(R.id.wvApple)));
        assertTrue(waitForText(text(R.string.LandingActivity_FacebookReg_EmailExist_Title)));
        assertTrue(AppHost.click(text(R.string.LandingActivity_FacebookReg_Cancel)));
        // Runs the app for 500 ms with no condition, so a late screen change would show up before
        // the check.
        host.runUntil(() -> false, 500);
        assertTrue(host.current() instanceof LandingActivity);

        // Apple with a new e-mail: a new member
        apple.put("email", newEmail());
        // Same landing screen, since the refusal left it in front.
        tap(R.id.btnApple);
        assertTrue(host.runUntilShown(AppleLoginDialog.class, 5000));
        AppHost.followRedirect(host.current().findViewById(R.id.wvApple));
        assertTrue(host.runUntilShown(SelfProfileActivity.class, 20000));
        assertNotNull(server.accounts.member(apple.getString("email")));
    }

    /**
     * An Apple login without an e-mail asks for one, rejects a malformed one, and makes a new
     * member from a valid one.
     */
    @Test
    public void appleWithoutAnEmailAsksForOneRefusesAMalformedOneAndMakesANewMember() throws Exception {
        server.settings.getJSONObject("accounts").getJSONObject("appleUser").put("id", UUID.randomUUID().toString()).put("email", "");
        String email = newEmail();
        landing();
        tap(R.id.btnApple);
        assertTrue(host.runUntilShown(AppleLoginDialog.class, 5000));
        AppHost.followRedirect(host.current().findViewById(R.id.wvApple));
        assertTrue(waitForText(text(R.string.LandingActivity_FacebookReg_MissingEmail_Title)));
        EditText field = promptField();
        field.setText("not-an-address");
        assertTrue(AppHost.click(text(R.string.LandingActivity_FacebookReg_Confirm)));
        assertTrue(waitForText(text(R.string.base_string_invalid_email)));
        // Confirming the error alert; the test then writes into the same prompt field it found
        // earlier.
        assertTrue(AppHost.click(text(R.string.LandingActivity_FacebookReg_Confirm)));
        field.setText(email);
        assertTrue(AppHost.click(text(R.string.LandingActivity_FacebookReg_Confirm)));
        assertTrue(host.runUntilShown(SelfProfileActivity.class, 20000));
        assertEquals(server.accounts.member(email).pkey, host.current().getIntent().getStringExtra("userKey"));
    }

    @Test
    public void smsLoginRefusesAWrongCodeAndLogsInWithTheCodeSent() throws Exception {
        Accounts.Member member = Members.create(server, "Fay", "female");
        // 90000000 plus less than 9999999 gives an 8-digit number from 90000000 to 99999998, so
        // each run uses an unused phone.
        String phone = String.valueOf(90000000 + (int) (Math.random() * 9999999));
        // A member is found by the phone stored with the "+852 " prefix, the form the app sends.
        member.profile.put("verifiedPhone", "+852 " + phone);

        landing();
        tap(R.id.btnSms);
        assertTrue(host.runUntilShown(SmsPhoneActivity.class, 10000));
        type(R.id.etPhone, phone);
        tap(R.id.btnSend);
        assertTrue(host.runUntilShown(SmsCodeActivity.class, 10000));
        type(R.id.etCode, "000000");
        tap(R.id.btnVerify);
        assertTrue(waitForText("The code is not correct."));
        assertTrue(AppHost.click(text(R.string.Confirm)));

        // The real code is read back from the server's record for that number.
        type(R.id.etCode, server.accountRoutes.lastCodeSentTo("+852 " + phone));
        tap(R.id.btnVerify);
        assertTrue(waitForText(text(R.string.sms_code_verify_success_title)));
        assertTrue(AppHost.click(text(R.string.Confirm)));
        assertTrue(host.runUntilShown(MainContentActivity.class, 20000));
        assertEquals(member.pkey, AppGlobal.LoginUserPkey);
    }

    /**
     * Leaving the phone screen while the code request is in flight must land on the landing
     * screen, not on the code screen.
     */
    @Test
    public void leavingTheSmsScreenWhileTheCodeIsSentReturnsToLanding() throws Exception {
        landing();
        tap(R.id.btnSms);
        assertTrue(host.runUntilShown(SmsPhoneActivity.class, 10000));
        Activity phoneScreen = host.current();
        // The call log is read only from this point on, so requests made by earlier tests do not
        // count.
        int from = server.calls().size();
        type(R.id.etPhone, "91234567");
        tap(R.id.btnSend);
        // Left before the answer comes back.
        phoneScreen.finish();
        host.controller(phoneScreen).pause().stop().destroy();
        assertTrue(host.runUntil(() -> server.calls().subList(from, server.calls().size()).contains("/api/PhoneVerification/SendSms"), 10000));
        // Gives the late answer 1.5 s to arrive and be handled before the landing screen is
        // checked.
        host.runUntil(() -> false, 1500);
        assertTrue(host.runUntilShown(LandingActivity.class, 5000));
    }

    @Test
    public void termsAndAboutOpenFromLandingAndBackReturnsToIt() throws Exception {
        landing();
        for (int link : new int[]{R.id.tvTerms, R.id.tvAboutUs}) {
            tap(link);
            assertTrue(host.runUntil(() -> !(host.current() instanceof LandingActivity), 5000));
            // Back is sent as a key press to the screen in front.
            host.current().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(host.runUntilShown(LandingActivity.class, 5000));
        }
    }

    /**
     * Log-out must call LogOff and skip CheckAutoLogin; a token the server revokes must also drop
     * the saved token and lead back to the landing screen.
     */
    @Test
    public void logoutAndARefusedTokenBothStartAgainWithoutAutoLogin() throws Exception {
        Accounts.Member member = Members.create(server, "Gwen", "female");
        Members.loginToMain(host, member);
        host.current().findViewById(R.id.tvSetting).performClick();
        assertTrue(host.runUntilShown(SettingActivity.class, 5000));
        host.current().findViewById(R.id.rowLogout).performClick();
        // Counted after the settings row is tapped and before the alert is confirmed, so the calls
        // checked are those made by the log-out itself.
        int from = server.calls().size();
        // Only the first five characters of the log-out message are matched.
        assertTrue(waitForText(text(R.string.Alert_Message_Logout).substring(0, 5)));
        List<View> windows = AppHost.windows();
        assertTrue(find(windows.get(windows.size() - 1), v -> v instanceof Button && text(R.string.logout).contentEquals(((Button) v).getText())).performClick());
        assertTrue(host.runUntilShown(LandingActivity.class, 20000));
        List<String> calls = server.calls().subList(from, server.calls().size());
        assertTrue(calls.contains("/api/Account/LogOff"));
        assertFalse(calls.contains("/api/Account/CheckAutoLogin"));
        assertTrue(TokenHelper.Selected_TokenInfo == null);

        Members.loginToMain(host = new AppHost(), member);
        // The revoke comes after login; stopping and restarting the main screen is expected to
        // make the app find the token refused.
        server.accounts.revoke(member.email);
        Activity main = host.current();
        host.controller(main).pause().stop();
        host.controller(main).restart().start().resume();
        assertTrue(host.runUntilShown(LandingActivity.class, 20000));
        assertTrue(TokenHelper.Selected_TokenInfo == null);
    }

    @Test
    public void theStartSendsThePushTokenThroughDeviceRequest() throws Exception {
        // The token is read from the app's helper so the test can look for that same value on the
        // server.
        String token = PlayServiceHelper.loadGCMRegistrationID(AppHost.app());
        assertNotNull(token);
        landing();
        // A plain launch to the landing screen must register the device under this token on the
        // server.
        assertTrue(host.runUntil(() -> server.accounts.devices.containsKey(token), 5000));
    }
}
