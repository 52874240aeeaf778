/*
 * Read access to a packed word store: word count, per-word offsets and lengths, and char copies.
 */
package unnamed;

public interface WordBufferView {
    int size();

    char[] getChars(int offset, int length);

    int[] getOffsets();

    byte[] getLengths();
}
