/*
 * Plugs SearchClient into the client framework's builder: buildClient is the framework-facing
 * override and forwards its context, settings and both connection listeners unchanged to
 * createClient, which constructs the SearchClient.
 */
package unnamed;

import android.content.Context;

import com.huawei.hms.common.internal.AbstractClientBuilder;
import com.huawei.hms.common.internal.AnyClient;
import com.huawei.hms.common.internal.BaseHmsClient;
import com.huawei.hms.common.internal.ClientSettings;

public class SearchClientBuilder extends AbstractClientBuilder {
    @Override
    public AnyClient buildClient(Context context, ClientSettings settings,
                                 BaseHmsClient.OnConnectionFailedListener failedListener,
                                 BaseHmsClient.ConnectionCallbacks connectionCallbacks) {
        return createClient(context, settings, failedListener, connectionCallbacks);
    }

    /**
     * Public and typed as SearchClient, so callers can build one directly without casting the
     * AnyClient that buildClient returns.
     */
    public SearchClient createClient(Context context, ClientSettings settings,
                                     BaseHmsClient.OnConnectionFailedListener failedListener,
                                     BaseHmsClient.ConnectionCallbacks connectionCallbacks) {
        return new SearchClient(context, settings, failedListener, connectionCallbacks);
    }
}
