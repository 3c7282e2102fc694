// Stand-in for the LINE SDK's LineAuthenticationActivity (LINE not reachable here): the login screen signs in the
// local LINE user at once and hands its access token back as the activity result.
package com.linecorp.linesdk.auth.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.linecorp.linesdk.auth.LineLoginApi;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class LineAuthenticationActivity extends Activity {

    /** The LINE user of this device; LINE shares no e-mail address unless the user allows it. */
    public static String localUserId = "U0000000001";
    public static String localUserName = "Local LINE User";
    public static String localUserEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, localToken()));
        finish();
    }

    /** An access token that names its user: "local." and the user as URL-safe Base64 JSON (id, name, email). */
    private static String localToken() {
        try {
            String json = new JSONObject().put("id", localUserId).put("name", localUserName).put("email", localUserEmail).toString();
            return "local." + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
