/*
 * Each post call wraps the parameters and a request type in a new ETUrlConnection and hands it to
 * a shared pool of daemon threads. The background step checks the network, gets the selected token
 * and refreshes it if expired, sends, refreshes and re-sends once on a 401, parses the reply as a
 * JSON object, and maps every outcome to finish or fail. Those two post the result to the
 * connection's listener through one main-looper Handler shared by all instances. fail also logs
 * each error and records it with AppExceptionLogHelper unless the network was missing.
 */
package com.evmemex.app.framework.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.evmemex.app.framework.connection.authorization.AppExceptionLogHelper;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.framework.connection.authorization.TokenInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of every request class. The post methods send in the background and report to the
 * subclass (which implements ETConnection.ETConnectionListener) on the main thread, with an
 * ETUrlConnection that carries the request type and the parameters sent.
 */
public abstract class ConnectionBase {
    private static final String TAG = "ConnectionBase";

    /**
     * A cached pool creates threads as needed and reuses idle ones, so concurrent requests run in
     * parallel with no fixed limit; daemon threads do not keep the process alive.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ETUrlConnection");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Created lazily by mainHandler on first use.
     */
    private static Handler sMainHandler;

    public ConnectionBase() {
    }

    /**
     * Posts without an Authorization header.
     */
    public void postRequest(String url, ETKeyValuePairList params, int connectionType) {
        start(url, params, connectionType, false, true);
    }

    /**
     * Posts with the selected token. An expired token, or a 401 reply, is refreshed once and the
     * request re-sent; a failed connection attempt is retried once.
     */
    public void postRequestWithAuth(String url, ETKeyValuePairList params, int connectionType) {
        start(url, params, connectionType, true, true);
    }

    /**
     * Same as postRequestWithAuth but without the transport retry (the caller retries itself).
     */
    public void postRequestWithAuthAndNoRetry(String url, ETKeyValuePairList params, int connectionType) {
        start(url, params, connectionType, true, false);
    }

    private void start(final String url, ETKeyValuePairList params, int connectionType, final boolean withAuth, final boolean canRetry) {
        // A subclass that does not implement the listener gets a null listener; its requests still
        // run, but finish and fail return without a callback.
        ETConnection.ETConnectionListener listener = this instanceof ETConnection.ETConnectionListener ? (ETConnection.ETConnectionListener) this : null;
        final ETUrlConnection connection = new ETUrlConnection(listener);
        connection.connectionType = connectionType;
        // Kept on the connection so a listener can read back what was sent, such as a productID or
        // purchase token; null params become an empty list.
        connection.keyPairValues = params != null ? params : new ETKeyValuePairList();
        sExecutor.execute(() -> run(connection, url, withAuth, canRetry));
    }

    // background thread
    private void run(ETUrlConnection connection, String url, boolean withAuth, boolean canRetry) {
        // When ETUrlConnection.sContext is unset the network check is skipped and the request is
        // tried anyway.
        Context context = ETUrlConnection.sContext;
        if (context != null && !Connectivity.isNetworkConnected(context)) {
            fail(connection, url, ETConnection.ConnectionErrorType.NoNetwork, null);
            return;
        }
        try {
            TokenInfo token = null;
            if (withAuth) {
                token = TokenHelper.Selected_TokenInfo;
                if (token == null) {
                    fail(connection, url, ETConnection.ConnectionErrorType.TokenMissing, null);
                    return;
                }
                // An expired token is refreshed on this background thread before sending, so the
                // first attempt already carries a fresh token; a null result means the refresh
                // failed.
                if (token.isExpire()) {
                    token = TokenHelper.sharedHelper().refreshToken(token);
                    if (token == null) {
                        fail(connection, url, ETConnection.ConnectionErrorType.TokenRefreshError, null);
                        return;
                    }
                }
            }

            String reply = send(connection, url, token, canRetry);
            // A 401 on the first send causes exactly one refresh and re-send; a second 401 falls
            // through to reply handling with connectionResponseCode still 401.
            if (withAuth && connection.connectionResponseCode == 401) {
                token = TokenHelper.sharedHelper().refreshToken(token);
                if (token == null) {
                    fail(connection, url, ETConnection.ConnectionErrorType.TokenRefreshError, null);
                    return;
                }
                reply = send(connection, url, token, canRetry);
            }

            JSONObject json = null;
            // A reply that is not a JSON object leaves json null, and the status picks the error:
            // 200 with a bad body gives JSONParseError, 500 gives ErrorResponse. A non-2xx reply
            // that is JSON still goes to finish, so listeners must check connectionResponseCode
            // themselves.
            try {
                json = new JSONObject(reply);
            } catch (JSONException e) {
                // handled below
            }
            if (json != null) {
                finish(connection, json);
            } else if (connection.connectionResponseCode >= 200 && connection.connectionResponseCode < 300) {
                fail(connection, url, ETConnection.ConnectionErrorType.JSONParseError, null);
            } else {
                fail(connection, url, ETConnection.ConnectionErrorType.ErrorResponse, null);
            }
        } catch (SocketTimeoutException e) {
            fail(connection, url, ETConnection.ConnectionErrorType.TimeOut, e);
        } catch (Exception e) {
            // Anything else, including a runtime error from a token refresh, is reported as
            // ErrorResponse.
            fail(connection, url, ETConnection.ConnectionErrorType.ErrorResponse, e);
        }
    }

    private String send(ETUrlConnection connection, String url, TokenInfo token, boolean canRetry) throws IOException {
        String authorization = null;
        if (token != null) {
            // An empty token type falls back to "Bearer", giving a header of the form "Bearer
            // <access token>".
            authorization = (TextUtils.isEmpty(token.mTokenType) ? "Bearer" : token.mTokenType) + " " + token.mAccessToken;
        }
        try {
            return connection.post(url, authorization);
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException e) {
            // only re-send when the server cannot have received the request
            if (!canRetry || connection.isRequestSent()) throw e;
            Log.w(TAG, "retry " + url + ": " + e);
            // Second and last attempt; an exception from it propagates to run.
            return connection.post(url, authorization);
        }
    }

    private void finish(final ETUrlConnection connection, final JSONObject json) {
        final ETConnection.ETConnectionListener listener = connection.mListener;
        if (listener == null) return;
        // Posted to the main looper so listener code can touch views.
        mainHandler().post(() -> listener.didConnectionFinished(connection, json));
    }

    private void fail(final ETUrlConnection connection, String url, final ETConnection.ConnectionErrorType errorType, Exception e) {
        // Reads, for example, "TimeOut (0) <url> <exception>", where 0 means no reply arrived.
        String message = errorType + " (" + connection.connectionResponseCode + ") " + url + (e != null ? " " + e : "");
        Log.w(TAG, message);
        // A missing network is only written to the log, not to the app exception log.
        if (errorType != ETConnection.ConnectionErrorType.NoNetwork) {
            AppExceptionLogHelper.SharedHelper().addAppExceptionLog(message);
        }
        final ETConnection.ETConnectionListener listener = connection.mListener;
        if (listener == null) return;
        mainHandler().post(() -> listener.didConnectionFailed(connection, errorType));
    }

    /**
     * Synchronized so two background threads failing at the same moment still create only one
     * Handler.
     */
    private static synchronized Handler mainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }
}
