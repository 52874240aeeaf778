/*
 * Singleton measure-word store with the same packed layout as the foundation store, but much
 * smaller: 600 chars, 250 words and a 700-char read buffer. loadDictionary reads the text with one
 * read call, and parseChars splits it at line breaks, dropping spaces and control chars. Byte
 * order marks are not dropped here. DictionarySearcher uses the WordBufferView methods, which
 * return the internal arrays directly.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class MeasureWordStore implements WordBufferView {
    private static MeasureWordStore instance;

    /**
     * Holds at most 600 packed chars and 250 words.
     */
    private char[] chars = new char[600];
    private int[] offsets = new int[250];
    private byte[] lengths = new byte[250];
    private int count = 0;

    private MeasureWordStore() {}

    public static MeasureWordStore getInstance() {
        if (instance == null) {
            instance = new MeasureWordStore();
        }
        return instance;
    }

    @Override
    public int[] getOffsets() {
        return offsets;
    }

    @Override
    public byte[] getLengths() {
        return lengths;
    }

    @Override
    public int size() {
        return count;
    }

    /**
     * Copies length chars starting at start into a new array.
     */
    @Override
    public char[] getChars(int start, int length) {
        char[] subChars = new char[length];
        int charIndex = 0;
        while (length-- > 0) {
            subChars[charIndex++] = chars[start++];
        }
        return subChars;
    }

    public void loadDictionary(String dictPath, String encoding, String type) throws IOException {
        // The path must end with the given type suffix or an IOException is thrown.
        if (dictPath == null || dictPath.isEmpty() || !dictPath.endsWith(type)) {
            throw new IOException("name is error.");
        }
        char[] buffer = new char[700];
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        int readSize;
        try {
            // ".txt" comes from the file system and ".dic" from the classpath.
            if (type.equals(".txt")) {
                inputStreamReader = new InputStreamReader(new FileInputStream(dictPath), encoding);
            } else if (type.equals(".dic")) {
                inputStreamReader = new InputStreamReader(MeasureWordStore.class.getResourceAsStream(dictPath), encoding);
            }
            bufferedReader = new BufferedReader(inputStreamReader);
            readSize = bufferedReader.read(buffer);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        } finally {
            FileUtils2.closeQuietly(bufferedReader);
            FileUtils2.closeQuietly(inputStreamReader);
        }
        // For an empty stream readSize is -1, so the loop never runs and count ends at 0.
        parseChars(readSize, buffer);
    }

    private void parseChars(int length, char[] buffer) {
        int wordIndex = 0;
        // length1 is the length of the current word. charEndIndex holds the current word's start,
        // and wordOffset is the next free slot in chars.
        byte length1 = 0;
        int wordOffset = 0;
        int charEndIndex = 0;
        char charAt;
        int i = 0;
        for (; i < length; i++) {
            charAt = buffer[i];
            // Spaces and control chars are dropped.
            if (charAt == ' ' || charAt <= '\u001f') {
                // A line break closes a non-empty word. Example: "ab\ncd" gives chars "abcd",
                // offsets [0,2] and lengths [2,2], with "cd" added after the loop.
                if ((charAt == '\n' || charAt == '\r') && length1 > 0) {
                    if (wordIndex >= 250) {
                        break;
                    }
                    offsets[wordIndex] = charEndIndex;
                    lengths[wordIndex++] = length1;
                    // The next word begins at the next free slot.
                    charEndIndex = wordOffset;
                    length1 = 0;
                }
                continue;
            }
            // Stops once all 600 chars are used.
            if (wordOffset < 0 || wordOffset >= chars.length) {
                break;
            }
            chars[wordOffset] = charAt;
            ++length1;
            ++wordOffset;
        }
        if (wordIndex >= 250 || i == 0) {
            count = wordIndex;
        } else {
            // the last word may have no trailing line break
            charAt = buffer[i - 1];
            // If the text does not end in a line break, the final word is stored here.
            if (charAt != '\n' && charAt != '\r') {
                if (wordIndex >= 250) {
                    count = wordIndex;
                } else {
                    offsets[wordIndex] = charEndIndex;
                    lengths[wordIndex++] = length1;
                    count = wordIndex;
                }
            } else {
                count = wordIndex;
            }
        }
    }
}
