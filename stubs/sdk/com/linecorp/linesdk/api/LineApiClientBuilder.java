// Stand-in for the LINE SDK's LineApiClientBuilder (LINE not reachable here): builds a client that answers with the local token.
package com.linecorp.linesdk.api;

import android.content.Context;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.auth.LineLoginApi;

public class LineApiClientBuilder {
    private final Context context;
    private final String channelId;

    public LineApiClientBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public LineApiClient build() {
        return () -> new LineApiResponse<>(new LineAccessToken(LineLoginApi.getCurrentAccessToken()));
    }
}
