/*
 * Serves telephony-provider searches. It runs the MMS document search through the inherited query
 * and formats the hits with MessageCursorSearch's cursor layout.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.List;

import org.apache.lucene.document.Document;

public class MmsCursorSearch extends SearchProviderBase {
    private MessageCursorSearch messageProvider;

    public MmsCursorSearch() {
        this.docStore = new MmsDocumentSearch();
        this.messageProvider = new MessageCursorSearch();
    }

    @Override
    public boolean isAvailable(Context context) {
        // The source is unavailable when SMS is restricted for the current user; the denial is
        // logged.
        if (!UserUtils.isSmsRestricted(context, UserUtils.getCurrentUserId())) {
            return true;
        } else {
            DSLog.et("MmsIndexSearchManager", "mms permission denied");
            return false;
        }
    }

    @Override
    public Cursor buildCursor(Context context, String query, String packageName, List<Document> docList) {
        return messageProvider.buildCursor(context, query, packageName, docList);
    }
}
