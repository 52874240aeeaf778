/*
 * Lucene tokenizer that reads input in chunks of at most 128 chars into one buffer shared with a
 * CharScanner. SeparatorBin splits each chunk into the token collector, and incrementToken then
 * emits the collected tokens one at a time, refilling only when the iterator runs dry. The value
 * separateAll returns is kept as carryOffset; when it is negative, the chars from that point to
 * the end of the chunk are moved to the front and joined with the next read. offsetIndex keeps
 * token offsets absolute across chunks, and reset clears every piece of this state before the
 * tokenizer is reused.
 */
package unnamed;

import com.huawei.nb.searchmanager.analyzer.separator.SeparatorBin;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

public final class CjkSegmentTokenizer extends Tokenizer {
    private CharScanner charSegment;
    private Iterator<SegToken> tokenIterator;

    private TokenCollector tokenCollector;
    private SeparatorBin separatorBin;

    // offset of the buffer start within the whole input
    private int offsetIndex = 0;
    // when negative, minus the start of the unconsumed tail to carry into the next read
    private int carryOffset = 0;

    /**
     * CharScanner wraps this same array, so each copy and read below is seen by the scanner
     * without being handed to it again.
     */
    private char[] buffer = new char[128];

    private final CharTermAttribute termAtt;
    private final OffsetAttribute offsetAtt;
    private final TypeAttribute typeAtt;
    private final PositionIncrementAttribute posAtt;

    public CjkSegmentTokenizer(SeparatorBin separatorBin, TokenCollector tokenCollector) {
        charSegment = new CharScanner(buffer);
        this.separatorBin = separatorBin;
        this.tokenCollector = tokenCollector;
        termAtt = addAttribute(CharTermAttribute.class);
        offsetAtt = addAttribute(OffsetAttribute.class);
        typeAtt = addAttribute(TypeAttribute.class);
        posAtt = addAttribute(PositionIncrementAttribute.class);
    }

    @Override
    public boolean incrementToken() throws IOException {
        clearAttributes();
        while (true) {
            if ((tokenIterator != null) && (tokenIterator.hasNext())) {
                SegToken token = tokenIterator.next();
                applyToken(token);
                return true;
            }
            // The previous chunk's tokens have all been emitted, so the collector list is emptied
            // before it is refilled.
            tokenCollector.getTokens().clear();

            int size = 0;
            int lastBufStart = 0;
            // Example: with a scanner length of 128 and carryOffset -100, lastBufStart is 100 and
            // size is 28, so buffer[100..127] moves to buffer[0..27] and up to 100 new chars are
            // read after it.
            if (carryOffset < 0) {
                lastBufStart = -carryOffset;
                size += charSegment.getLength() + carryOffset;
                System.arraycopy(buffer, lastBufStart, buffer, 0, size);
            }

            int readSize = input.read(buffer, size, 128 - size);
            // At end of input the offsets go back to zero, so the next document starts at offset
            // 0.
            if (readSize == -1) {
                offsetIndex = 0;
                carryOffset = 0;
                return false;
            }

            // A short chunk gets a zero char written after its data, and that char is counted in
            // the length passed to the scanner.
            if (size + readSize < 128) {
                buffer[size + readSize] = 0;
                readSize++;
            }

            // Moves the absolute base to where the carried tail began. With carryOffset -100 the
            // base grows by 100; on the first read carryOffset is 0, so the base stays 0.
            offsetIndex = offsetIndex + Math.abs(carryOffset);
            charSegment.setLength(size + readSize);
            charSegment.setOffset(offsetIndex);
            carryOffset = separatorBin.separateAll(tokenCollector, charSegment, 0);
            // The loop comes back to emit the first new token, or reads again if this chunk
            // produced none.
            tokenIterator = tokenCollector.getTokens().iterator();
        }
    }

    /**
     * Copies one collected token into the attributes; clearAttributes has already emptied the
     * term, so the append starts from an empty term.
     */
    private void applyToken(SegToken token) {
        termAtt.append(token.getText());
        termAtt.setLength(token.getText().length());
        offsetAtt.setOffset(token.startOffset(), token.endOffset());
        typeAtt.setType(token.type());
        posAtt.setPositionIncrement(token.getPositionIncrement());
    }

    /**
     * Drops leftover tokens and carry state so that a reused tokenizer starts again from offset 0.
     */
    @Override
    public void reset() throws IOException {
        super.reset();
        tokenCollector.getTokens().clear();
        tokenIterator = null;
        offsetIndex = 0;
        carryOffset = 0;
    }
}
