/*
 * Tokenizes a run that starts with digits or separators and pairs the digits with a following
 * measure word. separate scans the whole run, including any letters or CJK after the digits. If
 * such text follows, splitDigits handles it; otherwise the digit run alone is collected. A date
 * unit starts emitDigitRun, which chains digit-plus-date-unit pairs and adds one token for the
 * whole chain when two or more link up.
 */
package com.huawei.nb.searchmanager.analyzer.separator;

import unnamed.CharScanner;
import unnamed.CjkCharUtils;
import unnamed.MeasureDictionary;
import unnamed.TokenCollector;

/**
 * 数字分隔符<br>
 *
 */
public class DigitSeparator implements Iseparator {
    /**
     * Measure-word dictionary for units that directly follow the digits.
     */
    private MeasureDictionary scanner = new MeasureDictionary();

    @Override
    public int separate(TokenCollector collector, CharScanner scannerBuffer, int p) {
        int originTokensSize = collector.getTokens().size();
        int sourceOffset = scannerBuffer.getOffset();
        int[] bounds = scanDigits(scannerBuffer, p);
        int end = bounds[0];
        // Returns the negated start when a later run reaches the buffer end, as in the other
        // separators.
        if (p > 0 && end == scannerBuffer.getLength()) {
            return -p;
        }
        int digitMain = bounds[1];
        // digitMain is where letters or CJK begin after the digits.
        if (end > digitMain) {
            int digResult = splitDigits(scannerBuffer, collector, p, digitMain);
            collector.fillGaps(scannerBuffer, originTokensSize);
            return digResult;
        } else {
            String digText = scannerBuffer.substring(p, digitMain - p);
            int digStart = sourceOffset + p;
            int digEnd = sourceOffset + digitMain;
            collector.collect(digText, digStart, digEnd);
            collector.fillGaps(scannerBuffer, originTokensSize);
            return digitMain;
        }
    }

    private int splitDigits(CharScanner scannerBuffer, TokenCollector collector, int p, int dd) {
        int sourceOffset = scannerBuffer.getOffset();
        // Longest measure word starting at the digit end, searched up to the buffer end.
        int dateEnd = scanner.longestMatchEnd(scannerBuffer, dd, scannerBuffer.getLength());
        if (dateEnd > dd) {
            int vEnd = dateEnd - dd;
            if (CjkCharUtils.isDateUnit(scannerBuffer.substring(dd, vEnd))) {
                // A date unit restarts from p so that emitDigitRun emits this pair and any pairs
                // that follow.
                return emitDigitRun(scannerBuffer, collector, p, p, 0);
            } else if ((scannerBuffer.normalizeAt(dd - 1) == ',') || (scannerBuffer.normalizeAt(dd - 1) == '.')) {
                String digText = scannerBuffer.substring(p, dd - p);
                int digStart = p + sourceOffset;
                int digEnd = sourceOffset + dd;
                collector.collect(digText, digStart, digEnd);
            } else {
                String digText = scannerBuffer.substring(p, dd - p);
                int digStart = sourceOffset + p;
                int digEnd = sourceOffset + dd;
                collector.collect(digText, digStart, digEnd);
                String dateText = scannerBuffer.substring(dd, vEnd);
                int dateStart = digEnd;
                int dateEndAbs = sourceOffset + dateEnd;
                collector.collect(dateText, dateStart, dateEndAbs);
                String magnitudeText = scannerBuffer.substring(p, dateEnd - p);
                collector.collect(magnitudeText, digStart, dateEndAbs);
            }
        } else {
            String digText = scannerBuffer.substring(p, dd - p);
            int digStart = p + sourceOffset;
            int digEnd = sourceOffset + dd;
            collector.collect(digText, digStart, digEnd);
        }
        // Returns the digit end even when a unit matched, so the unit text is separated again from
        // there.
        return dd;
    }

    /**
     * depth counts pairs already emitted. Example with digits, date unit, digits, date unit, then
     * other text: depth 0 emits the first pair and depth 1 the second. At depth 2 no digits
     * follow, so the span from p to the second unit's end is collected and that end is returned. A
     * single pair ends at depth 1 with no chain token.
     */
    private int emitDigitRun(CharScanner scannerBuffer, TokenCollector collector, int p, int dd, int depth) {
        int digitEnd = skipDigits(scannerBuffer, dd);
        int sourceOffset = scannerBuffer.getOffset();
        if (digitEnd <= dd) {
            if (depth > 1) {
                String digText = scannerBuffer.substring(p, dd - p);
                int digStart = p + sourceOffset;
                int digEnd = sourceOffset + dd;
                collector.collect(digText, digStart, digEnd);
            }
            return dd;
        } else {
            int dateEnd = scanner.longestMatchEnd(scannerBuffer, digitEnd, scannerBuffer.getLength());
            if (dateEnd <= digitEnd) {
                if (depth > 1) {
                    String digText = scannerBuffer.substring(p, dd - p);
                    int digStart = p + sourceOffset;
                    int digEnd = sourceOffset + dd;
                    collector.collect(digText, digStart, digEnd);
                }
                return dd;
            } else {
                int vEnd = dateEnd - digitEnd;
                if (CjkCharUtils.isDateUnit(scannerBuffer.substring(digitEnd, vEnd))) {
                    String digText = scannerBuffer.substring(dd, digitEnd - dd);
                    int digStart = dd + sourceOffset;
                    int digEnd = sourceOffset + digitEnd;
                    collector.collect(digText, digStart, digEnd);
                    String dateText = scannerBuffer.substring(digitEnd, vEnd);
                    int dateStart = digEnd;
                    int dateEndAbs = sourceOffset + dateEnd;
                    collector.collect(dateText, dateStart, dateEndAbs);
                    String magnitudeText = scannerBuffer.substring(dd, dateEnd - dd);
                    collector.collect(magnitudeText, digStart, dateEndAbs);
                    return emitDigitRun(scannerBuffer, collector, p, dateEnd, depth + 1);
                } else {
                    if (depth > 1) {
                        String digText = scannerBuffer.substring(p, dd - p);
                        int digStart = p + sourceOffset;
                        int digEnd = sourceOffset + dd;
                        collector.collect(digText, digStart, digEnd);
                    }
                    return dd;
                }
            }
        }
    }

    /**
     * Stops at the first position that is neither a digit nor a separator.
     */
    private int skipDigits(CharScanner s, int pos) {
        while (pos < s.getLength()) {
            char ch = s.normalizeAt(pos);
            if (!(CjkCharUtils.isDigitOrSeparator(ch))) {
                return pos;
            }
            pos++;
        }
        return pos + 1;
    }

    @Override
    public boolean accepts(CharScanner s, int pos) {
        char normalizeChar = s.normalizeAt(pos);
        return CjkCharUtils.isDigitOrSeparator(normalizeChar);
    }

    /**
     * Returns {stop, firstOther}. Digits and separators continue the scan. Letters and CJK
     * continue it too, but the first of them is recorded. Any other character stops the scan, and
     * firstOther equals stop if only digits and separators were seen.
     */
    public int[] scanDigits(CharScanner s, int p) {
        int[] widthHistory = new int[] {-1, -1};
        for (; p >= 0 && p < s.getLength(); p++) {
            char v = s.normalizeAt(p);
            if (!(CjkCharUtils.isDigitOrSeparator(v))) {
                if ((CjkCharUtils.isLatinLetter(v)) || (CjkCharUtils.isCjkCharacter(v))) {
                    if (widthHistory[1] < 0) {
                        widthHistory[1] = p;
                    }
                    continue;
                }
                break;
            }
        }
        widthHistory[0] = p;
        if (widthHistory[1] == -1) {
            widthHistory[1] = p;
        }
        return widthHistory;
    }
}
