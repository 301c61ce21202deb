/*
 * Robolectric tests of CarparkAvailability2, the lots screen reached through the main screen's
 * lots button. Each test starts the main screen against served data, builds the lots screen from
 * the intent the button started, and waits for the availability fetch to end. It then reads the
 * rows, the note under them and the intents that row taps start. The tests cover area buttons and
 * their notes, refresh, how list labels map to database names in details, and a failed fetch.
 */
package sg.sytalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.sytalor.AppTestSupport.startMain;
import static sg.sytalor.AppTestSupport.waitUntil;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

import sg.elviLix.R;

@RunWith(RobolectricTestRunner.class)
public class LotsAvailabilityTest {
    /**
     * Set by open or by the test itself; every helper reads from it.
     */
    private CarparkAvailability2 screen;

    private void open() throws Exception {
        SgSytaLor main = startMain();
        main.findViewById(R.id.ButtonLotsAvailability).performClick();
        // Robolectric records started activities instead of launching them, so the intent is taken
        // here and the screen is built from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(CarparkAvailability2.class, intent).setup().get();
        waitForFetch();
    }

    private void waitForFetch() throws InterruptedException {
        // The fetch shows a dialog, and the fetch is over once the latest dialog is no longer
        // showing.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private List<String> rows() {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.carparklist)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            // Each row reads as the name, a space and the lot count, for example "Paragon 274".
            rows.add(((TextView) row.findViewById(R.id.col1)).getText() + " "
                    + ((TextView) row.findViewById(R.id.col2)).getText());
        }
        return rows;
    }

    private Intent tap(String carpark) {
        ListView list = screen.findViewById(R.id.carparklist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matching the label plus a space selects a row by its whole name, so a label that is
            // only the start of another label doesn't match it.
            if (rows().get(i).startsWith(carpark + " ")) {
                list.performItemClick(null, i, i);
                // Null when the tap started no activity.
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + carpark);
    }

    private String note() {
        TextView note = screen.findViewById(R.id.MilleniaSentosaExplanation);
        // A hidden note reads as empty text, so a test can assert that no note is shown.
        return note.getVisibility() == View.VISIBLE ? note.getText().toString() : "";
    }

    @Test
    public void areasListTheirLotsByNameAndKeepTheAreaOnRefresh() throws Exception {
        // The screen opens on the Orchard area, listed by name with lot counts.
        open();
        assertEquals(List.of("ION Orchard 311", "Mandarin Hotel 120", "Ngee Ann City 402", "Paragon 274",
                "The Atrium@Orchard 97", "The Heeren 58"), rows());
        assertEquals("", note());
        screen.findViewById(R.id.hfrontbtn).performClick();
        assertEquals(List.of("HarbourFront Centre 150", "Sentosa 1200", "VivoCity P2 612"), rows());
        // Only the HarbourFront and Marina areas show a note, each listing what one combined entry
        // covers.
        assertEquals("\n* Sentosa carparks consist of:\n1. Tanjong Beach\n2. Palawan\n3. Imbiah\n4. Beach\n", note());
        screen.findViewById(R.id.juronglakebtn).performClick();
        assertEquals(List.of("IMM Building 702", "JEM 230", "Westgate 188"), rows());
        assertEquals("", note());
        screen.findViewById(R.id.marinabtn).performClick();
        assertEquals(List.of("Marina Square 640", "Millenia Singapore 814", "Suntec City 1010", "The Esplanade 355"), rows());
        assertTrue(note().startsWith("\n* Millenia Singapore carparks consist of:"));

        // Refresh fetches again for the area on screen, Marina, rather than going back to the
        // first area.
        screen.findViewById(R.id.refreshLotsAvail).performClick();
        waitForFetch();
        assertEquals(4, rows().size());
        assertEquals("The Esplanade 355", rows().get(3));
    }

    @Test
    public void rowsOpenTheirDetailsFromTheDatabase() throws Exception {
        open();
        // The details intent carries the database name, which can differ from the list label, as
        // it does for The Heeren and Mandarin Hotel.
        assertEquals("Paragon", tap("Paragon").getStringExtra("name"));
        assertEquals("Heeren", tap("The Heeren").getStringExtra("name"));
        assertEquals("Mandarin Orchard Singapore", tap("Mandarin Hotel").getStringExtra("name"));
        assertEquals("The Atrium @ Orchard", tap("The Atrium@Orchard").getStringExtra("name"));
        screen.findViewById(R.id.marinabtn).performClick();
        Intent esplanade = tap("The Esplanade");
        assertEquals(CarparkDetails.class.getName(), esplanade.getComponent().getClassName());
        assertEquals("1 Esplanade Drive", esplanade.getStringExtra("address"));
        screen.findViewById(R.id.hfrontbtn).performClick();
        assertEquals("VivoCity", tap("VivoCity P2").getStringExtra("name"));
        // Sentosa stands for several car parks, so tapping it starts nothing and shows a toast
        // pointing to the search bar.
        assertNull(tap("Sentosa"));
        assertEquals("Please use search bar to find a carpark in Sentosa", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedFetchLeavesAnEmptyList() throws Exception {
        SgSytaLor main = startMain();
        // Served only after the main screen has started, so its rates update runs on the shipped
        // data. The copy then lacks the availability file, so the lots fetch fails.
        Path data = AppTestSupport.serveCopy();
        Files.delete(data.resolve("ltaodataservice/CarParkAvailabilityv2"));
        main.findViewById(R.id.ButtonLotsAvailability).performClick();
        screen = Robolectric.buildActivity(CarparkAvailability2.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        waitForFetch();
        // A failed fetch shows no rows at all rather than an error row.
        assertEquals(List.of(), rows());
        // Tapping the empty list starts nothing.
        assertNull(tapNothing());
    }

    /**
     * Clicks position 0 whatever the list holds, and returns the started intent, or null when none
     * was started.
     */
    private Intent tapNothing() {
        ((ListView) screen.findViewById(R.id.carparklist)).performItemClick(null, 0, 0);
        return shadowOf(screen).getNextStartedActivity();
    }
}
