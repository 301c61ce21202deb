/*
 * Checks each screen's toolbar options menu: which screen every item starts, where the feedback
 * and privacy items lead, and that Home finishes the screen. select empties the started-activity
 * queue, fires one menu item through onOptionsItemSelected and returns the intent it started, if
 * any. assertNavigation applies select to the search, lots and cameras items and then feedback,
 * with 0 meaning the screen has no such item.
 */
package sg.sytalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.sytalor.AppTestSupport.startMain;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sg.elviLix.R;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    /** Selects the item of the screen's options menu and returns what it started, if anything. */
    private static Intent select(AppCompatActivity screen, int id) {
        // Earlier starts are drained so the intent returned belongs to this menu item.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // what the screen started before
        }
        Menu menu = ((Toolbar) screen.findViewById(R.id.tool_bar)).getMenu();
        // The item must exist in the toolbar's menu and must be handled, not passed on.
        assertNotNull(menu.findItem(id));
        assertTrue(screen.onOptionsItemSelected(menu.findItem(id)));
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void assertStarts(Class<?> screen, Intent intent) {
        // Compares class names, since the started intent names its component by class name.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * Each id is a menu item to check, or 0 when that screen leaves the item out because it is
     * that screen itself.
     */
    private static void assertNavigation(AppCompatActivity screen, String feedback, int search, int lots, int cameras) {
        if (search != 0) {
            assertStarts(SgSytaLor.class, select(screen, search));
        }
        if (lots != 0) {
            assertStarts(CarparkAvailability2.class, select(screen, lots));
        }
        if (cameras != 0) {
            assertStarts(ViewTrafficCameras.class, select(screen, cameras));
        }
        assertEquals(feedback, select(screen, R.id.feedback).getDataString());
    }

    @Test
    public void mainMenu() throws Exception {
        SgSytaLor main = startMain();
        // Privacy policy opens its web page as the intent data.
        assertEquals("https://sytalor.example/privacy-policy.html", select(main, R.id.privacypolicy).getDataString());
        String feedback = select(main, R.id.feedback).getDataString();
        assertTrue(feedback.startsWith("mailto:feedback@mail.example?subject=Feedback"));
        // Main passes 0 for search because it is the search screen.
        assertNavigation(main, feedback, 0, R.id.lotsAvailability, R.id.trafficcameras);
        // Check nearby starts no activity. It opens the area dialog, whose first choice is Current
        // Position.
        select(main, R.id.checkNearby);
        assertEquals("Current Position", String.valueOf(
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()[0]));
        select(main, R.id.tnc);
        // Idling the main looper commits the dialog fragment's transaction, so the tag lookup
        // finds it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment terms = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TNC_DIALOG_FRAG");
        assertTrue(String.valueOf(shadowOf((AlertDialog) terms.getDialog()).getMessage()).startsWith("Terms of use\n\n1. "));
    }

    @Test
    public void otherScreensMenus() throws Exception {
        SgSytaLor main = startMain();
        // A one-car-park map intent: coordinates, a name and a rates string of five parts split by
        // <br>.
        Intent oneCarpark = new Intent(main, CarparksMapV2.class)
                .putExtra("nearbyLatLngArr", new double[]{1.3039, 103.8357})
                .putExtra("nearbyNameArray", new String[]{"Paragon"})
                .putExtra("nearbyRatesArray", new String[]{"a<br>b<br>c<br>d<br>e"});
        AppCompatActivity[] screens = {
                Robolectric.buildActivity(CarparkDetails.class).setup().get(),
                Robolectric.buildActivity(CarparksMapV2.class, oneCarpark).setup().get(),
                Robolectric.buildActivity(CarparkAvailability2.class).setup().get(),
                Robolectric.buildActivity(ViewTrafficCameras.class).setup().get()};
        // The map writes its feedback mail itself; the others share it.
        String feedback = select(screens[1], R.id.feedback).getDataString();
        assertNavigation(screens[0], feedback, R.id.search, R.id.lotsAvailability, R.id.trafficcameras);
        assertNavigation(screens[1], feedback, R.id.search, R.id.lotsAvailability, R.id.trafficcameras);
        // Each of the last two screens lacks the item for itself.
        assertNavigation(screens[2], feedback, R.id.search, 0, R.id.trafficcameras);
        assertNavigation(screens[3], feedback, R.id.search, R.id.lotsAvailability, 0);
        for (int i = 0; i < 2; i++) {
            // On the details and map screens, settings is handled but starts nothing.
            assertEquals(null, select(screens[i], R.id.action_settings));
        }
        for (AppCompatActivity screen : screens) {
            // Home must finish every screen rather than open the main one.
            screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
            assertTrue(screen.isFinishing());
        }
    }
}
