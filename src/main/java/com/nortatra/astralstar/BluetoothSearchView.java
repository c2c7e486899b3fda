/*
 * Scans for BLE devices for five seconds and lists each newly seen device name with its address.
 * The tapped device's name and address are saved into one of two preference slots, chosen by the
 * devscn extra, and then MainView is started again. Scan start and stop tasks are queued on one
 * single-thread executor, while a main-looper handler schedules the stop. Refresh stops the scan,
 * empties the list and starts over. The scan callback fills elementlist and savename, and
 * deviceadapter displays elementlist.
 */
package com.nortatra.astralstar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothSearchView extends AppCompatActivity {

    private BluetoothLeScanner btScanner;
    private SimpleAdapter deviceadapter;
    /**
     * 0 selects the first slot, stored under "ble" and "bleaddr". Any other value selects the
     * second slot, "bles" and "blesaddr". It also picks the title text.
     */
    private int devscn;
    private ListView list_viewcate;
    /**
     * De-duplicates by name, not address. Two devices that advertise the same name show as one
     * row, whichever was seen first.
     */
    private final ArrayList<String> savename = new ArrayList<>();
    /**
     * Each row map holds blename, bleaddr and blerssi. Only the first two are bound to the row
     * views.
     */
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    private ExecutorService executor;
    /**
     * Used only for the delayed stop, so removeCallbacksAndMessages(null) on it cancels exactly
     * that.
     */
    private final Handler scanHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start and stop run on one thread, so a stop followed by a start runs in that order.
        executor = Executors.newSingleThreadExecutor();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //keep screen on
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // The language is applied before setContentView so the inflated layout picks up the chosen
        // locale.
        SysFunc.setLang(BluetoothSearchView.this, prefs.getInt("lang", 0));
        Intent intent = getIntent();
        devscn = intent.getIntExtra("devscn", 0);
        setContentView(R.layout.activity_bluetoothsearch);

        list_viewcate = findViewById(R.id.listview);

        TextView titledevice = findViewById(R.id.whattopair);
        if (devscn == 0) {
            titledevice.setText(getResources().getString(R.string.newblue));
        }
        else {
            titledevice.setText(getResources().getString(R.string.newblues));
        }

        //scan process
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        btScanner = mBluetoothAdapter.getBluetoothLeScanner();

        // The adapter must exist before the scan starts, because the scan callback calls
        // notifyDataSetChanged on it.
        setupListView();
        handlescanprocess();

        FloatingActionButton returnbtn = findViewById(R.id.fabsetting);
        returnbtn.setOnClickListener(view -> {
            Intent intent1 = new Intent(BluetoothSearchView.this, MainView.class);
            startActivity(intent1);
            finish();
        });

        ImageButton refreshbtn = findViewById(R.id.refreshbtnbt);
        refreshbtn.setOnClickListener(view -> {
            // The stop is queued before the start on the same executor, so the old scan ends
            // before the new one begins.
            stopScanning();
            elementlist.clear();
            savename.clear();
            deviceadapter.notifyDataSetChanged();
            handlescanprocess();
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent intent = new Intent(BluetoothSearchView.this, MainView.class);
                startActivity(intent);
                finish();
            }
        });

    }

    // 定义Scan Callback
    private final ScanCallback leScanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // 检查蓝牙连接权限是否已授予
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(BluetoothSearchView.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            // Devices without a name are skipped, so they never appear in the list.
            String bleName = result.getDevice().getName();
            if (bleName == null) {
                return; // 如果设备名称为 null，则返回
            }

            if (!savename.contains(bleName)) {
                savename.add(bleName);
                HashMap<String,String> item = new HashMap<>();
                item.put("blename",bleName);
                item.put("bleaddr",result.getDevice().getAddress());
                item.put("blerssi", String.valueOf(result.getRssi()));
                elementlist.add(item);
                // The list change is announced through runOnUiThread because the adapter must be
                // notified on the UI thread.
                runOnUiThread(() -> deviceadapter.notifyDataSetChanged());
            }
        }
    };

    private void setupListView() {
        // getView is overridden to rebind the name and address from elementlist by position. It
        // reuses convertView and inflates a row only when there is none.
        deviceadapter = new SimpleAdapter(BluetoothSearchView.this, elementlist,
                R.layout.itemlist_bluetoothsearch,
                new String[]{"blename", "bleaddr"},
                new int[]{R.id.blenamev, R.id.bleaddrv}){
            @Override
            public View getView(int position,@Nullable View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.itemlist_bluetoothsearch, null);
                }
                TextView textVbleName = convertView.findViewById(R.id.blenamev);
                textVbleName.setText(elementlist.get(position).get("blename"));
                TextView textVbleAddr = convertView.findViewById(R.id.bleaddrv);
                textVbleAddr.setText(elementlist.get(position).get("bleaddr"));

                return convertView;
            }
        };

        list_viewcate.setAdapter(deviceadapter);
        list_viewcate.setOnItemClickListener((adapterView, view, position, l) -> {
            // The row position matches the index in elementlist.
            String blAddr = elementlist.get(position).get("bleaddr");
            String blName = elementlist.get(position).get("blename");
            final SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // For example, devscn 1 from the settings menu writes "bles" and "blesaddr", leaving
            // the first device untouched.
            if (devscn == 0) {
                editor.putString("ble", blName);
                editor.putString("bleaddr", blAddr);
            }
            else {
                editor.putString("bles", blName);
                editor.putString("blesaddr", blAddr);
            }
            // apply updates the in-memory preferences at once, so the MainView started below
            // already reads the new name.
            editor.apply();

            SysFunc.showSnackbar(findViewById(android.R.id.content), blName);
            // The one-second delay keeps the snackbar visible before this screen finishes. Any
            // scan still running is stopped in onDestroy.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent intent = new Intent(BluetoothSearchView.this, MainView.class);
                startActivity(intent);
                finish();
            }, 1000);
        });
    }

    private void handlescanprocess() {
        startScanning();
        // Each call replaces the pending stop with its own, 5 s out, so a refresh gets a full scan.
        scanHandler.removeCallbacksAndMessages(null);
        // For example, a refresh 3 s into a scan moves the stop from the 5 s mark to the 8 s mark.
        scanHandler.postDelayed(this::stopScanning, 5000); // 5 秒后停止扫描
    }


    /////Scan function
    public void startScanning() {
        // The permission check runs inside the queued task. If the permission is denied, no scan
        // starts and nothing is reported.
        executor.execute(() -> {
            // Check the Bluetooth connect permission is granted or not
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(BluetoothSearchView.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            // With Bluetooth off there is no scanner, and nothing to scan.
            if (btScanner != null) btScanner.startScan(leScanCallback);
        });
    }

    @SuppressLint("MissingPermission")
    public void stopScanning() {
        // With the connect permission denied, the stop is skipped the same way the start is.
        executor.execute(() -> {
            // Check the Bluetooth connect permission is granted or not
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(BluetoothSearchView.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            if (btScanner != null) btScanner.stopScan(leScanCallback);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A scan still running is stopped now instead of by the pending stop.
        scanHandler.removeCallbacksAndMessages(null);
        stopScanning();
        // shutdown still runs tasks already queued, so the stop submitted just above executes
        // before the executor ends.
        executor.shutdown();
    }
}
