package com.huawei.nb.searchmanager.utils;

/**
 * Whether an index job is under way (1) or not (0).
 */
public final class IndexProgressFlag {
    private static volatile int state = 0;

    private IndexProgressFlag() {
    }

    public static void setState(int value) {
        // Any nonzero value is stored as 1, so the state is only ever 0 or 1.
        state = value == 0 ? 0 : 1;
    }
}
