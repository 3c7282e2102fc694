/*
 * Builds a POST body in memory from keyPairValues, then sends it with a fixed length over
 * HttpURLConnection and reads the reply as UTF-8 text. The body is multipart when any value is a
 * File or Bitmap, otherwise URL-encoded form text. Both builders skip pairs whose key or value is
 * null. post resets mRequestSent and connectionResponseCode on each call, so both describe only
 * the latest request. The static device fields are shared by every instance.
 */
package com.evmemex.app.framework.connection;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP POST of keyPairValues to a URL. post() blocks, so ConnectionBase runs it off the main
 * thread; the request classes read connectionType and keyPairValues back in their callbacks.
 */
public class ETUrlConnection extends ETConnection {
    // App and device details, set once by MyApplication at start-up.
    public static String sAppVersion;
    public static int sAppBuildVersion;
    public static String sAppPackageName;
    public static String sDeviceVendorID;
    public static String sDeviceOSVersion;
    public static String sDeviceMedel;
    public static String sAndroidID;
    public static String sDeviceID;
    public static Context sContext;

    /**
     * Timeouts in milliseconds: 20 s to open the connection, 60 s of silence while reading the
     * reply.
     */
    private static final int CONNECT_TIMEOUT = 20 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;
    /**
     * MIME multipart requires CRLF line endings between boundaries, headers and content.
     */
    private static final String CRLF = "\r\n";

    public int connectionType;
    public ETKeyValuePairList keyPairValues;

    /** Set once the whole body was written; before that a failed attempt can safely be re-sent. */
    private boolean mRequestSent;

    public ETUrlConnection(ETConnection.ETConnectionListener listener) {
        super(listener);
    }

    public boolean isRequestSent() {
        return mRequestSent;
    }

    /**
     * Posts keyPairValues to url (form-urlencoded, or multipart/form-data when a value is a File
     * or Bitmap) and returns the reply text. connectionResponseCode holds the HTTP status.
     *
     * @param authorization value of the Authorization header, or null for none
     */
    public String post(String url, String authorization) throws IOException {
        // Reset so a reused instance never reports the previous call; the code stays 0 when the
        // request fails before any status arrives.
        mRequestSent = false;
        connectionResponseCode = 0;

        // With no parameters the form branch runs and sends an empty body of length 0.
        ETKeyValuePairList params = keyPairValues != null ? keyPairValues : new ETKeyValuePairList();
        String contentType;
        byte[] body;
        if (params.hasBinaryValue()) {
            // The boundary is "----ETUrlConnection" followed by the current time in milliseconds.
            String boundary = "----ETUrlConnection" + System.currentTimeMillis();
            contentType = "multipart/form-data; boundary=" + boundary;
            body = multipartBody(params, boundary);
        } else {
            contentType = "application/x-www-form-urlencoded; charset=UTF-8";
            body = formBody(params);
        }

        // openConnection does not connect yet, so every setting below must come before
        // getOutputStream.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // Sends Content-Length as body.length without chunking; writing more or fewer bytes
            // than this fails the request.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Accept", "application/json");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }

            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Set only after close, so an exception while writing leaves it false.
            mRequestSent = true;

            connectionResponseCode = connection.getResponseCode();
            // For statuses of 400 and above getInputStream throws, so the body is read from the
            // error stream; that stream may be null, which yields "".
            InputStream in = connectionResponseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            return in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            // Runs on success and on every exception, releasing the connection either way.
            connection.disconnect();
        }
    }

    private static byte[] formBody(ETKeyValuePairList params) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (ETKeyValuePair pair : params) {
            // For ("name", "a b") and ("age", 3) the result is "name=a+b&age=3", since URLEncoder
            // turns spaces into '+'.
            if (pair.key == null || pair.value == null) continue;
            if (builder.length() > 0) builder.append('&');
            builder.append(URLEncoder.encode(pair.key, "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(pair.value.toString(), "UTF-8"));
        }
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] multipartBody(ETKeyValuePairList params, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ETKeyValuePair pair : params) {
            if (pair.key == null || pair.value == null) continue;
            // For key "photo" this is "--" + boundary, CRLF, then Content-Disposition: form-data;
            // name="photo".
            String head = "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + pair.key + "\"";
            if (pair.value instanceof File) {
                File file = (File) pair.value;
                // Guessed from the file name's extension; unknown extensions fall back to
                // application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                write(out, head + "; filename=\"" + file.getName() + "\"" + CRLF
                        + "Content-Type: " + (type != null ? type : "application/octet-stream") + CRLF + CRLF);
                // The whole file is read into memory before the request starts.
                InputStream in = new FileInputStream(file);
                try {
                    out.write(readAll(in));
                } finally {
                    in.close();
                }
            } else if (pair.value instanceof Bitmap) {
                // The Bitmap is compressed to JPEG at quality 90 straight into the body and named
                // after its key plus ".jpg".
                write(out, head + "; filename=\"" + pair.key + ".jpg\"" + CRLF + "Content-Type: image/jpeg" + CRLF + CRLF);
                ((Bitmap) pair.value).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                // Any other value goes as text via toString after the blank line that ends the
                // part headers.
                write(out, head + CRLF + CRLF + pair.value);
            }
            // Each part ends with CRLF before the next boundary line.
            write(out, CRLF);
        }
        // The closing delimiter is the boundary with "--" appended.
        write(out, "--" + boundary + "--" + CRLF);
        return out.toByteArray();
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads 8 KB chunks until read returns -1, then closes the stream; post depends on this to
     * close the reply stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
