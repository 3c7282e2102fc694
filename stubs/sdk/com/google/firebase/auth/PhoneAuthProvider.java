// Stand-in for Firebase Auth's PhoneAuthProvider (Firebase not reachable here): "sends" the code by handing out a local verification id.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * verifyPhoneNumber "sends" a six-digit code to the number (written to the log, as the SMS the
 * user would read) and answers onCodeSent with a local verification id on the main looper;
 * FirebaseAuth.signInWithCredential then checks the code typed against it.
 */
public class PhoneAuthProvider {
    private static PhoneAuthProvider instance;
    /** verification id -> {phone number, code} of each code sent. */
    static final java.util.Map<String, String[]> sent = new java.util.concurrent.ConcurrentHashMap<>();

    /** The last code sent to a phone number ("+852 91234567"), as the user reads it in the SMS; null if none. */
    public static String lastCodeSentTo(String phoneNumber) {
        String code = null;
        for (String[] s : sent.values()) if (s[0].equals(phoneNumber)) code = s[1];
        return code;
    }

    private PhoneAuthProvider() {
    }

    public static synchronized PhoneAuthProvider getInstance() {
        if (instance == null) {
            instance = new PhoneAuthProvider();
        }
        return instance;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        final String verificationId = "local-verification-" + UUID.randomUUID();
        String code = String.format(java.util.Locale.ROOT, "%06d", new java.security.SecureRandom().nextInt(1000000));
        sent.put(verificationId, new String[]{phoneNumber, code});
        Log.d("PhoneAuthProvider", "verifyPhoneNumber " + phoneNumber + ": local verification id " + verificationId);
        System.out.println("Firebase SMS to " + phoneNumber + ": your code is " + code);
        new Handler(Looper.getMainLooper()).post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }
}
