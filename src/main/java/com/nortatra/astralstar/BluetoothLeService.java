/*
 * Keeps one BLE GATT link to a peripheral with a single characteristic used for both notifications
 * and writes, and hands the service instance itself to binders through LocalBinder. A caller runs
 * isBluetoothReady, sets a BleCallback, then calls connect. On connection the gatt callback asks
 * for high priority and service discovery. Discovery finds the characteristic, enables
 * notifications, asks for a larger MTU and reports each stage to the listener. Incoming
 * notifications go to onDataAvailable, outgoing bytes go through write or writeChunked. close
 * clears the handle, the characteristic and the connected flag, and runs on disconnect, on unbind
 * and before every new connect.
 */
package com.nortatra.astralstar;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;
import java.util.UUID;

public class BluetoothLeService extends Service {

    /**
     * Starting payload size per write. onMtuChanged takes the minimum with this value, so it can
     * lower chunkSize but never raise it: an MTU of 247 gives min(244, 20) = 20, and an MTU of 15
     * gives 12.
     */
    private static final int DEFAULT_CHUNK_SIZE = 20;

    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic uartChar;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private final IBinder binder = new LocalBinder();

    /**
     * Set true on the connected state change, and cleared by both the disconnected change and
     * close.
     */
    private boolean isConnected = false;
    /**
     * Read by the background thread of writeChunked on every loop pass, so a later MTU change
     * takes effect mid-transfer.
     */
    private int chunkSize = DEFAULT_CHUNK_SIZE;

    public interface BleCallback {
        void onConnected();
        void onDisconnected();
        void onServicesDiscovered();
        void onDataAvailable(byte[] data);
    }

    private static final String TAG = "BLE";

    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHAR_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, which the peer reads to learn
     * that notifications are wanted.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BleCallback bleCallback;

    /**
     * Only one listener is held, and each call replaces it. Every call site checks for null, so
     * passing null just silences events.
     */
    public void setBleCallback(BleCallback callback) {
        this.bleCallback = callback;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG,"Connected");
                isConnected = true;
                // Without the connect permission the link is flagged connected, but discovery
                // never starts and onConnected is never sent.
                if (hasConnectPermission()) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    gatt.discoverServices();
                    if (bleCallback != null) bleCallback.onConnected();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG,"Disconnected");
                isConnected = false;

                if (bleCallback != null) bleCallback.onDisconnected();
                // The listener hears of the drop first. close then releases the GATT handle, so
                // the next connect starts from a fresh object.
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // If the service or characteristic is missing, nothing is reported and uartChar
                // stays null, so write and writeChunked return at once.
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                if (service != null) {
                    uartChar = service.getCharacteristic(CHAR_UUID);
                    if (uartChar != null) {
                        // enableNotifications works on the bluetoothGatt field rather than this
                        // gatt parameter. Both hold the object that connect stored.
                        enableNotifications();
                        if (hasConnectPermission()) {
                            gatt.requestMtu(247);
                        }
                        if (bleCallback != null) bleCallback.onServicesDiscovered();
                    }
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Three bytes of each ATT packet are header, so the usable payload is mtu - 3.
                chunkSize = Math.min(mtu - 3, DEFAULT_CHUNK_SIZE); // BLE overhead
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (bleCallback != null) bleCallback.onDataAvailable(characteristic.getValue());
        }

    };

    public class LocalBinder extends android.os.Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /**
     * Fetches the manager once but refreshes the adapter on every call. connect returns silently
     * unless this has run and found an adapter.
     */
    public boolean isBluetoothReady() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (bluetoothManager == null) return false;

        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void connect(String address) {
        if (bluetoothAdapter == null || address == null) return;

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device != null) {
            // Drops any earlier link first, so at most one GATT handle is held. The result of the
            // new connection arrives later in gattCallback.
            close(); // disconnect old
            if (hasConnectPermission()) {
                bluetoothGatt = device.connectGatt(this, false, gattCallback);
            }
        }
    }

    /**
     * Only asks for the disconnect. The resulting state change then runs close through
     * gattCallback.
     */
    public void disconnect() {
        if (bluetoothGatt == null) return;
        if (hasConnectPermission()) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * The fields are cleared even when the permission is missing, and then the handle is not
     * closed.
     */
    public void close() {
        if (bluetoothGatt != null && hasConnectPermission()) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        bluetoothGatt = null;
        uartChar = null;
        isConnected = false;
    }

    public void enableNotifications() {
        if (!hasConnectPermission() || bluetoothGatt == null || uartChar == null) return;

        // This call only turns on local delivery. Writing the descriptor below is what makes the
        // peripheral start sending.
        bluetoothGatt.setCharacteristicNotification(uartChar, true);
        BluetoothGattDescriptor cccd = uartChar.getDescriptor(CCCD_UUID);
        if (cccd != null) {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(cccd);
        }
    }

    public void write(byte[] data) {
        if (bluetoothGatt == null || uartChar == null) return;
        // Sends the whole array in one write without splitting it. writeChunked is the path that
        // respects chunkSize.
        uartChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        uartChar.setValue(data);
        if (!hasConnectPermission()) {
            return;
        }
        bluetoothGatt.writeCharacteristic(uartChar);
    }

    public void writeChunked(byte[] data) {
        if (!hasConnectPermission() || bluetoothGatt == null || uartChar == null) return;

        // Runs on a new thread so the 15 ms gaps do not block the caller. For 50 bytes with
        // chunkSize 20 it writes bytes 0–19, 20–39 and 40–49. The final 500 ms sleep only holds
        // the thread before it ends.
        new Thread(() -> {
            try {
                uartChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                for (int i = 0; i < data.length; i += chunkSize) {
                    byte[] chunk = Arrays.copyOfRange(data, i, Math.min(data.length, i + chunkSize));
                    uartChar.setValue(chunk);
                    if (!hasConnectPermission()) {
                        return;
                    }
                    bluetoothGatt.writeCharacteristic(uartChar);
                    Thread.sleep(15);
                }
                Thread.sleep(500);
            } catch (Exception e) {
                Log.e(TAG,"writeChunked error", e);
            }
        }).start();
    }

    /**
     * Below Android 12 this always returns true, so every guard in this class passes there.
     */
    private boolean hasConnectPermission() {
        // Android 12 (S) is where BLUETOOTH_CONNECT became a runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true; // Pre-Android 12 does not require runtime permission
        }
    }

}
