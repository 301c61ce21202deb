package sg.sytalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Waits for the app's background work, running the main looper meanwhile.
 */
final class AppTestSupport {
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Until the rates update that the main screen starts is over. */
    static void waitUntilUpdated(Activity activity) throws InterruptedException {
        SgSytaLor main = (SgSytaLor) activity;
        waitUntil(() -> main.mainProgressDialog == null || !main.mainProgressDialog.isShowing());
    }
}
