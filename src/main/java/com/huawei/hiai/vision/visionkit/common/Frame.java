package com.huawei.hiai.vision.visionkit.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.huawei.hiai.pdk.utils.HiAILog;

/**
 * an object that describes the input to a detector
 */
public class Frame {

    /**
     * image source type undefined
     */
    private int imageSource = 0;

    /**
     * Frame is created using an Android {@link Bitmap}.
     */
    private Bitmap mBitmap;

    /**
     * path of the image file
     */
    private String mFilePath;

    /**
     * scale applied to the original frame
     */
    private float mScale = 1.0f;

    /**
     * get the bitmap
     *
     * @return bitmap
     */
    public Bitmap getBitmap() {
        // Decoded lazily from the file path on first request and cached. Later calls return the
        // cached bitmap without rereading the file.
        if (mBitmap == null && !TextUtils.isEmpty(mFilePath)) {
            mBitmap = BitmapFactory.decodeFile(mFilePath);
        }
        return mBitmap;
    }

    /**
     * set the bitmap
     *
     * @param bitmap bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        // image source type: bitmap
        imageSource = 3;
        HiAILog.d("Frame", "setBitmap is called!");
        mBitmap = bitmap;
    }

    /**
     * get file path
     *
     * @return path
     */
    public String getFilePath() {
        return mFilePath;
    }

    /**
     * check whether the image need resize
     *
     * @return flag
     */
    public boolean isNeedResize() {
        int width = 0;
        int height = 0;
        // A non-empty file path takes precedence over a set bitmap. Only the bounds are decoded
        // here, so no pixel memory is allocated.
        if (!TextUtils.isEmpty(getFilePath())) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getFilePath(), option);
            width = option.outWidth;
            height = option.outHeight;
        } else {
            if (getBitmap() == null) {
                return false;
            }
            height = getBitmap().getHeight();
            width = getBitmap().getWidth();
        }
        int maxEdgeLength = Math.max(width, height);
        int minEdgeLength = Math.min(width, height);
        // Images whose short side is under 224 are never resized; otherwise only a long side over
        // 2560 needs it. E.g. 3000x200 gives false, 3000x1000 gives true.
        if (minEdgeLength < 224) {
            return false;
        }
        return maxEdgeLength > 2560;
    }

    /**
     * get scaled bitmap
     *
     * @return Bitmap
     */
    public Bitmap getTargetBitmap() {
        Bitmap retBitmap;
        float scale;
        if (!TextUtils.isEmpty(getFilePath())) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getFilePath(), option);
            int oriWidth = option.outWidth;
            int oriHeight = option.outHeight;
            // Example for 4000x3000: scale 0.64, sample size 2 decodes to 2000x1500. Density 4000
            // against target 5120 then scales by 1.28, giving 2560x1920.
            scale = BitmapUtils.getScaleBySideLength(oriWidth, oriHeight, 2560);
            // Must be reset or the second decode would again return only bounds.
            option.inJustDecodeBounds = false;
            option.inScaled = true;
            option.inSampleSize = BitmapUtils.computeSampleSize(scale);
            option.inDensity = oriWidth > oriHeight ? oriWidth : oriHeight;
            option.inTargetDensity = option.inSampleSize * 2560;
            retBitmap = BitmapFactory.decodeFile(getFilePath(), option);
        } else {
            // Without a file path a bitmap must have been set, otherwise getWidth is called on
            // null.
            Bitmap originalBitmap = getBitmap();
            scale = BitmapUtils.getScaleBySideLength(originalBitmap.getWidth(), originalBitmap.getHeight(),
                    2560);
            retBitmap = BitmapUtils.resizeBitmap(originalBitmap,
                    (int) (originalBitmap.getWidth() * scale),
                    (int) (originalBitmap.getHeight() * scale), Bitmap.Config.ARGB_8888);
        }
        // Stored so getScale reports the ratio between the original image and the returned bitmap.
        setScale(scale);
        return retBitmap;
    }

    /**
     * get scale size
     *
     * @return scale
     */
    public float getScale() {
        return mScale;
    }

    public void setScale(float scale) {
        this.mScale = scale;
    }
}
