package unnamed;

import com.huawei.searchservice.R;

/**
 * Resource ids of the icons the file provider puts in suggest_icon_1, and of the server addresses
 * of the debug mode.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    /**
     * Drawable ids for the file kinds, with UNKNOWN for any other file.
     */
    public static final class IconType {
        public static final int WORD = R.drawable.ic_file_word;
        public static final int PPT = R.drawable.ic_file_ppt;
        public static final int EXCEL = R.drawable.ic_file_excel;
        public static final int PDF = R.drawable.ic_file_pdf;
        public static final int UNKNOWN = R.drawable.ic_file_unknown;

        private IconType() {
        }
    }

    public static final class StringIds {
        /**
         * These names keep the lower-case form of the string resources they point at.
         */
        public static final int debug_search_url = R.string.debug_search_url;
        public static final int debug_hianalytics_url = R.string.debug_hianalytics_url;

        private StringIds() {
        }
    }
}
