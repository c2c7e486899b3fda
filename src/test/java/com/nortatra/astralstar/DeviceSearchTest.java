/*
 * Drives the device search screen the way a user reaches it. The first test opens it from
 * MainView's menu as the second-device search. It then feeds results straight into the scanner
 * callback the screen registered and follows a tap through to preferences and back to MainView.
 * The second test turns Bluetooth off so that no scanner exists, and collects any uncaught
 * exception while the screen runs its whole lifecycle.
 */
package com.nortatra.astralstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {

    @Before
    public void setUp() throws Exception {
        Host.phone();
    }

    /**
     * Builds a result with RSSI -50, no scan record and timestamp 0. The adapter returns the
     * device for an address, and its name is set on that device.
     */
    private static ScanResult found(String address, String name) {
        BluetoothDevice device = Host.adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return new ScanResult(device, null, -50, 0);
    }

    @Test
    public void listsEachNamedDeviceOnceAndSavesTheTappedOneAsSecondDevice() {
        MainView main = Host.start();
        main.findViewById(R.id.fab).performClick();
        // Menu entry 1 is the second-device search; HomeTest shows it starts the search with
        // devscn 1.
        Host.choose(1);
        BluetoothSearchView search = Host.follow(BluetoothSearchView.class);
        assertEquals("Second device", Host.text(search, R.id.whattopair));

        ShadowBluetoothLeScanner scanner = shadowOf(Host.adapter().getBluetoothLeScanner());
        // Loops the main looper until the screen has started scanning and registered its callback.
        Host.waitFor(() -> !scanner.getScanCallbacks().isEmpty());
        ScanCallback scan = scanner.getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, found(Host.PROJECTOR, "Projector"));
        // A second address under a name already listed is not added, and the first address stays.
        // A device with no name is left out.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, found("00:11:22:33:44:66", "Projector"));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, found("00:11:22:33:44:77", null));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, found("00:11:22:33:44:88", "Lamp"));
        ListView list = search.findViewById(R.id.listview);
        assertEquals(List.of("Projector", "Lamp"), Host.rows(list, R.id.blenamev));
        assertEquals(List.of(Host.PROJECTOR, "00:11:22:33:44:88"), Host.rows(list, R.id.bleaddrv));
        // After 5 s of app time the scan must have stopped and unregistered its callback.
        Host.pass(5000);
        Host.waitFor(() -> scanner.getScanCallbacks().isEmpty());

        // Refresh empties the list. The old callback object is then fed directly, so the result
        // reaches the screen whether or not the scan restarted.
        search.findViewById(R.id.refreshbtnbt).performClick();
        assertEquals(0, list.getAdapter().getCount());
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, found("00:11:22:33:44:88", "Lamp"));
        // The tap saves under bles and blesaddr; the check on ble below proves that the first
        // device is left untouched.
        Host.tap(list, 0);
        SharedPreferences prefs = Host.app().getSharedPreferences("setting", 0);
        assertEquals("Lamp", prefs.getString("bles", null));
        assertEquals("00:11:22:33:44:88", prefs.getString("blesaddr", null));
        // Lets the main looper show the snackbar before its text is read.
        Host.pass(100);
        TextView snackbar = search.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Lamp", snackbar.getText().toString());
        assertEquals("None", prefs.getString("ble", "None"));

        // The search then starts MainView, which must show the new second device.
        main = Host.follow(MainView.class);
        assertEquals("Lamp", Host.text(main, R.id.bledevices));
    }

    @Test
    public void withBluetoothOffTheSearchOpensAndClosesWithoutACrash() throws InterruptedException {
        shadowOf(Host.adapter()).setEnabled(false);
        // With the adapter off and scanning not always available, getBluetoothLeScanner returns
        // null.
        shadowOf(Host.adapter()).setBleScanAlwaysAvailable(false);
        assertNull(Host.adapter().getBluetoothLeScanner());
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Keeps the handler that was installed and collects crashes from any thread instead. The
        // finally block puts the handler back even if a step throws.
        Thread.UncaughtExceptionHandler android = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            ActivityController<BluetoothSearchView> search = Robolectric.buildActivity(BluetoothSearchView.class).setup();
            search.get().findViewById(R.id.refreshbtnbt).performClick();
            Host.pass(5000);
            search.pause().stop().destroy();
            // Gives background threads time to crash after destroy.
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(android);
        }
        assertEquals(List.of(), crashes);
    }
}
