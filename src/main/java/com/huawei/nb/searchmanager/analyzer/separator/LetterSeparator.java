/*
 * Emits one token for a run of word characters and underscores, then lets the collector fill gaps
 * among the tokens this call added.
 */
package com.huawei.nb.searchmanager.analyzer.separator;

import unnamed.CharScanner;
import unnamed.CjkCharUtils;
import unnamed.TokenCollector;

/**
 * 英文字母分隔符<br>
 *
 */
public class LetterSeparator implements Iseparator {

    @Override
    public int separate(TokenCollector collector, CharScanner scannerBuffer, int p) {
        int origincount = collector.getTokens().size();
        int sourceOffset = scannerBuffer.getOffset();
        int[] vvs = scanLetters(scannerBuffer, p);
        int vv = vvs[0];
        // Returns the negated start when a later run reaches the buffer end, which ends
        // SeparatorBin's loop.
        if (p > 0 && vv == scannerBuffer.getLength()) {
            return -p;
        }
        String letterText = scannerBuffer.substring(p, vv - p);
        // An empty run returns p unchanged, so SeparatorBin moves on to the next separator.
        if (letterText.isEmpty()) {
           return p;
        }
        int letterStart = p + sourceOffset;
        int letterEnd = sourceOffset + vv;
        collector.collect(letterText, letterStart, letterEnd);
        collector.fillGaps(scannerBuffer, origincount);
        return vv;
    }

    @Override
    public boolean accepts(CharScanner scannerBuffer, int pos) {
        char ch = scannerBuffer.normalizeAt(pos);
        return CjkCharUtils.isWordChar(ch);
    }

    public int[] scanLetters(CharScanner scanner, int start) {
        for (; start >= 0 && start < scanner.getLength(); start++) {
            char ch = scanner.normalizeAt(start);
            if ((CjkCharUtils.isWordChar(ch)) || (ch == '_')) {
                continue;
            }
            break;
        }
        return new int[] {start, -1};
    }
}
