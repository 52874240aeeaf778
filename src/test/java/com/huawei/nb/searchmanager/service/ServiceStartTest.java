/*
 * Starts the service and binds it twice: once as the client interface and once as the second
 * interface, with the intent type choosing which. It checks that the indexing switch reports
 * active after startup. It then defines a two-field form for package "demo", inserts one row, and
 * opens a search session. A query on the title field must return one hit before the session ends.
 * The println lines only report progress to the test output.
 */
package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.emuiclient.IEmuiSearchServiceCall;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.SearchSwitchManager;

/**
 * The program's start, as README gives it: both processes' services start, the APP and EMUI
 * binders are bound and initialize() completes; then an index goes through the APP binder.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    @Test
    public void startsBindsAndServesAnIndex() throws Exception {
        ISearchServiceCall call = ProgramStart.start();
        // onBind picks the binder by the intent's type, and asInterface wraps it so calls go
        // straight into this process.
        IEmuiSearchServiceCall emui = IEmuiSearchServiceCall.Stub.asInterface(
                ProgramStart.service.onBind(new Intent().setType("EMUI")));
        assertNotNull(call);
        assertNotNull(emui);
        // isIndexing() serves here as the sign that start-up initialization has finished.
        assertTrue("initialize() completed", SearchSwitchManager.getInstance().isIndexing());
        System.out.println("started: RemoteSearchService (process :remote), SearchService (initialize() done)");
        System.out.println("bound: APP -> " + ProgramStart.service.onBind(new Intent().setType("APP")).getClass().getName()
                + ", EMUI -> " + emui.getClass().getName());

        String pkg = "demo";
        // id gets the "noAnalyzed" option and title gets "analyzed"; the search below looks only
        // in title.
        List<IndexForm> forms = Arrays.asList(new IndexForm("id", "noAnalyzed", true, true, false),
                new IndexForm("title", "analyzed", false, true, true));
        assertEquals(1, call.setIndexForm(pkg, 1, forms, ProgramStart.CALLER));
        IndexData row = new IndexData();
        row.put("id", "1");
        row.put("title", "hello search world");
        assertTrue(call.insert("defaultGroup", pkg, Collections.singletonList(row), ProgramStart.CALLER).isEmpty());
        ISearchSession session = call.beginSearch("defaultGroup", pkg, ProgramStart.CALLER);
        // The query maps a term to the fields to look in: the term "search" in title, which "hello
        // search world" contains. The 0 and 10 bound the page of hits.
        List<IndexData> hits = session.search("{\"query\":{\"search\":[\"title\"]}}", 0, 10);
        assertEquals(1, hits.size());
        // endSearch gets the same group, package and session that beginSearch used.
        call.endSearch("defaultGroup", pkg, session, ProgramStart.CALLER);
        System.out.println("served: index \"demo\" written and searched through the APP binder");
    }
}
