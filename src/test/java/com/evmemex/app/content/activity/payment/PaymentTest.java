package com.evmemex.app.content.activity.payment;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.PaidBilling;
import com.evmemex.app.Members;
import com.evmemex.app.R;
import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.activity.main.LandingActivity;
import com.evmemex.app.content.activity.main.LoginActivity;
import com.evmemex.app.content.activity.payment.PaymentMethod.PaymentMethodActivity;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.launcher.AppHost;
import com.evmemex.server.Accounts;
import com.evmemex.server.StubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static com.evmemex.launcher.AppHost.click;
import static com.evmemex.launcher.AppHost.showsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaidBilling.class, instrumentedPackages = "com.android.billingclient.api")
public class PaymentTest {

    static StubServer server;
    AppHost host = new AppHost();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void unpaid() {
        PaidBilling.paid = false;
    }

    private String text(int id, Object... args) {
        return AppHost.app().getString(id, args);
    }

    private boolean shows(String text, long ms) throws Exception {
        return host.runUntil(() -> { try { return showsText(text); } catch (Exception e) { return false; } }, ms);
    }

    /** Ends a finished screen as the system would: its result goes to the screen below, which comes back. */
    private Activity back(Activity done, boolean forResult) throws Exception {
        assertTrue(host.runUntil(done::isFinishing, 5000));
        ShadowActivity finished = shadowOf(done);
        host.controller(done).pause().stop().destroy();
        Activity below = host.current();
        if (forResult) shadowOf(below).receiveResult(done.getIntent(), finished.getResultCode(), finished.getResultIntent());
        host.controller(below).restart().resume();
        return below;
    }

    private static void tapRow(Activity screen, int list, int position, int view) {
        RecyclerView rv = screen.findViewById(list);
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(view).performClick();
    }

    /** Logs in, through the app's screens, a member the server offers the given pop-ups with the daily promote. */
    private Accounts.Member loginWithPromote(String name, String... popups) throws Exception {
        Accounts.Member m = Members.create(server, name, "female");
        for (String p : popups) server.payments.promote(m, p);
        TokenHelper.ClearSavedToken(AppHost.app());
        host.launch();
        assertTrue(host.runUntilShown(LandingActivity.class, 20000));
        host.current().findViewById(R.id.btnLogin).performClick();
        assertTrue(host.runUntilShown(LoginActivity.class, 5000));
        ((EditText) host.current().findViewById(R.id.etEmail)).setText(m.email);
        ((EditText) host.current().findViewById(R.id.etPassword)).setText(Members.PASSWORD);
        host.current().findViewById(R.id.btnLogin).performClick();
        assertTrue(host.runUntil(() -> host.screens.stream().anyMatch(c -> c.get() instanceof MainContentActivity), 20000));
        return m;
    }

    @Test
    public void planScreenListsPlansAndBuyingEndsUnpaidAndRestoreFindsNothing() throws Exception {
        loginWithPromote("Pia", "becomeVip");
        assertTrue(host.runUntilShown(PaymentPlanActivity.class, 10000));
        Activity plans = host.current();
        assertTrue(shows("HK$ 128/month", 10000));
        assertTrue(showsText("HK$ 768 in total"));
        assertEquals(3, ((RecyclerView) plans.findViewById(R.id.payment_plan_recycler_view)).getAdapter().getItemCount());

        // the plan, then Google Play in the method pop-up: the Play stand-in reports no purchase
        tapRow(plans, R.id.payment_plan_recycler_view, 0, R.id.cellContainer);
        assertTrue(host.runUntilShown(PaymentMethodActivity.class, 5000));
        assertTrue(showsText(text(R.string.paymentmethod_googleplay)));
        Activity methods = host.current();
        tapRow(methods, R.id.payment_method_recycler_view, 0, R.id.paymentMethodContainer);
        back(methods, true);
        assertTrue(shows(text(R.string.status_UserCancelled), 10000));
        assertTrue(host.runUntil(() -> server.calls().contains("/api/GooglePlay/CancelPreCheckOut"), 5000));
        assertTrue(server.payments.reservedOrders.isEmpty());
        assertTrue(click(text(R.string.Confirm)));

        // Google Play answers paid (test shadow): the server's verification refuses, and that is shown
        PaidBilling.paid = true;
        tapRow(plans, R.id.payment_plan_recycler_view, 0, R.id.cellContainer);
        assertTrue(host.runUntilShown(PaymentMethodActivity.class, 5000));
        methods = host.current();
        tapRow(methods, R.id.payment_method_recycler_view, 0, R.id.paymentMethodContainer);
        back(methods, true);
        assertTrue(shows(server.payments.data.getString("verifyRefusal"), 10000));
        assertTrue(click(text(R.string.Confirm)));
        assertFalse(plans.isFinishing());

        plans.findViewById(R.id.btnRestore).performClick();
        assertTrue(shows(text(R.string.status_RestoreNoPurchasedItem), 5000));
    }
}
