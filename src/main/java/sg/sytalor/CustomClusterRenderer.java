/*
 * Draws car park clusters and single items on the map in one of two styles chosen by a mode passed
 * at construction: HDB mode uses the HDB icon and red cluster colour, and PTE mode uses the PTE
 * icon and blue colour. Any other mode keeps the library's default item icon and draws clusters in
 * yellow.
 */
package sg.sytalor;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import sg.elviLix.R;

public class CustomClusterRenderer extends DefaultClusterRenderer<CarparkMapItem> {
    public static final int HDB_CP_MODE = 1;
    public static final int PTE_CP_MODE = 2;
    /**
     * Overwritten by the constructor; -1 is only the field's starting value.
     */
    private int mode = -1;
    private Context context;
    public CustomClusterRenderer
            (Context context, GoogleMap map, ClusterManager<CarparkMapItem> clusterManager,
             int mode) {
        super(context, map, clusterManager);
        this.context = context;
        this.mode = mode;
    }

    @Override
    protected void onBeforeClusterItemRendered(CarparkMapItem item, MarkerOptions markerOptions) {
         switch (mode) {
             case HDB_CP_MODE:
                 markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.hdb_icon));
                 break;
             case PTE_CP_MODE:
                 markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pte_carpark_icon));
                 break;
         }
    }

    @Override
    protected int getColor(int clusterSize) {
        switch (mode) {
            case HDB_CP_MODE:
                return context.getResources().getColor(R.color.hdb_red);
            case PTE_CP_MODE:
                return context.getResources().getColor(R.color.pte_carpark_blue);
        }

        return Color.YELLOW;
    }
}
