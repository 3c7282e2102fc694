// Stand-in for the Facebook SDK's AppLinkData (Facebook not reachable here): there is never a deferred app link.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class AppLinkData {
    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    /** Answers at once with null, the value the SDK hands over when no deferred link exists. */
    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        Log.d("AppLinkData", "fetchDeferredAppLinkData: no deferred app link (local stand-in)");
        completionHandler.onDeferredAppLinkDataFetched(null);
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
