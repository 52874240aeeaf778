/*
 * Stand-in for the vision SDK's runtime exception with an error code.
 */
package com.huawei.hiai.common;

public class AIRuntimeException extends RuntimeException {
    public AIRuntimeException(int errorCode) {
        super("AI runtime error " + errorCode);
    }
}
