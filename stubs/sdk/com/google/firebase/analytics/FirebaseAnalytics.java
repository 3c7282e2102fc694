// Stand-in for Firebase Analytics' FirebaseAnalytics (Firebase not reachable here): logs events locally.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static class Event {
        public static final String SIGN_UP = "sign_up";
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Only logs the event; the real logEvent queues it for upload to Firebase.
        Log.d("FirebaseAnalytics", "logEvent " + name + " " + params);
    }
}
