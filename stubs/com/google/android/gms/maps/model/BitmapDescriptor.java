/*
 * Stand-in for the Google Maps SDK (its renderer needs Google Play services on a device): only
 * the members that the app and android-maps-utils 0.6.2 call. It draws nothing.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** What a marker shows: a bitmap, a drawable resource, or the default marker in a hue. */
public final class BitmapDescriptor {
    /**
     * The real BitmapDescriptor exposes none of these fields.
     */
    public final Bitmap bitmap;
    public final int resourceId;
    public final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
