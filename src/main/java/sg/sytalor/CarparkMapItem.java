/*
 * Map marker data for the clustering library. The position and title are fixed in the constructor,
 * and the snippet can be replaced later through setmSnippet.
 */
package sg.sytalor;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A car park on the map. Its type, "HDB" or "PTE", is told by the cluster manager that holds it.
 */
public class CarparkMapItem implements ClusterItem {
    private final LatLng mPosition;
    private final String mTitle;
    private String mSnippet;

    public CarparkMapItem(double lat, double lng, String title, String snippet, String type) {
        mPosition = new LatLng(lat, lng);
        mTitle = title;
        mSnippet = snippet;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    /**
     * Only the snippet can change, so a caller can update the shown text without building a new
     * item.
     */
    public void setmSnippet(String snippet) {
        mSnippet = snippet;
    }
}
