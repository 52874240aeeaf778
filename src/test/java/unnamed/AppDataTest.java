/*
 * Exercises each app searcher against provider tables seeded through the content resolver. A
 * searcher's index or sync call reads rows into its bank, and find() queries that bank through the
 * search provider factory, getting null when nothing matches. The calendar test covers indexing,
 * an update by sync, removal and syncing ids whose rows are gone. The second test covers email,
 * notes, SMS and MMS, including the notes format switch and the sender name lookup. The third runs
 * the package migrator with the index switch on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.SearchIndexSwitch;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;
import com.huawei.nb.searchmanager.testing.InstalledApps;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.provider.AppProviders;
import standin.provider.TableProvider;

/**
 * Other apps' rows, served by the stand-in providers, indexed into their bank, found through the
 * bank's search provider, synced and removed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private void install(String pkg, Map<String, TableProvider> providers) {
        InstalledApps.install(context, pkg, providers);
    }

    private static ContentValues values(Object... pairs) {
        return InstalledApps.values(pairs);
    }

    private Cursor find(String bank, String query) {
        // Only the three columns the tests read are requested; the result is null when the query
        // matches nothing.
        return SearchProviderFactory.createProvider(bank, null).query(context, bank, query,
                new String[] {"suggest_text_1", "suggest_text_2", "description"}, null);
    }

    @Before
    public void setUp() throws Exception {
        // a full build waits for an idle device: charging with the screen off
        IndexBuildController.getInstance(context).setCharging(true);
        IndexBuildController.getInstance(context).setScreenOn(false);
    }

    @Test
    public void calendarEventsAreIndexedFoundSyncedAndRemoved() {
        Map<String, TableProvider> calendar = AppProviders.calendar();
        install("com.android.providers.calendar", calendar);
        Uri events = Uri.parse("content://com.android.calendar/events");
        context.getContentResolver().insert(events, values("_id", 7, "mutators", "com.android.calendar",
                "title", "dentist appointment", "eventLocation", "clinic", "description", "yearly check",
                "dtstart", 1700000000000L, "dtend", 1700003600000L, "visible", 1));
        CalendarSearcher searcher = new CalendarSearcher();
        // The 1 is not a row count: the later sync of the two ids 8 and 9 also returns 1.
        assertEquals(1, searcher.index(context, null, 0));
        Cursor hits = find("calendar", "dentist");
        assertEquals(1, hits.getCount());
        hits.moveToFirst();
        // suggest_text_2 carries the event's location, "clinic", not its description.
        assertEquals("clinic", hits.getString(hits.getColumnIndex("suggest_text_2")));

        context.getContentResolver().update(events, values("title", "orthodontist visit"), "_id = 7", null);
        // Sync re-reads the listed id from the provider, so the new title replaces the old one:
        // "dentist" no longer matches and "orthodontist" does.
        assertEquals(1, searcher.sync(context, Collections.singletonList("7"), 0));
        assertNull(find("calendar", "dentist"));
        assertEquals(1, find("calendar", "orthodontist").getCount());

        // remove drops the id from the bank while the row stays in the provider.
        assertEquals(1, searcher.remove(Collections.singletonList("7"), 0));
        assertNull(find("calendar", "orthodontist"));

        // events deleted in the calendar leave the bank when their ids are synced together
        for (int id : new int[] {8, 9}) {
            context.getContentResolver().insert(events, values("_id", id, "mutators", "com.android.calendar",
                    "title", "team lunch", "dtstart", 1700000000000L, "dtend", 1700003600000L, "visible", 1));
        }
        // Ids not yet in the bank are added by sync, so sync also inserts.
        assertEquals(1, searcher.sync(context, Arrays.asList("8", "9"), 0));
        assertEquals(2, find("calendar", "lunch").getCount());
        context.getContentResolver().delete(events, "_id IN (8, 9)", null);
        // The same ids synced after their rows are deleted leave the bank, so sync also removes
        // rows the provider no longer has.
        assertEquals(1, searcher.sync(context, Arrays.asList("8", "9"), 0));
        assertNull(find("calendar", "lunch"));
    }

    @Test
    public void emailNotesAndMessagesAreIndexedFoundAndRemoved() {
        install("com.android.email", AppProviders.email());
        context.getContentResolver().insert(Uri.parse("content://com.android.email.provider/Message"),
                values("_id", 3, "displayName", "Bob", "subject", "quarterly invoice", "fromList", "bob@example.org",
                "toList", "me@example.org", "searchContent", "please pay", "timeStamp", 1700000000000L,
                "accountKey", 1, "mailboxKey", 2));
        EmailSearcher email = new EmailSearcher();
        assertEquals(1, email.index(context, null, 0));
        // For email the subject comes back in suggest_text_2.
        assertEquals("quarterly invoice", first(find("email", "invoice"), "suggest_text_2"));
        assertEquals(1, email.remove(Collections.singletonList("3"), 0));
        assertNull(find("email", "invoice"));

        install("com.huawei.notepad", AppProviders.notepad());
        context.getContentResolver().insert(Uri.parse("content://com.google.provider.NotePad/notes"),
                values("_id", 4, "title", "shopping list\nmilk and eggs", "modified", 1700000000000L,
                "has_attachment", 0, "prefix_uuid", "p"));
        NotesSearcher notes = new NotesSearcher();
        assertEquals(1, notes.index(context, null, 0));
        // the first line is the title; the body shows, its match marked, once the cloud allows it
        assertEquals("shopping list", first(find("notepad", "shopping"), "suggest_text_1"));
        // While "other.format.switch" is off, the body comes back as an empty string.
        assertEquals("", first(find("notepad", "milk"), "suggest_text_2"));
        ConfigCenter.loadConfigs().setConfig("other.format.switch", true);
        // With the config on, the matched word of the body is wrapped in em tags.
        assertEquals("<em>milk</em> and eggs", first(find("notepad", "milk"), "suggest_text_2"));
        assertEquals(1, notes.remove(Collections.singletonList("4"), 0));
        assertNull(find("notepad", "shopping"));

        Map<String, TableProvider> telephony = AppProviders.telephony();
        install("com.android.providers.telephony", telephony);
        install("com.android.providers.contacts", AppProviders.contacts());
        Uri words = Uri.parse("content://sms/words");
        // source_id points at the message's _id: 5 in the sms table here and 9 in the MMS pdu
        // table below. table_to_use differs between the two rows (1 and 2).
        context.getContentResolver().insert(words, values("_id", 1, "source_id", 5, "index_text", "lunch at noon",
                "table_to_use", 1));
        context.getContentResolver().insert(Uri.parse("content://sms/sms"), values("_id", 5, "address", "10086",
                "date", 1700000000000L, "thread_id", 1));
        // The rows are linked by id: the sms row's thread_id leads to a thread, whose
        // recipient_ids leads to a canonical address. The number of that address matches the
        // contact row.
        context.getContentResolver().insert(Uri.parse("content://sms/threads"), values("_id", 1, "recipient_ids", "1"));
        context.getContentResolver().insert(Uri.parse("content://sms/canonical_addresses"), values("_id", 1,
                "address", "10086"));
        context.getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"),
                values("_id", 1, "display_name", "Alice", "number", "10086"));
        SmsSearcher sms = new SmsSearcher();
        assertEquals(1, sms.index(context, null, 0));
        // the sender's name comes from the contacts
        assertEquals("Alice", first(find("message", "lunch"), "suggest_text_1"));
        context.getContentResolver().insert(words, values("_id", 2, "source_id", 9, "index_text", "photos from the trip",
                "table_to_use", 2));
        context.getContentResolver().insert(Uri.parse("content://mms/pdu"), values("_id", 9, "sub", "holiday",
                "date", 1700000000L, "thread_id", 1));
        MmsSearcher mms = new MmsSearcher();
        assertEquals(1, mms.index(context, null, 0));
        // MMS hits are read from the bank named by the telephony package, with the matched text in
        // suggest_text_3.
        assertEquals("photos from the trip", first(find("com.android.providers.telephony", "trip"), "suggest_text_3"));

        assertEquals(1, sms.remove(Collections.singletonList("5"), 0));
        assertNull(find("message", "lunch"));
        // The MMS row is also found under "message", and removing the SMS id leaves it in place.
        assertEquals(1, find("message", "trip").getCount());
        assertEquals(1, mms.remove(Collections.singletonList("9"), 0));
        assertNull(find("message", "trip"));
    }

    private static String first(Cursor cursor, String column) {
        // Requires exactly one hit before reading the column from the first row.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        return cursor.getString(cursor.getColumnIndex(column));
    }

    private static void switchOn() {
        // Stores an enabled index switch for user 0 directly through the database proxy before the
        // migration runs.
        SearchIndexSwitch indexSwitch = new SearchIndexSwitch();
        indexSwitch.setUserId(0);
        indexSwitch.setSwitchOn(true);
        DatabaseProxy.getInstance().insertAll(Collections.singletonList(indexSwitch), SearchIndexSwitch.class);
    }

    @Test
    public void migrationBuildsTheTempBankAndSwapsItIn() {
        install("com.android.providers.calendar", AppProviders.calendar());
        context.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"),
                values("_id", 8, "mutators", "com.android.calendar", "title", "team offsite", "dtstart", 1700000000000L,
                "dtend", 1700003600000L, "visible", 1));
        switchOn();
        // After migrate returns 1, the "calendar.temp" folder is gone and its event is searchable
        // under "calendar"; that is the swap.
        assertEquals(1, new PackageIndexMigrator(context).migrate(false, "calendar"));
        assertFalse(new File(DeviceDataRule.DATA, "files/" + FileUtils3.getPackageIndexPath("calendar.temp")).exists());
        assertEquals(1, find("calendar", "offsite").getCount());
    }
}
