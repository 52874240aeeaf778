/*
 * Checks through the APP binder that a registered index change listener hears about each insert,
 * update and delete until it is unregistered, and that a client whose binder dies loses its open
 * search session. startWithForms starts the program through ProgramStart.start and declares the
 * index fields for PKG, and row builds the IndexData rows; LargeDataTest reuses both. The listener
 * reads each announced change back out of a parcel as a client process would and queues its three
 * id lists on changes. The test polls that queue with a timeout, so a missing announcement fails
 * instead of hanging.
 */
package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Parcel;
import android.os.SharedMemory;

import com.huawei.nb.searchmanager.callback.IIndexChangeCallback;
import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.client.model.ChangedIndexContent;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Index change listeners follow the writes through the APP binder; a dead client's sessions end.
 */
@RunWith(RobolectricTestRunner.class)
public class IndexChangeTest {
    private static final String GROUP = "defaultGroup";

    private static final String PKG = "notes";

    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    /** Each change as the ids inserted, updated and deleted, read as a client reads the parcel. */
    private final BlockingQueue<List<List<String>>> changes = new LinkedBlockingQueue<>();

    /**
     * The changes in these tests arrive through onDataChanged, so onDataChangedLarge is left
     * empty.
     */
    private final IIndexChangeCallback listener = new IIndexChangeCallback.Stub() {
        @Override
        public void onDataChanged(String groupId, ChangedIndexContent content) {
            // Writing the content and reading it back from position 0 yields the ids a client
            // would see; the loop reads three typed lists in the order inserted, updated, deleted,
            // so an insert of ids 1 and 2 becomes [[1, 2], [], []].
            Parcel parcel = Parcel.obtain();
            content.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            List<List<String>> change = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                List<String> ids = new ArrayList<>();
                parcel.createTypedArrayList(IndexData.CREATOR).forEach(data -> ids.add(data.getAsString("id")));
                change.add(ids);
            }
            // The parcel is recycled only after all three lists have been read out of it.
            parcel.recycle();
            changes.add(change);
        }

        @Override
        public void onDataChangedLarge(String groupId, SharedMemory memory, int operation) {
        }
    };

    static IndexData row(String id, String title) {
        IndexData data = new IndexData();
        // A null id leaves the id field out entirely, which is what makes the insert below give
        // that row back as failed.
        if (id != null) {
            data.put("id", id);
        }
        data.put("title", title);
        return data;
    }

    static ISearchServiceCall startWithForms() throws Exception {
        ISearchServiceCall call = ProgramStart.start();
        // Declares the id and title fields for PKG at version 1; a return of 1 is the only result
        // accepted, and the later tests rely on these fields being in place.
        assertEquals(1, call.setIndexForm(PKG, 1, Arrays.asList(new IndexForm("id", "noAnalyzed", true, true, false),
                new IndexForm("title", "analyzed", false, true, true)), ProgramStart.CALLER));
        return call;
    }

    @Test
    public void listenerGetsInsertsUpdatesAndDeletesUntilUnregistered() throws Exception {
        ISearchServiceCall call = startWithForms();
        call.registerIndexChangeListener(GROUP, PKG, listener, ProgramStart.CALLER);
        // a row without its key fails, is given back and is not announced
        List<IndexData> failed = call.insert(GROUP, PKG, Arrays.asList(row("1", "alpha"), row("2", "beta"),
                row(null, "gamma")), ProgramStart.CALLER);
        assertEquals(1, failed.size());
        assertEquals("gamma", failed.get(0).getAsString("title"));
        // Only the two keyed rows are announced as inserted, and the rejected gamma row appears in
        // none of the three lists.
        assertEquals(Arrays.asList(Arrays.asList("1", "2"), List.of(), List.of()), changes.poll(5, TimeUnit.SECONDS));

        // update and delete return the rows that failed, so an empty result means every row was
        // applied; each call then yields one change with its id in the updated or the deleted
        // slot.
        assertEquals(0, call.update(GROUP, PKG, List.of(row("1", "alpha two")), ProgramStart.CALLER).size());
        assertEquals(Arrays.asList(List.of(), List.of("1"), List.of()), changes.poll(5, TimeUnit.SECONDS));
        assertEquals(0, call.delete(GROUP, PKG, List.of(row("2", "beta")), ProgramStart.CALLER).size());
        assertEquals(Arrays.asList(List.of(), List.of(), List.of("2")), changes.poll(5, TimeUnit.SECONDS));

        call.unRegisterIndexChangeListener(GROUP, PKG, listener, ProgramStart.CALLER);
        // Once unregistered, even a successful insert must leave the queue empty for the whole 500
        // ms wait.
        assertEquals(0, call.insert(GROUP, PKG, List.of(row("3", "delta")), ProgramStart.CALLER).size());
        assertNull(changes.poll(500, TimeUnit.MILLISECONDS));
    }

    /** A client's binder whose death the test brings about. */
    private static final class ClientToken extends Binder {
        /**
         * linkToDeath only keeps the recipient, so the test can call binderDied itself;
         * unlinkToDeath reports success without clearing it.
         */
        private DeathRecipient recipient;

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            this.recipient = recipient;
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            return true;
        }
    }

    @Test
    public void deadClientsSessionsEnd() throws Exception {
        ISearchServiceCall call = startWithForms();
        call.insert(GROUP, PKG, Collections.singletonList(row("1", "alpha")), ProgramStart.CALLER);
        ClientToken token = new ClientToken();
        call.registerClientDeathBinder(token, ProgramStart.CALLER);
        // while the client lives, its sessions on the index are one open session
        Binder first = (Binder) call.beginSearch(GROUP, PKG, ProgramStart.CALLER).asBinder();
        // While the client lives, a second beginSearch hands back the very same session binder.
        assertSame(first, call.beginSearch(GROUP, PKG, ProgramStart.CALLER).asBinder());

        // Calling the recorded recipient plays the client's death, after which beginSearch has to
        // produce a new session binder.
        token.recipient.binderDied();
        assertNotSame(first, call.beginSearch(GROUP, PKG, ProgramStart.CALLER).asBinder());
    }
}
