/*
 * Builds a Picasso Transformation that crops an image to its centred square and draws it as a
 * circle inside a solid ring. The fluent setters set the ring colour and width. The returned
 * transformation reads these fields each time it runs, so setter calls made after build still
 * affect it.
 */
package com.evmemex.app.content.activity.base;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleBorderTransform {

    private int borderColor = Color.WHITE;
    private int borderRadius = 20;

    public CircleBorderTransform borderColor(int borderColor) {
        this.borderColor = borderColor;
        return this;
    }

    public CircleBorderTransform borderRadius(int borderRadius) {
        this.borderRadius = borderRadius;
        return this;
    }

    public Transformation build() {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                // The crop is centred. For example, a 400x300 source gives size 300, x 50 and y 0.
                int size = Math.min(source.getWidth(), source.getHeight());
                int x = (source.getWidth() - size) / 2;
                int y = (source.getHeight() - size) / 2;

                Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);

                // The source is recycled only when the crop produced a separate bitmap, because
                // recycling a returned source would destroy the image still in use.
                if (squaredBitmap != source) {
                    source.recycle();
                }

                Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                BitmapShader shader = new BitmapShader(squaredBitmap,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

                paint.setShader(shader);
                paint.setAntiAlias(true);

                float r = size / 2f;

                Paint outline = new Paint();
                outline.setColor(borderColor);
                outline.setAntiAlias(true);
                // The outer disc of radius r is filled with the border colour. With size 300 and
                // the default width 20, the image circle has radius 130, leaving a 20px ring.
                canvas.drawCircle(r, r, r, outline);
                canvas.drawCircle(r, r, r - borderRadius, paint);

                squaredBitmap.recycle();
                return bitmap;
            }

            @Override
            public String key() {
                // The key encodes colour and width so Picasso caches each variant separately.
                // White with width 20 gives "circle-120".
                return "circle" + borderColor + borderRadius;
            }
        };
    }
}
