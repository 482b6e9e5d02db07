/*
 * Checks three kinds of BibleApp start: a first run that copies the database, a later run that
 * reuses it, and a run that must rebuild the missing bless table before the database counts as
 * ready.
 */
package holy.bible.woman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.bible.data.BibleDbHelper;

import org.junit.Test;

import java.io.File;

public class BibleAppTest extends AppTestBase {

    @Test
    public void freshStartCopiesDatabaseAndCountsBooks() {
        assertTrue(new File(DB_PATH).isFile());
        assertTrue(BibleApp.databaseReady);
        // The copy sets isUpgraded and stores the book total, which is three here.
        assertTrue(prefs().getBoolean("isUpgraded", false));
        assertEquals(3, prefs().getInt("bookTotal", 0));
    }

    @Test
    public void upgradedStartIsReadyAtOnceWithoutCopying() throws Exception {
        // A bold mark that survives the restart shows the existing file was kept rather than
        // copied over.
        helper().openDatabase();
        helper().toggleBold("1");
        restart();
        assertTrue(BibleApp.databaseReady);
        helper().openDatabase();
        assertTrue(helper().isBold("1"));
    }

    @Test
    public void startWithoutBlessTableSeedsItFromAsset() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, 0);
        db.execSQL("DROP TABLE bless");
        db.close();
        prefs().edit().putBoolean("isUpgraded", false).commit();
        restart();
        // With isUpgraded cleared, readiness comes only later, once bless is seeded again with
        // three rows of five-element entries.
        assertFalse(BibleApp.databaseReady);
        awaitReady();
        BibleDbHelper helper = helper();
        helper.openDatabase();
        assertEquals(5, helper.getBlessing().size());
        SQLiteDatabase check = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, DatabaseUtils.queryNumEntries(check, "bless"));
        check.close();
    }
}
