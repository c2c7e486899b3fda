/*
 * Tests the screen that plays a server preset on the projector. The steps come from the preset
 * server, each step's symbol is looked up in the phone's own library, and playing sends frames
 * that Host records in received. open builds the screen with the same extras OnlinePresetView
 * passes and waits for the steps to arrive. Other tests cover a symbol the phone lacks, a dropped
 * link while playing and a server that cannot be reached.
 */
package com.nortatra.astralstar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import android.content.Intent;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import presetserver.PresetServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnlinePresetPlayTest {

    @Before
    public void setUp() throws Exception {
        Host.phone();
        Host.chooseProjector();
    }

    @Test
    public void playsTheServersStepsWithTheLocalLibrarysCommands() {
        Host.start().findViewById(R.id.onlineView).performClick();
        OnlinePresetView online = Host.follow(OnlinePresetView.class);
        ListView presets = online.findViewById(R.id.listview);
        Host.waitFor(() -> presets.getAdapter() != null);
        Host.tap(presets, Host.rows(presets, R.id.list).indexOf("Night sky"));
        // In the preset popup this button starts OnlinePresetPlayView for the tapped preset.
        Host.popup().findViewById(R.id.btn_upload_popup).performClick();
        OnlinePresetPlayView play = Host.follow(OnlinePresetPlayView.class);
        ListView list = play.findViewById(R.id.listview);
        Host.waitFor(() -> list.getAdapter() != null);
        assertEquals("Night sky", Host.text(play, R.id.presetnames));
        assertEquals(List.of("Star", "Comet", "Moon"), Host.rows(list, R.id.list));
        assertEquals(List.of("3 Seconds", "2 Seconds", "4 Seconds"), Host.rows(list, R.id.num));
        // The time count is the sum of the step times, 3 + 2 + 4 = 9 seconds.
        assertEquals("0 : 9", Host.text(play, R.id.timecount));

        // After playback starts, the first three chunks are the shutter opening and then the
        // frames for Star and Comet, in step order.
        Host.linkAndPlay(play);
        List<byte[]> sent = Host.receivedChunks(3);
        assertArrayEquals(Host.SHUTTER_OPEN, sent.get(0));
        // The byte at index 2 of a step frame is the step's colour, which ScanResultTest ties to
        // the saved ele_color.
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x10, 0x01, 0x01}, sent.get(1));
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x10, 0x05, 0x02}, sent.get(2));
        play.findViewById(R.id.playstopbtn).performClick();
        // Stopping sends two more chunks, and together they form the shutter-closing sequence.
        Host.waitFor(() -> Host.received.size() == 5);
        assertArrayEquals(Host.SHUTTER_CLOSE, Host.concat(Host.received.subList(3, 5)));
    }

    /** Opens the play screen as OnlinePresetView does, and waits for the server's steps. */
    private static ActivityController<OnlinePresetPlayView> open(int presetid) {
        // The extras are the presetid and presetname that OnlinePresetTest checks in the intent
        // from OnlinePresetView.
        ActivityController<OnlinePresetPlayView> screen = Robolectric.buildActivity(OnlinePresetPlayView.class,
                new Intent(Host.app(), OnlinePresetPlayView.class).putExtra("presetid", presetid).putExtra("presetname", "Mixed")).setup();
        // The wait returns once the server's steps have been loaded into the list.
        Host.waitFor(() -> ((ListView) screen.get().findViewById(R.id.listview)).getAdapter() != null);
        return screen;
    }

    @Test
    public void aStepWhoseSymbolThisPhoneLacksIsLeftOutAndATapBeforePlaySendsNothing() throws Exception {
        Host.start();
        // The preset is added straight through the server's add endpoint with three steps. The
        // middle step uses symbol 999, which this phone's library lacks, and the JSON answer
        // carries the new preset_id.
        String answer = SysRequestHandler.sendPost("https://presets.example/addpreset.php", new JSONObject()
                .put("usernamev", "someone").put("presetname", "Mixed").put("presetdes", "-")
                .put("juppatid", "[\"101\",\"999\",\"103\"]").put("juppatcolor", "[1,2,7]").put("juppattime", "[3,5,4]"));
        OnlinePresetPlayView play = open(new JSONObject(answer).getInt("preset_id")).get();
        ListView list = play.findViewById(R.id.listview);
        // The step with 999 is left out, so two rows remain and the total falls to 3 + 4 = 7
        // seconds.
        assertEquals(List.of("Star", "Moon"), Host.rows(list, R.id.list));
        assertEquals(List.of("3 Seconds", "4 Seconds"), Host.rows(list, R.id.num));
        assertEquals("0 : 7", Host.text(play, R.id.timecount));
        // Tapping a row before play shows its name, but no frame reaches the projector.
        Host.tap(list, 1);
        assertEquals("Moon", Host.text(play, R.id.nameshowb));
        assertTrue(Host.received.isEmpty());
    }

    @Test
    public void aDroppedLinkIsMadeAgainAndLeavingWhilePlayingClosesTheShutter() throws Throwable {
        Host.start();
        // Preset id 1 is one of the presets already on the server.
        ActivityController<OnlinePresetPlayView> screen = open(1);
        Host.linkAndPlay(screen.get());
        Host.receivedChunks(2);
        // The shared Host check for a dropped link and for leaving while playing gets the
        // controller, so it can drive this screen's lifecycle.
        Host.dropLinkThenLeave(screen);
    }

    @Test
    public void anUnreachableServerShowsAToastAndClosesTheScreen() {
        Host.start();
        PresetServer.stop();
        Intent intent = new Intent(Host.app(), OnlinePresetPlayView.class).putExtra("presetid", 1);
        OnlinePresetPlayView play = Robolectric.buildActivity(OnlinePresetPlayView.class, intent).setup().get();
        // Here the screen gets no list, so the wait polls only isFinishing.
        Host.waitFor(play::isFinishing);
        assertEquals("Cannot connect to the server", ShadowToast.getTextOfLatestToast());
    }
}
