package holy.bible.woman;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.bible.data.BibleDbHelper;
import holy.bible.woman.util.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Robolectric has started BibleApp before each test; this waits until its database is ready, and
 * after each test drops the helper, the database file and BibleApp's fields.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String DB_PATH = "data/data/holy.bible.woman/databases/bible.db";

    @Before
    public void awaitStart() throws Exception {
        awaitReady();
    }

    @After
    public void reset() throws Exception {
        stop();
        SQLiteDatabase.deleteDatabase(new File(DB_PATH));
        new File(DB_PATH).getParentFile().delete();
    }

    /** Starts the app again as a new process would, with the database file and preferences kept. */
    protected void restart() throws Exception {
        stop();
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static void stop() throws Exception {
        helper().close();
        Field instance = BibleDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BibleApp.databaseReady = false;
        BibleApp.blessingAttempts = 0;
        BibleApp.cipherKey = null;
    }

    protected static void awaitReady() throws InterruptedException {
        for (int i = 0; i < 1000 && !BibleApp.databaseReady; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static BibleDbHelper helper() {
        return BibleDbHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    protected static SharedPreferences prefs() {
        return Cipher.INSTANCE.getPrefs(RuntimeEnvironment.getApplication());
    }
}
