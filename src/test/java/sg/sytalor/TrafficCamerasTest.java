/*
 * Drives the traffic-camera screen under Robolectric against data set up by AppTestSupport, and
 * checks the camera names its list shows. Every read of the list first waits for the latest dialog
 * to close. Every spinner change idles the main looper, so the screen has reacted before the next
 * check. One test reaches the screen as a user would, through the main screen's button. The other
 * builds it directly after deleting the traffic-images file from the served copy.
 */
package sg.sytalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static sg.sytalor.AppTestSupport.startMain;
import static sg.sytalor.AppTestSupport.waitUntil;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sg.elviLix.R;

@RunWith(RobolectricTestRunner.class)
public class TrafficCamerasTest {
    private ViewTrafficCameras screen;

    private ListAdapter cameras() throws InterruptedException {
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return ((ListView) screen.findViewById(R.id.listview_expresswaycams)).getAdapter();
    }

    private List<String> names() throws InterruptedException {
        ListAdapter adapter = cameras();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built afresh with no parent and only its camera-name text is read,
            // so the names come out in the adapter's order.
            names.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.txtCameraName)).getText().toString());
        }
        return names;
    }

    private void choose(int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // Idling the main looper runs the work that setSelection queued on the main thread, such
        // as the item-selected callback, before the caller reads the screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void open() throws Exception {
        SgSytaLor main = startMain();
        main.findViewById(R.id.ButtonTrafficCameras).performClick();
        // Builds the camera screen from the intent that the button click started, not from a bare
        // intent as the failed-fetch test does.
        screen = Robolectric.buildActivity(ViewTrafficCameras.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    @Test
    public void aFailedFetchListsNoCameras() throws Exception {
        Path data = AppTestSupport.serveCopy();
        // With this file gone, the served copy has nothing at the traffic-images path, so the
        // screen's fetch finds no file and the list stays empty.
        Files.delete(data.resolve("ltaodataservice/Traffic-Imagesv2"));
        screen = Robolectric.buildActivity(ViewTrafficCameras.class).setup().get();
        assertEquals(List.of(), names());
    }

    @Test
    public void expresswaysListTheirCamerasWithImagesAndACameraCanBeShown() throws Exception {
        open();
        // Before any choice, the expressway spinner's default selection lists these four cameras.
        assertEquals(List.of("Keppel Viaduct", "AYE near West Coast Walk", "AYE near NUS Sch of Computing",
                "AYE near Dover Drive"), names());
        ListView list = screen.findViewById(R.id.listview_expresswaycams);
        View row = cameras().getView(1, null, list);
        // The fetch-time text is still empty when the row is first built.
        assertEquals("", ((TextView) row.findViewById(R.id.txtTimeFetched)).getText().toString());
        ImageView image = row.findViewById(R.id.imageViewCamera);
        // The camera image arrives later than getView returns, so the test polls until the view
        // holds a drawable.
        waitUntil(() -> image.getDrawable() != null);
        // The second view of that row takes the image from the cache at once.
        ImageView again = cameras().getView(1, null, list).findViewById(R.id.imageViewCamera);
        assertNotNull(again.getDrawable());

        // Position 2 of the expressway spinner is CTE, as the selected-expressway text checked
        // below confirms.
        choose(R.id.spinnerExpressways, 2);
        assertEquals(List.of("CTE Moulmein Flyover", "CTE Braddell Flyover", "CTE near Bukit Merah",
                "CTE near Yio Chu Kang Flyover"), names());
        // Choosing a camera in the second spinner sets both selection labels, the expressway and
        // the camera.
        choose(R.id.spinnerSelectedExpresswayCams, 1);
        assertEquals("CTE", text(R.id.txtSelectedExpressway));
        assertEquals("CTE Braddell Flyover", text(R.id.txtSelectedCamera));
        choose(R.id.spinnerSelectedExpresswayCams, 3);
        // After position 3 is picked, the show button leaves the camera label on the fourth CTE
        // camera.
        screen.findViewById(R.id.btnShowSelectedCamera).performClick();
        assertEquals("CTE near Yio Chu Kang Flyover", text(R.id.txtSelectedCamera));

        choose(R.id.spinnerExpressways, 12); // Woodlands: not in the feed
        assertEquals(List.of(), names());
    }
}
