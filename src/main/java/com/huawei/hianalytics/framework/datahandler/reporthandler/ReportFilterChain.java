/*
 * Keeps one shared, singly linked chain of report filters: initialize appends five filters in a
 * fixed order, addReportFilter links each to the tail through its a field, and doFilter hands a
 * request to the head.
 */
package com.huawei.hianalytics.framework.datahandler.reporthandler;

import com.huawei.hianalytics.framework.m;
import com.huawei.hianalytics.framework.n;
import com.huawei.hianalytics.framework.o;
import com.huawei.hianalytics.framework.p;
import com.huawei.hianalytics.framework.q;
import com.huawei.hianalytics.framework.s;

public class ReportFilterChain {
    public static ReportFilterChain instance;
    public q head = null;
    public q tail = null;

    public interface TriggerMode {
        String QUANTITY = "quantity";
        String TIMED = "timed";
    }

    /**
     * Creates the shared instance once, rechecking inside the class lock so two racing callers do
     * not both construct it.
     */
    public static ReportFilterChain getInstance() {
        if (instance == null) {
            synchronized (ReportFilterChain.class) {
                if (instance == null) {
                    instance = new ReportFilterChain();
                }
            }
        }
        return instance;
    }

    public void addReportFilter(q filter) {
        // Clearing a stops a reused filter from bringing its old successors into this chain.
        filter.a = null;
        q currentHead = this.head;
        if (currentHead == null) {
            this.head = filter;
            this.tail = filter;
            return;
        }
        this.tail.a = filter;
        this.tail = filter;
    }

    // When the head filter does not handle the request, it is passed on to the next filter in the chain.
    public void doFilter(String first, String second, String third) {
        q headFilter = this.head;
        // Only when b returns false does the request go on, and then through a on the second
        // filter rather than b.
        if (headFilter != null && !headFilter.b(first, second, third)) {
            q nextFilter = headFilter.a;
            if (nextFilter != null) {
                nextFilter.a(first, second, third);
            }
        }
    }

    public synchronized void initialize() {
        // A non-empty chain means the filters were already added, so repeat calls add no
        // duplicates.
        if (instance.head != null) {
            return;
        }
        instance.addReportFilter(new m());
        instance.addReportFilter(new p());
        instance.addReportFilter(new n());
        instance.addReportFilter(new o());
        instance.addReportFilter(new s());
    }
}
