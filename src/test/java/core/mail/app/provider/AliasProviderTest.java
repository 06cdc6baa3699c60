/*
 * Robolectric tests that reach the provider behind AliasStore's URIs through the application's
 * ContentResolver: one walks a battery alert row through insert, update, query and delete while
 * counting observer notifications, the other checks what a new database is seeded with.
 */
package core.mail.app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AliasProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private int count(Uri uri, String selection, String... args) {
        // No arguments become null rather than an empty array, so count(row, null) sends a query
        // with no selection arguments.
        try (Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void storesChangesAndDeletesRowsAndTellsObservers() {
        // A one-element array lets the anonymous observer increment a count the test reads later,
        // since captured locals must be effectively final.
        final int[] changes = {0};
        // Descendants are included, so notifications on a row's own URI reach this observer too,
        // not only those on the table URI.
        resolver.registerContentObserver(AliasStore.BATTERY_ALERTS_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        ContentValues values = new ContentValues();
        values.put("triggerLevel", 20);
        values.put("displayName", "Watch");
        Uri row = resolver.insert(AliasStore.BATTERY_ALERTS_URI, values);
        // The returned URI ends in the new row's _id, which the update's selection uses.
        String id = row.getLastPathSegment();

        values.put("triggerLevel", 15);
        assertEquals(1, resolver.update(AliasStore.BATTERY_ALERTS_URI, values, "_id=?", new String[]{id}));
        assertEquals(1, count(AliasStore.BATTERY_ALERTS_URI, "triggerLevel=?", "15"));
        assertEquals(1, count(row, null));

        assertEquals(1, resolver.delete(row, null, null));
        assertEquals(0, count(AliasStore.BATTERY_ALERTS_URI, null));
        assertEquals(3, changes[0]);
    }

    @Test
    public void newDatabaseHoldsTheDefaultData() {
        try (Cursor c = resolver.query(AliasStore.PROFILE_URI, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Default", c.getString(c.getColumnIndex("name")));
        }
        assertEquals(5, count(AliasStore.ALERTS_URI, "profile_id=? AND messageType=?", "1", "0"));
        assertTrue(count(AliasStore.VIBRATE_URI, "user_created=?", "0") > 0);
        assertEquals(1, count(core.mail.app.data.PopupFormats.CONTENT_URI, null));
    }
}
