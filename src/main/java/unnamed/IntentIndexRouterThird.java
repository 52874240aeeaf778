/*
 * Supplies gallery album rows to the intent builder. Each distinct bucket of the media store's
 * external images becomes one row, with the bucket id as _id and text1 and the bucket name as name
 * and text4.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Indexes the gallery albums, the buckets of the media store's images, into the intent bank
 * (business type 0).
 */
public class IntentIndexRouterThird extends IntentIndexRouter {
    private static final String[] ALBUM_COLUMNS = {
        MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    };

    public IntentIndexRouterThird() {
        super(IntentIndexRouterThird::queryAlbums);
    }

    private static Cursor queryAlbums(Context context, List<String> ids, int userId) {
        MatrixCursor rows = new MatrixCursor(COLUMNS);
        Set<String> seen = new HashSet<>();
        try (Cursor images = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ALBUM_COLUMNS, null, null, null)) {
            while (images != null && images.moveToNext()) {
                String bucketId = images.getString(0);
                // Images share buckets, so seen.add admits only the first image of each one. Null
                // bucket ids are skipped, and a non-null ids list filters by bucket id.
                if (bucketId != null && (ids == null || ids.contains(bucketId)) && seen.add(bucketId)) {
                    rows.addRow(new Object[]{bucketId, userId, images.getString(1), bucketId,
                        "reserved", "reserved", images.getString(1), "0"});
                }
            }
        }
        return rows;
    }
}
