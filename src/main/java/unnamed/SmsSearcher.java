/*
 * Ties the SMS index manager to SmsParser. Both insertIndex calls pass user id 0 whatever the
 * caller gives, while sync and remove pass the caller's userId through.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class SmsSearcher implements Searcher {
    private IndexManagerApi engine = new SmsIndexManager();
    private CursorParser parser = new SmsParser();

    /**
     * Differs from index only in its two boolean arguments, false and provide instead of true and
     * false.
     */
    public int indexWithFlag(Context ctx, List<String> keys, int userId, boolean provide) {
        return engine.insertIndex(parser, ctx, keys, 0, false, provide);
    }

    @Override
    public int index(Context ctx, List<String> keys, int userId) {
        return engine.insertIndex(parser, ctx, keys, 0, true, false);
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
