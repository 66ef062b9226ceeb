/*
 * Reads and writes string values in one private preferences file.
 */
package brirovel.weihuishang.anzvdfsi.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPrefUtil {
    private static final String PREFS_NAME = "weipingtai";

    private SharedPrefUtil() {
    }

    public static String get(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void put(Context context, String key, String value) {
        // apply() updates memory at once, so a following get sees the value. It writes to disk in
        // the background and reports no errors.
        prefs(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
