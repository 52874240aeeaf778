/*
 * Stand-in for the vision SDK's raw image description.
 */
package com.huawei.hiai.vision.common;

public class VisionImageMetadata {
    private int format;

    private int width;

    private int height;

    public int getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
