/*
 * Reads notes, and the attachment details of notes, for one user from the notes content provider.
 * Both queries follow the same steps: build a URI with the user prefix, turn the keys into an IN
 * filter, check the provider's package with isSystemProvider using the URI without the prefix,
 * then run queryProvider.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class NotesParser extends ContentProviderParser {
    private static final String[] NOTE_COLUMNS = {
            "_id",
            "title",
            "modified",
            "first_attach_name",
            "has_attachment",
            "prefix_uuid",
            "data_uuid"};

    private static final String[] ATTACHMENT_COLUMNS = {
            "attachment_details"};

    /**
     * query note pad with given keys from specific user's database
     */
    @Override
    public Cursor query(Context ctx, List<String> keys, int userId) {
        // For userId 0 the authority becomes 0@ followed by the provider name, which addresses
        // that user's data; null keys give a null selection and every note.
        Uri uri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
                + userId + "@com.google.provider.NotePad/notes");
        String selection = keys != null ?
                "_id IN (?)".replace("?", DbUtils.joinWithComma(keys))
                : null;
        Uri notesUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
                + "@com.google.provider.NotePad/notes".replace("@", ""));
        if (!isSystemProvider(notesUri, ctx)) {
            return null;
        }
        return queryProvider(ctx, uri, NOTE_COLUMNS, selection);
    }

    /**
     * query attachments with given keys from specific user's database
     *
     * @param keys are the UUIDs of notes
     */
    public Cursor queryAttachments(Context ctx, List<String> keys, int userId) {
        Uri uri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
                + userId + "@com.google.provider.NotePad/attachment_table");
        // Keys go through quoteAndJoin rather than the joinWithComma used for _id keys, and the
        // extra clause keeps only rows whose attachment_type is 0; null keys drop both clauses and
        // return attachment rows of every type.
        String selection = keys != null ? "note_uuid IN (?)".replace("?", DbUtils.quoteAndJoin(keys))
                + " AND attachment_type = 0" : null;
        Uri attachUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
                + "@com.google.provider.NotePad/attachment_table".replace("@", ""));
        if (!isSystemProvider(attachUri, ctx)) {
            return null;
        }
        return queryProvider(ctx, uri, ATTACHMENT_COLUMNS, selection);
    }
}
