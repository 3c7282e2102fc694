/*
 * Fills the about screen from string resources and the build config, and turns the support address
 * in the contact line into a tappable mail link. The address is looked up from AppBuildInType and
 * put into a format string, and a ClickableSpan covers only the address. LinkMovementMethod lets
 * that span take taps. Up and Back both go through close, so both exits behave the same.
 */
package com.evmemex.app.content.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppBuildInType;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Global.DeviceInfo;
import com.evmemex.app.framework.Pixel.AppPixel;

/**
 * Static app information: name, version, a short description and the support e-mail (from the
 * server's contactEmails, the HK address as fallback). Up and Back open the landing page again
 * when the launch extra comFrom equals "landing", then close this screen (as TermsActivity).
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(R.string.about_us_title);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // The name is read once and used both as the title and inside the description format.
        String appName = getString(R.string.app_name);
        ((TextView) findViewById(R.id.tvAppName)).setText(appName);
        ((TextView) findViewById(R.id.tvVersion)).setText(getString(R.string.about_us_version, DeviceInfo.getVersionName(this)));
        ((TextView) findViewById(R.id.tvDesc)).setText(getString(R.string.about_us_desc, appName));

        // The same value feeds the shown text and the mail intent, so the link always targets the
        // address on screen.
        final String email = AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK);
        String contact = getString(R.string.about_us_contact, email);
        SpannableString ss = new SpannableString(contact);
        // Only the address itself is the link; it opens a mail app addressed to support.
        int start = contact.indexOf(email);
        // If the formatted line does not contain the address verbatim, indexOf returns -1; the
        // line is then shown as plain text with no link.
        if (start >= 0) {
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // EXTRA_EMAIL fills in the recipient; the chooser, with an empty title, lets
                    // the user pick the mail app.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    startActivity(Intent.createChooser(intent, ""));
                }
            }, start, start + email.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView tvContactUs = findViewById(R.id.tvContactUs);
        tvContactUs.setText(ss);
        // Without this movement method the ClickableSpan would never receive clicks.
        tvContactUs.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "AboutUsActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            // Back is handled by close instead of super.onKeyDown, so the landing page rule
            // applies to Back as well.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void close() {
        // Comparing against the literal tolerates a missing extra; any other value just finishes.
        if ("landing".equals(getIntent().getStringExtra("comFrom")))
            startActivity(new Intent(this, LandingActivity.class));
        finish();
    }
}
