/*
 * Maps a provider name to a new SearchProvider on each call. A null or empty name gives null, and
 * unknown names fall back to PublicIndexSearchManager.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.TextUtils;

public final class SearchProviderFactory {

    public static SearchProvider createProvider(String provider, String own) {
        if (TextUtils.isEmpty(provider)) {
            return null;
        }
        switch (provider) {
            case "message":
                return (new MessageCursorSearch());
            case "com.android.providers.telephony":
                return (new MmsCursorSearch());
            case "email":
                return (new EmailCursorSearch());
            case "calendar":
                return (new CalendarIndexSearch());
            case "notepad":
                return (new NotepadIndexSearchManager());
            case "file":
                // Only the file provider uses own, passing it as the source name.
                return (new FileCursorSearch(own));
            default:
                return (new PublicIndexSearchManager());
        }
    }
}
