package holy.bible.woman;

import android.app.Application;

import app.bible.data.BibleDbHelper;

/**
 * The app's Application. Its start prepares the database, copying it from the assets when needed.
 */
public class BibleApp extends Application {
    public static String cipherKey;
    public static boolean databaseReady;
    public static int blessingAttempts;

    @Override
    public void onCreate() {
        super.onCreate();
        BibleDbHelper.getInstance(this).prepareDatabase();
    }
}
