/*
 * Segments a run of CJK text into tokens by combining a dictionary walk with numeral and
 * measure-word detection. separate scans forward to find where pure CJK stops and emits numeral
 * runs and numeral-plus-unit tokens over that span. It then tries every dictionary word starting
 * at each position, using a CjkSeparatorHelper to track the furthest word end and any pending
 * unmatched span. Text that no word covers is emitted as numerals or single characters, and token
 * offsets are buffer positions plus the buffer's source offset.
 */
package com.huawei.nb.searchmanager.analyzer.separator;

import unnamed.CharScanner;
import unnamed.CjkCharUtils;
import unnamed.FoundationDictionary;
import unnamed.MatchResult;
import unnamed.MeasureDictionary;
import unnamed.TokenCollector;

/**
 * 中文分隔符<br>
 *
 */
public class CjkSeparator implements Iseparator {
    /**
     * Whole-word dictionary. Each match reports found or absent, and any other result lets
     * emitMatches keep extending the length.
     */
    private FoundationDictionary matcher = new FoundationDictionary();
    /**
     * Measure-word dictionary used to find the longest unit directly after a numeral run.
     */
    private MeasureDictionary scanner = new MeasureDictionary();

    @Override
    public int separate(TokenCollector collector, CharScanner scannerBuffer, int p) {
        // Remembered so fillGaps only considers tokens added by this call.
        int originTokensSize = collector.getTokens().size();
        int[] bounds = scanCjk(scannerBuffer, p);
        int end = bounds[0];
        // When a later segment runs to the buffer end, the negated start is returned instead;
        // SeparatorBin takes it as the new position, and its loop stops because the value is
        // negative.
        if (p > 0 && end == scannerBuffer.getLength()) {
            return -p;
        }
        // end0 is the first digit, separator or Latin letter, or the scan stop if none appeared.
        // The walk is narrowed to the pure CJK prefix, and end0 is returned so the mixed text
        // after it goes to the next separateAt call.
        int end0 = bounds[1];
        int m_end0 = end < end0 ? end : end0;
        if (end0 != -1) {
            end = m_end0;
        }
        CjkSeparatorHelper helper = new CjkSeparatorHelper(p, p, p, end);
        // Numeral tokens are emitted before dictionary words, and both may cover the same
        // characters.
        emitCjkRun(collector, scannerBuffer, p, end);
        // Every start position in [p, end) is tried, so overlapping words are all emitted.
        while (helper.cursor < end) {
            emitMatches(collector, scannerBuffer, helper);
            helper.cursor++;
        }
        // Characters after the furthest word end are emitted as numerals or single characters; for
        // example, with reach 2 and end0 3, position 2 is emitted this way.
        if (helper.reach < end0) {
            emitUnmatched(collector, scannerBuffer, helper.reach, end0);
        }
        collector.fillGaps(scannerBuffer, originTokensSize);
        return end0;
    }

    /**
     * Tries lengths 1, 2, ... from cursor until the dictionary reports absence. Example with three
     * characters where only the first two form a word: at cursor 0, length 2 is emitted, reach
     * becomes 2, and length 3 stops the loop. Cursor 1 lies inside that word, so nothing is
     * marked. At cursor 2 the character is absent, reach 2 <= 2 and no span is open, so
     * pendingStart becomes 2.
     */
    private void emitMatches(TokenCollector collector, CharScanner scannerBuffer, CjkSeparatorHelper helper) {
        int remaining = helper.limit - helper.cursor;
        for (int len = 1; len <= remaining; len++) {
            MatchResult result = matcher.match(scannerBuffer, helper.cursor, len);
            if (result.isFound()) {
                emitWord(collector, scannerBuffer, helper, len, result.getText().toString());
            } else if (result.isNotExist()) {
                // Opens an unmatched span only when no word was emitted from this cursor, no
                // earlier word covers it and no span is already open.
                if (helper.lastEmit != helper.cursor && helper.reach <= helper.cursor && helper.pendingStart < 0) {
                    helper.pendingStart = helper.cursor;
                }
                return;
            }
        }
    }

    /**
     * A pending unmatched span ends where this word starts, so it is flushed and closed first;
     * reach keeps the furthest word end seen.
     */
    private void emitWord(TokenCollector collector, CharScanner scannerBuffer, CjkSeparatorHelper helper, int len, String text) {
        int sourceOffset = scannerBuffer.getOffset();
        int bounds0 = helper.startIndex;
        if (helper.pendingStart != -1) {
            emitUnmatched(collector, scannerBuffer, helper.pendingStart, helper.cursor);
            helper.pendingStart = -1;
        }
        int end = helper.cursor + len;
        helper.reach = helper.reach > end ? helper.reach : end;
        // maxEnd grows only for words that start at the segment start.
        helper.maxEnd = helper.cursor == bounds0 ? (end > helper.maxEnd ? end : helper.maxEnd) : helper.maxEnd;
        collector.collect(text, helper.cursor + sourceOffset, sourceOffset + end);
        helper.lastEmit = helper.cursor;
    }

    /**
     * Collects each Chinese numeral run in [p, end). If a measure word follows, the numeral plus
     * unit and the unit alone are collected too. A non-date unit resumes scanning at the unit end,
     * while a date unit hands over to emitRun to chain further numeral-date pairs.
     */
    private void emitCjkRun(TokenCollector collector, CharScanner scannerBuffer, int p, int end) {
        int sourceOffset = scannerBuffer.getOffset();
        int reach = p;
        while (reach < end) {
            int hanziEnd = findNumeralEnd(scannerBuffer, reach, end);
            if (hanziEnd > reach) {
                String text = scannerBuffer.substring(reach, hanziEnd - reach);
                int textStart = sourceOffset + reach;
                int textEnd = sourceOffset + hanziEnd;
                collector.collect(text, textStart, textEnd);
                int me = scanner.longestMatchEnd(scannerBuffer, hanziEnd, end);
                if (me > hanziEnd) {
                    String combined = scannerBuffer.substring(reach, me - reach);
                    int meAbs = sourceOffset + me;
                    collector.collect(combined, textStart, meAbs);
                    // substring takes a start and a length, so this value is the unit's length,
                    // not a position.
                    int unitStart = me - hanziEnd;
                    collector.collect(scannerBuffer.substring(hanziEnd, unitStart), textEnd, meAbs);
                    if (!CjkCharUtils.isDateUnit(scannerBuffer.substring(hanziEnd, unitStart))) {
                        reach = me;
                        continue;
                    }
                    reach = emitRun(collector, scannerBuffer, me, reach, end);
                    continue;
                }
            }
            // With no unit after it, a numeral run advances by only one character, so each suffix
            // of the run is also collected; for example, the last two characters of a
            // three-character run.
            reach++;
        }
    }

    /**
     * Handles numerals and units like emitCjkRun. Characters that start no numeral run are emitted
     * one at a time, and a numeral run without a unit is skipped as a whole.
     */
    private void emitUnmatched(TokenCollector collector, CharScanner scannerBuffer, int p, int end) {
        int sourceOffset = scannerBuffer.getOffset();
        int reach = p;
        while (reach < end) {
            int hanziEnd = findNumeralEnd(scannerBuffer, reach, end);
            if (hanziEnd <= reach) {
                reach = emitSingleChar(collector, scannerBuffer, reach);
                continue;
            }
            String text = scannerBuffer.substring(reach, hanziEnd - reach);
            int textStart = sourceOffset + reach;
            int textEnd = sourceOffset + hanziEnd;
            collector.collect(text, textStart, textEnd);
            int me = scanner.longestMatchEnd(scannerBuffer, hanziEnd, end);
            if (me <= hanziEnd) {
                reach = hanziEnd;
                continue;
            }
            String combined = scannerBuffer.substring(reach, me - reach);
            int meAbs = sourceOffset + me;
            collector.collect(combined, textStart, meAbs);
            int unitStart = me - hanziEnd;
            collector.collect(scannerBuffer.substring(hanziEnd, unitStart), textEnd, meAbs);
            if (!CjkCharUtils.isDateUnit(scannerBuffer.substring(hanziEnd, me - hanziEnd))) {
                reach = me;
                continue;
            }
            reach = emitRun(collector, scannerBuffer, me, reach, end);
        }
    }

    private int emitSingleChar(TokenCollector collector, CharScanner scannerBuffer, int p) {
        int sourceOffset = scannerBuffer.getOffset();
        String text = scannerBuffer.substring(p, 1);
        int pAbs = sourceOffset + p;
        collector.collect(text, pAbs, pAbs + 1);
        return p + 1;
    }

    /**
     * emitTail consumes further numeral-date pairs after reach. If it ends beyond reach, the whole
     * chain from p becomes one token. Example with numeral, date unit, numeral, date unit at
     * positions 0..3: this is called with reach 2, emitTail returns 4, and [0, 4) is collected.
     */
    private int emitRun(TokenCollector collector, CharScanner scannerBuffer, int reach, int p, int end) {
        int sourceOffset = scannerBuffer.getOffset();
        int tailEnd = emitTail(scannerBuffer, collector, p, end, reach);
        if (tailEnd > reach) {
            String runText = scannerBuffer.substring(p, tailEnd - p);
            collector.collect(runText, p + sourceOffset, sourceOffset + tailEnd);
        }
        return tailEnd;
    }

    /**
     * runStart is the chain start, p the scan limit and reach the current position. The result is
     * reach itself when no numeral starts there or no unit follows the numeral; otherwise it is
     * the end of the last consumed unit.
     */
    private int emitTail(CharScanner scannerBuffer, TokenCollector collector, int runStart, int p, int reach) {
        if (reach >= p) {
            return reach;
        }
        int hanziEnd = findNumeralEnd(scannerBuffer, reach, p);
        if (hanziEnd <= reach) {
            return hanziEnd;
        }
        int sourceOffset = scannerBuffer.getOffset();
        String text = scannerBuffer.substring(reach, hanziEnd - reach);
        int textStart = sourceOffset + reach;
        int textEnd = sourceOffset + hanziEnd;
        collector.collect(text, textStart, textEnd);
        int me = scanner.longestMatchEnd(scannerBuffer, hanziEnd, p);
        if (me <= hanziEnd) {
            return reach;
        }
        String chText = scannerBuffer.substring(reach, me - reach);
        int meAbs = sourceOffset + me;
        collector.collect(chText, textStart, meAbs);
        int unitStart = me - hanziEnd;
        collector.collect(scannerBuffer.substring(hanziEnd, unitStart), textEnd, meAbs);
        if (!CjkCharUtils.isDateUnit(scannerBuffer.substring(hanziEnd, me - hanziEnd))) {
            // A non-date unit ends the chain: the text from runStart up to this numeral is
            // collected, and the returned end includes this unit.
            collector.collect(scannerBuffer.substring(runStart, reach - runStart), sourceOffset + runStart, sourceOffset + reach);
            return me;
        }
        return emitTail(scannerBuffer, collector, runStart, p, me);
    }

    /**
     * Returns the end of the Chinese numeral run starting at start, capped at limit.
     */
    private int findNumeralEnd(CharScanner scannerBuffer, int start, int limit) {
        while (start < limit) {
            char ch = scannerBuffer.normalizeAt(start);
            if (!CjkCharUtils.isChineseNumeral(ch)) {
                break;
            }
            start++;
        }
        // A result equal to the given start means no numeral starts there, and callers compare
        // against their start to detect that.
        return start;
    }

    @Override
    public boolean accepts(CharScanner scannerBuffer, int pos) {
        char ch = scannerBuffer.normalizeAt(pos);
        return CjkCharUtils.isCjkCharacter(ch);
    }

    /**
     * Returns {stop, firstMixed}. stop is the first character that is not CJK, a digit, a
     * separator or a Latin letter, or the buffer end. firstMixed is the first digit, separator or
     * letter, or stop when there was none.
     */
    public int[] scanCjk(CharScanner scannerBuffer, int p) {
        int[] bounds = new int[] {-1, -1};
        int next;
        for (; p >= 0 && p < scannerBuffer.getLength(); p = next) {
            next = scanChar(bounds, scannerBuffer.normalizeAt(p), p);
            if (next < 0) {
                break;
            }
        }
        bounds[0] = p;
        if (bounds[1] == -1) {
            bounds[1] = p;
        }
        return bounds;
    }

    /**
     * Returns the next position, or -1 to end the scan, and records the first accepted non-CJK
     * position in bounds[1].
     */
    private int scanChar(int[] bounds, char ch, int p) {
        if (CjkCharUtils.isCjkCharacter(ch)) {
            p++;
            return p;
        }
        if (CjkCharUtils.isDigitOrSeparator(ch) || CjkCharUtils.isLatinLetter(ch)) {
            if (bounds[1] < 0) {
                bounds[1] = p;
            }
            p++;
            return p;
        }
        p = -1;
        return p;
    }
}
