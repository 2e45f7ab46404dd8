/*
 * Loads a picture into an ImageView through one shared Picasso instance and crops it to a circle
 * with the CIRCLE transformation.
 */
package com.obvalin.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;

/**
 * Pictures shown with Picasso, from a web address or a local file.
 */
public class PicassoUtils {
    private static Picasso picasso;

    /**
     * The picture cut to a circle, the placeholder showing until it is there.
     */
    public static void loadCircularImage(String pathOrUrl, ImageView imageView, int placeholder) {
        // Built once, from the application context, so the shared instance does not keep the first
        // screen alive.
        if (picasso == null) {
            picasso = new Picasso.Builder(imageView.getContext().getApplicationContext()).build();
        }
        // Text starting with http, which covers https, is loaded as a web address. Anything else
        // is taken as a file path.
        RequestCreator request = pathOrUrl.startsWith("http") ? picasso.load(pathOrUrl) : picasso.load(new File(pathOrUrl));
        request.placeholder(placeholder).transform(CIRCLE).into(imageView);
    }

    private static final Transformation CIRCLE = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            // Takes the centered square: a 300 by 200 picture gives size 200 and offsets 50 and 0.
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
            Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            // createBitmap can return the source itself when the crop is the whole picture, so
            // that bitmap is recycled only once. Picasso expects the source to be recycled when a
            // new bitmap is returned.
            if (square != source) {
                square.recycle();
            }
            source.recycle();
            return circle;
        }

        @Override
        public String key() {
            // Picasso adds this to the cache key, which keeps circled and plain copies of a
            // picture apart.
            return "circle";
        }
    };
}
