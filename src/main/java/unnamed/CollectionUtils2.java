/*
 * Null-safe emptiness test: a null or zero-size collection counts as empty.
 */
package unnamed;

import java.util.Collection;

public class CollectionUtils2 {
    public static <T extends Collection<?>> boolean isEmpty(T collection) {
        return collection == null || collection.size() == 0;
    }
}
