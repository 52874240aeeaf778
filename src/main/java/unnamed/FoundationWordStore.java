/*
 * Singleton word store that packs every word end to end in one char array, with parallel arrays
 * giving each word's start index and length. loadDictionary reads a file or classpath resource
 * with a single read call into a 3,000,000-char buffer. parseChars then splits that text into
 * words at line breaks, dropping spaces, control chars and byte order marks. DictionarySearcher
 * reads the store through the WordBufferView methods, which return the internal arrays themselves.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class FoundationWordStore implements WordBufferView {
    private static FoundationWordStore singleton;

    /**
     * Capacity is 3,000,000 packed chars and 309,000 words; parsing stops when either limit is
     * reached.
     */
    private char[] chars = new char[3000000];
    private int[] offsets = new int[309000];
    /**
     * Word lengths are kept as bytes.
     */
    private byte[] lengths = new byte[309000];
    private int count = 0;

    private FoundationWordStore() {}

    public static FoundationWordStore getInstance() {
        if (singleton == null) {
            singleton = new FoundationWordStore();
        }
        return singleton;
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public int[] getOffsets() {
        return offsets;
    }

    @Override
    public byte[] getLengths() {
        return lengths;
    }

    /**
     * Copies length chars from start into a new array, leaving the packed store unchanged.
     */
    @Override
    public char[] getChars(int start, int length) {
        char[] subChars = new char[length];
        byte charIndex = 0;
        while (length-- > 0) {
            subChars[charIndex++] = chars[start++];
        }
        return subChars;
    }

    public void loadDictionary(String dictPath, String encoding, String type) throws IOException {
        // The path must end with the type suffix, so "foundation.txt" is rejected when the type is
        // ".dic".
        if (dictPath == null || dictPath.isEmpty() || !dictPath.endsWith(type)) {
            throw new IOException("name is error.");
        }
        char[] buffer = new char[3000000];
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        int bufferByteSize;
        try {
            // ".txt" is read from the file system and ".dic" from the classpath.
            if (type.equals(".txt")) {
                inputStreamReader = new InputStreamReader(new FileInputStream(dictPath), encoding);
            } else if (type.equals(".dic")) {
                inputStreamReader = new InputStreamReader(FoundationWordStore.class.getResourceAsStream(dictPath), encoding);
            }
            bufferedReader = new BufferedReader(inputStreamReader);
            bufferByteSize = bufferedReader.read(buffer);
        } catch (IOException e) {
            // Rethrows with only the message of the original exception.
            throw new IOException(e.getMessage());
        } finally {
            FileUtils2.closeQuietly(bufferedReader);
            FileUtils2.closeQuietly(inputStreamReader);
        }
        // An empty stream makes read return -1; the parse loop then never runs, i stays 0, and
        // count becomes 0.
        parseChars(bufferByteSize, buffer);
    }

    private void parseChars(int size, char[] buffer) {
        int wordIndex = 0;
        int charStartIndex = 0;
        int charEndIndex = 0;
        byte length = 0;
        char charAt;
        int i = 0;
        for (; i < size; i++) {
            charAt = buffer[i];
            // Spaces, control chars and byte order marks never enter a word, so the line "a b" is
            // stored as "ab".
            if (charAt == ' ' || charAt <= '\u001f'
                    || CjkCharUtils.isByteOrderMark(charAt)) {
                // A line break ends the current word. Empty words are skipped, so "\r\n" and blank
                // lines add nothing. Example: "ab\r\ncd" gives chars "abcd", offsets [0,2] and
                // lengths [2,2].
                if (charAt == '\n' || charAt == '\r') {
                    if (length <= 0) {
                        continue;
                    }
                    if (wordIndex >= 309000) {
                        break;
                    }
                    offsets[wordIndex] = charStartIndex;
                    lengths[wordIndex++] = length;
                    // The next word starts where the packed chars currently end.
                    charStartIndex = charEndIndex;
                    length = 0;
                }
                continue;
            }
            // Stops once the packed char array is full.
            if (charEndIndex < 0 || charEndIndex >= chars.length) {
                break;
            }
            chars[charEndIndex] = charAt;
            ++length;
            ++charEndIndex;
        }
        // Hitting the word limit or having nothing to read leaves count at the number of words
        // already stored.
        if (wordIndex >= 309000 || i <= 0) {
            count = wordIndex;
        } else {
            // the last word may have no trailing line break
            charAt = buffer[i - 1];
            // For "ab\r\ncd" the last char is 'd', so "cd" is stored here with offset 2 and length
            // 2.
            if (charAt != '\n' && charAt != '\r') {
                if (wordIndex >= 309000) {
                    count = wordIndex;
                } else {
                    offsets[wordIndex] = charStartIndex;
                    lengths[wordIndex++] = length;
                    count = wordIndex;
                }
            } else {
                count = wordIndex;
            }
        }
    }
}
