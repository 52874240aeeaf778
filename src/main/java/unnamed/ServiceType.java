/*
 * Kinds of indexed service; ordinals act as stored type keys (MMS is 1).
 */
package unnamed;

public enum ServiceType {
    NOTEPAD_SERVICE_TYPE,
    MMS_SERVICE_TYPE,
    SMS_SERVICE_TYPE,
    EMAIL_SERVICE_TYPE,
    CALENDAR_SERVICE_TYPE,
    FILE_SERVICE_TYPE,
    INTENT_SERVICE_TYPE
}
