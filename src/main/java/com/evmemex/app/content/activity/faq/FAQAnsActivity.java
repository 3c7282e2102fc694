/*
 * Shows one FAQ question and its answer. onCreate reads the question text and key from the intent
 * extras that FAQActivity sets, and shows the question right away. It then calls
 * FAQRequest.getAnswer with this activity as delegate while the progress layout is visible. The
 * answer callback fills the answer text and hides the progress layout. On error the progress
 * layout is hidden and, unless a forced re-login is reported, an alert is shown that leaves the
 * screen open.
 */
package com.evmemex.app.content.activity.faq;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.FAQ;
import com.evmemex.app.request.FAQRequest;
import com.evmemex.app.request.GeneralHelper;

import java.util.ArrayList;

public class FAQAnsActivity extends AppCompatActivity
                            implements FAQRequest.Delegate {

    private TextView mTVAnswer;

    private FAQRequest mFAQRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_ans);

        // Set ActionBar
        Toolbar toolBar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);

        // Add back button
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();

        ((LinearLayout)findViewById(R.id.progress_layout)).setVisibility(View.VISIBLE);

        //question
        String question = intent.hasExtra("question") ? intent.getStringExtra("question") != null ? intent.getStringExtra("question") : "" : "";
        ((TextView)findViewById(R.id.tvQuestion)).setText(question);

        //answer
        mTVAnswer = (TextView)findViewById(R.id.tvAnswer);

        //get answer
        mFAQRequest = new FAQRequest(FAQAnsActivity.this);
        // The delegate is set before getAnswer so the result can reach this activity.
        mFAQRequest.mDelegate = this;

        // When the key extra is missing or null, "-1" is passed to getAnswer.
        String questionKey = intent.hasExtra("questionKey") ? intent.getStringExtra("questionKey") != null ? intent.getStringExtra("questionKey") : "-1" : "-1";
        mFAQRequest.getAnswer(questionKey);

    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppPixel.setScreenName(this, "FAQAnsActivity");
    }

    //event listener
    //click ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
    *  Delegate - FAQRequest - Start
    *************************************************************************/

    @Override
    public void didFAQRequest_GetQuestionFinished(FAQRequest request, ArrayList<FAQ> data) {
    }

    @Override
    public void didFAQRequest_GetAnsFinished(String key, String answer) {

        // The answer goes in as plain text in the view looked up in onCreate.
        mTVAnswer.setText(answer);

        ((LinearLayout)findViewById(R.id.progress_layout)).setVisibility(View.GONE);
    }

    @Override
    public void didFAQRequest_Error(final FAQRequest request,
                                    int errorCode,
                                    String errorMessage,
                                    int page,
                                    int member_id,
                                    ETConnection.ConnectionErrorType connectionErrorType,
                                    int connectionErrorCode) {

        ((LinearLayout)findViewById(R.id.progress_layout)).setVisibility(View.GONE);

        if (!GeneralHelper.isForceReLogin(FAQAnsActivity.this, connectionErrorType, connectionErrorCode)) {
            String showErrorMessage = AppGlobal.showErrorMeesageWithType(FAQAnsActivity.this, errorMessage, connectionErrorType, FAQAnsActivity.this, request, errorCode, connectionErrorCode);
            // With a null listener the alert only closes itself, so the question stays on screen.
            AppGlobal.showAlertConfirmOnly(FAQAnsActivity.this, showErrorMessage, null);
        }
    }

    /***********************************************************************
     * Delegate - FAQRequest - End
     *************************************************************************/

}
