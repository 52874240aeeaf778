/*
 * Stand-in for the DNS keeper's request: the host to resolve.
 */
package com.huawei.hms.framework.network.restclient.dnkeeper;

public class RequestHost {
    private final String domainName;

    public RequestHost(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainName() {
        return domainName;
    }
}
