package layout;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences: the key and MAC of the last connected pen. getInstance opens them for the
 * given context; preferences reads them and editor writes them.
 */
public final class SharedPrefsUtil {
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;

    private SharedPrefsUtil() {
    }

    public static void getInstance(Context context) {
        preferences = context.getSharedPreferences("ble_pen", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }
}
