package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    private static final String CALLER = "com.huawei.search";

    private static void cleanData() throws Exception {
        FileUtils.deleteDirectory(new File("/data/data/com.huawei.searchservice"));
        FileUtils.deleteDirectory(new File("/data/user_de/0/com.huawei.searchservice"));
    }

    @Before
    public void setUp() throws Exception {
        cleanData();
    }

    @After
    public void tearDown() throws Exception {
        cleanData();
    }

    @Test
    public void startsAndServesAnIndexThroughTheAppBinder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                "com.huawei.searchservice", Process.myPid(), new String[] {CALLER});
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));

        RemoteSearchService remote = Robolectric.buildService(RemoteSearchService.class).create().get();
        Intent remoteIntent = new Intent().setClassName("com.huawei.searchservice", RemoteSearchService.class.getName());
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(remoteIntent, remoteIntent.getComponent(),
                remote.onBind(remoteIntent));
        SearchService service = Robolectric.buildService(SearchService.class).create().startCommand(0, 0).get();
        ISearchServiceCall call = ISearchServiceCall.Stub.asInterface(service.onBind(new Intent().setType("APP")));
        assertNotNull(call);
        Thread.sleep(3000);
        ShadowLooper.idleMainLooper();

        String pkg = "demo";
        List<IndexForm> forms = Arrays.asList(new IndexForm("id", "noAnalyzed", true, true, false),
                new IndexForm("title", "analyzed", false, true, true));
        assertEquals(1, call.setIndexForm(pkg, 1, forms, CALLER));
        IndexData row = new IndexData();
        row.put("id", "1");
        row.put("title", "hello search world");
        assertTrue(call.insert("defaultGroup", pkg, Collections.singletonList(row), CALLER).isEmpty());
        ISearchSession session = call.beginSearch("defaultGroup", pkg, CALLER);
        assertNotNull(session);
        List<IndexData> hits = session.search("{\"query\":{\"search\":[\"title\"]}}", 0, 10);
        assertEquals(1, hits.size());
        call.endSearch("defaultGroup", pkg, session, CALLER);
    }
}
