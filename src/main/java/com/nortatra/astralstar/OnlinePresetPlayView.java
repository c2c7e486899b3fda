/*
 * Plays an online preset on a laser device over Bluetooth LE. The preset's steps are fetched as
 * JSON from a server on a worker thread, then, on the UI thread, matched against the local symbol
 * table, summed into a total time and shown in a list. The first tap on the play button binds
 * BluetoothLeService and connects, and later taps start or stop playback. While playing, a
 * one-second countdown over the total time walks through the steps and sends each step's command
 * bytes, then starts again from the first step when it ends.
 */
package com.nortatra.astralstar;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets connection events from BluetoothLeService through BleCallback, once onServiceConnected
 * registers it.
 */
public class OnlinePresetPlayView extends AppCompatActivity implements BluetoothLeService.BleCallback {

    /**
     * Made visible only while playback runs and hidden again by stopPlaying.
     */
    private RelativeLayout showboard;

    private ImageView gifshowb;
    private TextView nameshowb,timecountdown;

    private CountDownTimer countTimer;
    private FloatingActionButton playstopbtn;
    private ListView list_viewcate;

    /**
     * symID, symColor and symTime are filled together per JSON item. symName and symCom get an
     * entry only for ids found in the local symbol table; the other steps are then removed, so
     * every list keeps the same positions.
     */
    private final ArrayList<String> symID = new ArrayList<>();
    private final ArrayList<String> symName = new ArrayList<>();
    private final ArrayList<String> symCom = new ArrayList<>();
    private final ArrayList<Integer> symColor = new ArrayList<>();
    /**
     * Holds the command bytes converted from symCom, one array per step, in the same order. Byte 2
     * of each array is overwritten with the step's laser colour before it is sent.
     */
    private ArrayList<byte[]> symcombyte = new ArrayList<>();
    private final ArrayList<Integer> symTime = new ArrayList<>();

    /**
     * Index 0 is the command sent on connect and on stop. Index 1 is sent once before the first
     * step whenever statlaser is false.
     */
    private ArrayList<byte[]> shutter;
        /**
         * Indexed by a step's colour code minus one, so colour codes are taken as starting at 1.
         */
        private byte[] lasercolor;

    private BluetoothLeService mBluetoothLeService;
    private boolean isServiceBound = false;

    private SysFunc.LoadingDialog loadingDialog;

    /**
     * checkplaybtn is true while playback runs. statlaser is true after shutter.get(1) has been
     * sent and until shutter.get(0) is sent by stopPlaying.
     */
    private boolean checkplaybtn = false, statlaser = false;
    private String bleaddr;
    private int lang;
    /**
     * playposition is the index of the current step. countswitch counts the seconds already spent
     * in that step. countsumt is the preset's total length in seconds.
     */
    private int playposition = 0, countswitch = 0, countsumt = 0, presetid;

    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private ExecutorService executor;

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pool is sized to the processor count, but getdatapreset is the only task submitted
        // to it.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        // Keeps the screen on for as long as this activity is shown, so a running preset stays
        // visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences prefs = getSharedPreferences("setting", Context.MODE_PRIVATE);

        bleaddr = prefs.getString("bleaddr","0");
        lang = prefs.getInt("lang",0);
        // The language is applied before the layout is inflated. lang also selects the name column
        // in loadSymbolData.
        SysFunc.setLang(OnlinePresetPlayView.this, lang);

        Intent intent = getIntent();
        presetid = intent.getIntExtra("presetid",0);
        String presetname = intent.getStringExtra("presetname");

        setContentView(R.layout.activity_onlinepresetplay);
        showboard = findViewById(R.id.showb);
        gifshowb = findViewById(R.id.gifshowb);
        timecountdown = findViewById(R.id.timecount);
        nameshowb = findViewById(R.id.nameshowb);
        list_viewcate = findViewById(R.id.listview);

        TextView txtpresetname = findViewById(R.id.presetnames);
        txtpresetname.setText(presetname);

        loadingDialog = new SysFunc.LoadingDialog(OnlinePresetPlayView.this);
        shutter = SysFunc.laserShutter();
        lasercolor = SysFunc.laserColor();

        playstopbtn = findViewById(R.id.playstopbtn);
        playstopbtn.setOnClickListener(v -> {
            if(mBluetoothLeService == null){
                connectBle();
            }else{
                if(!checkplaybtn) {
                    startPlaying();
                } else {
                    stopPlaying();
                }
            }
        });

        findViewById(R.id.returnbtn).setOnClickListener(v -> finish());

        // Loading starts straight away, so the list fills before any Bluetooth connection is made.
        getdatapreset();

        // เพิ่ม OnBackPressedCallback ให้ onBackPressed
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    private void connectBle(){
        // The dialog stays up until onConnected dismisses it after its delay, or until
        // onServiceConnected finds Bluetooth not ready.
        loadingDialog.showDialog();
        Intent serviceIntent = new Intent(OnlinePresetPlayView.this, BluetoothLeService.class);
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Set right after the bind request so that onDestroy unbinds even if the service has not
        // connected yet.
        isServiceBound = true;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) iBinder;
            mBluetoothLeService = binder.getService();
            if(!mBluetoothLeService.isBluetoothReady()){
                Toast.makeText(OnlinePresetPlayView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                loadingDialog.dismissDialog();
            } else {
                // Registers this activity before connecting, so that onConnected and
                // onDisconnected reach it for this link.
                mBluetoothLeService.setBleCallback(OnlinePresetPlayView.this);
                 mBluetoothLeService.connect(bleaddr);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    // ===== BleCallback =====
    @Override public void onServicesDiscovered() { }
    @Override public void onDataAvailable(byte[] data) { }
    @Override
    public void onConnected() {
        // Posted to the main looper, so the write and the dialog change run on the UI thread
        // whatever thread calls back. The two-second wait comes before the first command is sent.
        mainThreadHandler.postDelayed(() -> {
            mBluetoothLeService.writeChunked(shutter.get(0));
            loadingDialog.dismissDialog();
        }, 2000);
    }
    @Override
    public void onDisconnected() {
        runOnUiThread(() -> Toast.makeText(OnlinePresetPlayView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show());
        // Only reconnects while playback is on. A drop while idle just shows the toast. The
        // service stays bound, so it is asked to connect again, on the main thread once it has
        // closed the dropped link.
        if(checkplaybtn) {
            mainThreadHandler.post(() -> {
                loadingDialog.showDialog();
                mBluetoothLeService.connect(bleaddr);
            });
        }
    }

    private void startPlaying() {
        // A preset with no steps has nothing to play.
        if (symTime.isEmpty()) return;
        // Playback always starts again from the first step, with the counters reset and the first
        // step sent at once.
        playstopbtn.setImageResource(R.drawable.iconstop);
        checkplaybtn = true;
        playposition = 0;
        countswitch = 0;
        showboard.setVisibility(View.VISIBLE);
        programmaticallySelectItem(playposition);
        initializeCountdownTimer();
        countTimer.start();
    }
    private void stopPlaying() {
        if (countTimer != null) {
            countTimer.cancel();
            countTimer = null;
        }
        // The shutter command is sent only if a step was sent since the last stop.
        if(statlaser ) {
            mBluetoothLeService.writeChunked(shutter.get(0));
            statlaser = false;
        }
        playstopbtn.setImageResource(R.drawable.iconplay);
        checkplaybtn = false;
        playposition = 0;
        countswitch = 0;
        showboard.setVisibility(View.GONE);
    }

    private void initializeCountdownTimer(){
        // Ticks once a second over the whole preset. For symTime [3, 2], countsumt is 5 and the
        // timer runs 5000 ms.
        countTimer = new CountDownTimer(countsumt*1000L, 1000) {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long millisUntilFinished) {
                // Counts ticks within the current step. With symTime [3, 2], the third tick moves
                // playposition to 1 and sends step 1. After two more ticks playposition reaches 2,
                // which is past the end, so nothing more is sent.
                countswitch += 1;
                if(countswitch == symTime.get(playposition)){
                    playposition +=1;
                    countswitch = 0;
                    if (playposition < symTime.size()) {
                        programmaticallySelectItem(playposition);
                    }
                }
                int secondsLeft = (int) (millisUntilFinished / 1000);
                int minuteRemaining = secondsLeft / 60;
                int secondRemaining = secondsLeft % 60;
                // Shows minutes and seconds without zero padding. For example, 125 seconds left
                // shows as "2 : 5".
                timecountdown.setText(minuteRemaining+" : "+secondRemaining);
            }
            @Override
            public void onFinish() {
                playposition = 0;
                countswitch = 0;
                // Playback loops while it is on. A fresh timer is built because the finished one
                // has run out.
                if(checkplaybtn) {
                    initializeCountdownTimer();
                    countTimer.start();
                    programmaticallySelectItem(playposition);
                }
            }
        };
    }

    @SuppressLint("SetTextI18n")
    private void programmaticallySelectItem(int position) {
        nameshowb.setText(symName.get(position));
        nameshowb.setTextColor(Color.parseColor(SysFunc.getColorHex(symColor.get(position))));
        Glide.with(this).asGif().load(R.drawable.bgon).into(gifshowb);

        // The array stored in symcombyte is changed in place, so the colour byte stays set for
        // later sends of the same step.
        byte[] val = symcombyte.get(position);
        // Colour code 1 takes lasercolor[0], colour code 2 takes lasercolor[1], and so on.
        val[2] = lasercolor[symColor.get(position)-1];

        // On the first send after a stop, shutter.get(1) goes out first and the step follows 800
        // ms later. After that, steps are sent right away.
        if(!statlaser){
            statlaser = true;
            mBluetoothLeService.writeChunked(shutter.get(1));
            mainThreadHandler.postDelayed(() ->
                    mBluetoothLeService.writeChunked(val), 800);
        }else {
            mBluetoothLeService.writeChunked(val);
        }
    }

    private void getdatapreset(){
        loadingDialog.showDialog();
        executor.execute(() -> {
            try {
                String getPresetUrl = "https://presets.example/fetch_presetitem.php?presetid="+presetid;
                HttpURLConnection fetchCon = (HttpURLConnection) new URL(getPresetUrl).openConnection();
                // The response lines are joined with no separators and parsed as one JSON array of
                // objects with item_sym, item_color and item_sec.
                BufferedReader fetchReader = new BufferedReader(new InputStreamReader(fetchCon.getInputStream()));
                StringBuilder fetchData = new StringBuilder();
                String fetchLine;
                while((fetchLine = fetchReader.readLine()) != null) {
                    fetchData.append(fetchLine);
                }
                JSONArray jsonArray = new JSONArray(fetchData.toString());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // These lists are filled here on the worker thread. The UI thread reads them
                    // only after runOnUiThread below has been posted.
                    symID.add(jsonObject.getString("item_sym"));
                    symColor.add(jsonObject.getInt("item_color"));
                    symTime.add(jsonObject.getInt("item_sec"));
                }
                // Matching, totalling and building the list must run in this order. totaltime and
                // the adapter both need symTime with the unknown steps already removed.
                runOnUiThread(()->{
                    loadSymbolData();
                    totaltime();
                    listviewcre();
                    loadingDialog.dismissDialog();
                });

            }catch (Exception ex){
                runOnUiThread(()->{
                    Toast.makeText(this, R.string.failtoconnectserver, Toast.LENGTH_LONG).show();
                    finish();
                });
            }
        });
    }

    private void loadSymbolData() {
        for (int i = 0; i < symID.size(); i++) {
            // A helper, database and cursor are opened and closed for each step, and
            // try-with-resources closes them even if a read throws.
            try (DBLibrary dbLibrary = new DBLibrary(this);
                 SQLiteDatabase db = dbLibrary.getWritableDatabase();
                 Cursor cursor = db.rawQuery("SELECT * FROM symbol WHERE sym_id=?", new String[]{symID.get(i)})) {
                if (cursor.moveToFirst()) {
                    // Column 2 holds the command string. The name is read from column 3 plus lang,
                    // so each language has its own name column.
                    symCom.add(cursor.getString(2));
                    symName.add(cursor.getString(3 + lang));
                } else {
                    symID.remove(i);
                    symColor.remove(i);
                    // Decrementing i makes the loop check the item that has moved into slot i. For
                    // ids [a, b, c] with b unknown, b is removed, i goes back to 0 and then to 1,
                    // which now holds c.
                    symTime.remove(i--);
                }
            }
        }
        // The conversion runs once, after every kept step has added its command string.
        symcombyte = SysFunc.convertStringtoByteArr(symCom);
    }

    @SuppressLint("SetTextI18n")
    private void totaltime(){
        countsumt = 0;
        for(int value : symTime) {
            countsumt += value;
        }
        // The total is shown in the same "minutes : seconds" form that the countdown uses.
        int minuteRemaining = countsumt / 60;
        int secondRemaining = countsumt % 60;
        timecountdown.setText(minuteRemaining+" : "+secondRemaining);
    }

    @SuppressLint("SetTextI18n")
    private void listviewcre() {
        SysFunc.CustomAdapterIconColorPreset customAdapterPresetPlay =
                new SysFunc.CustomAdapterIconColorPreset(this, symName, symColor, symTime);
        // A tap previews one step by showing it and sending it, whether or not playback runs. The
        // colour byte is written before the bound check, so it is set even when nothing is sent.
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            nameshowb.setText(symName.get(position));
            nameshowb.setTextColor(Color.parseColor(SysFunc.getColorHex(symColor.get(position))));
            Glide.with(this).asGif().load(R.drawable.bgon).into(gifshowb);
            byte[] val = symcombyte.get(position);
            val[2] = lasercolor[symColor.get(position)-1];
            // Nothing can be sent until play has bound the service.
            if (mBluetoothLeService == null) return;

            if(!statlaser){
                statlaser = true;
                mBluetoothLeService.writeChunked(shutter.get(1));
                mainThreadHandler.postDelayed(() ->
                        mBluetoothLeService.writeChunked(val), 800);
            }else {
                mBluetoothLeService.writeChunked(val);
            }
        });
        // A long press opens the step's description popup. Returning true consumes the press, so
        // the tap handler does not also run.
        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            symDescription(symID.get(position), symName.get(position));
            return true; // ค่าต้องเป็น true เสมอ
        });
        list_viewcate.setAdapter(customAdapterPresetPlay);
    }

    private void symDescription(String symId, String name) {
        String description = SysFunc.getSymDescription(this, lang, symId);

        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.item_dialogsymdescription, findViewById(R.id.popup_desitem));

            // The last argument makes the popup focusable, so it takes input until it is
            // dismissed.
            PopupWindow popupWindow = new PopupWindow(
                    popupView,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    true);

            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

            TextView headingView = popupView.findViewById(R.id.heading);
            headingView.setText(name);
            TextView descriptionView = popupView.findViewById(R.id.descriptiontxt);
            descriptionView.setText(description);

            Button closeButton = popupView.findViewById(R.id.btn_close_popup);
            closeButton.setOnClickListener(v -> popupWindow.dismiss());
        } catch (Exception ignored) {}
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving during playback stops it and closes the shutter; pending sends and the delayed
        // connect step are dropped.
        if (checkplaybtn) stopPlaying();
        mainThreadHandler.removeCallbacksAndMessages(null);
        if (isServiceBound) {
            unbindService(mServiceConnection);
        }
        // Detaching the callback stops service events from reaching this finished activity.
        if (mBluetoothLeService != null) mBluetoothLeService.setBleCallback(null);

        // shutdown refuses new tasks but lets a running fetch finish. That fetch's posted UI work
        // may then still run.
        executor.shutdown();
    }
}
