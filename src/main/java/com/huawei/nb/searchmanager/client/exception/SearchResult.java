package com.huawei.nb.searchmanager.client.exception;

/**
 * Result codes of the service's calls. SUCCESS is 0 and failures are negative, so a call that
 * answers with a size or a code can tell them apart and codes of several steps can be summed.
 */
public enum SearchResult {
    SUCCESS(0, "success"),
    /**
     * This is the only positive code, so a sign test does not count it as a failure.
     */
    PERMISSION_GRANTED(1, "permission granted"),
    FAIL(-1, "fail"),
    ILLEGAL_ARGUMENT(-2, "illegal argument"),
    PERMISSION_DENIED(-3, "permission denied"),
    INNER_ERROR(-4, "inner error"),
    OUT_OF_MEMORY(-5, "out of memory"),
    DB_EXCEPTION(-6, "database exception"),
    FILE_RW_EXCEPTION(-7, "file read or write exception"),
    ALL_INDEX_UNCOMPATI_ERROR(-8, "text and multimedia index incompatible"),
    TEXT_INDEX_UNCOMPATI_ERROR(-9, "text index incompatible"),
    POSSION_INDEX_UNCOMPATI_ERROR(-10, "multimedia index incompatible");

    private final int retCode;
    private final String retMsg;

    SearchResult(int retCode, String retMsg) {
        this.retCode = retCode;
        this.retMsg = retMsg;
    }

    public int getRetCode() {
        return retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    /**
     * An unknown code gives FAIL.
     */
    public static SearchResult getSearchResult(int retCode) {
        // The codes are distinct, so at most one entry matches; for example, -3 gives
        // PERMISSION_DENIED and -11 gives FAIL.
        for (SearchResult result : values()) {
            if (result.retCode == retCode) {
                return result;
            }
        }
        return FAIL;
    }
}
