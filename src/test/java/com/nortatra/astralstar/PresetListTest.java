/*
 * Tests PresetView, the list of saved presets, with one preset saved in setUp and reached from
 * MainView. setUp chooses no projector, so in the second test play opens device search, while the
 * first test chooses one before playing. A row tap offers choices, where 0 plays and 1 edits, and
 * each passes presetid and presetname on.
 */
package com.nortatra.astralstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresetListTest {

    private PresetView presets;
    /**
     * The cusprogram id returned by savePreset, expected back in the intents.
     */
    private String id;

    @Before
    public void setUp() throws Exception {
        Host.phone();
        MainView main = Host.start();
        id = Host.savePreset("Evening", new String[]{"101", "1", "4"});
        main.findViewById(R.id.presetView).performClick();
        presets = Host.follow(PresetView.class);
    }

    @Test
    public void listsSavedPresetsAndOpensThemToPlayOrEdit() {
        ListView list = presets.findViewById(R.id.listview);
        assertEquals(List.of("Evening"), Host.rows(list, R.id.prename));
        assertEquals(List.of("May 01, 2026 10:00"), Host.rows(list, R.id.predate));

        Host.tap(list, 0);
        Host.choose(1);
        Intent edit = Host.next(PresetCreateView.class);
        assertEquals(id, edit.getStringExtra("presetid"));
        assertEquals("Evening", edit.getStringExtra("presetname"));
        // Editing finishes the list, so it is built again for the play check.
        assertTrue(presets.isFinishing());

        // A chosen projector lets play go on to PresetPlayView instead of device search.
        Host.chooseProjector();
        presets = Robolectric.buildActivity(PresetView.class).setup().get();
        Host.tap(presets.findViewById(R.id.listview), 0);
        Host.choose(0);
        Intent play = Host.next(PresetPlayView.class);
        assertEquals(id, play.getStringExtra("presetid"));
        assertEquals("Evening", play.getStringExtra("presetname"));

        presets.findViewById(R.id.addnewbtn).performClick();
        // The add button opens the editor with no presetid.
        assertEquals(null, Host.next(PresetCreateView.class).getStringExtra("presetid"));
        presets.findViewById(R.id.returnbtn).performClick();
        Host.next(MainView.class);
    }

    @Test
    public void playWithNoDeviceChosenOpensTheDeviceSearch() {
        Host.tap(presets.findViewById(R.id.listview), 0);
        Host.choose(0);
        // Without a projector, play opens BluetoothSearchView with devscn 0.
        assertEquals(0, Host.next(BluetoothSearchView.class).getIntExtra("devscn", -1));
    }
}
