/*
 * Robolectric tests drive the app's payment screens against a local stub server, moving between
 * screens by clicks and polling with host.runUntil up to a timeout. Each test creates its own
 * member, queues pop-ups on the server's daily promote and logs in. It then checks which screens
 * open and which messages appear, and inspects the calls, orders and sent messages the server
 * recorded. The static PaidBilling.paid flag decides whether a billing flow reports a purchase,
 * and it is reset after every test. The static dialog queue is cleared before every test.
 */
package com.evmemex.app.content.activity.payment;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.PaidBilling;
import com.evmemex.app.Members;
import com.evmemex.app.R;
import com.evmemex.app.content.activity.Coupon.CouponActivity;
import com.evmemex.app.content.activity.GiveScoreActivity;
import com.evmemex.app.content.activity.Coupon.CouponPopupActivity;
import com.evmemex.app.content.activity.Dialog.BecomeFreeTrialVIPPopupActivity;
import com.evmemex.app.content.activity.Dialog.DialogHelper;
import com.evmemex.app.content.activity.Dialog.TrialBecomeVipPopupActivity;
import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.activity.payment.PaymentMethod.PaymentMethodActivity;
import com.evmemex.app.content.setting.OtherSettingActivity;
import com.evmemex.app.content.setting.SettingActivity;
import com.evmemex.launcher.AppHost;
import com.evmemex.server.Accounts;
import com.evmemex.server.PaymentRoutes;
import com.evmemex.server.StubServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.evmemex.launcher.AppHost.click;
import static com.evmemex.launcher.AppHost.showsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The billing package has to be instrumented as well as listed in shadows, or Robolectric would
 * run the real billing classes instead of PaidBilling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaidBilling.class, instrumentedPackages = "com.android.billingclient.api")
public class PaymentTest {

    /**
     * Static, so one server serves every test in the class and its accounts and payment state pile
     * up; each test therefore creates a member under a name no other test here uses.
     */
    static StubServer server;
    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh AppHost while
     * sharing the server.
     */
    AppHost host = new AppHost();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @Before
    public void emptyQueue() {
        DialogHelper.sHelper = null; // the pop-up queue outlives a test's application
    }

    @After
    public void unpaid() {
        // Runs even when a test fails, so a paid purchase set in one test never makes a later
        // test's Play flow report paid.
        PaidBilling.paid = false;
    }

    /**
     * Expected texts are read from the app's string resources with the same format arguments, so
     * assertions follow the resources instead of copies of them.
     */
    private String text(int id, Object... args) {
        return AppHost.app().getString(id, args);
    }

    private boolean shows(String text, long ms) throws Exception {
        // An exception from showsText counts as not shown yet, so polling goes on until the
        // timeout instead of failing on the first attempt.
        return host.runUntil(() -> { try { return showsText(text); } catch (Exception e) { return false; } }, ms);
    }

    /** Waits until a finished screen is ended by the host (its result goes to the screen below) and answers that screen. */
    private Activity back(Activity done) throws Exception {
        // Fails the test if the screen is not destroyed within five seconds; afterwards current()
        // is the screen underneath.
        assertTrue(host.runUntil(done::isDestroyed, 5000));
        return host.current();
    }

    private static void tapRow(Activity screen, int list, int position, int view) {
        RecyclerView rv = screen.findViewById(list);
        // The row at the given position must already be bound by the RecyclerView, because
        // findViewHolderForAdapterPosition gives no holder for rows that are not laid out.
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(view).performClick();
    }

    /** Logs in through the app's screens; pop-ups of the daily promote may open over the main screen. */
    private void login(Accounts.Member m) throws Exception {
        Members.login(host, m);
        // Only screens opened after this index are searched, so a main screen that existed before
        // login cannot satisfy the wait.
        int from = host.screens.size();
        assertTrue(host.runUntil(() -> host.screens.subList(from, host.screens.size()).stream().anyMatch(c -> c.get() instanceof MainContentActivity), 20000));
    }

    /** A member the server offers the given pop-ups with the daily promote, logged in. */
    private Accounts.Member loginWithPromote(String name, String... popups) throws Exception {
        Accounts.Member m = Members.create(server, name, "female");
        // Pop-up names are queued on the server for this member in the order given, before login,
        // so the promote that login triggers already includes them.
        for (String p : popups) server.payments.promote(m, p);
        login(m);
        return m;
    }

    @Test
    public void planScreenListsPlansAndBuyingEndsUnpaidAndRestoreFindsNothing() throws Exception {
        loginWithPromote("Pia", "becomeVip");
        assertTrue(host.runUntilShown(PaymentPlanActivity.class, 10000));
        Activity plans = host.current();
        assertTrue(shows("HK$ 128/month", 10000));
        assertTrue(showsText("HK$ 768 in total"));
        // The plan list holds exactly three rows; the price strings above are waited for first
        // because the plans load after the screen opens.
        assertEquals(3, ((RecyclerView) plans.findViewById(R.id.payment_plan_recycler_view)).getAdapter().getItemCount());

        // the plan, then Google Play in the method pop-up: the Play stand-in reports no purchase
        tapRow(plans, R.id.payment_plan_recycler_view, 0, R.id.cellContainer);
        assertTrue(host.runUntilShown(PaymentMethodActivity.class, 5000));
        assertTrue(showsText(text(R.string.paymentmethod_googleplay)));
        Activity methods = host.current();
        tapRow(methods, R.id.payment_method_recycler_view, 0, R.id.paymentMethodContainer);
        // The method pop-up must be gone before the status message is checked, because its result
        // is delivered to the plan screen.
        back(methods);
        assertTrue(shows(text(R.string.status_UserCancelled), 10000));
        // An unpaid result makes the app cancel its pre-checkout; the empty reservedOrders shows
        // the server released the order it had reserved.
        assertTrue(host.runUntil(() -> server.calls().contains("/api/GooglePlay/CancelPreCheckOut"), 5000));
        assertTrue(server.payments.reservedOrders.isEmpty());
        assertTrue(click(text(R.string.Confirm)));

        // Google Play answers paid (test shadow): the server's verification refuses, and that is shown
        PaidBilling.paid = true;
        tapRow(plans, R.id.payment_plan_recycler_view, 0, R.id.cellContainer);
        assertTrue(host.runUntilShown(PaymentMethodActivity.class, 5000));
        methods = host.current();
        tapRow(methods, R.id.payment_method_recycler_view, 0, R.id.paymentMethodContainer);
        back(methods);
        // The refusal text is read from the server's data, so the assertion matches whatever the
        // verification route answers.
        assertTrue(shows(server.payments.data.getString("verifyRefusal"), 10000));
        assertTrue(click(text(R.string.Confirm)));
        // A refused purchase leaves the plan screen open, which is why the restore button can
        // still be clicked on it.
        assertFalse(plans.isFinishing());

        plans.findViewById(R.id.btnRestore).performClick();
        assertTrue(shows(text(R.string.status_RestoreNoPurchasedItem), 5000));
    }

    @Test
    public void paymentRecordsAreTheMembersOwnAndAutoRenewCanBeCancelled() throws Exception {
        Accounts.Member m = loginWithPromote("Rita");
        host.current().findViewById(R.id.tvSetting).performClick();
        assertTrue(host.runUntilShown(SettingActivity.class, 5000));
        host.current().findViewById(R.id.rowOthers).performClick();
        assertTrue(host.runUntilShown(OtherSettingActivity.class, 5000));
        Activity others = host.current();
        // The records row is only meaningful once loading has ended; checking earlier could see
        // GONE from before the load.
        assertTrue(host.runUntil(() -> others.findViewById(R.id.loadingView).getVisibility() == View.GONE, 10000));
        assertEquals(View.GONE, others.findViewById(R.id.rowVIPRecords).getVisibility());
        others.finish();
        // Finishing the screen and waiting brings back the settings screen, so the next click
        // opens a fresh screen that loads the records again.
        back(others);

        // The record is added only after the first visit, so the row's visibility follows the
        // server data: hidden with no records, shown with one.
        server.payments.addRecord(m, new PaymentRoutes.Record("P1", "googleplay", "HK$", "474", "2026-11-02", "com.evmemex.app.vip.3m", true));
        host.current().findViewById(R.id.rowOthers).performClick();
        assertTrue(host.runUntilShown(OtherSettingActivity.class, 5000));
        Activity others2 = host.current();
        assertTrue(host.runUntil(() -> others2.findViewById(R.id.rowVIPRecords).getVisibility() == View.VISIBLE, 10000));
        others2.findViewById(R.id.rowVIPRecords).performClick();
        assertTrue(host.runUntilShown(PaymentRecordListActivity.class, 5000));
        assertTrue(shows("HK$474", 10000));
        assertTrue(showsText("2026-11-02"));

        // the link in the auto-renew notice cancels it on the server
        RecyclerView list = host.current().findViewById(R.id.payment_record_recycler_view);
        // The notice sits in the row at adapter position 1. Calling the first ClickableSpan's
        // onClick directly follows the link without locating it on screen.
        TextView notice = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvOther);
        ((Spanned) notice.getText()).getSpans(0, notice.length(), ClickableSpan.class)[0].onClick(notice);
        assertTrue(shows(server.payments.data.getString("cancelRecurringDone"), 10000));
        assertTrue(click(text(R.string.Confirm)));
        assertTrue(shows("Auto-renew was cancelled on", 10000));
    }

    @Test
    public void trialPopUpsFromTheQueueEndUnpaidByStripeAndByPlay() throws Exception {
        loginWithPromote("Tess", "trialBecomeVipStripe", "freeTrialVip");
        // The two queued pop-ups appear one at a time, in queue order; the second appears only
        // after the first closes.
        assertTrue(host.runUntilShown(TrialBecomeVipPopupActivity.class, 10000));
        Activity trial = host.current();
        assertTrue(showsText("Upgrade your trial"));
        trial.findViewById(R.id.btnSubmit).performClick();
        assertTrue(shows(server.payments.data.getString("stripeRefusal"), 10000));
        assertTrue(click(text(R.string.Confirm)));
        trial.findViewById(R.id.ivClose).performClick();
        // Closing the first pop-up and waiting for its destruction lets the queue open the next
        // one.
        back(trial);

        assertTrue(host.runUntilShown(BecomeFreeTrialVIPPopupActivity.class, 10000));
        Activity free = host.current();
        assertTrue(showsText("No charge during the trial."));
        free.findViewById(R.id.btnSubmit).performClick();
        assertTrue(shows(text(R.string.status_UserCancelled), 10000));
        assertTrue(click(text(R.string.Confirm)));
        // With paid false the Play flow ends as a user cancel, and the pop-up stays open.
        assertFalse(free.isFinishing());
    }

    @Test
    public void couponFromThePlanBannerIsSentByEmailThenSmsAndEmptyFieldsAreRefused() throws Exception {
        Accounts.Member m = loginWithPromote("Cleo", "becomeVip");
        assertTrue(host.runUntilShown(PaymentPlanActivity.class, 10000));
        Activity plans = host.current();
        // The banner becomes visible only after the plan data arrives, so the test waits before
        // clicking it.
        assertTrue(host.runUntil(() -> plans.findViewById(R.id.ivBanner).getVisibility() == View.VISIBLE, 10000));
        plans.findViewById(R.id.ivBanner).performClick();
        assertTrue(host.runUntilShown(CouponPopupActivity.class, 5000));
        assertTrue(showsText("HK$ 50"));
        host.current().findViewById(R.id.btnSubmit).performClick();
        assertTrue(host.runUntilShown(CouponActivity.class, 10000));
        Activity form = host.current();
        assertTrue(showsText(server.payments.data.getJSONObject("coupon").getString("content")));

        EditText email = form.findViewById(R.id.etEmail);
        // A single space counts as a missing address, as the refusal that follows shows.
        email.setText(" ");
        form.findViewById(R.id.btnSubmit).performClick();
        assertTrue(shows(text(R.string.coupon_email_missing), 5000));
        assertTrue(click(text(R.string.Confirm)));
        email.setText(m.email);
        form.findViewById(R.id.btnSubmit).performClick();
        assertTrue(shows("Your coupon code has been sent to " + m.email, 10000));
        assertTrue(click(text(R.string.Confirm)));

        // once sent by e-mail, the server's form asks for a phone number
        assertEquals(View.VISIBLE, form.findViewById(R.id.phoneContainer).getVisibility());
        form.findViewById(R.id.btnSubmit).performClick();
        assertTrue(shows(text(R.string.coupon_phone_missing), 5000));
        assertTrue(click(text(R.string.Confirm)));
        ((EditText) form.findViewById(R.id.etPhone)).setText("91234567");
        form.findViewById(R.id.btnSubmit).performClick();
        assertTrue(shows("Your coupon code has been sent by SMS to +852 91234567", 10000));
    }

    @Test
    public void dailyPopUpsShowOneAfterAnotherAndNotAgainWithinTheirInterval() throws Exception {
        loginWithPromote("Dora", "freeTrialVipStripe", "becomeVip");
        assertTrue(host.runUntilShown(BecomeFreeTrialVIPPopupActivity.class, 10000));
        Activity free = host.current();
        // While the first pop-up is up, the plan screen queued after it has not been opened yet.
        assertFalse(host.screens.stream().anyMatch(c -> c.get() instanceof PaymentPlanActivity));
        // the card trial goes by SMS
        free.findViewById(R.id.btnSubmit).performClick();
        assertTrue(host.runUntilShown(CouponActivity.class, 5000));
        Activity form = host.current();
        ((EditText) form.findViewById(R.id.etPhone)).setText("61234567");
        form.findViewById(R.id.btnSubmit).performClick();
        assertTrue(shows("Your free-trial link has been sent by SMS to +852 61234567", 10000));
        assertTrue(click(text(R.string.Confirm)));
        form.findViewById(R.id.layout_close).performClick();
        // The form is above the pop-up, so it is closed first; then the pop-up is closed, letting
        // the queued plan screen open.
        back(form);
        free.findViewById(R.id.ivClose).performClick();
        back(free);
        assertTrue(host.runUntilShown(PaymentPlanActivity.class, 10000));
        Activity plans = host.current();
        plans.finish();
        back(plans);

        // the app started again logs the member in: the free-trial pop-up is within its interval, the plan
        // screen (interval 0) comes again
        int from = host.screens.size();
        // Relaunching logs the member in again, which starts the daily promote over.
        host.launch();
        // Requiring the plan screen's controller index to be at least from excludes the plan
        // screen opened before the relaunch.
        assertTrue(host.runUntil(() -> host.current() instanceof PaymentPlanActivity && host.screens.indexOf(host.controller(host.current())) >= from, 20000));
        // Among screens opened since the relaunch, no free-trial pop-up appears.
        assertFalse(host.screens.subList(from, host.screens.size()).stream().anyMatch(c -> c.get() instanceof BecomeFreeTrialVIPPopupActivity));
    }

    @Test
    public void rateTheAppRewardShowsTheCodeThenSavesTheGooglePlayName() throws Exception {
        Accounts.Member m = loginWithPromote("Gina", "giveScoreCode", "giveScoreComment");
        assertTrue(host.runUntilShown(GiveScoreActivity.class, 10000));
        Activity code = host.current();
        // The code shown is the label followed by "R" and the member's pkey, for example pkey "k7"
        // gives label + "Rk7".
        assertTrue(shows(text(R.string.give_score_my_code) + "R" + m.pkey, 10000));
        code.finish();
        back(code);

        // The second pop-up is a new GiveScoreActivity, so it must differ from the screen just
        // closed.
        assertTrue(host.runUntil(() -> host.current() instanceof GiveScoreActivity && host.current() != code, 10000));
        Activity comment = host.current();
        JSONArray comments = server.payments.data.getJSONObject("giveScore").getJSONArray("comments");
        // The expected comment is picked by the absolute pkey hash modulo the list length; a hash
        // of -7 with three comments gives 7 % 3 = 1, the second entry.
        assertTrue(shows(comments.getString(Math.abs(m.pkey.hashCode()) % comments.length()), 10000));
        comment.findViewById(R.id.btnComplete).performClick();
        // Completing with the name field empty is refused with the server's nameMissing text, and
        // the screen stays open.
        assertTrue(shows(server.payments.data.getJSONObject("giveScore").getString("nameMissing"), 10000));
        assertTrue(click(text(R.string.Confirm)));
        ((TextView) comment.findViewById(R.id.txtGooglePlayID)).setText("Gina Lee");
        comment.findViewById(R.id.btnComplete).performClick();
        assertTrue(host.runUntil(comment::isFinishing, 10000));
        // The server logs each sent item as pkey, "googleName" and the name joined by colons;
        // startsWith lets anything follow the name.
        assertTrue(server.payments.sent.stream().anyMatch(s -> s.startsWith(m.pkey + ":googleName:Gina Lee")));
    }
}
