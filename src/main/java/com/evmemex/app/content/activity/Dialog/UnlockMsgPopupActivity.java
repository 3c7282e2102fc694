/*
 * Shows a popup offering a paid plan from chat. Closing dismisses it, while submitting forwards
 * the member name and photo from the launching intent, together with a localized title, to
 * PaymentPlanActivity and then dismisses the popup.
 */
package com.evmemex.app.content.activity.Dialog;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.helper.AnimationHelper;

public class UnlockMsgPopupActivity extends DialogBaseActivity {

    private ImageView ivClose;
    private Button btnSubmit;
    private String mMemberName;
    private String mMemberPhoto;
    private String mCustomMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_msg_popup);
        if (getIntent() != null) {
            mMemberName = getIntent().getExtras().getString("username");
            mMemberPhoto = getIntent().getExtras().getString("userPhoto");
        }

        mCustomMessage = getResources().getString(R.string.BecomeVIP_Feature_ChatMemberList_Title);

        ivClose = (ImageView) findViewById(R.id.ivClose);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        ivClose.setOnClickListener(v -> finishAct());
        btnSubmit.setOnClickListener(v -> {
            Intent intent = new Intent(UnlockMsgPopupActivity.this, PaymentPlanActivity.class);
            // The "comeFrom" value tags the payment screen's entry point as chat, alongside the
            // forwarded member details.
            intent.putExtra("comeFrom","Chat");
            intent.putExtra("username", mMemberName);
            intent.putExtra("userPhoto", mMemberPhoto);
            intent.putExtra("customMessage", mCustomMessage);
            startActivity(intent);
            AnimationHelper.intentDialogAnimation(UnlockMsgPopupActivity.this);
            // The popup finishes right after starting the payment screen, so it does not stay
            // behind it.
            finishAct();
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    void finishAct() {
        finish();
        AnimationHelper.finishExitSlideDown(this);
    }

    @Override
    boolean closeActivityOnResume() {
        return false;
    }
}
