/*
 * Tests ScanResultView, which shows a scan's result as a playable preset. The starting intent
 * carries the total count, the symbol ids and one index value per symbol, from which the screen
 * derives each step's time. Playing goes through the same Host projector link as the other play
 * screens. Saving stores the result as a preset and finishes the screen.
 */
package com.nortatra.astralstar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanResultTest {

    @Before
    public void setUp() throws Exception {
        Host.phone();
        Host.chooseProjector();
        Host.start();
    }

    /** The host starts the screen with a scan's result. */
    private static ActivityController<ScanResultView> open() {
        // The lists match by position: symbol 101 with index value 5003, 201 with 5007 and 301
        // with 5012.
        Intent intent = new Intent(Host.app(), ScanResultView.class)
                .putExtra("totalsc", 1234567L)
                .putStringArrayListExtra("resultele", new ArrayList<>(List.of("101", "201", "301")))
                .putExtra("indexkey", new long[]{5003, 5007, 5012});
        return Robolectric.buildActivity(ScanResultView.class, intent).setup();
    }

    @Test
    public void showsTheResultWithStepTimesFromTheIndexValuesPlaysAndSavesIt() {
        ScanResultView scan = open().get();
        ListView list = scan.findViewById(R.id.listview);
        // The total 1234567 is shown with thousands separators.
        assertEquals("1,234,567", Host.text(scan, R.id.totalnumber));
        assertEquals(List.of("Star", "Circle", "Sine wave"), Host.rows(list, R.id.list));
        // The times come from the three index values, and their total is 3 + 7 + 6 = 16 seconds.
        assertEquals(List.of("3 Seconds", "7 Seconds", "6 Seconds"), Host.rows(list, R.id.num));
        assertEquals("0 : 16", Host.text(scan, R.id.timecount));

        Host.linkAndPlay(scan);
        List<byte[]> sent = Host.receivedChunks(2);
        assertArrayEquals(Host.SHUTTER_OPEN, sent.get(0));
        byte[] star = sent.get(1);
        assertEquals(List.of((byte) 0xA5, (byte) 0x10, (byte) 0x01), List.of(star[0], star[1], star[3]));
        // The test does not fix the colour byte at index 2, so it checks only the range 1 to 7,
        // and the saved colour must equal the one sent.
        assertTrue(star[2] >= 1 && star[2] <= 7);

        scan.findViewById(R.id.savebtn).performClick();
        // A blank name saves the preset as "Scan result".
        Host.type(" ");
        assertTrue(scan.isFinishing());
        assertEquals(List.of("Scan result"), Host.query("SELECT cus_name FROM cusprogram"));
        assertEquals(List.of("101|3", "201|7", "301|6"), Host.query("SELECT ele_symid, ele_time FROM cuselement"));
        assertEquals("101|" + star[2], Host.query("SELECT ele_symid, ele_color FROM cuselement").get(0));
    }

    @Test
    public void aDroppedLinkIsMadeAgainAndLeavingWhilePlayingClosesTheShutter() throws Throwable {
        ActivityController<ScanResultView> screen = open();
        Host.linkAndPlay(screen.get());
        Host.receivedChunks(2);
        // Runs the shared check for a dropped link and for leaving while playing on this screen's
        // controller.
        Host.dropLinkThenLeave(screen);
    }
}
