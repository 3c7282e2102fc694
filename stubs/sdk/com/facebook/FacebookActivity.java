// Stand-in for the Facebook SDK's FacebookActivity (Facebook not reachable here): the login screen signs in the local
// Facebook user at once and hands its access token back as the activity result.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.facebook.login.LoginManager;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FacebookActivity extends Activity {

    /** The Facebook user of this device; a user with an empty e-mail has not shared one. */
    public static String localUserId = "100001";
    public static String localUserName = "Local Facebook User";
    public static String localUserEmail = "facebook.user@example.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN,
                localToken(localUserId, localUserName, localUserEmail)));
        finish();
    }

    /** An access token that names its user: "local." and the user as URL-safe Base64 JSON (id, name, email). */
    public static String localToken(String id, String name, String email) {
        try {
            String json = new JSONObject().put("id", id).put("name", name).put("email", email).toString();
            return "local." + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
