package unnamed;

import java.lang.reflect.Type;

/**
 * Converts a value of the given type into an element.
 */
public interface ValueSerializer<T> {
    /**
     * Converts the given value.
     *
     * @param src the value to convert
     * @param typeOfSrc the type of the value
     * @param context the serialization context
     * @return the element for the value
     */
    l serialize(T src, Type typeOfSrc, SerializationContext context);
}
