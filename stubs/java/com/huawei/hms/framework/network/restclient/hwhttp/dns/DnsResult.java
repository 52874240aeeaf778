/*
 * Stand-in for the DNS keeper's answer: the addresses found for a host.
 */
package com.huawei.hms.framework.network.restclient.hwhttp.dns;

import java.util.ArrayList;
import java.util.List;

public class DnsResult {
    private final List<Address> addressList = new ArrayList<>();

    public List<Address> getAddressList() {
        return addressList;
    }

    /**
     * One address: its record type, time to live and value.
     */
    public static class Address {
        private final String type;
        private final long ttl;
        private final String value;

        public Address(String type, long ttl, String value) {
            this.type = type;
            this.ttl = ttl;
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public long getTtl() {
            return ttl;
        }

        public String getValue() {
            return value;
        }
    }
}
