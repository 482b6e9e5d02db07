package holy.bible.woman.util;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's debug messages to the Android log.
 */
public class Logger {
    public static final Logger INSTANCE = new Logger();

    public void d(Context context, String tag, String action, String message) {
        Log.d(tag, action + ": " + message);
    }
}
