/*
 * Null-safe emptiness test: null or zero length counts as empty.
 */
package unnamed;

public class StringUtils2 {
    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }
}
