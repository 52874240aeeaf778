package unnamed;

import android.content.Context;
import android.database.Cursor;

import org.apache.lucene.document.Document;

/**
 * An index writer that turns the rows an app's provider gives into documents.
 */
public abstract class DocumentBuilder extends LuceneIndexManager {
    /**
     * Builds one document from the cursor's current row for the given user.
     */
    public abstract Document buildDocument(Cursor cursor, int userId, CursorParser parser, Context context);
}
