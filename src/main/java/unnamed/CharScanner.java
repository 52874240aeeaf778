/*
 * Holds a char buffer with a settable logical length and offset, and normalizes characters in
 * place on demand.
 */
package unnamed;

public class CharScanner {
    private char[] buffer;
    private int length;
    private int offset = 0;

    public CharScanner(char[] buffer) {
        this.buffer = buffer;
    }

    public void setLength(final int length) {
        this.length = length;
    }

    public int getLength() {
        return this.length;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return this.offset;
    }

    public char normalizeAt(final int pos) {
        if (pos < 0 || pos >= this.length) {
            // Out-of-range positions give the 0xFFFF sentinel instead of throwing, and so does
            // every position while length is still 0.
            return 0xFFFF;
        }
        // Writes back into the shared buffer, so getBuffer sees the normalized character.
        buffer[pos] = CjkCharUtils.normalizeChar(buffer[pos]);

        return buffer[pos];
    }

    public char[] getBuffer() {
        return (buffer);
    }

    public String substring(final int offset, final int length) {
        return String.valueOf(buffer, offset, length);
    }
}
