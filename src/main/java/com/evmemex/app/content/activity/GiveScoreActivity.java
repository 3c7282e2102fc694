/*
 * Shows either a promo code or a CM text fetched from the server, depending on the "isCode" extra,
 * and walks the user through copying it and opening the app's store listing. onCreate shows the
 * progress layout and starts getCodeOrCM. The result callback fills the text, sets the title,
 * tutorial and step layout for the chosen mode, wires the buttons and hides the progress. In CM
 * mode the complete button sends the entered Play ID with saveGoogleUserName; success shows a
 * toast and finishes. Errors turn the complete button back on, hide the progress and show an alert
 * unless a re-login is forced.
 */
package com.evmemex.app.content.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppBuildInType;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.GiveScoreRequest;

public class GiveScoreActivity extends AppCompatActivity implements GiveScoreRequest.Delegate {
    private GiveScoreRequest mGiveScoreRequest;
    /**
     * Chooses the mode; it stays true when there is no "isCode" extra. Boolean.valueOf gives true
     * only for "true" in any case, so an extra of "yes", or a non-String extra read as null,
     * selects CM mode.
     */
    private boolean isCode = true;
    /**
     * Set only in code mode. It holds the "my code" label text followed by the server code, and
     * this full string is shown and copied.
     */
    private String promoCode = "";
    /**
     * Set only in CM mode, together with promoCMPkey; both are sent back with saveGoogleUserName.
     */
    private String promoCM = "";
    private String promoCMPkey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_campaign_give_score);

        LinearLayout progress = (LinearLayout) findViewById(R.id.progress_layout);
        // The progress layout stays visible until the fetch result arrives or an error is
        // reported.
        progress.setVisibility(View.VISIBLE);


        findViewById(R.id.btnCopy).setVisibility(View.GONE);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        Intent mIntent = getIntent();

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        mGiveScoreRequest = new GiveScoreRequest(this);
        mGiveScoreRequest.mDelegate = this;
        mGiveScoreRequest.getCodeOrCM();

        if (mIntent.hasExtra("isCode")) {
            // The extra is read as a String, so a boolean put with putExtra(String, boolean) is
            // not picked up here.
            isCode = Boolean.valueOf(mIntent.getStringExtra("isCode"));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "GiveScoreActivity");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void didGiveScoreRequest_GetCodeOrCMFinished(String strCode, String strCM, String pkey) {
        // Code mode prefixes the code with a label. CM mode keeps the raw text and its pkey for
        // the later save.
        if (isCode)
            promoCode = getResources().getString(R.string.give_score_my_code) + strCode;
        else {
            promoCM = strCM;
            promoCMPkey = pkey;
        }

        TextView mTextView = (TextView) findViewById(R.id.tvPromoCode);
        mTextView.setText(isCode ? promoCode : promoCM);

        if (isCode) {
            TextView mytoolbartitle = (TextView) this.findViewById(R.id.my_toolbar_title);
            mytoolbartitle.setText(getResources().getString(R.string.browse_record_code_unlock));

            SpannableString ss = new SpannableString(getResources().getString(R.string.give_score_give_star_code));
            // The span bounds are character positions in the resource text. setSpan throws
            // IndexOutOfBoundsException when a bound passes the text length, so this string must
            // be at least 34 characters long in every locale.
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 21, 24, 0);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 34, getResources().getString(R.string.give_score_give_star_code).length(), 0);
            TextView tvGiveStar = (TextView) findViewById(R.id.tvGiveStar);
            tvGiveStar.setText(ss);

            TextView tvTutorial = (TextView) findViewById(R.id.tvTutorial);
            tvTutorial.setText(getResources().getString(R.string.code_unlock_tutorial));

            LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.step3Layout);
            // Code mode hides step 3 and its divider and shows the 24-hour approval note; the CM
            // branch does the opposite.
            mLinearLayout.setVisibility(View.GONE);

            View v = findViewById(R.id.dividerStep3);
            v.setVisibility(View.GONE);

            TextView tv24hrApproval = (TextView) findViewById(R.id.tv24HrApproval_Code);
            tv24hrApproval.setVisibility(View.VISIBLE);


        } else {
            TextView mytoolbartitle = (TextView) this.findViewById(R.id.my_toolbar_title);
            mytoolbartitle.setText(getResources().getString(R.string.browse_record_cm_unlock));

            SpannableString ss = new SpannableString(getResources().getString(R.string.give_score_give_star_cm));
            // The CM text needs at least 48 characters. Characters 39 to 48 get the primary
            // colour, and everything from 48 to the end is drawn at 0.8 size in the light accent
            // colour.
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 39, 48, 0);

            ss.setSpan(new RelativeSizeSpan((float) 0.8), 48, getResources().getString(R.string.give_score_give_star_cm).length(), 0);

            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccentLight)), 48, getResources().getString(R.string.give_score_give_star_cm).length(), 0);
            TextView tvGiveStar = (TextView) findViewById(R.id.tvGiveStar);
            tvGiveStar.setText(ss);

            TextView tvTutorial = (TextView) findViewById(R.id.tvTutorial);
            tvTutorial.setText(getResources().getString(R.string.cm_unlock_tutorial));

            LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.step3Layout);
            mLinearLayout.setVisibility(View.VISIBLE);

            View v = findViewById(R.id.dividerStep3);
            v.setVisibility(View.VISIBLE);

            TextView tv24hrApproval = (TextView) findViewById(R.id.tv24HrApproval_Code);
            tv24hrApproval.setVisibility(View.GONE);


            // The complete button is wired only in CM mode. It disables itself to block repeat
            // submissions, and didGiveScoreRequest_Error turns it back on. promoCode is still
            // empty here, since it is only set in code mode.
            Button mBtnComplete = (Button) findViewById(R.id.btnComplete);
            mBtnComplete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button mButton = (Button) findViewById(R.id.btnComplete);
                    mButton.setEnabled(false);

                    mGiveScoreRequest.saveGoogleUserName(promoCode, promoCM, promoCMPkey, ((TextView) findViewById(R.id.txtGooglePlayID)).getText().toString().trim());
                }
            });
        }

        Button btnCopy = (Button) findViewById(R.id.btnCopy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies exactly the text that is shown, so in code mode the label prefix is
                // included. Confirming the alert closes the screen.
                ClipData clip = ClipData.newPlainText("label", isCode ? promoCode : promoCM);
                clipboard.setPrimaryClip(clip);


                final SingolAlertView mSingolAlertView = new SingolAlertView(GiveScoreActivity.this);
                mSingolAlertView.setTitle(R.string.Activity_Msg_Alert_Title)
                        .addMessage(R.string.finish_copy_go_to_step2)
                        .addButton(R.string.Confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        })
                        .show(GiveScoreActivity.this);

            }
        });

        Button btnGoPlay = (Button) findViewById(R.id.btnGoGooglePlay);
        btnGoPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent(Intent.ACTION_VIEW);
                // A market: URI with this app's package name asks the store app to open this app's
                // listing.
                mIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(mIntent);
            }
        });

        // The support address comes from the build setting "support", or
        // AppGlobal.Support_Email_HK when that is not set, and is formatted into the contact text.
        SpannableString ss = new SpannableString(getResources().getString(R.string.give_score_contact_us, AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK)));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK)});
                startActivity(Intent.createChooser(intent, ""));
            }
        };
        // Assumes the address starts at character 34 of the formatted text. With a 20-character
        // address, for example, the link covers characters 34 to 54.
        ss.setSpan(clickableSpan, 34, AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK).length() + 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 34, AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK).length() + 34, 0);
        TextView tvContactUs = (TextView) findViewById(R.id.tvContactUs);
        tvContactUs.setText(ss);
        // Without LinkMovementMethod, the TextView does not pass taps to the ClickableSpan.
        tvContactUs.setMovementMethod(LinkMovementMethod.getInstance());

        LinearLayout progress = (LinearLayout) findViewById(R.id.progress_layout);
        // Hidden only after every view and listener above is set up.
        progress.setVisibility(View.GONE);
    }

    @Override
    public void didGiveScoreRequest_SaveGoogleUserNameFinished() {
        Toast.makeText(this, getResources().getString(R.string.give_score_complete), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void didGiveScoreRequest_Error(GiveScoreRequest serviceRequest, int apiCode, String message, ETConnection.ConnectionErrorType errorType, int responseCode) {
        // The complete button is turned back on for any error, including a failed initial fetch,
        // and the progress layout is hidden.
        Button mButton = (Button) findViewById(R.id.btnComplete);
        mButton.setEnabled(true);

        LinearLayout progress = (LinearLayout) findViewById(R.id.progress_layout);
        progress.setVisibility(View.GONE);

        // When a re-login is forced, no alert is shown.
        if (GeneralHelper.isForceReLogin(this, errorType, responseCode))
            return;

        String errorMsg = "";
        errorMsg = AppGlobal.showErrorMeesageWithType(this, message, errorType, this, serviceRequest, apiCode, responseCode);
        AppGlobal.showAlertConfirmOnly(this, errorMsg, null);
    }
}
