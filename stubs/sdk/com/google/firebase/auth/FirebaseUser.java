// Stand-in for Firebase Auth's FirebaseUser (Firebase not reachable here): a local user with a locally made ID token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final String uid;
    private final String phoneNumber;
    private String idToken;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    String getUid() {
        return uid;
    }

    /**
     * The same local token is returned until a refresh is forced: "local." and the user as URL-safe
     * Base64 JSON (user_id, phone_number, nonce), so that the app's server can read the number.
     */
    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (idToken == null || forceRefresh) {
            try {
                String json = new org.json.JSONObject().put("user_id", uid).put("phone_number", phoneNumber)
                        .put("nonce", UUID.randomUUID().toString()).toString();
                idToken = "local." + android.util.Base64.encodeToString(json.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                        android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
