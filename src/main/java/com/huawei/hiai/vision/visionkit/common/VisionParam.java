/*
 * Bundles the lock, condition, maximum wait and time unit that callers share when waiting for a
 * callback. The class only stores the values it is given and returns them unchanged. It never
 * locks, signals or waits itself.
 */
package com.huawei.hiai.vision.visionkit.common;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * holds the lock, condition and maximum waiting time used when waiting for a callback
 */
public class VisionParam {
    private Lock mCallbackLock;
    private Condition mCondition;
    private int mMaxTime;
    private TimeUnit mTimeUnit;

    /**
     * The condition is expected to belong to callbackLock so that a waiter can hold the lock while
     * awaiting it.
     */
    public VisionParam(Lock callbackLock, Condition condition, int maxTime, TimeUnit timeUnit) {
        mCallbackLock = callbackLock;
        mCondition = condition;
        mMaxTime = maxTime;
        mTimeUnit = timeUnit;
    }

    public Lock getLock() {
        return mCallbackLock;
    }

    public Condition getCondition() {
        return mCondition;
    }

    public int getMaxTime() {
        return mMaxTime;
    }

    public TimeUnit getTimeUnit() {
        return mTimeUnit;
    }
}
