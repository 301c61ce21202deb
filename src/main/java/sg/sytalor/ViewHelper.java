/*
 * Holds one Activity and starts the app's other screens from it: lots availability, traffic
 * cameras, search, a feedback mail, and a car park's details read from the database.
 * makeActionOverflowMenuShown changes a platform flag by reflection so the action bar always gets
 * its overflow button.
 */
package sg.sytalor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

/**
 * Navigation shared by the screens.
 */
public class ViewHelper {
    private final Activity activity;

    public ViewHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the overflow button even on devices with a menu key, by clearing the cached
     * permanent-menu-key flag. Where the platform has no such flag the button shows anyway.
     */
    public void makeActionOverflowMenuShown() {
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);
            // The flag is a private field, reachable only by reflection. Setting it to false on
            // the shared configuration makes the platform treat the device as having no menu key.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            // no such flag
        }
    }

    public void gotoLotsAvailability() {
        activity.startActivity(new Intent(activity, CarparkAvailability2.class));
    }

    public void gotoTrafficCameras() {
        activity.startActivity(new Intent(activity, ViewTrafficCameras.class));
    }

    public void gotoSearch() {
        activity.startActivity(new Intent(activity, SgSytaLor.class));
    }

    public void startMail() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A mailto URI with the subject and an empty body in its query, opened with ACTION_VIEW so
        // a mail app fills in the draft.
        intent.setData(Uri.parse("mailto:" + "feedback@mail.example?" +
                "subject=Feedback on SG Parking Ver2&body="));
        activity.startActivity(intent);
    }

    /**
     * Opens the details of the car park with this name, with the extras that SgSytaLor puts.
     * Nothing opens for a name that isn't in the database.
     */
    public void goToCarparkDetails(String name) {
        // Uses its own helper and a readable database, so it works even if openDataBase was never
        // called; both are closed at the end.
        DataBaseHelper dbHelper = new DataBaseHelper(activity);
        // Exact, case-sensitive match through a bound argument. When several rows share the name,
        // only the first is used.
        Cursor cursor = dbHelper.getReadableDatabase().query(DataBaseHelper.TABLE, null, "Name = ?",
                new String[]{name}, null, null, null);
        if (cursor.moveToFirst()) {
            Intent intent = new Intent(activity, CarparkDetails.class);
            // Positions follow the COLUMNS order in DataBaseHelper, from 1 for Name to 11 for
            // HeightLimit; position 0, the _id, is skipped.
            intent.putExtra("name", cursor.getString(1));
            intent.putExtra("address", cursor.getString(2));
            intent.putExtra("ratesB4Evening", cursor.getString(3));
            intent.putExtra("ratesAfterEvening", cursor.getString(4));
            intent.putExtra("ratesSat", cursor.getString(5));
            intent.putExtra("ratesSunHol", cursor.getString(6));
            intent.putExtra("remarks", cursor.getString(7));
            intent.putExtra("latitude", cursor.getDouble(8));
            intent.putExtra("longitude", cursor.getDouble(9));
            intent.putExtra("motorcycle", cursor.getString(10));
            intent.putExtra("heightLimit", cursor.getString(11));
            activity.startActivity(intent);
        }
        cursor.close();
        dbHelper.close();
    }
}
