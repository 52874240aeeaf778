/*
 * Drives the searchable entity calls of the client interface. Two entities are stored, one is read
 * back and compared by its JSON form, and the list must contain both package names. It then checks
 * three refusals: an unregistered package reads as null, an empty entity returns the illegal
 * argument code, and a caller other than ProgramStart.CALLER gets an empty list.
 */
package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.client.exception.SearchResult;
import com.huawei.nb.searchmanager.client.model.SearchableEntity;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The apps that offer their content to search register as searchable entities.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchableEntityTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private static SearchableEntity entity(String pkg, String name) {
        // All fields but package and name are built from them. For example, "com.example.notes"
        // and "Notes" give icon "/icons/Notes.png" and action "com.example.notes.SEARCH".
        return new SearchableEntity(pkg, name, "/icons/" + name + ".png", pkg + ".SEARCH", pkg + ".SearchActivity",
                true, 29, "1.0");
    }

    @Test
    public void entitiesAreSavedReadAndListed() throws Exception {
        ISearchServiceCall call = ProgramStart.start();
        SearchableEntity notes = entity("com.example.notes", "Notes");
        assertEquals(SearchResult.SUCCESS.getRetCode(), call.setSearchableEntity(notes, ProgramStart.CALLER));
        assertEquals(SearchResult.SUCCESS.getRetCode(),
                call.setSearchableEntity(entity("com.example.books", "Books"), ProgramStart.CALLER));
        // Comparing JSON strings checks every serialized field, not object identity.
        assertEquals(notes.toJsonObj().toString(),
                call.getSearchableEntity("com.example.notes", ProgramStart.CALLER).toJsonObj().toString());
        List<String> listed = new ArrayList<>();
        call.getSearchableEntityList(ProgramStart.CALLER).forEach(entity -> listed.add(entity.getPackageName()));
        // containsAll lets the list hold other entries too, and the message prints the actual
        // packages on failure.
        assertTrue(listed.toString(), listed.containsAll(List.of("com.example.notes", "com.example.books")));

        // an app that never registered has no entity, and only the search apps see the list
        assertNull(call.getSearchableEntity("com.example.unknown", ProgramStart.CALLER));
        assertEquals(SearchResult.ILLEGAL_ARGUMENT.getRetCode(),
                call.setSearchableEntity(new SearchableEntity(), ProgramStart.CALLER));
        assertTrue(call.getSearchableEntityList("com.example.notes").isEmpty());
    }
}
