/*
 * Minimal queue contract: offer, take, size and emptiness check.
 */
package unnamed;

public interface TaskQueue<T> {
    boolean offer(T item);

    int size();

    boolean isEmpty();

    T take();
}
