/*
 * Reads text from a Reader one line at a time through the Iterator interface, splitting on '\n'
 * and cutting lines longer than 3000000 chars into pieces. hasNext reads ahead and buffers one
 * line in nextLine, and next and readLine hand that line out and clear it. readLine calls hasNext
 * itself, so plain readLine calls work without a separate check. close ends iteration and closes
 * the reader passed to the constructor.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

/**
 * 逐行读取内容工具类
 */
public class LineIterator implements Closeable, Iterator {
    private final BufferedReader reader;

    private String nextLine;

    private boolean endOfInput = false;

    /**
     * 逐行读取内容工具类
     *
     */
    public LineIterator(Reader reader) throws IllegalArgumentException {
        if (reader == null) {
            throw new IllegalArgumentException(
                    "Parameter is illegal for LineIterator");
        }

        // An existing BufferedReader is used directly rather than wrapped a second time.
        if (reader instanceof BufferedReader) {
            this.reader = (BufferedReader) reader;
        } else {
            this.reader = new BufferedReader(reader);
        }
    }

    @Override
    public Object next() {
        // The raw Iterator returns Object. Use readLine to get a String.
        return readLine();
    }

    @Override
    public boolean hasNext() {
        if (nextLine != null) {
            return true;
        } else if (endOfInput) {
            return false;
        } else {
            try {
                StringBuffer buf = new StringBuffer();
                int nextChar;
                // Example: "ab\r\ncd" first buffers "ab\r", which readLine returns as "ab", then
                // buffers "cd" at end of input. Consecutive newlines yield empty lines.
                while ((nextChar = reader.read()) >= 0) {
                    if ((char) nextChar == '\n') {
                        nextLine = buf.toString();
                        return true;
                    }
                    buf.append((char) nextChar);
                    // 超长的行按固定长度切分
                    if (buf.length() >= 3000000) {
                        nextLine = buf.toString();
                        return true;
                    }
                }

                // The text after the last newline becomes the final line. It is reported only when
                // non-empty, so a trailing newline adds no empty line.
                endOfInput = true;
                nextLine = buf.toString();
                return nextLine.length() != 0;
            } catch (IOException e) {
                // The reader is closed before the read error is rethrown as an unchecked
                // exception.
                close();
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Read next line for this Iterator.
     *
     * @return the next line
     * @throws IllegalStateException when there are no more lines
     */
    public String readLine() {
        if (!hasNext()) {
            throw new IllegalStateException("No more lines");
        }
        String currentLine = nextLine;
        nextLine = null;
        // Removes the '\r' of a "\r\n" ending, since only '\n' ends a line.
        return currentLine.replaceAll("\r|\n", "");
    }

    /**
     * Close reader.
     */
    @Override
    public void close() {
        // After close, hasNext returns false because nextLine is null and endOfInput is true.
        endOfInput = true;

        FileUtils3.closeQuietly(reader);

        nextLine = null;
    }
}
