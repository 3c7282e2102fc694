/*
 * Shows one photo as a page. newInstance stores the page number, the photo's URL and the full URL
 * list in the arguments, and onCreate reads them back. onCreateView loads the photo with Picasso,
 * and a tap opens ImageBrowserActivity at this page with the whole list. reloadImage retries the
 * load only when the view holds no image.
 */
package com.evmemex.app.content.activity.managephoto;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.imageBrowser.ImageBrowserActivity;
import com.evmemex.app.request.Photo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MemberPhotoFragment extends Fragment {
    private Context mContext;

    /**
     * Key for the page number; the photo URL and the URL list are stored under the keys url and
     * urls.
     */
    public static final String ARG_PAGE = "page";
    private int mPageNumber;

    private String mPhotoURL;

    public ImageView mImageView;

    private int resId;
    private ArrayList<String> urls;

    /**
     * The values go through the arguments Bundle rather than fields, so they are still there when
     * the fragment is recreated.
     */
    public static MemberPhotoFragment newInstance(int page,Photo photo, ArrayList<String> urls) {
        MemberPhotoFragment fragment = new MemberPhotoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putString("url", photo.mPhotoURL);
        args.putStringArrayList("urls", urls);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is taken here and used later by the click listener to start
        // ImageBrowserActivity.
        mContext = this.getActivity();
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mPhotoURL = getArguments().getString("url");
        urls = getArguments().getStringArrayList("urls");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_fragment, container, false);

        mImageView = (ImageView) v.findViewById(R.id.IVMemberPhoto);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null list, as when the arguments held none, makes the tap do nothing.
                if (urls != null){
                    Intent intent = new Intent(mContext, ImageBrowserActivity.class);
                    intent.putStringArrayListExtra("photoUrlArrayList", urls);
                    // mPageNumber is passed as the start index, so it must match this photo's
                    // index in urls.
                    intent.putExtra("position", mPageNumber);
                    mContext.startActivity(intent);
                }
            }
        });

        // The load is tagged with the activity, so a Picasso call on that tag can pause or cancel
        // every page's load together.
        Picasso.get().load(AppGlobal.getPhotoUrl(mPhotoURL))
                .placeholder(R.drawable.empty_profile_photo)
                .error(R.drawable.empty_profile_photo)
                .tag(this.getActivity())
                .into(mImageView);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Call only after onCreateView, since mImageView is set there. A view already showing a photo,
     * placeholder or error image is left alone.
     */
    public void reloadImage() {
        if(mImageView.getDrawable() == null) {
            Picasso.get().load(AppGlobal.getPhotoUrl(mPhotoURL))
                    .placeholder(R.drawable.empty_profile_photo)
                    .error(R.drawable.empty_profile_photo)
                    .tag(this.getActivity())
                    .into(mImageView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only this page's pending load, so other pages keep loading.
        if (mImageView != null) {
            Picasso.get().cancelRequest(mImageView);
        }
    }
}
