/*
 * Wraps an image for the vision detectors and gives them a Bitmap. If a bitmap is stored,
 * getBitmap returns it as is. Otherwise getBitmap decodes one from the byte array or the byte
 * buffer, but only when the metadata gives a nonzero width and height.
 */
package com.huawei.hiai.vision.common;

import android.graphics.Bitmap;

import com.huawei.hiai.vision.visionkit.common.BitmapUtils;

import java.nio.ByteBuffer;
import java.util.Objects;

public class VisionImage {
    private Bitmap mBitmap;

    private ByteBuffer mByteBuffer;

    private byte[] mBytes;

    private VisionImageMetadata mMetadata;

    private VisionImage(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    /**
     * Throws NullPointerException on a null bitmap, so an instance built here starts out holding a
     * bitmap.
     */
    public static VisionImage fromBitmap(Bitmap bitmap) {
        Objects.requireNonNull(bitmap);
        return new VisionImage(bitmap);
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = this.mBitmap;
        if (bitmap != null) {
            return bitmap;
        }
        return getBitmapFromBytes();
    }

    /**
     * Replaces the held bitmap with a mutable copy in the requested config, so later getBitmap
     * calls return the converted pixels. Returns 101 when no bitmap is held and 0 otherwise.
     */
    public int convertBitmapConfig(Bitmap.Config config) {
        if (this.mBitmap == null) {
            return 101;
        }
        this.mBitmap = this.mBitmap.copy(config, true);
        return 0;
    }

    /**
     * A missing metadata object, or a zero width or height, makes the raw bytes unusable.
     */
    private boolean checkMetadata() {
        VisionImageMetadata visionImageMetadata = this.mMetadata;
        if (visionImageMetadata == null || visionImageMetadata.getHeight() == 0 || this.mMetadata.getWidth() == 0)
            return false;
        return true;
    }

    private Bitmap getBitmapFromBytes() {
        if (!checkMetadata())
            return null;
        int imgRawBytesFormat = this.mMetadata.getFormat();
        VisionImageMetadata tempMetadata = this.mMetadata;
        // Format code 17 is the only one decoded, through the NV21 decoder. The byte array is
        // tried before the buffer, and any other format gives null.
        if (imgRawBytesFormat == 17) {
            if (this.mBytes != null && this.mBytes.length != 0)
                return BitmapUtils.decodeNv21ToBitmap(this.mBytes, tempMetadata.getWidth(), this.mMetadata.getHeight());
            if (this.mByteBuffer != null && this.mByteBuffer.remaining() != 0) {
                byte[] nv21Bytes = new byte[this.mByteBuffer.remaining()];
                // Reading consumes the buffer's remaining bytes. A later call then finds none
                // remaining and returns null.
                this.mByteBuffer.get(nv21Bytes);
                return BitmapUtils.decodeNv21ToBitmap(nv21Bytes, this.mMetadata.getWidth(), this.mMetadata.getHeight());
            }
        }
        return null;
    }
}
