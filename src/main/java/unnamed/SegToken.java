/*
 * Token value object that stores its own text, offsets, type, flags, payload and position values
 * in plain fields, while also acting as the Lucene attributes it implements. Collectors create one
 * per word, and the tokenizer copies getText, the offsets, type and position increment into its
 * own attributes. Offsets and position increments are checked when set; other fields take any
 * value.
 */
package unnamed;

import org.apache.lucene.analysis.tokenattributes.CharTermAttributeImpl;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionLengthAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.apache.lucene.util.BytesRef;

public class SegToken extends CharTermAttributeImpl implements FlagsAttribute, OffsetAttribute,
        PayloadAttribute, PositionIncrementAttribute, PositionLengthAttribute, TypeAttribute {
    private int start;
    private int end;
    /**
     * Kept apart from the inherited term buffer; getText reads only this field.
     */
    private String text;
    private int flags;
    private BytesRef payload;
    /**
     * New tokens start with type "word", position increment 1 and position length 1.
     */
    private String tokenType = "word";
    private int positionIncrement = 1;
    private int positionLength = 1;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public int startOffset() {
        return start;
    }

    @Override
    public void setOffset(int startOffset, int endOffset) {
        // Checks run before assignment, so an invalid call leaves the old offsets in place.
        checkSettings(startOffset, endOffset);
        this.start = startOffset;
        this.end = endOffset;
    }

    private void checkSettings(int startOffset, int endOffset) {
        // Example: (3, 2) or (-1, 0) throws, while (0, 0), an empty span, is allowed.
        if (startOffset < 0 || endOffset < startOffset) {
            throw new IllegalArgumentException("termStart must be non-negative, and "
                    + "termEnd must be >= termStart, " + "termStart=" + startOffset
                    + ",termEnd=" + endOffset);
        }
    }

    @Override
    public int endOffset() {
        return end;
    }

    @Override
    public BytesRef getPayload() {
        return payload;
    }

    @Override
    public void setPayload(BytesRef payload) {
        this.payload = payload;
    }

    @Override
    public void setPositionIncrement(int positionIncrement) {
        // Zero is accepted; only negative increments throw.
        if (positionIncrement < 0) {
            throw new IllegalArgumentException("Increment is negitive: " + positionIncrement);
        }
        this.positionIncrement = positionIncrement;
    }

    @Override
    public int getPositionIncrement() {
        return this.positionIncrement;
    }

    @Override
    public void setPositionLength(int positionLength) {
        this.positionLength = positionLength;
    }

    @Override
    public int getPositionLength() {
        return this.positionLength;
    }

    @Override
    public String type() {
        return tokenType;
    }

    @Override
    public void setType(String type) {
        this.tokenType = type;
    }
}
