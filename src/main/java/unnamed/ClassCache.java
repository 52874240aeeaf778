/*
 * Memoizes one value per Class: get runs the subclass's computeValue once per class, and later
 * lookups return the stored result, even a null one.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public abstract class ClassCache<T> {
    private Map<Class<?>, T> cache;

    protected ClassCache() {
        cache = new HashMap<>();
    }

    public T get(Class<?> clazz) {
        if (cache.containsKey(clazz)) {
            return cache.get(clazz);
        } else {
            T value = computeValue(clazz);
            cache.put(clazz, value);
            return value;
        }
    }

    protected abstract T computeValue(Class<?> clazz);
}
