package app.bible.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import holy.bible.woman.BibleApp;
import holy.bible.woman.R;
import holy.bible.woman.util.Cipher;
import holy.bible.woman.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Single shared instance through getInstance. The database file is opened by path in openDatabase,
 * not through getWritableDatabase, and most query methods use db directly, so the caller must have
 * opened it first.
 */
public class BibleDbHelper extends SQLiteOpenHelper {
    private final Cipher cipher = Cipher.INSTANCE;
    private final Logger logger = Logger.INSTANCE;
    private static BibleDbHelper instance;
    private SQLiteDatabase db;
    private Context context;
    private SharedPreferences prefs;
    private boolean upgraded;
    /**
     * Counts openDatabase calls not yet matched by closeDatabase. Only the step from 0 to 1 opens
     * the file, and only the step from 1 to 0 closes it.
     */
    private AtomicInteger openCount = new AtomicInteger();

    public BibleDbHelper(Context c) {
        // The helper never creates or migrates the schema, so onCreate and onUpgrade stay empty.
        // The file comes from assets instead.
        super(c, "bible.db", null, 1);
        context = c;
        prefs = cipher.getPrefs(context);
        // This is read once here. seedBlessTable and getBlessing read it again because CopyDbTask
        // may set it later.
        upgraded = prefs.getBoolean("isUpgraded", false);
        // "DEFAULT" is used only when no key has been stored under "wexpireJonatha".
        BibleApp.cipherKey = prefs.getString("wexpireJonatha", "DEFAULT");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Copies the database from the local assets folder into the app's databases folder,
     * from where it can be accessed and handled.
     * This is done by transferring bytestream.
     */
    private void copyDatabaseFromAssets() {
        try {
            // Open your local db as the input stream
            InputStream myInput = context.getAssets().open("bible.db");

            // Path of the target db file
            String outFileName = "data/data/holy.bible.woman/databases/bible.db";
            new File(outFileName).getParentFile().mkdirs();

            // Open the target db as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);

            // Transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

        } catch (IOException e) {
            logger.d(context, "DB Helper", "Copy db file", "Error: " + e);
            // An Error rather than an Exception, so catch (Exception) blocks further up will not
            // absorb it.
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean isDatabaseCopied() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = "data/data/holy.bible.woman/databases/bible.db";
            File file = new File(myPath);
            // A directory at this path would make openDatabase fail, so it counts as not copied.
            if (!file.exists() || file.isDirectory()) {
                return false;
            }
            // Opening also proves the file is a readable SQLite database. A SQLiteException leaves
            // checkDB null, so the method returns false.
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
            // set the locale of the database, so that operations like 'order by' use the locale rules
            checkDB.setLocale(Locale.getDefault());
            // enable locking
            checkDB.setLockingEnabled(true);
            // set the version of the database to 1
            checkDB.setVersion(1);

        } catch (SQLiteException e) {
            logger.d(context, "DB Helper", "Db exists?", "Error: " + e);
        }
        if (checkDB != null) {
            checkDB.close();
        }
        // checkDB is already closed here. Being non-null only records that the open succeeded.
        return checkDB != null;
    }

    /**
     * Synchronized so that concurrent first calls build one instance. The Context of the first
     * call is kept for the life of the process, and later Contexts are ignored.
     */
    public static synchronized BibleDbHelper getInstance(Context c) {
        if (instance == null) {
            instance = new BibleDbHelper(c);
        }
        return instance;
    }

    /**
     * Creates the "bless" table and seeds it from the "bless.sql" asset,
     * unless the "isUpgraded" preference is already set.
     */
    private void seedBlessTable() {
        // Read again because CopyDbTask or an earlier call may have stored the flag since
        // construction.
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (!upgraded) {
            try {
                // Goes through the open count so an already open database is not reopened. The
                // matching closeDatabase is in the finally block.
                openDatabase();
                db.beginTransactionNonExclusive();
                //create table
                db.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");
                //seed bless table, one statement per line
                String insertSql = readAll(context.getResources().getAssets().open("bless.sql"));
                // Each line must be one complete statement. A statement spread over several lines
                // would be run in pieces.
                Scanner scanner = new Scanner(insertSql);
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    db.execSQL(line);
                }
                scanner.close();
            } catch (IOException e) {
                logger.d(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
                closeDatabase();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Reads all characters from an InputStream, and returns them as a String.
     * UTF-8 encoding is used when converting bytes to characters.
     */
    private static String readAll(InputStream in) throws IOException {
        String encoding = "UTF-8";
        char[] buffer = new char[2048];
        StringBuilder out = new StringBuilder();
        Reader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(in, encoding));
            int rsz;
            while ((rsz = r.read(buffer)) != -1) {
                out.append(buffer, 0, rsz);
            }
        } finally {
            in.close();
        }
        return out.toString();
    }

    /**
     * Inserts a note into the "notas" table, or updates the existing note of that verse.
     *
     * @param book    The book number.
     * @param chapter The chapter number.
     * @param verse   The verse number.
     * @param text    The note text.
     */
    public void insertNote(int book, int chapter, int verse, String text) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        // A result of 0 means no note exists, which relies on notas _id values never being 0.
        int noteId = findNoteId(book, chapter, verse);

        ContentValues values = new ContentValues();
        values.put("book_number", book);
        values.put("chapter", chapter);
        values.put("verse", verse);
        values.put("text", text);
        values.put("date", sdf.format(date));

        // Insert or update by existing id, so this path keeps at most one note per verse. Each
        // edit also refreshes the date.
        if (noteId == 0) {
            try {
                db.beginTransaction();
                db.insert("notas", null, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            try {
                db.beginTransaction();
                db.update("notas", values, "_id = " + noteId, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Retrieves a note from the "notas" table for a given book, chapter, and verse.
     *
     * @param book    The book number.
     * @param chapter The chapter number.
     * @param verse   The verse number.
     * @return The note text, date, and ID in the format "text|date|id", or null if not found.
     */
    public String getNote(int book, int chapter, int verse) {
        String result = null;
        // The caller must have the database open. db is not opened here.
        Cursor cursor = db.rawQuery("SELECT _id,text,date FROM notas WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse, null);

        if (cursor != null && cursor.moveToFirst()) {
            // The note text comes first and may itself contain '|'. Only the date and id at the
            // end have fixed positions.
            result = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Retrieves the name of a book from the "libros" table based on its number.
     * The returned book name is decrypted using the stored key and cached in the preferences.
     *
     * @param book The book number.
     * @return The name of the book, or null if not found.
     */
    public String getBookName(int book) {
        // Cached per book_number with the decrypted name. Once cached, libros is not read again
        // for that book.
        String result = prefs.getString("edecidesJudgme_" + book, null);
        if (result == null) {
            // Opens only when needed. Nothing here calls closeDatabase, so the database stays open
            // for later calls.
            if (db == null || !db.isOpen())
                openDatabase();
            // Checked again because openDatabase logs and swallows SQLiteException, which can
            // leave db null or closed.
            if (db != null && db.isOpen()) {
                Cursor cursor = db.rawQuery("SELECT nombre FROM libros WHERE book_number = " + book, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cipher.decrypt(cursor.getString(0), BibleApp.cipherKey);
                    prefs.edit().putString("edecidesJudgme_" + book, result).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Determines the number of chapters in a given book.
     *
     * @param book The book number.
     * @return The number of chapters in the book.
     */
    public int getChapterCount(int book) {
        int size = prefs.getInt("gbegunResoy_" + book, 0);
        // 0 also means "not cached", so a book with no verses is queried again on every call.
        if (size == 0) {
            if (db == null || !db.isOpen())
                openDatabase();
            if (db != null && db.isOpen()) {
                // versiculos.libro holds libros._id (see getVerseCursor), so book here is an _id.
                // Gaps do not matter: chapters 1, 2 and 4 give 3.
                Cursor cursor = db.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + book, null);
                if (cursor != null && cursor.moveToFirst()) {
                    size = cursor.getInt(0);
                    prefs.edit().putInt("gbegunResoy_" + book, size).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return size;
    }

    /**
     * Retrieves the subheading for a specific verse in a chapter from the "cabezales" table.
     * If the table does not exist, it is created.
     * The returned subheading is decrypted using the stored key.
     *
     * @param book    The book number.
     * @param chapter The chapter number.
     * @param verse   The verse number.
     * @return The subheading for the verse, or null if not found.
     */
    public String getSubheading(int book, int chapter, int verse) {
        // Create the table if it doesn't exist yet
        db.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
        String subhead = null;
        Cursor cursor = db.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Only the first matching row is used.
            subhead = cipher.decrypt(cursor.getString(0), BibleApp.cipherKey);
        }
        if (cursor != null) {
            cursor.close();
        }
        return subhead;
    }

    /**
     * Checks if a verse is marked with a bookmark.
     *
     * @param verseId The ID of the verse to check.
     * @return {@code true} if the verse is marked with a bookmark, {@code false} otherwise.
     */
    public boolean isBookmarked(String verseId) {
        String[] columns = {"mark"};
        String selection = "_id = ?";
        String[] selectionArgs = {verseId};
        Cursor cursor = db.query("versiculos", columns, selection, selectionArgs, null, null, null);

        boolean isBookmarked = false;
        if (cursor != null && cursor.moveToFirst()) {
            // Any non-zero value reads as bookmarked, as in getBookmarkedVerses.
            isBookmarked = cursor.getInt(0) != 0;
        }
        if (cursor != null) {
            cursor.close();
        }
        return isBookmarked;
    }

    /**
     * Retrieves the verses for a specific chapter of a book.
     * The returned verses are decrypted using the stored key.
     *
     * @param book    The book ID.
     * @param chapter The chapter number.
     * @return a cursor over the query result.
     */
    public Cursor getVerses(int book, int chapter) {
        prefs = cipher.getPrefs(context);
        // Rows are copied into a MatrixCursor so texto can be decrypted. The result holds
        // plaintext and stays usable after closeDatabase.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark"};
        String selection = "libro = " + book + " AND capitulo = " + chapter;
        Cursor result = db.query("versiculos", columns, selection, null, null, null, null);
        if (result != null) {
            // On an empty result isAfterLast is already true, so an empty cursor is returned.
            result.moveToFirst();
            while (!result.isAfterLast()) {
                String text = cipher.decrypt(result.getString(result.getColumnIndexOrThrow("texto")), BibleApp.cipherKey);
                int id = result.getInt(result.getColumnIndexOrThrow("_id"));
                int num = result.getInt(result.getColumnIndexOrThrow("numero"));
                int chap = result.getInt(result.getColumnIndexOrThrow("capitulo"));
                int bookId = result.getInt(result.getColumnIndexOrThrow("libro"));
                int bold = result.getInt(result.getColumnIndexOrThrow("bis"));
                int mark = result.getInt(result.getColumnIndexOrThrow("mark"));
                cursor.addRow(new Object[]{id, num, chap, bookId, text, bold, mark});
                result.moveToNext();
            }
            result.close();
        }
        return cursor;
    }

    /**
     * Retrieves the name of a book from the "libros" table.
     * The returned book name is decrypted using the stored key and cached in the preferences.
     *
     * @param id The book ID.
     */
    public String getBookNameById(int id) {
        // A cache separate from getBookName, keyed by libros._id instead of book_number.
        String result = prefs.getString("hsolomAcmzg_" + id, null);
        if (result == null) {
            if (db == null || !db.isOpen())
                openDatabase();
            if (db != null && db.isOpen()) {
                Cursor cursor = db.rawQuery("SELECT nombre FROM libros WHERE _id = " + id, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cipher.decrypt(cursor.getString(0), BibleApp.cipherKey);
                    prefs.edit().putString("hsolomAcmzg_" + id, result).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Opens the SQLite3 database for reading and writing and switches it to WAL journaling.
     * Only the first of nested calls opens the database.
     */
    public void openDatabase() {
        // If opening fails the count is still raised, so nested calls do not retry until
        // closeDatabase brings it back to 0.
        if (openCount.incrementAndGet() == 1) {
            try {
                //If null is passed as the factory parameter, a default CursorFactory is used.
                db = SQLiteDatabase.openDatabase("data/data/holy.bible.woman/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
                // WAL lets readers go on while a write is in progress.
                db.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.d(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    @Override
    public synchronized void close() {
        // Closes db whatever openCount is, and leaves the count unchanged. A later openDatabase
        // reopens only when the count next reaches 1.
        if (db != null) {
            db.close();
        }
        super.close();
    }

    public boolean isDatabaseOpen() {
        return db != null && db.isOpen();
    }

    /**
     * Retrieves a cursor with all verses marked as bookmarks.
     *
     * @return Cursor containing the marked verses.
     */
    public Cursor getBookmarkedVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark"};
        // Any non-zero mark counts. texto is returned as stored, not decrypted, unlike in
        // getVerses.
        String selection = "mark != 0";
        Cursor result = db.query("versiculos", columns, selection, null, null, null, null);
        if (result != null) {
            result.moveToFirst();
        }
        // The caller owns and must close this cursor.
        return result;
    }

    /**
     * One row per note, in note _id order. The verse columns come from versiculos, "notas" holds
     * the note text, and "date" is wrapped in parentheses. Every note must match an existing
     * verse, or the getInt calls on the empty verse cursor throw.
     */
    public Cursor getNotesCursor() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark", "notas", "date"});
        String[] columns = {"_id", "book_number", "chapter", "verse", "text", "date"};
        Cursor result = db.query("notas", columns, null, null, null, null, "_id");
        int book;
        int chapter;
        int number;
        Cursor notesCursor = null;
        if (result != null) {
            result.moveToFirst();
            while (!result.isAfterLast()) {
                book = result.getInt(result.getColumnIndexOrThrow("book_number"));
                chapter = result.getInt(result.getColumnIndexOrThrow("chapter"));
                number = result.getInt(result.getColumnIndexOrThrow("verse"));
                // notas stores book_number; getVerseCursor maps it to libros._id.
                if (notesCursor != null) {
                    notesCursor.close();
                }
                notesCursor = getVerseCursor(book, chapter, number);
                int id = notesCursor.getInt(notesCursor.getColumnIndexOrThrow("_id"));
                int num = notesCursor.getInt(notesCursor.getColumnIndexOrThrow("numero"));
                int chap = notesCursor.getInt(notesCursor.getColumnIndexOrThrow("capitulo"));
                int bookId = notesCursor.getInt(notesCursor.getColumnIndexOrThrow("libro"));
                // Verse text is taken as stored, without decryption.
                String text = notesCursor.getString(notesCursor.getColumnIndexOrThrow("texto"));
                int bold = notesCursor.getInt(notesCursor.getColumnIndexOrThrow("bis"));
                int mark = notesCursor.getInt(notesCursor.getColumnIndexOrThrow("mark"));
                String date = "(" + cipher.formatDate(result.getString(result.getColumnIndexOrThrow("date"))) + ")";
                cursor.addRow(new Object[]{id, num, chap, bookId, text, bold, mark, result.getString(result.getColumnIndexOrThrow("text")), date});
                result.moveToNext();
            }
            result.close();
        }
        if (notesCursor != null) {
            notesCursor.close();
        }
        return cursor;
    }

    /**
     * Searches for verses in a specific chapter of a book that contain a given query.
     * The verses are decrypted before searching.
     * The matching text in the verses is highlighted with a background color and font color.
     *
     * @param book    The book number.
     * @param chapter The chapter number.
     * @param query   The search query.
     * @return a cursor over the query result.
     */
    public Cursor searchVerses(int book, int chapter, String query) {
        // Get the color values for highlighting
        String fontColorStr = Integer.toHexString(ContextCompat.getColor(context, R.color.search_highlight_text) & 0x00FFFFFF);
        String backColorStr = Integer.toHexString(ContextCompat.getColor(context, R.color.search_highlight_background) & 0x00FFFFFF);
        // Create a new MatrixCursor to store the search results
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark"});
        // Get all verses for the specified book and chapter
        Cursor result = getVerses(book, chapter);
        if (result != null) {
            result.moveToFirst();
            int count = 0;
            while (!result.isAfterLast()) {
                //get verse text
                String text = result.getString(result.getColumnIndexOrThrow("texto"));
                // $0 puts back the matched text in its original case.
                String replacement = "<span style='background-color: #" + backColorStr + "'><font color='#" + fontColorStr + "'>$0</font></span>";
                // Replace the query text with the highlighted text
                String verseStr = text.replaceAll("(?i)" + Pattern.quote(query), replacement);
                // Get other verse information
                int id = result.getInt(result.getColumnIndexOrThrow("_id"));
                int num = result.getInt(result.getColumnIndexOrThrow("numero"));
                int chap = result.getInt(result.getColumnIndexOrThrow("capitulo"));
                int bookId = result.getInt(result.getColumnIndexOrThrow("libro"));
                int bold = result.getInt(result.getColumnIndexOrThrow("bis"));
                int mark = result.getInt(result.getColumnIndexOrThrow("mark"));
                // If the verse contains the query, add it to the cursor
                if (!verseStr.equals(text)) {
                    cursor.addRow(new Object[]{id, num, chap, bookId, verseStr, bold, mark});
                    count++;
                }
                result.moveToNext();
            }
            // When nothing matched, the returned cursor is closed, so callers must handle a
            // closed, empty cursor.
            if (count == 0) {
                cursor.close();
            }
        }
        // Return the cursor with the search results
        return cursor;
    }

    /**
     * Toggles the bookmark status of a verse.
     *
     * @param id   The ID of the verse.
     * @param mark The value stored when the bookmark is set.
     * @return A boolean indicating the new bookmark status.
     */
    public boolean toggleBookmark(String id, int mark) {
        ContentValues values = new ContentValues();
        boolean dbMark;
        // The current state is read first, so the new value depends on isBookmarked's non-zero test.
        if (!isBookmarked(id)) {
            values.put("mark", mark);
            dbMark = true;
        } else {
            // "0" clears the mark, and getBookmarkedVerses's mark != 0 then leaves the verse out.
            values.put("mark", "0");
            dbMark = false;
        }
        try {
            db.beginTransaction();
            db.update("versiculos", values, "_id = ?", new String[]{id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return dbMark;
    }

    /**
     * Gets the commentary for a specific verse.
     *
     * @param book    The book number.
     * @param chapter The chapter number.
     * @param verse   The verse number.
     * @return The commentary text, or null if no commentary is found.
     */
    public String getCommentary(int book, int chapter, int verse) {
        String commentary = null;
        // comentarios is optional. Without the table the result is null.
        if (tableExists(db,"comentarios")) {
            // Matches only commentary that starts at this verse, and the first row wins.
            Cursor cursor = db.rawQuery("SELECT text FROM comentarios WHERE book_number = " + book + " AND chapter_number_from = " + chapter + " AND verse_number_from = " + verse, null);
            if (cursor != null && cursor.moveToFirst()) {
                commentary = cipher.decrypt(cursor.getString(0), BibleApp.cipherKey);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return commentary;
    }

    /**
     * Retrieves the total number of books in the database.
     *
     * @return The number of books in the database.
     */
    public int getBookCount() {
        int size = 0;
        if (db != null) {
            // Counts distinct libros _id values. The result stays 0 when db is null.
            Cursor cursor = db.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if (cursor != null && cursor.moveToFirst()) {
                size = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return size;
    }

    /**
     * Retrieves the book_number for the book with the specified id.
     * The book_number is retrieved from the "libros" table.
     *
     * @param id The id of the book.
     * @return The book_number of the book.
     */
    public int getBookNumber(int id) {
        int bookNumber = prefs.getInt("palmightDefiled_" + id, 0);
        // 0 also means "not cached", so an id without a row is queried every time.
        if (bookNumber == 0) {
            if (db == null || !db.isOpen())
                openDatabase();
            if (db != null && db.isOpen()) {
                Cursor cursor = db.rawQuery("SELECT book_number FROM libros WHERE _id = " + id, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookNumber = cursor.getInt(0);
                    prefs.edit().putInt("palmightDefiled_" + id, bookNumber).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookNumber;
    }

    /**
     * Closes the SQLite3 database once the last caller of openDatabase() has released it.
     */
    public void closeDatabase() {
        // Calls must pair with openDatabase. An extra call pushes the count below 0, and the next
        // openDatabase then does not reach 1.
        if (openCount.decrementAndGet() == 0) {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Toggles the bold status of a verse.
     *
     * @param id The id of the verse.
     * @return True if the verse is now bold, false otherwise.
     */
    public boolean toggleBold(String id) {
        ContentValues values = new ContentValues();
        boolean dbBold;
        if (!isBold(id)) {
            values.put("bis", "1");
            dbBold = true;
        } else {
            values.put("bis", "0");
            dbBold = false;
        }
        try {
            db.beginTransaction();
            db.update("versiculos", values, "_id = ?", new String[]{id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return dbBold;
    }

    /**
     * Marks the database as ready if it is present and upgraded;
     * otherwise copies or upgrades it in the background.
     */
    public void prepareDatabase() {
        // Ready only when the file opens and the seeding flag is set. Otherwise CopyDbTask does
        // the work off the main thread.
        if (isDatabaseCopied() && upgraded) {
            // "texceptOwnes" is always set together with BibleApp.databaseReady.
            prefs.edit().putBoolean("texceptOwnes", true).apply();
            BibleApp.databaseReady = true;
        } else {
            new CopyDbTask().execute();
        }
    }

    /**
     * Deletes a note from the "notas" table.
     *
     * @param id The ID of the note to be deleted.
     */
    public void deleteNote(int id) {
        try {
            db.beginTransaction();
            db.delete("notas", "_id = " + id, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * An inner class that uses the outer instance's prefs, db and methods directly.
     */
    private class CopyDbTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // A freshly copied file is marked upgraded without seeding. Its bless table must
            // therefore already be in the asset, or getBlessing returns nothing.
            if (!isDatabaseCopied()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                seedBlessTable();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread after doInBackground finishes.
            prefs.edit().putBoolean("texceptOwnes", true).apply();
            BibleApp.databaseReady = true;
            // The book total is computed once. A stored 0 counts as missing.
            if (prefs.getInt("bookTotal", 0) == 0) {
                // The open and close are paired so the open count returns to its earlier value.
                openDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                closeDatabase();
            }
        }
    }

    /**
     * Retrieves a verse from the "versiculos" table.
     *
     * @param id The ID of the verse.
     * @return The cursor representing the verse data.
     */
    public Cursor getVerse(int id) {
        // No mark column, and texto is not decrypted.
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        String selection = "_id = " + id;
        Cursor cursor = db.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Retrieves the book ID for a specific book number from the "libros" table.
     *
     * @param book The book number.
     * @return The book ID.
     */
    public int getBookId(int book) {
        int id = prefs.getInt("schariSunris_" + book, 0);
        if (id == 0) {
            if (db == null || !db.isOpen())
                openDatabase();
            if (db != null && db.isOpen()) {
                Cursor res = db.rawQuery("SELECT _id FROM libros WHERE book_number = " + book, null);
                if (res != null && res.moveToFirst()) {
                    id = res.getInt(0);
                    prefs.edit().putInt("schariSunris_" + book, id).apply();
                }
                if (res != null) {
                    res.close();
                }
            }
        }
        return id;
    }

    /**
     * Retrieves the cursor of chapters for a given book.
     *
     * @param book The book ID.
     * @return The cursor of chapters.
     */
    public Cursor getChapters(int book) {
        String[] columns = {"_id", "capitulo"};
        String selection = "libro = " + book;
        // Grouping by capitulo gives one row per chapter. Each row's _id comes from some verse of
        // that chapter, and SQLite does not say which.
        Cursor cursor = db.query("versiculos", columns, selection, null, "capitulo",
                null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Retrieves the verse cursor for the given book, chapter, and verse number.
     *
     * @param book The book number.
     * @param chapter The chapter number.
     * @param verse The verse number.
     * @return Cursor with the verse data.
     */
    public Cursor getVerseCursor(int book, int chapter, int verse) {
        Cursor cursor = null;
        // Maps book_number to libros._id, because versiculos.libro stores the _id. This may open
        // the database through getBookId.
        int bookId = getBookId(book);
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "libro = " + bookId + " AND capitulo = " + chapter + " AND numero = " + verse;

        cursor = db.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Checks if a verse is marked as bold.
     *
     * @param id The verse ID.
     * @return True if the verse is marked as bold, false otherwise.
     */
    public boolean isBold(String id) {
        String[] columns = {"bis"};
        String selection = "_id = ?";
        String[] selectionArgs = {id};
        Cursor cursor = db.query("versiculos", columns, selection, selectionArgs, null, null, null);
        boolean bold = false;
        if (cursor != null && cursor.moveToFirst()) {
            bold = cursor.getString(0).equals("1");
        }
        if (cursor != null) {
            cursor.close();
        }
        return bold;
    }

    /**
     * Retrieves a cursor for all verses that are marked as bold.
     *
     * @return Cursor containing the bold verses.
     */
    public Cursor getBoldVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark"};
        // Returns texto as stored, not decrypted.
        String selection = "bis = 1";
        Cursor cursor = db.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Retrieves a cursor of books with their IDs and names from the 'libros' table.
     *
     * @param start Determines first book ID
     * @param last Determines last book ID
     * @return Cursor containing book data, or null if the database can't be opened.
     */
    public Cursor getBooks(int start, int last) {
        String[] columns = {"_id", "nombre"};
        Cursor cursor = null;

        if (db == null || !db.isOpen()) {
            openDatabase();
        }
        if (db != null && db.isOpen()) {
            // BETWEEN includes both ends. For example, start 1 and last 39 cover ids 1 to 39.
            String selection = "_id BETWEEN " + start + " AND " + last;
            cursor = db.query("libros", columns, selection, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }

    /**
     * Retrieves a random blessing from the 'bless' table and returns the associated verse details.
     *
     * @return ArrayList of verse details - verseNum, bookId, chapNum, bookName, verseText.
     */
    public ArrayList<String> getBlessing() {
        ArrayList<String> versePars = new ArrayList<>();
        // Read again because CopyDbTask may have set the flag after construction.
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (db != null) {
            if (upgraded && tableExists(db, "bless")) {
                Cursor blessCursor = null;
                Cursor verseCursor = null;
                try {
                    // Columns by position are 0 id, 1 book, 2 chapter, 3 verse and 4 sent, as
                    // created in seedBlessTable. The least-shown entries win, with random choice
                    // among ties. With sent values 0, 0 and 1, one of the two zeros is picked.
                    blessCursor = db.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    if (blessCursor != null && blessCursor.moveToFirst()) {
                        // bless.book is a book_number. getVerseCursor maps it to libros._id.
                        verseCursor = getVerseCursor(blessCursor.getInt(1), blessCursor.getInt(2), blessCursor.getInt(3));

                        String verseNum;
                        String bookId;
                        String chapter;
                        String bookName;
                        String verseText;

                        if (verseCursor != null && verseCursor.moveToFirst()) {
                            verseNum = verseCursor.getString(verseCursor.getColumnIndexOrThrow("numero"));
                            versePars.add(verseNum);
                            bookId = verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro"));
                            versePars.add(bookId);
                            chapter = verseCursor.getString(verseCursor.getColumnIndexOrThrow("capitulo"));
                            versePars.add(chapter);

                            // libro holds libros._id, so the lookup goes by id, not by
                            // book_number.
                            bookName = getBookNameById(verseCursor.getInt(verseCursor.getColumnIndexOrThrow("libro")));
                            versePars.add(bookName);

                            verseText = cipher.decrypt(verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto")), BibleApp.cipherKey);
                            versePars.add(verseText);

                            ContentValues cv = new ContentValues();
                            // Raising sent moves this entry behind the others, so every entry is
                            // shown before one repeats.
                            cv.put("sent", blessCursor.getInt(4) + 1);
                            String whereClause = "id=?";
                            String[] whereArgs = new String[]{String.valueOf(blessCursor.getInt(0))};

                            try {
                                db.beginTransaction();
                                db.update("bless", cv, whereClause, whereArgs);
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                        }
                    }
                    if (verseCursor != null) {
                        verseCursor.close();
                    }
                    if (blessCursor != null) {
                        blessCursor.close();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // BibleApp.blessingAttempts is never reset here. It caps retries at 10 for the
                // whole process, which also bounds the recursion.
                if (versePars.isEmpty() && ++BibleApp.blessingAttempts < 10) {
                    versePars = getBlessing();
                }
            }else if (!tableExists(db, "bless")){
                seedBlessTable();
            }
        }
        return versePars;
    }

    /**
     * Returns true if the table exists in the database.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        // Query the sqlite_master table to check if the table exists
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);

        if (cursor != null) {
            // Get the count of rows returned by the query
            int count = cursor.getCount();
            cursor.close();
            // If the count is greater than 0, the table exists
            return count > 0;
        }

        return false;
    }

    /**
     * Finds the ID of the note associated with a given book, chapter, and verse number.
     *
     * @param book The book number.
     * @param chapter The chapter number.
     * @param verse The verse number.
     * @return The ID of the note, or 0 if no note is found.
     */
    public int findNoteId(int book, int chapter, int verse) {
        int noteId = 0;

        // Query the database to find the note ID
        Cursor cursor = db.rawQuery("SELECT _id FROM notas WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse, null);

        if (cursor != null && cursor.moveToFirst()) {
            // Extract the note ID from the cursor
            noteId = cursor.getInt(0);
        }

        // Close the cursor
        if (cursor != null) {
            cursor.close();
        }

        // Return the note ID
        return noteId;
    }
}
