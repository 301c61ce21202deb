/*
 * Checks Utils.checkIfDate1LaterThanDate2 on stamps in one format. It returns 1, -1 or 0 as the
 * first stamp is later than, earlier than or equal to the second. A trailing newline still
 * compares equal, and an empty or null stamp yields 1.
 */
package sg.sytalor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Test
    public void stampsCompareByTimeAndOneThatDoesNotParseDiffers() {
        assertEquals(1, Utils.checkIfDate1LaterThanDate2("2026-12-02 08:00:00", "2026-12-01 09:00:00", FORMAT));
        assertEquals(-1, Utils.checkIfDate1LaterThanDate2("2026-12-01 08:00:00", "2026-12-01 08:00:01", FORMAT));
        assertEquals(0, Utils.checkIfDate1LaterThanDate2("2026-12-01 08:00:00\n", "2026-12-01 08:00:00", FORMAT));
        assertEquals(1, Utils.checkIfDate1LaterThanDate2("2026-12-01 08:00:00", "", FORMAT));
        assertEquals(1, Utils.checkIfDate1LaterThanDate2(null, "2026-12-01 08:00:00", FORMAT));
    }
}
