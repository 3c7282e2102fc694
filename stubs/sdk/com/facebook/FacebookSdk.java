// Stand-in for the Facebook SDK's FacebookSdk (Facebook not reachable here): remembers that it was initialised.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static boolean initialized;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (!initialized) {
            initialized = true;
            Log.d("FacebookSdk", "sdkInitialize (local stand-in, nothing is sent)");
        }
    }
}
