/*
 * Wraps a Class for the creator factory's type argument.
 */
package unnamed;

public class TypeInfo {
    private Class<?> type;

    TypeInfo(Class<?> type) {
        this.type = type;
    }

    public static TypeInfo of(Class<?> type) {
        return new TypeInfo(type);
    }
}
