package com.huawei.nb.searchmanager.client.schema;

/**
 * The kinds of index a client can ask for: its own fields (CUSTOM) or one of the built-in field
 * sets of the *Item classes.
 */
public enum IndexSchemaType {
    /**
     * Codes are unique and equal to each ordinal. A duplicate code would hide the later constant,
     * because the lookup returns the first match.
     */
    CUSTOM(0, "custom"),
    APP(1, "app"),
    COMMON(2, "common"),
    PHOTO(3, "photo"),
    PLACE(4, "place"),
    EVENT(5, "event"),
    NOTICE(6, "notice"),
    MUSIC(7, "music"),
    VIDEO(8, "video"),
    NOTEPAD(9, "notepad"),
    MESSAGE(10, "message"),
    EMAIL(11, "email"),
    CONTACT(12, "contact"),
    DOCUMENT(13, "document"),
    ACTION(14, "action");

    private final int schemaCode;
    private final String schemaType;

    IndexSchemaType(int schemaCode, String schemaType) {
        this.schemaCode = schemaCode;
        this.schemaType = schemaType;
    }

    public int getSchemaCode() {
        return schemaCode;
    }

    public String getSchemaType() {
        return schemaType;
    }

    /**
     * An unknown code gives CUSTOM.
     */
    public static IndexSchemaType getSchemaType(int schemaCode) {
        // A linear scan, for example code 11 gives EMAIL, while 15 or -1 gives CUSTOM.
        for (IndexSchemaType type : values()) {
            if (type.schemaCode == schemaCode) {
                return type;
            }
        }
        return CUSTOM;
    }
}
