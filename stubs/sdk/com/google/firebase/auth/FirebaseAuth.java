// Stand-in for Firebase Auth's FirebaseAuth (Firebase not reachable here): signs in phone credentials to a local user.
package com.google.firebase.auth;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static final String TAG = "FirebaseAuth";
    private static FirebaseAuth instance;
    private String languageCode;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * A phone credential with a verification id and a code signs in to a new local user; one
     * missing either fails with FirebaseAuthInvalidCredentialsException. The task is already
     * complete.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential instanceof PhoneAuthCredential) {
            PhoneAuthCredential phoneCredential = (PhoneAuthCredential) credential;
            if (TextUtils.isEmpty(phoneCredential.getVerificationId()) || TextUtils.isEmpty(phoneCredential.getSmsCode())) {
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                        "The sms verification code used to create the phone auth credential is invalid."));
            }
        }
        final FirebaseUser user = new FirebaseUser("local-" + UUID.randomUUID());
        Log.d(TAG, "signInWithCredential: signed in local user " + user.getUid());
        return Tasks.forResult(() -> user);
    }
}
