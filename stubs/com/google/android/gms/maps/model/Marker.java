/*
 * Stand-in for the Google Maps SDK (its renderer needs Google Play services on a device): only
 * the members that the app and android-maps-utils 0.6.2 call. It draws nothing.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A marker kept by the map stand-in until it is removed. */
public final class Marker {
    private final Collection<Marker> map;
    private LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private boolean visible = true;

    public Marker(Collection<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * The real Marker has no getIcon.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }
}
