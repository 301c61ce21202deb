/*
 * Static getters and setters over one private SharedPreferences file, with one String key per
 * value. The values are the last-update stamps for two data sets, the cached HDB car park data and
 * the secret key. Every value is text, and a key that was never set reads as empty text, so
 * callers never get null.
 */
package sg.sytalor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored update stamps, the cached HDB car park data and the secret key.
 */
public class SharedPreferenceHelper {
    private static final String PREF_NAME = "SytalorPrefs";
    private static final String SYTALOR_LAST_UPDATE_KEY = "sytalor_last_update";
    private static final String HDB_LAST_UPDATE_KEY = "hdb_last_update";
    private static final String HDB_PARKING_KEY = "hdb_parking";
    private static final String SECRET_KEY_KEY = "secret_key";

    private static String get(Context context, String key) {
        // MODE_PRIVATE limits the file to this app, and the default for a missing key is empty
        // text, never null.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    private static void set(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply returns at once and writes to disk in the background; a read straight afterwards
        // already sees the new value.
        editor.apply();
    }

    public static String getSytalorLastUpdateDatePref(Context context) {
        return get(context, SYTALOR_LAST_UPDATE_KEY);
    }

    public static void setSytalorLastUpdatePref(Context context, String lastUpdate) {
        set(context, SYTALOR_LAST_UPDATE_KEY, lastUpdate);
    }

    public static String getMyHDBLastUpdateDatePref(Context context) {
        return get(context, HDB_LAST_UPDATE_KEY);
    }

    public static void setHDBLastUpdatePref(Context context, String lastUpdate) {
        set(context, HDB_LAST_UPDATE_KEY, lastUpdate);
    }

    public static String getHDBParkingPref(Context context) {
        return get(context, HDB_PARKING_KEY);
    }

    /**
     * The text is stored exactly as given; no encoding or compression happens here.
     */
    public static void setHDBParkingPref(Context context, String compressedCarparks) {
        set(context, HDB_PARKING_KEY, compressedCarparks);
    }

    public static String getSecretKeyPref(Context context) {
        return get(context, SECRET_KEY_KEY);
    }

    public static void setSecretKeyPref(Context context, String secretKey) {
        set(context, SECRET_KEY_KEY, secretKey);
    }
}
