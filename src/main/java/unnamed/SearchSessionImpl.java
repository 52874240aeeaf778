/*
 * Serves search requests for one index definition over one or more Lucene indexes, as the server
 * side of a remote search-session interface. Most query entry points acquire refreshed readers
 * from the index list, search them through one searcher and release them in a finally block. The
 * WithTimeout variants run the same method on a shared pool and return a default when the wait
 * expires. searchCache keeps paging state for the last query string, so later pages resume with
 * searchAfter instead of rescanning from the first hit. Gallery indexes also run a Poisson vector
 * search alongside Lucene and fuse both lists. setIndexList must be called before any search.
 */
package unnamed;

import android.content.Context;
import android.os.SharedMemory;
import android.system.ErrnoException;
import android.util.Pair;

import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.client.exception.SearchResult;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.Recommendation;
import com.huawei.nb.searchmanager.client.model.Token;
import com.huawei.nb.searchmanager.searchengine.service.SummaryHelper;
import com.huawei.nb.searchmanager.service.IndexInfo;
import com.huawei.nb.searchmanager.service.PoissonSearchEngine;
import com.huawei.nb.searchmanager.utils.IndexProgressFlag;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.SharedMemoryHelper;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.ReaderManager;
import org.apache.lucene.misc.HighFreqTerms;
import org.apache.lucene.misc.TermStats;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.grouping.GroupDocs;
import org.apache.lucene.search.grouping.GroupingSearch;
import org.apache.lucene.search.grouping.TopGroups;
import org.apache.lucene.util.BytesRef;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSessionImpl extends ISearchSession.Stub {
    private static final String TAG = "SearchSessionImpl";

    /**
     * Result field whose value logSearchResults prints for each hit, so a logged list shows which
     * entries were returned.
     */
    private static final String D_FILE_PATH = "d_file_path";

    /**
     * Template reporter. Each reported call works on its own copy made with
     * ReporterDataHelper.copy, so concurrent calls do not share start and finish state.
     */
    public ReporterDataHelper tracer = new ReporterDataHelper();

    /**
     * Pool for the WithTimeout wrappers and the Poisson futures. It is created lazily on first use
     * with one thread per available processor, and shutdownExecutors clears it.
     */
    private ExecutorService searchExecutor;

    /**
     * Pool handed to IndexSearcher for parallel segment search on large indexes. It is created
     * lazily in createSearcher and is separate from searchExecutor, so a search task running on
     * searchExecutor does not wait on its own pool.
     */
    private ExecutorService backgroundExecutor;

    /**
     * Shared paging and query cache keyed by the raw query JSON string. Every read and write
     * synchronizes on this object, because several pooled tasks may touch it at once.
     */
    private final SearchRequest searchCache = new SearchRequest();

    /**
     * Holds the unreturned tail of a timeline result, keyed by the token description, until
     * groupTimeline has handed it out in pages of 300.
     */
    private Map<String, List<Recommendation>> timelineCache = new HashMap<>();

    /**
     * Indexes this session searches. acquireReaders iterates it directly, so it must be set
     * through setIndexList before any search method runs.
     */
    private List<IndexWrapper> indexList;

    private IndexInfo indexInfo;

    private Context context;

    /**
     * Poisson session for this index. It is null unless beginSearch found the Poisson index flag
     * set and the engine present; startPoissonSearch reads it to decide whether vector search
     * runs.
     */
    private PoissonSearchSession poissonSession;

    /**
     * Stores only the context and index description. Readers come later through setIndexList, and
     * engines come from beginSearch.
     */
    SearchSessionImpl(Context context, IndexInfo indexInfo) {
        this.indexInfo = indexInfo;
        this.context = context;
    }

    List<IndexWrapper> getIndexList() {
        return indexList;
    }

    /**
     * Replaces the index list that every later acquireReaders call uses. Calls already running
     * keep the readers they have already acquired.
     */
    public void setIndexList(List<IndexWrapper> indexList) {
        this.indexList = indexList;
    }

    /**
     * Prepares the optional engines and logs how long each step took. It clears poissonSession
     * first, so a repeat call rebuilds the session from the current engine state instead of
     * keeping a stale one. It always returns true.
     */
    public boolean beginSearch() {
        long beforeInit = System.currentTimeMillis();
        poissonSession = null;
        // The query SDK is only initialised when the index meets the gallery search condition,
        // which is also the condition that routes search() to executeGallerySearch.
        if (GallerySearchCommon.checkGallerySearchCondition(indexInfo)) {
            HiaiQuerySdkService.getInstance().init(context);
        }
        long afterInit = System.currentTimeMillis();

        if (indexInfo.getNeedPoissonIndex() == 1) {
            DSLog.it(TAG, "indexInfo getNeedPoissonIndex is 1");
            poissonSession = PoissonSearchSession.getInstance(context);
            // A session object alone is not enough: without a live PoissonSearchEngine instance
            // the session is dropped again, so startPoissonSearch skips vector search.
            if (PoissonSearchEngine.getInstance() != null && poissonSession != null) {
                poissonSession.beginSearch();
            } else {
                poissonSession = null;
            }
        }
        long afterBegin = System.currentTimeMillis();
        DSLog.it(true, TAG, "beginSearch for %s time cost,qsdk:%s,possion:%s",
                indexInfo.getIndexName(), (afterInit - beforeInit), (afterBegin - afterInit));
        return true;
    }

    /**
     * Shuts both pools down and nulls the fields, so the next call that needs a pool creates a new
     * one instead of submitting to a terminated executor.
     */
    void shutdownExecutors() {
        if (searchExecutor != null) {
            searchExecutor.shutdown();
            searchExecutor = null;
        }
        if (backgroundExecutor != null) {
            backgroundExecutor.shutdown();
            backgroundExecutor = null;
        }
    }

    /**
     * Returns each reader to the manager it came from. A failure on one reader is logged and the
     * loop continues, so the remaining readers are still released.
     */
    private void releaseReaders(List<ReaderHolder> readerHolders) {
        for (ReaderHolder readerHolder : readerHolders) {
            ReaderManager readerManager = readerHolder.getReaderManager();
            DirectoryReader reader = readerHolder.getReader();
            try {
                // Every reader obtained from acquire() must be released exactly once, or the
                // manager cannot close old index snapshots.
                readerManager.release(reader);
            } catch (IllegalStateException | IOException e) {
                DSLog.et(TAG, "release IndexReader failed " + e.getMessage());
            }
        }
    }

    /**
     * Builds one holder per index that could be acquired, after refreshing its manager so the
     * search sees the latest commit. Indexes that fail are skipped, so the list can be shorter
     * than indexWrapperList or empty, and each caller checks for empty before searching.
     */
    private List<ReaderHolder> acquireReaders(List<IndexWrapper> indexWrapperList) {
        List<ReaderHolder> list = new ArrayList<>(indexWrapperList.size());
        for (IndexWrapper indexWrapper : indexWrapperList) {
            ReaderManager readerManager = indexWrapper.getReaderManager();
            try {
                // refresh readers
                readerManager.maybeRefreshBlocking();
            } catch (IllegalStateException e) {
                // An IllegalStateException during refresh is only logged. Execution falls through
                // to acquire, so the index is still searched with its current snapshot.
                DSLog.et(TAG, "refresh IndexReader failed IllegalStateException: " + e.getMessage());
            } catch (IOException ioe) {
                DSLog.et(TAG, "refresh IndexReader failed,IOException: " + ioe.getMessage());
                // An IOException during refresh skips this index entirely, and no reader is
                // acquired for it.
                continue;
            }

            try {
                DirectoryReader directoryReader = readerManager.acquire();
                String indexName = indexWrapper.getIndexInfo().getIndexName();
                // The snapshot version is kept with the reader so that isSearchStale can tell
                // later whether cached hits still match this index state.
                long version = directoryReader.getVersion();
                list.add(new ReaderHolder(readerManager, directoryReader, indexName, version));
            } catch (IllegalStateException | IOException e) {
                DSLog.et(TAG, "acquire IndexReader failed: " + e.getMessage());
            }
        }
        return list;
    }

    /**
     * One reader is used as is; several are combined in a MultiReader so a single query and one
     * ranking cover all indexes. Every searcher gets IndexSimilarity for scoring.
     */
    private IndexSearcher createSearcher(List<ReaderHolder> readerHolders) throws IOException {
        IndexReader indexReader;
        if (readerHolders.size() == 1) {
            indexReader = readerHolders.get(0).getReader();
        } else {
            IndexReader[] readers = new IndexReader[readerHolders.size()];
            int index = 0;
            for (ReaderHolder readerHolder : readerHolders) {
                readers[index] = readerHolder.getReader();
                index++;
            }
            indexReader = new MultiReader(readers);
        }
        IndexSearcher searcher;
        // Above 5000 live documents the searcher gets backgroundExecutor, which lets Lucene search
        // index slices in parallel. Smaller indexes are searched on the calling thread.
        if (indexReader.numDocs() > 5000) {
            if (backgroundExecutor == null) {
                backgroundExecutor = Executors.newFixedThreadPool(
                        Runtime.getRuntime().availableProcessors());
            }
            searcher = new IndexSearcher(indexReader, backgroundExecutor);
        } else {
            searcher = new IndexSearcher(indexReader);
        }
        searcher.setSimilarity(new IndexSimilarity());
        return searcher;
    }

    /**
     * Runs getTopFieldValues on searchExecutor and waits up to timeOut milliseconds. Any failure
     * or timeout is logged and an empty list is returned instead of an exception.
     */
    @Override
    public List<String> getTopFieldValuesWithTimeout(String fieldName, int count, long timeOut) {
        IndexProgressFlag.setState(1);
        if (searchExecutor == null) {
            searchExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }

        Callable task = () -> topFieldValuesTask(fieldName, count);

        Future future = searchExecutor.submit(task);
        List<String> initTopFieldValues = new ArrayList<>();
        try {
            // future.get blocks the binder thread only up to the timeout. Past that, a
            // TimeoutException is raised even if the task is still running.
            initTopFieldValues = (List<String>) future.get(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            DSLog.et(TAG, "getTopFieldValuesWithTimeout has InterruptedException: " + e.getMessage());
        } catch (ExecutionException e) {
            DSLog.et(TAG, "getTopFieldValuesWithTimeout has ExecutionException: " + e.getMessage());
        } catch (TimeoutException e) {
            // cancel(false) does not interrupt a task that has already started. That task keeps
            // running and releases its own readers in its finally block.
            boolean flag = future.cancel(false);
            DSLog.et(TAG, "getTopFieldValuesWithTimeout has TimeoutException: " + e.getMessage() + " canceled:" + flag);
        } catch (Exception e) {
            DSLog.et(TAG, "getTopFieldValuesWithTimeout has Exception: " + e.getMessage());
        }
        IndexProgressFlag.setState(0);
        return initTopFieldValues;
    }

    /**
     * Adapter that lets the lambda hand getTopFieldValues to Callable with a checked throws
     * clause.
     */
    private List topFieldValuesTask(String fieldName, int count) throws Exception {
        return getTopFieldValues(fieldName, count);
    }

    /**
     * Returns up to count distinct terms of fieldName ordered by document frequency across all
     * indexes. A blank field name, a count of 0 or less, or no readable index yields an empty
     * list.
     */
    @Override
    public List<String> getTopFieldValues(String fieldName, int count) {
        IndexProgressFlag.setState(1);
        List<String> list = new ArrayList<>();
        if (TextUtils.isEmpty(fieldName) || count <= 0) {
            DSLog.it(TAG, "getTopFieldValues invalid parameters");
            IndexProgressFlag.setState(0);
            return list;
        }
        List<ReaderHolder> readerHolders = acquireReaders(indexList);
        if (readerHolders.isEmpty()) {
            IndexProgressFlag.setState(0);
            return list;
        }
        try {
            IndexSearcher searcher = createSearcher(readerHolders);
            final String fieldName1 = fieldName;

            HighFreqTerms.DocFreqComparator cmp = new HighFreqTerms.DocFreqComparator();
            // Asks for count + 1 terms so that one empty term text can be dropped and count values
            // still remain. For example, with count 3, four terms are fetched; if one is empty,
            // the other three fill the list.
            TermStats[] highFreqTerms = HighFreqTerms
                    .getHighFreqTerms(searcher.getIndexReader(), count + 1, fieldName1, cmp);

            int num = 0;
            // Only non-empty texts are counted. The loop stops on the first non-empty term past
            // count, so the list never holds more than count entries.
            for (TermStats ts : highFreqTerms) {
                String text = ts.termtext.utf8ToString();
                if (!TextUtils.isEmpty(text)) {
                    num++;
                    if (num > count) {
                        break;
                    }
                    list.add(text);
                }
            }
        } catch (Exception e) {
            DSLog.et(TAG, "getTopFieldValues Exception: " + e.getMessage());
        } finally {
            releaseReaders(readerHolders);
        }

        DSLog.it(true, TAG, "getTopFieldValues field: " + DeviceNameUtils.anonymize(fieldName) + " count: " + list.size());
        IndexProgressFlag.setState(0);
        return list;
    }

    /**
     * Returns the query for a JSON request, using the cached Query when the same string was seen
     * last. When no builder is passed in, a fresh one parses the string, and a parse failure
     * returns null.
     */
    private Query buildQuery(String queryJsonStr, PublicQueryBuilder queryBuilder) {
        synchronized (searchCache) {
            // The cache key is the exact JSON text, so two requests that differ only in whitespace
            // or key order are parsed again.
            if (queryJsonStr.equals(searchCache.getKeyword())) {
                return searchCache.getQuery();
            }
        }
        if (queryBuilder == null) {
            queryBuilder = new PublicQueryBuilder(indexInfo.getIndexName());
            if (!queryBuilder.parse(queryJsonStr)) {
                return null;
            }
        }
        // Documents tied to an app whose donations have migrated are excluded, and the check is
        // repeated on each uncached build.
        boolean excludeApp = DonationUtils.isMigrated(this.context, "thirdDonationApp");
        BooleanQuery query = queryBuilder.buildQuery(indexInfo.getIndexName(), null,
                queryBuilder.getWeights(), excludeApp, false);
        if (query != null) {
            synchronized (searchCache) {
                int searchType = NumberUtils.parseIntOrDefault(queryBuilder.getQueryParam("searchType"), 0);
                // Storing a new entry leaves the date map, checkpoint map and score docs null. A
                // following search with the same string therefore starts paging from the first hit
                // and treats the entry as stale.
                searchCache.initialize(queryJsonStr,
                        queryBuilder.getQueryParam("query"),
                        searchType, query, queryBuilder.buildSort(),
                        null, null, null, 0, queryBuilder.getResultFields());
            }
        }
        return query;
    }

    /**
     * Runs getSearchHitCount on searchExecutor within timeOut milliseconds. It returns 0 on
     * timeout, interruption or any failure, so 0 does not by itself mean that nothing matched.
     */
    @Override
    public int getSearchHitCountWithTimeout(String queryJsonStr, long timeOut) {
        IndexProgressFlag.setState(1);
        if (searchExecutor == null) {
            searchExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }

        Callable task = () -> searchHitCountTask(queryJsonStr);

        Future future = searchExecutor.submit(task);
        int initTopFieldValues = 0;
        try {
            initTopFieldValues = (Integer) future.get(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            DSLog.et(TAG, "getSearchHitCountWithTimeoutn has InterruptedException: " + e.getMessage());
        } catch (ExecutionException e) {
            DSLog.et(TAG, "getSearchHitCountWithTimeout has ExecutionException: " + e.getMessage());
        } catch (TimeoutException e) {
            boolean flag = future.cancel(false);
            DSLog.et(TAG, "getSearchHitCountWithTimeout has TimeoutException: " + e.getMessage() + " canceled:" + flag);
        } catch (Exception e) {
            DSLog.et(TAG, "getSearchHitCountWithTimeout has Exception: " + e.getMessage());
        }
        IndexProgressFlag.setState(0);
        return initTopFieldValues;
    }

    /**
     * Adapter that lets the lambda return getSearchHitCount through Callable.
     */
    private Integer searchHitCountTask(String queryJsonStr) throws Exception {
        return getSearchHitCount(queryJsonStr);
    }

    /**
     * Counts the documents matching the JSON query across all acquired indexes without loading any
     * of them. An empty string, an unbuildable query or no readable index returns 0.
     */
    @Override
    public int getSearchHitCount(String queryJsonStr) {
        long beginTime = System.currentTimeMillis();
        IndexProgressFlag.setState(1);
        if (TextUtils.isEmpty(queryJsonStr)) {
            DSLog.it(TAG, "getSearchHitCount query json is null for " + indexInfo.getIndexName());
            IndexProgressFlag.setState(0);
            return 0;
        }

        Query query = buildQuery(queryJsonStr, null);
        if (query == null) {
            IndexProgressFlag.setState(0);
            return 0;
        }

        List<ReaderHolder> readerHolders = acquireReaders(indexList);

        if (readerHolders.isEmpty()) {
            IndexProgressFlag.setState(0);
            return 0;
        }

        DSLog.it(TAG, "getSearchHitCount" + DeviceNameUtils.anonymize(queryJsonStr));
        int hitCount = 0;
        try {
            IndexSearcher searcher = createSearcher(readerHolders);

            // The early return sits inside the try block, so the finally block still releases the
            // readers.
            if (searcher.getIndexReader().numDocs() <= 0) {
                DSLog.et(TAG, "getSearchHitCount no Documents built in index for " + indexInfo.getIndexName());
                IndexProgressFlag.setState(0);
                return hitCount;
            }

            // count() evaluates only the match set, not ranking, so it costs less than a search
            // that collects top hits.
            hitCount = searcher.count(query);
        } catch (IOException e) {
            DSLog.et(TAG, "getSearchHitCount for " + indexInfo.getIndexName() + " has IOException: " + e.getMessage());
        } catch (RuntimeException e) {
            DSLog.et(TAG, "getSearchHitCount for " + indexInfo.getIndexName() + " has RuntimeException: "
                    + e.getMessage());
        } finally {
            releaseReaders(readerHolders);
        }

        long latency = System.currentTimeMillis() - beginTime;
        DSLog.it(true, TAG, "getSearchHitCount for " + indexInfo.getIndexName() + ", hit: " + hitCount + ", cost "
                + latency);
        IndexProgressFlag.setState(0);
        return hitCount;
    }

    /**
     * Builds the per-call request. When the JSON matches the cached keyword, the cached query,
     * sort and settings are copied, along with any stored hit window; otherwise the JSON is parsed
     * and a fresh query is built. Parse or build failures surface as IOException, which
     * executeGeneralSearch logs and turns into an empty result.
     */
    private SearchRequest buildSearchState(
            String queryJsonStr) throws IOException {
        // build query
        SearchRequest searchRequest = new SearchRequest();
        synchronized (searchCache) {
            if (queryJsonStr.equals(searchCache.getKeyword())) {
                searchRequest.setExcludedIds(searchCache.getExcludedIds());
                searchRequest.setKeyword(queryJsonStr);
                searchRequest.setIndexGroup(searchCache.getIndexGroup());
                searchRequest.setMaxResults(searchCache.getMaxResults());
                searchRequest.setQuery(searchCache.getQuery());
                searchRequest.setSort(searchCache.getSort());

                // Score docs exist only after a paged search has stored them. If only buildQuery
                // has cached this string, the request carries the query but no hits, and
                // executeGeneralSearch searches from the start.
                ScoreDoc[] scoreDocs = searchCache.getScoreDocs();
                if (scoreDocs != null) {
                    searchRequest.setScoreDocs(scoreDocs);
                    searchRequest.setOffset(searchCache.getOffset());
                    searchRequest.setTotal(searchCache.getTotal());
                    searchRequest.setDateMap(searchCache.getDateMap());
                    searchRequest.setScoreDocMap(searchCache.getScoreDocMap());
                }
                return searchRequest;
            }
        }

        PublicQueryBuilder queryBuilder = new PublicQueryBuilder(indexInfo.getIndexName());
        if (!queryBuilder.parse(queryJsonStr)) {
            throw new IOException("parse json str failed");
        }

        // A searchType of 1 means grouped mode. It is passed to buildQuery as the grouped flag,
        // and a missing or unparsable value defaults to 0.
        int searchType = NumberUtils.parseIntOrDefault(
                queryBuilder.getQueryParam("searchType"), 0);
        String indexGroup = queryBuilder.getQueryParam("query");

        Map<String, Float> weights = queryBuilder.getWeights();
        boolean grouped = searchType == 1;
        BooleanQuery query = queryBuilder.buildQuery(indexInfo.getIndexName(), null, weights, false, grouped);
        if (query == null) {
            throw new IOException("build query failed");
        }

        // initialize search state
        searchRequest.setKeyword(queryJsonStr);
        searchRequest.setIndexGroup(indexGroup);
        // The maxResults slot carries searchType. fetchIndexDataList later reads it back, and 1
        // selects plain document collection instead of ranked collection with summaries.
        searchRequest.setMaxResults(searchType);
        // The result-field list ends up in the excludedIds slot, which readDocument passes to
        // Lucene as the set of fields to load.
        searchRequest.setExcludedIds(queryBuilder.getResultFields());
        searchRequest.setQuery(query);
        searchRequest.setSort(queryBuilder.buildSort());

        return searchRequest;
    }

    /**
     * Reports whether the cached hits were taken from a different index state than the one just
     * acquired. True means cached positions and checkpoints cannot be trusted.
     */
    private boolean isSearchStale(SearchRequest searchRequest,
                                  List<ReaderHolder> readerHolders) {
        Map<String, Long> dateMap = searchRequest.getDateMap();
        // No recorded versions, or a different number of indexes than now acquired, counts as
        // stale. This covers an index that failed to open on one of the two calls.
        if (dateMap == null || readerHolders.size() != dateMap.size()) {
            DSLog.it(TAG, "search history is null.");
            return true;
        }
        for (ReaderHolder readerHolder : readerHolders) {
            Long date = dateMap.get(readerHolder.getIndexName());
            // An index that is missing from the map, or whose snapshot version moved, makes the
            // cache stale. Unboxing compares the numeric values, not Long identity.
            if (date == null || date != readerHolder.getVersion()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs search on searchExecutor within timeOut milliseconds. It returns an empty immutable
     * list on timeout or failure.
     */
    @Override
    public List<IndexData> searchWithTimeout(String queryJsonStr, int offset, int limit, long timeOut) {
        IndexProgressFlag.setState(1);
        if (searchExecutor == null) {
            searchExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }
        Callable task = () -> searchTask(queryJsonStr, offset, limit);

        Future future = searchExecutor.submit(task);
        List<IndexData> indexDataList = Collections.emptyList();
        try {
            indexDataList = (List<IndexData>) future.get(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            DSLog.et(TAG, "searchWithTimeout has InterruptedException: " + e.getMessage());
        } catch (ExecutionException e) {
            DSLog.et(TAG, "searchWithTimeout has ExecutionException: " + e.getMessage());
        } catch (TimeoutException e) {
            boolean flag = future.cancel(false);
            DSLog.et(TAG, "searchWithTimeout has TimeoutException: " + e.getMessage() + " canceled:" + flag);
        } catch (Exception e) {
            DSLog.et(TAG, "searchWithTimeout has Exception: " + e.getMessage());
        }
        IndexProgressFlag.setState(0);
        return indexDataList;
    }

    /**
     * Adapter that lets the lambda return search() through Callable.
     */
    private List searchTask(String queryJsonStr, int offset, int limit) throws Exception {
        return search(queryJsonStr, offset, limit);
    }

    /**
     * Routes to the gallery path when the index meets the gallery condition, and to plain Lucene
     * paging otherwise. No shared memory is passed, so results always come back in the returned
     * list. The call is reported as finished whatever the result.
     */
    @Override
    public List<IndexData> search(String queryJsonStr, int offset, int limit) {
        ReporterDataHelper reporter = ReporterDataHelper.copy(tracer);
        reporter.start("search");
        List<IndexData> result;
        if (GallerySearchCommon.checkGallerySearchCondition(indexInfo)) {
            result = executeGallerySearch(queryJsonStr, offset, limit, null);
        } else {
            result = executeGeneralSearch(queryJsonStr, offset, limit, null, false);
        }
        reporter.finish(true);
        EventReporter.refreshInstance().reportCall(reporter);
        return result;
    }

    /**
     * Runs searchLarge on searchExecutor within timeOut milliseconds. On timeout the task keeps
     * its SharedMemory and closes it when it finishes, not here.
     */
    @Override
    public List<IndexData> searchLargeWithTimeout(String queryJsonStr, int offset, int limit, SharedMemory intentsMemory, long timeOut) {
        IndexProgressFlag.setState(1);
        if (searchExecutor == null) {
            searchExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }
        Callable task = () -> searchLargeTask(queryJsonStr, offset, limit, intentsMemory);

        Future future = searchExecutor.submit(task);
        List<IndexData> indexDataList = Collections.emptyList();
        try {
            indexDataList = (List<IndexData>) future.get(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            DSLog.et(TAG, "searchLargeWithTimeout has InterruptedException: " + e.getMessage());
        } catch (ExecutionException e) {
            DSLog.et(TAG, "searchLargeWithTimeout has ExecutionException: " + e.getMessage());
        } catch (TimeoutException e) {
            boolean flag = future.cancel(false);
            DSLog.et(TAG, "searchLargeWithTimeout has TimeoutException: " + e.getMessage() + " canceled:" + flag);
        } catch (Exception e) {
            DSLog.et(TAG, "searchLargeWithTimeout has Exception: " + e.getMessage());
        }
        IndexProgressFlag.setState(0);
        return indexDataList;
    }

    /**
     * Adapter that lets the lambda return searchLarge through Callable.
     */
    private List searchLargeTask(String queryJsonStr, int offset, int limit, SharedMemory intentsMemory) throws Exception {
        return searchLarge(queryJsonStr, offset, limit, intentsMemory);
    }

    /**
     * Same routing as search(), but large result sets may be written into intentsMemory. In that
     * case the returned list is null and the caller reads the memory. The memory is closed before
     * returning, so the caller cannot reuse it for another call.
     */
    @Override
    public List<IndexData> searchLarge(String queryJsonStr, int offset, int limit,
                                       SharedMemory intentsMemory) {
        long begin = System.currentTimeMillis();
        IndexProgressFlag.setState(1);
        List<IndexData> indexDataList = new ArrayList<>();
        ReporterDataHelper reporter = ReporterDataHelper.copy(tracer);
        reporter.start("searchLarge");
        boolean isFinished = false;
        try {
            if (GallerySearchCommon.checkGallerySearchCondition(indexInfo)) {
                indexDataList = executeGallerySearch(queryJsonStr, offset, limit, intentsMemory);
            } else {
                indexDataList = executeGeneralSearch(queryJsonStr, offset, limit, intentsMemory, false);
            }
            isFinished = true;
        } catch (Exception e) {
            DSLog.et(TAG, "searchLarge has Exception: " + e.getMessage());
            isFinished = false;
        } finally {
            // Closing in finally means the region is closed even when the search throws.
            if (intentsMemory != null) {
                intentsMemory.close();
            }
        }
        IndexProgressFlag.setState(0);
        reporter.finish(isFinished);
        EventReporter.refreshInstance().reportCall(reporter);
        DSLog.it(TAG, "searchLarge, indexInfo: %s, hitSize: %s, start: %s, limit: %s, latency: %s ms,queryJsonStr: %s",
                indexInfo.getIndexName(), (indexDataList != null ? indexDataList.size() : 0),
                offset, limit, System.currentTimeMillis() - begin, DeviceNameUtils.anonymize(queryJsonStr));
        return indexDataList;
    }

    /**
     * Writes results into shared memory only when more than 100 are present and both memory and
     * list exist. It returns true only on a successful write, and the caller then drops its list.
     * A write error is logged and the list is returned normally.
     */
    private boolean writeSharedMemoryIfLarge(SharedMemory shareMemory, List<IndexData> indexDatas) {
        if (shareMemory != null && indexDatas != null && indexDatas.size() > 100) {
            try {
                SharedMemoryHelper.writeIndexDataList(indexDatas, shareMemory);
                return true;
            } catch (ErrnoException e) {
                DSLog.it(TAG, "checkAndWriteSharedMemory fail: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Merges Lucene results with Poisson results by primary key. Hits found by both engines go
     * first in Poisson order, and sizeOfQuery decides which engine fills the rest up to num. If
     * either list is empty, the other is returned unchanged.
     */
    private List<IndexData> fuseResults(List<IndexData> originData, List<IndexData> poissonData, int num, int sizeOfQuery) {
        if (originData == null || originData.size() == 0) {
            DSLog.it(TAG, "general indexdata is null, skip fusion");
            return poissonData;
        }

        if (poissonData == null || poissonData.size() == 0) {
            DSLog.it(TAG, "poisson indexdata is null, skip fusion");
            return originData;
        }

        // The primary key name is read from the gallery package's index forms. Without one,
        // matching is impossible, so only the Lucene list is returned.
        String primaryKeyName = IndexFormManager.getPrimaryKeyName(IndexFormManager.getIndexForms(
                PkgNameUtils.packageToIndexName("com.huawei.photos")));
        if (TextUtils.isEmpty(primaryKeyName)) {
            DSLog.et(TAG, "indexForms has no primary key, cannot filter");
            return originData;
        }
        // Maps each primary key value to its position in originData. With duplicate keys the later
        // position wins.
        Map<String, Integer> originMap = new HashMap<>(originData.size());
        for (int i = 0; i < originData.size(); i++) {
            IndexData data = originData.get(i);
            originMap.put(data.getAsString(primaryKeyName), i);
        }

        List<IndexData> commonHitList = new ArrayList<>(num);
        List<IndexData> poissonUniqueHitList = new ArrayList<>(num);
        // Shared hits take the Lucene object, so fields added by the Lucene side stay with the
        // entry. Hits only Poisson found are kept separately in Poisson order.
        for (IndexData indexData : poissonData) {
            if (indexData == null) {
                continue;
            }
            String key = indexData.getAsString(primaryKeyName);
            if (originMap.containsKey(key)) {
                Integer index = originMap.get(key);
                commonHitList.add(originData.get(index));
            } else {
                poissonUniqueHitList.add(indexData);
            }
        }

        int commonHitCount = commonHitList.size();
        DSLog.it(TAG, "Common result count:" + commonHitCount + " general count:" + originData.size());
        // removeAll drops the shared entries from originData, so they are not added a second time
        // below.
        originData.removeAll(commonHitList);

        // For a query text longer than one character, Poisson-only hits come first and Lucene
        // fills the remainder. Example: Lucene [A,B,C,D], Poisson [C,X,A,Y], num 5 gives [C,A,X,Y]
        // plus min(2, 5-4)=1 Lucene hit, so [C,A,X,Y,B].
        if (sizeOfQuery > 1) {
            commonHitList.addAll(poissonUniqueHitList);
            final int courseListCount = Math.max(0, Math.min(originData.size(), num - commonHitList.size()));
            commonHitList.addAll(originData.subList(0, courseListCount));
            DSLog.it(TAG, "poisson first! final count:" + commonHitList.size() + ", common hit result count:" + commonHitCount +
                    ", use poisson search result count:" + poissonUniqueHitList.size() + ", use general search result count:" + courseListCount);
            return commonHitList;
        } else {
            commonHitList.addAll(originData);
            final int courseListCount = Math.max(0, Math.min(poissonUniqueHitList.size(), num - commonHitList.size()));
            commonHitList.addAll(poissonUniqueHitList.subList(0, courseListCount));
            DSLog.it(TAG, "general first! final count:" + commonHitList.size() + ", common hit result count:" + commonHitCount +
                    ", use general search result count:" + originData.size() + ", use poisson search result count:" + courseListCount);
            return commonHitList;
        }
    }

    /**
     * Final cleanup of a non-gallery general search. It releases the readers; the shared memory is
     * closed by searchLarge instead.
     */
    private void releaseAfterSearch(List<ReaderHolder> readerHolders, SharedMemory shareMemory) {
        releaseReaders(readerHolders);
    }

    /**
     * Chooses the cursor for searchAfter and the absolute position of the hit that follows it.
     * Inside the cached window it uses the cached hit just before offset. Outside the window it
     * uses the nearest stored checkpoint at or below offset, or the cached window end when that is
     * closer. A null cursor at position 0 means searching from the first hit.
     */
    private Pair<Integer, ScoreDoc> locateScoreDoc(int offset, int currentStart,
                                                   int currentEnd, ScoreDoc[] scoreDocs,
                                                   Map<Integer, ScoreDoc> scoreDocMap) {
        ScoreDoc after = null;
        int afterOffset = 0;

        // The lower bound is exclusive: offset equal to currentStart cannot use a cached
        // predecessor, since scoreDocs[-1] does not exist.
        if (offset <= currentStart || offset > currentEnd) {
            // With no checkpoints, the only cursors available are the window end (when offset lies
            // beyond it) or the very first hit.
            if (scoreDocMap == null || scoreDocMap.isEmpty()) {
                if (offset > currentEnd) {
                    afterOffset = currentEnd;
                } else {
                    afterOffset = 0;
                }
                // afterOffset 0 leaves after null, so the next search starts at the first hit.
                if (afterOffset > 0) {
                    after = scoreDocs[afterOffset - currentStart - 1];
                }
            } else {
                // find nearest ScoreDoc
                int minDis = Integer.MAX_VALUE;
                // Picks the largest checkpoint key not above offset. For example, keys {10000,
                // 20000} with offset 25000 give the hit at 20000, distance 5000.
                for (Map.Entry<Integer, ScoreDoc> entry : scoreDocMap.entrySet()) {
                    int dis = entry.getKey();
                    if (dis > offset) {
                        continue;
                    }
                    dis = offset - dis;
                    if (dis < minDis) {
                        minDis = dis;
                        after = entry.getValue();
                        afterOffset = entry.getKey();
                    }
                }
                // A window end below offset but above the chosen checkpoint is nearer. For
                // example, checkpoint 10000 and window end 12000 with offset 15000 resume from the
                // cached hit at 12000.
                if (offset > currentEnd && afterOffset < currentEnd) {
                    afterOffset = currentEnd;
                    after = scoreDocs[afterOffset - currentStart - 1];
                }
            }
        } else {
            // offset in (currentStart, currentEnd]: with currentStart 0 and offset 50, the cursor
            // is scoreDocs[49], so the search resumes exactly at position 50.
            afterOffset = offset;
            after = scoreDocs[afterOffset - currentStart - 1];
        }

        return Pair.create(afterOffset, after);
    }

    /**
     * True when any sort key ranks by relevance. Only then are document scores computed, which
     * saves work for field-only sorts.
     */
    private boolean hasScoreSort(Sort sort) {
        SortField[] sortFields = sort.getSort();
        for (SortField sortField : sortFields) {
            if (sortField.equals(SortField.FIELD_SCORE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pages forward from the cursor after, which sits at absolute position opffset, until the
     * window offset..offset+limit is covered. It records a checkpoint hit at every multiple of
     * 10000 passed, returns the requested slice and stores the last batch in the cache. When
     * offset is at or past the total hit count, it returns an empty list.
     */
    private List<IndexData> searchWithPaging(IndexSearcher searcher, SearchRequest searchRequest,
                                             int offset, int limit, ScoreDoc after, int opffset,
                                             List<ReaderHolder> indexReaderList, boolean reset,
                                             SharedMemory intentsMemory, boolean galleryVideoSemantics) throws IOException {
        Map<Integer, ScoreDoc> scoreDocMap = new HashMap<>();

        Query query = searchRequest.getQuery();
        Sort sort = searchRequest.getSort();
        boolean doDocScores = hasScoreSort(sort);
        // Windows too large for one fetch are advanced 100000 hits at a time. Example: offset
        // 250000, limit 10 from 0 runs two 100000-hit fetches, so opffset becomes 200000 and 50010
        // positions remain for the final fetch.
        while (offset + limit - opffset > 100000) {
            TopDocs topDocs = searcher.searchAfter(after, query, 100000, sort,
                    doDocScores);
            int len = topDocs.scoreDocs.length;
            // cursor >= total
            if (offset < topDocs.totalHits.value && len > 0) {
                // Position i is stored under key i+1, so the hit before that position serves as
                // the searchAfter cursor for it. The loop keeps only positions inside this batch,
                // and it stops before the last hit overall.
                for (int i = 9999; i < topDocs.totalHits.value - 1; i += 10000) {
                    if (i >= opffset && i < opffset + len) {
                        scoreDocMap.put(i + 1, topDocs.scoreDocs[i - opffset]);
                    }
                }
                // Advancing both the base position and the cursor keeps scoreDocs[0] of the next
                // batch at absolute position opffset.
                opffset += len;
                after = topDocs.scoreDocs[len - 1];
            } else {
                DSLog.et(TAG, "search for " + indexInfo.getIndexName() + ", start " + offset +
                        " all hits " + topDocs.totalHits.value + " scoreDocs len " + len);
                return Collections.emptyList();
            }
        }

        // The final fetch is rounded up to whole 10000-hit blocks. For 50010 remaining positions,
        // ((50010-1)/10000+1)*10000 = 60000 hits are fetched, so a later nearby page may be served
        // from the cache.
        TopDocs topDocs = searcher.searchAfter(after, query,
                ((offset + limit - opffset - 1) / 10000 + 1) * 10000, sort, doDocScores);
        int len = topDocs.scoreDocs.length;

        // cursor >= total
        if (offset < topDocs.totalHits.value && len > 0) {
            for (int i = 9999; i < topDocs.totalHits.value - 1; i += 10000) {
                if (i >= opffset && i < opffset + len) {
                    scoreDocMap.put(i + 1, topDocs.scoreDocs[i - opffset]);
                }
            }
        } else {
            DSLog.et(TAG, "search for " + indexInfo.getIndexName() + ", start " + offset + " total hits " +
                    topDocs.totalHits.value + " scoreDocs length " + len);
            return Collections.emptyList();
        }
        // fetchIndexData receives opffset as the absolute position of scoreDocs[0] and offset as
        // the requested start.
        List<IndexData> indexDataList = fetchIndexData(searcher, topDocs.scoreDocs, opffset, offset, limit,
                intentsMemory, searchRequest, galleryVideoSemantics);
        // Only the final batch is cached. Hits from the 100000-hit loop survive only as
        // checkpoints.
        updateSearchCache(indexReaderList, searchRequest, reset, scoreDocMap, topDocs.scoreDocs, opffset);
        return indexDataList;
    }

    /**
     * Returns documents for positions startOffset..startOffset+limitValue, where scoreDocs[0] is
     * at absolute position offset. It returns null when the documents went into shared memory
     * instead.
     */
    private List<IndexData> fetchIndexData(IndexSearcher searcher, ScoreDoc[] scoreDocs,
                                           int offset, int startOffset, int limitValue,
                                           SharedMemory intentsMemory, SearchRequest searchRequest,
                                           boolean galleryVideoSemantics) throws IOException {
        List<IndexData> indexDataList = null;
        // The limit is clipped to the hits actually present. Example: base 20000 with 7 hits and
        // request 20005 with limit 5: 5+5 > 7, so limitValue becomes 7+20000-20005 = 2.
        if (startOffset - offset + limitValue > scoreDocs.length) {
            limitValue = scoreDocs.length + offset - startOffset;
        }
        // Shared memory is used only for 100 or more documents outside the gallery path. Otherwise
        // the list is built and returned directly.
        if (intentsMemory == null || limitValue < 100 ||
        galleryVideoSemantics) {
            indexDataList = fetchIndexDataList(searcher, scoreDocs, offset, startOffset,
                    limitValue, searchRequest);
        } else {
            writeDocumentsToMemory(searcher, scoreDocs, offset, startOffset,
                    limitValue, intentsMemory, searchRequest);
        }
        return indexDataList;
    }

    /**
     * Loads all stored fields when no field set is given, otherwise only the fields in
     * excludeFields, which Lucene treats as the fields to load.
     */
    private Document readDocument(IndexSearcher searcher, int index,
                                  Set<String> excludeFields) throws IOException {
        if (excludeFields == null || excludeFields.isEmpty()) {
            return searcher.doc(index);
        } else {
            return searcher.doc(index, excludeFields);
        }
    }

    /**
     * Converts the selected hits to IndexData. The searchType held in maxResults chooses between
     * plain collection (1) and collection with generated summaries (any other value).
     */
    private List<IndexData> fetchIndexDataList(IndexSearcher searcher, ScoreDoc[] scoreDocs, int offset, int startOffset,
                                               int limitValue, SearchRequest searchRequest) throws IOException {
        List<Document> documentList = new ArrayList<>(limitValue);
        List<IndexData> indexDataList = null;
        DSLog.it(TAG, "getIndexData, searchType: " + searchRequest.getMaxResults());
        if (searchRequest.getMaxResults() == 1) {
            collectDocuments(searcher, scoreDocs, offset, startOffset, limitValue, searchRequest,
                    documentList);
            indexDataList = IndexDataMapper.toIndexDataList(documentList);
        } else {
            documentList = collectRankedDocuments(searcher, scoreDocs, offset, startOffset,
                    limitValue, searchRequest, documentList);
            indexDataList = IndexDataMapper.toIndexDataList(documentList);
        }
        return indexDataList;
    }

    /**
     * Appends the documents at relative positions startOffset-offset onward to documentList in
     * rank order. Each document carries its hit score as a float point field named score, and long
     * text fields are trimmed per this index's rules.
     */
    private void collectDocuments(IndexSearcher searcher, ScoreDoc[] scoreDocs, int offset,
                                  int startOffset, int limitValue, SearchRequest searchRequest,
                                  List<Document> documentList) throws IOException {
        for (int pos = startOffset - offset; pos < startOffset - offset + limitValue; pos++) {
            Document doc = readDocument(searcher, scoreDocs[pos].doc,
                    searchRequest.getExcludedIds());
            doc.add(new FloatPoint("score", scoreDocs[pos].score));
            documentList.add(doc);
        }
        DocumentTextTrimmer.trimDocumentsField(indexInfo.getIndexName(), documentList);
    }

    /**
     * Same loading as collectDocuments, but it also keeps the Lucene doc ids so SummaryHelper can
     * build snippets for the query. It returns the list produced by SummaryHelper, which may be a
     * different list object from the one passed in.
     */
    private List<Document> collectRankedDocuments(IndexSearcher searcher, ScoreDoc[] scoreDocs,
                                                  int offset,
                                                  int startOffset, int limitValue,
                                                  SearchRequest searchRequest,
                                                  List<Document> documentList) throws IOException {
        List<Integer> docIdList = new ArrayList<>(scoreDocs.length);
        for (int pos = startOffset - offset; pos < startOffset - offset + limitValue; pos++) {
            int docId = scoreDocs[pos].doc;
            Document doc = readDocument(searcher, docId,
                    searchRequest.getExcludedIds());
            doc.add(new FloatPoint("score", scoreDocs[pos].score));
            documentList.add(doc);
            docIdList.add(docId);
        }

        // Summaries need the searcher, query and raw doc ids, so they are made here while the
        // readers are still held.
        documentList = SummaryHelper.appendSummaries(indexInfo, searcher, searchRequest.getQuery(),
                documentList, docIdList);
        return documentList;
    }

    /**
     * Serialises the selected documents into shared memory. The layout is a leading int count
     * followed by the documents written by IndexDataMapper. Writing stops at the first document
     * that reports an illegal argument or out of memory, and the count covers only the documents
     * written before it.
     */
    private void writeDocumentsToMemory(IndexSearcher searcher, ScoreDoc[] scoreDocs,
                                        int offset, int startOffset, int limitValue,
                                        SharedMemory intentsMemory,
                                        SearchRequest searchRequest) throws IOException {
        try {
            Set<String> excludeFields = new HashSet<>();
            ByteBuffer buffer = intentsMemory.mapReadWrite();
            ((Buffer) buffer).position(0);
            // Four bytes are reserved at position 0 for the count before any document is written.
            buffer.putInt(0);
            List<Document> documentList = new ArrayList<>(limitValue);
            if (searchRequest.getMaxResults() == 1) {
                collectDocuments(searcher, scoreDocs, offset, startOffset, limitValue, searchRequest,
                        documentList);
            } else {
                documentList = collectRankedDocuments(searcher, scoreDocs, offset, startOffset,
                        limitValue, searchRequest, documentList);
            }
            int insertSize = 0;
            for (Document doc : documentList) {
                int size = IndexDataMapper.writeDocument(doc, buffer);
                if (size == SearchResult.ILLEGAL_ARGUMENT.getRetCode() ||
                        size == SearchResult.OUT_OF_MEMORY.getRetCode()) {
                    break;
                }
                insertSize++;
            }
            ((Buffer) buffer).flip();
            // After flip, the position is back at 0, so this putInt overwrites the reserved count
            // with the number of documents written, and the limit marks the end of the written
            // data.
            buffer.putInt(insertSize);
        } catch (ErrnoException e) {
            DSLog.et(TAG, "sharedMemory readWrite fail, " + e.getMessage());
        }
    }

    /**
     * Stores the hit window and paging state for this query string. Reader versions go into
     * dateMap for later staleness checks. New checkpoints are merged into the old ones unless the
     * index changed, in which case only the new ones are kept.
     */
    private void updateSearchCache(List<ReaderHolder> readerHolders, SearchRequest searchRequest,
                                   boolean reset, Map<Integer, ScoreDoc> scoreDocMap,
                                   ScoreDoc[] scoreDocs, int opffset) {
        Map<String, Long> dateMap = new HashMap<>(readerHolders.size());
        for (ReaderHolder readerHolder : readerHolders) {
            dateMap.put(readerHolder.getIndexName(), readerHolder.getVersion());
        }

        Map<Integer, ScoreDoc> oldScoreDocMap = searchRequest.getScoreDocMap();
        Map<Integer, ScoreDoc> mergedScoreDocMap = scoreDocMap;
        // The old map is copied, not modified, and new keys overwrite old ones. Example: old
        // {10000, 20000} plus new {30000} gives all three.
        if (!reset && oldScoreDocMap != null && !oldScoreDocMap.isEmpty()) {
            mergedScoreDocMap = new HashMap<>(oldScoreDocMap);
            mergedScoreDocMap.putAll(scoreDocMap);
        }

        synchronized (searchCache) {
            searchCache.initialize(searchRequest.getKeyword(), searchRequest.getIndexGroup(),
                    searchRequest.getMaxResults(), searchRequest.getQuery(),
                    searchRequest.getSort(),
                    dateMap, mergedScoreDocMap, scoreDocs, opffset, searchRequest.getExcludedIds());
        }
    }

    /**
     * Runs groupSearch on searchExecutor within timeOut milliseconds. Unlike the list searches, it
     * returns null on timeout or failure.
     */
    @Override
    public List<Recommendation> groupSearchWithTimeout(String queryJsonStr, int groupNum, long timeOut) {
        IndexProgressFlag.setState(1);
        if (searchExecutor == null) {
            searchExecutor = Executors.newFixedThreadPool(
                    Runtime.getRuntime().availableProcessors());
        }
        Callable task = () -> groupSearchTask(queryJsonStr, groupNum);

        Future future = searchExecutor.submit(task);
        List<Recommendation> initTopFieldValues = null;
        try {
            initTopFieldValues = (List<Recommendation>) future.get(timeOut,
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            DSLog.et(TAG, "groupSearchWithTimeout has InterruptedException: " + e.getMessage());
        } catch (ExecutionException e) {
            DSLog.et(TAG, "groupSearchWithTimeout has ExecutionException: " + e.getMessage());
        } catch (TimeoutException e) {
            boolean flag = future.cancel(false);
            DSLog.et(TAG, "groupSearchWithTimeout has TimeoutException: " + e.getMessage() + " canceled:" + flag);
        } catch (Exception e) {
            DSLog.et(TAG, "groupSearchWithTimeout has Exception: " + e.getMessage());
        }
        IndexProgressFlag.setState(0);
        return initTopFieldValues;
    }

    /**
     * Adapter that lets the lambda return groupSearch through Callable.
     */
    private List groupSearchTask(String queryJsonStr, int groupNum) throws Exception {
        return groupSearch(queryJsonStr, groupNum);
    }

    /**
     * Groups matching documents by one or more fields and returns up to groupNum recommendation
     * groups. It returns null on invalid input, unparsable JSON, no group fields or no readable
     * index.
     */
    @Override
    public List<Recommendation> groupSearch(String queryJsonStr, int groupNum) {
        long begin = System.currentTimeMillis();
        ReporterDataHelper reporter = ReporterDataHelper.copy(tracer);
        reporter.start("groupSearch");
        boolean isFinished = false;
        IndexProgressFlag.setState(1);
        // Early returns before the try block skip reporting, so only calls that reach the search
        // are reported.
        if (TextUtils.isEmpty(queryJsonStr) || groupNum <= 0) {
            DSLog.it(TAG, "group search invalid parameters");
            IndexProgressFlag.setState(0);
            return null;
        }
        String indexName = indexInfo.getIndexName();
        PublicQueryBuilder queryBuilder = new PublicQueryBuilder(indexName);
        if (!queryBuilder.parse(queryJsonStr)) {
            IndexProgressFlag.setState(0);
            return null;
        }

        // Passing the already parsed builder avoids a second parse. If the JSON string is cached,
        // the cached query is used instead.
        Query query = buildQuery(queryJsonStr, queryBuilder);
        if (query == null) {
            IndexProgressFlag.setState(0);
            return null;
        }

        // Explicit group fields from the request take priority. Without them, the fields listed by
        // the index's field analyzers are used.
        List<String> groupFieldList = queryBuilder.getFields("groupFieldList");
        if (groupFieldList == null || groupFieldList.isEmpty()) {
            groupFieldList = IndexFormManager.getFieldAnalyzers(indexInfo.getIndexName());
            if (groupFieldList == null || groupFieldList.isEmpty()) {
                DSLog.et(TAG, "no groupFields, return");
                IndexProgressFlag.setState(0);
                return null;
            }
        }

        List<ReaderHolder> readerHolders = acquireReaders(indexList);
        if (readerHolders.isEmpty()) {
            IndexProgressFlag.setState(0);
            return null;
        }

        List<Recommendation> recommendations = null;
        try {
            IndexSearcher searcher = createSearcher(readerHolders);
            String queryStr = queryBuilder.getQueryParam("srcQuery");
            Map<String, SearchOptions> fieldPropertyMap = queryBuilder.getGroupSearchProperties();
            // A searcher without slices uses the single-pass GroupingSearcher; a sliced one uses
            // MultiGroupSearch so groups from the slices are combined.
            if (searcher.getSlices() == null) {
                GroupingSearcher groupingSearch = new GroupingSearcher(groupFieldList, queryBuilder.getAnalyzedFields());

                recommendations = groupingSearch.searchGroups(searcher, query, queryStr, groupNum, fieldPropertyMap);
            } else {
                MultiGroupSearch slicedGroupingSearch
                        = new MultiGroupSearch(groupFieldList, queryBuilder.getAnalyzedFields());

                recommendations = slicedGroupingSearch.search(searcher, query, queryStr, groupNum, fieldPropertyMap);
            }
            isFinished = true;
        } catch (IOException e) {
            DSLog.et(TAG, "groupSearch has IOException: " + e.getMessage());
        } catch (RuntimeException e) {
            DSLog.et(TAG, "groupSearch has RuntimeException: " + e.getMessage());
        } finally {
            releaseReaders(readerHolders);
        }
        long latency = System.currentTimeMillis() - begin;
        DSLog.it(TAG, "groupSearch cost " + latency);
        IndexProgressFlag.setState(0);
        reporter.finish(isFinished);
        EventReporter.refreshInstance().reportCall(reporter);
        return recommendations;
    }

    /**
     * Runs groupSearch and, when memory is supplied, writes the groups there and returns null. The
     * memory is closed in every case, including when writing throws.
     */
    @Override
    public List<Recommendation> groupSearchLarge(String queryJsonStr, int groupNum,
                                                 SharedMemory intentsMemory) {
        IndexProgressFlag.setState(1);
        List<Recommendation> recommendations = new ArrayList<>();
        try {
            recommendations = groupSearch(queryJsonStr, groupNum);
            if (intentsMemory != null) {
                int resultSize =
                        SharedMemoryHelper.writeRecommendationList(recommendations, intentsMemory);
                // After a successful write the list is dropped, so the caller reads the result
                // only from shared memory.
                recommendations = null;
                DSLog.it(TAG, "groupSearchLarge resultSize: " + resultSize);
            }
        } catch (Exception e) {
            DSLog.et(TAG, "searchLarge has Exception: " + e.getMessage());
        } finally {
            if (intentsMemory != null) {
                intentsMemory.close();
            }
        }
        IndexProgressFlag.setState(0);
        return recommendations;
    }

    /**
     * Searches file contents through FileDepthContentParser instead of the Lucene indexes. The
     * keyword comes from the query parameter, or from the type filter values when that parameter
     * is empty. An unparsable query or a missing keyword returns an empty list.
     */
    @Override
    public List<IndexData> depthSearch(String queryJsonStr, int offset, int limit, int topNum,
                                       SharedMemory intentsMemory, long timeOut, List<String> excludeField) {
        DSLog.it(TAG, "groupSearchLarge depthSearch start");
        long startTimeDc = System.currentTimeMillis();
        PublicQueryBuilder queryBuilder = new PublicQueryBuilder(indexInfo.getIndexName());
        if (!queryBuilder.parse(queryJsonStr)) {
            return Collections.emptyList();
        }
        String keyWord = queryBuilder.getQueryParam("query");
        // Type values are joined as a bracketed list, for example ["doc","pdf"] becomes
        // "[doc,pdf]". When several filters carry a type key, the last one wins.
        if (TextUtils.isEmpty(keyWord)) {
            List<Map<String, List<String>>> filterConditions = queryBuilder.getFilterConditions();
            for (Map<String, List<String>> filter : filterConditions) {
                if (filter != null && filter.containsKey("type")) {
                    keyWord = filter.get("type").stream().collect(Collectors.joining(
                            ",", "[", "]"));
                }
            }
        }
        if (TextUtils.isEmpty(keyWord)) {
            DSLog.it(TAG, "groupSearchLarge keyWord and type is null return");
            return Collections.emptyList();
        }

        // topNum, timeOut, limit and excludeField are passed straight to the parser; offset is not
        // used on this path.
        List<IndexData> fileLists = FileDepthContentParser.getInstance().searchFiles(context, keyWord, topNum, timeOut, limit, excludeField);
        ReporterDataHelper reporter = ReporterDataHelper.copy(tracer);
        reporter.start("depthSearch");
        reporter.finish(true);
        EventReporter.refreshInstance().reportCall(reporter);
        long endTimeDc = System.currentTimeMillis();
        DSLog.it(TAG, "groupSearchLarge depthSearch end,count:%s,cost:%s", fileLists.size(), (endTimeDc - startTimeDc));
        return fileLists;
    }

    /**
     * Forwards the stop request to FileDepthContentParser when an instance exists, and records the
     * call only in that case.
     */
    @Override
    public void stopDepthSearch() {
        FileDepthContentParser instance = FileDepthContentParser.getInstance();
        if (instance == null) {
            return;
        }
        instance.stopDepthSearch();
        ReporterDataHelper reporter = ReporterDataHelper.copy(tracer);
        reporter.start("stopDepthSearch");
        reporter.finish(true);
        EventReporter.refreshInstance().reportCall(reporter);
    }

    /**
     * Runs groupTimeline on searchExecutor within timeOut milliseconds and returns null on timeout
     * or failure. On timeout the running task may still change the token and the timeline cache.
     */
    @Override
    public List<Recommendation> groupTimelineWithTimeout(String queryJsonStr, String groupFieldName, Token token, long timeOut) {
        IndexProgressFlag.setState(1);
        if (searchExecutor == null) {
            searchExecutor = Executors.newFixedThreadPool(
                    Runtime.getRuntime().availableProcessors());
        }
        Callable task = () -> groupTimelineTask(queryJsonStr, groupFieldName, token);

        Future future = searchExecutor.submit(task);
        List<Recommendation> initTopFieldValues = null;
        try {
            initTopFieldValues = (List<Recommendation>) future
                    .get(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            DSLog.et(TAG, "groupTimelineWithTimeout has InterruptedException: " + e.getMessage());
        } catch (ExecutionException e) {
            DSLog.et(TAG, "groupTimelineWithTimeout has ExecutionException: " + e.getMessage());
        } catch (TimeoutException e) {
            boolean flag = future.cancel(false);
            DSLog.et(TAG, "groupTimelineWithTimeout has TimeoutException: " + e.getMessage() + " canceled:" + flag);
        } catch (Exception e) {
            DSLog.et(TAG, "groupTimelineWithTimeout has Exception: " + e.getMessage());
        }
        IndexProgressFlag.setState(0);
        return initTopFieldValues;
    }

    /**
     * Adapter that lets the lambda return groupTimeline through Callable.
     */
    private List groupTimelineTask(String queryJsonStr, String groupFieldName,
                                   Token token) throws Exception {
        return groupTimeline(queryJsonStr, groupFieldName, token);
    }

    /**
     * Returns timeline groups in pages of at most 300. The first call searches and caches the
     * remainder under the token description. Later calls with the same token take the next page
     * from the cache, and the token's finish flag tells the caller whether more pages remain.
     */
    @Override
    public List<Recommendation> groupTimeline(String queryJsonStr, String groupFieldName,
                                              Token token) {
        IndexProgressFlag.setState(1);
        // hit cache, return the left part
        List<Recommendation> cacheList = timelineCache.get(token.getTokenDescription());
        // A cached entry means an earlier call left results behind, so no new search runs and the
        // query arguments are ignored.
        if (cacheList != null) {
            List<Recommendation> list;
            // The final page empties the cache entry. Example: 750 results give 300 now and 450
            // cached, then 300 and 150 cached, then the last 150 with finish true.
            if (cacheList.size() <= 300) {
                token.setFinish(true);
                list = new ArrayList<>(cacheList);
                timelineCache.remove(token.getTokenDescription());
                DSLog.it(TAG, "groupTimeline clear cache and return the last part");
            } else {
                list = new ArrayList<>(
                        cacheList.subList(0, 300));
                token.setFinish(false);
                // Clearing the sublist removes the returned items from the cached list in place,
                // so the map entry needs no update.
                cacheList.subList(0, 300).clear();
                DSLog.it(TAG, "groupTimeline retrieve another part from cache, continue...");
            }
            IndexProgressFlag.setState(0);
            return list;
        }

        List<Recommendation> recommendations =
                groupTimelineSearch(queryJsonStr, groupFieldName);
        if (recommendations == null || recommendations.isEmpty()) {
            token.setFinish(true);
            DSLog.it(TAG, "groupTimeline return empty list");
            IndexProgressFlag.setState(0);
            return Collections.emptyList();
        }
        // Results that fit in one page are returned without touching the cache.
        if (recommendations.size() <= 300) {
            token.setFinish(true);
            DSLog.it(TAG, "groupTimeline search and return all at once");
            IndexProgressFlag.setState(0);
            return recommendations;
        }
        List<Recommendation> list =
                new ArrayList<>(recommendations.subList(0, 300));
        token.setFinish(false);
        // The first 300 are copied into the reply before they are cleared, and the shortened list
        // itself becomes the cache entry.
        recommendations.subList(0, 300).clear();
        timelineCache.put(token.getTokenDescription(), recommendations);
        DSLog.it(TAG, "groupTimeline search and return the first part");
        IndexProgressFlag.setState(0);
        return list;
    }

    /**
     * Runs one timeline grouping on the given field over all acquired indexes. It returns null on
     * invalid input, parse failure, no query, no readers or a search error.
     */
    private List<Recommendation> groupTimelineSearch(String queryJsonStr,
                                                     String groupFieldName) {
        long begin = System.currentTimeMillis();
        if (TextUtils.isEmpty(queryJsonStr) || TextUtils.isEmpty(groupFieldName)) {
            DSLog.it(TAG, "groupTimeline search invalid parameters");
            return null;
        }

        PublicQueryBuilder queryBuilder = new PublicQueryBuilder(indexInfo.getIndexName());
        if (!queryBuilder.parse(queryJsonStr)) {
            return null;
        }

        Query query = buildQuery(queryJsonStr, queryBuilder);
        if (query == null) {
            return null;
        }

        List<ReaderHolder> readerHolders = acquireReaders(indexList);
        if (readerHolders.isEmpty()) {
            return null;
        }

        List<Recommendation> recommendations = null;
        try {
            IndexSearcher searcher = createSearcher(readerHolders);

            GroupingSearcher groupingSearcher = new GroupingSearcher(
                    Arrays.asList(groupFieldName), queryBuilder.getAnalyzedFields());

            recommendations = groupingSearcher.searchTimeline(searcher, query);
        } catch (IOException e) {
            DSLog.et(TAG, "groupTimeline has IOException: " + e.getMessage());
        } catch (RuntimeException e) {
            DSLog.et(TAG, "groupTimeline has RuntimeException: " + e.getMessage());
        } finally {
            releaseReaders(readerHolders);
        }
        long latency = System.currentTimeMillis() - begin;
        DSLog.it(TAG, "groupTimeline cost " + latency);
        return recommendations;
    }

    /**
     * Runs coverSearch on searchExecutor within timeOut milliseconds and returns null on timeout
     * or failure.
     */
    @Override
    public Map<String, List<Recommendation>> coverSearchWithTimeout(
            String queryJsonStr, List<String> groupFields, int groupNum, long timeOut) {
        IndexProgressFlag.setState(1);
        if (searchExecutor == null) {
            searchExecutor = Executors.newFixedThreadPool(
                    Runtime.getRuntime().availableProcessors());
        }
        Callable task = () -> coverSearchTask(queryJsonStr, groupFields, groupNum);

        Future future = searchExecutor.submit(task);
        Map<String, List<Recommendation>> initTopFieldValues = null;
        try {
            if (future != null) {
                initTopFieldValues = (Map<String, List<Recommendation>>) future.get(timeOut,
                        TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            DSLog.et(TAG, "coverSearchWithTimeout has InterruptedException: " + e.getMessage());
        } catch (ExecutionException e) {
            DSLog.et(TAG, "coverSearchWithTimeout has ExecutionException: " + e.getMessage());
        } catch (TimeoutException e) {
            if (future != null) {
                boolean flag = future.cancel(false);
                DSLog.et(TAG, "coverSearchWithTimeout has TimeoutException: " + e.getMessage() + " canceled:" + flag);
            }
        } catch (Exception e) {
            DSLog.et(TAG, "coverSearchWithTimeout has Exception: " + e.getMessage());
        }
        IndexProgressFlag.setState(0);
        return initTopFieldValues;
    }

    /**
     * Adapter that lets the lambda return coverSearch through Callable.
     */
    private Map coverSearchTask(String queryJsonStr, List groupFields,
                                int groupNum) throws Exception {
        return coverSearch(queryJsonStr, groupFields, groupNum);
    }

    /**
     * Returns the groups for every requested field in a single map, keyed as
     * GroupingSearcher.searchAllGroups builds it. Each field is limited to groupNum groups. It
     * returns null on invalid input, parse failure, no query or no readers.
     */
    @Override
    public Map<String, List<Recommendation>> coverSearch(String queryJsonStr, List<String> groupFields,
                                                         int groupNum) {
        long startTime = System.currentTimeMillis();
        IndexProgressFlag.setState(1);
        ReporterDataHelper reporter = ReporterDataHelper.copy(tracer);
        reporter.start("coverSearch");
        boolean isFinished = false;
        Map<String, List<Recommendation>> recommendationMap = null;

        if (TextUtils.isEmpty(queryJsonStr) || groupFields == null
                || groupFields.isEmpty() || groupNum <= 0) {
            DSLog.et(TAG, "coverSearch invalid parameters, indexInfo: %s, " +
                            "groupFields: %s, groupLimit: %s, queryJsonStr: %s",
                    indexInfo.getIndexName(), groupFields, groupNum, DeviceNameUtils.anonymize(queryJsonStr));
            return null;
        }

        PublicQueryBuilder queryBuilder = new PublicQueryBuilder(indexInfo.getIndexName());
        if (!queryBuilder.parse(queryJsonStr)) {
            DSLog.et(TAG, "coverSearch parse queryJsonStr fails, indexInfo: %s, " +
                    "queryJsonStr: %s", indexInfo.getIndexName(), DeviceNameUtils.anonymize(queryJsonStr));
            return null;
        }

        Query query = buildQuery(queryJsonStr, queryBuilder);
        if (query == null) {
            DSLog.et(TAG, "coverSearch query is null, indexInfo: %s, queryJsonStr: %s",
                    indexInfo.getIndexName(), DeviceNameUtils.anonymize(queryJsonStr));
            return null;
        }

        List<ReaderHolder> readerHolders = acquireReaders(indexList);
        if (readerHolders.isEmpty()) {
            DSLog.et(TAG, "coverSearch indexReaderList is empty, indexInfo: %s", indexInfo.getIndexName());
            return null;
        }
        try {
            IndexSearcher searcher = createSearcher(readerHolders);
            GroupingSearcher groupingSearcher = new GroupingSearcher(groupFields, queryBuilder.getAnalyzedFields());

            // All group fields are handled in one call against the same searcher, so every field
            // is grouped over the same index snapshot.
            recommendationMap = groupingSearcher.searchAllGroups(searcher, query, groupNum);
            isFinished = true;
        } catch (IOException e) {
            DSLog.et(TAG, "coverSearch has IOException: " + e.getMessage());
        } catch (RuntimeException e) {
            DSLog.et(TAG, "coverSearch has RuntimeException: " + e.getMessage());
        } finally {
            releaseReaders(readerHolders);
        }
        IndexProgressFlag.setState(0);
        reporter.finish(isFinished);
        EventReporter.refreshInstance().reportCall(reporter);
        DSLog.it(TAG, "coverSearch, indexInfo: %s, hitSize: %s, latency: %s ms, groupFields: %s, " +
                        "groupLimit: %s, queryJsonStr: %s",
                indexInfo.getIndexName(), (recommendationMap != null ? recommendationMap.size() : 0),
                System.currentTimeMillis() - startTime, groupFields, groupNum, DeviceNameUtils.anonymize(queryJsonStr));
        return recommendationMap;
    }

    /**
     * Gallery search. It may run the query through the query SDK, then starts Poisson vector
     * search and Lucene search together and fuses them. When merging is enabled, it keeps fetching
     * further Poisson pages until limit results, the configured time budget, or both engines run
     * out. More than 100 results may be moved into shared memory, and null is returned in that
     * case.
     */
    private List<IndexData> executeGallerySearch(String queryJsonStr, int offset, int limit, SharedMemory intentsMemory) {
        /// init lucene and poisson search result.
        long begin = System.currentTimeMillis();
        // The extend factor scales each fetch size. With limit 20 and the default factor 1, each
        // round asks both engines for 20 hits.
        int times = ConfigCenter.loadConfigs()
                .getInt("gallery.video.semantics.search.extend.times", 1);
        int newLimit = limit * times;
        long sdkTimeout = ConfigCenter.loadConfigs()
                .getInt("gallery.video.semantics.timeout", 500);

        List<IndexData> result = new ArrayList<>();
        String finalQueryJsonStr = queryJsonStr;
        int searchType = GallerySearchCommon.SearchEngineType.LUCENE_AND_POISSON.ordinal();
        int startOffset = offset;
        int searchLimit = newLimit;
        List<IndexData> originResult = new ArrayList<>();
        List<IndexData> poissonResult = new ArrayList<>();
        List<IndexData> finalResult = new ArrayList<>();
        if (TextUtils.isEmpty(queryJsonStr) || offset < 0 || limit <= 0) {
            DSLog.et(TAG, "search invalid parameters");
            return finalResult;
        }
        if (limit > 10000) {
            DSLog.et(TAG, "search parameter <limit> over size, max is 10000");
            return finalResult;
        }

        DSLog.it(true, TAG, "executeGallerySearch for:%s,origin query:%s,start:%d,limit:%d,share memory is:%b",
                indexInfo.getIndexName(), DeviceNameUtils.anonymize(queryJsonStr), offset, limit, intentsMemory != null);
        long parsetimeBegin = System.currentTimeMillis();
        JSONObject originJson = null;
        boolean isSdkRequest = false;
        boolean isNeedMergeResult = false;
        String deviceId = "";
        String oriQuery = "";
        try {
            originJson = new JSONObject(queryJsonStr);
            // useSdk in the request asks for SDK pre- and post-processing. It only takes effect if
            // the SDK also reports itself available.
            if (originJson.has("useSdk")) {
                isSdkRequest = originJson.getBoolean("useSdk");
            }

            // A device id is used only when exactly one is listed; any other count leaves it empty
            // for canUsePoissonSearch.
            if (originJson.has("deviceIdList")) {
                JSONObject deviceIdList = originJson.getJSONObject("deviceIdList");
                JSONArray deviceIdListArrary = deviceIdList.optJSONArray("d_device_id");
                if (deviceIdListArrary != null && deviceIdListArrary.length() == 1) {
                    deviceId = deviceIdListArrary.getString(0);
                }
            }

            // Merging, and with it further rounds, needs the config switch on (default true), a
            // limit other than 1, and mergeResult either absent or true.
            isNeedMergeResult = ConfigCenter.loadConfigs().getBoolean("gallery.video.semantics.switch", true) &&
                    limit != 1 && (!originJson.has("mergeResult") || originJson.getBoolean("mergeResult"));
        } catch (JSONException e) {
            DSLog.et(TAG, "executeSearch origin query:%s, exception:%s", DeviceNameUtils.anonymize(queryJsonStr), e.getMessage());
            return result;
        }
        long parsetimeEnd = System.currentTimeMillis();
        long parsetimeCost = parsetimeEnd - parsetimeBegin;
        long preCostBegin = System.currentTimeMillis();
        JSONObject processedJson = null;
        // The pre-processed JSON replaces the original for both engines and may change searchType,
        // the engine choice, and oriQuery, which is used only for logging.
        if (isSdkRequest && HiaiQuerySdkService.getInstance().isQuerySdkAvailable()) {
            finalQueryJsonStr = HiaiQuerySdkService.getInstance().preProcess(queryJsonStr);

            try {
                processedJson = new JSONObject(finalQueryJsonStr);
                if (processedJson.has("searchType")) {
                    searchType = processedJson.getInt("searchType");
                }
                if (processedJson.has("oriQuery")) {
                    oriQuery = processedJson.getString("oriQuery");
                }
            } catch (JSONException e) {
                DSLog.et(TAG, "get search type exception:" + e.getMessage());
            }
            DSLog.it(TAG, "search sdk pre process done");
        }
        long preCostEnd = System.currentTimeMillis();
        long preCostCost = preCostEnd - preCostBegin;
        // The SDK can decide that no engine should run, and the empty result is returned at once.
        if (GallerySearchCommon.isNoneEngine(searchType)) {
            DSLog.it(TAG, "Do not need search, search finish.");
            return finalResult;
        }

        Future<List<IndexData>> poissonSearchFuture = null;
        long searchLuceneCost = 0;
        boolean isNeedLucene = true;
        boolean isNeedPoisson = true;
        long currentTime = 0;
        // currentTime starts at 0, so at least one round always runs. Each later round needs the
        // elapsed time to be below sdkTimeout (default 500 ms).
        while (currentTime < sdkTimeout && finalResult.size() < limit && (isNeedLucene || isNeedPoisson)) {
            // The Poisson future is started before the Lucene search so both run at the same time.
            // The Lucene call below runs on this thread.
            if (GallerySearchCommon.canUsePoissonSearch(searchType, deviceId) && isNeedPoisson) {
                poissonSearchFuture = startPoissonSearch(finalQueryJsonStr, startOffset, searchLimit);
            }

            long searchBegin = System.currentTimeMillis();
            // Lucene runs only in the first round. Later rounds reuse the first originResult and
            // fetch only further Poisson pages.
            if (GallerySearchCommon.isLuceneEngine(searchType) && isNeedLucene){
                originResult = executeGeneralSearch(finalQueryJsonStr, startOffset, searchLimit, intentsMemory, true);
                logSearchResults("lucene", originResult);
            }
            //lucene result is null
            if (originResult == null) {
                originResult = new ArrayList<>();
            }
            long searchEnd = System.currentTimeMillis();
            searchLuceneCost = searchEnd - searchBegin;
            // The wait is capped at one second. On failure, poissonResult keeps its previous
            // value, the empty list in the first round.
            if (poissonSearchFuture != null) {
                    try {
                        // wait at most 1 second
                        poissonResult = poissonSearchFuture.get(1000, TimeUnit.MILLISECONDS);
                        logSearchResults("vector", poissonResult);

                    } catch (InterruptedException | ExecutionException
                            | RuntimeException | TimeoutException e) {
                        DSLog.et(TAG, "execute poisson search failed, error: " + e.getMessage());
                    }
            }
            long fuseBegin = System.currentTimeMillis();
            // Fused results are appended, not replaced, so the rounds add up and mergeResultsByKey
            // then removes repeats.
            finalResult.addAll(fuseSdkResults(limit, isSdkRequest, processedJson, originJson, originResult, poissonResult));
            long fuseEnd = System.currentTimeMillis();
            long fuseCost = fuseEnd - fuseBegin;

            int poissonCount = poissonResult != null ? poissonResult.size() : 0;
            if (isNeedMergeResult) {
                finalResult = mergeResultsByKey(finalResult);
                logSearchResults("mergeResultForGalleryVideoSemantics", finalResult);
            }
            int finalResultSize = finalResult.size();
            long utilsFinishEnd = System.currentTimeMillis();
            DSLog.it(true, TAG, "Keypoint search end for:%s, searchStart:%s, searchLimit:%s, query is:%s, hit size is:%d, lucene hit:%d, poisson hit:%d, " +
                            "useSDK:%b, writeMemory:%b, time cost:%d, parse:%d preCost:%d, luceneCost:%s, postCost:%d",
                    indexInfo.getIndexName(), startOffset, searchLimit, DeviceNameUtils.anonymize(oriQuery), finalResultSize,
                    originResult.size(), poissonCount, isSdkRequest, false,
                    utilsFinishEnd - begin, parsetimeCost, preCostCost, searchLuceneCost, fuseCost);
            // Without merging there is exactly one round.
            if (!isNeedMergeResult) {
                break;
            }
            startOffset += searchLimit;
            // A Poisson page shorter than requested means no more vector hits, which ends the
            // rounds since Lucene is already done.
            if (poissonResult != null && poissonResult.size() < searchLimit) {
                isNeedPoisson = false;
            }
            currentTime = System.currentTimeMillis() - begin;
            isNeedLucene = false;
        }
        // The large-result check runs once on the final list, not per round.
        if (writeSharedMemoryIfLarge(intentsMemory, finalResult)) {
            finalResult = null;
        }
        return finalResult;
    }

    /**
     * Logs the d_file_path value of every result at debug level under the given label. Any failure
     * while building the line is logged and ignored, so logging never breaks a search.
     */
    private void logSearchResults(String str, List<IndexData> indexDataList){
        try {
            if (!CollectionUtils2.isEmpty(indexDataList)) {
                String stringBuilder = indexDataList.stream().map(indexData ->
                        maskFilePath(indexData)).collect(Collectors.joining(","));
                DSLog.dt(TAG, "%s search return: [%s]", str, stringBuilder);
            }
        } catch (Exception e) {
            DSLog.et(TAG, "printIndexData exception, errMsg: %s", e.getMessage());
        }
    }

    private static String maskFilePath(IndexData data) {
        return data.getAsString(D_FILE_PATH);
    }

    /**
     * Removes entries whose d_id, after GallerySearchCommon.stripSuffixSegments, repeats one
     * already kept. Entries without a d_id are dropped. Because it walks from the end and inserts
     * at the front, the last occurrence of each key is kept and the order is preserved: for ids P,
     * Q, R where P and R reduce to the same key, the result is [Q, R].
     */
    private List<IndexData> mergeResultsByKey(List<IndexData> sourceList) {
        if (sourceList == null || sourceList.size() == 0) {
            return sourceList;
        }
        long begin = System.currentTimeMillis();
        Set<String> idSet = new HashSet<>();
        List<IndexData> response = new ArrayList<>();

        for (int i = sourceList.size() - 1; i >= 0; i--) {
            if (sourceList.get(i) == null || sourceList.get(i).getAsString("d_id") == null) {
                continue;
            }
            String primaryKeyValue = sourceList.get(i).getAsString("d_id");
            DSLog.dt(TAG, "check result, primary key value: " + primaryKeyValue);
            String finalPrimaryKey = GallerySearchCommon.stripSuffixSegments(primaryKeyValue);
            if (!idSet.contains(finalPrimaryKey)) {
                response.add(0, sourceList.get(i));
                idSet.add(finalPrimaryKey);
            } else {
                DSLog.dt(TAG, "delete repeated result, primary key value: " + primaryKeyValue);
            }
        }
        long end = System.currentTimeMillis();
        DSLog.it(TAG, "mergeResultForGalleryVideoSemantics %s to %s, cost:%s", sourceList.size(), response.size(), end - begin);
        return response;
    }

    /**
     * Lucene-only paged search. It validates input, acquires readers, builds or reuses the request
     * state, then serves the page from cached hits or by paging with searchAfter. All errors are
     * logged and leave an empty list, and the readers are released in every case.
     */
    private List<IndexData> executeGeneralSearch(String queryJsonStr, int offset, int limit, SharedMemory intentsMemory, boolean galleryVideoSemantics) {
        long begin = System.currentTimeMillis();
        List<IndexData> indexDataList = new ArrayList<>();
        if (TextUtils.isEmpty(queryJsonStr) || offset < 0 || limit <= 0) {
            DSLog.et(TAG, "search invalid parameters");
            return indexDataList;
        }
        // A single page may hold at most 10000 results, which matches the block size that
        // searchWithPaging rounds its fetches to.
        if (limit > 10000) {
            DSLog.et(TAG, "search parameter <limit> over size, max is 10000");
            return indexDataList;
        }
        List<ReaderHolder> readerHolders = acquireReaders(indexList);
        if (readerHolders.isEmpty()) {
            DSLog.et(TAG, "indexReaderList is empty");
            return indexDataList;
        }
        long bcost = 0;
        try {
            IndexSearcher searcher = createSearcher(readerHolders);
            long setpStart = System.currentTimeMillis();
            SearchRequest searchRequest = buildSearchState(queryJsonStr);
            bcost = System.currentTimeMillis() - setpStart;
            // Staleness is computed before choosing a path, so index changes since the cached page
            // force a full search from the start.
            boolean reset = isSearchStale(searchRequest, readerHolders);

            ScoreDoc[] cacheScoreDocs = searchRequest.getScoreDocs();
            // No cached hits for this query text: page from the first hit with after null and base
            // 0.
            if (cacheScoreDocs == null) {
                indexDataList = searchWithPaging(searcher, searchRequest, offset, limit, null, 0,
                        readerHolders, reset, intentsMemory, galleryVideoSemantics);
            } else if (reset) {
                indexDataList = searchWithPaging(searcher, searchRequest, offset, limit, null, 0,
                        readerHolders, true, intentsMemory, galleryVideoSemantics);
            } else {
                int currentStart = searchRequest.getOffset();
                int currentEnd = searchRequest.getTotal();
                // The requested window falls outside the cached hits, so a cursor is found and
                // paging resumes from it. Example: cached window 0..30000 and request 29990 with
                // limit 20 resume after scoreDocs[29989] and fetch 10000 more hits.
                if (offset < currentStart || offset + limit > currentEnd) {
                    Pair<Integer, ScoreDoc> pair = locateScoreDoc(offset, currentStart, currentEnd,
                            cacheScoreDocs, searchRequest.getScoreDocMap());
                    indexDataList = searchWithPaging(searcher, searchRequest, offset, limit,
                            pair.second, pair.first, readerHolders, false, intentsMemory, galleryVideoSemantics);
                } else {
                    // The whole window is already cached, so documents are read without running
                    // the query, and the cache is left as it was.
                    indexDataList = fetchIndexData(searcher, searchRequest.getScoreDocs(),
                            currentStart, offset, limit, intentsMemory, searchRequest, galleryVideoSemantics);
                    DSLog.it(TAG, "search cache end for " + indexInfo.getIndexName() + ", cost " + (
                            System.currentTimeMillis() - begin));
                }
            }
        } catch (IOException e) {
            DSLog.et(TAG, "search has IOException: " + e.getMessage());
        } catch (RuntimeException e) {
            DSLog.et(TAG, "search has RuntimeException: " + e.getMessage());
        } finally {
            // Both branches end up in releaseReaders, so the readers are released on every path.
            if (!galleryVideoSemantics){
                releaseAfterSearch(readerHolders, intentsMemory);
            }else{
                releaseReaders(readerHolders);
            }
        }
        int resultSize = (indexDataList != null ? indexDataList.size() : 0);
        long end = System.currentTimeMillis();
        DSLog.it(true, TAG,
                "Keypoint execute general search for %s result count:%d, time cost:%d" +  " getSearchHistoryCost:%d",
                indexInfo.getIndexName(), resultSize, end - begin, bcost);
        return indexDataList;
    }

    /**
     * Returns a future for a Poisson page, or null when there is no session or the engine says the
     * query does not need vector search. The task runs on searchExecutor, which is created here if
     * needed.
     */
    private Future<List<IndexData>> startPoissonSearch(String queryJsonStr, int offset, int limit) {
        if (poissonSession != null && PoissonSearchEngine.getInstance() == null) {
            // the engine was released after an index run: begin again on a new one
            beginSearch();
        }
        // Poisson search if needed
        if (poissonSession == null ||
                !PoissonSearchEngine.getInstance().needsPoissonSearch(queryJsonStr)) {
            DSLog.it(TAG, "poissonSearchSession is null or needPoisson is false, skip poisson search.");
            return null;
        } else {
            if (searchExecutor == null) {
                searchExecutor = Executors.newFixedThreadPool(
                        Runtime.getRuntime().availableProcessors());
            }
            Callable task = () -> poissonSearchTask(queryJsonStr, offset, limit);
            return searchExecutor.submit(task);
        }
    }

    /**
     * Runs on a pool thread and reads the poissonSession field when it starts.
     */
    private List poissonSearchTask(String queryJsonStr, int offset, int limit) throws Exception {
        return poissonSession.search(queryJsonStr, offset, limit);
    }

    /**
     * Adds the d_match_fields marker to each Lucene result, using the SDK's match text and field
     * list from the processed JSON. Without processed JSON or a field list, nothing is changed.
     */
    private void parseHitFields(JSONObject processedJson, List<IndexData> indexDataList){
        long begin = System.currentTimeMillis();
        if (processedJson == null) {
            return;
        }
        String queryMatch = processedJson.optString("_QueryMatch");
        JSONArray matchFields = processedJson.optJSONArray("_IsQueryMatchField");
        if (matchFields == null || queryMatch == null) {
            long end = System.currentTimeMillis();
            DSLog.it(TAG, "parseHitFields skip, time cost:%d", end - begin);
            return;
        }

        int fieldLength = matchFields.length();

        for (IndexData indexData : indexDataList) {
            markMatchFields(matchFields, queryMatch, indexData);
        }
        long end = System.currentTimeMillis();
        DSLog.it(TAG, "parseHitFields time cost:%d,query field size:%d,indexData size:%d", end - begin, fieldLength, indexDataList.size());
    }

    /**
     * Records which listed fields contain the match text as one whole '|'-separated value.
     * Example: match text "dog" and field tags = "cat|dog" record "tags". Several matching fields
     * are joined with '|', and no match stores an empty string.
     */
    private void markMatchFields(JSONArray matchFields, String queryMatch, IndexData indexData){
        StringBuilder hitFields = new StringBuilder();
        boolean hasOne = false;
        for (int j = 0; j < matchFields.length(); j++) {
            String field = matchFields.optString(j);
            if (TextUtils.isEmpty(field)) {
                continue;
            }
            if (indexData.getAsString(field) == null) {
                continue;
            }
            // Matching compares whole segments exactly, so "do" does not match the value "dog".
            List<String> matchList = Arrays.asList(indexData.getAsString(field).split("\\|"));

            if (matchList.contains(queryMatch)) {
                if (hasOne) {
                    hitFields.append('|');
                }
                hitFields.append(field);
                hasOne = true;
            }
        }
        indexData.put("d_match_fields", String.valueOf(hitFields));
    }

    /**
     * Tags every hit with its source engine, then fuses. SDK requests with an available SDK use
     * the SDK's post-processing after hit fields are marked; all other requests use fuseResults,
     * with the query length deciding the order.
     */
    private List<IndexData> fuseSdkResults(int limit, boolean isSdkRequest, JSONObject processedJson, JSONObject originJson,  List<IndexData> originResult, List<IndexData> poissonResult){
        List<IndexData> finalResult;
        markSourceFlags(originResult, poissonResult);
        if (isSdkRequest && HiaiQuerySdkService.getInstance().isQuerySdkAvailable()) {
            parseHitFields(processedJson, originResult);
            finalResult = HiaiQuerySdkService.getInstance().postProcess(originResult, poissonResult);
        } else {
            // sizeOfQuery is the character length of oriQuery from the original request, and it
            // stays 1 when that key is absent or unreadable.
            int sizeOfQuery = 1;
            if (originJson.has("oriQuery")) {
                try {
                    String oriQueryJson = originJson.getString("oriQuery");
                    sizeOfQuery = oriQueryJson.length();
                } catch (JSONException e) {
                    DSLog.et(TAG, "oriQueryJson.getString ORI_QUERY exception:" + e.getMessage());
                }
            }
            finalResult = fuseResults(originResult, poissonResult, limit, sizeOfQuery);
            DSLog.it(TAG, "search for %s sdk pre process done", indexInfo.getIndexName());
        }
        return finalResult;
    }

    /**
     * Marks each Lucene hit with isFromLucene and each Poisson hit with isFromPoisson. A Poisson
     * hit whose primary key also occurs among the Lucene hits gets isFromLucene as well. Without a
     * primary key name, no such cross marking is done.
     */
    private void markSourceFlags(List<IndexData> originResult, List<IndexData> poissonResult){
        String primaryKeyName = "";
        Map<String, Integer> originMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(originResult)) {
            for (IndexData indexData : originResult){
                Map<String, Object> valueMap = indexData.getValues();
                valueMap.put("isFromLucene", true);
                indexData.setValues(valueMap);
            }
            primaryKeyName = IndexFormManager.getPrimaryKeyName(IndexFormManager.getIndexForms(
                    PkgNameUtils.packageToIndexName("com.huawei.photos")));
            if (TextUtils.isEmpty(primaryKeyName)) {
                DSLog.et(TAG, "gallery indexForms has no primary key, cannot filter");
            } else {
                for (int i = 0; i < originResult.size(); i++) {
                    IndexData data = originResult.get(i);
                    originMap.put(data.getAsString(primaryKeyName), i);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(poissonResult)) {
            for (IndexData indexData : poissonResult){
                Map<String, Object> valueMap = indexData.getValues();
                valueMap.put("isFromPoisson", true);
                // primaryKeyName stays empty when the Lucene list is empty, so this check also
                // prevents a lookup against an empty map.
                if (!TextUtils.isEmpty(primaryKeyName) && originMap.containsKey(indexData.getAsString(primaryKeyName))) {
                    valueMap.put("isFromLucene", true);
                }
                indexData.setValues(valueMap);
            }
        }
    }

    /**
     * All four inputs must be present and positive. An empty groupFields list fails even though
     * only the first field is used.
     */
    private boolean isValidCoverParams(String queryJsonStr, List<String> groupFields, int groupNum, int topNum) {
        return !TextUtils.isEmpty(queryJsonStr) && groupFields != null
                && !groupFields.isEmpty() && groupNum > 0 && topNum > 0;
    }

    /**
     * Groups matching documents by the first requested field using Lucene's GroupingSearch. It
     * returns groupNum groups, each holding its top topNum documents, sorted within the group by
     * the request's sort when one is given. With shared memory the groups are written there and
     * null is returned.
     */
    @Override
    public List<Recommendation> coverSearchWithTopDoc(String queryJsonStr, List<String> groupFields, int groupNum, int topNum, SharedMemory intentsMemory) {
        long startTime = System.currentTimeMillis();
        IndexProgressFlag.setState(1);
        List<Recommendation> groupList = new ArrayList<>();
        ReporterDataHelper reporter = ReporterDataHelper.copy(tracer);
        reporter.start("coverSearchWithTopDoc");
        if (!isValidCoverParams(queryJsonStr, groupFields, groupNum, topNum)) {
            DSLog.et(TAG, "coverSearchWithTopDoc invalid parameters, indexInfo: %s, " +
                            "queryJsonStr: %s, groupFields: %s, groupLimit: %s, topNum: %s",
                    DeviceNameUtils.anonymize(indexInfo.getIndexName()), DeviceNameUtils.anonymize(queryJsonStr), groupFields,
                    groupNum, topNum);
            IndexProgressFlag.setState(1);
            return null;
        }

        PublicQueryBuilder queryBuilder = new PublicQueryBuilder(indexInfo.getIndexName());
        if (!queryBuilder.parse(queryJsonStr)) {
            return null;
        }

        Query query = buildQuery(queryJsonStr, queryBuilder);
        if (query == null) {
            DSLog.et(TAG, "coverSearchWithTopDoc query is null, indexInfo: %s, queryJsonStr: %s",
                    indexInfo.getIndexName(), DeviceNameUtils.anonymize(queryJsonStr));
            IndexProgressFlag.setState(1);
            return null;
        }

        List<ReaderHolder> readerHolders = acquireReaders(indexList);
        if (readerHolders.isEmpty()) {
            DSLog.et(TAG, "coverSearchWithTopDoc indexReaderList is empty, indexInfo: %s", indexInfo.getIndexName());
            IndexProgressFlag.setState(1);
            return null;
        }

        try {
            IndexSearcher searcher = createSearcher(readerHolders);

            // Only the first field is grouped on; any further entries in groupFields appear only
            // in the log.
            String singleGroupField = groupFields.get(0);
            GroupingSearch groupingSearch = new GroupingSearch(singleGroupField);
            // 设置分组内得doc数目 即：从相似组中选取得相似doc最大数
            groupingSearch.setGroupDocsLimit(topNum);
            // 设置分组内进行排序的规则，如果为默认的doc相似度，可不设置
            Sort withinGroupSort = queryBuilder.buildSort();
            if (withinGroupSort != null) {
                groupingSearch.setSortWithinGroup(withinGroupSort);
            }

            // A group offset of 0 with groupNum groups returns the first groupNum groups in
            // Lucene's group order.
            TopGroups topGroups = groupingSearch.search(searcher, query, 0, groupNum);
            // 转成分组结果输出
            GroupDocs[] groups = topGroups.groups;
            List<Recommendation> groupResults = new ArrayList<>(groups.length);
            for (GroupDocs groupDocs : groups) {
                List<Document> docList = new ArrayList<>(topNum);
                for (ScoreDoc scoreDoc : groupDocs.scoreDocs) {
                    // Documents are loaded with all stored fields, and the hit score is added as a
                    // float field the same way as in the paged search.
                    Document doc = searcher.doc(scoreDoc.doc);
                    float score = scoreDoc.score;
                    doc.add(new FloatPoint("score", score));
                    docList.add(doc);
                }
                List<IndexData> indexDataList = IndexDataMapper.toIndexDataList(docList);
                // Term grouping yields BytesRef group values, so the cast and utf8ToString give
                // the field value as text.
                BytesRef groupValue = (BytesRef) groupDocs.groupValue;
                groupResults.add(new Recommendation(singleGroupField, groupValue.utf8ToString(), indexDataList, indexDataList.size()));
            }
            if (intentsMemory != null) {
                int resultSize = SharedMemoryHelper.writeRecommendationList(groupResults, intentsMemory);
                groupList = null;
                DSLog.it(TAG, "coverSearchWithTopDoc resultSize: " + resultSize);
            } else {
                groupList = groupResults;
            }
            IndexProgressFlag.setState(1);
            reporter.finish(true);
            EventReporter.refreshInstance().reportCall(reporter);
            DSLog.it(true, TAG, "coverSearchWithTopDoc, indexInfo: %s, groupSize: %s, latency: %s ms, groupFields: %s, " +
                            "groupLimit: %s, topNum: %s, queryJsonStr: %s", indexInfo.getIndexName(),
                    groups.length, System.currentTimeMillis() - startTime, groupFields, groupNum, topNum,
                    DeviceNameUtils.anonymize(queryJsonStr));
            return groupList;
        } catch (IOException e) {
            DSLog.et(TAG, "coverSearchWithTopDoc has IOException: " + e.getMessage());
        } catch (RuntimeException e) {
            DSLog.et(TAG, "coverSearchWithTopDoc has RuntimeException: " + e.getMessage());
        } catch (ErrnoException e) {
            DSLog.et(TAG, "coverSearchWithTopDoc has ErrnoException" + e.getMessage());
        } finally {
            // The finally block runs on the success path too, after the return value is computed,
            // so the readers are released and the memory is closed in every case.
            releaseReaders(readerHolders);
            if (intentsMemory != null) {
                intentsMemory.close();
            }
        }
        DSLog.et(TAG, "coverSearchWithTopDoc, indexInfo: %s, latency: %s ms", indexInfo.getIndexName(),
                System.currentTimeMillis() - startTime);
        IndexProgressFlag.setState(1);
        reporter.finish(false);
        EventReporter.refreshInstance().reportCall(reporter);
        return groupList;
    }

    /**
     * Couples an acquired reader with the manager that must take it back, plus the index name and
     * snapshot version used to key and check the paging cache.
     */
    static class ReaderHolder {
        private ReaderManager readerManager;

        private DirectoryReader reader;

        private String indexName;

        /**
         * Snapshot version recorded at acquire time. updateSearchCache stores it, and
         * isSearchStale compares it on the next call.
         */
        private long version;

        ReaderHolder(ReaderManager readerManager, DirectoryReader reader, String indexName, long version) {
            this.readerManager = readerManager;
            this.reader = reader;
            this.indexName = indexName;
            this.version = version;
        }

        public ReaderManager getReaderManager() {
            return readerManager;
        }

        public DirectoryReader getReader() {
            return reader;
        }

        public String getIndexName() {
            return indexName;
        }

        public long getVersion() {
            return version;
        }
    }
}
