/*
 * Checks how the segmenting tokenizer splits text into words with the separators it is given. Each
 * case runs a string through separate() and compares the words, in order, together with their
 * character offsets.
 */
package com.huawei.nb.searchmanager.analyzer.separator;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.junit.Test;

import unnamed.BasicCollector;
import unnamed.CjkSegmentTokenizer;

public class SeparatorTest {
    /**
     * Puts the given separators into a fresh bin, runs the tokenizer over the text and renders
     * each token as term@start-end, so a case checks both the word and its span. reset() before
     * the first incrementToken() and end() after the last follow the Lucene TokenStream contract,
     * and try-with-resources closes the tokenizer even if tokenizing throws.
     */
    private static List<String> separate(String text, Iseparator... separators) throws IOException {
        SeparatorBin bin = new SeparatorBin();
        bin.addSeparators(Arrays.asList(separators));
        List<String> words = new ArrayList<>();
        try (CjkSegmentTokenizer tokenizer = new CjkSegmentTokenizer(bin, new BasicCollector())) {
            tokenizer.setReader(new StringReader(text));
            tokenizer.reset();
            CharTermAttribute term = tokenizer.getAttribute(CharTermAttribute.class);
            OffsetAttribute offset = tokenizer.getAttribute(OffsetAttribute.class);
            while (tokenizer.incrementToken()) {
                // The term attribute's toString gives the token text. Offsets are char positions
                // in the input with an exclusive end, so hello at 0-5 covers five chars.
                words.add(term + "@" + offset.startOffset() + "-" + offset.endOffset());
            }
            tokenizer.end();
        }
        return words;
    }

    @Test
    public void letterRunsAreWordsWithOffsets() throws IOException {
        // Hello comes back as hello, so terms are lower-cased. The space at 5 is dropped, and
        // search_box spans 6 to 16 with its underscore kept inside the run.
        assertEquals(Arrays.asList("hello@0-5", "search_box@6-16"),
                separate("Hello search_box", new LetterSeparator()));
        // an underscore joins a run but does not start one
        assertEquals(Arrays.asList("ab@1-3"), separate("_ab", new LetterSeparator()));
    }

    @Test
    public void chineseDictionaryWordsAndDigitRuns() throws IOException {
        // dictionary words one after another; a number with its measure word is also one word
        assertEquals(Arrays.asList("上海@0-2", "下午@2-4", "下载@4-6", "2024@6-10", "2024个@6-11", "个@10-11"),
                separate("上海下午下载2024个", new CjkSeparator(), new DigitSeparator()));
        // a decimal point stays inside a number, a colon splits it
        assertEquals(Arrays.asList("3.14@0-4", "12@5-7", "30@8-10"), separate("3.14 12:30", new DigitSeparator()));
        // With all three separators, a change of script ends a word: CJK at 0-2, letters at 2-5
        // and digits at 5-8, with no overlapping tokens, unlike the measure-word case above.
        assertEquals(Arrays.asList("中国@0-2", "abc@2-5", "123@5-8"),
                separate("中国abc123", new CjkSeparator(), new DigitSeparator(), new LetterSeparator()));
    }
}
