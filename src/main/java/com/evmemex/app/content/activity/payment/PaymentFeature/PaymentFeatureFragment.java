/*
 * Displays one payment feature card built from a PaymentFeature. newInstance stores the feature in
 * the fragment arguments, onCreate reads it back into paymentFeature, and onCreateView inflates
 * the layout and fills in the icon, the HTML title, an optional description and an optional
 * member-photo block. onCreateView reads paymentFeature without a null check, so the fragment must
 * be created through newInstance. Images load asynchronously through Picasso, from URLs built by
 * AppGlobal.getPhotoUrl.
 */
package com.evmemex.app.content.activity.payment.PaymentFeature;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.base.CircleBorderTransform;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.request.PaymentFeature;
import com.squareup.picasso.Picasso;

public class PaymentFeatureFragment extends Fragment {
    private static final String KEY_INPUT = "input";
    private PaymentFeature paymentFeature;
    private View view;
    private ImageView ivFeature;
    private ImageView ivUserIcon;
    private ImageView ivUserFeature;
    private TextView tvTitle;
    private TextView tvDesc;
    private RelativeLayout userIconContainer;
    private Context mContext;

    /**
     * The feature goes into the arguments Bundle rather than a field, because Android keeps that
     * Bundle and restores it when it recreates the fragment.
     */
    public static PaymentFeatureFragment newInstance(PaymentFeature paymentFeature) {
        PaymentFeatureFragment fragment = new PaymentFeatureFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_INPUT, paymentFeature);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no arguments were set, paymentFeature stays null, and onCreateView depends on it
        // being present.
        if (getArguments() != null) {
            paymentFeature = getArguments().getParcelable(KEY_INPUT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_payment_plan_feature, container, false);
        mContext = getActivity();
        userIconContainer = view.findViewById(R.id.userIconContainer);
        ivUserIcon = view.findViewById(R.id.ivUserIcon);
        ivUserFeature = view.findViewById(R.id.ivUserFeature);
        ivFeature = view.findViewById(R.id.ivIcon);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvDesc = view.findViewById(R.id.tvDesc);

        // The icon is requested only for a non-empty path; otherwise ivFeature keeps whatever the
        // layout gives it.
        if (paymentFeature.getIcon() != null && paymentFeature.getIcon().length() > 0) {
            Picasso.get().load(AppGlobal.getPhotoUrl(paymentFeature.getIcon())).into(ivFeature);
        }

        // API 24 and later use the overload that takes a mode flag; older devices fall back to the
        // one-argument form. Either way the title is parsed as HTML markup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvTitle.setText(Html.fromHtml(paymentFeature.getTitle(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvTitle.setText(Html.fromHtml(paymentFeature.getTitle()));
        }

        // A null or empty description hides the view with GONE, so it takes no space, and clears
        // any text it held.
        if (paymentFeature.getDesc() != null && paymentFeature.getDesc().length() > 0) {
            tvDesc.setVisibility(View.VISIBLE);
            tvDesc.setText(paymentFeature.getDesc());
        } else {
            tvDesc.setVisibility(View.GONE);
            tvDesc.setText("");
        }

        // The member block appears only when a member photo path is present. It shows the circular
        // photo together with a second copy of the feature icon.
        if (paymentFeature.getMemberPhoto() != null && paymentFeature.getMemberPhoto().length() > 0) {
            userIconContainer.setVisibility(View.VISIBLE);

            // getDimension returns pixels as a float, and the cast truncates it, so 2.75 becomes a
            // border of 2.
            int borderSize = (int)(mContext.getResources().getDimension(R.dimen.photo_borderRadius));
            // The placeholder and the error image are the same empty circle. tag(this) groups the
            // request under this fragment so Picasso can pause or cancel it by tag.
            Picasso.get().load(AppGlobal.getPhotoUrl(paymentFeature.getMemberPhoto()))
                    .transform(new CircleBorderTransform().borderRadius(borderSize).build())
                    .placeholder(R.drawable.empty_circle_photo)
                    .error(R.drawable.empty_circle_photo)
                    .tag(this)
                    .into(ivUserIcon);

            // This loads the same icon path used for ivFeature into the badge inside the member
            // block.
            Picasso.get().load(AppGlobal.getPhotoUrl(paymentFeature.getIcon())).into(ivUserFeature);
        } else {
            userIconContainer.setVisibility(View.GONE);

        }

        return view;
    }


}
