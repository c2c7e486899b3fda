/*
 * Checks MainView with and without a saved first device. With none, symBtn sends devscn 0 to the
 * device search and MainView finishes. With the projector saved, a new MainView shows its name and
 * opens the symbol, online and preset screens. The fab menu has three entries, and entry 1 opens
 * the search with devscn 1.
 */
package com.nortatra.astralstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        Host.phone();
    }

    @Test
    public void showsTheDevicesAndOpensEachScreen() {
        MainView main = Host.start();
        assertEquals("None", Host.text(main, R.id.bledevice));
        assertEquals("None", Host.text(main, R.id.bledevices));
        main.findViewById(R.id.symBtn).performClick();
        assertEquals(0, Host.next(BluetoothSearchView.class).getIntExtra("devscn", -1));
        assertTrue(main.isFinishing());

        Host.chooseProjector();
        // Built after the preferences are written, so this instance shows the saved device.
        main = Robolectric.buildActivity(MainView.class).setup().get();
        assertEquals("Projector", Host.text(main, R.id.bledevice));
        main.findViewById(R.id.symBtn).performClick();
        // Each Host.next call takes the oldest started activity and asserts its class, so the
        // screens must start in this order.
        Host.next(SymbolView.class);
        main.findViewById(R.id.onlineView).performClick();
        Host.next(OnlinePresetView.class);
        main.findViewById(R.id.presetView).performClick();
        Host.next(PresetView.class);

        main = Robolectric.buildActivity(MainView.class).setup().get();
        main.findViewById(R.id.fab).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, menu.getListView().getAdapter().getCount());
        Host.choose(1);
        assertEquals(1, Host.next(BluetoothSearchView.class).getIntExtra("devscn", -1));
    }
}
