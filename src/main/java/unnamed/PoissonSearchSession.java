package unnamed;

import android.content.Context;

import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.service.PoissonSearchEngine;
import com.huawei.nb.searchmanager.utils.logger.DSLog;
import com.huawei.poisson.entity.DocumentLite;

import java.util.Collections;
import java.util.List;

/**
 * Wraps the Poisson search engine.
 */
public class PoissonSearchSession {
    private static final Object lock = new Object();
    private static volatile PoissonSearchSession instance;

    /**
     * Lazy singleton using double-checked locking. volatile makes the finished instance visible to
     * other threads. Any Exception or Error from construction is logged and null is returned, and
     * the next call tries again. A session is built anew once its engine has been released.
     */
    public static PoissonSearchSession getInstance(Context context) {
        try {
            if (instance == null || PoissonSearchEngine.getInstance() == null) {
                synchronized (lock) {
                    if (instance == null || PoissonSearchEngine.getInstance() == null) {
                        instance = new PoissonSearchSession(context);
                    }
                }
            }
        } catch (Exception | Error e) {
            instance = null;
            DSLog.et("PoissonSearchSession", "PoissonSearchEngine INIT Exception: " + e.getMessage());
        }

        return instance;
    }

    /**
     * The engine instance is created first, then configured from the context, and then its black
     * list is loaded.
     */
    PoissonSearchSession(Context context) {
        PoissonSearchEngine.initInstance();
        long start = System.currentTimeMillis();
        PoissonSearchEngine.initConfig(context);
        DSLog.it("PoissonSearchSession", "beginSearch for gallery hiai cost:" + (System.currentTimeMillis() - start));
        PoissonSearchEngine.loadBlackList();
    }

    /**
     * Exceptions from the engine search are not caught here. The count logged is the engine's
     * result size before conversion.
     */
    public List<IndexData> search(String queryFieldTag, int topN, int filteredMinWidth) {
        long start = System.currentTimeMillis();
        List<IndexData> indexDataList = Collections.emptyList();
        int count = 0;
        List<DocumentLite> docs = PoissonSearchEngine.getInstance()
                .search(queryFieldTag, topN, filteredMinWidth);
        count = docs.size();
        indexDataList = IndexDataMapper.fromPoissonList(docs);
        DSLog.it("PoissonSearchSession", "Keypoint execute poisson search for gallery result count:" + count +
                ",time cost:" + (System.currentTimeMillis() - start));
        return indexDataList;
    }

    public void beginSearch() {
        PoissonSearchEngine.getInstance().beginSearch();
    }
}
