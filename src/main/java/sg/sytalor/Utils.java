/*
 * Stateless static helpers used across the screens: gzip text decoding, comparing date strings in
 * a given pattern, hiding the soft keyboard, the location permission request and location checks,
 * and network status. Each method takes the Context or Activity it needs.
 */
package sg.sytalor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class Utils {
    /**
     * Request code of the location permission request, which SgSytaLor's
     * onRequestPermissionsResult handles.
     */
    static final int LOCATION_PERMISSION_REQUEST = 1;

    /**
     * Reads the whole stream and decodes it as UTF-8. Bytes that aren't gzip make the
     * GZIPInputStream constructor throw an IOException.
     */
    public static String decompressgzip(byte[] compressed) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns 1 when date1 is later than date2, -1 when it is earlier and 0 when they are equal.
     * A date that doesn't parse, such as the empty stored stamp, counts as differing and gives 1.
     */
    public static int checkIfDate1LaterThanDate2(String date1, String date2, String format) {
        // Locale.US makes month and day names parse the same whatever the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        try {
            // Date.compareTo gives exactly -1, 0 or 1. A null date makes parse throw
            // NullPointerException, which is caught as well.
            return dateFormat.parse(date1).compareTo(dateFormat.parse(date2));
        } catch (ParseException | NullPointerException e) {
            return 1;
        }
    }

    public static void hideKeypad(Activity activity) {
        View focused = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is done.
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Asks for the location permission when it isn't granted yet.
     */
    public static void checkLocationEnabled(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The request only shows the system prompt. The answer arrives later in
            // onRequestPermissionsResult with this request code, so callers can't act on it here.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
    }

    /**
     * Whether the device's location is on, by GPS or by network.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when either provider is on, so a device with only network location counts as
        // enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean chkConnectionStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network gives null and so false. Connected means the link is up, not that a
        // server can be reached.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
