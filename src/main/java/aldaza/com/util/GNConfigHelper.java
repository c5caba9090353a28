/*
 * Thin wrapper over one private SharedPreferences file that reads strings, longs and booleans with
 * fixed defaults and writes each value synchronously with commit, so it is on disk when save
 * returns.
 */
package aldaza.com.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置保存（所有配置在一个SharedPreferences文件中）
 */
public class GNConfigHelper {
    private static final String CONFIG_NAME = "GNConfig";
    private SharedPreferences mPref;

    private GNConfigHelper(Context context) {
        mPref = context.getApplicationContext().getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
    }

    public static GNConfigHelper getInstance(Context context) {
        // Each call builds a new wrapper; all of them share the same preferences file, so no
        // instance needs to be kept.
        return new GNConfigHelper(context);
    }

    //没有保存时返回""
    public String load(String key) {
        return mPref.getString(key, "");
    }

    public void save(String key, String value) {
        mPref.edit().putString(key, value).commit();
    }

    public long loadLong(String key) {
        return mPref.getLong(key, 0);
    }

    public void saveLong(String key, long value) {
        mPref.edit().putLong(key, value).commit();
    }

    //没有保存时返回false
    public boolean loadBool(String key) {
        return mPref.getBoolean(key, false);
    }

    public void saveBool(String key, boolean value) {
        mPref.edit().putBoolean(key, value).commit();
    }

    /**
     * Unlike the instance method, the caller picks the default; GNOrderManager passes true so
     * unset notification switches count as on.
     */
    public static boolean loadBool(Context context, String key, boolean def) {
        return getInstance(context).mPref.getBoolean(key, def);
    }
}
