/*
 * Stand-in for the DNS keeper's request: the host to resolve, which the keeper, never
 * initialised, does not read.
 */
package com.huawei.hms.framework.network.restclient.dnkeeper;

public class RequestHost {
    public RequestHost(String domainName) {
    }
}
