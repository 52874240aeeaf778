package unnamed;

import android.content.Context;

import java.util.List;

/**
 * Index operations of one data source.
 *
 */
public interface IndexManagerApi {
    /**
     * insert index
     *
     * @param parser the cursor parser.
     * @param context the context
     * @param queryIds the query ids.
     * @param userId the user Id.
     * @param isMigrationComplete isMigrationComplete
     * @param isFirstTime isFirstTime
     * @return the result code
     */
    int insertIndex(CursorParser parser, Context context, List<String> queryIds, int userId,
        boolean isMigrationComplete, boolean isFirstTime);

    /**
     * delete index
     *
     * @param deleteIds the query ids.
     * @param userId the user Id.
     * @return the result code
     */
    int deleteIndex(List<String> deleteIds, int userId);

    /**
     * update index
     *
     * @param parser the cursor parser.
     * @param context the context
     * @param queryIds the query ids.
     * @param userId the user Id.
     * @return the result code
     */
    int updateIndex(CursorParser parser, Context context, List<String> queryIds, int userId);
}
