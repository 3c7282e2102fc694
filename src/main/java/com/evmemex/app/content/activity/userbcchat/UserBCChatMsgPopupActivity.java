/*
 * Shows a popup where the member edits and sends a broadcast chat message to the user named by the
 * "receiverKey" extra. onCreate starts a settings request behind a dim progress layer, and the
 * delegate callbacks prefill the text box from the setting's custom message or, through a second
 * templates request, from the template picked by the setting's template key. The layer is hidden
 * once prefill ends. Send and background taps are ignored until onStart's delayed task sets
 * mCanAction. A successful send returns RESULT_OK and closes the popup, while errors either open
 * PaymentPlanActivity or show an alert.
 */
package com.evmemex.app.content.activity.userbcchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.UserBCChat;
import com.evmemex.app.request.UserBCChatRequest;

public class UserBCChatMsgPopupActivity extends Activity implements UserBCChatRequest.Delegate
{
    private UserBCChatRequest mUserBCChatCheckRightRequest;
    private UserBCChatRequest mUserBCChatRequest;
    
    private RelativeLayout _viewProgress;
    /**
     * Stays empty unless the intent carries a non-null "receiverKey" extra, and is passed as is
     * with every send.
     */
    private String receiverKey = "";
    /**
     * Carries the setting's template key from the settings callback to the templates callback,
     * which looks it up.
     */
    private String templateKey = "";

    /**
     * Background taps close the popup only when both this flag and mCanAction are true.
     */
    private boolean mCanBackgroundBack = false;
    /**
     * Gate for send and background taps; only onStart's delayed task sets it, and nothing in this
     * class sets it back to false.
     */
    private boolean mCanAction = false;
    /**
     * Milliseconds onStart waits before setting mCanAction, so send and background taps are
     * dropped for the first 2.5 seconds.
     */
    private int mDelayActionTime = 2500;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userbcchat_msg_popup);

        // The delegate is assigned before getSetting is called, so the request's callbacks land in
        // this activity.
        mUserBCChatRequest = new UserBCChatRequest(this);
        mUserBCChatRequest.mDelegate = this;
        mUserBCChatRequest.getSetting();

        _viewProgress = (RelativeLayout) this.findViewById(R.id.layoutDimView);
        // The dim layer starts visible to cover the prefill; its empty click listener makes it
        // clickable, so taps are consumed instead of reaching the controls beneath.
        _viewProgress.setVisibility(View.VISIBLE);
        _viewProgress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {}
        });

        Intent intent = getIntent();
        if (intent.hasExtra("receiverKey") && intent.getStringExtra("receiverKey") != null){
            receiverKey = intent.getStringExtra("receiverKey");
        }

        EditText msgEdt = this.findViewById(R.id.etMsg);
        // The hint is formatted with R.string.he when the member's gender is "female" (case and
        // surrounding spaces ignored) and with R.string.she otherwise, including a null gender.
        msgEdt.setHint(getResources().getString(R.string.enter_chat_sd_userbcchat_desc, AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female") ? getResources().getString(R.string.he) : getResources().getString(R.string.she)));

        ImageView btnFreeSend = (ImageView) findViewById(R.id.ivFreeSend);
        btnFreeSend.setFocusable(true);
        btnFreeSend.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(!mCanAction){
                    return;
                }

                // The trimmed text is checked, so whitespace-only input counts as empty and gets
                // the error alert.
                String completeMsg = ((EditText) UserBCChatMsgPopupActivity.this.findViewById(R.id.etMsg)).getText().toString().trim();

                if(completeMsg.isEmpty())
                {
                    AppGlobal.showAlertConfirmOnly((Activity)UserBCChatMsgPopupActivity.this, getResources().getString(R.string.empty_message_err), null);
                }
                else
                {
                    _viewProgress.setVisibility(View.VISIBLE);
                    // The untrimmed text is sent; the progress layer blocks further taps until a
                    // callback hides it.
                    mUserBCChatRequest.sendNoRecordBCMsg(((EditText) UserBCChatMsgPopupActivity.this.findViewById(R.id.etMsg)).getText().toString(), receiverKey);
                }
            }
        });

        RelativeLayout backgroundView = (RelativeLayout)findViewById(R.id.popup_bg);
        backgroundView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(!mCanAction || !mCanBackgroundBack){
                    return;
                }
                UserBCChatMsgPopupActivity.this.finish();
            }
        });

        ImageButton btnClose = (ImageButton) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The close button skips the mCanAction gate and closes at once.
                UserBCChatMsgPopupActivity.this.finish();

            }
        });

        LinearLayout popupLayout = (LinearLayout)findViewById(R.id.popup_parent);
        // Passing null still makes the popup body clickable, so taps inside it are consumed and
        // never reach popup_bg's close handler.
        popupLayout.setOnClickListener(null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each start posts a new delayed task; once one runs, mCanAction stays true.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mCanAction = true;
            }
        }, mDelayActionTime);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating any items, so the menu is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()){

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AppPixel.setScreenName((Activity)this, "UserBCChatMsgPopupActivity");
    }

    // ################ UserBCChatRequestDelegate ################
    @Override
    public void didUserBCChatRequest_GetSettingFinished(UserBCChat setting)
    {
        // Picks the prefill in order: a non-blank custom message, then a template key that is
        // non-blank and not the text "null" in any case, then an empty box. Only the template
        // branch leaves the progress layer up, because the templates callback hides it later.
        if(setting.mCustomMessage != null && !setting.mCustomMessage.trim().isEmpty()){
            ((EditText) UserBCChatMsgPopupActivity.this.findViewById(R.id.etMsg)).setText(setting.mCustomMessage);
            _viewProgress.setVisibility(View.GONE);
        }else if(setting.mTemplateKey != null && !setting.mTemplateKey.trim().isEmpty() && !setting.mTemplateKey.trim().toLowerCase().equals("null")){
            templateKey = setting.mTemplateKey;
            mUserBCChatRequest.getTemplates();
        }else{
            ((EditText) UserBCChatMsgPopupActivity.this.findViewById(R.id.etMsg)).setText("");
            _viewProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat chat, boolean shouldShowPopup, boolean is1stfriendstab) {
    }

    @Override
    public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat templates) {
        // Repeats the key checks; a key of " abc " is looked up as "abc" in mTemplatesSelection.
        if(templateKey != null && !templateKey.trim().isEmpty() && !templateKey.trim().toLowerCase().equals("null")){
            if(templates != null && templates.mTemplatesSelection != null && templates.mTemplatesSelection.size() > 0){
                // A key missing from the selection yields null and the dereference throws; the
                // catch then falls through to clearing the box.
                try{
                    ((EditText) UserBCChatMsgPopupActivity.this.findViewById(R.id.etMsg)).setText(templates.mTemplatesSelection.get(templateKey.trim()).value.toString().trim());
                    _viewProgress.setVisibility(View.GONE);
                    return;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            ((EditText) UserBCChatMsgPopupActivity.this.findViewById(R.id.etMsg)).setText("");
        }
        // Reached on every path that does not return early, so the progress layer is always hidden
        // once templates arrive.
        _viewProgress.setVisibility(View.GONE);
    }

    @Override
    public void didUserBCChatRequest_UpdateDetailFinished(String successMsg) {
    }

    @Override
    public void didUserBCChatRequest_SendNoRecordBCMsgFinished(String successMsg) {
        _viewProgress.setVisibility(View.GONE);
        // Falls back to the local success string when the server message is null or blank.
        Toast.makeText(this, successMsg == null || successMsg.trim().isEmpty() ? getResources().getString(R.string.sd_userbcchat_success_msg) : successMsg, Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the starting activity that the message went out.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void didUserBCChatRequest_Error(UserBCChatRequest request, int requestID, String errorMsg, int errorStringID, int responseData, ETConnection.ConnectionErrorType errorType, int errorStatusCode)
    {
        // When isForceReLogin returns true this handler does nothing more, leaving the progress
        // layer shown.
        if(!GeneralHelper.isForceReLogin(this, errorType, errorStatusCode)) {
            _viewProgress.setVisibility(View.GONE);
            // Request ID 6 with error string ID 1 leads to PaymentPlanActivity, through a confirm
            // alert when the message has text and directly otherwise. Any other error shows an
            // alert whose text comes from showErrorMeesageWithType.
            if (requestID == 6 && errorStringID == 1) {
                if (!errorMsg.trim().isEmpty()) {
                    SingolAlertView av = new SingolAlertView(UserBCChatMsgPopupActivity.this);
                    av.setTitle(R.string.Activity_Msg_Alert_Title);
                    av.addMessage(errorMsg);
                    av.addButton(R.string.Confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent googleplayAct = new Intent(UserBCChatMsgPopupActivity.this, PaymentPlanActivity.class);
                            startActivity(googleplayAct);
                            finish();
                        }
                    });
                    av.show((Activity) UserBCChatMsgPopupActivity.this);
                } else {
                    Intent googleplayAct = new Intent(UserBCChatMsgPopupActivity.this, PaymentPlanActivity.class);
                    startActivity(googleplayAct);
                    finish();
                }
            } else {
                AppGlobal.showAlertConfirmOnly((Activity) UserBCChatMsgPopupActivity.this, AppGlobal.showErrorMeesageWithType(UserBCChatMsgPopupActivity.this, errorMsg, errorType, this, request, requestID, errorStatusCode), null);
            }
        }
    }
}
