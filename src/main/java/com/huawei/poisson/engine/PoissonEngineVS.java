/*
 * Declares native methods to load, insert, delete, search, save, clear and close a vector store. A
 * volatile handle field is included, and isPoissonEngineVSReleased reports a zero handle as
 * released.
 */
package com.huawei.poisson.engine;

import com.huawei.poisson.beans.JniQuery;
import com.huawei.poisson.beans.VectorDoc;

import java.util.ArrayList;

public class PoissonEngineVS {
    /**
     * volatile makes a change to the handle visible to any thread calling
     * isPoissonEngineVSReleased.
     */
    volatile long poissonEngineVSObj = 0;
    public boolean isPoissonEngineVSReleased() {
        return this.poissonEngineVSObj == 0;
    }

    public native int save();

    public native int close();

    public native int clear();

    public native int load(String indexDir, String dbFile, Object embedStorages);

    public native int insert(float[] inputEmbed, String id, Object scalars, Object inputEmbeds, Object labels);

    public native int delete(String id);

    public native ArrayList<VectorDoc> searchMore(JniQuery coordinates);
}
