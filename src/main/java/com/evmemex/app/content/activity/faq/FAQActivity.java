/*
 * Shows a scrollable list of FAQ categories and questions fetched through FAQRequest. onCreate
 * builds the toolbar, shows the progress layout, sets up the RecyclerView and starts getQuestion
 * with this activity as delegate. The question callback refills the shared mDataset, creates the
 * FAQAdapter on the first result and hides the progress layout. Tapping a question row opens
 * FAQAnsActivity with that question's text and key. On error the progress layout is hidden and,
 * unless GeneralHelper reports a forced re-login, an alert is shown whose confirm button closes
 * the screen.
 */
package com.evmemex.app.content.activity.faq;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.FAQ;
import com.evmemex.app.request.FAQRequest;
import com.evmemex.app.request.GeneralHelper;

import java.util.ArrayList;

public class FAQActivity extends AppCompatActivity
                        implements FAQRequest.Delegate {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private FAQAdapter mFAQAdapter = null;
    private FAQRequest mFAQRequest;

    /**
     * The adapter is built on this same list object, so clearing and refilling it here and then
     * calling notifyDataSetChanged updates the visible rows without handing the adapter a new
     * list.
     */
    private ArrayList<FAQ> mDataset = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress layout stays visible from here until one of the delegate callbacks hides
        // it.
        setContentView(R.layout.activity_faq);

        // Set ActionBar
        Toolbar toolBar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);

        // Add back button
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        ((LinearLayout)findViewById(R.id.progress_layout)).setVisibility(View.VISIBLE);

        //recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.faq_recycler_view);

        // False tells the RecyclerView that changes to the content may change its own size.
        recyclerView.setHasFixedSize(false);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //get question
        mFAQRequest = new FAQRequest(FAQActivity.this);
        // The delegate is assigned before getQuestion is called, so a callback raised by the
        // request can reach this activity.
        mFAQRequest.mDelegate = this;
        mFAQRequest.getQuestion();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppPixel.setScreenName(this, "FAQActivity");
        // Before the first result arrives the adapter is still null, so there is nothing to
        // refresh.
        if (mFAQAdapter != null) {
            mFAQAdapter.notifyDataSetChanged();
        }
    }

    //event listener
    //click ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow simply closes this screen.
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
        // Clearing first makes a later result replace the earlier list instead of adding to it.
        mDataset.clear();
        mDataset.addAll(data);
        // The two null entries become report rows in the adapter, and it hides the comment section
        // of the last one. With 5 FAQs the list has 7 rows: row 5 shows the comment button and row
        // 6 does not.
        mDataset.add(null);
        mDataset.add(null);

        // Only the first result creates and attaches the adapter; later results reuse it and just
        // notify.
        if (mFAQAdapter == null) {
            this.mFAQAdapter = new FAQAdapter(FAQActivity.this, mDataset);

            //set onItemClickListener
            this.mFAQAdapter.setOnItemClickListener(new FAQAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(view.getContext(), FAQAnsActivity.class);
                    // Only question rows get this listener, so the entry at this position is not
                    // null; FAQAnsActivity reads the "question" and "questionKey" extras.
                    intent.putExtra("question", mFAQAdapter.mDataset.get(position).mQuestion);
                    intent.putExtra("questionKey", mFAQAdapter.mDataset.get(position).mPkey);
                    view.getContext().startActivity(intent);
                }
            });

            recyclerView.setAdapter(this.mFAQAdapter);
        } else {
            mFAQAdapter.notifyDataSetChanged();
        }

        ((LinearLayout)findViewById(R.id.progress_layout)).setVisibility(View.GONE);
    }

    /**
     * Left empty because this screen only calls getQuestion.
     */
    @Override
    public void didFAQRequest_GetAnsFinished(String key, String answer) {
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

        // When isForceReLogin returns true, no alert is shown here.
        if (!GeneralHelper.isForceReLogin(FAQActivity.this, connectionErrorType, connectionErrorCode)) {
            String showErrorMessage = AppGlobal.showErrorMeesageWithType(FAQActivity.this, errorMessage, connectionErrorType, FAQActivity.this, request, errorCode, connectionErrorCode);
            AppGlobal.showAlertConfirmOnly(FAQActivity.this, showErrorMessage, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Confirming the alert closes the screen, because no list was loaded.
                    finish();
                }
            });
        }
    }

    /***********************************************************************
     * Delegate - FAQRequest - End
     *************************************************************************/
}
