/*
 * Lists symbol libraries from a local SQLite database, then the symbols of the chosen library, and
 * sends each tapped symbol's command bytes to a BLE device through a bound BluetoothLeService.
 * onCreate reads saved settings, builds the shutter and color command tables, shows the library
 * list and binds the service. The connection then registers this activity as callback and
 * connects, and onConnected writes the first shutter command after a delay. One ListView is reused
 * for both lists: each list method resets the parallel arrays, swaps the adapter and replaces the
 * click listeners. statlib records which list is showing, so back and return go from symbols to
 * libraries and only then close the screen.
 */
package com.nortatra.astralstar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SymbolView extends AppCompatActivity implements BluetoothLeService.BleCallback {

    private ExecutorService executor;
    private BluetoothLeService mBluetoothLeService;
    private boolean isServiceBound = false;
    /**
     * Color command bytes indexed by color index minus one, so index 1 to 7 reads entries 0 to 6.
     */
    private byte[] lasercolor;
    /**
     * Entry 0 is written once after connecting, entry 1 before the first symbol command is sent.
     */
    private ArrayList<byte[]> shutter;

    /**
     * libid and libname share positions with the rows of the library list.
     */
    private final ArrayList<String> libid = new ArrayList<>();
    private final ArrayList<String> libname = new ArrayList<>();
    /**
     * symid, symcom, symname, symcolor and symcombyte share positions with the rows of the symbol
     * list.
     */
    private final ArrayList<String> symid = new ArrayList<>();
    private final ArrayList<String> symcom = new ArrayList<>();
    private final ArrayList<String> symname = new ArrayList<>();
    private final ArrayList<Integer> symcolor = new ArrayList<>();
    /**
     * Replaced on each symbol list load; byte 2 of each entry is overwritten in place with the
     * chosen color.
     */
    private ArrayList<byte[]> symcombyte = new ArrayList<>();
    private SysFunc.LoadingDialog loadingDialog;
    private int lang;
    /**
     * True while the library list is showing; back and return then finish instead of going up a
     * level.
     */
    private boolean statlib = true;
    /**
     * Set on the first symbol tap and never reset, so the shutter command is sent only once per
     * screen.
     */
    private boolean statlaser = false;
    private boolean vnstar = false;
    private String bleaddr;
    private String currentlibid;
    /**
     * Stays -1 until a symbol is tapped, and handleColorChange ignores buttons until then.
     */
    private int currentposition = -1;
    private ListView list_viewcate;
    private RelativeLayout showboard;
    private ImageView gifshowb;
    private TextView nameshowb, showCurrentLibrary;
    private LinearLayout showcolorboard;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pairs each button id with a color index, for example greenbtn gives 3, which selects
     * lasercolor[2] and is stored in symcolor.
     */
    private final int[][] buttonColorMap = {
            {R.id.whitebtn, 1},
            {R.id.redbtn, 2},
            {R.id.greenbtn, 3},
            {R.id.bluebtn, 4},
            {R.id.yellowbtn, 5},
            {R.id.magentabtn, 6},
            {R.id.cyanbtn, 7}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_symbol);

        final SharedPreferences prefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
        bleaddr = prefs.getString("bleaddr", "0");
        lang = prefs.getInt("lang", 0);
        vnstar = prefs.getBoolean("vnstar", false);
        //system lang
        SysFunc.setLang(this, lang);
        loadingDialog = new SysFunc.LoadingDialog(this);
        // Cancelling the connection dialog leaves the screen.
        loadingDialog.setOnCancelListener(dialog -> finish());


        list_viewcate = findViewById(R.id.listview);
        showboard = findViewById(R.id.showb);
        gifshowb = findViewById(R.id.gifshowb);
        nameshowb = findViewById(R.id.nameshowb);
        showCurrentLibrary = findViewById(R.id.heading);
        showcolorboard = findViewById(R.id.laserselect);
        SwitchMaterial vnSwitch = findViewById(R.id.vnsw);

        vnSwitch.setUseMaterialThemeColors(false);
        vnSwitch.setChecked(vnstar);
        // The new value is saved and the library list reloaded, which also leaves an open symbol
        // list.
        vnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            vnstar = isChecked;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("vnstar", vnstar);
            editor.apply();
            listviewcre();
        });

        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(view -> {
            if (!statlib) {
                listviewcre();
            } else {
                finish();
            }
        });

        //Shutter laser commands
        shutter = SysFunc.laserShutter();
        //Laser color commands
        lasercolor = SysFunc.laserColor();
        //on click to change laser color
        for (int[] entry : buttonColorMap) {
            // Each listener captures its own entry, so every button sends its own index.
            findViewById(entry[0]).setOnClickListener(v -> handleColorChange(entry[1]));
        }

        listviewcre();
        connectBle();
        // Back follows the same two-level rule as the return button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!statlib) {
                    listviewcre();
                } else {
                    finish();
                }
            }
        });
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) iBinder;
            mBluetoothLeService = binder.getService();
            // Without Bluetooth ready the screen closes before any callback is registered.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(SymbolView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The callback is set before connect so onConnected reaches this activity.
            mBluetoothLeService.setBleCallback(SymbolView.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private void connectBle(){
        loadingDialog.showDialog();
        Intent intent = new Intent(this, BluetoothLeService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // onDestroy unbinds only when this flag is set.
        isServiceBound = true;
    }

    @Override
    public void onConnected() {
        // Delay before writing data to the BLE device
        mainHandler.postDelayed(() -> {
            // This code will run after the delay
            mBluetoothLeService.writeChunked(shutter.get(0));
            // The dialog shown by connectBle closes only after the first shutter write.
            loadingDialog.dismissDialog();
        }, 2000); // 2000 milliseconds = 2 seconds
    }

    @Override
    public void onDisconnected() {
        // The service calls this from a Bluetooth thread, and a toast needs the UI thread.
        runOnUiThread(() -> Toast.makeText(SymbolView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show());
    }

    @Override
    public void onServicesDiscovered() {

    }

    @Override
    public void onDataAvailable(byte[] data) {

    }

    private void handleColorChange(int colorIndex) {
        if (currentposition < 0) return;

        // Storing the index keeps the color when the symbol is tapped again or its row is redrawn.
        symcolor.set(currentposition, colorIndex);
        byte[] updatedCmd = symcombyte.get(currentposition);
        // Byte 2 of the cached command holds the color; blue, index 4, writes lasercolor[3] there
        // before sending.
        updatedCmd[2] = lasercolor[colorIndex - 1];
        mBluetoothLeService.writeChunked(updatedCmd);
        // The adapter reads the same symcolor list, so redrawn rows show the new color.
        list_viewcate.invalidateViews();
        nameshowb.setTextColor(Color.parseColor(SysFunc.getColorHex(colorIndex)));
    }

    private void listviewcre(){
        statlib = true;
        showcolorboard.setVisibility(View.GONE);
        showCurrentLibrary.setText(R.string.symlibrary);
        libid.clear();
        libname.clear();

        // try-with-resources closes the cursor, database and helper even when reading fails.
        try (DBLibrary dbLibrary = new DBLibrary(this);
             SQLiteDatabase db = dbLibrary.getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM library", null)) {
            while (cursor.moveToNext()) {
                String cate = cursor.getString(1);
                // Name columns start at index 2, one per language, so lang 0 reads column 2 and
                // lang 1 reads column 3.
                String cateName = cursor.getString(lang + 2);
                // Category 1 is always listed; category 2 only when the VN switch is on, with a
                // VN- prefix.
                if ("1".equals(cate)) {
                    libid.add(cursor.getString(0));
                    libname.add(cateName);
                } else if (vnstar && "2".equals(cate)) {
                    libid.add(cursor.getString(0));
                    libname.add("VN-" + cateName);
                }
            }
        }

        list_viewcate.setAdapter(new SysFunc.CustomAdapterIcon(this, libname, null, null));
        // Replaces any symbol click listener left from listsymbol; the long-click listener set
        // there is not cleared.
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            currentlibid = libid.get(position);
            String libNameSelected = libname.get(position);
            showCurrentLibrary.setText(libNameSelected);
            listsymbol();
        });
    }

    private void listsymbol(){
        // Marks the symbol level, so back and return reload the library list.
        statlib = false;
        symid.clear();
        symcom.clear();
        symname.clear();
        symcolor.clear();

        try (DBLibrary dbLibrary = new DBLibrary(this);
             SQLiteDatabase db = dbLibrary.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM symbol WHERE lib_id=?", new String[]{currentlibid})) {
            while (cursor.moveToNext()) {
                symid.add(cursor.getString(1));
                symcom.add(cursor.getString(2));
                // Symbol name columns start one place later than library names, at index 3.
                symname.add(cursor.getString(lang + 3));
                // Each symbol starts white, matching color index 1.
                symcolor.add(1); // Initialize color as white (1)
            }
        }
        // Converted in one step after the loop, so its positions line up with symcom.
        symcombyte = SysFunc.convertStringtoByteArr(symcom);

        list_viewcate.setAdapter(new SysFunc.CustomAdapterIconColor(this, symname, symcolor));
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            currentposition = position;
            showboard.setVisibility(View.VISIBLE);
            showcolorboard.setVisibility(View.VISIBLE);
            nameshowb.setText(symname.get(position));
            nameshowb.setTextColor(Color.parseColor(SysFunc.getColorHex(symcolor.get(position))));
            Glide.with(this).asGif().load(R.drawable.bgon).into(gifshowb);

            byte[] laserCmd = symcombyte.get(position);
            // Every tap re-applies the stored color, so the command always carries the last chosen
            // color.
            laserCmd[2] = lasercolor[symcolor.get(position) - 1];

            // The first tap opens the shutter and waits 800 ms before the symbol command; later
            // taps send it at once.
            if (!statlaser) {
                statlaser = true;
                mBluetoothLeService.writeChunked(shutter.get(1));
                mainHandler.postDelayed(() -> mBluetoothLeService.writeChunked(laserCmd), 800);
            } else {
                mBluetoothLeService.writeChunked(laserCmd);
            }
        });

        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            symDescription(symid.get(position), symname.get(position));
            // Returning true consumes the long press so the click action does not also run.
            return true;
        });
    }

    private void symDescription(final String symId, final String symbolname) {
        // The description text is looked up by symbol id and language before the popup is built.
        final String descriptionText = SysFunc.getSymDescription(this, lang, symId);
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.item_dialogsymdescription, findViewById(R.id.popup_desitem));
            // The popup is sized to its content and created focusable, then centred on screen.
            final PopupWindow popUp = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popUp.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView showname = layout.findViewById(R.id.heading);
            showname.setText(symbolname);

            TextView descriptiontxt = layout.findViewById(R.id.descriptiontxt);
            descriptiontxt.setText(descriptionText);

            Button btn_close_popup = layout.findViewById(R.id.btn_close_popup);
            // The close button dismisses only this popup instance.
            btn_close_popup.setOnClickListener(v -> popUp.dismiss());


        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding relies on the flag set in connectBle.
        if (isServiceBound) unbindService(serviceConnection);
        // The delayed first write after connecting is dropped with the screen.
        mainHandler.removeCallbacksAndMessages(null);
        if (mBluetoothLeService != null) {
            // Clearing the callback stops the service from calling into the destroyed activity.
            mBluetoothLeService.setBleCallback(null);
        }
        executor.shutdown();
    }
}
