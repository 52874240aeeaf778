package unnamed;

import com.huawei.searchservice.R;

/**
 * Resource ids of the strings the search providers show.
 */
public final class ID {
    /**
     * Holds constants only, so it is never instantiated.
     */
    private ID() {
    }

    public static final class StringIds {
        public static final int defaultTitle = R.string.default_title;

        private StringIds() {
        }
    }
}
