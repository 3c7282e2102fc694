// Stand-in for Firebase Auth's FirebaseAuth (Firebase not reachable here): signs in phone credentials to the local user of that number.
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
     * A phone credential whose code is the one sent for its verification id signs in the local user
     * of that phone number; any other fails with FirebaseAuthInvalidCredentialsException. The task is
     * already complete.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String phoneNumber = "";
        if (credential instanceof PhoneAuthCredential) {
            PhoneAuthCredential phoneCredential = (PhoneAuthCredential) credential;
            String[] sent = phoneCredential.getVerificationId() == null ? null : PhoneAuthProvider.sent.get(phoneCredential.getVerificationId());
            if (sent == null || TextUtils.isEmpty(phoneCredential.getSmsCode()) || !sent[1].equals(phoneCredential.getSmsCode())) {
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                        "The sms verification code used to create the phone auth credential is invalid."));
            }
            phoneNumber = sent[0];
        }
        final FirebaseUser user = new FirebaseUser("local-" + UUID.randomUUID(), phoneNumber);
        Log.d(TAG, "signInWithCredential: signed in local user " + user.getUid());
        return Tasks.forResult(() -> user);
    }
}
