/*
 * Settings for loading sample documents per field in grouped search. Loading is off by default,
 * with a default quota of 2 documents, where -1 means no cap.
 */
package unnamed;

public class SearchOptions {
    private boolean enabled = false;

    private int limit = 2;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
