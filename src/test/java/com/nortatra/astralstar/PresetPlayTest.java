package com.nortatra.astralstar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresetPlayTest {

    static final byte[] STAR_WHITE = {(byte) 0xA5, 0x10, 0x01, 0x01};
    static final byte[] SQUARE_RED = {(byte) 0xA5, 0x10, 0x02, 0x05};

    @Before
    public void setUp() throws Exception {
        Host.phone();
        Host.chooseProjector();
    }

    private int seen;

    /** Waits until the projector has received each of frames, in order, after those already checked. */
    private void receives(byte[]... frames) {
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
        assertEquals("0 : 5", Host.text(play, R.id.timecount));
        assertEquals(List.of("Star", "Square"), Host.rows(list, R.id.list));
        assertEquals(List.of("2 Seconds", "3 Seconds"), Host.rows(list, R.id.num));
        Host.receivedChunks(2);
        assertArrayEquals(Host.SHUTTER_CLOSE, Host.concat(Host.received));

        Host.received.clear();
        play.findViewById(R.id.playstopbtn).performClick();
        receives(Host.SHUTTER_OPEN, STAR_WHITE, SQUARE_RED, STAR_WHITE);
        play.findViewById(R.id.playstopbtn).performClick();
        Host.waitFor(() -> Host.concat(Host.received).length == 8 + 3 * 4 + 40);
        assertArrayEquals(Host.SHUTTER_CLOSE, Host.concat(Host.received.subList(4, 6)));
        assertEquals(View.GONE, play.findViewById(R.id.showb).getVisibility());

        Host.received.clear();
        seen = 0;
        Host.tap(list, 1);
        receives(Host.SHUTTER_OPEN, SQUARE_RED);
        assertEquals("Square", Host.text(play, R.id.nameshowb));

        Host.longPress(list, 0);
        assertEquals("Star: laser symbol", Host.text(Host.popup(), R.id.descriptiontxt));
    }
}
