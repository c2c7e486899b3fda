/*
 * Tests BluetoothLeService against the projector that Host simulates. setUp builds its own service
 * instance, separate from Host.service, and records callback events by name. It then connects and
 * waits for service discovery, so each test starts on a live link.
 */
package com.nortatra.astralstar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {

    private final List<String> events = new ArrayList<>();
    private BluetoothLeService service;

    @Before
    public void setUp() throws Exception {
        // Also clears the received chunks and installs the projector's connection interceptor.
        Host.phone();
        service = Robolectric.buildService(BluetoothLeService.class).create().get();
        service.setBleCallback(new BluetoothLeService.BleCallback() {
            @Override public void onConnected() { events.add("connected"); }
            @Override public void onDisconnected() { events.add("disconnected"); }
            @Override public void onServicesDiscovered() { events.add("discovered"); }
            @Override public void onDataAvailable(byte[] data) { events.add("data"); }
        });
        assertTrue(service.isBluetoothReady());
        service.connect(Host.PROJECTOR);
        // Host posts the projector's connection state on the main looper, and waitFor runs that
        // looper until discovery is reported.
        Host.waitFor(() -> events.contains("discovered"));
    }

    @Test
    public void connectsFindsTheUartEnablesNotificationsAndWritesIn20ByteChunks() {
        assertTrue(service.isConnected());
        // 2902 is the standard client characteristic configuration descriptor. Notifications count
        // as on only when ENABLE_NOTIFICATION_VALUE was written to it.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                Host.uart.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")).getValue());
        // 45 distinct bytes split into 20 + 20 + 5 chunks; the distinct values let the concat
        // check catch reordered chunks.
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        service.writeChunked(data);
        List<byte[]> chunks = Host.receivedChunks(3);
        assertEquals(List.of(20, 20, 5), List.of(chunks.get(0).length, chunks.get(1).length, chunks.get(2).length));
        assertArrayEquals(data, Host.concat(chunks));
    }

    @Test
    public void aDroppedLinkIsReportedAndLaterWritesGoNowhere() throws InterruptedException {
        // Index 0 is the link opened in setUp. Host's wrapper posts the disconnection on the main
        // looper, so pass(0) has to run before the events are checked.
        shadowOf(shadowOf(Host.adapter().getRemoteDevice(Host.PROJECTOR)).getBluetoothGatts().get(0))
                .notifyDisconnection(Host.PROJECTOR);
        Host.pass(0);
        assertTrue(events.contains("disconnected"));
        assertFalse(service.isConnected());
        service.writeChunked(new byte[]{1, 2, 3});
        // Gives the service's own threads time to write, so an empty list means nothing was sent,
        // not that the check came too early.
        Thread.sleep(300);
        assertTrue(Host.received.isEmpty());
    }

    @Test
    public void onAndroid11WhichHasNoConnectPermissionItConnectsAndWrites() {
        // API 30 is Android 11, which has no BLUETOOTH_CONNECT permission. Denying it checks that
        // the service does not rely on it there.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        shadowOf(Host.app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Drops the "discovered" event left by setUp so the wait sees the new link's own event.
        events.clear();
        service.connect(Host.PROJECTOR);
        Host.waitFor(() -> events.contains("discovered"));
        service.writeChunked(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, Host.receivedChunks(1).get(0));
    }
}
