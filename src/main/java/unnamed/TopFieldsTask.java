package unnamed;

import android.util.Pair;

import com.huawei.nb.searchmanager.client.SearchSession;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs one request of another device on a search session; the result goes back with the
 * request's id.
 */
public class TopFieldsTask implements Callable<Pair<String, List<String>>> {
    private final SearchSession session;

    private final String fieldName;

    private final int limit;

    private final String reqId;

    public TopFieldsTask(SearchSession session, String fieldName, int limit, String reqId) {
        this.session = session;
        this.fieldName = fieldName;
        this.limit = limit;
        this.reqId = reqId;
    }

    @Override
    public Pair<String, List<String>> call() throws Exception {
        // The top values of the field go back paired with the request id, so results of concurrent
        // requests can be routed; failures surface through the future.
        return Pair.create(reqId, session.getTopFieldValues(fieldName, limit));
    }
}
