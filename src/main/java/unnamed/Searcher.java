package unnamed;

import android.content.Context;

import java.util.List;

/**
 * data search index API
 */
public interface Searcher {
    /**
     * index the new data
     */
    int index(Context ctx, List<String> keys, int userId);

    /**
     * sync the data according the keys
     */
    int sync(Context ctx, List<String> keys, int userId);

    /**
     * remove the data from the index table
     */
    int remove(List<String> keys, int userId);
}
