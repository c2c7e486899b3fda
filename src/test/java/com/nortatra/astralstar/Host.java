package com.nortatra.astralstar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import presetserver.PresetServer;

/**
 * Plays, for the tests, what is outside the app: Android starting the screens the app asks for and
 * running its main looper, the user's permission grants, Bluetooth and location, the projector
 * (through Robolectric's Bluetooth shadows) and the servers (the stubs/ server).
 */
final class Host {

    static final String PROJECTOR = "00:11:22:33:44:55";
    /** Every chunk the projector received, in order. */
    static final List<byte[]> received = new CopyOnWriteArrayList<>();
    static BluetoothGattCharacteristic uart;
    /** The app's BLE service, as Android binds it. */
    static BluetoothLeService service;
    /** The app's own callback and handle of the newest link. */
    private static BluetoothGattCallback appCallback;
    private static BluetoothGatt appGatt;

    static final byte[] SHUTTER_CLOSE = Arrays.copyOf(new byte[]{(byte) 0xA5, 0x00}, 40);
    static final byte[] SHUTTER_OPEN = Arrays.copyOf(new byte[]{(byte) 0xA5, 0x01}, 8);

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * A phone with the app's permissions granted, Bluetooth and location on, the projector in reach
     * and the stub server up.
     */
    static void phone() throws Exception {
        PresetServer.start();
        grantPermissions();
        shadowOf(adapter()).setEnabled(true);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        received.clear();
        projector();
        // Android binds the app's BLE service.
        service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BluetoothLeService.class), service.onBind(new Intent()));
    }

    static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Answers, as the user in Android's dialog, the permission request that the activity made last. */
    static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(request.intent, shadow.getNextStartedActivity());
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) grantPermissions();
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** The projector: service ffe0 with characteristic ffe1; its link comes up after connectGatt returns. */
    private static void projector() {
        BluetoothDevice device = adapter().getRemoteDevice(PROJECTOR);
        shadowOf(device).setName("Projector");
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(
                    UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            uart = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            uart.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(uart);
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            BluetoothGattCallback app = shadow.getGattCallback();
            appCallback = app;
            appGatt = gatt;
            Handler link = new Handler(Looper.getMainLooper());
            shadow.setGattCallback(new BluetoothGattCallback() {
                // A real link reports after the call that caused it has returned, and not once closed.
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    link.post(() -> {
                        if (!shadow.isClosed()) app.onConnectionStateChange(g, status, newState);
                    });
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    received.add(c.getValue().clone());
                }
            });
            link.post(() -> shadow.notifyConnection(PROJECTOR));
        });
    }

    /** Presses play twice: the first press links to the projector, which gets the closed shutter; the second plays. */
    static void linkAndPlay(Activity screen) {
        screen.findViewById(R.id.playstopbtn).performClick();
        receivedChunks(2);
        received.clear();
        screen.findViewById(R.id.playstopbtn).performClick();
    }

    /** The number of links that the app has opened to the projector. */
    static int links() {
        return shadowOf(adapter().getRemoteDevice(PROJECTOR)).getBluetoothGatts().size();
    }

    /**
     * The projector drops the link while screen plays, and Android tells the app on a Bluetooth
     * thread. The screen must link again; leaving it then must close the shutter and end the sends.
     */
    static void dropLinkThenLeave(ActivityController<? extends Activity> screen) throws Throwable {
        int before = links();
        Throwable[] failure = new Throwable[1];
        Thread binder = new Thread(() -> {
            try {
                appCallback.onConnectionStateChange(appGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        binder.start();
        binder.join();
        if (failure[0] != null) throw failure[0];
        waitFor(() -> links() > before && service.isConnected());
        // The screen's first write on a new link comes 2 s after it.
        pass(2500);
        Thread.sleep(100);
        received.clear();
        screen.pause().stop().destroy();
        assertArrayEquals(SHUTTER_CLOSE, concat(receivedChunks(2)));
        pass(6000);
        Thread.sleep(200);
        assertEquals(2, received.size());
    }

    /**
     * Runs the main looper and the app's threads until done holds, its clock at twice the pace of
     * the real one, which the app's own threads (network, BLE writes) run by.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            pass(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets millis of the app's time pass. */
    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until the projector has received count chunks, and returns them. */
    static List<byte[]> receivedChunks(int count) {
        waitFor(() -> received.size() >= count);
        return new ArrayList<>(received);
    }

    /** The next screen that the app asked Android for; it must be of class screen. */
    static Intent next(Class<?> screen) {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts, as Android would, the screen that the app asked for; it must be of class screen. */
    static <T extends Activity> T follow(Class<T> screen) {
        return Robolectric.buildActivity(screen, next(screen)).setup().get();
    }

    /** The first start, as a user's: SplashScreen copies the databases and opens MainView. */
    static MainView start() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        return follow(MainView.class);
    }

    /** Saves the projector as the first device, as the device search does. */
    static void chooseProjector() {
        app().getSharedPreferences("setting", 0).edit()
                .putString("ble", "Projector").putString("bleaddr", PROJECTOR).apply();
    }

    /** Stores a preset as the editor does: items are {symbol id, colour, seconds}; returns its id. */
    static String savePreset(String name, String[]... items) {
        try (DBCustom helper = new DBCustom(app()); SQLiteDatabase db = helper.getWritableDatabase()) {
            ContentValues preset = new ContentValues();
            preset.put("cus_name", name);
            preset.put("cus_temp1", "May 01, 2026 10:00");
            long id = db.insert("cusprogram", null, preset);
            for (String[] item : items) {
                ContentValues element = new ContentValues();
                element.put("cus_id", id);
                element.put("ele_symid", item[0]);
                element.put("ele_color", item[1]);
                element.put("ele_time", item[2]);
                db.insert("cuselement", null, element);
            }
            return String.valueOf(id);
        }
    }

    /** The rows of a customdb query, each as its columns' text joined by "|". */
    static List<String> query(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        try (DBCustom helper = new DBCustom(app()); SQLiteDatabase db = helper.getReadableDatabase();
             Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder(cursor.getString(0));
                for (int i = 1; i < cursor.getColumnCount(); i++) row.append('|').append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The popup that shows last, with its content. */
    static View popup() {
        waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null);
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    /** The first view of class type under root. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The chunks joined, as the projector reads them. */
    static byte[] concat(List<byte[]> chunks) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) all.writeBytes(chunk);
        return all.toByteArray();
    }

    /** The texts of a list's rows, read from the row views that the adapter makes. */
    static List<String> rows(ListView list, int textId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return rows;
    }

    static void tap(ListView list, int position) {
        shadowOf(list).performItemClick(position);
    }

    static void longPress(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
    }

    /** Answers the input dialog that shows last with text. */
    static void type(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(0);
    }

    /** Taps an entry of the menu dialog that shows last. */
    static void choose(int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        shadowOf(dialog.getListView()).performItemClick(position);
    }
}
