/*
 * Drives tokenization across the buffer by offering each position to the configured separators in
 * list order.
 */
package com.huawei.nb.searchmanager.analyzer.separator;

import java.util.ArrayList;
import java.util.List;

import unnamed.CharScanner;
import unnamed.TokenCollector;

/**
 * 分隔符集合<br>
 *
 */
public class SeparatorBin {
    private List<Iseparator> separators = new ArrayList();

    void addSeparators(List<Iseparator> separators) {
        if ((separators != null) && (!separators.isEmpty())) {
            this.separators.addAll(separators);
        }
    }

    public int separateAll(TokenCollector collector, CharScanner scannerBuffer, int p) {
        while (p >= 0 && p < scannerBuffer.getLength()) {
            p = separateAt(collector, scannerBuffer, p);
        }
        return p;
    }

    /**
     * The first accepting separator whose result differs from p wins. If none does, p advances by
     * one and the character is skipped; a negative result ends separateAll, which returns it.
     */
    private int separateAt(TokenCollector collector, CharScanner scannerBuffer, int p) {
        for (Iseparator separator : this.separators) {
            if (separator.accepts(scannerBuffer, p)) {
                int result = separator.separate(collector, scannerBuffer, p);
                if (result != p) {
                    p = result;
                    return p;
                }
            }
        }
        p++;
        return p;
    }
}
