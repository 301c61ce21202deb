/*
 * Stand-in for the Google Maps SDK (its renderer needs Google Play services on a device): only
 * the members that the app and android-maps-utils 0.6.2 call. It draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** The region that a phone-sized map (411 x 731 dp, 256 dp tiles) shows around the camera. */
public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double degreesPerDp = 360 / (256 * Math.pow(2, camera.zoom));
        // Latitude spans as many degrees per dp as longitude here, unlike the real map's Mercator
        // projection.
        double halfWidth = 411 * degreesPerDp / 2, halfHeight = 731 * degreesPerDp / 2;
        LatLng target = camera.target;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(target.latitude - halfHeight, target.longitude - halfWidth),
                new LatLng(target.latitude + halfHeight, target.longitude + halfWidth)));
    }
}
