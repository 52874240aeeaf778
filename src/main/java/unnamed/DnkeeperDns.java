/*
 * Resolves hostnames for OkHttp, trying the system resolver first and falling back to DNKeeper.
 * Fallback results are kept only if they pass a record-type check, have a positive TTL and a
 * non-empty value. The survivors are then turned into InetAddress objects.
 */
package unnamed;

import android.text.TextUtils;

import com.huawei.hms.framework.network.restclient.dnkeeper.DNKeeperManager;
import com.huawei.hms.framework.network.restclient.dnkeeper.RequestHost;
import com.huawei.hms.framework.network.restclient.hwhttp.dns.DnsResult;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.Dns;

public class DnkeeperDns implements Dns {
    /**
     * Both a thrown UnknownHostException and an empty system result lead to the DNKeeper query; a
     * non-empty system list is returned unchanged.
     */
    @Override
    public List<InetAddress> lookup(String hostName) throws UnknownHostException {
        List<InetAddress> systemInetAddressList;
        try {
            systemInetAddressList = Dns.SYSTEM.lookup(hostName);
        } catch (UnknownHostException e) {
            return queryIps(hostName);
        }

        return CollectionUtils2.isEmpty(systemInetAddressList)
                ? queryIps(hostName)
                : systemInetAddressList;
    }

    // Used only when the system Dns resolution fails or returns no address.
    private List<InetAddress> queryIps(String hostName) throws UnknownHostException {
        // When DNKeeper is not initialized, the fallback yields an empty list rather than
        // throwing.
        if (!DNKeeperManager.getInstance().isInit()) {
            DSLog.et("DnkeeperDns", "requestIps DNKeeper is not init");
            return Collections.emptyList();
        }
        RequestHost requestHost = new RequestHost(hostName);
        // The filters run in order on each address, and an address that fails any of them is
        // dropped.
        List<DnsResult.Address> addressList =
                DNKeeperManager.getInstance()
                        .queryIpsSync(requestHost)
                        .getAddressList()
                        .stream()
                        .filter(DnkeeperDns::hasValidType)
                        .filter(DnkeeperDns::hasPositiveTtl)
                        .filter(DnkeeperDns::hasValue)
                        .collect(Collectors.toList());
        // An empty filtered list, for example when every entry has TTL 0, comes back as an empty
        // list.
        if (CollectionUtils2.isEmpty(addressList)) {
            return Collections.emptyList();
        }

        List<InetAddress> result = new ArrayList<>();
        for (DnsResult.Address addr : addressList) {
            // getByName can throw UnknownHostException, which propagates out of lookup.
            result.add(InetAddress.getByName(addr.getValue()));
        }
        return result;
    }

    private static boolean hasValidType(DnsResult.Address address) {
        // String.matches tests the whole type string, so only the exact types "A" and "AAA" pass.
        return address.getType().matches("A|AAA");
    }

    private static boolean hasPositiveTtl(DnsResult.Address address) {
        return address.getTtl() > 0;
    }

    private static boolean hasValue(DnsResult.Address address) {
        return !TextUtils.isEmpty(address.getValue());
    }
}
