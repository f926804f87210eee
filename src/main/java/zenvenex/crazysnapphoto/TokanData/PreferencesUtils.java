/*
 * Wraps the app's private SharedPreferences file, named after the package, for reading and writing
 * strings by key.
 */
package zenvenex.crazysnapphoto.TokanData;

import android.content.Context;
import android.content.SharedPreferences;

/** Strings kept in the app's SharedPreferences. */
public class PreferencesUtils {

    private final SharedPreferences preferences;

    private PreferencesUtils(Context context) {
        // Every wrapper opens the same file, so values written through one are seen by any other.
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Android caches the preferences themselves, so each call may hand out a new wrapper. */
    public static PreferencesUtils getInstance(Context context) {
        return new PreferencesUtils(context);
    }

    /** The stored value, or "" when none is stored. */
    public String getPrefString(String key) {
        return preferences.getString(key, "");
    }

    public void setPrefString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so an immediate
        // getPrefString already sees the new value.
        preferences.edit().putString(key, value).apply();
    }
}
