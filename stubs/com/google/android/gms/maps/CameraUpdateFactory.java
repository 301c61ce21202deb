/*
 * Stand-in for the Google Maps SDK (its renderer needs Google Play services on a device): only
 * the members that the app and android-maps-utils 0.6.2 call. It draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        // Works uninitialized; the real factory throws until maps are initialized.
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}
