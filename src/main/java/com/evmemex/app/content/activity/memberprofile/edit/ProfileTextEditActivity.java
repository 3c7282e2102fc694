/*
 * Edits a single text value and returns it to the caller without contacting the server. onCreate
 * picks the length cap and input style from valName, chooses between the pending and the approved
 * value, and fills the field, while a watcher keeps a character counter in step with the text. The
 * complete action trims the text, refuses a blank name and returns valName and the text with
 * RESULT_OK. The up button finishes with no result.
 */
package com.evmemex.app.content.activity.memberprofile.edit;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.framework.Pixel.AppPixel;

/**
 * Edits one text value: the member's name (valName "name") or self-introduction ("profile").
 * Extras: valName, displayVal (approved value), tempVal (value waiting for approval), valApproved
 * ("False" when the waiting value was rejected), typeTitle (optional title).
 * Result: typeName (= valName) and typeVal (the trimmed text).
 */
public class ProfileTextEditActivity extends AppCompatActivity {

    /**
     * These are the character caps for the name and for any other value; every valName other than
     * "name" uses MaxTextLength.
     */
    private static final int MaxNameLength = 20;
    private static final int MaxTextLength = 500;

    private String mValName = "";
    private EditText mEditText;
    private int mMaxLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_text_edit);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        if (intent.getStringExtra("valName") != null) mValName = intent.getStringExtra("valName");
        String displayVal = intent.getStringExtra("displayVal");
        String tempVal = intent.getStringExtra("tempVal");
        String valApproved = intent.getStringExtra("valApproved");

        // Only the exact, case-sensitive value "name" selects the name rules. A missing valName
        // leaves mValName empty, so the text rules apply.
        boolean isName = mValName.equals("name");
        String title = intent.getStringExtra("typeTitle");
        if (title == null) title = getResources().getString(isName ? R.string.name : R.string.profile_text_edit_intro_title);
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(title);

        mMaxLength = isName ? MaxNameLength : MaxTextLength;
        mEditText = findViewById(R.id.etText);
        // LengthFilter limits typed and pasted text to mMaxLength characters.
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLength)});
        if (isName) {
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            mEditText.setMaxLines(1);
        }

        // A value waiting for approval is edited instead of the approved one, with a hint on its
        // state.
        boolean hasTemp = tempVal != null && !tempVal.trim().isEmpty() && !tempVal.equals("null");
        TextView tvHint = findViewById(R.id.tvHint);
        if (hasTemp) {
            tvHint.setVisibility(View.VISIBLE);
            tvHint.setText("False".equalsIgnoreCase(valApproved) ? R.string.warning_intro_rejected : R.string.warning_intro_waiting_approval);
        } else {
            tvHint.setVisibility(View.GONE);
        }
        String text = hasTemp ? tempVal : (displayVal == null || displayVal.equals("null") ? "" : displayVal);
        // Text longer than the cap is cut to its first mMaxLength characters, so a 530-character
        // introduction keeps 500.
        if (text.length() > mMaxLength) text = text.substring(0, mMaxLength);

        final TextView tvCount = findViewById(R.id.tvCount);
        // The watcher is added before setText, so the counter also shows the initial length; a
        // 3-character name gives "3 / 20".
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                tvCount.setText(s.length() + " / " + mMaxLength);
            }
        });
        mEditText.setText(text);
        mEditText.setSelection(mEditText.getText().length());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getClass returns the runtime class, so a subclass such as EditTextActivity reports its
        // own name.
        AppPixel.setScreenName(this, getClass().getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_complete) {
            // The returned text is trimmed, so surrounding spaces are dropped even though the
            // field keeps them.
            String text = mEditText.getText().toString().trim();
            // A name cannot be blank; the introduction may be cleared.
            if (mValName.equals("name") && text.isEmpty()) {
                mEditText.setError(getResources().getString(R.string.error_field_required));
                // Returning here keeps the screen open with the error on the field.
                return true;
            }
            Intent data = new Intent();
            data.putExtra("typeName", mValName);
            data.putExtra("typeVal", text);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
