/*
 * Drives the main search screen under Robolectric, covering the first-start notice, the rates
 * download and its cached stamp, the offline start, search filtering, the four time-slot buttons,
 * opening a row's details and the area-based nearby lists. The helpers read results back from the
 * activity itself. notices counts the notice dialogs shown so far. highlightedColumn turns the one
 * lit slot button into the cursor column it stands for. expectedRows and rate walk the same cursor
 * the list shows, so expected rows come from the data rather than being typed in. Searches are
 * only made after startMain or waitUntilUpdated has returned, so the list reflects any finished
 * update.
 */
package sg.sytalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.sytalor.AppTestSupport.highlighted;
import static sg.sytalor.AppTestSupport.pick;
import static sg.sytalor.AppTestSupport.rows;
import static sg.sytalor.AppTestSupport.startMain;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sg.elviLix.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Notices are matched by this prefix only, so text after it in the dialog may change without
     * breaking the count.
     */
    private static final String NOTICE = "This app is not a government app";

    /**
     * ShadowDialog keeps every dialog shown during the whole test, across activity starts, so a
     * notice shown again on a second start would raise the count to 2.
     */
    private static int notices() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing message into the text "null", which never matches the
            // prefix, so such dialogs are not counted.
            if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog)
                    .getMessage()).startsWith(NOTICE)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Setting the text is enough for the tests that follow to read a filtered list, so the
     * activity's text listeners do the filtering without a button press.
     */
    private static void search(SgSytaLor main, String text) {
        ((AutoCompleteTextView) main.findViewById(R.id.autoCompleteCarpark)).setText(text);
    }

    /** The rates column of the highlighted slot button; exactly one button is highlighted. */
    private static String highlightedColumn(SgSytaLor main) {
        // Each slot button id maps to the cursor column whose rate the list shows while that
        // button is lit.
        Map<Integer, String> columns = new HashMap<>();
        columns.put(R.id.ButtonBeforeEvening, "WeekdaysBefore56pm");
        columns.put(R.id.ButtonAfterEvening, "WeekdaysAfter56pm");
        columns.put(R.id.ButtonSat, "Sat");
        columns.put(R.id.ButtonSunHols, "SunPublicHols");
        // All lit buttons are collected rather than returning the first one, so the size check
        // below can catch a slot change that leaves the old button lit.
        List<String> lit = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : columns.entrySet()) {
            if (highlighted(main.findViewById(entry.getKey()))) {
                lit.add(entry.getValue());
            }
        }
        // Exactly one match is required: none or two lit buttons fail here instead of returning a
        // wrong column.
        assertEquals(1, lit.size());
        return lit.get(0);
    }

    /** "name|rate" of every row of the cursor that the list shows, for a rates column. */
    private static List<String> expectedRows(SgSytaLor main, String column) {
        List<String> rows = new ArrayList<>();
        // This is the cursor the list adapter shows, so the expected rows keep the list's own
        // order and filter.
        Cursor cursor = AppTestSupport.listCursor(main);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // Column 1 holds the name and the rate column is looked up by name. An empty rate
            // gives a row ending in the bar, as in the after-evening check further down.
            rows.add(cursor.getString(1) + "|" + cursor.getString(cursor.getColumnIndex(column)));
        }
        return rows;
    }

    @Test
    public void startShowsTheScreenAndTheNoticeOnTheFirstStartOnly() throws Exception {
        // Preferences persist between the two starts within one test, so the second start can see
        // that the notice was already shown.
        SgSytaLor main = startMain();
        // The toolbar field must hold the very view from the layout, not a separate instance.
        assertEquals(main.findViewById(R.id.tool_bar), main.toolbar);
        assertNotNull(main.getSupportActionBar());
        for (int id : new int[]{R.id.autoCompleteCarpark, R.id.ButtonSearch, R.id.ButtonBeforeEvening,
                R.id.ButtonAfterEvening, R.id.ButtonSat, R.id.ButtonSunHols, R.id.ButtonCheckNearby,
                R.id.ButtonLotsAvailability, R.id.ButtonTrafficCameras, R.id.listCarparks}) {
            // Every control of the screen must be VISIBLE right after start, not merely present in
            // the layout.
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // The first start shows the notice once. The second start below adds none, so the count
        // stays 1.
        assertEquals(1, notices());
        startMain();
        assertEquals(1, notices());
    }

    @Test
    public void firstStartLoadsTheServedRatesAndSecondStartKeepsThemWithoutTheirDownload() throws Exception {
        // The returned path is a writable copy of the served files, so the writes below change
        // what later starts download.
        Path data = AppTestSupport.serveCopy();
        SgSytaLor main = Robolectric.buildActivity(SgSytaLor.class).setup().get();
        AppTestSupport.waitUntilUpdated(main);
        // With no stored stamp the first start downloads the rates, so its progress dialog says it
        // is updating.
        assertEquals("Updating carpark rates...", progressMessage());
        search(main, "Paragon");
        // The "Updated" prefix in the rate shows that the downloaded rates replaced the bundled
        // ones, which lack it.
        assertEquals(Arrays.asList("Updated $1.60 per 30 min"), rate(main, "WeekdaysBefore56pm"));
        // The stored stamp keeps the trailing newline exactly as it was served.
        assertEquals("2026-12-01 08:00:00\n", SharedPreferenceHelper.getSytalorLastUpdateDatePref(main));

        // Same stamp, other payload: the second start must not fetch the payload.
        AppTestSupport.write(data, "drive/1YYDsReJgu3laCVYwJUpnUVrzc1njnecS", "not fetched");
        // A new activity on the same preferences and database. The stamp matches, so it only
        // checks for updates.
        main = Robolectric.buildActivity(SgSytaLor.class).setup().get();
        AppTestSupport.waitUntilUpdated(main);
        assertEquals("Checking for updates...", progressMessage());
        search(main, "Paragon");
        // The payload now holds plain text, yet the rate is unchanged, which proves the payload
        // was not downloaded again.
        assertEquals(Arrays.asList("Updated $1.60 per 30 min"), rate(main, "WeekdaysBefore56pm"));

        // A newer stamp with a payload that isn't valid: toast, old rates, blank stamp.
        AppTestSupport.write(data, "drive/1N3XPN6_gJ0T2Fosjri6dO-8e58AXJrca", "2026-12-02 08:00:00");
        main = Robolectric.buildActivity(SgSytaLor.class).setup().get();
        // The failure path ends with a toast rather than the normal update finish, so the test
        // waits for the toast instead of calling waitUntilUpdated.
        AppTestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error updating carpark rates"));
        // The progress dialog must be dismissed on failure too, not left showing.
        assertFalse(main.mainProgressDialog.isShowing());
        search(main, "Paragon");
        assertEquals(Arrays.asList("Updated $1.60 per 30 min"), rate(main, "WeekdaysBefore56pm"));
        // The stored stamp is cleared to an empty string, so the next start no longer matches any
        // served stamp.
        assertEquals("", SharedPreferenceHelper.getSytalorLastUpdateDatePref(main));
    }

    /**
     * Each start adds its own progress dialog to the shown list, so the last one found belongs to
     * the latest start.
     */
    private static String progressMessage() {
        ProgressDialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                last = (ProgressDialog) dialog;
            }
        }
        return String.valueOf(shadowOf(last).getMessage());
    }

    /**
     * Returns one column's rate for every listed row, in list order, for tests that check rates
     * without the names.
     */
    private static List<String> rate(SgSytaLor main, String column) {
        List<String> rates = new ArrayList<>();
        Cursor cursor = AppTestSupport.listCursor(main);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            rates.add(cursor.getString(cursor.getColumnIndex(column)));
        }
        return rates;
    }

    @Test
    public void offlineStartOpensTheBundledDatabase() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the activity skips the update entirely: its progress dialog is
        // never created and the bundled database is opened.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SgSytaLor main = Robolectric.buildActivity(SgSytaLor.class).setup().get();
        assertNull(main.mainProgressDialog);
        search(main, "Paragon");
        // The bundled rate lacks the "Updated" prefix that downloaded rates carry.
        assertEquals(Arrays.asList("$1.60 per 30 min"), rate(main, "WeekdaysBefore56pm"));
    }

    @Test
    public void searchListsMatchesWithTheCurrentSlotRate() throws Exception {
        SgSytaLor main = startMain();
        search(main, "Orchard Road");
        List<String> shown = rows(main, R.id.listCarparks);
        // The shown rows must match the cursor under the lit slot's column, whichever slot is lit
        // at start time.
        assertEquals(expectedRows(main, highlightedColumn(main)), shown);
        // Eight car parks match by address, and the first row begins with its name and then the
        // bar.
        assertEquals(8, shown.size()); // by address
        assertTrue(shown.get(0).startsWith("313@Somerset|"));
        // The zero-results label uses INVISIBLE rather than GONE, so the list keeps its layout
        // position.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.txtZeroCarparks).getVisibility());

        search(main, "Mandarin"); // by name
        assertEquals(1, rows(main, R.id.listCarparks).size());

        // No match leaves the list empty and makes the zero-results label visible.
        search(main, "No such car park");
        assertTrue(rows(main, R.id.listCarparks).isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtZeroCarparks).getVisibility());

        // Done with an empty box, and the search button with nothing typed, list all.
        search(main, "");
        // With the activity's typedText cleared as well as the box, the search button sees nothing
        // typed and lists all 23 car parks.
        main.typedText = null;
        main.findViewById(R.id.ButtonSearch).performClick();
        assertEquals(23, rows(main, R.id.listCarparks).size());
        ((TextView) main.findViewById(R.id.autoCompleteCarpark)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(23, rows(main, R.id.listCarparks).size());
    }

    @Test
    public void eachSlotButtonShowsItsRateAndHighlightsItself() throws Exception {
        SgSytaLor main = startMain();
        search(main, "Tampines");
        // Each row pairs a rates column with its button id, kept as a string and parsed back in
        // the loop.
        String[][] slots = {{"WeekdaysBefore56pm", "" + R.id.ButtonBeforeEvening},
                {"WeekdaysAfter56pm", "" + R.id.ButtonAfterEvening}, {"Sat", "" + R.id.ButtonSat},
                {"SunPublicHols", "" + R.id.ButtonSunHols}};
        // Each click must light only its own button and redraw the list from that button's column,
        // so later slots are checked against the earlier clicks.
        for (String[] slot : slots) {
            Button button = main.findViewById(Integer.parseInt(slot[1]));
            button.performClick();
            assertTrue(highlighted(button));
            assertEquals(slot[0], highlightedColumn(main));
            assertEquals(expectedRows(main, slot[0]), rows(main, R.id.listCarparks));
        }
        // Under the after-evening column one match has an empty rate and the other shows a
        // per-entry rate, so empty rates reach the row as empty text.
        assertEquals(Arrays.asList("Century Square|", "Tampines Mall|$1.80 per entry"),
                expectedRows(main, "WeekdaysAfter56pm"));
    }

    @Test
    public void rowOpensItsDetails() throws Exception {
        SgSytaLor main = startMain();
        search(main, "Paragon");
        ListView list = main.findViewById(R.id.listCarparks);
        // The click passes no view and only position 0, so the activity must build the details
        // intent from the row's data rather than from the row view.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Feeding the captured intent to CarparkDetails checks that the intent carries every field
        // the details screen shows.
        CarparkDetails details = Robolectric.buildActivity(CarparkDetails.class, intent).setup().get();
        String[][] fields = {{"" + R.id.txtViewName, "Paragon"}, {"" + R.id.txtViewAddress, "290 Orchard Road"},
                {"" + R.id.BeforeEveningRatesTextView, "Updated $1.60 per 30 min"},
                {"" + R.id.AfterEveningRatesTextView, "$3.20 per entry"},
                {"" + R.id.SatRatesTextView, "$1.60 per 30 min"}, {"" + R.id.SunHolRatesTextView, "$1.60 per 30 min"},
                {"" + R.id.RemarksInfoTextView, "Valet parking available"},
                {"" + R.id.MotorcycleInfoTextView, "$1.30 per entry"}, {"" + R.id.HeightLimitInfoTextView, "2.1 m"}};
        for (String[] field : fields) {
            assertEquals(field[1], ((TextView) details.findViewById(Integer.parseInt(field[0]))).getText().toString());
        }
        // The latitude extra is compared within 1e-9, since doubles in the intent need not match
        // exactly.
        assertEquals(1.3039, intent.getDoubleExtra("latitude", 0), 1e-9);

        details.findViewById(R.id.BtnReportError).performClick();
        Intent mail = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // Reporting an error opens a mailto view whose subject names the car park shown.
        assertTrue(mail.getDataString().startsWith("mailto:developer@mail.example?subject=Wrong parking rate for Paragon"));
    }

    @Test
    public void areaListsCarparksWithin2kmNearestFirstAndBackReturnsToTheRegions() throws Exception {
        SgSytaLor main = startMain();
        main.findViewById(R.id.ButtonCheckNearby).performClick();
        pick("Central/Popular Areas");
        pick("Orchard Central");
        AppTestSupport.waitUntil(() -> main.findViewById(R.id.ButtonListNearByOnMap).getVisibility() == View.VISIBLE);
        Cursor cursor = AppTestSupport.listCursor(main);
        List<String> names = new ArrayList<>();
        // Starts at 0 so the first distance always passes the order check.
        float last = 0;
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            float[] metres = new float[1];
            // Columns 8 and 9 hold latitude and longitude, and the fixed point is the picked
            // area's centre. Each distance must be at most 2000 m and no less than the previous
            // one, so the list is nearest first.
            Location.distanceBetween(1.302934, 103.835589, cursor.getDouble(8), cursor.getDouble(9), metres);
            assertTrue(metres[0] <= 2000 && metres[0] >= last);
            last = metres[0];
            names.add(cursor.getString(1));
        }
        // Names are sorted only so that the set can be compared. The nearest-first order was
        // already checked above.
        names.sort(null);
        assertEquals(Arrays.asList("313@Somerset", "Heeren", "ION Orchard", "Mandarin Orchard Singapore",
                "Ngee Ann City", "Paragon", "Plaza Singapura", "The Atrium @ Orchard", "Wisma Atria"), names);
        // The area list still follows the lit slot's rates column, like a search list.
        assertEquals(expectedRows(main, highlightedColumn(main)), rows(main, R.id.listCarparks));

        // An area with no car parks within 2 km.
        main.findViewById(R.id.ButtonCheckNearby).performClick();
        pick("West");
        pick("Lim Chu Kang");
        // The wait is on the cursor count because with no results the map button may never appear.
        AppTestSupport.waitUntil(() -> AppTestSupport.listCursor(main).getCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtZeroCarparks).getVisibility());

        main.findViewById(R.id.ButtonCheckNearby).performClick();
        pick("East");
        // The back item returns to the top-level choice, whose first item is Current Position, and
        // the activity stays open.
        pick("Back..");
        assertEquals("Current Position", String.valueOf(
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()[0]));
        assertFalse(main.isFinishing());
    }
}
