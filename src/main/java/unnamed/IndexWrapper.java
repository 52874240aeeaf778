/*
 * Holds a Lucene ReaderManager and its Directory for one index under a manual reference count that
 * starts at 1. incRef and decRef change the count, and the decRef that brings it to exactly zero
 * closes both resources through closeResources. A set collects further IndexInfo entries next to
 * the primary one given at construction.
 */
package unnamed;

import com.huawei.nb.searchmanager.service.IndexInfo;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.ReaderManager;
import org.apache.lucene.store.Directory;

public class IndexWrapper {
    /**
     * Starts at 1 for the reference held by whoever creates the wrapper.
     */
    private final AtomicInteger refCount = new AtomicInteger(1);

    private IndexInfo indexInfo;
    private ReaderManager readerManager;
    private Directory directory;
    /**
     * A HashSet, so IndexInfo entries that are equal are stored once. getIndexInfos returns this
     * same set.
     */
    private Set<IndexInfo> indexInfos = new HashSet<>(2);

    IndexWrapper(IndexInfo indexInfo, Directory directory, ReaderManager readerManager) {
        this.indexInfo = indexInfo;
        this.directory = directory;
        this.readerManager = readerManager;
    }

    public IndexInfo getIndexInfo() {
        return indexInfo;
    }

    public ReaderManager getReaderManager() {
        return readerManager;
    }

    public int getRefCount() {
        return refCount.get();
    }

    public void addIndexInfo(IndexInfo inIndexInfo) {
        indexInfos.add(inIndexInfo);
    }

    public Set<IndexInfo> getIndexInfos() {
        return indexInfos;
    }

    void incRef(int incCount) {
        refCount.addAndGet(incCount);
        DSLog.it("IndexWrapper", "incRef by " + incCount + " done: " + toString());
    }

    void decRef(int decCount) {
        int curRefCount = refCount.get();
        // Once the count is at or below zero, decRef only logs, so the resources are not closed a
        // second time.
        if (curRefCount <= 0) {
            DSLog.et("IndexWrapper", "ReaderManager" + readerManager.hashCode() + " had closed");
            return;
        }
        // The count can fall below zero. For example, a count of 2 with decRef(3) ends at -1,
        // which logs an error and does not close anything.
        for (int i = 0; i < decCount; i ++) {
            refCount.decrementAndGet();
        }
        curRefCount = refCount.get();
        // Only an exact zero closes the reader manager and the directory.
        if (curRefCount == 0) { // tear down the IndexReader
            closeResources(readerManager, directory);
        } else {
            if (curRefCount < 0) {
                DSLog.et("IndexWrapper", "too many decRef calls: refCount is " + curRefCount + " after decRef");
            } else {
                DSLog.it("IndexWrapper", "decRef by " + decCount + "  done: " + toString());
            }
        }
    }

    @Override
    public String toString() {
        return "IndexWrapper[indexPath:" + indexInfo.getIndexPath() + "," + "refCount:" + getRefCount() + "]";
    }

    static void closeResources(ReaderManager readerManager, Directory directory) {
        if (readerManager != null) {
            DirectoryReader indexReader = null;
            // Acquire and release run before close. On an already closed manager, acquire throws
            // AlreadyClosedException, an IllegalStateException, which is caught and logged here.
            try {
                indexReader = readerManager.acquire();
                if (indexReader != null) {
                    readerManager.release(indexReader);
                }
                readerManager.close();
                DSLog.it("IndexWrapper", "after close ReaderManager" + readerManager.hashCode() + " refCount " + indexReader.getRefCount());
            } catch (IllegalStateException | IOException e) {
                DSLog.et("IndexWrapper", "close IndexReader failed: " + e.getMessage());
            }
        }
        // The directory is closed separately, even if closing the reader manager failed.
        if (directory != null) {
            try {
                directory.close();
            } catch (IllegalStateException | IOException e) {
                DSLog.et("IndexWrapper", "close Directory failed: " + e.getMessage());
            }
        }
    }
}
