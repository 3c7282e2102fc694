package com.evmemex.app.content.activity.memberprofile;

import android.os.Bundle;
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
import com.evmemex.app.request.ContactInfoRequest;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Member;

/**
 * Edits the member's contact handles (Facebook, WhatsApp, WeChat, LINE, Weibo, Instagram):
 * loads them, saves all six, and returns RESULT_OK.
 */
public class EditContactInfoActivity extends AppCompatActivity implements ContactInfoRequest.Delegate {

    private ContactInfoRequest mContactInfoRequest;
    private EditText etFacebook, etWhatsApp, etWeChat, etLine, etWeibo, etInstagram;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(R.string.contact_info_title);

        etFacebook = findViewById(R.id.etFacebook);
        etWhatsApp = findViewById(R.id.etWhatsApp);
        etWeChat = findViewById(R.id.etWeChat);
        etLine = findViewById(R.id.etLine);
        etWeibo = findViewById(R.id.etWeibo);
        etInstagram = findViewById(R.id.etInstagram);

        mContactInfoRequest = new ContactInfoRequest(this);
        mContactInfoRequest.mDelegate = this;

        findViewById(R.id.btnSave).setOnClickListener(v -> {
            showProgress(true);
            mContactInfoRequest.UpdateContactInfo(text(etFacebook), text(etWhatsApp), text(etWeChat), text(etLine), text(etWeibo), text(etInstagram));
        });

        showProgress(true);
        mContactInfoRequest.GetContactInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "EditContactInfoActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static String text(EditText editText) {
        return editText.getText().toString().trim();
    }

    private static void setText(EditText editText, String value) {
        editText.setText(value == null || value.equals("null") ? "" : value);
    }

    private void showProgress(boolean show) {
        findViewById(R.id.progress_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void didContactInfoRequest_GetFinished(Member member) {
        showProgress(false);
        if (member == null) return;
        setText(etFacebook, member.mFaceBook);
        setText(etWhatsApp, member.mWhatsApp);
        setText(etWeChat, member.mWeChat);
        setText(etLine, member.mLine);
        setText(etWeibo, member.mWeibo);
        setText(etInstagram, member.mInstagram);
    }

    @Override
    public void didContactInfoRequest_UpdateFinished(String returnMessage) {
        showProgress(false);
        Toast.makeText(this, returnMessage != null && !returnMessage.isEmpty() ? returnMessage : getString(R.string.save_success), Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void didContactInfoRequest_Error(ContactInfoRequest contactInfoRequest, int requestType, String resultMessage, ETConnection.ConnectionErrorType errorType, int responseCode) {
        showProgress(false);
        if (GeneralHelper.isForceReLogin(this, errorType, responseCode)) return;
        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, resultMessage, errorType, this, contactInfoRequest, requestType, responseCode), null);
    }
}
