/*
 * Common entry point for handlers of storage broadcast events.
 */
package unnamed;

import android.content.Intent;

public interface StorageEventProcessor {
    void process(Intent intent, long eventTime);
}
