package com.huawei.hiai.pdk.utils;

import android.graphics.Bitmap;

/**
 * Provide bitmap utils.
 */

public class BitmapUtil {
    /**
     * Resize a bitmap to destWidth, destHeight.
     *
     * @param originBitmap Bitmap to resize
     * @param destWidth    Width after zoom
     * @param destHeight   Height after zoom
     * @return The new bitmap to zoom.
     */
    public static Bitmap resizeBitmap(Bitmap originBitmap, int destWidth, int destHeight) {
        // Filtering is off, so scaling picks the nearest pixels without smoothing.
        return Bitmap.createScaledBitmap(originBitmap, destWidth, destHeight, false);
    }

}
