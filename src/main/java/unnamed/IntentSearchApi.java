package unnamed;

import com.huawei.nb.searchmanager.client.SearchIntentItem;

import java.util.List;

/** The Intent search API interface */
public interface IntentSearchApi {
    /**
     * Get search item list of a certain business type.
     *
     * @param pkgName The pkgName
     * @param query The search query
     * @param keyArr The index fields to search in.
     * @param businessType Business type: -1 for any type, otherwise 0, 1 or 2
     * @return The searched result, or {@code null} if nothing was found.
     */
    List<SearchIntentItem> searchIntents(
            String pkgName, String query, String[] keyArr, String businessType);
}
