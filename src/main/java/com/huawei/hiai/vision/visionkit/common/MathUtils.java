package com.huawei.hiai.vision.visionkit.common;

/**
 * define mathematic utilities
 */
public class MathUtils {

    /**
     * judge if the two values differ by less than 0.000001
     *
     * @param first  value 1
     * @param second value 2
     * @return boolean value
     */
    public static boolean abs(float first, float second) {
        // Absolute tolerance, not relative. Large floats, whose spacing exceeds 0.000001, only
        // match when exactly equal.
        return Math.abs(first - second) < 0.000001f;
    }
}
