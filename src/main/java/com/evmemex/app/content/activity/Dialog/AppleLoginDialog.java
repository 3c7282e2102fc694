/*
 * Runs a WebView sign-in flow and turns its final redirect into this activity's result. Both
 * shouldOverrideUrlLoading and onPageStarted pass each URL to checkResultUrl, which reads the
 * query and calls finishWithResult when it finds a token or an error. The Up button, Back with no
 * page history and a missing start URL also end in finishWithResult, each with a failure or cancel
 * state. The mIsFinished flag is shared by all these paths, so the result is set and finish is
 * called at most once, even when both WebView callbacks see the same redirect.
 */
package com.evmemex.app.content.activity.Dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Constants;
import com.evmemex.app.framework.Pixel.AppPixel;

/**
 * Web "Sign in with Apple": loads the server's sign-in page (extra "url") and waits for the
 * redirect that carries the Apple result in its query. It returns to AccountHelper.onAppleActivityResult
 * the extras result (boolean), errorState (int), code (authorization code) and token (identity token).
 */
public class AppleLoginDialog extends AppCompatActivity {

    /** errorState values. */
    public static final int ErrorState_None = 0;
    /**
     * Set when the user leaves with Up, or with Back when the WebView has no earlier page.
     */
    public static final int ErrorState_Cancelled = 1;
    /**
     * Set for a missing start URL, or for a redirect whose query has a non-empty error parameter.
     */
    public static final int ErrorState_Failed = 2;

    /**
     * Set only by finishWithResult and never cleared; once true, checkResultUrl reports every URL
     * as handled.
     */
    private boolean mIsFinished = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apple_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(R.string.apple_login_title);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        WebView webView = findViewById(R.id.wvApple);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading a result URL; false lets any other
                // page load normally.
                return checkResultUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A redirect answered by a page load (not an override) is caught here too.
                if (checkResultUrl(url)) {
                    // Stops the result page from rendering while the activity closes, and the
                    // return skips the spinner for it.
                    view.stopLoading();
                    return;
                }
                // The spinner stays up from page start until onPageFinished hides it.
                showProgress(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                showProgress(false);
            }
        });

        String url = getIntent().getStringExtra(Constants.EXTRA_URL);
        if (TextUtils.isEmpty(url)) {
            // With no start URL the screen closes at once as failed and loads nothing.
            finishWithResult(false, ErrorState_Failed, "", "");
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "AppleLoginDialog");
    }

    /**
     * The server's final page carries id_token (or token) and code on success, or error on
     * failure. Returns true when the URL was such a result and this screen is closing.
     */
    private boolean checkResultUrl(String url) {
        if (mIsFinished || url == null) {
            // After closing, true is returned so every later URL is swallowed; a null URL before
            // closing returns false and loads normally.
            return mIsFinished;
        }
        Uri uri = Uri.parse(url);
        // Opaque URIs such as mailto: have no parsable query, and getQueryParameter throws
        // UnsupportedOperationException on them, so they are left to load.
        if (uri.isOpaque()) {
            return false;
        }
        // id_token is tried first, then the Constants.EXTRA_TOKEN key. A query with both a code
        // and id_token ends as success with both values.
        String token = uri.getQueryParameter("id_token");
        if (TextUtils.isEmpty(token)) {
            token = uri.getQueryParameter(Constants.EXTRA_TOKEN);
        }
        String code = uri.getQueryParameter(Constants.EXTRA_CODE);
        if (!TextUtils.isEmpty(token)) {
            // A missing code becomes an empty string, so the code extra is never null.
            finishWithResult(true, ErrorState_None, code == null ? "" : code, token);
            return true;
        }
        // The error check runs only when no token was found, so a URL carrying both a token and an
        // error counts as success.
        if (!TextUtils.isEmpty(uri.getQueryParameter("error"))) {
            finishWithResult(false, ErrorState_Failed, "", "");
            return true;
        }
        // Intermediate pages of the sign-in flow land here and load as usual.
        return false;
    }

    private void finishWithResult(boolean result, int errorState, String code, String token) {
        if (mIsFinished) {
            return;
        }
        // The flag is set before finish() so that a second caller, such as onPageStarted after an
        // override, returns early.
        mIsFinished = true;
        Intent data = new Intent();
        data.putExtra(Constants.EXTRA_RESULT, result);
        data.putExtra(Constants.EXTRA_ERROR_STATE, errorState);
        data.putExtra(Constants.EXTRA_CODE, code);
        data.putExtra(Constants.EXTRA_TOKEN, token);
        // Only success gives RESULT_OK; failure and cancel both give RESULT_CANCELED, and
        // errorState tells them apart.
        setResult(result ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }

    private void showProgress(boolean show) {
        findViewById(R.id.progress_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up always cancels, even if the WebView has history.
            finishWithResult(false, ErrorState_Cancelled, "", "");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WebView webView = findViewById(R.id.wvApple);
            // Back first walks the WebView history and cancels only from the first page; the key
            // is consumed either way.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finishWithResult(false, ErrorState_Cancelled, "", "");
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
