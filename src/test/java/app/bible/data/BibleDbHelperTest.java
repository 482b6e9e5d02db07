/*
 * Exercises BibleDbHelper against the sample database that BibleApp copies at start, which holds
 * three books. open() makes one openDatabase call, so each test begins with an open count of one.
 * AppTestBase deletes the file after each test, so no test sees another's changes. Some tests use
 * a second SQLiteDatabase connection, either to read state the helper doesn't return or to drop a
 * table.
 */
package app.bible.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import holy.bible.woman.AppTestBase;

import org.junit.Before;
import org.junit.Test;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BibleDbHelperTest extends AppTestBase {
    private BibleDbHelper helper;

    @Before
    public void open() {
        helper = helper();
        helper.openDatabase();
    }

    /**
     * Gathers each row's _id in order and closes the cursor. moveToPosition returns false past the
     * last row, which ends the loop, so an empty cursor gives an empty array.
     */
    private static int[] ids(Cursor cursor) {
        int[] ids = new int[cursor.getCount()];
        for (int i = 0; cursor.moveToPosition(i); i++) {
            ids[i] = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void openAndCloseNestByCount() {
        // A separate read-only connection shows the file uses write-ahead logging.
        SQLiteDatabase reader = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals("wal", DatabaseUtils.stringForQuery(reader, "PRAGMA journal_mode", null));
        reader.close();
        // This second open raises the count to two, so the first close leaves the database open
        // and only the second shuts it. close() then shuts it outright after a reopen.
        helper.openDatabase();
        helper.closeDatabase();
        assertTrue(helper.isDatabaseOpen());
        helper.closeDatabase();
        assertFalse(helper.isDatabaseOpen());
        helper.openDatabase();
        assertTrue(helper.isDatabaseOpen());
        helper.close();
        assertFalse(helper.isDatabaseOpen());
    }

    @Test
    public void booksMapNumbersToIdsAndNames() {
        // Book numbers and row ids differ: number 20 is Exodus with id 2, and id 3 is Ruth with
        // number 80. Each name lookup also stores the name in the preferences.
        assertEquals("Exodus", helper.getBookName(20));
        assertEquals("Exodus", prefs().getString("edecidesJudgme_20", null));
        assertEquals("Ruth", helper.getBookNameById(3));
        assertEquals("Ruth", prefs().getString("hsolomAcmzg_3", null));
        assertEquals(2, helper.getBookId(20));
        assertEquals(80, helper.getBookNumber(3));
        assertEquals(3, helper.getBookCount());
        assertArrayEquals(new int[]{1, 2}, ids(helper.getBooks(1, 2)));
    }

    @Test
    public void chaptersAreCountedOncePerChapter() {
        // Book 1 has two chapters, and getChapters returns one row for each chapter.
        assertEquals(2, helper.getChapterCount(1));
        assertEquals(2, ids(helper.getChapters(1)).length);
        assertEquals(1, helper.getChapterCount(2));
    }

    @Test
    public void readingGivesChapterVerseAndVerseByNumber() {
        Cursor verses = helper.getVerses(1, 2);
        assertEquals(2, verses.getCount());
        verses.moveToFirst();
        assertEquals("Thus the heavens and the earth were finished, and all the host of them.",
                verses.getString(verses.getColumnIndexOrThrow("texto")));
        verses.close();
        // getVerse takes a row id, while getVerseCursor takes book number 80, chapter 1 and verse
        // 16, which here is row 8.
        assertArrayEquals(new int[]{3}, ids(helper.getVerse(3)));
        assertArrayEquals(new int[]{8}, ids(helper.getVerseCursor(80, 1, 16)));
    }

    @Test
    public void subheadingAndCommentaryOrNull() {
        assertEquals("The Creation", helper.getSubheading(10, 1, 1));
        // A verse without a subheading or commentary gives null, and getCommentary still gives
        // null rather than throwing once comentarios is dropped.
        assertNull(helper.getSubheading(10, 1, 2));
        assertEquals("God is the maker of all things.", helper.getCommentary(10, 1, 1));
        assertNull(helper.getCommentary(10, 1, 2));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, 0);
        db.execSQL("DROP TABLE comentarios");
        db.close();
        assertNull(helper.getCommentary(10, 1, 1));
    }

    @Test
    public void noteIsAddedUpdatedListedAndDeleted() throws Exception {
        // A second insert for the same verse leaves a single note with the newer text. getNote
        // joins its text, stored date and id with "|".
        helper.insertNote(20, 1, 2, "first");
        helper.insertNote(20, 1, 2, "second");
        int id = helper.findNoteId(20, 1, 2);
        String[] note = helper.getNote(20, 1, 2).split("\\|");
        assertEquals("second", note[0]);
        assertEquals(String.valueOf(id), note[2]);

        Cursor notes = helper.getNotesCursor();
        assertEquals(1, notes.getCount());
        notes.moveToFirst();
        assertEquals(7, notes.getInt(notes.getColumnIndexOrThrow("_id")));
        assertEquals("second", notes.getString(notes.getColumnIndexOrThrow("notas")));
        // The listing shows the stored date in the locale's medium format, inside parentheses.
        String day = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(note[1]));
        assertEquals("(" + day + ")", notes.getString(notes.getColumnIndexOrThrow("date")));
        notes.close();

        helper.deleteNote(id);
        assertNull(helper.getNote(20, 1, 2));
        assertEquals(0, helper.findNoteId(20, 1, 2));
    }

    @Test
    public void bookmarkTogglesOnAndOff() {
        // Each toggle returns the new state, so toggling a verse twice clears it from the listing;
        // this holds for both second arguments, 1 and 2.
        assertTrue(helper.toggleBookmark("3", 1));
        assertTrue(helper.isBookmarked("3"));
        assertArrayEquals(new int[]{3}, ids(helper.getBookmarkedVerses()));
        assertFalse(helper.toggleBookmark("3", 1));
        assertFalse(helper.isBookmarked("3"));
        assertEquals(0, ids(helper.getBookmarkedVerses()).length);
        assertTrue(helper.toggleBookmark("4", 2));
        assertTrue(helper.isBookmarked("4"));
        assertFalse(helper.toggleBookmark("4", 2));
        assertEquals(0, ids(helper.getBookmarkedVerses()).length);
    }

    @Test
    public void boldTogglesOnAndOff() {
        assertTrue(helper.toggleBold("5"));
        assertTrue(helper.isBold("5"));
        assertArrayEquals(new int[]{5}, ids(helper.getBoldVerses()));
        assertFalse(helper.toggleBold("5"));
        assertEquals(0, ids(helper.getBoldVerses()).length);
    }

    @Test
    public void searchHighlightsEveryMatchInItsCase() {
        // The upper-case query matches regardless of case. Both occurrences are wrapped in the
        // highlight markup and keep the verse's own lower-case text.
        Cursor found = helper.searchVerses(1, 1, "LIGHT");
        assertEquals(1, found.getCount());
        found.moveToFirst();
        String mark = "<span style='background-color: #ffe082'><font color='#1a1a1a'>light</font></span>";
        assertEquals("And God said, Let there be " + mark + ": and there was " + mark + ".",
                found.getString(found.getColumnIndexOrThrow("texto")));
        found.close();
        // No match gives a closed cursor.
        Cursor none = helper.searchVerses(1, 1, "Moses");
        assertTrue(none.isClosed());
        // "light." is matched literally, so only the final "light." is marked and "light:" is not.
        // An unbalanced "(" gives a closed cursor, not an exception.
        Cursor literal = helper.searchVerses(1, 1, "light.");
        literal.moveToFirst();
        assertEquals("And God said, Let there be light: and there was " + mark.replace("light", "light."),
                literal.getString(literal.getColumnIndexOrThrow("texto")));
        literal.close();
        assertTrue(helper.searchVerses(1, 1, "light (").isClosed());
    }

    @Test
    public void blessingGivesEachEntryOnceBeforeRepeating() {
        // Entries are keyed by their second element, so three keys mean three different entries.
        // The Ruth entry reads [16, 3, 1, Ruth] plus its text, and three bless rows then have sent
        // = 1.
        Map<String, ArrayList<String>> byBook = new HashMap<>();
        for (int i = 0; i < 3; i++) {
            ArrayList<String> blessing = helper.getBlessing();
            byBook.put(blessing.get(1), blessing);
        }
        assertEquals(3, byBook.size());
        assertEquals("[16, 3, 1, Ruth]", byBook.get("3").subList(0, 4).toString());
        assertTrue(byBook.get("3").get(4).startsWith("And Ruth said"));
        SQLiteDatabase reader = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, DatabaseUtils.longForQuery(reader, "SELECT count(*) FROM bless WHERE sent = 1", null));
        reader.close();
    }
}
