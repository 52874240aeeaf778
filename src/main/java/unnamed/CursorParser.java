package unnamed;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

/**
 * parse cursor data from DB table
 * can used in MMS/SMS index
 */
public interface CursorParser {

    /**
     * Returns rows for the keys, or null; null keys mean no key filter.
     */
    Cursor query(Context ctx, List<String> keys, int userId);
}
