package unnamed;

/**
 * The indexType of the preset IndexField and IndexMapping rows: each equals the ordinal of the
 * ServiceType whose document builder reads those rows.
 */
public final class IndexCategory {
    /**
     * These follow ServiceType ordinals. Reordering ServiceType changes them and breaks the match
     * with rows already stored under the old values.
     */
    public static final int GENERAL = ServiceType.NOTEPAD_SERVICE_TYPE.ordinal();
    public static final int CONTACT = ServiceType.MMS_SERVICE_TYPE.ordinal();
    public static final int NOTE = ServiceType.SMS_SERVICE_TYPE.ordinal();
    public static final int EMAIL = ServiceType.EMAIL_SERVICE_TYPE.ordinal();
    public static final int CALENDAR = ServiceType.CALENDAR_SERVICE_TYPE.ordinal();
    public static final int FILE = ServiceType.FILE_SERVICE_TYPE.ordinal();
    public static final int BUSINESS = ServiceType.INTENT_SERVICE_TYPE.ordinal();

    private IndexCategory() {
    }
}
