/*
 * Stores the app's user preferences in one private SharedPreferences file. Each preference has a
 * static getter with a built-in default and, for most of them, a setter that writes it back. init
 * must run before any getter or setter, because every accessor reads the static prefs field, and
 * that field stays null until init runs. Setters use apply(), so the disk write happens in the
 * background, while later reads in the same process already see the new value.
 */
package com.mitedor.app;

import android.content.Context;
import android.content.SharedPreferences;

/** User preferences: theme, look, accent, units, formats. */
public final class Settings {
    private static final String FILE = "jannah_settings";
    private static SharedPreferences prefs;

    public static synchronized void init(Context ctx) {
        // Only the first call creates the handle. The application context is used rather than the
        // caller's, so this static field never holds on to an activity.
        if (prefs == null) prefs = ctx.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // getters
    public static String theme()      { return prefs.getString("theme","dark");  }
    public static String look()       { return prefs.getString("look",""); }
    public static String accent()     { return prefs.getString("accent","lime"); }
    public static String areaUnits()  { return prefs.getString("area_units","fqs"); }
    public static String angleUnit()  { return prefs.getString("angle_unit","DEG"); }
    public static int    decimals()   { return prefs.getInt("decimals",3); }
    public static boolean haptics()   { return prefs.getBoolean("haptics",true); }
    public static String lang()       { return prefs.getString("lang","en"); }
    /** Area split ratio key. */
    public static String areaSplit()  { return prefs.getString("area_split","fqs"); }
    /**
     * The value is stored as a float, so the double returned here has only float precision. The
     * default is 12.
     */
    public static double mmPerSqrtN()  { return prefs.getFloat("mm_per_sqrt_n",12f); }
    /** Residual tolerance in millimetres. */
    public static double residualTolMm() { return prefs.getFloat("residual_tol_mm",20f); }

    /** Last-used main tab index. */
    public static int lastTab()  { return prefs.getInt("last_tab", 0); }
    public static void setLastTab(int i)  { prefs.edit().putInt("last_tab", i).apply(); }

    /** Unit for heights: "m" by default. */
    public static String heightUnit() { return prefs.getString("height_unit","m"); }
    public static void setHeightUnit(String v) { prefs.edit().putString("height_unit",v).apply(); }

    // setters
    public static void setLook(String v)      { prefs.edit().putString("look",v).apply(); }
    public static void setTheme(String v)     { prefs.edit().putString("theme",v).apply(); }
    public static void setAccent(String v)    { prefs.edit().putString("accent",v).apply(); }
    public static void setAreaUnits(String v) { prefs.edit().putString("area_units",v).apply(); }
    public static void setAngleUnit(String v) { prefs.edit().putString("angle_unit",v).apply(); }
    public static void setDecimals(int v)     { prefs.edit().putInt("decimals",v).apply(); }
    public static void setHaptics(boolean v)  { prefs.edit().putBoolean("haptics",v).apply(); }
    public static void setLang(String v)      { prefs.edit().putString("lang",v).apply(); }
    public static void setAreaSplit(String v) { prefs.edit().putString("area_split",v).apply(); }
    /**
     * The double is narrowed to float before it is stored, so mmPerSqrtN may return a value
     * slightly different from the one passed in.
     */
    public static void setMmPerSqrtN(double mm){ prefs.edit().putFloat("mm_per_sqrt_n",(float)mm).apply(); }

    /**
     * Coordinate order and bearing style are stored as free strings with no check on their values.
     * A reader gets back exactly what the last setter wrote, or the default.
     */
    public static String coordOrder() { return prefs.getString("coord_order","EN"); }
    public static void   setCoordOrder(String v) { prefs.edit().putString("coord_order",v).apply(); }
    public static String bearing()    { return prefs.getString("bearing","azimuth"); }
    public static void   setBearing(String v)    { prefs.edit().putString("bearing",v).apply(); }
}
