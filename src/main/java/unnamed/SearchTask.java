package unnamed;

import android.util.Pair;

import com.huawei.nb.searchmanager.client.SearchSession;
import com.huawei.nb.searchmanager.client.model.IndexData;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs one request of another device on a search session; the result goes back with the
 * request's id.
 */
public class SearchTask implements Callable<Pair<String, List<IndexData>>> {
    private final SearchSession session;

    private final String query;

    private final int start;

    private final int limit;

    private final String reqId;

    public SearchTask(SearchSession session, String query, int start, int limit, String reqId) {
        this.session = session;
        this.query = query;
        this.start = start;
        this.limit = limit;
        this.reqId = reqId;
    }

    @Override
    public Pair<String, List<IndexData>> call() throws Exception {
        // The request id travels with the hits so the caller can match results that finish out of
        // order; an exception from search reaches whoever reads the future.
        return Pair.create(reqId, session.search(query, start, limit));
    }
}
