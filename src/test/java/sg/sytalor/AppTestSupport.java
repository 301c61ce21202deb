/*
 * Test helpers around Robolectric. They start the main screen against served data, copy that data
 * so a test can change it, and poll until background work shows its result. Other helpers read the
 * text that list rows and dialogs display, so tests assert on what the user sees. AsyncTask
 * results arrive on the main looper, which the test must idle, so every wait goes through
 * waitUntil.
 */
package sg.sytalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import sg.elviLix.R;
import standin.StandInServer;

/**
 * Starts the app's screens against the server stand-in and waits for their background work.
 */
final class AppTestSupport {
    /**
     * Folder of the shipped server data, relative to the working directory the tests run in.
     */
    static final File SHIPPED_DATA = new File("stubs/standin-data");

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 15 seconds with an AssertionError, so a stuck task fails the test instead
        // of hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs posted main-thread work, such as onPostExecute callbacks, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short pause lets background threads make progress between checks.
            Thread.sleep(20);
        }
    }

    /** Until the rates update that the main screen starts is over. */
    static void waitUntilUpdated(Activity activity) throws InterruptedException {
        SgSytaLor main = (SgSytaLor) activity;
        // A null dialog means none was ever shown, which also counts as done.
        waitUntil(() -> main.mainProgressDialog == null || !main.mainProgressDialog.isShowing());
    }

    /** A copy of the shipped server data, served; the test may change it. */
    static Path serveCopy() throws Exception {
        Path copy = Files.createTempDirectory("standin");
        try (Stream<Path> files = Files.walk(SHIPPED_DATA.toPath())) {
            // The walk visits each directory before its contents, so a directory exists before
            // files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                // Relativizing against the shipped folder and resolving the result as text
                // rebuilds the same tree under the copy.
                Path target = copy.resolve(SHIPPED_DATA.toPath().relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        // From here on the copy is served instead of the shipped data.
        StandInServer.serve(copy.toFile());
        return copy;
    }

    static SgSytaLor startMain() throws Exception {
        StandInServer.serve(SHIPPED_DATA);
        SgSytaLor main = Robolectric.buildActivity(SgSytaLor.class).setup().get();
        waitUntilUpdated(main);
        return main;
    }

    /** Each row of a car park list as "name|rate", as the list shows it. */
    static List<String> rows(Activity activity, int listId) {
        ListAdapter adapter = ((android.widget.ListView) activity.findViewById(listId)).getAdapter();
        List<String> rows = new ArrayList<>();
        // A list with no adapter gives an empty result instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row view is built through the adapter, so the text is exactly what that row
            // would display.
            View row = adapter.getView(i, null, null);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + "|"
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    static Cursor listCursor(SgSytaLor main) {
        return main.mainListViewCursorAdapter.getCursor();
    }

    static boolean highlighted(Button button) {
        // A button counts as highlighted when its background was created from the button_shape2
        // drawable.
        return shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.button_shape2;
    }

    /** Picks the item with this label in the latest list dialog. */
    static void pick(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        // A missing label fails the test rather than silently clicking nothing.
        throw new AssertionError("no item " + label);
    }

    static void write(Path folder, String file, String text) throws IOException {
        // getBytes uses the platform's default charset.
        Files.write(folder.resolve(file), text.getBytes());
    }
}
