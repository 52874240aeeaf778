/*
 * Watches a single directory and forwards each event to a parent observer, turning the event's
 * relative name into a full path by prefixing the watched directory and a separator.
 */
package unnamed;

import android.os.FileObserver;

import java.io.File;

public class DirectoryFileObserver extends FileObserver {
    private String watchedPath;

    private FileObserver parentObserver;

    DirectoryFileObserver(FileObserver fileObserver, String path, int mask) {
        super(path, mask);
        watchedPath = path;
        parentObserver = fileObserver;
    }

    /**
     * Implemented abstract function, override it to notify the event.
     */
    @Override
    public void onEvent(int i, String s) {
        parentObserver.onEvent(i, watchedPath + File.separator + s);
    }
}
