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
                words.add(term + "@" + offset.startOffset() + "-" + offset.endOffset());
            }
            tokenizer.end();
        }
        return words;
    }

    @Test
    public void letterRunsAreWordsWithOffsets() throws IOException {
        assertEquals(Arrays.asList("hello@0-5", "search_box@6-16"),
                separate("Hello search_box", new LetterSeparator()));
        // an underscore joins a run but does not start one
        assertEquals(Arrays.asList("ab@1-3"), separate("_ab", new LetterSeparator()));
    }
}
