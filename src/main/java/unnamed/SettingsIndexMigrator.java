package unnamed;

/**
 * Indexes the settings list of IntentSettingsCursorProvider into the intent bank (business type 2).
 */
public class SettingsIndexMigrator extends IntentIndexRouter {
    public SettingsIndexMigrator() {
        // The provider given here decides which rows the router indexes.
        super(new IntentSettingsCursorProvider());
    }
}
