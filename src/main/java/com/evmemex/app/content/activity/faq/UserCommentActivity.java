/*
 * A form for sending a free-text comment through UserCommentRequest. The comeFrom code from the
 * intent chooses the toolbar title and is sent along with the comment. The confirm menu item runs
 * attemptAddUserComment, which disables the confirm item and the text field, checks that the
 * trimmed text is not empty, then calls addComment. Both delegate callbacks enable the controls
 * again. Success shows a toast and closes the screen. An error shows an alert, unless a forced
 * re-login is reported, and closing that alert also closes the screen. mMenu is set in
 * onCreateOptionsMenu, and the confirm item can only be tapped after that runs.
 */
package com.evmemex.app.content.activity.faq;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.plugin.AutoResizeTextView;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.UserCommentRequest;

public class UserCommentActivity extends AppCompatActivity
                                implements UserCommentRequest.Delegate {

    //global variables
    private Menu mMenu;
    private UserCommentRequest mUserCommentRequest;

    //send message from
    private int comeFrom = comeFrom_Normal;
    //        1 from rating, 2 from sms
    public final static int comeFrom_Normal = 0;
    public final static int comeFrom_Rating = 1;
    public final static int comeFrom_Sms = 2;
    /**
     * FAQAdapter passes this code when a user opens the form from the FAQ list.
     */
    public final static int comeFrom_Faq = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_text);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.my_toolbar_title);

        Intent intent = getIntent();
        if (intent.hasExtra("comeFrom")) {
            // The fallback 0 is the same as comeFrom_Normal.
            comeFrom = intent.getIntExtra("comeFrom", 0);
        }

        //set title
        if(comeFrom == comeFrom_Faq || comeFrom == comeFrom_Normal)
        {
            toolbarTitle.setText(getResources().getString(R.string.askQuestion));
        }
        else
        {
            toolbarTitle.setText(getResources().getString(R.string.user_comment));
        }

        setSupportActionBar(myToolbar);

        // Add back button
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        //set text
        AutoResizeTextView tvDesc = findViewById(R.id.tvTextDesc);
        tvDesc.setVisibility(View.VISIBLE);
        tvDesc.setText(getResources().getString(R.string.user_cm_desc_3));
        // Each description is held to two lines.
        tvDesc.setMaxLines(2);

        AutoResizeTextView tvDesc_2 = findViewById(R.id.tvTextDesc_2);
        tvDesc_2.setVisibility(View.VISIBLE);
        tvDesc_2.setText(getResources().getString(R.string.user_cm_desc_2));
        tvDesc_2.setMaxLines(2);

        // One request object is made per screen and reused for every submit.
        mUserCommentRequest = new UserCommentRequest(UserCommentActivity.this);
        mUserCommentRequest.mDelegate = this;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppPixel.setScreenName(this, "UserCommentActivity");
    }

    //create action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        this.mMenu = menu;
        return true;
    }

    //click ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        else if (id == R.id.action_confirm) {
            attemptAddUserComment();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //attemptAddUserComment
    private void attemptAddUserComment() {
        //edit infor
        mMenu.findItem(R.id.action_confirm).setEnabled(false);
        EditText txtContent = (EditText) findViewById(R.id.txtContent);
        txtContent.setEnabled(false);

        // Trimming turns input such as "   " into "", which fails the empty check below.
        String content = String.valueOf(txtContent.getText()).trim();
        // Reset errors.
        txtContent.setError(null);

        //content check
        if (TextUtils.isEmpty(content)) {
            txtContent.setError(getString(R.string.error_field_required));
            txtContent.requestFocus();

            // Enabled again so the user can type text and retry.
            mMenu.findItem(R.id.action_confirm).setEnabled(true);
            txtContent.setEnabled(true);
            return;
        }

        // comeFrom goes with the text so the request knows where the form was opened from.
        mUserCommentRequest.addComment(content, comeFrom);
    }


    /*
    *  Delegate - UserCommentRequest - Start
    *************************************************************************/

    @Override
    public void didUserCommentRequest_AddCommentFinished(String message) {

        // The controls are enabled again before the toast and finish.
        mMenu.findItem(R.id.action_confirm).setEnabled(true);
        EditText txtContent = (EditText) findViewById(R.id.txtContent);
        txtContent.setEnabled(true);

        // A non-blank server message is shown as is; null or " " falls back to the sd_success
        // string.
        Toast toast = Toast.makeText(UserCommentActivity.this, (message != null && !message.trim().isEmpty()) ? message : UserCommentActivity.this.getResources().getString(R.string.sd_success), Toast.LENGTH_SHORT);
        toast.show();

        // The screen closes after a successful send.
        finish();
    }

    @Override
    public void didUserCommentRequest_Error(final UserCommentRequest request,
                                    int errorCode,                                  String errorMessage,
                                    ETConnection.ConnectionErrorType connectionErrorType,
                                    int connectionErrorCode) {

        // The controls are enabled again so the user can retry after the alert.
        mMenu.findItem(R.id.action_confirm).setEnabled(true);
        EditText txtContent = (EditText) findViewById(R.id.txtContent);
        txtContent.setEnabled(true);

        // When isForceReLogin returns true, no alert is shown here.
        if (!GeneralHelper.isForceReLogin(UserCommentActivity.this, connectionErrorType, connectionErrorCode)) {
            String showErrorMessage = AppGlobal.showErrorMeesageWithType(UserCommentActivity.this, errorMessage, connectionErrorType, UserCommentActivity.this, request, errorCode, connectionErrorCode);
            AppGlobal.showAlertConfirmOnly(UserCommentActivity.this, showErrorMessage, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Confirming the alert closes the form, and the typed text is not kept.
                    finish();
                }
            });
        }

    }

    /***********************************************************************
     * Delegate - UserCommentRequest - End
     *************************************************************************/
}
