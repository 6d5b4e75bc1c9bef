package dk.dalvidex.borgerapp.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap resize utils.
 */
public final class BitmapUtils {
   /**
     * Calculate and return inSampleSize for decode method.
     *
     * @param options   BitmapFactory.Options
     * @param reqWidth  int
     * @param reqHeight int
     * @return inSampleSize int
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // options must hold outWidth/outHeight from a bounds-only decode. If that decode failed,
        // both are -1 and the result is 1.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of requested height and width to the raw height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            // Math.round means a ratio below 1.5 gives 1. For example, 200x160 requested at
            // 150x150 decodes at full size.
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Decode and sample down a bitmap from resources to the requested width and height.
     *
     * @param res       Resources
     * @param resId     int
     * @param reqWidth  int
     * @param reqHeight int
     * @return Bitmap object
     */
    public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight, Bitmap.Config preferredConfig) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = preferredConfig;
        // Bounds-only pass: no pixels are allocated, only outWidth/outHeight are set.
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Decode and sample down a bitmap from a stream to at most about 2000x2000.
     *
     * @param input InputStream
     * @return Bitmap object
     */
    public static Bitmap decodeSampledStream(InputStream input, Bitmap.Config preferredConfig) throws IOException {
        org.apache.commons.io.output.ByteArrayOutputStream output = new org.apache.commons.io.output.ByteArrayOutputStream();
        org.apache.commons.io.IOUtils.copy(input, output);
        byte[] image = output.toByteArray();

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = preferredConfig;
        // The bytes are held in an array so both decodes can start from the beginning; the
        // original stream is read only once.
        BitmapFactory.decodeStream(new ByteArrayInputStream(image), null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, 2000, 2000);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(new ByteArrayInputStream(image), null, options);
    }
}
