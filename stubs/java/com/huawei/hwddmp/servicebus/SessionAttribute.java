/*
 * Stand-in for the device framework's session attributes; the loopback bus only records them.
 */
package com.huawei.hwddmp.servicebus;

import java.util.HashMap;
import java.util.Map;

public class SessionAttribute {
    private final int timeoutSec;

    private final Map<Integer, int[]> attributes = new HashMap<>();

    public SessionAttribute(int timeoutSec) {
        this.timeoutSec = timeoutSec;
    }

    public void setAttribute(int key, int[] values) {
        attributes.put(key, values);
    }
}
