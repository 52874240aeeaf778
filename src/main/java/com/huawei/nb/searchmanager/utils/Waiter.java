package com.huawei.nb.searchmanager.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A one-shot wait for a signal; a signal given before the wait still counts.
 */
public class Waiter {
    private final CountDownLatch latch = new CountDownLatch(1);

    /**
     * Returns whether the signal came within timeoutMs.
     */
    public boolean await(long timeoutMs) {
        try {
            // Once the signal has been given, every later await returns true at once.
            return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's thread still sees it. An interrupted
            // wait counts as no signal.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void signal() {
        // Signals after the first have no effect.
        latch.countDown();
    }
}
