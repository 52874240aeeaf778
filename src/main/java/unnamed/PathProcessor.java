package unnamed;

import android.content.Context;

import java.util.List;

/**
 * Processes a list of file paths.
 */
public interface PathProcessor {
    /**
     * @param context        context
     * @param paths          paths to process
     * @param isFileSyncJob  whether is file sync job
     */
    int processPaths(Context context, List<String> paths, boolean isFileSyncJob);
}
