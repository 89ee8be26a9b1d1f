/*
 * Exercises DataProvider through the application's ContentResolver. Sugar rows for user 10001 are
 * inserted, read back ordered by id, updated and deleted by row URI and by selection, while an
 * observer on the table URI collects change notifications. Message2 inserts are checked to keep
 * one row per type and user, with the newer content winning, and to leave one matching
 * MessageNotify row.
 */
package cn.valrara.tangbang.common.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The local store: DataProvider through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insertSugar(String id, String value) {
        ContentValues cv = new ContentValues();
        cv.put(ProviderContract.Sugar.id, id);
        cv.put(ProviderContract.Sugar.userId, "10001");
        cv.put(ProviderContract.Sugar.value, value);
        cv.put(ProviderContract.Sugar.inspectAt, "2026-12-17 08:00:00");
        // insert returns the new row's URI, which the test later uses for row-level update and
        // delete.
        return cr.insert(ProviderContract.Sugar.contentUri, cv);
    }

    private List<String> sugarValues() {
        List<String> values = new ArrayList<String>();
        // Ordered by id, so "s1" lists before "s2" and the value lists compare in a fixed order.
        Cursor c = cr.query(ProviderContract.Sugar.contentUri, null, ProviderContract.Sugar.userId + "=?",
                new String[]{"10001"}, ProviderContract.Sugar.id);
        while (c.moveToNext()) values.add(c.getString(c.getColumnIndex(ProviderContract.Sugar.value)));
        c.close();
        return values;
    }

    @Test
    public void insertQueryUpdateDelete() {
        final List<Uri> changes = new ArrayList<Uri>();
        // With notifyForDescendants set to true, changes to row URIs under the table are reported
        // as well.
        cr.registerContentObserver(ProviderContract.Sugar.contentUri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        Uri first = insertSugar("s1", "5.6");
        insertSugar("s2", "7.2");
        assertNotNull(first);
        // A row URI is the table URI followed by "/" and the row's part.
        assertTrue(first.toString().startsWith(ProviderContract.Sugar.contentUri + "/"));
        assertEquals("[5.6, 7.2]", sugarValues().toString());

        // one row by its row URI, then rows by selection
        ContentValues cv = new ContentValues();
        cv.put(ProviderContract.Sugar.value, "6.1");
        // Updating through a row URI changes only that row and reports a count of 1.
        assertEquals(1, cr.update(first, cv, null, null));
        assertEquals("[6.1, 7.2]", sugarValues().toString());
        cv.put(ProviderContract.Sugar.value, "8.0");
        assertEquals(1, cr.update(ProviderContract.Sugar.contentUri, cv, ProviderContract.Sugar.id + "=?", new String[]{"s2"}));
        assertEquals("[6.1, 8.0]", sugarValues().toString());
        // The table URI itself was among the notifications, from the update made by selection.
        assertTrue(changes.contains(ProviderContract.Sugar.contentUri));

        assertEquals(1, cr.delete(first, null, null));
        assertEquals("[8.0]", sugarValues().toString());
        // After "s1" is deleted, one row is left for the user, so deleting by user removes exactly
        // 1.
        assertEquals(1, cr.delete(ProviderContract.Sugar.contentUri, ProviderContract.Sugar.userId + "=?", new String[]{"10001"}));
        assertEquals("[]", sugarValues().toString());
        // Deleting again finds no rows and returns 0 instead of failing.
        assertEquals(0, cr.delete(ProviderContract.Sugar.contentUri, ProviderContract.Sugar.userId + "=?", new String[]{"10001"}));
    }

    private int count(Uri uri, String selection, String... args) {
        Cursor c = cr.query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The chat list keeps one message row per type and user: a newer message replaces the older one. */
    @Test
    public void messageRowIsReplacedByTheNewerOfItsType() {
        for (String text : new String[]{"你好", "在吗"}) {
            ContentValues cv = new ContentValues();
            cv.put("type", 1);
            // The id is the other party, 10002; together with type and userId it decides which row
            // a new message replaces.
            cv.put("id", "10002");
            cv.put("userId", "10001");
            cv.put("nickname", "糖友小李");
            cv.put("content", text);
            cv.put("new", 1);
            cr.insert(ProviderContract.Message2.contentUri, cv);
        }
        Cursor c = cr.query(ProviderContract.Message2.contentUri, null, "userId=?", new String[]{"10001"}, null);
        // Two inserts of the same type for the same user leave a single row.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("在吗", c.getString(c.getColumnIndex("content")));
        c.close();
        // The same insert also kept exactly one MessageNotify row of type 1 for the user.
        assertEquals(1, count(ProviderContract.MessageNotify.contentUri, "userId=? AND type=1", "10001"));
    }
}
