package com.huawei.nb.searchmanager.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SharedMemory;

import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.Recommendation;
import com.huawei.nb.searchmanager.client.model.Token;
import com.huawei.nb.searchmanager.emuiclient.IEmuiSearchServiceCall;
import com.huawei.nb.searchmanager.emuiclient.query.bulkcursor.BulkCursorDescriptorEx;
import com.huawei.nb.searchmanager.emuiclient.query.bulkcursor.CursorToBulkCursorAdaptor;
import com.huawei.nb.searchmanager.query.bulkcursor.BulkCursorToCursorAdaptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Values cross a binder whose proxy really marshals them: the binder hides its local interface.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderTransportTest {
    private static IBinder remote(Binder target) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return target.transact(code, data, reply, flags);
            }
        };
    }

    /** A session that answers search and group timeline; every other call is left unimplemented. */
    private static ISearchSession.Stub session() {
        return new ISearchSession.Stub() {
            @Override public List<String> getTopFieldValuesWithTimeout(String f, int c, long t) { return null; }
            @Override public List<String> getTopFieldValues(String f, int c) { return null; }
            @Override public int getSearchHitCountWithTimeout(String q, long t) { return 0; }
            @Override public int getSearchHitCount(String q) { return 0; }
            @Override public List<IndexData> searchWithTimeout(String q, int o, int l, long t) { return null; }
            @Override public List<IndexData> search(String q, int o, int l) {
                IndexData first = new IndexData();
                first.put("title", q);
                first.put("size", 42);
                IndexData second = new IndexData();
                second.put("rank", 7L);
                return Arrays.asList(first, second);
            }
            @Override public List<IndexData> searchLargeWithTimeout(String q, int o, int l, SharedMemory m, long t) {
                return null;
            }
            @Override public List<IndexData> searchLarge(String q, int o, int l, SharedMemory m) { return null; }
            @Override public List<Recommendation> groupSearchWithTimeout(String q, int n, long t) { return null; }
            @Override public List<Recommendation> groupSearch(String q, int n) { return null; }
            @Override public List<Recommendation> groupSearchLarge(String q, int n, SharedMemory m) { return null; }
            @Override public List<IndexData> depthSearch(String q, int o, int l, int n, SharedMemory m, long t,
                    List<String> e) { return null; }
            @Override public void stopDepthSearch() { }
            @Override public List<Recommendation> groupTimelineWithTimeout(String q, String f, Token k, long t) {
                return null;
            }
            @Override public List<Recommendation> groupTimeline(String q, String f, Token k) {
                k.setFinish(true);
                return Collections.singletonList(new Recommendation("album", f, null, 3));
            }
            @Override public java.util.Map coverSearchWithTimeout(String q, List<String> g, int n, long t) {
                return null;
            }
            @Override public java.util.Map coverSearch(String q, List<String> g, int n) { return null; }
            @Override public List<Recommendation> coverSearchWithTopDoc(String q, List<String> g, int n, int t,
                    SharedMemory m) { return null; }
        };
    }

    @Test
    public void indexDataListAndInoutTokenCrossTheBinder() throws RemoteException {
        ISearchSession proxy = ISearchSession.Stub.asInterface(remote(session()));
        List<IndexData> hits = proxy.search("{\"q\":1}", 0, 10);
        assertEquals(2, hits.size());
        assertEquals("{\"q\":1}", hits.get(0).getAsString("title"));
        assertEquals(Integer.valueOf(42), hits.get(0).getAsInteger("size"));
        assertEquals(Long.valueOf(7L), hits.get(1).getAsLong("rank"));
        assertNull(hits.get(1).getAsString("title"));

        Token token = new Token();
        List<Recommendation> groups = proxy.groupTimeline("{}", "day", token);
        assertTrue("the server's change of an inout token comes back", token.isFinish());
        assertEquals("day", groups.get(0).getValue());
        assertEquals(3, groups.get(0).getCount());
    }

    @Test
    public void bulkCursorCarriesItsRowsAcrossTheBinder() throws RemoteException {
        IEmuiSearchServiceCall.Stub service = new IEmuiSearchServiceCall.Stub() {
            @Override
            public void executeDBCrawl(String pkg, List<String> ids, int op, String token) {
            }

            @Override
            public BulkCursorDescriptorEx executeSearch(String pkg, String query, List<String> uris, String token) {
                MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "suggest_text_1", "score"});
                cursor.addRow(new Object[] {1, query, 0.5f});
                cursor.addRow(new Object[] {2, null, 0.25f});
                return new CursorToBulkCursorAdaptor(cursor, pkg).getBulkCursorDescriptor();
            }

            @Override
            public void executeClearData(String pkg, int op, String token) {
            }
        };
        BulkCursorDescriptorEx descriptor = IEmuiSearchServiceCall.Stub.asInterface(remote(service))
                .executeSearch("email", "hello", null, "token");
        BulkCursorToCursorAdaptor cursor = new BulkCursorToCursorAdaptor();
        cursor.initialize(descriptor);
        assertEquals(2, cursor.getCount());
        assertEquals(Arrays.asList("_id", "suggest_text_1", "score"), Arrays.asList(cursor.getColumnNames()));
        assertTrue(cursor.moveToFirst());
        assertEquals("hello", cursor.getString(1));
        assertEquals(0.5f, cursor.getFloat(2), 0f);
        assertTrue(cursor.moveToNext());
        assertEquals(2, cursor.getInt(0));
        assertTrue(cursor.isNull(1));
    }
}
