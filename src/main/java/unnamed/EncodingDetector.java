package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Guesses the encoding of a text file from its first bytes: a byte order mark, pure ASCII, valid
 * UTF-8, or else the Chinese national encoding GB18030. Returns an index of CharsetTable.
 */
public class EncodingDetector {
    private static final int SAMPLE_SIZE = 8192;

    public int detectEncoding(File file) throws IOException {
        byte[] sample = new byte[SAMPLE_SIZE];
        int length;
        try (InputStream input = new FileInputStream(file)) {
            // An empty file reads -1, which becomes length 0, passes the ASCII check and is
            // reported as ASCII.
            length = Math.max(input.read(sample), 0);
        }
        byte[] bytes = Arrays.copyOf(sample, length);
        // EF BB BF is the UTF-8 byte order mark.
        if (length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            return CharsetTable.UTF8;
        }
        // FE FF and FF FE are the big- and little-endian UTF-16 marks.
        if (length >= 2 && ((bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF
                || (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE)) {
            return CharsetTable.UNICODE;
        }
        boolean ascii = true;
        for (byte b : bytes) {
            // Java bytes are signed, so any byte of 0x80 or above is negative.
            ascii &= b >= 0;
        }
        if (ascii) {
            return CharsetTable.ASCII;
        }
        // A full sample means the file may continue past it.
        return isUtf8(bytes, length == SAMPLE_SIZE) ? CharsetTable.UTF8 : CharsetTable.GB18030;
    }

    /**
     * A sample cut from a longer file may end inside a character; such an ending is allowed.
     */
    private static boolean isUtf8(byte[] bytes, boolean truncated) {
        int end = bytes.length;
        if (truncated) {
            int lead = end - 1;
            // The loop steps back over at most three continuation bytes to find where the last
            // character starts.
            while (lead > 0 && end - lead < 4 && (bytes[lead] & 0xC0) == 0x80) {
                lead--;
            }
            // A cut tail is dropped from its lead byte. For example, a sample ending E4 B8 is
            // decoded without those two bytes.
            end = (bytes[lead] & 0xC0) == 0xC0 ? lead : end;
        }
        try {
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes, 0, end));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }
}
