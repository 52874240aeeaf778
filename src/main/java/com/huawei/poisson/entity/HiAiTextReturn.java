/*
 * Holds the outcome of a HiAi text detection: the embedding, its threshold, a return code and the
 * detector version, each filled in through its setter after detection.
 */
package com.huawei.poisson.entity;

import java.util.Optional;

/**
 * Encapsulate the returned results of HiAi textInf interface in entity class
 */
public class HiAiTextReturn {
    private float[] textEmb;
    private float textThreshold;
    private int textRet;
    private String hiaiVersion;

    public HiAiTextReturn() {
    }

    public void setTextEmb(float... textEmb) {
        // Optional.ofNullable(x).orElse(null) yields x itself, so the array reference is stored as
        // given rather than copied.
        this.textEmb = Optional.ofNullable(textEmb).orElse(null);
    }

    public void setTextThreshold(float textThreshold) {
        // The float is boxed and then unboxed again, so the stored value is exactly the argument.
        this.textThreshold = Optional.ofNullable(textThreshold).orElse(null);
    }

    public void setTextRet(int textRet) {
        this.textRet = Optional.ofNullable(textRet).orElse(null);
    }

    public float[] getTextEmb() {
        return Optional.ofNullable(textEmb).orElse(null);
    }

    public float getTextThreshold() {
        return Optional.ofNullable(textThreshold).orElse(null);
    }

    public int getTextRet() {
        return Optional.ofNullable(textRet).orElse(null);
    }

    public String getHiaiVersion() {
        return hiaiVersion;
    }
    public void setHiaiVersion(String hiaiVersion) {
        this.hiaiVersion = hiaiVersion;
    }
}
