package unnamed;

import android.util.Pair;

import com.huawei.nb.searchmanager.client.SearchSession;

import java.util.concurrent.Callable;

/**
 * Runs one request of another device on a search session; the result goes back with the
 * request's id.
 */
public class SearchCountTask implements Callable<Pair<String, Integer>> {
    private final SearchSession session;

    private final String query;

    private final String reqId;

    public SearchCountTask(SearchSession session, String query, String reqId) {
        this.session = session;
        this.query = query;
        this.reqId = reqId;
    }

    @Override
    public Pair<String, Integer> call() throws Exception {
        // The id goes back with the count so that answers finishing out of order can be matched to
        // their requests. Any exception from the session leaves call() with no id attached.
        return Pair.create(reqId, session.getSearchHitCount(query));
    }
}
