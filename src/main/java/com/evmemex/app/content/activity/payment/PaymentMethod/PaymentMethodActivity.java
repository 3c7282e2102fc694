/*
 * Popup that lets the user choose a payment method for a plan and hands the choice back to the
 * screen that launched it. The launching Intent supplies the title and tips texts, a
 * comma-separated method list, a matching comma-separated discount list, a Google Play extra
 * period and a plan position. onCreate turns these into PaymentMethod rows and keeps only rows
 * that received a display name. Tapping a row returns "method" and "position" with RESULT_OK. The
 * close button and back key finish without setting a result.
 */
package com.evmemex.app.content.activity.payment.PaymentMethod;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Constants;
import com.evmemex.app.content.helper.AnimationHelper;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PaymentMethodActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private PaymentMethodAdapter paymentMethodAdapter;
    private Button btnClose;
    private RelativeLayout popup_bg;
    private TextView tvTitle;
    private TextView tvTipsTitle;
    private TextView tvTipsContent;
    private ImageView ivTipsIcon;

    /**
     * Background taps close the popup only when both of these flags are true; mCanAction becomes
     * true 500 ms after onStart.
     */
    private boolean mCanBackgroundBack = false;
    private boolean mCanAction = false;          // Input Prepare
    private int mDelayActionTime = 500;

    /**
     * Copied from the "position" extra and returned unchanged in the result, so the caller knows
     * which plan the chosen method belongs to.
     */
    public int mPlanPosition;

    public String title;
    public String tipsTitle;
    public String tipsContent;
    public String tipsIconUrl;
    public String paymentMethods;
    public String paymentMethodsDiscount;
    public String googlePlayExtraPeriod;

    @Override
    protected void onStart() {
        super.onStart();
        // Created on the main thread, so the Runnable runs there too. Until it fires, taps on the
        // background cannot close the popup.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCanAction = true;
            }
        }, mDelayActionTime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // getExtras() is dereferenced directly, so the activity must be started with an extras
        // Bundle.
        title = getIntent().getExtras().getString("title", null);
        tipsTitle = getIntent().getExtras().getString("tipsTitle", null);
        tipsContent = getIntent().getExtras().getString("tipsContent", null);
        tipsIconUrl = getIntent().getExtras().getString("tipsIconUrl", null);

        // A null or empty title is replaced by the default string resource.
        if (title == null || title.length() == 0) {
            title = getResources().getString(R.string.paymentmethod_title);
        }

        // The tips values are normalised to "" so the checks below only need to test length.
        if (tipsTitle == null) {
            tipsTitle = "";
        }
        if (tipsContent == null) {
            tipsContent = "";
        }
        if (tipsIconUrl == null) {
            tipsIconUrl = "";
        }
        paymentMethods = getIntent().getExtras().getString("paymentMethod", "");
        // With the default ",,,", split drops the trailing empty strings and returns an empty
        // array, so no method gets a promo sentence.
        paymentMethodsDiscount = getIntent().getExtras().getString("paymentMethodDiscount", ",,,");
        googlePlayExtraPeriod = getIntent().getExtras().getString("googlePlayExtraPeriod", "");

        mPlanPosition = getIntent().getIntExtra("position", 0);

        // set UI Component
        popup_bg = findViewById(R.id.popup_bg);
        recyclerView = findViewById(R.id.payment_method_recycler_view);
        btnClose = findViewById(R.id.btnClose);
        tvTitle = findViewById(R.id.tvTitle);
        tvTipsTitle = findViewById(R.id.tvTipsTitle);
        tvTipsContent = findViewById(R.id.tvTipsContent);
        ivTipsIcon = findViewById(R.id.ivTipsIcon);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAct();
            }
        });
        popup_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCanAction && mCanBackgroundBack) {
                    finishAct();
                }
            }
        });
        // render UI Component default data
        if (title.length() > 0) {
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        if (tipsTitle.length() > 0) {
            tvTipsTitle.setText(tipsTitle);
        } else {
            tvTipsTitle.setVisibility(View.GONE);
        }

        if (tipsContent.length() > 0) {
            tvTipsContent.setText(tipsContent);
        } else {
            tvTipsContent.setVisibility(View.GONE);
        }

        if (tipsIconUrl.length() > 0) {
            Picasso.get().load(tipsIconUrl).error(R.drawable.bag).into(ivTipsIcon);
        } else {
            ivTipsIcon.setVisibility(View.GONE);
        }

        ArrayList<PaymentMethod> list = new ArrayList<>();

        // The two arrays line up by index. For methods "a, b" and discounts "x", method a gets "x"
        // and b gets no discount. An empty paymentMethods string splits into one empty entry,
        // which receives no name and is dropped.
        String[] methods = paymentMethods.split(",");
        String[] discounts = paymentMethodsDiscount.split(",");

        for (int i=0; i < methods.length; i++) {
            String s = methods[i].trim();
            PaymentMethod paymentMethod = new PaymentMethod();
            paymentMethod.method = s;
            // Only the Google Play constant, matched after trimming and ignoring case, gets a
            // name. Every other method keeps the empty name and is filtered out below.
            if (s.equalsIgnoreCase(Constants.PaymentMethod_GooglePlay)) {
                paymentMethod.name = getResources().getString(R.string.paymentmethod_googleplay);
                paymentMethod.nameTextColor = PaymentMethod.TextColor_NormalText;

                // Discount entries are used as given and are not trimmed. A missing entry, such as
                // one split away as a trailing empty string, leaves the promo blank.
                if (i < discounts.length) {
                    paymentMethod.promoSentence = discounts[i];
                } else {
                    paymentMethod.promoSentence = "";
                }
                paymentMethod.promoTextColor = PaymentMethod.TextColor_NormalText;

                if (this.googlePlayExtraPeriod != null && !this.googlePlayExtraPeriod.isEmpty()) {
                    // The extra period is inserted as the format argument of the resource string
                    // and is set only when the extra is non-empty.
                    paymentMethod.extraPeriod = getResources().getString(R.string.payment_method_extra_period, this.googlePlayExtraPeriod);
                }
            }
            // Because of this filter, indexes in list can differ from indexes in methods.
            if (paymentMethod.name != null && paymentMethod.name.length() > 0) {
                list.add(paymentMethod);
            }
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (paymentMethodAdapter == null) {
            paymentMethodAdapter = new PaymentMethodAdapter(this, list);
            // The adapter keeps its own copy of the plan position.
            paymentMethodAdapter.mPlanPosition = this.mPlanPosition;
            paymentMethodAdapter.setDelegateListener(new PaymentMethodAdapter.Delegate() {
                @Override
                public void onItemClick(View view, int position, PaymentMethodAdapter.ViewHolder holder) {
                    // The launching Intent is reused as the result, so the result carries every
                    // original extra plus the chosen method and the position.
                    Intent intent = getIntent();
                    // position indexes the filtered list, not the raw methods array
                    intent.putExtra("method", list.get(position).method);
                    intent.putExtra("position", mPlanPosition);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            recyclerView.setAdapter(paymentMethodAdapter);
        } else {
            paymentMethodAdapter.notifyDataSetChanged();
        }
        recyclerView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen name to the analytics helper each time the popup resumes.
        AppPixel.setScreenName(this, "PaymentMethodActivity");

        if (paymentMethodAdapter != null) {
            paymentMethodAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; finishAct then calls finish again and
        // adds the slide-down exit transition.
        super.onBackPressed();
        finishAct();
    }

    /**
     * Shared by the close button, background taps and back, so all three leave with the same
     * slide-down animation.
     */
    private void finishAct() {
        this.finish();
        AnimationHelper.finishExitSlideDown(this);
    }
}
