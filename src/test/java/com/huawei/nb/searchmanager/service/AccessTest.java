/*
 * Runs one service instance through the search switch and per-index authority. Calls report
 * disabled until the switch is on, and a package reaches an index only after a grant for that
 * index name. Packages not running in the caller's process are refused. Switching off is
 * asynchronous, so the last check polls.
 */
package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.client.exception.SearchResult;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user's search switch, the authority the search apps give other callers, and the checks
 * every caller goes through.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    private static final String EINK = "com.huawei.hwsearch.eink";

    private static final String OTHER = "com.example.reader";

    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    /**
     * A single key form, which is enough to set an index form once the caller holds authority.
     */
    private static final List<IndexForm> FORMS = List.of(new IndexForm("id", "noAnalyzed", true, true, false));

    @Test
    public void switchAndAuthorityGateTheCallers() throws Exception {
        ISearchServiceCall call = ProgramStart.start(EINK, OTHER);
        // isEnable reports false until ProgramStart.switchOn is called.
        assertFalse(call.isEnable(0, "memo"));
        ProgramStart.switchOn(call);
        assertTrue(call.isEnable(0, "memo"));

        // another app reaches an index only with the authority a search app gives it
        assertEquals(-6, call.getIndexFormVersion("memo", OTHER));
        // OTHER cannot grant itself, and EINK, before any grant, is denied both reading its
        // authority and setting a form.
        assertEquals(SearchResult.PERMISSION_DENIED.getRetCode(), call.setAccessable("memo", true, OTHER));
        assertEquals(SearchResult.PERMISSION_DENIED.getRetCode(), call.getAccessable("memo", EINK));
        assertEquals(SearchResult.PERMISSION_DENIED.getRetCode(), call.setIndexForm("memo", 1, FORMS, EINK));
        // Granting memo to EINK lets it set version 1 and read it back; revoking below removes
        // both.
        assertEquals(SearchResult.SUCCESS.getRetCode(), call.setAccessable("memo", true, EINK));
        assertEquals(SearchResult.PERMISSION_GRANTED.getRetCode(), call.getAccessable("memo", EINK));
        assertEquals(1, call.setIndexForm("memo", 1, FORMS, EINK));
        assertEquals(1, call.getIndexFormVersion("memo", EINK));
        // the authority is for that index only
        assertEquals(-6, call.getIndexFormVersion("diary", EINK));
        assertEquals(SearchResult.SUCCESS.getRetCode(), call.setAccessable("memo", false, EINK));
        assertEquals(SearchResult.PERMISSION_DENIED.getRetCode(), call.getAccessable("memo", EINK));
        assertEquals(-6, call.getIndexFormVersion("memo", EINK));
        // An empty index name fails as an illegal argument instead of a permission result.
        assertEquals(SearchResult.ILLEGAL_ARGUMENT.getRetCode(), call.setAccessable("", true, EINK));

        // a caller that names a package not running in its process is refused
        assertEquals(-6, call.getIndexFormVersion("memo", "com.example.absent"));
        assertEquals(SearchResult.PERMISSION_DENIED.getRetCode(),
                call.setIndexForm("memo", 1, FORMS, "com.example.absent"));

        call.setSearchSwitch(ProgramStart.CALLER, false, ProgramStart.CALLER);
        // The switch-off lands asynchronously, so this polls up to 100 times at 50 ms, about five
        // seconds, before the final check.
        for (int i = 0; i < 100 && call.isEnable(0, "memo"); i++) {
            Thread.sleep(50);
        }
        assertFalse(call.isEnable(0, "memo"));
    }
}
