/*
 * Builds the terms and privacy pages at runtime by stacking TextViews into two RelativeLayouts.
 * Each section is a heading, coloured over its full length, followed by numbered items. Every add
 * call returns the new view's id, and the next call uses that id as its BELOW anchor, so the order
 * of calls is the order on screen. The up button and the back key both reopen the landing page
 * when the launch extra comFrom equals landing, then close this screen.
 */
package com.evmemex.app.content.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evmemex.app.R;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.ui.id.ViewIDGenerater;

public class TermsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        // Each title string is formatted with the app name as its argument.
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        String sAppName = getString(R.string.app_name);
        ((TextView)findViewById(R.id.my_toolbar_title)).setText(getString(R.string.terms_top_title, sAppName));
        ((TextView)findViewById(R.id.tvTermsTitle)).setText(getString(R.string.terms_title, sAppName));
        ((TextView)findViewById(R.id.tvPrivacyTitle)).setText(getString(R.string.privacy_title, sAppName));

        ActionBar actionBar = getSupportActionBar();
        // Up enables the android.R.id.home item handled in onOptionsItemSelected. The built-in
        // title is hidden because my_toolbar_title shows it instead.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Runs after setContentView, since it needs terms_layout and privacy_layout to already
        // exist.
        initTerms();
    }

    /**
     * Both pages follow the same pattern: load strings, colour the headings, then chain views from
     * an anchor of 0.
     */
    private void initTerms() {
        String sAppName = getString(R.string.app_name);

        // Terms
        RelativeLayout termsLayout = findViewById(R.id.terms_layout);

        // Naming is ssN_M: N is the section and M is 0 for the heading or the item number. Strings
        // that take the app name use it as their format argument.
        SpannableString ss0_0 = new SpannableString(getResources().getString(R.string.terms_0_0, sAppName));
        Spannable ss1_0 = new SpannableString(getResources().getString(R.string.terms_1_0));
        SpannableString ss1_1 = new SpannableString(getResources().getString(R.string.terms_1_1));
        SpannableString ss1_2 = new SpannableString(getResources().getString(R.string.terms_1_2, sAppName));
        Spannable ss2_0 = new SpannableString(getResources().getString(R.string.terms_2_0));
        SpannableString ss2_1 = new SpannableString(getResources().getString(R.string.terms_2_1));
        SpannableString ss2_2 = new SpannableString(getResources().getString(R.string.terms_2_2));
        SpannableString ss2_3 = new SpannableString(getResources().getString(R.string.terms_2_3));
        SpannableString ss2_4 = new SpannableString(getResources().getString(R.string.terms_2_4));
        Spannable ss3_0 = new SpannableString(getResources().getString(R.string.terms_3_0));
        SpannableString ss3_1 = new SpannableString(getResources().getString(R.string.terms_3_1, sAppName));
        Spannable ss4_0 = new SpannableString(getResources().getString(R.string.terms_4_0, sAppName));
        SpannableString ss4_1 = new SpannableString(getResources().getString(R.string.terms_4_1));
        SpannableString ss4_2 = new SpannableString(getResources().getString(R.string.terms_4_2));
        Spannable ss5_0 = new SpannableString(getResources().getString(R.string.terms_5_0));
        SpannableString ss5_1 = new SpannableString(getResources().getString(R.string.terms_5_1));
        SpannableString ss5_2 = new SpannableString(getResources().getString(R.string.terms_5_2));
        SpannableString ss5_3 = new SpannableString(getResources().getString(R.string.terms_5_3));
        Spannable ss6_0 = new SpannableString(getResources().getString(R.string.terms_6_0));
        SpannableString ss6_1 = new SpannableString(getResources().getString(R.string.terms_6_1));
        SpannableString ss6_2 = new SpannableString(getResources().getString(R.string.terms_6_2));
        SpannableString ss6_3 = new SpannableString(getResources().getString(R.string.terms_6_3));
        SpannableString ss6_4 = new SpannableString(getResources().getString(R.string.terms_6_4));
        Spannable ss7_0 = new SpannableString(getResources().getString(R.string.terms_7_0));
        SpannableString ss7_1 = new SpannableString(getResources().getString(R.string.terms_7_1));
        SpannableString ss7_2 = new SpannableString(getResources().getString(R.string.terms_7_2));
        SpannableString ss7_3 = new SpannableString(getResources().getString(R.string.terms_7_3));
        SpannableString ss7_4 = new SpannableString(getResources().getString(R.string.terms_7_4));
        SpannableString ss7_5 = new SpannableString(getResources().getString(R.string.terms_7_5));
        SpannableString ss7_6 = new SpannableString(getResources().getString(R.string.terms_7_6));
        SpannableString ss7_7 = new SpannableString(getResources().getString(R.string.terms_7_7));
        SpannableString ss7_8 = new SpannableString(getResources().getString(R.string.terms_7_8));
        Spannable ss8_0 = new SpannableString(getResources().getString(R.string.terms_8_0));
        SpannableString ss8_1 = new SpannableString(getResources().getString(R.string.terms_8_1));
        SpannableString ss8_2 = new SpannableString(getResources().getString(R.string.terms_8_2));

        // One red colour is shared by every heading on both pages.
        int defaultTagColor= ContextCompat.getColor(this, R.color.textColorRed);//With theme Overlay.

        // The span covers the heading from 0 to its length, so the whole heading is red. The
        // EXCLUSIVE flags only matter for inserted text, and these strings are never edited.
        ss1_0.setSpan(new ForegroundColorSpan(defaultTagColor), 0, ss1_0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss2_0.setSpan(new ForegroundColorSpan(defaultTagColor), 0, ss2_0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss3_0.setSpan(new ForegroundColorSpan(defaultTagColor), 0, ss3_0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss4_0.setSpan(new ForegroundColorSpan(defaultTagColor), 0, ss4_0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss5_0.setSpan(new ForegroundColorSpan(defaultTagColor), 0, ss5_0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss6_0.setSpan(new ForegroundColorSpan(defaultTagColor), 0, ss6_0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss7_0.setSpan(new ForegroundColorSpan(defaultTagColor), 0, ss7_0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss8_0.setSpan(new ForegroundColorSpan(defaultTagColor), 0, ss8_0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // An anchor of 0 means no BELOW rule, so the first view sits at the top of the layout.
        int iPreviousViewId = 0;

        // The introduction has no number and uses the unnumbered overload.
        iPreviousViewId = addTextView(ss0_0, termsLayout, iPreviousViewId, 10);

        iPreviousViewId = addTextView(ss1_0, termsLayout, iPreviousViewId, 0);
        // Numbered items pass 1, 2, ... as the level, which becomes the visible 1. , 2. prefix.
        iPreviousViewId = addTextView(1, ss1_1, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(2, ss1_2, termsLayout, iPreviousViewId, 0);

        // Each heading is anchored under the last item of the previous section, because that
        // item's id is what the previous call returned.
        iPreviousViewId = addTextView(ss2_0, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(1, ss2_1, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(2, ss2_2, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(3, ss2_3, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(4, ss2_4, termsLayout, iPreviousViewId, 0);

        iPreviousViewId = addTextView(ss3_0, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(1, ss3_1, termsLayout, iPreviousViewId, 0);

        iPreviousViewId = addTextView(ss4_0, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(1, ss4_1, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(2, ss4_2, termsLayout, iPreviousViewId, 0);

        iPreviousViewId = addTextView(ss5_0, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(1, ss5_1, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(2, ss5_2, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(3, ss5_3, termsLayout, iPreviousViewId, 0);

        iPreviousViewId = addTextView(ss6_0, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(1, ss6_1, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(2, ss6_2, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(3, ss6_3, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(4, ss6_4, termsLayout, iPreviousViewId, 0);

        // Section 7 has the most items, numbered 1 to 8. Adding or removing one means renumbering
        // the calls after it.
        iPreviousViewId = addTextView(ss7_0, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(1, ss7_1, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(2, ss7_2, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(3, ss7_3, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(4, ss7_4, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(5, ss7_5, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(6, ss7_6, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(7, ss7_7, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(8, ss7_8, termsLayout, iPreviousViewId, 0);

        iPreviousViewId = addTextView(ss8_0, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(1, ss8_1, termsLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(2, ss8_2, termsLayout, iPreviousViewId, 0);

        // Privacy
        RelativeLayout privacyLayout = findViewById(R.id.privacy_layout);

        // Privacy strings follow the same naming pattern as the terms strings, with a P prefix.
        SpannableString ssP0_0 = new SpannableString(getResources().getString(R.string.privacy_0_0, sAppName));
        Spannable ssP1_0 = new SpannableString(getResources().getString(R.string.privacy_1_0));
        SpannableString ssP1_1 = new SpannableString(getResources().getString(R.string.privacy_1_1, sAppName));
        SpannableString ssP1_2 = new SpannableString(getResources().getString(R.string.privacy_1_2, sAppName));
        SpannableString ssP1_3 = new SpannableString(getResources().getString(R.string.privacy_1_3, sAppName));
        SpannableString ssP1_4 = new SpannableString(getResources().getString(R.string.privacy_1_4, sAppName));
        SpannableString ssP1_5 = new SpannableString(getResources().getString(R.string.privacy_1_5, sAppName));
        Spannable ssP2_0 = new SpannableString(getResources().getString(R.string.privacy_2_0));
        SpannableString ssP2_1 = new SpannableString(getResources().getString(R.string.privacy_2_1, sAppName));
        Spannable ssP3_0 = new SpannableString(getResources().getString(R.string.privacy_3_0));
        SpannableString ssP3_1 = new SpannableString(getResources().getString(R.string.privacy_3_1, sAppName));
        Spannable ssP4_0 = new SpannableString(getResources().getString(R.string.privacy_4_0));
        SpannableString ssP4_1 = new SpannableString(getResources().getString(R.string.privacy_4_1, sAppName));

        ssP1_0.setSpan(new ForegroundColorSpan(defaultTagColor), 0, ssP1_0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssP2_0.setSpan(new ForegroundColorSpan(defaultTagColor), 0, ssP2_0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssP3_0.setSpan(new ForegroundColorSpan(defaultTagColor), 0, ssP3_0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssP4_0.setSpan(new ForegroundColorSpan(defaultTagColor), 0, ssP4_0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The chain restarts at 0 because this is a different parent layout. Ids from terms_layout
        // cannot anchor views in privacy_layout.
        iPreviousViewId = 0;
        iPreviousViewId = addTextView(ssP0_0, privacyLayout, iPreviousViewId, 10);

        iPreviousViewId = addTextView(ssP1_0, privacyLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(1, ssP1_1, privacyLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(2, ssP1_2, privacyLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(3, ssP1_3, privacyLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(4, ssP1_4, privacyLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(5, ssP1_5, privacyLayout, iPreviousViewId, 0);

        iPreviousViewId = addTextView(ssP2_0, privacyLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(1, ssP2_1, privacyLayout, iPreviousViewId, 0);

        iPreviousViewId = addTextView(ssP3_0, privacyLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(1, ssP3_1, privacyLayout, iPreviousViewId, 0);

        iPreviousViewId = addTextView(ssP4_0, privacyLayout, iPreviousViewId, 0);
        iPreviousViewId = addTextView(1, ssP4_1, privacyLayout, iPreviousViewId, 0);
    }

    /**
     * Adds one unnumbered 15sp TextView, aligned left and placed under iAboveId when that id is
     * greater than 0. It returns the new view's id for the next call to use as its anchor.
     */
    public int addTextView(Spannable text, ViewGroup viewGroup, int iAboveId, int iTopMargin) {
        TextView tvTemplate;

        tvTemplate = new TextView(this);
        tvTemplate.setId(ViewIDGenerater.generateViewId());
        tvTemplate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvTemplate.setText(text);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(0, iTopMargin, 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // With no anchor, several views would overlap at the top of the layout, so every call
        // after the first must receive the previous id.
        if (iAboveId > 0)
            layoutParams.addRule(RelativeLayout.BELOW, iAboveId);
        viewGroup.addView(tvTemplate, layoutParams);

        return tvTemplate.getId();
    }

    /**
     * Adds two views for one numbered row: a number label on the left, then the text to its right.
     * Both get the same BELOW anchor, so they share the row's top edge.
     */
    public int addTextView(int iLevel, Spannable text, ViewGroup viewGroup, int iAboveId, int iTopMargin) {
        TextView tvTemplate;

        tvTemplate = new TextView(this);
        tvTemplate.setId(ViewIDGenerater.generateViewId());
        tvTemplate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // The label is the level plus a dot and a space. For example, 3 becomes "3. ".
        tvTemplate.setText(String.valueOf(iLevel) + ". ");

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Both views in the row get the same top margin, so they stay aligned when a margin is
        // passed.
        layoutParams.setMargins(0, iTopMargin, 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        if (iAboveId > 0)
            layoutParams.addRule(RelativeLayout.BELOW, iAboveId);
        viewGroup.addView(tvTemplate, layoutParams);
        // Kept so the text view can be placed with RIGHT_OF against the number label.
        int iNumberViewId = tvTemplate.getId();

        tvTemplate = new TextView(this);
        tvTemplate.setId(ViewIDGenerater.generateViewId());
        tvTemplate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvTemplate.setText(text);

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The 10dp right margin keeps wrapped lines away from the right edge.
        layoutParams.setMargins(0, iTopMargin, (int)getResources().getDimension(R.dimen.Value_10dp), 0);
        // RIGHT_OF plus BELOW places the text beside its number on the same row, not under it.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, iNumberViewId);
        if (iAboveId > 0)
            layoutParams.addRule(RelativeLayout.BELOW, iAboveId);
        viewGroup.addView(tvTemplate, layoutParams);

        // Returns the text view's id, not the number's, so the next row goes below the text. Long
        // items that wrap over several lines therefore do not overlap the next row.
        return tvTemplate.getId();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name through AppPixel each time it becomes visible.
        AppPixel.setScreenName(this, "TermsActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The extra is checked for presence and null before equals. Any other value, or
                // none, just closes this screen.
                if (getIntent().hasExtra("comFrom") == true && getIntent().getStringExtra("comFrom") != null && getIntent().getStringExtra("comFrom").equals("landing") == true)
                    startActivity(new Intent(TermsActivity.this, LandingActivity.class));
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Uses the same check as the up button, so both ways of leaving behave the same.
                if (getIntent().hasExtra("comFrom") == true && getIntent().getStringExtra("comFrom") != null && getIntent().getStringExtra("comFrom").equals("landing") == true)
                    startActivity(new Intent(TermsActivity.this, LandingActivity.class));
                finish();
                // Returns false after finish() without calling super, so the back key reaches only
                // this handler's own logic.
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
