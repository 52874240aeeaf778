/*
 * Fills the shared FoundationWordStore when it is constructed and answers lookups against it
 * through DictionarySearcher. Loading prefers a foundation.txt under the data dir's dict/latest,
 * which is moved into dict/tmp before it is read, so the next construction reads the tmp copy. If
 * there is no latest file it reads dict/tmp, and if that is missing too it reads the bundled .dic
 * resource. Each construction reloads the same singleton store.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.io.IOException;

public class FoundationDictionary {
    private FoundationWordStore wordStore;

    public FoundationDictionary() {
        this.wordStore = FoundationWordStore.getInstance();
        loadDictionary();
    }

    /**
     * A null scanner counts as no match instead of failing.
     */
    public MatchResult match(CharScanner charSegment, int offset, int length) {
        if (charSegment == null) {
            return MatchConstants.NOT_FOUND;
        }
        return DictionarySearcher.search(charSegment.getBuffer(),
                wordStore, offset, length);
    }

    private void loadDictionary() {

        String latestDictDir = FileUtils2.getDataDir() + File.separator + "dict"
                + File.separator + "latest"
                + File.separator + "foundation.txt";
        String tmpDictDir = FileUtils2.getDataDir() + File.separator + "dict"
                + File.separator + "tmp"
                + File.separator + "foundation.txt";
        try {
            if (FileUtils2.fileExists(latestDictDir)) {
                if (FileUtils2.fileExists(tmpDictDir)) {
                    // Removes the old tmp copy so the moved latest file can take its place; a
                    // failed delete is only logged.
                    if (!FileUtils2.deleteRecursively(new File(tmpDictDir))) {
                        DSLog.it("CjkFndtnlDictionary",
                                "failed deleted dic file in tmp");
                    }
                } else {
                    // With no tmp file, the tmp directory is made sure to exist before the move.
                    FileUtils2.ensureDirectory(new File(FileUtils2.getDataDir()
                            + File.separator + "dict"
                            + File.separator + "tmp"));
                }
                FileUtils2.moveFile(latestDictDir, tmpDictDir);
                wordStore.loadDictionary(tmpDictDir, "utf-8", ".txt");
            } else {
                if (FileUtils2.fileExists(tmpDictDir)) {
                    wordStore.loadDictionary(tmpDictDir, "utf-8", ".txt");
                } else {
                    wordStore.loadDictionary("/analyzer/dics/foundation.dic",
                            "utf-8", ".dic");
                }
            }
        } catch (IOException e) {
            // IO failures are logged and not rethrown, so construction still succeeds with
            // whatever the store holds.
            DSLog.et("CjkFndtnlDictionary", "read words error " + e.getMessage());
        }
    }
}
