/*
 * Contract for a source-specific search. isAvailable says whether the source can be searched in a
 * context, and query returns the matches as a Cursor.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.huawei.nb.searchmanager.client.Attributes;

import java.util.List;

public interface SearchProvider {

    boolean isAvailable(Context context);

    /**
     * 查询文档并转换为cursor结构
     *
     * @return <code>Cursor</code>
     * @see Cursor
     */
    Cursor query(Context context, String query, String packageName, String[] queryFields, List<Attributes> attributes);
}
