package com.evmemex.app;

import android.widget.EditText;

import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.activity.main.LandingActivity;
import com.evmemex.app.content.activity.main.LoginActivity;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.launcher.AppHost;
import com.evmemex.server.Accounts;
import com.evmemex.server.StubServer;

import java.util.UUID;

import static org.junit.Assert.assertTrue;

/** Test helper: members stored on the stand-in server, logged in through the app's own screens from its start. */
public final class Members {

    public static final String PASSWORD = "secret12";

    private Members() { }

    /** A member whose profile is complete, so that a login ends on the main screen. */
    public static Accounts.Member create(StubServer server, String name, String gender) {
        String email = name.toLowerCase() + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        return server.accounts.create(email, PASSWORD, name, gender, "1994-05-06", "1");
    }

    /** Starts the app, goes from Landing through LoginActivity with e-mail and password, and waits for the main screen. */
    public static MainContentActivity loginToMain(AppHost host, Accounts.Member member) throws Exception {
        login(host, member);
        assertTrue(host.runUntilShown(MainContentActivity.class, 20000));
        return (MainContentActivity) host.current();
    }

    /** Starts the app and logs in from Landing through LoginActivity with e-mail and password. */
    public static void login(AppHost host, Accounts.Member member) throws Exception {
        TokenHelper.ClearSavedToken(AppHost.app());
        host.launch();
        assertTrue(host.runUntilShown(LandingActivity.class, 20000));
        host.current().findViewById(R.id.btnLogin).performClick();
        assertTrue(host.runUntilShown(LoginActivity.class, 5000));
        ((EditText) host.current().findViewById(R.id.etEmail)).setText(member.email);
        ((EditText) host.current().findViewById(R.id.etPassword)).setText(PASSWORD);
        host.current().findViewById(R.id.btnLogin).performClick();
    }
}
