/*
 * Loads measure words into the shared MeasureWordStore and answers lookups against it, in the same
 * way as the foundation dictionary: a latest file is moved into tmp and read, otherwise the tmp
 * file is read, otherwise the bundled .dic resource. longestMatchEnd builds on match, growing a
 * candidate one char at a time and keeping the longest length found. IO failures are logged, and
 * construction still succeeds.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.io.IOException;

public class MeasureDictionary {
    private MeasureWordStore wordStore;

    public MeasureDictionary() {
        this.wordStore = MeasureWordStore.getInstance();
        loadDictionary();
    }

    /**
     * A null scanner counts as no match.
     */
    public MatchResult match(CharScanner segment, int offset, int length) {
        if (segment == null) {
            return MatchConstants.NOT_FOUND;
        }
        return DictionarySearcher.search(segment.getBuffer(), wordStore, offset,
                length);
    }

    private void loadDictionary() {

        String latestDictDir = FileUtils2.getDataDir() + File.separator + "dict"
                + File.separator + "latest"
                + File.separator + "measure.txt";
        String tmpDictDir = FileUtils2.getDataDir() + File.separator + "dict"
                + File.separator + "tmp"
                + File.separator + "measure.txt";
        try {
            if (FileUtils2.fileExists(latestDictDir)) {
                if (FileUtils2.fileExists(tmpDictDir)) {
                    // Clears the tmp copy so the move can succeed; a failed delete is only logged.
                    if (!FileUtils2.deleteRecursively(new File(tmpDictDir))) {
                        DSLog.it("CjkMeasureDictionary",
                                "failed deleted dic file in tmp");
                    }
                } else {
                    // Makes sure the tmp directory exists before moving the latest file into it.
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
                    wordStore.loadDictionary("/analyzer/dics/measure.dic",
                            "utf-8", ".dic");
                }
            }
        } catch (IOException e) {
            DSLog.et("CjkMeasureDictionary", "read words error " + e.getMessage());
        }
    }

    /**
     * Returns the end of the longest dictionary word that starts at offsetIndex and ends no later
     * than INT. Lengths 1 up to INT-offsetIndex are tried in order. A found result records its
     * length, a not-exist result stops the scan, and any other result moves on to the next length.
     * Example: offsetIndex 3, INT 6, found at length 2 and not-exist at length 3 returns 5; with
     * no match it returns 3.
     */
    public int longestMatchEnd(CharScanner segment, int offsetIndex, int INT) {
        int iLenIndex = INT - offsetIndex;
        // An empty or reversed range returns offsetIndex unchanged.
        if (iLenIndex < 1) {
            return offsetIndex;
        }

        int matchEnd = 0;
        for (int i = 1; i <= iLenIndex; i++) {
            MatchResult result = match(segment, offsetIndex, i);
            if (result.isFound()) {
                matchEnd = i;
            } else if (result.isNotExist()) {
                break;
            }
        }
        return offsetIndex + matchEnd;
    }
}
