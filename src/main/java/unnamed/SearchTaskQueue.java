/*
 * Holds SearchTaskItem tasks in an unbounded FIFO and skips an item when an equal one is already
 * queued. take never blocks: it polls and returns null when the queue is empty.
 */
package unnamed;

import com.huawei.nb.database.bean.SearchTaskItem;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SearchTaskQueue implements TaskQueue {
    private final BlockingQueue<SearchTaskItem> queue = new LinkedBlockingQueue<>();

    @Override
    public boolean offer(Object item) {
        // The cast throws ClassCastException for anything that is not a SearchTaskItem.
        return addIfAbsent((SearchTaskItem) item);
    }

    @Override
    public Object take() {
        return poll();
    }

    public SearchTaskItem poll() {
        return queue.poll();
    }

    public boolean addIfAbsent(SearchTaskItem item) {
        return !contains(item) && queue.add(item);
    }

    public boolean contains(SearchTaskItem item) {
        return queue.contains(item);
    }

    @Override
    public int size() {
        return queue.size();
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }
}
