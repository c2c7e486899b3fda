/*
 * Tests PresetPlayView, which plays a saved preset on the projector through the bound
 * BluetoothLeService, while Host records each sent chunk in received. Opening the screen sends the
 * shutter-closing sequence as two chunks. Play sends the shutter opening, then one frame per step
 * in a loop, and stop closes the shutter again. receives checks frames in order, counting the ones
 * already checked in seen, so seen is reset whenever received is cleared mid-test.
 */
package com.nortatra.astralstar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresetPlayTest {

    /**
     * A step frame has two fixed leading bytes, the colour at index 2 and a symbol byte at index
     * 3; this one is Star with colour 1.
     */
    static final byte[] STAR_WHITE = {(byte) 0xA5, 0x10, 0x01, 0x01};
    /**
     * Square with colour 2, as saved in the first test.
     */
    static final byte[] SQUARE_RED = {(byte) 0xA5, 0x10, 0x02, 0x05};

    @Before
    public void setUp() throws Exception {
        Host.phone();
        Host.chooseProjector();
    }

    /**
     * How many chunks of received receives has already checked.
     */
    private int seen;

    /** Waits until the projector has received each of frames, in order, after those already checked. */
    private void receives(byte[]... frames) {
        // Waits for the earlier chunks plus the new ones, then compares only the new ones, moving
        // seen past each.
        List<byte[]> got = Host.receivedChunks(seen + frames.length);
        for (byte[] frame : frames) assertArrayEquals(frame, got.get(seen++));
    }

    @Test
    public void playsTheStepsInALoopUntilStoppedAndSendsATappedStep() {
        MainView main = Host.start();
        Host.savePreset("Evening", new String[]{"101", "1", "2"}, new String[]{"202", "2", "3"});
        main.findViewById(R.id.presetView).performClick();
        PresetView presets = Host.follow(PresetView.class);
        Host.tap(presets.findViewById(R.id.listview), 0);
        Host.choose(0);
        PresetPlayView play = Host.follow(PresetPlayView.class);
        ListView list = play.findViewById(R.id.listview);
        assertEquals("Evening", Host.text(play, R.id.presetnameshow));
        // Total time 2 + 3 = 5 seconds.
        assertEquals("0 : 5", Host.text(play, R.id.timecount));
        assertEquals(List.of("Star", "Square"), Host.rows(list, R.id.list));
        assertEquals(List.of("2 Seconds", "3 Seconds"), Host.rows(list, R.id.num));
        // Opening the screen already sends the shutter-closing sequence as two chunks.
        Host.receivedChunks(2);
        assertArrayEquals(Host.SHUTTER_CLOSE, Host.concat(Host.received));

        Host.received.clear();
        play.findViewById(R.id.playstopbtn).performClick();
        // The third step frame is Star again, which shows the loop back to the first step.
        receives(Host.SHUTTER_OPEN, STAR_WHITE, SQUARE_RED, STAR_WHITE);
        play.findViewById(R.id.playstopbtn).performClick();
        // The byte total counts the opening, three 4-byte step frames and the closing sequence;
        // chunks 4 and 5 then form the close.
        Host.waitFor(() -> Host.concat(Host.received).length == 8 + 3 * 4 + 40);
        assertArrayEquals(Host.SHUTTER_CLOSE, Host.concat(Host.received.subList(4, 6)));
        // The showb view is hidden once playing stops.
        assertEquals(View.GONE, play.findViewById(R.id.showb).getVisibility());

        Host.received.clear();
        seen = 0;
        // A tap without play still opens the shutter and sends the tapped step's frame.
        Host.tap(list, 1);
        receives(Host.SHUTTER_OPEN, SQUARE_RED);
        assertEquals("Square", Host.text(play, R.id.nameshowb));

        Host.longPress(list, 0);
        assertEquals("Star: laser symbol", Host.text(Host.popup(), R.id.descriptiontxt));
    }

    /** Opens the play screen as PresetView does. */
    private static ActivityController<PresetPlayView> play(String presetid) {
        return Robolectric.buildActivity(PresetPlayView.class, new Intent(Host.app(), PresetPlayView.class)
                .putExtra("presetid", presetid).putExtra("presetname", "Evening")).setup();
    }

    @Test
    public void aDroppedLinkIsMadeAgainAndLeavingWhilePlayingClosesTheShutter() throws Throwable {
        Host.start();
        ActivityController<PresetPlayView> screen = play(Host.savePreset("Evening", new String[]{"101", "1", "3"}));
        Host.receivedChunks(2);
        Host.received.clear();
        screen.get().findViewById(R.id.playstopbtn).performClick();
        receives(Host.SHUTTER_OPEN, STAR_WHITE);
        Host.dropLinkThenLeave(screen);
    }

    @Test
    public void playOnAnEmptyPresetAndATapBeforeTheServiceIsBoundSendNothing() {
        Host.start();
        // A preset saved with no steps; play on it must leave showb hidden.
        PresetPlayView empty = play(Host.savePreset("Empty")).get();
        Host.receivedChunks(2);
        empty.findViewById(R.id.playstopbtn).performClick();
        assertEquals(View.GONE, empty.findViewById(R.id.showb).getVisibility());

        // With the service unbindable, the second screen cannot send. Its tap shows the name, yet
        // received keeps only the two chunks from the first screen.
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), BluetoothLeService.class));
        PresetPlayView unbound = play(Host.savePreset("Evening", new String[]{"101", "1", "3"})).get();
        Host.tap(unbound.findViewById(R.id.listview), 0);
        assertEquals("Star", Host.text(unbound, R.id.nameshowb));
        Host.pass(1000);
        assertEquals(2, Host.received.size());
    }
}
