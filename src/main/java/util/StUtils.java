/*
 * Static helpers for dp-to-pixel conversion, the screen size, and int and boolean values in the
 * default shared preferences, plus the menu's category count shared with MainActivity. The writes
 * use apply, so a read that follows in the same process sees the new value at once.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.WindowManager;

public class StUtils {

    /**
     * Number of categories in the side menu; 0 hides its category header.
     */
    public static int numberItemCategories = 0;

    /**
     * Scales by the display density; for example, 8 dp at density 2.0 gives 16 px.
     */
    public static float dpToPx(float dp, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static Point getScreenSize(WindowManager windowManager) {
        Point size = new Point();
        // getSize fills the given Point in place; the default display is measured.
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static void saveInt(Context context, String key, int value) {
        // apply updates memory at once and writes to disk in the background, without returning a
        // result.
        preferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
