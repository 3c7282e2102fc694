// Stand-in for Android-Image-Cropper's CropImageView (library not served here): shows a bitmap with a movable crop rectangle.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Draws the loaded bitmap (scaled by the scale type) with the crop rectangle over it; the
 * rectangle can be dragged. The crop rectangle and getOriBitmap() are in the coordinates of the
 * bitmap as currently rotated; rotateImage turns the bitmap clockwise and resets the crop
 * rectangle to the default: the largest rectangle with the aspect ratio, centred.
 */
public class CropImageView extends View {

    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum ScaleType { FIT_CENTER, CENTER, CENTER_CROP, CENTER_INSIDE }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Rect cropRect;
        private final int rotation;
        private final Exception error;

        CropResult(Rect cropRect, int rotation, Exception error) {
            this.cropRect = cropRect;
            this.rotation = rotation;
            this.error = error;
        }

        public Exception getError() {
            return error;
        }

        public Rect getCropRect() {
            return cropRect;
        }

        public int getRotation() {
            return rotation;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix imageMatrix = new Matrix();

    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private OnSetImageUriCompleteListener onSetImageUriCompleteListener;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    private Bitmap bitmap;
    private int degreesRotated;
    private final Rect cropRect = new Rect();
    private boolean dragging;
    private float lastTouchX;
    private float lastTouchY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0xAA000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        guidelinePaint.setStyle(Paint.Style.STROKE);
        guidelinePaint.setColor(0xAAFFFFFF);
        guidelinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        resetCropRect();
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        invalidate();
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        this.onSetImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.onCropImageCompleteListener = listener;
    }

    /** The loaded bitmap as currently rotated, or null before an image is set. */
    public Bitmap getOriBitmap() {
        return bitmap;
    }

    /**
     * Loads the image; a network uri is read off the main thread. The listener is told on the main
     * looper, with the error when the image cannot be read.
     */
    public void setImageUriAsync(final Uri uri) {
        String scheme = uri != null ? uri.getScheme() : null;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            new Thread(() -> {
                Bitmap loaded = null;
                Exception error = null;
                try (InputStream in = new URL(uri.toString()).openStream()) {
                    loaded = decode(in, uri);
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = loaded;
                final Exception resultError = error;
                mainHandler.post(() -> onImageLoaded(uri, result, resultError));
            }, "CropImageView-load").start();
        } else {
            // Other uris are read and decoded here on the calling thread, and the listener is
            // called before this method returns, unlike the library, which loads every image in a
            // background task; nor is the bitmap down-sampled or turned by its EXIF orientation as
            // the library does.
            Bitmap loaded = null;
            Exception error = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                loaded = decode(in, uri);
            } catch (Exception e) {
                error = e;
            }
            onImageLoaded(uri, loaded, error);
        }
    }

    private static Bitmap decode(InputStream in, Uri uri) throws IOException {
        Bitmap decoded = in != null ? BitmapFactory.decodeStream(in) : null;
        if (decoded == null) {
            throw new IOException("Failed to load image: " + uri);
        }
        return decoded;
    }

    private void onImageLoaded(Uri uri, Bitmap loaded, Exception error) {
        if (loaded != null) {
            bitmap = loaded;
            degreesRotated = 0;
            resetCropRect();
        }
        if (onSetImageUriCompleteListener != null) {
            onSetImageUriCompleteListener.onSetImageUriComplete(this, uri, error);
        }
    }

    /** Sets the crop rectangle in bitmap coordinates, kept inside the bitmap. */
    public void setCropRect(Rect rect) {
        if (bitmap == null || rect == null) {
            return;
        }
        cropRect.set(rect);
        if (!cropRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            resetCropRect();
        }
        invalidate();
    }

    public void rotateImage(int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        degreesRotated = ((degreesRotated + degrees) % 360 + 360) % 360;
        resetCropRect();
    }

    /** Answers on the main looper with the crop rectangle and rotation, or with an error when no image is loaded. */
    public void getCroppedImageAsync() {
        // Gives only the rectangle and the rotation; the library's result also carries the cropped
        // bitmap, cut on a background thread, which this stub never makes.
        final CropResult result = bitmap != null
                ? new CropResult(new Rect(cropRect), degreesRotated, null)
                : new CropResult(null, degreesRotated, new IllegalStateException("No image is loaded"));
        mainHandler.post(() -> {
            if (onCropImageCompleteListener != null) {
                onCropImageCompleteListener.onCropImageComplete(this, result);
            }
        });
    }

    private void resetCropRect() {
        if (bitmap == null) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The ratio is always applied here, 1:1 until setAspectRatio is called, whereas the
        // library keeps a ratio only once it is fixed and otherwise leaves the crop window free in
        // shape.
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            if ((long) width * aspectRatioY > (long) height * aspectRatioX) {
                width = (int) ((long) height * aspectRatioX / aspectRatioY);
            } else {
                height = (int) ((long) width * aspectRatioY / aspectRatioX);
            }
        }
        int left = (bitmap.getWidth() - width) / 2;
        int top = (bitmap.getHeight() - height) / 2;
        cropRect.set(left, top, left + width, top + height);
        invalidate();
    }

    private void updateImageMatrix() {
        imageMatrix.reset();
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        float fit = Math.min(viewW / bitmap.getWidth(), viewH / bitmap.getHeight());
        float scale;
        switch (scaleType) {
            case CENTER:
                scale = 1f;
                break;
            case CENTER_CROP:
                scale = Math.max(viewW / bitmap.getWidth(), viewH / bitmap.getHeight());
                break;
            case CENTER_INSIDE:
                scale = Math.min(1f, fit);
                break;
            default:
                scale = fit;
                break;
        }
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate(getPaddingLeft() + (viewW - bitmap.getWidth() * scale) / 2f,
                getPaddingTop() + (viewH - bitmap.getHeight() * scale) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        updateImageMatrix();
        canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);

        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF crop = new RectF(cropRect);
        imageMatrix.mapRect(image);
        imageMatrix.mapRect(crop);
        canvas.drawRect(image.left, image.top, image.right, crop.top, dimPaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, dimPaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, dimPaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, dimPaint);

        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && dragging)) {
            float thirdW = crop.width() / 3f;
            float thirdH = crop.height() / 3f;
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(crop.left + thirdW * i, crop.top, crop.left + thirdW * i, crop.bottom, guidelinePaint);
                canvas.drawLine(crop.left, crop.top + thirdH * i, crop.right, crop.top + thirdH * i, guidelinePaint);
            }
        }
        canvas.drawRect(crop, borderPaint);
    }

    /** Dragging inside the crop rectangle moves it, kept within the bitmap. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            // Only moving is supported: unlike the library, whose crop window can also be resized
            // from its edges and corners, a touch outside the rectangle is not taken here.
            case MotionEvent.ACTION_DOWN: {
                updateImageMatrix();
                RectF crop = new RectF(cropRect);
                imageMatrix.mapRect(crop);
                if (!crop.contains(event.getX(), event.getY())) {
                    return false;
                }
                dragging = true;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!dragging) {
                    return false;
                }
                float[] scale = new float[9];
                imageMatrix.getValues(scale);
                float factor = scale[Matrix.MSCALE_X] > 0 ? scale[Matrix.MSCALE_X] : 1f;
                int dx = Math.round((event.getX() - lastTouchX) / factor);
                int dy = Math.round((event.getY() - lastTouchY) / factor);
                if (dx != 0 || dy != 0) {
                    dx = Math.max(-cropRect.left, Math.min(dx, bitmap.getWidth() - cropRect.right));
                    dy = Math.max(-cropRect.top, Math.min(dy, bitmap.getHeight() - cropRect.bottom));
                    cropRect.offset(dx, dy);
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                return true;
            default:
                return dragging;
        }
    }
}
