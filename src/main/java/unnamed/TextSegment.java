/*
 * Wraps a possibly-null string as a CharSequence; length treats null as empty, while the other
 * members use the string directly.
 */
package unnamed;

public class TextSegment implements CharSequence {
    private String value;

    public TextSegment() {
    }

    public TextSegment(String value) {
        this.value = value;
    }

    @Override
    public int length() {
        if (value == null) {
            return 0;
        }
        return value.length();
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public char charAt(int index) {
        return value.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // Always throws, so callers cannot take slices through CharSequence.
        throw new UnsupportedOperationException();
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    public boolean startsWith(TextSegment other) {
        // A plain String prefix test on the wrapped values.
        return value.startsWith(other.value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TextSegment)) {
            return false;
        }
        // Equality and hashCode follow the wrapped string's value.
        return this.value.equals(((TextSegment) obj).value);
    }

}
