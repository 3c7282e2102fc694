/*
 * Shows the photo URLs from the launching intent as full-screen pages. ImagePagerAdapter builds
 * one tap-to-close ImageView per URL and loads it through Picasso, tagged with the activity. The
 * page listener keeps the "n / total" counter in step, and onDestroy cancels every load carrying
 * that tag. mUrls, mPlaceholder and mErrorImage are filled in onCreate before the adapter is set,
 * and the adapter only reads them.
 */
package com.evmemex.app.framework.imageBrowser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Full-screen pager over a list of photo URLs (relative paths or full URLs). Swipe to page, tap
 * a photo or press back to close.
 * Extras: photoUrlArrayList, position (first page shown), placeholderImage and errorImage
 * (drawable ids).
 */
public class ImageBrowserActivity extends AppCompatActivity {

    private ArrayList<String> mUrls = new ArrayList<>();
    private int mPlaceholder;
    private int mErrorImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browser);

        Intent intent = getIntent();
        // Without the extra the empty list stays, so the pager has no pages and the counter is
        // blank and hidden.
        if (intent.getStringArrayListExtra("photoUrlArrayList") != null)
            mUrls = intent.getStringArrayListExtra("photoUrlArrayList");
        mPlaceholder = intent.getIntExtra("placeholderImage", R.drawable.empty_photo);
        // When neither extra is given, both the placeholder and the error image fall back to
        // empty_photo.
        mErrorImage = intent.getIntExtra("errorImage", mPlaceholder);
        int position = intent.getIntExtra("position", 0);

        final TextView tvIndex = findViewById(R.id.tvIndex);
        ViewPager pager = findViewById(R.id.vpImage);
        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                tvIndex.setText((page + 1) + " / " + mUrls.size());
            }
        });
        // An out-of-range start falls back to the first page, e.g. position 5 with 3 URLs shows "1
        // / 3".
        if (position < 0 || position >= mUrls.size()) position = 0;
        pager.setCurrentItem(position, false);
        // Set by hand because the page listener may not fire for the starting page, e.g. when page
        // 0 is already current.
        tvIndex.setText(mUrls.isEmpty() ? "" : (position + 1) + " / " + mUrls.size());
        tvIndex.setVisibility(mUrls.size() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the loads tagged in instantiateItem so none of them delivers into views of the
        // finished activity.
        Picasso.get().cancelTag(this);
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the ImageView itself as the page key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(v -> finish());
            String url = mUrls.get(position);
            // A null or empty entry passes a null path, which Picasso shows as the placeholder
            // without a request; other entries go through AppGlobal.getPhotoUrl.
            Picasso.get().load(url == null || url.isEmpty() ? null : AppGlobal.getPhotoUrl(url))
                    .placeholder(mPlaceholder)
                    .error(mErrorImage)
                    .tag(ImageBrowserActivity.this)
                    .into(imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
