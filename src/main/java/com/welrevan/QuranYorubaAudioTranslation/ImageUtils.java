package com.welrevan.QuranYorubaAudioTranslation;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Loads images scaled down to the screen size, so large backgrounds do not take full-size memory.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Decodes the resource sampled down to fit the display and shows it; resources that are not
     * bitmaps are set as they are.
     */
    public static void loadImage(ImageView imageView, Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels; if it fails, outWidth is -1
        // and the loop leaves sampleSize at 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        DisplayMetrics metrics = resources.getDisplayMetrics();
        int sampleSize = 1;
        // Doubles while the halved image still covers the screen both ways. Example: 4320x7680 on
        // 1080x1920 gives 4, since 8 would leave 540x960.
        while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
                && options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(resId);
        }
    }
}
