/*
 * Stand-ins for the providers of the apps whose data the service indexes, with the tables and
 * joins their queries name: the telephony provider (authorities sms, mms, mms-sms), calendar,
 * email, notepad and contacts with the yellow pages. Each map goes from authority to provider.
 */
package standin.provider;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public final class AppProviders {
    private static final String THREAD_JOIN = " LEFT JOIN threads ON threads._id = %s.thread_id"
            + " LEFT JOIN canonical_addresses ON canonical_addresses._id = threads.recipient_ids";

    private AppProviders() {
    }

    private static SQLiteDatabase create(String... tables) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        for (String table : tables) {
            db.execSQL("CREATE TABLE " + table);
        }
        return db;
    }

    private static Map<String, String> sources(String... pathAndSource) {
        Map<String, String> sources = new HashMap<>();
        for (int i = 0; i < pathAndSource.length; i += 2) {
            sources.put(pathAndSource[i], pathAndSource[i + 1]);
        }
        return sources;
    }

    public static Map<String, TableProvider> telephony() {
        // The sms table here has only these four columns, while Android's telephony provider also
        // keeps body, type and read for each message.
        SQLiteDatabase db = create(
                "words (_id INTEGER PRIMARY KEY, source_id INTEGER, index_text TEXT, table_to_use INTEGER)",
                "sms (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, thread_id INTEGER)",
                "fav_sms (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER)",
                "pdu (_id INTEGER PRIMARY KEY, sub TEXT, date INTEGER, thread_id INTEGER)",
                "threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)",
                "canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
        Map<String, TableProvider> providers = new HashMap<>();
        providers.put("sms", new TableProvider(db, sources("global", "words"
                + " LEFT JOIN sms ON sms._id = words.source_id LEFT JOIN fav_sms ON fav_sms._id = words.source_id"
                + String.format(THREAD_JOIN, "sms"))));
        providers.put("mms", new TableProvider(db, sources(
                "global", "words JOIN pdu ON pdu._id = words.source_id" + String.format(THREAD_JOIN, "pdu"),
                "global_pdu", "pdu" + String.format(THREAD_JOIN, "pdu"))));
        providers.put("mms-sms", new TableProvider(db, sources("canonical-addresses", "canonical_addresses")));
        return providers;
    }

    public static Map<String, TableProvider> calendar() {
        SQLiteDatabase db = create("events (_id INTEGER PRIMARY KEY, mutators TEXT, title TEXT,"
                + " eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, visible INTEGER,"
                + " duration TEXT)");
        Map<String, TableProvider> providers = new HashMap<>();
        providers.put("com.android.calendar", new TableProvider(db, sources("events", "events")));
        return providers;
    }

    public static Map<String, TableProvider> email() {
        SQLiteDatabase db = create("Message (_id INTEGER PRIMARY KEY, displayName TEXT, subject TEXT,"
                + " fromList TEXT, toList TEXT, ccList TEXT, bccList TEXT, searchContent TEXT, timeStamp INTEGER,"
                + " accountKey INTEGER, mailboxKey INTEGER)");
        Map<String, TableProvider> providers = new HashMap<>();
        providers.put("com.android.email.provider", new TableProvider(db, sources("fullTextSearch", "Message")));
        return providers;
    }

    public static Map<String, TableProvider> notepad() {
        SQLiteDatabase db = create("notes (_id INTEGER PRIMARY KEY, title TEXT, modified INTEGER,"
                + " first_attach_name TEXT, has_attachment INTEGER, prefix_uuid TEXT, data_uuid TEXT)",
                "attachment_table (_id INTEGER PRIMARY KEY, note_uuid TEXT, attachment_type INTEGER,"
                + " attachment_details TEXT)");
        Map<String, TableProvider> providers = new HashMap<>();
        providers.put("com.google.provider.NotePad", new TableProvider(db,
                sources("notes", "notes", "attachment_table", "attachment_table")));
        return providers;
    }

    public static Map<String, TableProvider> contacts() {
        SQLiteDatabase db = create("contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT,"
                + " photo_thumb_uri TEXT, number TEXT)",
                "yellow_page_data (_ID INTEGER PRIMARY KEY, photouri TEXT, name TEXT, number TEXT, ypid TEXT)");
        Map<String, TableProvider> providers = new HashMap<>();
        // phone_lookup returns only contacts whose number equals the last path segment exactly,
        // unlike Android's contacts provider, whose PhoneLookup compares phone numbers loosely so
        // that differently formatted numbers still match.
        providers.put("com.android.contacts", new TableProvider(db, sources("contacts", "contacts",
                "phone_lookup", "(SELECT * FROM contacts WHERE number = ?)")));
        providers.put("com.android.contacts.app", new TableProvider(db, sources("yellow_page_data",
                "yellow_page_data")));
        return providers;
    }
}
