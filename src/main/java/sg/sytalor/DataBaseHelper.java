/*
 * Keeps the car park table in SQLite. On first run the bundled JSON fills it, and each downloaded
 * JSON replaces all its rows in one transaction. Queries then read through myDataBase, which stays
 * null until loadLocalDBIfDBNotExist has loaded, loadOnlineCarparksIntoCachedDB or openDataBase
 * has run, so one of those must come before getCursorByQuery or getListOfCarparksWithinPosition.
 * Cursors that are returned belong to the caller, who must close them.
 */
package sg.sytalor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car park database on the device. It is made from the bundled car park data and replaced by
 * each rates update; both are a JSON array of car parks keyed by the column names.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "carparks.db";
    static final String TABLE = "carparks";
    private static final String BUNDLED_CARPARKS = "carparks.json";
    /**
     * In this order, so that the callers can read a row by position.
     */
    private static final String[] COLUMNS = {"_id", "Name", "Address", "WeekdaysBefore56pm",
            "WeekdaysAfter56pm", "Sat", "SunPublicHols", "Remarks", "Latitude", "Longitude",
            "Motorcycle", "HeightLimit"};
    /**
     * Kilometres per degree of latitude, and per degree of longitude at the equator. Longitude is
     * scaled by the cosine of the latitude in getListOfCarparksWithinPosition.
     */
    private static final double KM_PER_DEGREE_LAT = 110.574;
    private static final double KM_PER_DEGREE_LNG_AT_EQUATOR = 111.320;

    private final Context myContext;
    private SQLiteDatabase myDataBase;

    public DataBaseHelper(Context context) {
        // Version 1 with an empty onUpgrade: onCreate makes the schema once and it is never
        // migrated.
        super(context, DB_NAME, null, 1);
        this.myContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE carparks (_id INTEGER PRIMARY KEY, Name TEXT, Address TEXT, "
                + "WeekdaysBefore56pm TEXT, WeekdaysAfter56pm TEXT, Sat TEXT, SunPublicHols TEXT, "
                + "Remarks TEXT, Latitude REAL, Longitude REAL, Motorcycle TEXT, HeightLimit TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Makes the database from the bundled car park data where the device has none yet.
     */
    public void loadLocalDBIfDBNotExist() {
        // Only the file's existence is checked. Once any database file exists, the bundled data is
        // never loaded again.
        if (myContext.getDatabasePath(DB_NAME).exists()) {
            return;
        }
        try (InputStream in = myContext.getAssets().open(BUNDLED_CARPARKS)) {
            loadOnlineCarparksIntoCachedDB(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Bundled car park data unreadable", e);
        }
    }

    public void openDataBase() {
        myDataBase = getWritableDatabase();
    }

    /**
     * Replaces the car parks with those in the text and leaves the database open.
     */
    public void loadOnlineCarparksIntoCachedDB(String carparksJson) throws JSONException {
        // The text is parsed before the transaction opens, so malformed text throws without
        // touching the table.
        JSONArray carparks = new JSONArray(carparksJson);
        myDataBase = getWritableDatabase();
        myDataBase.beginTransaction();
        try {
            // The delete and the inserts share one transaction. If an entry isn't a JSON object,
            // or an insert fails (for example on a duplicate _id), endTransaction runs without
            // setTransactionSuccessful and the old rows stay.
            myDataBase.delete(TABLE, null, null);
            for (int i = 0; i < carparks.length(); i++) {
                JSONObject carpark = carparks.getJSONObject(i);
                ContentValues values = new ContentValues();
                for (String column : COLUMNS) {
                    // isNull is true both for a missing key and for JSON null, and both are stored
                    // as SQL NULL. Other values are bound as text, and the REAL affinity of
                    // Latitude and Longitude turns numeric text into numbers.
                    values.put(column, carpark.isNull(column) ? null : carpark.getString(column));
                }
                myDataBase.insertOrThrow(TABLE, null, values);
            }
            myDataBase.setTransactionSuccessful();
        } finally {
            myDataBase.endTransaction();
        }
    }

    /**
     * Every column of the car parks that match the where clause, by name; null when none match.
     */
    public Cursor getCursorByQuery(String where) {
        // The where text goes into the SQL as written, with no bound arguments; null selects every
        // row.
        Cursor cursor = myDataBase.query(TABLE, null, where, null, null, null, "Name");
        // An empty result gives null rather than an empty cursor, so callers must test for null.
        // getListOfCarparksWithinPosition returns the empty cursor instead.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Every column of the car parks within km kilometres of the point, nearest first; a cursor
     * with no rows when there are none.
     */
    public Cursor getListOfCarparksWithinPosition(double lat, double lng, float km) {
        // At latitude 1.3 the cosine is about 0.9997, so one degree of longitude is about 111.29
        // km.
        double kmPerDegreeLng = KM_PER_DEGREE_LNG_AT_EQUATOR * Math.cos(Math.toRadians(lat));
        // Degree offsets become kilometres dy and dx, and the squared distance is compared with km
        // squared so no square root is needed. With km 2 the limit is 4; a car park 0.01 degrees
        // north has dy 1.106 and dy squared 1.22, so it is kept. Each row also carries the extra
        // dy and dx columns after the table's own columns.
        return myDataBase.rawQuery("SELECT * FROM (SELECT *, (Latitude - ?) * ? AS dy, "
                        + "(Longitude - ?) * ? AS dx FROM carparks) "
                        + "WHERE dx * dx + dy * dy <= CAST(? AS REAL) ORDER BY dx * dx + dy * dy",
                new String[]{String.valueOf(lat), String.valueOf(KM_PER_DEGREE_LAT),
                        String.valueOf(lng), String.valueOf(kmPerDegreeLng),
                        String.valueOf(km * km)});
    }
}
