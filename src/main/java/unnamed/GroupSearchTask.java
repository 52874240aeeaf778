package unnamed;

import android.util.Pair;

import com.huawei.nb.searchmanager.client.SearchSession;
import com.huawei.nb.searchmanager.client.model.Recommendation;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs one request of another device on a search session; the result goes back with the
 * request's id.
 */
public class GroupSearchTask implements Callable<Pair<String, List<Recommendation>>> {
    private final SearchSession session;

    private final String query;

    private final int limit;

    private final String reqId;

    public GroupSearchTask(SearchSession session, String query, int limit, String reqId) {
        this.session = session;
        this.query = query;
        this.limit = limit;
        this.reqId = reqId;
    }

    /**
     * Exceptions from groupSearch propagate to whoever reads the task's result.
     */
    @Override
    public Pair<String, List<Recommendation>> call() throws Exception {
        // Pairing with reqId lets each result be matched to its request, whatever order the tasks
        // finish in.
        return Pair.create(reqId, session.groupSearch(query, limit));
    }
}
