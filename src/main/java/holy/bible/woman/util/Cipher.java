package holy.bible.woman.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Gives the app's preferences and formats stored dates. decrypt decodes nothing: it hands back
 * the text it is given.
 */
public class Cipher {
    public static final Cipher INSTANCE = new Cipher();

    public SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("bible", Context.MODE_PRIVATE);
    }

    public String decrypt(String text, String key) {
        return text;
    }

    /**
     * Turns a date stored as "yyyy-MM-dd HH:mm:ss" into the device locale's date, or hands back
     * a string it can't read as it is.
     */
    public String formatDate(String date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(sdf.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
