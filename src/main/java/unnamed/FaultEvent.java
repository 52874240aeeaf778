package unnamed;

import com.huawei.android.util.IMonitorEx;

/**
 * Event for fault reporter
 */
public abstract class FaultEvent {
    private int eventId;

    /**
     * Subclasses give the event id; buildEventStream produces the stream that reportEvent sends.
     */
    protected FaultEvent(int eventId) {
        this.eventId = eventId;
    }

    /**
     * to event stream
     *
     * @return targeted event stream
     */
    public abstract IMonitorEx.EventStreamEx buildEventStream();
}
