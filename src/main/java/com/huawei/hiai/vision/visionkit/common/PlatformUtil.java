package com.huawei.hiai.vision.visionkit.common;

/**
 * placeholder, used for abroad platform distinction
 *
 * @hide
 */
public class PlatformUtil {

    /**
     * jude if current platform is abroad
     *
     * @return always false
     */
    public static boolean isOversea() {
        // Constant result, so code branching on true here never runs.
        return false;
    }
}
