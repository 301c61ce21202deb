/*
 * Drives the Current Position choice of check nearby under three setups: location providers on
 * with permission granted, providers off, and providers on without permission. locations switches
 * the GPS and network providers together and returns the shadow manager, which feeds a simulated
 * fix. A fix lists the car parks within 2 km nearest first, providers off give a toast, and a
 * missing permission leads to a request and then a dialog that opens the app's settings.
 */
package sg.sytalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.sytalor.AppTestSupport.pick;
import static sg.sytalor.AppTestSupport.startMain;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import sg.elviLix.R;

@RunWith(RobolectricTestRunner.class)
public class NearbyMeTest {
    /**
     * Both providers are switched together, so the activity sees location as fully on or fully
     * off.
     */
    private static ShadowLocationManager locations(boolean on) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        return shadowOf(manager);
    }

    /**
     * Starts main and picks Current Position from the nearby dialog, the shared first step of
     * every test here.
     */
    private static SgSytaLor currentPosition() throws Exception {
        SgSytaLor main = startMain();
        main.findViewById(R.id.ButtonCheckNearby).performClick();
        pick("Current Position");
        return main;
    }

    @Test
    public void aFixListsCarparksWithin2kmNearestFirst() throws Exception {
        // Permission is granted before the start, so the pick goes straight to location updates
        // without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager shadowManager = locations(true);
        SgSytaLor main = currentPosition();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.2645); // Harbour Front
        fix.setLongitude(103.8215);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix reaches the listener the activity registered on the pick.
        shadowManager.simulateLocation(fix);
        // The list-on-map button becomes visible once the nearby list is ready.
        AppTestSupport.waitUntil(() -> main.findViewById(R.id.ButtonListNearByOnMap).getVisibility() == View.VISIBLE);
        Cursor cursor = AppTestSupport.listCursor(main);
        List<String> names = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            names.add(cursor.getString(1));
        }
        // Exactly two car parks lie within 2 km, listed nearest first.
        assertEquals(List.of("VivoCity", "HarbourFront Centre"), names);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.txtZeroCarparks).getVisibility());

        // Picked again, the new listener replaces the old one rather than joining it.
        main.findViewById(R.id.ButtonCheckNearby).performClick();
        pick("Current Position");
        // The GPS provider holds a single listener after the second pick.
        assertEquals(1, shadowManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void locationOffToasts() throws Exception {
        // Providers off and no permission granted: the pick ends with a toast and no request.
        locations(false);
        SgSytaLor main = currentPosition();
        assertEquals("Please enable location services for the app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPermissionTheSettingsDialogOpensTheAppSettings() throws Exception {
        locations(true);
        SgSytaLor main = currentPosition();
        // Without permission the activity requests it, and the settings dialog fragment appears
        // afterwards, so the test waits for it.
        AppTestSupport.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("APP_SETTINGS_DIALOG") != null);
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("APP_SETTINGS_DIALOG");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith("Location permission is needed"));
        // The permission request uses request code 1.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        // The permission request is drained so the next started intent is the one from the
        // dialog's button.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission request
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's click handler run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's package details page.
        assertEquals("package:sg.elviLix", settings.getDataString());
    }
}
