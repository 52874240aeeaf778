/*
 * Stand-in for the DNS keeper, a resolver the mobile services run beside the system's. It is
 * never set up here, so its callers keep to the system resolver; a query answers no address.
 */
package com.huawei.hms.framework.network.restclient.dnkeeper;

import com.huawei.hms.framework.network.restclient.hwhttp.dns.DnsResult;

public class DNKeeperManager {
    private static final DNKeeperManager INSTANCE = new DNKeeperManager();

    public static DNKeeperManager getInstance() {
        return INSTANCE;
    }

    public boolean isInit() {
        return false;
    }

    public DnsResult queryIpsSync(RequestHost requestHost) {
        return new DnsResult();
    }
}
