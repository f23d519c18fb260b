/*
 * Reads and writes string values in one private preferences file, opened fresh on each call from
 * the given context.
 */
package polka.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's string preferences. A key never set reads as null.
 */
public class PLKSharedPreferences
{
    /**
     * Both methods open this same file, so a value set by one is read by the other.
     */
    private static final String NAME = "polka.preferences";

    private static SharedPreferences preferences(Context context)
    {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getValue(Context context, String key)
    {
        return preferences(context).getString(key, null);
    }

    public static void setValue(Context context, String key, String value)
    {
        // apply() updates the in-memory values at once and writes them to disk in the background.
        preferences(context).edit().putString(key, value).apply();
    }
}
