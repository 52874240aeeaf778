/*
 * Ties the email index manager to EmailParser by passing the parser, keys and user id to it; the
 * manager does the querying. indexWithFlag uses the same insertIndex call as index, with false and
 * provide in place of true and false.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class EmailSearcher implements Searcher {
    private IndexManagerApi engine = new EmailIndexManager();
    private CursorParser parser = new EmailParser();

    public int indexWithFlag(Context ctx, List<String> keys, int userId, boolean provide) {
        return engine.insertIndex(parser, ctx, keys, userId, false, provide);
    }

    @Override
    public int index(Context ctx, List<String> keys, int userId) {
        return engine.insertIndex(parser, ctx, keys, userId, true, false);
    }

    @Override
    public int sync(Context ctx, List<String> keys, int userId) {
        return engine.updateIndex(parser, ctx, keys, userId);
    }

    @Override
    public int remove(List<String> keys, int userId) {
        return engine.deleteIndex(keys, userId);
    }
}
