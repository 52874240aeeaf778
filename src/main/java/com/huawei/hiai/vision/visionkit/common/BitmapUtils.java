package com.huawei.hiai.vision.visionkit.common;

import android.graphics.Bitmap;

import com.huawei.hiai.pdk.utils.HiAILog;

/**
 * bitmap tool class
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    /**
     * resize bitmap to target width,height and format
     *
     * @param inputBitmap  inputBitmap to be resized
     * @param outputWidth  width the output bitmap's width
     * @param outputHeight height the output bitmap's height
     * @param format       bitmap format:ARGB_8888,RGB_565
     * @return bitmap resized
     */
    public static Bitmap resizeBitmap(Bitmap inputBitmap, int outputWidth, int outputHeight,
                                      Bitmap.Config format) {
        if (inputBitmap == null) {
            HiAILog.e(TAG, "inputBitmap is null");
            // Null input is logged and returned as null; no bitmap is created.
            return inputBitmap;
        }
        HiAILog.d(TAG, "resizeBitmap started");
        long startTimestamp = System.currentTimeMillis();
        Bitmap bitmap;
        Bitmap rgbaBitmap;
        // With a matching config the source is scaled directly. Otherwise it is first copied into
        // the target format, and that intermediate copy is recycled after scaling.
        if (inputBitmap.getConfig() == format) {
            bitmap = Bitmap.createScaledBitmap(inputBitmap, outputWidth, outputHeight, false);
        } else {
            rgbaBitmap = inputBitmap.copy(format, true);
            bitmap = Bitmap.createScaledBitmap(rgbaBitmap, outputWidth, outputHeight, false);
            rgbaBitmap.recycle();
        }
        HiAILog.d(TAG, "resizeBitmap stopped, cost " + (System.currentTimeMillis() - startTimestamp) + " ms.");
        return bitmap;
    }

    /**
     * Computes sample size for downsampling an image.
     *
     * @param ratio conput ratio
     * @return sample size
     */
    public static int computeSampleSize(float ratio) {
        // Zero or negative ratios would divide badly, so they mean no downsampling.
        if (ratio <= .0f) {
            return 1;
        }
        // Sample size is the reciprocal rounded up, e.g. ratio 0.3 gives ceil(3.33) = 4. Ratios of
        // 1 or more give 1.
        int sampleSize = (int) Math.ceil(1.0f / ratio);
        if (sampleSize < 1) {
            sampleSize = 1;
        }
        // Round the sample size up to a power of 2 or multiple of 8 because BitmapFactory only honors
        // sample size this way. For example, BitmapFactory downsamples an image by 2 even though the
        // request is 3. So we round up the sample size to avoid OOM.
        return (sampleSize <= 8) ? nextPowerOf2(sampleSize) : (sampleSize + 7) / 8 * 8;
    }

    /**
     * find next power of 2
     *
     * @param n value to round up
     * @return smallest power of 2 not less than n
     */
    private static int nextPowerOf2(int n) {
        // Smears the highest set bit of n-1 into every lower bit, then adds 1, e.g. 5 -> 4 -> 7 ->
        // 8. An exact power such as 4 stays 4. Only callers with n of at least 1 get a meaningful
        // result.
        n -= 1;
        n |= n >> 16;
        n |= n >> 8;
        n |= n >> 4;
        n |= n >> 2;
        n |= n >> 1;
        return n + 1;
    }

    /**
     * convert the format of image
     *
     * @param nv21Data NV21 image data
     * @param width    image width
     * @param height   image height
     * @return bitmap
     */
    public static Bitmap decodeNv21ToBitmap(byte[] nv21Data, int width, int height) {
        // NV21 holds width*height luma bytes followed by interleaved chroma pairs at half
        // resolution, so the array needs at least size*3/2 bytes.
        int size = width * height;
        int[] argb = new int[size];
        Bitmap bitmap;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int nv21Index = i * width + j;
                int y = (nv21Data[nv21Index] & 0xff);
                // One chroma pair serves each 2x2 block, e.g. width 4, height 2, pixel row 1
                // column 3: 0*4 + 8 + 2 = 10.
                int uvIndex = (i >> 1) * width + size + (j & ~1);
                int v = (nv21Data[uvIndex + 0] & 0xff);
                int u = (nv21Data[uvIndex + 1] & 0xff);
                // Luma below 16 is raised to 16 so the (y - 16) term never goes negative.
                y = y < 16 ? 16 : y;
                int rgbR = Math.round(1.164f * (y - 16) + 1.596f * (v - 128));
                int rgbG = Math.round(1.164f * (y - 16) - 0.813f * (v - 128) - 0.391f * (u - 128));
                int rgbB = Math.round(1.164f * (y - 16) + 2.018f * (u - 128));
                //A 代表透明度 如果A为0 就什么都看不到 既完全透明 A 255 颜色完全不透明
                rgbR = rgbR < 0 ? 0 : (rgbR > 255 ? 255 : rgbR);
                // Each channel is clamped to 0..255 so the shifts below cannot spill into a
                // neighbouring byte.
                rgbG = rgbG < 0 ? 0 : (rgbG > 255 ? 255 : rgbG);
                rgbB = rgbB < 0 ? 0 : (rgbB > 255 ? 255 : rgbB);
                // Alpha is always fully opaque.
                argb[nv21Index] = 0xff000000 | (rgbR << 16) | (rgbG << 8) | rgbB;
            }
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * get bitmap constraint scale
     *
     * @param oriWidth   original width
     * @param oriHeight  original height
     * @param sideLength maximum side length
     * @return the smaller of the two side scales
     */
    public static float getScaleBySideLength(int oriWidth, int oriHeight, int sideLength) {
        // Picks the smaller ratio so the longer side fits sideLength, e.g. 4000x3000 with 2560
        // gives 0.64. Images smaller than sideLength get a scale above 1.
        float scaleX = (float) sideLength / oriWidth;
        float scaleY = (float) sideLength / oriHeight;
        float retScale;
        if (scaleX > scaleY) {
            retScale = scaleY;
        } else {
            retScale = scaleX;
        }
        return retScale;
    }
}
