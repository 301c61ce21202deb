/*
 * Opens the car park map from intents made by the main screen or the details screen and checks its
 * markers, clusters, info windows and the screens they start. open builds CarparksMapV2, captures
 * its GoogleMap through getMapAsync and waits until the HDB cluster algorithm holds items, so
 * checks run after the map's background HDB load. items reads the private cluster algorithm fields
 * by reflection and returns sorted titles, and marker polls the map's markers by title. The
 * mapScreen and map fields are shared by open and these helpers, so map has to be reset to null
 * before a second open.
 */
package sg.sytalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static sg.sytalor.AppTestSupport.pick;
import static sg.sytalor.AppTestSupport.startMain;
import static sg.sytalor.AppTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.Algorithm;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sg.elviLix.R;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * The activity last built by open, read by items through reflection and by the
     * started-activity checks.
     */
    private CarparksMapV2 mapScreen;
    /**
     * Set by the getMapAsync callback and null until the map is ready, which open waits on.
     */
    private GoogleMap map;

    /**
     * The one-slot array lets the lambda store the intent it polls for. Polling consumes it from
     * the started-activity queue.
     */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private void open(Intent intent) throws Exception {
        mapScreen = Robolectric.buildActivity(CarparksMapV2.class, intent).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) mapScreen.getSupportFragmentManager()
                .findFragmentById(R.id.map);
        fragment.getMapAsync(ready -> map = ready);
        // The wait ends only once the map exists and the HDB algorithm has at least one item, so a
        // screen with no HDB car parks nearby would never satisfy it.
        waitUntil(() -> map != null && !items("hdbClusterManagerAlgorithm").isEmpty());
    }

    @SuppressWarnings("unchecked")
    private List<String> items(String algorithm) {
        List<String> titles = new ArrayList<>();
        try {
            // The field names must match CarparksMapV2's declared fields. A renamed field fails
            // the test through the AssertionError below.
            Field field = CarparksMapV2.class.getDeclaredField(algorithm);
            field.setAccessible(true);
            // A null algorithm means it has not been created yet and reads as an empty list.
            if (field.get(mapScreen) != null) {
                for (CarparkMapItem item : ((Algorithm<CarparkMapItem>) field.get(mapScreen)).getItems()) {
                    titles.add(item.getTitle());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Sorted so that comparisons do not depend on the order the algorithm keeps.
        titles.sort(null);
        return titles;
    }

    /**
     * Polls until a marker with exactly this title is on the map. If several match, the last one
     * found is returned.
     */
    private Marker marker(String title) throws InterruptedException {
        Marker[] found = new Marker[1];
        waitUntil(() -> {
            for (Marker marker : map.getMarkers()) {
                if (title.equals(marker.getTitle())) {
                    found[0] = marker;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    /**
     * Walks the main screen through its nearby dialogs to a central area and waits for the
     * list-on-map button, which appears once the area list is ready. Returns the map intent that
     * button starts.
     */
    private static Intent areaMap(String area) throws Exception {
        SgSytaLor main = startMain();
        main.findViewById(R.id.ButtonCheckNearby).performClick();
        pick("Central/Popular Areas");
        pick(area);
        waitUntil(() -> main.findViewById(R.id.ButtonListNearByOnMap).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.ButtonListNearByOnMap).performClick();
        return nextStarted(main);
    }

    /**
     * Searches by name, opens the first row and builds CarparkDetails from the intent started.
     */
    private static CarparkDetails details(String name) throws Exception {
        SgSytaLor main = startMain();
        ((AutoCompleteTextView) main.findViewById(R.id.autoCompleteCarpark)).setText(name);
        ((ListView) main.findViewById(R.id.listCarparks)).performItemClick(null, 0, 0);
        return Robolectric.buildActivity(CarparkDetails.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void areaMapClustersTheListAndTheHdbCarparksWithin2km() throws Exception {
        Intent intent = areaMap("Harbour Front");
        // The copy is served only after the main screen has started, so the map opened next
        // downloads its HDB data from it and the deletion below can remove that file.
        Path data = AppTestSupport.serveCopy();
        open(intent);
        assertEquals(List.of("HarbourFront Centre", "VivoCity"), items("pteClusterManagerAlgorithm"));
        assertEquals(List.of("HDB Car Park No: HF2"), items("hdbClusterManagerAlgorithm"));
        // The centre marker has an empty title and sits on the area's point. Clicking it gives no
        // info window and leaves the zoom at 15.
        Marker centre = marker("");
        assertEquals(new LatLng(1.265542, 103.82163), centre.getPosition());
        assertNull(map.clickMarker(centre));
        assertEquals(15f, map.getCameraPosition().zoom, 0);

        // A private car park's window shows its name and five rates, with the downloaded weekday
        // rate carrying the "Updated" prefix.
        View window = map.clickMarker(marker("VivoCity"));
        assertEquals("VivoCity", text(window, R.id.title));
        assertEquals("Updated $1.28 per 30 min", text(window, R.id.wkDayBeforeEveningRateTxt));
        assertEquals("$2.14 per entry", text(window, R.id.wkDayAfterEveningRateTxt));
        assertEquals("$1.28 per 30 min", text(window, R.id.satRateTxt));
        assertEquals("$1.28 per 30 min", text(window, R.id.sunRateTxt));
        assertEquals("$0.65 per entry", text(window, R.id.motorcycleRateTxt));
        // Clicking the info window opens CarparkDetails with the car park's address as an extra.
        map.clickInfoWindow(marker("VivoCity"));
        Intent details = shadowOf(mapScreen).getNextStartedActivity();
        assertEquals(CarparkDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("1 HarbourFront Walk", details.getStringExtra("address"));

        View hdbWindow = map.clickMarker(marker("HDB Car Park No: HF2"));
        // The HDB snippet joins its address and car park facts with newlines.
        assertEquals("Blk 43 Telok Blangah Drive\nMULTI-STOREY CAR PARK\nELECTRONIC PARKING\n"
                + "Free Parking: NO\nNight Parking after 10.30pm: YES", text(hdbWindow, R.id.snippet));
        // The queue is drained so that the null check after the HDB info-window click shows that
        // this click started nothing.
        while (shadowOf(mapScreen).getNextStartedActivity() != null) {
            // the permission request of check nearby
        }
        map.clickInfoWindow(marker("HDB Car Park No: HF2"));
        assertNull(shadowOf(mapScreen).getNextStartedActivity());

        // A second map with the same stamp uses the cached HDB data: the server has none now.
        Files.delete(data.resolve("drive/YOUR_COMPRESSED_HDB_CARPARKS_FILE_ID"));
        // Clearing map makes open wait for the new activity's map rather than the old one.
        map = null;
        open(intent);
        // The HDB list loads without the deleted file, so it comes from the cache kept under the
        // unchanged stamp.
        assertEquals(List.of("HDB Car Park No: HF2"), items("hdbClusterManagerAlgorithm"));
    }

    @Test
    public void seeOnMapShowsTheOneCarparkWithItsRates() throws Exception {
        CarparkDetails details = details("Paragon");
        // See on map opens a map for this one car park alone.
        details.findViewById(R.id.BtnSeeOnMap).performClick();
        open(shadowOf(details).getNextStartedActivity());
        Marker paragon = marker("Paragon");
        // The single marker gets a drawn bitmap icon.
        assertNotNull(paragon.getIcon().bitmap);
        // The camera centres on the car park's coordinates.
        assertEquals(new LatLng(1.3039, 103.8357), map.getCameraPosition().target);
        // No private car parks go through the cluster algorithm here, although the car park's own
        // marker is shown.
        assertEquals(List.of(), items("pteClusterManagerAlgorithm"));
        View window = map.clickMarker(paragon);
        // The info window carries the same updated weekday rate and motorcycle rate as the details
        // screen.
        assertEquals("Updated $1.60 per 30 min", text(window, R.id.wkDayBeforeEveningRateTxt));
        assertEquals("$1.30 per entry", text(window, R.id.motorcycleRateTxt));
    }

    @Test
    public void nearbyThisMapsTheCarparksAroundIt() throws Exception {
        CarparkDetails details = details("Tampines Mall");
        // Nearby-this maps both private and HDB car parks around the car park.
        details.findViewById(R.id.BtnNearbyThis).performClick();
        open(nextStarted(details));
        assertEquals(List.of("Century Square", "Tampines Mall"), items("pteClusterManagerAlgorithm"));
        assertEquals(List.of("HDB Car Park No: TM24", "HDB Car Park No: TM31"), items("hdbClusterManagerAlgorithm"));
        // A centre marker with an empty title marks the point searched around.
        assertNotNull(marker(""));
    }
}
