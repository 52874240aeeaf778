/*
 * A Lucene Analyzer whose tokenizer splits text using one separator obtained at construction and a
 * collector picked by the mode number. Lucene calls createComponents, which pairs the shared
 * separator with a fresh collector each time.
 */
package unnamed;

import com.huawei.nb.searchmanager.analyzer.separator.SeparatorBin;
import com.huawei.nb.searchmanager.analyzer.separator.SeparatorBinFactory;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import org.apache.lucene.analysis.Analyzer;

public class SegmentAnalyzer extends Analyzer {
    private static final String TAG = "FiAnalyzer";

    private SeparatorBin separator;
    private int mode;

    public SegmentAnalyzer(int segMode) {
        DSLog.it(TAG, "FiAnalyzer init...");
        // Fetched once and shared by every tokenizer this analyzer creates.
        separator = SeparatorBinFactory.getInstance();
        mode = segMode;
        DSLog.it(TAG, "FiAnalyzer init ends");
    }

    @Override
    protected TokenStreamComponents createComponents(String s) {
        // Modes 1 to 4 map to the collectors below, as named in the log lines; any other mode
        // returns null, so no token stream is built.
        if (mode == 1) {
            DSLog.it(TAG, "createComponents MORE_WORDS_MODE");
            return new TokenStreamComponents(new CjkSegmentTokenizer(separator, new BasicCollector()));
        } else if (mode == 2) {
            DSLog.it(TAG, "createComponents LONGER_WORDS_MODE");
            return new TokenStreamComponents(new CjkSegmentTokenizer(separator, new OverlapCollector()));
        } else if (mode == 3) {
            DSLog.it(TAG, "createComponents MOST_WORDS_MODE_FOR_ONLINE");
            return new TokenStreamComponents(new CjkSegmentTokenizer(separator, new ScoredCollector()));
        } else if (mode == 4) {
            DSLog.it(TAG, "createComponents MOST_WORDS_NOT_OVERLAP_MODE");
            return new TokenStreamComponents(new CjkSegmentTokenizer(separator, new SingleCharFillCollector()));
        }
        return null;
    }
}
