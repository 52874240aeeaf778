/*
 * Stand-in for the vendor's device event monitor. The monitor daemon is not on these machines:
 * each event stream that is sent is kept, with its id and parameters, for a caller in this process
 * to read with getSentEvents.
 */
package com.huawei.android.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class IMonitorEx {
    private static final List<EventStreamEx> SENT_EVENTS = Collections.synchronizedList(new ArrayList<>());

    public static EventStreamEx openEventStream(int eventId) {
        return new EventStreamEx(eventId);
    }

    public static void setParam(EventStreamEx stream, short index, String value) {
        stream.params.put(index, value);
    }

    public static void setParam(EventStreamEx stream, short index, int value) {
        stream.params.put(index, value);
    }

    public static boolean sendEvent(EventStreamEx stream) {
        if (stream == null) {
            return false;
        }
        SENT_EVENTS.add(stream);
        return true;
    }

    public static void closeEventStream(EventStreamEx stream) {
    }

    public static List<EventStreamEx> getSentEvents() {
        synchronized (SENT_EVENTS) {
            return new ArrayList<>(SENT_EVENTS);
        }
    }

    /**
     * An event under way: its id and its parameters by index.
     */
    public static class EventStreamEx {
        private final int eventId;
        private final Map<Short, Object> params = new TreeMap<>();

        EventStreamEx(int eventId) {
            this.eventId = eventId;
        }

        public void setParam(EventStreamEx stream, short index, String value) {
            IMonitorEx.setParam(stream, index, value);
        }

        public void setParam(EventStreamEx stream, short index, int value) {
            IMonitorEx.setParam(stream, index, value);
        }

        public int getEventId() {
            return eventId;
        }

        public Map<Short, Object> getParams() {
            return params;
        }
    }
}
