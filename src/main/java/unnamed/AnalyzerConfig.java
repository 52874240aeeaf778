package unnamed;

import org.apache.lucene.analysis.Analyzer;

public class AnalyzerConfig {

    /**
     * createDefaultNGramAnalyzer
     *
     * @return Analyzer
     */
    public static Analyzer createDefaultNGramAnalyzer() {
        return new NGramAnalyzer();
    }

    /**
     * createNGramAnalyzer with args gram
     *
     * @param gram gram
     * @return Analyzer
     */
    public static Analyzer createNGramAnalyzer(int gram) {
        // The gram size is passed through as given; every caller shown here uses 1.
        return new NGramAnalyzer(gram);
    }

    /**
     * createPrimaryAnalyzer
     *
     * @return Analyzer
     */
    public static Analyzer createPrimaryAnalyzer() {
        // The primary and secondary analyzers come from the holders' getInstance, while each
        // n-gram analyzer is created new on every call.
        return DictionaryHolderSmall.getInstance();
    }

    /**
     * createSecondaryAnalyzer
     *
     * @return Analyzer
     */
    public static Analyzer createSecondaryAnalyzer() {
        return DictionaryHolderLarge.getInstance();
    }
}
