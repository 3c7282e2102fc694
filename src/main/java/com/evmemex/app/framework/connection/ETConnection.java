package com.evmemex.app.framework.connection;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * One request to the server and the listener its reply goes to. Listener callbacks arrive on the
 * main thread.
 */
public class ETConnection {

    public enum ConnectionErrorType {
        NoNetwork,          // no active network when the request was started
        TimeOut,            // connect or read timed out
        JSONParseError,     // 2xx reply that is not a JSON object
        ErrorResponse,      // transport failure, or a non-2xx reply without a JSON body
        DataReturnZero,     // set by the request classes when resultDict.result is not "1"
        TokenMissing,       // an authorised request without a selected token
        TokenRefreshError   // the token expired (or got 401) and could not be refreshed
    }

    public interface ETConnectionListener {
        void didConnectionFinished(ETConnection connection, JSONObject json);

        default void didConnectionFinished(ETConnection connection, Bitmap bitmap) {
        }

        void didConnectionFailed(ETConnection connection, ConnectionErrorType errorType);
    }

    /**
     * HTTP status of the last reply; 0 when no reply was received.
     */
    public int connectionResponseCode;

    public ETConnectionListener mListener;

    public ETConnection(ETConnectionListener listener) {
        mListener = listener;
    }

    /**
     * Stable number of an error type, shown in error messages (0 for null).
     */
    public static int getErrorCode(ConnectionErrorType errorType) {
        return errorType == null ? 0 : errorType.ordinal() + 1;
    }
}
