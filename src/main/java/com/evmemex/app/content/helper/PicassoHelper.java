package com.evmemex.app.content.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.ImageView;

import com.evmemex.app.content.activity.base.RecyclerViewScrollListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;

import jp.wasabeef.picasso.transformations.internal.FastBlur;

/**
 * Loads images into views with Picasso. Every load carries the caller's tag, so a list adapter can
 * cancel a row's pending load with Picasso.get().cancelTag(holder) when the row is recycled.
 * Preloads share one tag and are cancelled together.
 */
public class PicassoHelper {

    /**
     * Blur applied to the image before any other transformation: radius of the blur and the
     * factor the image is scaled down by first (larger is faster and softer).
     */
    public static class BlurConfig {
        public final int mRadius;
        public final int mSampling;

        public BlurConfig(int radius, int sampling) {
            this.mRadius = radius;
            this.mSampling = sampling;
        }
    }

    public static void load(Context context, Object tag, String url, ImageView imageView, int placeholderResId, int errorResId) {
        load(context, tag, url, imageView, placeholderResId, errorResId, null, null, null);
    }

    public static void load(Context context, Object tag, String url, ImageView imageView, int placeholderResId, int errorResId, Transformation transformation) {
        load(context, tag, url, imageView, placeholderResId, errorResId, transformation, null, null);
    }

    public static void load(Context context, Object tag, String url, ImageView imageView, int placeholderResId, int errorResId, Transformation transformation, Callback callback) {
        load(context, tag, url, imageView, placeholderResId, errorResId, transformation, callback, null);
    }

    /**
     * An empty url only shows the placeholder (Picasso rejects an empty path); the callback is
     * not called then.
     */
    public static void load(Context context, Object tag, String url, ImageView imageView, int placeholderResId, int errorResId, Transformation transformation, Callback callback, BlurConfig blurConfig) {
        String path = TextUtils.isEmpty(url) || url.trim().length() == 0 ? null : url;
        RequestCreator request = picasso(context).load(path);
        into(context, request, tag, imageView, placeholderResId, errorResId, transformation, callback, blurConfig);
    }

    public static void load(Context context, Object tag, File file, ImageView imageView, int placeholderResId, int errorResId, Transformation transformation, Callback callback) {
        load(context, tag, file, imageView, placeholderResId, errorResId, transformation, callback, null);
    }

    public static void load(Context context, Object tag, File file, ImageView imageView, int placeholderResId, int errorResId, Transformation transformation, Callback callback, BlurConfig blurConfig) {
        RequestCreator request = file == null ? picasso(context).load((String) null) : picasso(context).load(file);
        into(context, request, tag, imageView, placeholderResId, errorResId, transformation, callback, blurConfig);
    }

    /**
     * Fetches the image into Picasso's caches without showing it, so it appears at once when a row
     * scrolls into view.
     */
    public static void preloadImage(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) return;
        picasso(context).load(url).tag(RecyclerViewScrollListener.TAG).fetch();
    }

    /**
     * Cancels every preload still waiting or running.
     */
    public static void cancelPreloadImage(Context context) {
        if (context == null) return;
        picasso(context).cancelTag(RecyclerViewScrollListener.TAG);
    }

    private static void into(Context context, RequestCreator request, Object tag, ImageView imageView, int placeholderResId, int errorResId, Transformation transformation, Callback callback, BlurConfig blurConfig) {
        if (tag != null) request.tag(tag);
        if (placeholderResId != 0) request.placeholder(placeholderResId);
        if (errorResId != 0) request.error(errorResId);
        if (blurConfig != null) request.transform(new BlurTransformation(blurConfig.mRadius, blurConfig.mSampling));
        if (transformation != null) request.transform(transformation);
        if (callback != null) {
            request.into(imageView, callback);
        } else {
            request.into(imageView);
        }
    }

    /**
     * Picasso's shared instance; when it cannot set itself up (its start-up provider did not run)
     * one is built from the given context and installed as the shared instance.
     */
    private static Picasso picasso(Context context) {
        try {
            return Picasso.get();
        } catch (IllegalStateException e) {
            synchronized (PicassoHelper.class) {
                try {
                    Picasso.setSingletonInstance(new Picasso.Builder(context.getApplicationContext()).build());
                } catch (IllegalStateException alreadySet) {
                    // Another thread installed it first.
                }
            }
            return Picasso.get();
        }
    }

    /**
     * Scales the image down by sampling and blurs it in Java (FastBlur), so it also works where
     * RenderScript is not available.
     */
    private static class BlurTransformation implements Transformation {
        private final int mRadius;
        private final int mSampling;

        BlurTransformation(int radius, int sampling) {
            mRadius = Math.max(radius, 1);
            mSampling = Math.max(sampling, 1);
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int width = Math.max(source.getWidth() / mSampling, 1);
            int height = Math.max(source.getHeight() / mSampling, 1);

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(1f / mSampling, 1f / mSampling);
            Paint paint = new Paint();
            paint.setFlags(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(source, 0, 0, paint);
            source.recycle();

            return FastBlur.blur(bitmap, mRadius, true);
        }

        @Override
        public String key() {
            return "BlurTransformation(radius=" + mRadius + ", sampling=" + mSampling + ")";
        }
    }
}
