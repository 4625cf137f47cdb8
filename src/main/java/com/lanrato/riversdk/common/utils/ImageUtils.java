package com.lanrato.riversdk.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanrato.riversdk.common.log.LogHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shrinks a picture in place before it is uploaded.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";
    private static final int MAX_SIDE = 2048;

    /**
     * A picture whose longer side exceeds MAX_SIDE is decoded at a power-of-two reduced size and
     * written back over the file (PNG stays PNG, anything else becomes JPEG). True when the file is
     * ready to send.
     */
    public static boolean prepareImage(String picturePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        if (sampleSize == 1) {
            return true;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(picturePath, options);
        if (bitmap == null) {
            return false;
        }
        boolean png = picturePath.toLowerCase().endsWith(".png");
        try (OutputStream out = new FileOutputStream(picturePath)) {
            return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogHelper.exception(TAG, e);
            return false;
        } finally {
            bitmap.recycle();
        }
    }
}
