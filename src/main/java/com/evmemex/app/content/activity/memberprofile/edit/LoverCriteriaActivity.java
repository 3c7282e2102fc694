/*
 * Loads the member's partner criteria into five text fields and sends them back on save. Two
 * MemberRequest objects are used: one wired to the edit delegate for reading and one to the update
 * delegate for writing, so each callback pair serves only its own request. onCreate starts the
 * read with the progress overlay shown. The read callback fills the fields, and the update
 * callback toasts and finishes with RESULT_OK. Both error callbacks share showError.
 */
package com.evmemex.app.content.activity.memberprofile.edit;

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
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.MemberRequest;

/**
 * Edits what the member looks for in a partner: free text plus an age range and a height range.
 * The current values come from the member's edit form; saving sends all five fields and returns
 * RESULT_OK.
 */
public class LoverCriteriaActivity extends AppCompatActivity implements MemberRequest.MemberEditDelegate, MemberRequest.UpdateMemberDetailDelegate {

    private MemberRequest mGetRequest;
    private MemberRequest mUpdateRequest;
    private EditText etLoverCriteria, etAgeFrom, etAgeTo, etHeightFrom, etHeightTo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lover_criteria);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(R.string.member_profile_lover_criteria);

        etLoverCriteria = findViewById(R.id.etLoverCriteria);
        etAgeFrom = findViewById(R.id.etAgeFrom);
        etAgeTo = findViewById(R.id.etAgeTo);
        etHeightFrom = findViewById(R.id.etHeightFrom);
        etHeightTo = findViewById(R.id.etHeightTo);

        // Separate instances keep each delegate on its own object: the read callbacks are set on
        // mGetRequest and the write callbacks on mUpdateRequest.
        mGetRequest = new MemberRequest(this);
        mGetRequest.mEditDelegate = this;
        mUpdateRequest = new MemberRequest(this);
        mUpdateRequest.mUpdateDelegate = this;

        findViewById(R.id.btnSave).setOnClickListener(v -> {
            showProgress(true);
            // All five fields are sent together as name/value pairs, each trimmed and otherwise
            // sent as typed, so an empty field goes out as an empty string.
            mUpdateRequest.updateMemberDetail(new String[][]{
                    {"loverCriteria", text(etLoverCriteria)},
                    {"ageFrom", text(etAgeFrom)}, {"ageTo", text(etAgeTo)},
                    {"heightFrom", text(etHeightFrom)}, {"heightTo", text(etHeightTo)}});
        });

        showProgress(true);
        // The read uses the stored member's random key. The overlay stays up until one of the read
        // callbacks hides it.
        mGetRequest.getMemberDetail(AppGlobal.mMember().mRandomKey, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "LoverCriteriaActivity");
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

    /**
     * Both null and the literal text "null" show as an empty field.
     */
    private static void setText(EditText editText, String value) {
        editText.setText(value == null || value.equals("null") ? "" : value);
    }

    private void showProgress(boolean show) {
        findViewById(R.id.progress_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shared by the read and the update error callbacks. It hides the overlay, returns quietly
     * when isForceReLogin returns true, and otherwise shows the built error text in a
     * single-button alert.
     */
    private void showError(MemberRequest request, int type, String message, ETConnection.ConnectionErrorType errorType, int responseCode) {
        showProgress(false);
        if (GeneralHelper.isForceReLogin(this, errorType, responseCode)) return;
        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request, type, responseCode), null);
    }

    @Override
    public void didMemberRequest_GetMemberDetailFinished(Member member, int type) {
        showProgress(false);
        // A null member only hides the overlay and leaves the fields as they are.
        if (member == null) return;
        // The edit form carries the stored values in the *Key fields.
        setText(etLoverCriteria, member.mLoverCriteriaKey != null ? member.mLoverCriteriaKey : member.mLoverCriteria);
        // Each field prefers its *Key value and falls back to the plain one only when the key is
        // null, so an empty key string is still used.
        setText(etAgeFrom, member.mAgeFromKey != null ? member.mAgeFromKey : member.mAgeFrom);
        setText(etAgeTo, member.mAgeToKey != null ? member.mAgeToKey : member.mAgeTo);
        setText(etHeightFrom, member.mHeightFromKey != null ? member.mHeightFromKey : member.mHeightFrom);
        setText(etHeightTo, member.mHeightToKey != null ? member.mHeightToKey : member.mHeightTo);
    }

    @Override
    public void didMemberRequest_Error(MemberRequest request, int type, String message, ETConnection.ConnectionErrorType errorType, int responseCode) {
        showError(request, type, message, errorType, responseCode);
    }

    @Override
    public void didMemberRequest_UpdateMemberDetailFinished(String message) {
        showProgress(false);
        // An empty or null message falls back to save_success.
        Toast.makeText(this, message != null && !message.isEmpty() ? message : getString(R.string.save_success), Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void didMemberRequest_UpdateMemberDetail_Error(MemberRequest request, int type, String message, ETConnection.ConnectionErrorType errorType, int responseCode) {
        showError(request, type, message, errorType, responseCode);
    }
}
