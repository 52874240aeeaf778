/*
 * Creates one shared SegmentAnalyzer, built with argument 4, on first use; double-checked locking
 * on the volatile field gives every caller the same instance.
 */
package unnamed;

public class DictionaryHolderLarge {
    private static volatile SegmentAnalyzer adapter = null;
    private static final Object LOCK = new Object();

    public static SegmentAnalyzer getInstance() {
        if (adapter == null) {
            synchronized (LOCK) {
                if (adapter == null) {
                    adapter = new SegmentAnalyzer(4);
                }
            }
        }
        return adapter;
    }
}
