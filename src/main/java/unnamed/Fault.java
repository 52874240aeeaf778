/*
 * Builds a monitor event stream from a fault: toEventStream opens a stream under a fixed event id,
 * writes the caller method name, a fixed package string and extraInfo, then copies the subclass's
 * params for keys 0 to 15. Subclasses fill params and summary in their constructors, and
 * FaultReporter reads the summary to drop repeats before sending the stream.
 */
package unnamed;

import android.util.SparseArray;

import com.huawei.android.util.IMonitorEx;

/**
 * A class for fault reporter
 **/
public abstract class Fault {
    private static String extraInfo = "";
    private static final short ERROR_PARAM_SZIE = 16;

    /**
     * Keys are read only from 0 up to ERROR_PARAM_SZIE minus one, so an entry at key 16 or above
     * is never sent.
     */
    protected SparseArray<String> params = new SparseArray<>();
    protected String summary;

    private SparseArray<String> getParams() {
        return params;
    }

    public String getSummary() {
        return summary;
    }

    public IMonitorEx.EventStreamEx toEventStream() {
        String packageName = "com.huawei.HwOPServer";
        IMonitorEx.EventStreamEx eventStream = IMonitorEx.openEventStream(901002012);
        if (eventStream != null) {
            eventStream.setParam(eventStream, (short) 2, getCallerMethodName());
            eventStream.setParam(eventStream, (short) 1, packageName);
            eventStream.setParam(eventStream, (short) 5, extraInfo);

            SparseArray<String> params = getParams();
            for (short i = 0; i < ERROR_PARAM_SZIE; i++) {
                if (params.get(i) != null) {
                    eventStream.setParam(eventStream, i, params.get(i));
                }
            }
        }
        return eventStream;
    }

    private String getCallerMethodName() {
        StackTraceElement[] laced = Thread.currentThread().getStackTrace();
        String methodName = "";
        if (laced == null) {
            return methodName;
        }
        for (StackTraceElement e : laced) {
            // Returns the first frame that is not native, not in Thread or Fault, and not one of
            // the listed method names. Frames of FaultReporter.report and RuntimeFault.report are
            // passed over by their name, not by their class.
            if (!e.isNativeMethod()
                    && !e.getClassName().equals(Thread.class.getName())
                    && !e.getClassName().equals(Fault.class.getName())
                    && !"k".equals(e.getMethodName())
                    && !"a".equals(e.getMethodName())
                    && !"report".equals(e.getMethodName())
                    && !"f".equals(e.getMethodName())) {
                methodName = e.getMethodName();
                return methodName;
            }
        }
        return methodName;
    }
}
